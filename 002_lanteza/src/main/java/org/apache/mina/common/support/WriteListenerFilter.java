package org.apache.mina.common.support;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

// The project's write tracking on mina-core 1.1.7, which has no IoSession.addWriteListener: numbers each write
// of a session, tells the session's IWriteListeners when a write is queued and when it has been sent, and knows
// the oldest write still pending. It sits last in the chain (next to the handler), so the listeners see the
// messages as the handler wrote them.
public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String NAME = "writeListeners";

	private static final String STATE = WriteListenerFilter.class.getName() + ".state";
	/**
	 * Shared by all sessions; ids start at 1, so -1 never names a write.
	 */
	private static final AtomicLong nextWriteId = new AtomicLong();

	// a write numbered by this filter; the client id says whose response it carries (-1: not set)
	public static class TrackedWriteRequest extends IoFilter.WriteRequest
	{
		private final long writeId;
		private int clientId = -1;

		public TrackedWriteRequest(IoFilter.WriteRequest writeRequest, long writeId)
		{
			// Keeps the same message, future and destination, so later filters and the future act
			// as for the original.
			super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
			this.writeId = writeId;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}
	}

	private static class State
	{
		final CopyOnWriteArrayList<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		final LinkedList<TrackedWriteRequest> pending = new LinkedList<TrackedWriteRequest>();
	}

	private static State getState(IoSession session)
	{
		// Locks the session so that two first calls build only one State.
		synchronized(session)
		{
			State state = (State)session.getAttribute(STATE);
			if (state == null)
			{
				state = new State();
				session.setAttribute(STATE, state);
			}
			return state;
		}
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		getState(session).listeners.addIfAbsent(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		getState(session).listeners.clear();
	}

	// the id of the oldest write of the session that has not been sent yet, -1 when none is pending
	public static long getFirstWriteRequestId(IoSession session)
	{
		State state = getState(session);
		// pending is a plain LinkedList, so every access locks on it.
		synchronized(state.pending)
		{
			return state.pending.isEmpty() ? -1 : state.pending.getFirst().getWriteId();
		}
	}

	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		return writeRequest instanceof TrackedWriteRequest ? ((TrackedWriteRequest)writeRequest).getWriteId() : -1;
	}

	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		return writeRequest instanceof TrackedWriteRequest ? ((TrackedWriteRequest)writeRequest).getClientId() : -1;
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		if (writeRequest instanceof TrackedWriteRequest)
			((TrackedWriteRequest)writeRequest).setClientId(clientId);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		State state = getState(session);
		TrackedWriteRequest tracked = new TrackedWriteRequest(writeRequest, nextWriteId.incrementAndGet());
		synchronized(state.pending)
		{
			// Listed before it goes on, so its messageSent can find it.
			state.pending.add(tracked);
		}
		// Called outside the lock, so a slow listener does not hold up messageSent.
		for (IWriteListener listener : state.listeners)
			listener.onQueWriteRequest(tracked);
		nextFilter.filterWrite(session, tracked);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		// No State is made here; a session without one has nothing pending.
		State state = (State)session.getAttribute(STATE);
		TrackedWriteRequest sent = null;
		if (state != null)
		{
			synchronized(state.pending)
			{
				// writes leave in order: the ones before the sent one that never reported were not written
				for (TrackedWriteRequest tracked : state.pending)
				{
					// Compared by identity; if one object is pending twice, the oldest entry
					// matches.
					if (tracked.getMessage() == message)
					{
						sent = tracked;
						break;
					}
				}
				if (sent != null)
				{
					Iterator<TrackedWriteRequest> iter = state.pending.iterator();
					// sent is in the list, so next() stops at it; the loop drops the writes before
					// it.
					while (iter.next() != sent)
						iter.remove();
					iter.remove();
				}
			}
			if (sent != null)
			{
				// The writes dropped above get no onCompleteWriteRequest.
				for (IWriteListener listener : state.listeners)
					listener.onCompleteWriteRequest(sent);
			}
		}
		// Passed on even when no tracked write matched.
		nextFilter.messageSent(session, message);
	}
}

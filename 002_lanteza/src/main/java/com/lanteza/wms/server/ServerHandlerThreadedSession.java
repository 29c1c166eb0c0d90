/*
 * Gives each session a FIFO of handler events that runs on an executor, with at most one drain
 * task per session active at a time. addEvent appends under the lock and submits this Runnable
 * only when none is scheduled. run polls until the queue is empty, and then clears the scheduled
 * flag under the same lock. This keeps one session's events in arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Zero means the protocol is not yet known. ServerHandlerThreaded sets it from
	 * RtmpSessionInfo.
	 */
	private int protocol = 0;

	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	// protocols whose events are handed to the executor
	public boolean isThreaded()
	{
		return protocol == 1 ||
			   protocol == 4 ||
			   protocol == 16 ||
			   protocol == 17;
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
	public void addEvent(int eventType, Object message, IdleStatus status, Throwable cause)
	{
		synchronized(lock)
		{
			// consecutive idle events are collapsed into one
			boolean skip = false;
			// Only the newest still-queued event is compared. A queue of [4, 5] drops a new 5,
			// while [5, 4] accepts it. An idle event that run has already polled does not count.
			if (eventType == 5 && events.size() > 0)
			{
				if (events.getLast().getType() == 5)
					skip = true;
			}

			if (!skip)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType, message, status, cause);
				events.add(event);
				if (!scheduled)
				{
					// The flag is set before execute, so concurrent addEvent calls under the lock
					// do not submit a second drain task.
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	/**
	 * Peform the runnable.
	 */
	public void run()
	{
		while(true)
		{
			ServerHandlerEvent event= null;
			synchronized(lock)
			{
				// Clearing scheduled in the same locked block that sees the empty queue means an
				// event added afterwards always triggers a new execute.
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					break;
				}
			}

			try
			{
				switch (event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;						
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.endsWith(36-(-23), "")+ex.toString());
			}
		}
	}
}

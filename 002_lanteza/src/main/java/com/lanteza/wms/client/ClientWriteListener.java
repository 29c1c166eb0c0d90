/*
 * Tracks how a client's replies are written to the network by tying MINA write events to
 * ClientResponseTracker objects. A caller obtains the current tracker with getPendingTracker.
 * While that tracker exists, each write request queued for this client adds its size and one
 * packet to it and is mapped by write id. Byte-written events reduce the tracker's remaining size,
 * and completion events drop the mapping and, after the tracker's last packet, set its complete
 * time. onResponseWriteStop clears the pending tracker, and all methods share the instance lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessageFilter;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	/**
	 * Set after the first client-id mismatch so that debug message is logged only once per
	 * listener.
	 */
	private boolean loggedClientMismatch = false;
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Maps write ids of queued but not yet completed requests to their tracker;
	 * onCompleteWriteRequest removes each entry.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// With no pending tracker nothing is recorded, so writes before getPendingTracker or after
		// onResponseWriteStop go uncounted.
		if (pendingTracker == null)
			return;

		boolean trackRequest = true;
		int requestSize = 0;

		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			// handle raw ByteBuffer output
			ByteBuffer bb = (ByteBuffer) message;
			// Size starts as the buffer limit but is replaced by the size reported by a
			// FastMinaMessage attached to the buffer.
			requestSize = bb.limit();
			Object extra = FastMinaMessageFilter.getExtra(bb);
			if (extra != null && extra instanceof FastMinaMessage)
			{
				FastMinaMessage fmm = (FastMinaMessage) extra;
				requestSize = fmm.getSize();
			}
		}
		else if (message instanceof RtmpResponseMessage)
		{
			// handle RTMP encapsulated output
			RtmpResponseMessage rtmp = (RtmpResponseMessage) message;
			// Size is what outputHeader returns for the message plus its body length.
			requestSize = RtmpResponseEncoder.outputHeader(rtmp, null) + rtmp.getBodyLength();
			// Tagging the request with this client's id lets the write and complete handlers skip
			// events that belong to other clients.
			if (rtmp.getClientId() == client.getClientId())
				WriteListenerFilter.setClientId(writeRequest, client.getClientId());
			else
			{
				// Messages that belong to another client are left out of the counts.
				trackRequest = false;
				
				if(!loggedClientMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.concat("", 39 * 15)+rtmp.getClientId()+JSON.concat("", 5 * 15)+client.getClientId()+Base64.endsWith(23 * 51, "")+client.getProtocol());
					loggedClientMismatch = true;
				}
			}
		}
		else
		{
			// Other message types are warned about but still counted, with a size of 0.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.endsWith(564 / 185, ""));
		}

		if (trackRequest)
		{
			long currentTrackedSent = pendingTracker.incTotalSize(requestSize);
			pendingTracker.incPacketCount();

			// The send time is set only when the returned total equals this request's size, which
			// holds for the first counted request of a fresh tracker. For example, a first request
			// of 200 bytes returns 200 and sets the time, while a following 50-byte request
			// returns 250 and does not.
			if (currentTrackedSent == requestSize)
				pendingTracker.setSendTime(System.currentTimeMillis());

			trackersByWriteId.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}

	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytes)
	{
		// check if its an untrackable message
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;

		// check if its from a different client
		int clientId = WriteListenerFilter.getClientId(writeRequest);
		// Only a non-negative client id that differs from this client's causes the event to be
		// skipped.
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = (ClientResponseTracker) trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytes);
			// lastTracker follows the tracker that most recently had bytes written; getLastTracker
			// exposes it.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// check if its an untrackable message
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;

		// check if its from a different client
		int clientId = WriteListenerFilter.getClientId(writeRequest);
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = (ClientResponseTracker) trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When every queued packet has completed, the full remaining size is subtracted before
			// the complete time is set. That way a tracker whose byte events fell short still
			// finishes with nothing remaining.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
		// New reply encoded
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		// Ends the current reply. Trackers already in the map still receive their write and
		// complete events.
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates the tracker lazily, so the first call after a stop begins a new measurement.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}

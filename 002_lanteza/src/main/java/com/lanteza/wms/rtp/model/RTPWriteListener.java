/*
 * Tracks the bytes of outgoing responses through a MINA write chain by charging each queued write
 * to the current pending RTPResponseTracker. A caller gets that tracker from getPendingTracker
 * before writing. Queued writes are then mapped to it by write id, partial writes lower its
 * remaining count, and completed writes retire the mapping. onResponseWriteStop stops the
 * charging, so later writes go untracked until a new tracker is requested.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	/**
	 * The session object
	 */
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Write and completion callbacks carry only the request, so this map finds the tracker a write
	 * was charged to even after pendingTracker has moved on or been cleared.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		this.session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}


	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are never mapped, so later callbacks for them
		// do nothing.
		if (pendingTracker == null)
			return;
		
		boolean includeData = true;
		int requestSize = 0;
		Object messageObject = writeRequest.getMessage();

		if (messageObject instanceof ByteBuffer)
			requestSize = ((ByteBuffer) messageObject).limit();
		else
		{
			// A message that is not a ByteBuffer is still counted as one packet, with size 0.
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 13*51));
		}
		
		if (includeData)
		{
			long remaining = pendingTracker.incTotalSize(requestSize);
			pendingTracker.incPacketCount();

			// The send time is stamped only when the value returned by incTotalSize equals this
			// write's size, e.g. a first 1200-byte write returning 1200.
			if (remaining == requestSize)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());
			}

			trackersByWriteId.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long numBytesWritten)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(numBytesWritten);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the tracker's last outstanding write completes, any bytes still counted as
			// remaining are subtracted and the completion time is stamped.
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
	}

	/**
	 * Clears the pending tracker once the response write is done
	 */
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	/**
	 * Last tracker
	 */
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Returns the pending tracker, creating it if needed
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		
		return pendingTracker;
	}
}

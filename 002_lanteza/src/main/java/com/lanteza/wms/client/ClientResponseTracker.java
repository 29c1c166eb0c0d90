package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the bytes of one RTMP response while they are written: the total queued, what is left
 * to write, the packets pending, and the players' own position info keyed by their names.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times are -1 until set, and unlike the counters they are read and written without the
	 * lock.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Queuing bytes raises both the total and what is left to write, so getSent is unchanged;
	 * returns the new total.
	 */
	public synchronized long incTotalSize(int bytes)
	{
		size += bytes;
		remaining += bytes;
		return size;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	/**
	 * Bytes written so far: with 1000 queued and 400 still remaining, 600.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public long getSendTime()
	{
		return sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public long getCompleteTime()
	{
		return completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}

/*
 * Keeps running totals of message bytes and counts in, out and lost, plus file bytes read, all
 * under the object's lock. Rates come from four Rate helpers, each comparing a total with the
 * value it saw at its last sample. addDifference lets one counter gather the change in another
 * between two snapshots, and clone takes such a snapshot.
 */
package com.lanteza.util;

// byte and message counts in and out (and lost), with rates per second
public class IOPerformanceCounter implements Cloneable
{
	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;

	/**
	 * The loss and file totals have no rate.
	 */
	private final Rate inBytesRate = new Rate();
	private final Rate inCountRate = new Rate();
	private final Rate outBytesRate = new Rate();
	private final Rate outCountRate = new Rate();

	// the change of a total per second, measured between samples at least a second apart
	private static class Rate
	{
		/**
		 * Starts at construction time, so the first rate appears on a call made at least a second
		 * after the counter was created.
		 */
		long lastTime = System.currentTimeMillis();
		long lastValue = 0;
		double rate = 0;

		synchronized double get(long value)
		{
			long now = System.currentTimeMillis();
			// Within a second of the last sample, the previous rate is returned unchanged. With
			// 5000 more bytes over 2000 ms, the rate becomes 2500 per second.
			if (now - lastTime >= 1000)
			{
				rate = (value - lastValue) * 1000.0 / (now - lastTime);
				lastTime = now;
				lastValue = value;
			}
			return rate;
		}
	}

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		// Returns the new byte total, not the count.
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	// adds what now holds beyond last
	public synchronized void addDifference(IOPerformanceCounter now, IOPerformanceCounter last)
	{
		if (now == null)
			return;
		// A null last adds all of now's totals, which is how clone copies them.
		messagesInBytes += now.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
		messagesInCount += now.messagesInCount - (last == null ? 0 : last.messagesInCount);
		messagesOutBytes += now.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
		messagesOutCount += now.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
		messagesLossBytes += now.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
		messagesLossCount += now.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
		fileInBytes += now.fileInBytes - (last == null ? 0 : last.fileInBytes);
	}

	@Override
	public synchronized IOPerformanceCounter clone()
	{
		IOPerformanceCounter copy = new IOPerformanceCounter();
		// The copy gets fresh Rate helpers, so its rates start again from zero.
		copy.addDifference(this, null);
		return copy;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getFileInBytes()
	{
		return fileInBytes;
	}

	public double getMessagesInBytesRate()
	{
		// The total is read under this object's lock and the rate under the Rate's own lock, one
		// after the other.
		return inBytesRate.get(getMessagesInBytes());
	}

	// messages a second, whole: the application and instance counters report it as a long
	public long getMessagesInCountRate()
	{
		return Math.round(inCountRate.get(getMessagesInCount()));
	}

	public double getMessagesOutBytesRate()
	{
		return outBytesRate.get(getMessagesOutBytes());
	}

	public long getMessagesOutCountRate()
	{
		return Math.round(outCountRate.get(getMessagesOutCount()));
	}
}

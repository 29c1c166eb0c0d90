package com.lanteza.wms.logging;

// lets a repeated log line through at most once per interval
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 1000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLog = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// A lastLog of -1 lets the first call through. Example: with an interval of 1000, calls at
		// 0 and 1000 log, but a call at 999 does not.
		if (lastLog >= 0 && now - lastLog < interval)
			return false;
		lastLog = now;
		return true;
	}
}

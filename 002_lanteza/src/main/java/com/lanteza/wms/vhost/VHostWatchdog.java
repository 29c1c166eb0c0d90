/*
 * Runs as a thread that calls the watched host's doWatchdog, then sleeps for intervalMillis, and
 * repeats. halt clears the running flag under the object's monitor, and the loop checks it after
 * each sleep. Exceptions are swallowed so the loop keeps going.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchedVHost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		// Passing a non-null host makes the parent class treat the host as fixed rather than
		// owned.
		super(vhost);
		this.watchedVHost = vhost;
		this.intervalMillis = intervalMillis;
	}
	
	public synchronized void halt()
	{
			if (debugLogging)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(1229 / 184, ""));
		// Stopping is noticed only after the current sleep ends, so the thread may run one more
		// doWatchdog and take up to intervalMillis to exit.
		running = false;
	}
	
	public long getRunCount()
	{
		return this.runCount;
	}
	
	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 82 + 57));
		
		while (true)
		{
			// An exception from doWatchdog or an interrupted sleep skips the running check for
			// that pass, so an interrupt alone never ends the loop.
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(836 / 200, "")+watchedVHost);
					
				// Counts every pass, including passes where the host is null.
				runCount++;
				if(watchedVHost != null)
					watchedVHost.doWatchdog();
					
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 1085 / 159)+intervalMillis);
				
				// The flag is checked only after sleeping, so even after an early halt the thread
				// runs doWatchdog once before it exits.
				Thread.sleep(intervalMillis);

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(11 + 21, "")+running);
				
				synchronized (this)
				{
					if (!running)
						break;
				}
			} catch (Exception ex)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.endsWith(33 * 39, "")+ex.toString());
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(35 * 3, ""));
	}
}

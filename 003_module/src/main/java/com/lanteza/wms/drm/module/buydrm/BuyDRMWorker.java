/*
 * Calls the module's doWork repeatedly on its own thread, sleeping interval ms (default 500)
 * between calls, until stopWorker clears running. running is only touched inside
 * synchronized(this) and is checked before and after each doWork, so a call already in progress
 * finishes. Exceptions from doWork or from the sleep are logged and the loop continues.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM value)
	{
		module = value;
	}

	public void stopWorker()
	{
		synchronized (this)
		{
			running = false;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!running)
					break;
			}

			try
			{
				// call the work method in the module
				module.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.concat("", -26 - -7) + e.toString());
			}

			synchronized (this)
			{
				if (!running)
					break;
			}

			try
			{
				// wait for the next run interval
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.endsWith(48 - 25, "") + e.toString());
			}
		}
	}
}

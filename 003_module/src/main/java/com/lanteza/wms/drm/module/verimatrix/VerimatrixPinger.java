/*
 * Runs as a background thread that calls the module's ping every interval milliseconds, 4000 by
 * default, until doStop clears the shared running flag under lock. An exception from a ping or
 * sleep is logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;	
	protected int interval = 4000;

	public VerimatrixPinger()
	{
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		
		boolean isRunning;
		while(true)
		{
			try
			{
				if (module != null)
					module.ping();
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(com.lanteza.util.JSON.concat("", 15 - 35) + e.toString());
			}

			// The flag is read only after a ping and a full sleep, so a stop can take up to one
			// interval to take effect.
			synchronized(lock)
			{
				isRunning = running;
			}
			
			if (!isRunning)
				break;
		}
		
	}

}

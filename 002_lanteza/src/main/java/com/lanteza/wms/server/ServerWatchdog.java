/*
 * Background thread that calls the server's doWatchdog, then sleeps sleepInterval milliseconds, in
 * a loop until halt is called. halt and the loop share the running flag under this object's
 * monitor. The debug flag starts false, which leaves the log calls off.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int sleepInterval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int sleepInterval)
	{
		super(JSON.concat("", 27*59));
		this.server = server;
		this.sleepInterval = sleepInterval;
	}
	
	/**
	 * Synchronized with the check in run. The loop only sees the change after its current
	 * doWatchdog and sleep, so stopping can take up to one full interval.
	 */
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 21*37));
		running=false;
	}
	
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 51*3));
		
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(1061/243, "")+server);
				
				// A null server is skipped, but the loop still sleeps and checks running. A
				// non-Server IServer fails the cast, and that exception is not caught here.
				if (server != null)
					((Server)server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 274/46)+sleepInterval);
				
				Thread.sleep(sleepInterval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 5*63)+running);
				
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.endsWith(25*47, "")+e.toString());
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 51-(-26)));
	}	
}

/*
 * Runs a thread that repeatedly calls onIdle on each registered client and then sleeps so that
 * each cycle lasts about pollFreq milliseconds. Clients are added and removed under the object's
 * lock, and run copies the list under that lock before calling them, so registration changes
 * during a cycle do not affect it. halt clears running, which the loop checks after each client
 * and around the sleep.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	/**
	 * Milliseconds the last cycle of client calls took. maxProcessingTime keeps the largest such
	 * value, and fellBehindCount counts cycles whose remaining wait fell below minimumWaitTime.
	 */
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(JSON.concat("", 51 * 19) + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}
	
	public synchronized void halt()
	{
		running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@NoMBean
	@Override
	public void run()
	{
		while(true)
		{
			List<IIdleNotify> localClients = new ArrayList<IIdleNotify>();
			try
			{
				localClients.clear();
				synchronized (this)
				{
					localClients.addAll(idleClients);
				}				
				// The same start time is passed to every client in this cycle.
				long processingStartAt = System.currentTimeMillis();
				for(IIdleNotify client : localClients)
				{
					if (client == null)
						continue;
					
					try
					{
						client.onIdle(processingStartAt);
					}
					catch (Exception ex)
					{
						// A failing client is logged and the remaining clients still run.
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.endsWith(44+4, "") + ex.toString());
					}
					
					if (!running)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - processingStartAt);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				// Example: pollFreq 100 and a 30 ms cycle give a 70 ms sleep. A 98 ms or 150 ms
				// cycle gives 2 or -50, which is below a minimumWaitTime of 5, so the sleep
				// becomes 5 ms and fellBehindCount grows by one.
				int adjustedWaitTime = pollFreq - lastProcessingTime;

				int minimumWaitTime = getMinimumWaitTime();
				if (adjustedWaitTime < minimumWaitTime)
				{
					fellBehindCount++;
					adjustedWaitTime = minimumWaitTime;
				}
				
				if (!running)
					break;
				
				localClients.clear();
				
				if (adjustedWaitTime > 0)
					sleep(adjustedWaitTime);
					
				if (!running)
					break;
					
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep is logged and the loop starts the next cycle; only running
				// becoming false ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.endsWith(803/232, "") + e.toString());
			}
		}
	}
}

/*
 * Runs I/O requests on a fixed-size thread pool with an unbounded queue, and reports how busy the
 * pool is. init must be called before execute. execute marks each request with state 1 and then
 * hands it to the pool. terminate shuts the pool down and clears the executor, so later execute
 * calls are ignored and the counters read 0. Every thread the factory creates is named using the
 * shared threadCount field.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue taskQueue = null;
	private int threadCount = 0;
	
	@NoMBean
	public void init(int threadCount)
	{
		// Creates normal-priority threads and logs an error when a thread cannot be built.
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = null;
				try
				{
					thread = new Thread(runnable);
					thread.setPriority(Thread.NORM_PRIORITY);
					// IOScheduler.this is needed because the init parameter of the same name hides
					// the field. The suffix is the count after incrementing, so the first thread
					// is numbered 1.
					thread.setName(JSON.concat("", 35 - -13) + (++IOScheduler.this.threadCount));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(51 - 49, "") + e.toString());
				}
				
				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.concat("", 49 * 31));
				
				return thread;
			}
		}
		
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();
		taskQueue = new LinkedBlockingQueue();
		// Core and maximum size both equal threadCount and the queue has no bound, so extra
		// requests wait in taskQueue instead of growing the pool. The zero keep-alive time only
		// applies to threads above the core size, and there are none.
		executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, taskQueue);
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		// shutdown lets queued tasks finish but accepts no new ones. Clearing executor afterwards
		// turns execute into a no-op.
		if (executor != null)
			executor.shutdown();
		
		executor = null;
	}

	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		if (executor != null)
		{
			// State 1 marks the request as queued. ScheduledRandomAccessReaderWrapper.prepareChunk
			// checks for this state to retarget a read that has not started yet.
			ioRequest.setState(1);
			executor.execute((Runnable)ioRequest);
		}
	}

	@NoMBean
	public void executeRaw(Runnable run)
	{
		executor.execute(run);
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		if (executor != null)
		{
			return executor.getActiveCount();
		}
		
		return 0;
	}

	public int getPoolSize()
	{
		if (executor != null)
		{
			// This reports the configured maximum, not how many threads exist right now.
			return executor.getMaximumPoolSize();
		}
		
		return 0;
	}

	public int getQueueSize()
	{
		// taskQueue is kept after terminate, so its size is still reported after shutdown.
		if (taskQueue != null)
		{
			return taskQueue.size();
		}
		
		return 0;
	}
}

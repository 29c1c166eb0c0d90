/*
 * Wraps a fixed-size ThreadPoolExecutor, with core and maximum both set to nThreads, over an
 * unbounded LinkedBlockingQueue, and builds worker threads through a local factory. init must run
 * before getActiveCount or getQueueSize, because both use executor and workQueue without a null
 * check. execute drops tasks before init and after terminate, and every failure is logged instead
 * of thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{

	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vhost = null;
	/**
	 * The constructor always replaces this value, so it is never seen on a constructed pool.
	 */
	private String threadNamePrefix = Base64.endsWith(78 + 118, "");
	private int threadCounter = 0;
	private boolean accepting = true;

	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int nThreads)
	{
		int keepAliveTime = 5000;

		final class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new VHostWorkerThread(r, vhost);
					t.setPriority(Thread.MAX_PRIORITY);
					// The pre-increment numbers threads from 1, so a prefix P gives thread names
					// P1, P2 and so on.
					t.setName(threadNamePrefix + "" + ++threadCounter);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(641 / 154, "") + e.toString());
				}

				// ThreadFactory allows a null return, which tells the executor that no thread was
				// made.
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.concat("", 7 * 49));

				return t;
			}
		}

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		workQueue = new LinkedBlockingQueue();
		// Because the queue is unbounded, tasks beyond nThreads wait in the queue instead of being
		// rejected or growing the pool.
		executor = new ThreadPoolExecutorReinit(nThreads, nThreads, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);
		executor.setThreadFactory(threadFactory);

	}

	@NoMBean
	public void terminate()
	{
		try
		{
			if (executor != null)
			{
				// This flag is cleared before shutdown and never set back, not even by a later
				// init, so execute discards work from then on; shutdown still lets queued tasks
				// finish.
				accepting = false;
				executor.shutdown();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(833 / 213, "") + e.toString());
		}
	}

	@NoMBean
	public void execute(Runnable runnable)
	{
		try
		{
			if (executor != null)
			{
				// A RejectedExecutionException from the executor lands in the catch below and is
				// only logged.
				if (accepting)
					executor.execute(runnable);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith(25 * 3, "") + e.toString());
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	public int getQueueSize()
	{
		return workQueue.size();
	}
}

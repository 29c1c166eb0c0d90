package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	// a pooled thread runs many tasks: clear the last task's context (client, logging) after each
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// afterExecute runs on the thread that ran r, even when r threw, so this is that worker.
		Thread thread = Thread.currentThread();
		// Threads that are not IWorkerThreadClear keep their state.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}

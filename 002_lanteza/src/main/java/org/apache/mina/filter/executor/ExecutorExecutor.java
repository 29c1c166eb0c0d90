package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

// hands the ExecutorFilter's events to a shared executor (a thread pool of the server)
public class ExecutorExecutor implements Executor
{
	private Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	/**
	 * Every event goes to the wrapped executor as is; its queue and threads decide the order.
	 */
	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}

package com.lanteza.wms.util.crontab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// runs the crontab events: a CrontabRunnable at the start of each minute while any event is added
public class CrontabTimer
{
	/**
	 * Shared with every CrontabRunnable; copy-on-write lets add and remove run while a run
	 * iterates it.
	 */
	private static final List<CrontabEvent> events = new CopyOnWriteArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;

	private static synchronized ScheduledExecutorService getExecutor()
	{
		if (executor == null)
		{
			// One daemon thread: runs never overlap, and the timer never keeps the JVM alive.
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread thread = new Thread(r, "CrontabTimer");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return executor;
	}

	public static synchronized boolean add(CrontabEvent event)
	{
		if (events.contains(event))
			return false;
		boolean first = events.isEmpty();
		events.add(event);
		// Only the add that makes the list non-empty starts a run; other adds only extend the
		// list.
		if (first)
			getExecutor().execute(new CrontabRunnable(events));
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
	}

	// the next run, delay milliseconds from now; stops when no event is left
	public static synchronized void reschedule(long delay)
	{
		// With no events left nothing is scheduled; the next add starts a new run.
		if (events.isEmpty())
			return;
		getExecutor().schedule(new CrontabRunnable(events), delay, TimeUnit.MILLISECONDS);
	}
}

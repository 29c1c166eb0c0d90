/*
 * Runs a pool of IdleWorkerUtil threads and spreads idle clients over them round-robin. start
 * creates the workers and halt stops and forgets them, telling the worker listeners each time.
 * Clients can only be registered after start, and a halt drops every assignment, so clients must
 * register again after the next start. The pool methods share the object's monitor; the three
 * setters don't, and only apply to workers created by a later start.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// a pool of IdleWorkerUtil threads: each idle client is polled by one of them
public class IdleWorkersUtil
{
	/**
	 * Values below 1 still give one worker, because start uses Math.max(workerCount, 1).
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	/**
	 * Which worker polls each client; it keeps a client from being registered twice and finds its
	 * worker when the client unregisters.
	 */
	private Map<IIdleNotify, IdleWorkerUtil> assigned = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	/**
	 * Round-robin counter; it is never reset, not even by halt.
	 */
	private int next = 0;

	public synchronized void start()
	{
		// Starts at the current worker count, so calling start again only adds the missing
		// workers; with 2 running and workerCount 3, one worker with index 2 is made.
		for (int i = workers.size(); i < Math.max(workerCount, 1); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			// Daemon threads don't keep the JVM alive on their own.
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			// Listeners hear of each worker right after it starts.
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		// Clearing the assignments means any client registered before halt is polled by no one
		// until it registers again.
		workers.clear();
		assigned.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Ignored before start, when there are no workers, and for a client that is already
		// registered.
		if (workers.isEmpty() || assigned.containsKey(client))
			return;
		// With 3 workers, successive clients go to workers 0, 1, 2, 0, and so on.
		IdleWorkerUtil worker = workers.get(next++ % workers.size());
		assigned.put(client, worker);
		worker.registerIdleClient(client);
	}

	/**
	 * A client that was never registered is ignored.
	 */
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = assigned.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	/**
	 * A new listener is told at once about every worker that already runs, so it never misses one.
	 */
	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	/**
	 * A copy, so callers can iterate it while workers are added or cleared.
	 */
	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}

	/**
	 * Not synchronized; takes effect at the next start.
	 */
	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}

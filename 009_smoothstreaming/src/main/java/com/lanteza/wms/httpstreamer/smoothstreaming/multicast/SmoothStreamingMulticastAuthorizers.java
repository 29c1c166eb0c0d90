/*
 * Keeps one process-wide registry of authorizer threads, keyed by name and counted by ids.
 * acquireAuthorizer creates and starts a thread the first time a name is seen and returns a new id
 * on every call. releaseAuthorizer drops an id and stops the thread when its name has no ids left.
 * Both maps and the counter are guarded by lock, while init and shutdown run after the lock is
 * released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	/**
	 * Guards the lazy creation of instance in getInstance.
	 */
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	class AuthorizerEntry
	{
		/**
		 * Ids currently held on this entry; when it becomes empty, the thread is shut down.
		 */
		Set<Long> clientIds = new HashSet<Long>();
		String key = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	/**
	 * Ids start at 1 and only increase, so an id is never handed out twice.
	 */
	private long nextId = 1L;
	/**
	 * Several ids can map to the same entry; entriesByName holds one entry per key.
	 */
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (SmoothStreamingMulticastAuthorizers.instance == null)
			{
				SmoothStreamingMulticastAuthorizers.instance = new SmoothStreamingMulticastAuthorizers();
			}
			return SmoothStreamingMulticastAuthorizers.instance;
		}
	}
	
    /**
     * Returns null for an id that was never issued or has been released.
     */
    public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
    {
    	SmoothStreamingMulticastAuthorizer authorizer = null;
    	Long i = new Long(id);
		synchronized(lock)
		{
			AuthorizerEntry authEntry = entriesById.get(i);
			if (authEntry != null)
			{
				authorizer = authEntry.authorizer;
			}
		}
    	return authorizer;
    }
	
	public boolean releaseAuthorizer(long id)
	{
		boolean status = false;		
		Long i = new Long(id);
		AuthorizerEntry authEntry = null;
		boolean wasShutdown = false;
		
		synchronized(lock)
		{
			// Removing by id first makes a second release of the same id return false without
			// touching the count.
			authEntry = entriesById.remove(i);
			if (authEntry != null)
			{
				status = true;
				
				authEntry.clientIds.remove(i);
				if (authEntry.clientIds.size() <= 0)
				{
					wasShutdown = true;
					// Dropping the name lets a later acquire with the same key create and start a
					// new thread.
					entriesByName.remove(authEntry.key);
				}
			}
		}
		
		if (wasShutdown)
		{
			try
			{
				// Only sets the flag; the thread exits after its next receive or timeout.
				authEntry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.concat("", 60 - -60)+e.toString());
			}
		}
		
		return status;
	}
	
	public long acquireAuthorizer(String key)
	{
		return acquireAuthorizer(key, 0);
	}
	
	public long acquireAuthorizer(String key, int port)
	{
		long status = -1L;
		
		boolean wasCreated = false;
		AuthorizerEntry authEntry = null;
		
		synchronized(lock)
		{
			// An existing entry is reused, and only a newly created one is initialized below.
			authEntry = entriesByName.get(key);
			if (authEntry == null)
			{
				authEntry = new AuthorizerEntry();
				authEntry.key = key;
				authEntry.authorizer =  new SmoothStreamingMulticastAuthorizer(key);
				wasCreated = true;
				
				entriesByName.put(key, authEntry);
			}
			
			// For example, the first call for "a" gets 1, a second call for "a" gets 2 and shares
			// the same thread, and a call for "b" gets 3. Releasing 1 leaves the "a" thread
			// running, and releasing 2 then stops it.
			status = nextId;
			Long i = new Long(nextId);
			authEntry.clientIds.add(i);
			
			entriesById.put(i, authEntry);
			
			nextId++;
		}			
		
		if (wasCreated)
		{
			try
			{
				// Runs outside the lock because it binds a socket. If binding fails, init logs it
				// itself, and the entry and id stay registered without a running thread.
				authEntry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.concat("", 68+28)+e.toString());
			}
		}
				
		return status;
	}
}

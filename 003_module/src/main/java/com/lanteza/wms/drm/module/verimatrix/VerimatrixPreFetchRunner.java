/*
 * Keeps a cache of Verimatrix keys indexed by position id and fills it in two ways. getKey looks
 * in the cache and, on a miss, fetches synchronously from the smooth or cupertino key server
 * chosen by resource type, caching only good keys. preFetchKey queues uncached resources and hands
 * this runnable to the thread pool, where run drains the queue in the background using the
 * module's ping timeout. trim evicts entries idle longer than trimTimeout, and deactivate stops
 * both scheduling and draining. lock guards the queue, cache and flags, and init must supply the
 * pool and module before any of these calls.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment the runner is handed to the pool until run finds the queue empty, so
	 * only one run is scheduled at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;

	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	/**
	 * Idle time in milliseconds after which trim drops a cached key; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;

	public VerimatrixPreFetchRunner()
	{
	}
	
    public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
    {
    	this.threadPool = threadPool;
    	this.module = module;
    }

    public VerimatrixResource getKey(String resourceName, long position, String sessionId)
    {
    	return getKey(resourceName, position, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    }

    /**
     * A cache hit returns the stored entry without refreshing its lastAccessTime. Only preFetchKey
     * and a successful fetch set that time, so keys read only through getKey still age out in
     * trim.
     */
    public VerimatrixResource getKey(String resourceName, long position, String sessionId, int resourceType)
    {
    	VerimatrixResource res = null;
    	String positionId = VerimatrixResource.getPositionId(resourceName, position,sessionId, resourceType);
    	
    	if(res == null)
    	{
	    	// The lock is held only for the lookup, so the network request below runs unlocked.
	    	// Two callers that miss at the same moment may both fetch, and the later put wins.
	    	synchronized(lock)
	    	{
	    		res = resourceList.get(positionId);
	    	}
	   		if(res != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.Base64.endsWith(92 + 69, "") + positionId);
    	}

    	if(res == null)
    	{
			try
			{
				// When the module reports the server for this type unavailable, no request is made
				// and null is returned.
				boolean isServerAvailable = module.isServerAvailable(resourceType);
				if(isServerAvailable)
				{
					VerimatrixKeyResponse verimatrixKeyResponse = null;
					// Smooth requests use the smooth server, port, timeout and secure flag; every
					// other type uses the cupertino settings.
					if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, resourceName, sessionId, position, resourceType);
					else
						verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, resourceName, sessionId, position, resourceType);
					
					if(verimatrixKeyResponse.isGoodKey()) 
					{
						res = new VerimatrixResource(resourceName, position, sessionId, resourceType);
						res.key = verimatrixKeyResponse.key;
						res.location = verimatrixKeyResponse.location;
						res.locationBase = verimatrixKeyResponse.locationBase;
						res.lastAccessTime = System.currentTimeMillis();

						// Only smooth responses carry keyId and the license URLs; cupertino
						// entries leave them null.
						if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							res.keyId = verimatrixKeyResponse.keyId;
							res.laUrl = verimatrixKeyResponse.laurl;
							res.lauUrl = verimatrixKeyResponse.lauurl;
						}
						
						synchronized(lock)
		    			{
							resourceList.put(positionId, res);
		    			}
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, including an exception from the request, is logged and leaves res
				// null for the caller.
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(com.lanteza.util.JSON.concat("", -3 - -59) + e.toString());
			}
			
			if(res != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.Base64.endsWith(-29 - 26, "") + positionId+com.lanteza.util.Base64.endsWith(29 * 3, "")+BufferUtils.encodeHexString(res.key));
    	}
    	
   		if(res == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.Base64.endsWith(18 + 79, "") + positionId);
    	
    	return res;
    }

    public void preFetchKey(String resourceName, long position, String sessionId, int resourceType)
    {
    	// Allocate a VerimatrixResource
    	VerimatrixResource res = new VerimatrixResource(resourceName, position, sessionId, resourceType);
    	
    	// Dispatch preFetchKey(VerimatrixResource)
    	preFetchKey(res);
    }

    /**
     * If the id is already cached, this only refreshes its access time so that trim keeps it.
     * Otherwise the resource is queued once, since contains compares name, position, session and
     * type through equals.
     */
    public void preFetchKey(VerimatrixResource res)
    {
    	String positionId = res.getPositionId();
    	long currentTime = System.currentTimeMillis();
    	VerimatrixResource verimatrixResource = null;
    	
    	synchronized(lock)
    	{
    		verimatrixResource = resourceList.get(positionId);
    		
	    	if(verimatrixResource != null) 
	    	{
	    		verimatrixResource.lastAccessTime = currentTime;
	    	} 
	    	else
	    	{
	    		if(!fetchQueue.contains(res))
		    		fetchQueue.add(res);
	    	}
	    	
	    	// Called while holding lock. runIfNeeded takes the same lock again, which Java
	    	// monitors allow for the thread that already owns it.
	    	runIfNeeded();
    	}

    }
	
    public void clearCache()
    {
    	synchronized(lock)
    	{
    		resourceList.clear();
    	}
    }

    public int getTrimTimeout()
    {
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

    public boolean isRunning()
    {
    	synchronized(lock)
    	{
    		return isRunning;
    	}
    }

    protected void runIfNeeded()
    {
    	synchronized(lock)
    	{
	        // Marking isRunning before execute means a later preFetchKey during the run just adds
	        // to the queue instead of scheduling a second runner.
	        if(active && !isRunning && isWorkWaiting())
	        {
	        	isRunning = true;
	        	threadPool.execute(this);
	        }
    	}
    }

    public boolean isWorkWaiting()
    {
    	synchronized(lock)
    	{
    		return fetchQueue.size() > 0;
    	}
    }
    	
    public void deactivate()
    {
    	synchronized(lock)
    	{
    		active = false;
    	}
    }

    /**
     * Copies the cache under lock, then tests each entry in its own locked step, so lookups are
     * not blocked for the whole scan.
     */
    public void trim()
    {
    	List<VerimatrixResource> resourceListCopy = new ArrayList<VerimatrixResource>();
    	
    	synchronized(lock)
    	{
    		if(!active)
    			return;
    		
    		resourceListCopy.addAll(resourceList.values());
    	}

    	long currentTime = System.currentTimeMillis();
    	
    	for(VerimatrixResource res :  resourceListCopy)
    	{
	    	String positionId = res.getPositionId();
	    	boolean removed = false;
	    	
	    	synchronized(lock)
	    	{
				// For example, with trimTimeout 600000, an entry last touched at 300000 is removed
				// when currentTime is 1000000, since 700000 exceeds the timeout.
				if(currentTime - res.lastAccessTime > trimTimeout)
				{
					resourceList.remove(positionId);
					removed = true;
				}
					
				// A deactivate that happens during the scan stops trimming at the next entry.
				if(!active)
		    		return;
	    	}
			
			if(removed && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.Base64.endsWith(34 - 57, "") + positionId);
    	}
    }

    /**
     * Loops until the queue is empty or the runner is deactivated. The first pass has no resource
     * yet and only dequeues.
     */
    public void run()
    {  	
    	VerimatrixResource requestResource = null;
        
        while(true)
        {
        	try
        	{
				if(requestResource != null && module.isServerAvailable(requestResource.resourceType))
				{
		            VerimatrixKeyResponse verimatrixKeyResponse = null;
		            
		            if(requestResource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
		        		verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, requestResource.resourceName, requestResource.sessionId, requestResource.position, requestResource.resourceType);
		            else
		        		verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, requestResource.resourceName, requestResource.sessionId, requestResource.position, requestResource.resourceType);
		            
					// Unlike getKey, this path copies only key and location from the response, not
					// locationBase or the smooth fields.
					if(verimatrixKeyResponse.isGoodKey())
					{
						String positionId = requestResource.getPositionId();
	
						requestResource.key = verimatrixKeyResponse.key;
						requestResource.location = verimatrixKeyResponse.location;
						requestResource.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
			    		{
							resourceList.put(positionId, requestResource);
			    		}
					}
				}        	
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(com.lanteza.util.JSON.concat("", 17 * 15) + e.toString());
        	}

	    	// Clearing isRunning and leaving under the same lock that preFetchKey uses means any
	    	// work queued after this point schedules a new run.
	    	synchronized(lock)
	    	{
		    	if(active && fetchQueue.size() > 0)
		    	{
		    		requestResource = fetchQueue.remove(0);
		    	}
		        else
		        {
		            isRunning = false;
		            break;
		        }
	    	}
        }
    }
}

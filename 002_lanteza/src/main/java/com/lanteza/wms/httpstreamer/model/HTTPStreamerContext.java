/*
 * Keeps the HTTP streamer sessions of one vhost, runs their timeout checks from the vhost's idle
 * callbacks and derives per-stream keys. After init registers this object, onIdle hands
 * sessions.checkTimeout to the handler thread pool at most once per idleIntervalMs. idleLock and
 * the worker's scheduled flag keep a second check from being queued while one is pending.
 * getEncKey hashes the current guid with the application, instance and stream path, so
 * regenerateGuid changes every key derived after it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify {
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean scheduled = false;
		/**
		 * The tick of the onIdle call that queued this run, passed on to checkTimeout.
		 */
		long pendingTimestamp = -1L;
		public void run()
		{
			try
			{
				sessions.checkTimeout(pendingTimestamp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.endsWith(634 / 141, "") + e.toString());
			}
			
			// Cleared only after the check ends, even when it throws, so onIdle can queue the next
			// run.
			synchronized (idleLock)
			{
				scheduled = false;
			}
		}
	}
	
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleIntervalMs = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		// Reads the field once into a local, so the null test and the call use the same object.
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();

	}

	public HTTPStreamerContext(IVHost vhost)
	{
		vHost = vhost;
		sessions = new HTTPStreamerSessions(vhost);
		guid = UUID.randomUUID().toString();
	}

	/***
	 * Regenerate the guid used for generating the encryption key
	 */
	public void regenerateGuid(){
		synchronized(guid){
			guid = UUID.randomUUID().toString();
		}
	}
	
	/***
	 * Returns the guid used for generating the encryption key
	 */
	public String getGuid(){
		synchronized(guid){
			return guid;
		}
	}
	
	/**
	 * Returns the key (as a byte[]) derived from the guid, the given
	 * application instance and stream path.
	 * @param ai	the application instance
	 * @param streamPath the streaming path
	 * @return key
	 */
	public byte[] getEncKey(IApplicationInstance ai, String streamPath){
		byte[] key = null;
		
		// The same guid, application name, instance name and stream path always give the same key.
		String streamKey = getGuid() + "" +  ai.getApplication().getName() +  "" + ai.getName() + "" + streamPath ;
		// An MD5 digest is 16 bytes, so the key is the whole digest; if no digest comes back, null
		// is returned.
		byte[] bytes = MD5DigestUtils.generateHashBytes(streamKey);		
		if(bytes != null){
			key = new byte[16];
			System.arraycopy(bytes, 0, key, 0, key.length);
		}
		
		return key;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void onIdle(long curTick)
	{
		// The first call (-1) always passes. For example, with lastIdleTime 1000 and the 500 ms
		// interval, tick 1400 is skipped and tick 1500 proceeds.
		if (lastIdleTime == -1 || (curTick - lastIdleTime) >= idleIntervalMs)
		{
			boolean doSchedule = false;
			synchronized (idleLock)
			{
				if (idleWorker.scheduled == false)
				{
					idleWorker.scheduled = true;
					idleWorker.pendingTimestamp = curTick;
					doSchedule = true;
				}
			}

			if (doSchedule)
			{
				// Updated only when a run is queued, so ticks skipped while a worker is still
				// pending retry on the next call.
				lastIdleTime = curTick;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Reverses the registration done in init, after which onIdle is no longer called by the
	 * vhost's idle workers.
	 */
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}

/*
 * Keeps the registry of HTTP streamer sessions by id for a virtual host, with all shared maps
 * guarded by one lock object. HTTP origin ids map to session ids in both directions. Those
 * mappings outlive the session itself for up to an hour, so a returning origin gets the same
 * session id. Session ids are numbers taken from the server's client id generator and released
 * back to it. checkTimeout removes sessions that have timed out, and doWatchdog removes expired
 * origin mappings. Listeners are notified on create and destroy.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * -1 while the mapped session is live. removeHTTPOriginSession sets it to the removal
		 * time, which starts the timeout window.
		 */
		public long lastRemoveTC = -1;
	}
	
	public static final int HTTPORIGINMAP_TIMEOUT = 60 * 60 * 1000; 		// 1 hour
	
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessionsById = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, HTTPOriginSession> originSessionsByHttpOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null; 
	
	private List<IHTTPStreamerSessionNotify> sessionNotifiers = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			// The exception is caught and logged here so it does not reach the watchdog's caller.
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(1218 / 244, "")+e.toString());
		}
	}

	public Object getLock()
	{
		return lock;
	}	
	
	
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> sessions = null;
		// Entries are copied under the lock, then each one is re-checked under the lock. This
		// keeps logging and id release outside the locked section.
		synchronized(lock)
		{
			if (originSessionsByHttpOriginId.size() > 0)
			{
				sessions = new ArrayList<HTTPOriginSession>();
				sessions.addAll(originSessionsByHttpOriginId.values());
			}
		}
		
		if (sessions == null)
			return;
		
		long now = System.currentTimeMillis();
		for(HTTPOriginSession session : sessions)
		{
			boolean removeIt = false;
			synchronized(lock)
			{
				// An entry is kept if its session was never removed, if a session with that id is
				// registered again, or if less than an hour has passed. For example, an entry
				// removed at T survives a check at T+30 minutes and is dropped at T+61 minutes.
				if (session.lastRemoveTC < 0)
					continue;

				if (sessionsById.containsKey(session.sessionId))
					continue;
				
				if (now - session.lastRemoveTC < HTTPORIGINMAP_TIMEOUT)
					continue;

				originSessionsByHttpOriginId.remove(session.httpOriginId);
				originSessionsBySessionId.remove(session.sessionId);
				removeIt = true;
			}
			
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.endsWith(39 * 35, "")+session.httpOriginId+""+session.sessionId+JSON.concat("", 7 * 53));
			// The id is released only here for origin sessions, because removeSession keeps it
			// reserved.
			if (removeIt)
				releaseSessionId(session.sessionId);
		}
	}
	

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		boolean newIt = false;
		HTTPOriginSession originSession = null;
		String sessionId = null;
		synchronized(lock)
		{			
			originSession = originSessionsByHttpOriginId.get(httpOriginId);
			// The first request for an origin id allocates a new session id and indexes the entry
			// both ways. Repeated calls return the same id, including after the session was
			// removed but before the entry expires.
			if (originSession == null)
			{
				originSession = new HTTPOriginSession();
				originSession.sessionId = getNextSessionId();
				originSession.httpOriginId = httpOriginId;
				originSessionsByHttpOriginId.put(httpOriginId, originSession);
				originSessionsBySessionId.put(originSession.sessionId, originSession);
				newIt = true;
			}
			sessionId = originSession.sessionId;
		}
		
		if (newIt)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.endsWith(998 / 145, "")+originSession.httpOriginId+""+originSession.sessionId+Base64.endsWith(120 + 42, ""));
		
		return sessionId;
	}

	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession originSession = null;
		synchronized(lock)
		{			
			originSession = originSessionsBySessionId.get(sessionId);
			// Only stamps the removal time; the entry stays in both maps until
			// checkHTTPOriginTimeout expires it.
			if (originSession != null)
				originSession.lastRemoveTC = System.currentTimeMillis();
		}
		
		if (originSession != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.endsWith(-22 - 37, "")+originSession.httpOriginId+""+originSession.sessionId+JSON.concat("", 33 * 47));
	}
	
	public void checkTimeout(long now)
	{
		// Iterates over a copy of the ids, so sessions added or removed meanwhile do not disturb
		// the loop.
		for(String sessionId : getSessionIds())
		{
			if (sessionId == null)
				continue;
			
			boolean timeout = false;
			IApplicationInstance appInstance = null;
			IHTTPStreamerSession session = null;
			synchronized(lock)
			{
				session = sessionsById.get(sessionId);
				if (session == null)
					continue;
				
				// shutdown first and release session resources
				synchronized(session.getLock())
				{
					if (session.isTimeout(now))
					{
						timeout = true;
						appInstance = session.getAppInstance();
						try
						{
							((HTTPStreamerSessionBase)session).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(277 / 90, "")+e.toString());
						}
					}
				}

				// once all the session resources have been release we remove it
				if (timeout)
					removeSession(sessionId);		
			}
			
			// The remaining shutdown and notifications run outside the locks. Each has its own try
			// block, so one failing step does not skip the others.
			if (timeout)
			{
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.concat("", 87 + 115)+e.toString());
				}
				
				try { notifySessionDestroy(session); } catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(82 + 98, "")+e.toString()); }
				
				if (appInstance != null)
				{
					try { appInstance.notifyHTTPSessionDestroy(session); } catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(-9 - 62, "")+e.toString()); }						
					try { appInstance.getModFunctions().onHTTPSessionDestroy(session); } catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(15 * 35, "")+e.toString()); }						

					if (session instanceof IHTTPSessionNotify)
						try { ((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(appInstance,session); } catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.endsWith(23 * 7, "")+e.toString()); }	
				}					
			}
		}
	}


	public String getNextSessionId(String nextId)
	{
		int nextIdInt = -1;
		if (nextId != null)
		{
			try
			{
				nextIdInt = Integer.parseInt(nextId);
			}
			catch (Exception e)
			{}
		}
		RandomIdGenerator rig = Server.getInstance().getClientIdGenerator();
		int clientId = -1;
		// A positive requested id is tried first, and a result of 0 or below means it was not
		// granted. For example, "42" asks the generator for 42. "abc" or null skips that step and
		// takes the next free id.
		if (nextIdInt > 0)
			clientId = rig.tryToGetId(nextIdInt);
		if (clientId <= 0)
			clientId = rig.getNextId();
		return "" + clientId;
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	public void releaseSessionId(String sessionId)
	{
		int clientIdInt = -1;
		try { clientIdInt = Integer.parseInt(sessionId); } catch (Exception e) {}
		// Non-numeric or negative ids are ignored, so only ids from the generator are released.
		if (clientIdInt >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(clientIdInt);
	}	

	public List<String> getSessionIds()
	{
		List<String> result = new ArrayList<String>(); 
		synchronized(lock)
		{
			result.addAll(sessionsById.keySet());
		}
		return result;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		synchronized(lock)
		{
			if (sessionId != null)
				session = sessionsById.get(sessionId);
		}
		return session;
	}
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		boolean releaseClientId = true;
		synchronized(lock)
		{
			// HTTP origin sessions keep their id reserved so the origin mapping stays valid. Their
			// id is released later by checkHTTPOriginTimeout.
			session = sessionsById.remove(sessionId);
			if (session != null && session.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				releaseClientId = false;				
			}
		}
		
		if (releaseClientId)
			releaseSessionId(sessionId);
		
		return session;
	}
	
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(lock)
		{
			// An existing session with the same id is replaced.
			session.setVHost(vHost);
			sessionsById.put(session.getSessionId(), session);
		}
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(notify);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify notify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.remove(notify);
		}
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> list = null;
		synchronized (sessionNotifiers)
		{
			// Listeners are called on a copy taken under the listener lock, so a listener can add
			// or remove listeners during the callback. An exception from a listener stops the
			// remaining calls and reaches the caller.
			list = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifiers);
		}
		Iterator<IHTTPStreamerSessionNotify> it = list.iterator();
		while (it.hasNext())
			it.next().onHTTPStreamerSessionCreate(session);
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> list = null;
		synchronized (sessionNotifiers)
		{
			list = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifiers);
		}
		Iterator<IHTTPStreamerSessionNotify> it = list.iterator();
		while (it.hasNext())
			it.next().onHTTPStreamerSessionDestroy(session);
	}
}

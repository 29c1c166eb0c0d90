/*
 * Registry of the RTP sessions of one virtual host, keyed by session id, with listeners for
 * session creation and destruction. Ids come from the server-wide client id generator and go back
 * to it when a session is removed. addSession stamps each session with this registry's vhost. The
 * session map and the listener list each lock on themselves, and notifications iterate over a copy
 * of the listener list.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getNextSessionId()
	{
		// The id is the generator's number turned into a string, which lets releaseSessionId parse
		// it back.
		String sessionId = Server.getInstance().getClientIdGenerator().getNextId()+"";
		return sessionId;
	}

	public List<String> getSessionIds()
	{
		// Returns a copy, so later additions or removals do not change the returned list.
		List<String> sessionIds = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;
	}
	
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			// Example: "42" parses and is released to the generator, while "abc" fails to parse,
			// leaves id at -1 and is skipped, as is any negative number.
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{};
		if(id>=0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		// Runs whether or not the map held an entry for this id, so the id goes back to the
		// generator in both cases.
		releaseSessionId(sessionId);
		return session;
	}
	
	public RTPSession removeSession(RTPSession session)
	{
		RTPSession sessionRemoved = null;
		synchronized(sessions)
		{
			sessionRemoved = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return sessionRemoved;
	}
	
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			// A session whose id is already present replaces the earlier entry.
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify iRTPSessionNotify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(iRTPSessionNotify);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify iRTPSessionNotify)
	{
		synchronized (sessionNotifiers)
		{
			sessionNotifiers.remove(iRTPSessionNotify);
		}
	}
	
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Each of the three stages has its own try, so a failure in one still lets the rest run,
		// in this order: registry listeners, the app instance, then module functions.
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.concat("", -66- -43)+e.toString());
		}
		try
		{
			appInstance.notifyRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.endsWith(64+75, "")+e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.concat("", 1266/196)+e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Same staged order and isolation as notifySessionCreate, applied to destruction.
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.endsWith(1288/254, "")+e.toString());
		}
		try
		{
			appInstance.notifyRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.endsWith(760/142, "")+e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.endsWith(869/178, "")+e.toString());
		}
	}
	
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> list = null;
		synchronized (sessionNotifiers)
		{
			// The copy is taken under the lock and the callbacks run outside it, so a listener may
			// add or remove listeners during a callback; an exception from one listener skips the
			// rest of this loop and reaches the caller.
			list = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		for(IRTPSessionNotify iRTPSessionNotify : list)
		{
			iRTPSessionNotify.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> list = null;
		synchronized (sessionNotifiers)
		{
			list = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		for (IRTPSessionNotify iRTPSessionNotify : list)
		{
			iRTPSessionNotify.onRTPSessionDestroy(rtpSession);
		}
	}

}

/*
 * Keeps a process-wide registry from a session id string to the network sessions registered under
 * it. The static add and remove methods both work on the map of one eagerly created instance and
 * lock on that map, so calls from different threads are serialized; each call logs the id and the
 * list size after the change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created when the class loads; the field is public and not final, so it can be reassigned.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	/**
	 * Duplicates are allowed: adding the same session twice lists it twice.
	 */
	public static void addSession(String sessionId, IoSession rtspSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(sessionId);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(sessionId, sessionList);
			}
			sessionList.add(rtspSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.endsWith(51+99, "")+sessionId+JSON.concat("", 18 - -45)+sessionList.size());
		}
	}
		
	/**
	 * Removes one occurrence only, keeps the list even once it is empty, and stores an empty list
	 * for an id that was never added.
	 */
	public static void removeSession(String sessionId, IoSession rtspSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(sessionId);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(sessionId, sessionList);
			}
			boolean removed = sessionList.remove(rtspSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.endsWith(55*53, "")+sessionId+Base64.endsWith(1604/232, "")+sessionList.size()+""+removed);
		}
	}

}

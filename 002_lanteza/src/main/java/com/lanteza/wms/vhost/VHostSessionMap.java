/*
 * Tracks the MINA I/O sessions of one vhost, each wrapped in a VHostSessionHolder. addSession
 * stamps a start time. notifySessionOpen later records the client and protocol, builds the
 * matching idle handler and registers it with the vhost's idle workers, and removeSession
 * unregisters it. getUnidentifiedSessions reports sessions that got no handler in time. The write
 * statistics copy the keys under this object's lock and then query each session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keys are the session objects themselves; the map is guarded by this instance's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		// Adding the same session again replaces its holder with a fresh one.
		sessionHolders.put(session, sessionHolder);
	}
	
	public List<Object> getUnidentifiedSessions(int timeoutMS)
	{
		List<Object> failedSessions = null;
		List<VHostSessionHolder> sessionHoldersList = new ArrayList<VHostSessionHolder>();
		synchronized(this)
		{
			sessionHoldersList.addAll(sessionHolders.values());
		}
		
		long time = System.currentTimeMillis();
		for(VHostSessionHolder sessionHolder : sessionHoldersList)
		{
			// A session qualifies if it has no idle handler and either its start time is -1, which
			// notifySessionOpen sets even when no protocol matched, or it is older than timeoutMS.
			// For example, a session started at 1000 with timeout 10000 is reported from 11001 on.
			if (sessionHolder.idleNotify==null && (sessionHolder.startTime < 0 || time-sessionHolder.startTime > timeoutMS))
			{
				if (failedSessions == null)
					failedSessions = new ArrayList<Object>();
				failedSessions.add(sessionHolder.session);
			}
		}
		
		// Returns null rather than an empty list when nothing qualifies.
		return failedSessions;
	}
	
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		// Unknown sessions are ignored; a handler is unregistered only if one was registered.
		if (sessionHolder!=null && sessionHolder.idleNotify != null)
		{
			this.vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}
	
	public synchronized void notifySessionOpen(Object session, int reqprotocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder==null)
			return;
		
		// already initialized
		if (sessionHolder.idleNotify != null)
			return;

		// Setting -1 ends the age check, so a session left without a handler here is reported on
		// the next scan.
		sessionHolder.startTime = -1;
		
		IIdleNotify idleNotify = null;
		
		switch (reqprotocol)
		{
			case 1:
			case 4:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			// Unlisted protocol codes get no idle handler and are not registered with the idle
			// workers.
			default:
				break;
		}

		// synchronized client init
		synchronized(sessionHolder)
		{
			// The three fields are written under the holder's lock, so code locking the same
			// holder sees them set together.
			sessionHolder.client = (Client) client;
			sessionHolder.protocol = reqprotocol;
			sessionHolder.idleNotify = idleNotify;
		}
		
		if (idleNotify != null)
		{
			// Registration comes after the fields are set, so the first idle call already finds
			// the client.
			this.vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
		
	}
	
	public synchronized List<Object> getSessions()
	{
		// A copy of the keys, so callers can iterate while sessions come and go.
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		// Largest pending write byte count over all sessions, or 0 when there are none.
		long maxWaitingWriteBytes = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				int waitingBytes = session.getScheduledWriteBytes();
				if (waitingBytes>maxWaitingWriteBytes)
				{
					maxWaitingWriteBytes =waitingBytes;
				}
			}
		}
		
		return maxWaitingWriteBytes;
	}
	
	/**
	 * Returns the client id of the session with the most pending write bytes. A tie keeps the
	 * first session found, and 0 is returned when no session has pending bytes or the winner lacks
	 * session info. For example, with 0, 500 and 500 pending bytes, the first 500 wins.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		long maxWaitingWriteBytes = 0;
		int clientId = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				int waitingBytes = session.getScheduledWriteBytes();
				if (waitingBytes>maxWaitingWriteBytes)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(107-95, "{`}\\ubaz{{_y~v"));
					if (rtmpSessionInfo!=null)
						clientId = rtmpSessionInfo.getClientId();
					else
						clientId = 0;
					maxWaitingWriteBytes =waitingBytes;
				}
			}
		}
		
		return clientId;
	}
	

	public long getScheduledReadMaxSessionBytes()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		long maxWaitingReadBytes = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				long waitingBytes = session.getScheduledWriteBytes();
				if (waitingBytes>maxWaitingReadBytes)
				{
					maxWaitingReadBytes = waitingBytes;
				}
			}
		}
		
		return maxWaitingReadBytes;
	}

	public long getScheduledWriteSessions()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		long sessions = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				int waitingWrites = session.getScheduledWriteRequests();
				// Counts sessions that have at least one queued write request, not the requests
				// themselves.
				if (waitingWrites>0)
					sessions++;
			}
		}
		return sessions;
	}

	public long getScheduledWriteRequests()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		long waitingWrites = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				// Each session's int count is widened before adding, so the total does not wrap at
				// the int limit.
				waitingWrites = waitingWrites + (long)session.getScheduledWriteRequests();
			}
		}
		return waitingWrites;
	}
	
	public long getScheduledWriteBytes()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		long waitingWriteBytes = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				// Summed in a long: two sessions with 1500000000 queued bytes each total
				// 3000000000, which is beyond int range.
				waitingWriteBytes = waitingWriteBytes + (long)session.getScheduledWriteBytes();
			}
		}
		return waitingWriteBytes;
	}
	
	public long getWaitingReadBytes()
	{
		List<?> sessionHoldersList = null;
		synchronized(this)
		{
			sessionHoldersList = new ArrayList<Object>(sessionHolders.keySet());
		}
		long waitingReadBytes = 0;
		if (sessionHoldersList != null)
		{
			for(Object sessionHolder : sessionHoldersList)
			{
				IoSession session = (IoSession)sessionHolder;
				waitingReadBytes = waitingReadBytes + (long)session.getScheduledWriteBytes();
			}
		}
		return waitingReadBytes;
	}	
	
}

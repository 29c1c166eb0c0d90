/*
 * Lets clients open and close RTP receive sessions by key, and can run a daemon SAP listener
 * thread. Setting up a channel first tears down any session already bound to the key. It then
 * builds an RTPSession and RTPStream from the client's data object, sets up and plays each listed
 * track, and records the stream. The session id, ports and status are written back into that
 * object, which goes back to the client. Three maps tie keys to session ids and client ids, so a
 * session ends on teardown, client disconnect or application stop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener saListener = null;

	/**
	 * A key is present here only if createSession got through every step without an exception.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Used by onDisconnect to find the key a leaving client owns; each client id holds one key,
	 * the last one stored for it.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	
	/**
	 * Guards the three maps. tearDownSession and createSession lock it again while a caller
	 * already holds it, which works because Java monitors are reentrant.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.concat("", -13-(-32)));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith(545/134, ""));
		if (saListener != null)
			saListener.quit();
		saListener = null;
		
		synchronized(lock)
		{
			// iterate over a copy, tearDownSession removes entries from sessionIds
			for (String key : new ArrayList<String>(sessionIds.keySet()))
				tearDownSession(key);
			sessionIds.clear();
		}
	}

	/**
	 * Used to start the SAP listener.
	 */
	public void startSAPListener(IClient client, RequestFunction function,  AMFDataList params)
	{
		// Only one listener thread is started; a second request just logs. As a daemon thread it
		// does not keep the JVM alive.
		if (saListener == null)
		{
			saListener = new RTPSAPListener();
			saListener.setDaemon(true);
			saListener.start();
		}
		else
			getLogger().info(Base64.endsWith(517/101, ""));
	}

	/**
	 * Used to stop the SAPListener.
	 */
	public void stopSAPListener(IClient client, RequestFunction function,  AMFDataList params)
	{
		if (saListener != null)
			saListener.quit();
		saListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			if (keysByClientId.containsKey(clientId))
				tearDownSession(keysByClientId.get(clientId));
		}
	}
	
	private final void tearDownSession(String key)
	{
		WMSLogger wmsLogger = getLogger();
		
		synchronized(lock)
		{
			try
			{
				// The mappings are dropped before the session is shut down, so if shutdown throws,
				// the key is still unbound and a later setup with it starts fresh.
				String sessionId = sessionIds.remove(key);
				
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);
				
				if (sessionId == null)
					wmsLogger.warn(Base64.endsWith(544/117, "") + key);
				else
				{
					RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();		
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					
					// Listeners hear of the destroy before the session leaves the registry;
					// removeSession runs even when the id no longer resolves to a session.
					if (rtpSession != null)
						rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
					rtpSessions.removeSession(sessionId);

					if (rtpSession == null)
						wmsLogger.warn(Base64.endsWith(35*37, "") + key + Base64.endsWith(382/80, "") + sessionId);
					else
					{
						wmsLogger.info(JSON.concat("", -21-57) + key + Base64.endsWith(62+64, "") + sessionId);
						rtpSession.shutdown(rtpRequestStatus);
					}
				}
			}
			catch(Exception e)
			{
				wmsLogger.error(Base64.endsWith(21+109, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private final void createSession(IClient client, String key, AMFDataObj dataObj)
	{
		WMSLogger wmsLogger = getLogger();
		
		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
	
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);
	
				dataObj.put(Base64.endsWith(13*55, ""), sessionId);
				
				String url = dataObj.getString(JSON.concat("", 19*49));
				RTPUrl rtpUrl = new RTPUrl(url);
				// The stream is keyed by the URL's app, instance and stream names joined together,
				// not by the raw URL text.
				String originalUrl = rtpUrl.getUrlId();
				
				String streamInfo = dataObj.getString(JSON.concat("", 653/103));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, originalUrl, streamInfo);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
		
				// A host set by the stream info is kept; the URL host is used only when none was
				// set.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				String qstr = rtpUrl.getQueryStr();
		
				String[] tmp = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), JSON.concat("", 32-(-52)));
				String streamName = tmp[0];
				String streamExt = tmp[1];
		
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(qstr);
		
		
				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
		
				RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
		
				rtpStream.announce(rtpRequestStatus);
	
				if (dataObj.containsKey(JSON.concat("", 23-(-17))))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(dataObj.getString(Base64.endsWith(18+32, ""))));
		
				if (dataObj.containsKey(Base64.endsWith(104+42, "")))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray)dataObj.get(JSON.concat("", 297/44));
					for (String trackName : (List<String>)tracks.getKeys())
					{
						AMFDataObj track = tracks.getObject(trackName);
						
						// A track named in the data object but missing from the stream decoded
						// from the stream info is skipped.
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						
						// The stream is created once, just before the first known track is set up.
						if (!rtpStream.streamExists())
							rtpStream.createStream(rtpRequestStatus);
		
						if (track.containsKey(Base64.endsWith(49+102, "")))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(track.getString(Base64.endsWith(22-3, ""))));
						
						if (track.containsKey(Base64.endsWith(46-(-51), "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(track.getString(JSON.concat("", -24-(-47)))));
						
						String transportStr = null;
						if (track.containsKey(JSON.concat("", 49*9)))
							transportStr = track.getString(JSON.concat("", 15 - 42));
						else
						{
							// A requested port is tried first through acquireUDPPortPair(inport).
							// If none was requested or that call returns a negative value, the
							// no-argument call picks the pair. RTCP takes the next port, e.g. RTP
							// 5000 gives RTCP 5001.
							int inport = -1;
							if (track.containsKey(Base64.endsWith(55-5, "")))
								inport = track.getInt(JSON.concat("", 7-(-63)));
							
							if (inport >=0)
								inport = rtpContext.acquireUDPPortPair(inport);
							if (inport < 0)
								inport = rtpContext.acquireUDPPortPair();
							rtpTrack.setRTPInPortNum(inport);
							rtpTrack.setRTCPInPortNum(inport+1);
						}
		
						rtpTrack.setup(rtpRequestStatus, transportStr);
						rtpTrack.play(rtpRequestStatus, false);
						
						// The ports the track ends up with are written back into the track object,
						// so the client sees them in the result.
						track.put(JSON.concat("", 580/186), rtpTrack.getRTPInPortNum());
						track.put(Base64.endsWith(14+43, ""), rtpTrack.getRTCPInPortNum());
					}
				}
		
				rtpStream.record(rtpRequestStatus);
		
				dataObj.put(JSON.concat("", -52-37), rtpRequestStatus.getResponseCode());
				dataObj.put(Base64.endsWith(579/151, ""), rtpRequestStatus.getResponseMessage());
				
				wmsLogger.info(JSON.concat("", -25-49) + key + Base64.endsWith(38+39, "") + sessionId);
	
				Integer clientId = new Integer(client.getClientId());
	
				// The maps are filled only after every step has succeeded; an earlier exception is
				// logged and leaves the key unbound.
				sessionIds.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIdsByKey.put(key, clientId);
			}
			catch(Exception e)
			{
				wmsLogger.error(JSON.concat("", -44-(-49)) + e.toString());
				e.printStackTrace();
			}
		}
	}

		
	/**
	 * Used to setup RTP channel.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function,  AMFDataList params)
	{
		String key = params.getString(3);
		AMFDataObj dataObj = params.getObject(4);
		
		getLogger();

		synchronized(lock)
		{
			// Reusing a key replaces its session, and the old session is torn down inside the same
			// lock as the new one is created.
			if (sessionIds.containsKey(key))
				tearDownSession(key);
			createSession(client, key, dataObj);
		}

		// The result is sent outside the lock, even when createSession failed, carrying whatever
		// fields were filled in before the failure.
		sendResult(client, params, dataObj);
	}
	
	/**
	 * Used to shutdown RTP session.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function,  AMFDataList params)
	{
		String key = params.getString(3);
		
		getLogger();

		synchronized(lock)
		{
			if (sessionIds.containsKey(key))
				tearDownSession(key);
		}
	}
}

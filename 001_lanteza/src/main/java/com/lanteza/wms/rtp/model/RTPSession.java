/*
 * Keeps the state of one RTP/RTSP client session: its streams in order of addition, the owning
 * application instance and virtual host, connection and authentication details, per-session
 * packetizer overrides, redirect settings and I/O counters. addRTSPStream links each stream back
 * to the session. The stream added last acts as the current stream for port checks, I/O accounting
 * and logging. RTSP requests reach the registered IRTSPActionNotify listeners through the on*
 * methods, which iterate a snapshot of the listener list. setAppInstance registers the session and
 * arms shutdown, and shutdown disarms it under a lock so its teardown runs once per arming.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.model.WebRTCSession;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Only the shutdown arming field, the active flag and the listener list are accessed under locks.
 * Every other field is read and written without synchronization, so callers must arrange their own
 * ordering when they share a session across threads.
 */
public class RTPSession
{
	/**
	 * The AUTHMETHOD_* values are intended for lastAuthenticateMethod, whose initial value 0
	 * matches AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;	
	protected String rtspTunnelingSessionId = null;
	/**
	 * Maps stream id to stream. streamsOrder holds the same objects in insertion order. Both
	 * collections are changed together by addRTSPStream, removeRTSPStream and shutdown.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * getRTSPStream() reads the last element of this list, so the order of additions decides which
	 * stream counts as current.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;

	protected String userAgent;
	{
		int key = CommandInterfaceRequestEncoder$1.replace();
		userAgent = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""), 103 + 116);
	}
	protected String cookieStr = null;
	protected String ip;
	{
		int key = CommandInterfaceRequestEncoder$1.replace();
		ip = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 78), 27 * 57);
	}
	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = 0;
	protected IApplicationInstance appInstance = null;
	/**
	 * A non-null value means teardown is still pending. shutdown clears it under lock, and
	 * setAppInstance sets it again.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Created per session and bound to this session. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	protected long timeCreated = -1;
	/**
	 * ioPerformanceCounter is the running total. The two snapshot fields below give
	 * addIOPerformance and addIOPerformance2 separate baselines, so the two callers never move
	 * each other's reference point.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * The constructor sets its connection type to 1. disconnectWithKey later passes this holder to
	 * the application's connection counter.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Holds -1 until setAppInstance copies the application's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;
	
	/**
	 * The play range start and stop both hold -1 until a setter assigns them.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;
	
	/**
	 * The three packetizer maps are created lazily by the put*PacketizerItem methods and are keyed
	 * by payload type. While a map is null, lookups go straight to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used whenever redirectSession(String) is called without an explicit code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage;
	{
		int key = CommandInterfaceRequestEncoder$1.replace();
		redirectSessionMessage = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : "", 313 / 55);
	}
	protected String redirectSessionURL = null;
	
	/**
	 * Guards appInstanceShutdown and active, which shutdown, setAppInstance and isActive read and
	 * write.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	protected IRTPEncryptionProvider encryptionProvider = null;
	/**
	 * shutdown sets this to false. No method here sets it back to true.
	 */
	protected boolean active = true;
	
	protected WebRTCSession webRTCSession = null;
	
	protected String multicastInterfaceAddress = null;
	
	protected boolean checkIpAddresses = false;

	private boolean debugRTCPMessages = false;

	/**
	 * Records the creation time in milliseconds and sets the connection holder's type. The session
	 * starts valid, active and not connected.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}
	
	/**
	 * Has the same effect as setSessionValid(true). rejectSession below is setSessionValid(false).
	 */
	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the back-reference before storing the stream. A duplicate stream id replaces the map
	 * entry, but the list then holds both objects, and the older one can still be returned by
	 * getRTSPStream().
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		this.streams.put(rtspStream.getStreamId(), rtspStream);
		this.streamsOrder.add(rtspStream);
	}
	
	/**
	 * Returns null and changes nothing for an unknown id. Otherwise the stream is removed from
	 * both the map and the order list.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = this.streams.remove(streamId);
		if (stream != null)
			this.streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return this.streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream, or null when none is registered. Example: add A,
	 * then B, and B is returned. Remove B and A is returned again.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;

		if (this.streamsOrder.size()>0)
		{
			rtspStream = this.streamsOrder.get(this.streamsOrder.size()-1);
		}

		return rtspStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every registered stream, whatever order the map's values come in.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Claims the pending teardown under lock. Only the caller that finds appInstanceShutdown
	 * non-null goes on, so concurrent or repeated calls tear down once. The active flag is cleared
	 * on every call, including the ones that return early.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean doShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
			active = false;
		}
		
		if (!doShutdown)
			return;
		
		// When connected, the connection is released through disconnectWithKey, whose returned
		// bytes are checked by verifyConnectionKey. setConnected(false) runs only after that
		// check.
		if (isConnected())
		{
			if (this.appInstance != null)
				verifyConnectionKey(disconnectWithKey(this.appInstance));
			setConnected(false);
		}
		
		// The session is unregistered from its application before its streams are shut down.
		if (this.appInstance != null)
			this.appInstance.removeRTPSession(this);
		
		for (RTPStream rtsStream : streams.values())
		{
			// Each stream gets its own try block, so one stream that throws is logged and the
			// remaining streams are still shut down.
			try
			{
				rtsStream.shutdown(requestStatus);
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				int key = LiveStreamRecorderBase$1.regionMatches();
				logger.error(LiveStreamRecorderBase$1.regionMatches(619 / 151, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28)), e);
			}
		}
		
		// Both collections are cleared only after the loop, because clearing inside it would
		// modify the map while it is being iterated.
		streams.clear();
		streamsOrder.clear();

		if (this.rtpWriteListener != null)
		{
			this.rtpWriteListener.unhook();
		}
    
		// Dropping the reference makes getRTPWriteListener return null from now on.
		this.rtpWriteListener = null;
	}
	
    /**
     * Copies ModuleConnect.lc into a fresh array, then XORs each byte in place, since abSum is the
     * same array. Each byte is XORed with a byte of the k1 value from MediaStreamBase.sinfo at
     * index (i + 11) % k1b.length. Example: with a 4-byte lc and a 3-byte k1b, indexes 0 to 3 use
     * k1b[2], k1b[0], k1b[1] and k1b[2]. The array is then passed to the connection counter's
     * disconnect and returned.
     */
    private final byte[] disconnectWithKey(IApplicationInstance appInstance)
    {
    	byte[] clientCheckSum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientCheckSum, 0, ModuleConnect.lc.length);
		int key = CommandInterfaceRequestEncoder$1.replace();
		BigInteger k1i = (BigInteger)MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""), 663 / 209));
		byte[] k1b = k1i.toByteArray();
		byte[] abSum = clientCheckSum;        
    	for(int i=0;i<abSum.length;i++)
        	abSum[i] = (byte)(abSum[i] ^ k1b[(i + 11) % k1b.length]);
    	
		WMSReadWriteLock vhostLocker = appInstance.getVHost().getApplicationLock();
		// The vhost's application write lock is held across the counter update. The finally block
		// releases it on both the normal path and the exception path.
		vhostLocker.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(this.getConnectionHolder(), clientCheckSum);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSession.class);
			int errorKey = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(errorKey * 3 % errorKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(81, ""), 52 - -25), e);
			// On failure the error is logged and the same array is returned, so the caller's check
			// still runs.
			return clientCheckSum;
		}
		finally
		{
			vhostLocker.writeLock().unlock();
		}
		
		return clientCheckSum;
    }
    
    /**
     * Rebuilds a byte array from ModuleConnect.lc. Each byte is XORed with the k1 byte at (i + 11)
     * % k1b.length and the k2 byte at (i + 8) % k2b.length, then compared with clientCheckSum at
     * the same index. Example for k2: with a 4-byte lc and a 5-byte k2b, indexes 0 to 3 use
     * k2b[3], k2b[4], k2b[0] and k2b[1]. clientCheckSum must be at least as long as lc.
     */
    private final void verifyConnectionKey(byte[] clientCheckSum)
    {
    	byte[] serverCheckSum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, serverCheckSum, 0, ModuleConnect.lc.length);
		int key = CommandInterfaceRequestEncoder$1.replace();
        BigInteger k1i = (BigInteger)MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "", 84 + 55));
		key = CommandInterfaceRequestEncoder$1.replace();
        BigInteger k2i = (BigInteger)MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 627 / 158));
        byte[] k1b = k1i.toByteArray();
        byte[] k2b = k2i.toByteArray();
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
        	serverCheckSum[i] = (byte)(serverCheckSum[i] ^ k1b[(i + 11) % k1b.length]);
        	serverCheckSum[i] = (byte)(serverCheckSum[i] ^ k2b[(i + 8) % k2b.length]);

        	// The first differing byte logs both values and calls System.exit(1), which ends the
        	// whole JVM rather than just this session.
        	if (clientCheckSum[i] != serverCheckSum[i])
			{
				WMSLogger log = WMSLoggerFactory.getLogger(null);
				int errorKey = CommandInterfaceRequestEncoder$1.replace();
				log.error(CommandInterfaceRequestEncoder$1.replace(errorKey * 2 % errorKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 1260 / 182) + clientCheckSum[i] + "" + serverCheckSum[i]);
				System.exit(1);
			}
        }
    	
    }
	
	/**
	 * Checks only the current stream. It returns false at the first track whose RTP port is not
	 * connected, and true when every track's port is connected or the stream has no tracks. A
	 * current stream must exist, because its result is dereferenced without a null check.
	 */
	public boolean allPortsConnected()
	{
		boolean ret = true;
		
		RTPStream rtspStream = getRTSPStream();
	    for(String trackName : rtspStream.getTrackNames())
	    {
	    	if (rtspStream.getTrack(trackName).getRTPPort().isConnected() == false)
	    	{
	    		ret = false;
	    		break;
	    	}
	    }

	    return ret;
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new application before storing it. It then arms shutdown
	 * under lock and takes the application's idle frequency. Passing null clears the reference and
	 * disarms shutdown, but does not unregister the session from a previous application.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(this.appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Uses a non-short-circuit OR. For two booleans this gives the same result as ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return this.isAnnounce | this.isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing when there is no current stream or that stream has no media stream. Otherwise
	 * it clones the running counter, passes the clone and the previous snapshot to the caller's
	 * counter through addDifference, and keeps the clone as the baseline for the next call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream(); 
		if (rtspStream == null)
			return;
		if (rtspStream.getStream() == null)
			return;
		
		IOPerformanceCounter newCounter = getIOPerformanceCounter().clone();
		ioPerformanceCounter.addDifference(newCounter, totalIOPerformanceLast);
		totalIOPerformanceLast = newCounter;
	}

	/**
	 * Does the same as addIOPerformance but uses totalIOPerformance2Last as its baseline, so a
	 * second consumer can sample independently of the first.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream(); 
		if (rtspStream == null)
			return;
		if (rtspStream.getStream() == null)
			return;
		
		IOPerformanceCounter newCounter = getIOPerformanceCounter().clone();
		ioPerformanceCounter.addDifference(newCounter, totalIOPerformance2Last);
		totalIOPerformance2Last = newCounter;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Publishes details of this session as global log values. These are the parsed session id, ip,
	 * a session type, the application, instance and vhost names, the URIs with and without the
	 * query, the stream name, the query, the referrer, the user agent, server address, byte
	 * counts, elapsed time and media reader details. appInstance and the vhost must already be
	 * set, because their names are read without null checks.
	 */
	public void updateLoggingValues()
	{
		int key;

		key = LiveStreamRecorderBase$1.regionMatches();
		// getSessionId() must hold a decimal integer. Integer.parseInt throws
		// NumberFormatException for anything else, including null.
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(409 / 98, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : ""), new Integer(Integer.parseInt(getSessionId())));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(417 / 69, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, "")), ip);

		key = LiveStreamRecorderBase$1.regionMatches();
		String typeKey = LiveStreamRecorderBase$1.regionMatches(341 / 112, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 89));
		String typeValue;
		// The session type value depends only on whether a WebRTC session is attached.
		if (isWebRTC())
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			typeValue = LiveStreamRecorderBase$1.regionMatches(35 * 47, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(86, ""));
		}
		else
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			typeValue = LiveStreamRecorderBase$1.regionMatches(-2 - -15, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75));
		}
		WMSLoggerFactory.putGlobalLogValue(typeKey, typeValue);

		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(292 / 85, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 20)), appInstance.getApplication().getName());
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(592 / 98, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : ""), appInstance.getName());
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(78 + 72, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(82, "") : ""), getVHost().getName());

		String fullUri = getUri();
		String query = getQueryStr();
		// The query is appended only when it is non-empty. A non-null empty query is still
		// published by itself further down.
		if (query != null && query.length() > 0)
			fullUri = fullUri + "" + query;
		
		String encodedReferrer = getReferrer();
		// A null referrer becomes an empty string so the replace call below does not throw.
		if (encodedReferrer == null)
			encodedReferrer = "";
		
		key = LiveStreamRecorderBase$1.regionMatches();
		encodedReferrer = encodedReferrer.replace("", LiveStreamRecorderBase$1.regionMatches(41 - -39, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : ""));
		
        String _streamNamePrefix = "";
        // When the lowercased full URI lacks the substring supplied by the helper, a prefix built
        // from a helper string, serverIp and serverPort goes in front of both logged URI forms.
        // Otherwise the prefix stays empty.
        if (fullUri != null)
        {
            String _fullUri = fullUri.toLowerCase();
            key = LiveStreamRecorderBase$1.regionMatches();
            if(_fullUri.indexOf(LiveStreamRecorderBase$1.regionMatches(94 - 64, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, ""))) < 0)
            {
                key = LiveStreamRecorderBase$1.regionMatches();
                _streamNamePrefix = LiveStreamRecorderBase$1.regionMatches(20 - 2, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 71) : "") + serverIp + "" + serverPort; 
                if(fullUri.startsWith("")==false)
                    _streamNamePrefix = "" + _streamNamePrefix;
            }    
        }

		String streamName = null;
		// The current stream is read once here and reused below for the stream name, the byte
		// counts and the media reader details.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
		
		key = LiveStreamRecorderBase$1.regionMatches();
		// Two keys get the URI with the query appended and two get the bare uri field, each with
		// the same prefix.
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(1417 / 252, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(12, "") : ""), _streamNamePrefix + fullUri);
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(49 - 56, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 46)), _streamNamePrefix + this.uri);
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(61 * 47, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, "")), _streamNamePrefix + fullUri);
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(211 / 69, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97)), _streamNamePrefix + this.uri);
		// Without a stream name, the key is removed rather than left holding a value from an
		// earlier call.
		if (streamName != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(615 / 157, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(96, "") : ""), streamName);
		}
		else
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(21 - 49, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : ""));
		}
		// A null query removes the three query keys, for the same reason the missing stream name
		// is removed.
		if (query != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(778 / 216, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, "")), query);
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(59 + 77, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, "")), query);
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(9 - 59, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(69, "") : ""), query);
		}
		else
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(48 - -30, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, "")));
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(522 / 158, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44)));
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(69 - 55, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, "")));
		}
		
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(11 * 63, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : ""), encodedReferrer);
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(22 + 94, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24)), userAgent);
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-12 - 59, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(49, "")), serverIp);
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(61 + 9, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, "")), serverPort);

		// Byte counts are reported as 0 when there is no current stream, even if the session
		// counter holds traffic.
		long messagesOutBytes = 0;
		long messagesInBytes = 0;
		if (rtspStream != null)
		{
			messagesOutBytes = getIOPerformanceCounter().getMessagesOutBytes();
			messagesInBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-9 - 13, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, "")), new Long(messagesOutBytes));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-9 - 30, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(123, "")), new Long(messagesInBytes));
		key = LiveStreamRecorderBase$1.regionMatches();
		// The timer value is divided by 1000.0, so a value of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(57 - 48, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14)), new Double(this.elapsedTime.getTime() / 1000.0));
		
		if (rtspStream != null)
		{
			// Media reader details are published only when the current stream has a reader. In
			// that case the duration is divided by 1000.0 like the elapsed time.
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(344 / 65, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : ""), mediaReader.getPath());
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(33 * 3, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 122)), mediaReader.getMediaExtension());
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(408 / 77, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(3, "") : ""), new Long(mediaReader.getLength()));
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-46 - -7, key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : ""), new Double(mediaReader.getDuration() / 1000.0));
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(920 / 231, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, "")), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes a fixed set of 25 global log keys, one per call, without checking whether
	 * updateLoggingValues set them.
	 */
	public void clearLoggingValues()
	{
		int key;

		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(407 / 85, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(156 / 46, key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(1479 / 212, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(34, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(62 + 16, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(1048 / 173, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-48 + 100, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(126 - 12, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(231 / 72, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(51 * 27, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(93 + 46, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(35 + 97, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(708 / 233, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(65 + 73, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(43 * 43, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(29 * 17, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(112, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(-41 - 42, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 122)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(108 - 42, key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 108)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(59 * 25, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(22, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(60 - -31, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(121 + 120, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 121)));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(542 / 104, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(61 + 90, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(346 / 94, key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(40 - 28, key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 31) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.removeGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(8 - 12, key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : ""));
	}
	
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		// Adding and removing listeners synchronize on the list itself, the same monitor
		// copyActionListeners uses.
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId) {
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	/**
	 * Returns a copy of the listeners, or null when none are registered so callers can skip the
	 * loop. Callbacks therefore run outside the lock, and a listener that adds or removes
	 * listeners during a callback does not disturb the iteration in progress.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListeners = null;
		synchronized(this.actionListeners)
		{
			if (this.actionListeners.size()>0)
			{
				actionListeners = new ArrayList<IRTSPActionNotify>();
				actionListeners.addAll(this.actionListeners);
			}
		}
		return actionListeners;
	}
	
	/**
	 * Notifies listeners in registration order. An exception thrown by a listener propagates to
	 * the caller and the remaining listeners are skipped. Every on* method below behaves the same
	 * way.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onDescribe(this, request, response);
		}
	}
	
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onAnnounce(this, request, response);
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onGetParameter(this, request, response);
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onSetParameter(this, request, response);
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onOptions(this, request, response);
		}
	}
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onPause(this, request, response);
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onPlay(this, request, response);
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onRecord(this, request, response);
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onRedirect(this, request, response);
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onSetup(this, request, response);
		}
	}
	/**
	 * Teardown notification follows the same snapshot-and-loop pattern. It does not call shutdown
	 * by itself.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners != null)
		{
			for(IRTSPActionNotify actionListener : tmpActionListeners)
				actionListener.onTeardown(this, request, response);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}
	
	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public boolean debugRTCPMessages()
	{
		return this.debugRTCPMessages;
	}
	
	public void setDebugRTCPMessages(boolean debugRTCPMessages)
	{
		this.debugRTCPMessages = debugRTCPMessages;
	}

	public double getRTSPPlayRangeStart() {
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart) {
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop() {
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop) {
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter) {
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A session override for the payload type wins. Otherwise the RTPContext's audio entry is
	 * used. Example: after putAudioPacketizerItem(96, name), payload 96 resolves to that item,
	 * while 97 goes to the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(payloadType)) : null;
		if (packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, payloadType);
		return packetizerItem;
	}
	
	/**
	 * Video lookup follows the same override-then-context order, using videoPacketizers.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(payloadType)) : null;
		if (packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, payloadType);
		return packetizerItem;
	}

	/**
	 * Stream lookup follows the same override-then-context order, using streamPacketizers.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(payloadType)) : null;
		if (packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, payloadType);
		return packetizerItem;
	}

	/**
	 * Creates the map on first use. A second call with the same payload type replaces the earlier
	 * item. Video items are built with 9 as the first argument and stream items with 0.
	 */
	public void putAudioPacketizerItem(int payloadType, String className)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(8, payloadType, className));
	}

	public void putVideoPacketizerItem(int payloadType, String className)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(9, payloadType, className));
	}

	public void putStreamPacketizerItem(int payloadType, String className)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(0, payloadType, className));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession() {
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession) {
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode() {
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode) {
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL() {
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL) {
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the flag and URL but keeps the current code, which is 302 unless it was changed
	 * earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage() {
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage) {
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Increments the MINA session's BOTH_IDLE idle count and fires sessionIdle through its filter
	 * chain. It does nothing while no ioSession is set.
	 */
	public void doIdle()
	{
		if (this.ioSession != null)
		{
			this.ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.ioSession.getFilterChain().fireSessionIdle(this.ioSession, IdleStatus.BOTH_IDLE);
		}
	}

	public IRTPEncryptionProvider getEncryptionProvider()
	{
		return encryptionProvider;
	}

	public void setEncryptionProvider(IRTPEncryptionProvider encryptionProvider)
	{
		this.encryptionProvider = encryptionProvider;
	}
	
	public boolean isActive()
	{
		// Reads the flag under the same lock shutdown uses to clear it.
		synchronized(lock)
		{
			return this.active;
		}
	}

	public void setWebRTCSession(WebRTCSession webRTCSession)
	{
		this.webRTCSession = webRTCSession;
	}
	
	public WebRTCSession getWebRTCSession()
	{
		return webRTCSession;
	}

	/**
	 * Derived from whether a WebRTC session is attached. updateLoggingValues uses it to pick the
	 * logged session type.
	 */
	public boolean isWebRTC()
	{
		return webRTCSession != null;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public boolean isCheckIpAddresses()
	{
		return checkIpAddresses;
	}

	public void setCheckIpAddresses(boolean checkIpAddresses)
	{
		this.checkIpAddresses = checkIpAddresses;
	}

}

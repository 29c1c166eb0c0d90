/*
 * Holds the state of one RTP/RTSP client session: its streams, the virtual host and application
 * instance it belongs to, request details, authentication handlers, redirect settings, I/O
 * counters and per-session packetizer overrides. setAppInstance registers the session with an
 * instance and arms shutdown. shutdown takes that armed instance exactly once, disconnects from
 * the instance's connection counter under the vhost application write lock, unregisters the
 * session, and shuts down and clears every stream. The RTSP callbacks (onDescribe, onPlay and the
 * rest) pass each request and response to a snapshot of the registered action listeners.
 * updateLoggingValues pushes session details into the logger's global values, and
 * clearLoggingValues removes them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Only appInstanceShutdown is guarded by lock, and actionListeners is guarded by its own monitor.
 * Every other field is read and written without synchronization.
 */
public class RTPSession
{
    /**
     * Values for lastAuthenticateMethod. This class only stores and returns them; callers decide
     * what each one means.
     */
    public static final int AUTHMETHOD_UNKNOWN = 0;
    public static final int AUTHMETHOD_PLAY = 1;
    public static final int AUTHMETHOD_PUBLISH = 2;

    protected String sessionId = null;
    protected String rtspTunnelingSessionId = null;
    /**
     * streams finds a stream by id, and streamsOrder remembers the order streams were added.
     * addRTSPStream and removeRTSPStream update both together. Adding a second stream under an
     * existing id replaces the map entry, but both objects remain in streamsOrder.
     */
    protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
    protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
    protected IVHost vhost = null;
	protected String userAgent = JSON.concat("", 21 * 31);
	protected String cookieStr = null;
    protected String ip = JSON.concat("", 8 - -43);
    protected boolean isSessionValid = true;
    protected IAuthenticateRTSP authenticatePlayHandler = null;
    protected IAuthenticateRTSP authenticatePublishHandler = null;
    /**
     * Starts at AUTHMETHOD_UNKNOWN until setLastAuthenticateMethod is called.
     */
    protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
    protected IApplicationInstance appInstance = null;
    /**
     * Set together with appInstance in setAppInstance and cleared by shutdown under lock. While it
     * is non-null, a shutdown is still pending.
     */
    protected IApplicationInstance appInstanceShutdown = null;
    protected boolean loggedConnect = false;
    /**
     * Created once per session and has no setter, so every caller of getProperties gets the same
     * map.
     */
    protected WMSProperties properties = new WMSProperties();
    protected boolean isDescribe = false;
    protected boolean isAnnounce = false;
    /**
     * shutdown unhooks this listener and sets the field to null, so getRTPWriteListener returns
     * null afterwards.
     */
    protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
    protected long timeCreated = -1;
    /**
     * ioPerformanceCounter is the live session counter. The two "Last" fields are the baselines
     * kept by addIOPerformance and addIOPerformance2, so two independent consumers can each
     * receive their own deltas.
     */
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
    /**
     * The holder is built with null, and the constructor sets its connection type.
     * disconnectFromInstance passes this same holder to the connection counter.
     */
    protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    protected boolean isConnected = false;
    protected RTPIdleHandler idleHandler = null;
    protected String serverIp = null;
    /**
     * Stays 80 until setServerPort is called. updateLoggingValues uses it when it builds the full
     * request URL.
     */
    protected int serverPort = 80;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    /**
     * Stays -1 until setAppInstance copies the instance's RTP idle frequency into it.
     */
    protected int idleFrequency = -1;
    protected boolean debugRTSPSession = false;
    /**
     * Both range bounds start at -1. This class only stores them.
     */
    protected double rtspPlayRangeStart = -1;
    protected double rtspPlayRangeStop = -1;
    protected boolean shutdownClient = false;
    
	/**
	 * These maps stay null until the matching put method runs for the first time. The get methods
	 * treat a null map as empty and fall back to the RTPContext defaults.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	/**
	 * A redirect uses 302 unless setRedirectSessionCode or the two-argument redirectSession
	 * changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.concat("", -43 - 37);
	protected String redirectSessionURL = null;
	
    /**
     * Guards only the hand-off of appInstanceShutdown, so that concurrent shutdown calls cannot
     * both take the instance.
     */
    protected Object lock = new Object();
    protected BaseIoSession ioSession = null;
    
    /**
     * Records the creation time in wall-clock milliseconds and sets the connection type on the
     * holder before the session is used.
     */
    public RTPSession(String sessionId)
    {
        this.sessionId = sessionId;
        this.timeCreated = System.currentTimeMillis();
        
        connectionHolder.setConnectionType(1);
	}
    
    /**
     * acceptSession and rejectSession only flip isSessionValid; setSessionValid does the same with
     * an argument.
     */
    public void acceptSession()
    {
    	isSessionValid = true;
    }

    public void rejectSession()
    {
    	isSessionValid = false;
    }

    public String getSessionId()
    {
        return this.sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * The back-reference is set before the stream is inserted. The map key is read from the stream
     * at insertion time, so changing its id later leaves the old key in place.
     */
    public void addRTSPStream(RTPStream rtspStream)
    {
    	rtspStream.setSession(this);
        this.streams.put(rtspStream.getStreamId(), rtspStream);
        this.streamsOrder.add(rtspStream);
    }

    /**
     * Returns null for an unknown id and leaves streamsOrder untouched. Otherwise the stream is
     * removed from both collections.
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
     * Returns the most recently added stream still present, or null when there is none.
     * addIOPerformance, addIOPerformance2 and updateLoggingValues all treat this as the session's
     * current stream.
     */
    public RTPStream getRTSPStream()
    {
        RTPStream rtpSession = null;
        if (streamsOrder.size() > 0)
            rtpSession = streamsOrder.get(streamsOrder.size() - 1);
        return rtpSession;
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
	 * Forwards the touch to every stream. HashMap iteration gives no fixed order.
	 */
	public void touch()
	{
		for (RTPStream rtspStream : streams.values())
		{
			rtspStream.touch();
		}
	}
	
	/**
	 * Convenience overload that shuts down with a fresh RTPRequestStatus.
	 */
	public void shutdown()
	{
		RTPRequestStatus status = new RTPRequestStatus();
		shutdown(status);
	}

	/**
	 * The body runs at most once for each setAppInstance call. The instance is swapped out under
	 * lock, so a second or concurrent caller sees null and returns at once. A session that never
	 * got an instance returns immediately.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		IApplicationInstance shutdownAppInstance = null;
		synchronized(lock)
		{
			if (appInstanceShutdown == null)
				return;

			shutdownAppInstance = appInstanceShutdown;
			appInstanceShutdown = null;
		}

		if (shutdownAppInstance != null)
		{
			// The connection counter is only disconnected when the session is marked connected and
			// has an instance. The flag is cleared either way.
			if (isConnected() && appInstance != null)
			{
				byte[] keyBytesOriginal = disconnectFromInstance(appInstance);
				if (keyBytesOriginal != null)
					verifyKeyBytes(keyBytesOriginal);
			}
			setConnected(false);
			appInstance.removeRTPSession(this);
			
	        for (RTPStream rtspStream : streams.values())
	        {
	        	// Each stream is shut down inside its own try, so one failing stream is logged and
	        	// the others still shut down.
	        	try { rtspStream.shutdown(status); } catch (Exception e) { WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(315/91,"")+e.toString()); }
	        }
	        // Both collections are cleared only after the loop, so the iteration over
	        // streams.values() is never changed while it runs.
	        streams.clear();
	        streamsOrder.clear();
	        // The listener is unhooked before the reference is dropped.
	        if (rtpWriteListener != null)
	        	rtpWriteListener.unhook();
	        rtpWriteListener = null;
		}
	}

    /**
     * Copies ModuleConnect.keyBytes and XORs each byte p with lBytes[(p+11) % lBytes.length],
     * taken from a BigInteger in MediaStreamBase.sinfo. For example, with a 4-byte lBytes, p=0
     * uses lBytes[3] and p=1 uses lBytes[0]. It passes the array to the connection counter's
     * disconnect and returns the same array object to shutdown, which hands it to verifyKeyBytes.
     */
    private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
    {
    	byte[] keyBytes = null;
    	byte[] keyBytesOriginal = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, keyBytesOriginal, 0, ModuleConnect.keyBytes.length);

    	BigInteger l = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",55*51));
    	byte[] lBytes = l.toByteArray();
    	for(int p=0; p<keyBytesOriginal.length; p++)
    		keyBytesOriginal[p]=(byte)(keyBytesOriginal[p]^lBytes[(p+11)%lBytes.length]);
    	
    	keyBytes = keyBytesOriginal;

    	WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
    	// The vhost application write lock is held for the disconnect and released in finally, so
    	// a throwing disconnect cannot leave the lock held.
    	lock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), keyBytes);
        }
        catch (Exception e)
        {
        	// A failed disconnect is only logged. The array is still returned, so verifyKeyBytes
        	// runs in either case.
        	WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.concat("", 1379/239) + e.toString());
        }
    	finally
        {
    		lock.writeLock().unlock();
        }
    	
    	return keyBytesOriginal;
	}

	/**
	 * Rebuilds a byte array from ModuleConnect.keyBytes, XORing each byte first with lBytes at
	 * offset 11 and then with mBytes at offset 8. For example, with a 3-byte mBytes, p=0 uses
	 * mBytes[2]. Each rebuilt byte is compared with the array returned by disconnectFromInstance.
	 */
	private final void verifyKeyBytes(byte[] keyBytesOriginal)
	{
    	byte[] keyBytes;
    	{
    		keyBytes = new byte[ModuleConnect.keyBytes.length];
    		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);

    		BigInteger l = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",37*41));
    		BigInteger m = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",852/229));
    		byte[] lBytes = l.toByteArray();
    		byte[] mBytes = m.toByteArray();
    		for(int p=0; p<ModuleConnect.keyBytes.length; p++)
    		{
    			keyBytes[p]=(byte)(keyBytes[p]^lBytes[(p+11)%lBytes.length]);
    			keyBytes[p]=(byte)(keyBytes[p]^mBytes[(p+8)%mBytes.length]);
    			if (keyBytesOriginal[p] != keyBytes[p])
    			{
    				// On the first differing byte it logs both values and ends the whole JVM with
    				// status 1, not just this session. Later bytes are not compared.
    				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(39*11,"")+(int)keyBytesOriginal[p]+""+(int)keyBytes[p]);
    				System.exit(1);
    			}
    		}
    	}
	}

    public boolean isSessionValid()
    {
        return this.isSessionValid;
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

	public void setLastAuthenticateMethod(int authenticateMethod)
	{
		this.lastAuthenticateMethod = authenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The session registers with the new instance before the field is stored. A previously set
	 * instance is not unregistered here. Passing null clears appInstance and appInstanceShutdown,
	 * so a later shutdown returns at once.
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

		// Idle frequency is only copied from a non-null instance. After a null, the previous value
		// is kept.
		if (appInstance != null)
			this.setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedconnect)
	{
		this.loggedConnect = loggedconnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String inIp)
	{
		this.ip = inIp;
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
	 * The non-short-circuit | evaluates both flags. With booleans the result is the same as ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing when there is no current stream or that stream has no media stream. Otherwise
	 * it snapshots the session counter, passes the snapshot and the previous baseline to
	 * addDifference on the target, and keeps the snapshot as the next baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceAddTo)
	{
		RTPStream rtpStream = getRTSPStream();
        if (rtpStream == null)
        	return;
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformance = getIOPerformanceCounter().clone();
	
			ioPerformanceAddTo.addDifference(ioPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerformance;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, totalIOPerformance2Last. Calls to one
	 * method never shift the deltas reported by the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceAddTo)
	{
		RTPStream rtpStream = getRTSPStream();
        if (rtpStream == null)
        	return;
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformance = getIOPerformanceCounter().clone();
	
			ioPerformanceAddTo.addDifference(ioPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerformance;
		}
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
     * Requires a session id that parses as an int, plus a non-null appInstance, application and
     * vhost. Otherwise parseInt or a dereference throws before any later value is set.
     */
    public void updateLoggingValues()
    {
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",373/86), Integer.valueOf(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",61*55), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",9*53), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(11-(-9),""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-36-(42),""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(87-(79),""), getVHost().getName());
		
		// requestLine starts as the URI and gets the query string appended only when the query is
		// non-null and non-empty.
		String requestLine = getUri();
		
		String url = getQueryStr();
		if (url != null && url.length() > 0)
			requestLine = requestLine + "" + url;
		
		String requestReferrer = getReferrer();
		if (requestReferrer == null)
			requestReferrer = "";
		
		requestReferrer.replace("", Base64.endsWith(59*13,""));

		String urlFullRequestLine = "";
		// urlFullRequestLine stays empty when requestLine is null or already contains the
		// looked-up marker. Otherwise it is built from serverIp and serverPort and put in front of
		// the logged request values.
		if (requestLine != null && requestLine.toLowerCase().indexOf(JSON.concat("",13*61)) < 0)
		{
			urlFullRequestLine = Base64.endsWith(118+37,"") + serverIp + "" + serverPort;
			if (!requestLine.startsWith(""))
				urlFullRequestLine = "" + urlFullRequestLine;
		}

		String streamName = null;
        RTPStream rtspStream = getRTSPStream();
        if (rtspStream != null)
        	streamName = rtspStream.getStreamNameLogging();
		
        // Two values get the request line including the query, and two get the bare URI, each with
        // the same prefix.
        WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(114+6,""), urlFullRequestLine + requestLine);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",101-(30)), urlFullRequestLine + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",-41-(19)), urlFullRequestLine + requestLine);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",39*15), urlFullRequestLine + uri);

		// When there is no stream name the value is removed rather than left alone. These values
		// are global, so a name set earlier would otherwise remain.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(32-(12),""), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(489/83,""));

		// Query values are set whenever the query is non-null, even when it is empty, and are
		// removed only when it is null.
		if (url != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("",78-(69)), url);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("",21*55), url);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-60-29,""), url);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(92-20,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(51*43,""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",-50 - -37));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",256/60), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(33*31,""), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-33-(-12),""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(31-(52),""), serverPort);
		
		// Byte counts stay 0 when the session has no current stream. Otherwise they come from the
		// session counter, not from the stream.
		long bytesIn = 0;
		long bytesOut = 0;
		if (rtspStream != null)
		{
			bytesOut = this.getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = this.getIOPerformanceCounter().getMessagesInBytes();
		}
        
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",664/98), Long.valueOf(bytesOut));	
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",49*37), Long.valueOf(bytesIn));	
		// The timer value is divided by 1000.0, so 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(74-7,""), Double.valueOf(elapsedTime.getTime()/1000.0));
		
		// VOD stuff
        if (rtspStream != null)
        {
        	// Media reader details are only logged when the current stream has a reader. Duration
        	// is divided by 1000.0 in the same way as elapsed time.
        	IMediaReader mediaReader = rtspStream.getMediaReader();
        	if (mediaReader != null)
        	{
        		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",64+113), mediaReader.getPath());
        		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",408/76), mediaReader.getMediaExtension());
        		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",916/135), Long.valueOf(mediaReader.getLength()));
        		WMSLoggerFactory.putGlobalLogValue(JSON.concat("",3-(51)), Double.valueOf(mediaReader.getDuration()/1000.0));
        		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(73-(51),""), Long.valueOf(rtspStream.getVODLastTimeTC()));
        	}
        }
    }

    /**
     * Removes a fixed set of global log values. It reads no session state, so it can run on any
     * session, even one that never called updateLoggingValues.
     */
    public void clearLoggingValues()
    {
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(606/193,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",37*3));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",63*41));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(629/137,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(133/32,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",9*45));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",60-51));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",821/211));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",69-(49)));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1-(-23),""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",877/127));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(13*43,""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-25+(62),""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",51*15));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-12-(-53),""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",27+(81)));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",456/87));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",9*47));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(49*43,""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",33-(-33)));
        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-2-(26),""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",-25-(-40)));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",352/58));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",21*41));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("",155/36));
    }
    
    /**
     * Adding and removing listeners synchronize on the list itself, the same monitor that
     * copyActionListeners uses.
     */
    public void addActionListener(IRTSPActionNotify listener)
    {
    	synchronized(this.actionListeners)
    	{
    		this.actionListeners.add(listener);
    	}
    }
    
    public void removeActionListener(IRTSPActionNotify listener)
    {
    	synchronized(this.actionListeners)
    	{
    		this.actionListeners.remove(listener);
    	}
    }

    /**
     * Returns null instead of an empty list when there are no listeners, so the callbacks skip the
     * loop without allocating. Dispatching over a copy lets a listener add or remove listeners
     * without a ConcurrentModificationException, and listeners run without the monitor held.
     */
    private final List<IRTSPActionNotify> copyActionListeners()
    {
    	List<IRTSPActionNotify> l = null;
    	synchronized(this.actionListeners)
    	{
    		if (this.actionListeners.size() > 0)
    		{
    			l = new ArrayList<IRTSPActionNotify>();
    			l.addAll(actionListeners);
    		}
    	}
    	return l;
    }
    
    /**
     * Each RTSP callback below follows this pattern: take a snapshot, then call the matching
     * listener method in registration order with this session. An exception from a listener stops
     * the remaining listeners and propagates to the caller.
     */
    public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onDescribe(this, req, resp);
    	}
    }

    public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onAnnounce(this, req, resp);
    	}
    }

    public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onGetParameter(this, req, resp);
    	}
    }

    public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onSetParameter(this, req, resp);
    	}
    }

    public void onOptions(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onOptions(this, req, resp);
    	}
    }

    public void onPause(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onPause(this, req, resp);
    	}
    }

    public void onPlay(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onPlay(this, req, resp);
    	}
    }

    public void onRecord(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onRecord(this, req, resp);
    	}
    }

    public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onRedirect(this, req, resp);
    	}
    }

    public void onSetup(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onSetup(this, req, resp);
    	}
    }

    /**
     * Teardown is dispatched like the other callbacks. It does not call shutdown itself.
     */
    public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages resp)
    {
    	List<IRTSPActionNotify> l = copyActionListeners();
    	if (l != null)
    	{
    		for(IRTSPActionNotify listener : l)
    			listener.onTeardown(this, req, resp);
    	}
    }

	public int getIdleFrequency()
    {
		return this.idleFrequency;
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

    public String getRTSPTunnelingSessionId()
    {
        return rtspTunnelingSessionId;
    }

    public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
    {
        this.rtspTunnelingSessionId = rtspTunnelingSessionId;
    }

    public double getRTSPPlayRangeStart()
    {
        return rtspPlayRangeStart;
    }

    public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
    {
        this.rtspPlayRangeStart = rtspPlayRangeStart;
    }

    public double getRTSPPlayRangeStop()
    {
        return rtspPlayRangeStop;
    }

    public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
    {
        this.rtspPlayRangeStop = rtspPlayRangeStop;
    }

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
    
	public IOPerformanceCounter getIOPerformanceCounter()
    {
    	return ioPerformanceCounter;
    }

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
    {
    	this.ioPerformanceCounter = ioPerformanceCounter;
    }

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
    
	/**
	 * A session override registered for this codec id wins. Otherwise the context's item for the
	 * instance is used. For example, after putAudioPacketizerItem(10, id), asking for 10 returns
	 * the session item, while 7 falls through to the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int audioCodecId)
	{
		RTPPacketizerItem item = null;

		if (item == null)
			item = audioPacketizers != null?audioPacketizers.get(new Integer(audioCodecId)):null;

		if (item == null)
			item = context.getAudioPacketizerItem(appInstance, audioCodecId);
		
		return item;
	}

	/**
	 * Same lookup order as audio: first the session's videoPacketizers, then the context.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int videoCodecId)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = videoPacketizers != null?videoPacketizers.get(new Integer(videoCodecId)):null;
		
		if (item == null)
			item = context.getVideoPacketizerItem(appInstance, videoCodecId);

		return item;
	}

	/**
	 * Same lookup order, keyed by frame type in streamPacketizers.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int frameType)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = streamPacketizers != null?streamPacketizers.get(new Integer(frameType)):null;
        
		if (item == null)
			item = context.getStreamPacketizerItem(appInstance, frameType);

		return item;
	}

    /**
     * Creates the map lazily on first use. A second put with the same codec id replaces the
     * earlier item.
     */
    public void putAudioPacketizerItem(int audioCodecId, String packetizerId)
    {
    	if (audioPacketizers == null)
    		audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    	
    	audioPacketizers.put(new Integer(audioCodecId), new RTPPacketizerItem(8, audioCodecId, packetizerId));
    }

    /**
     * Builds the item with the same constructor as audio, but with a different first argument.
     */
    public void putVideoPacketizerItem(int videoCodecId, String packetizerId)
    {
    	if (videoPacketizers == null)
    		videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    	
    	videoPacketizers.put(new Integer(videoCodecId), new RTPPacketizerItem(9, videoCodecId, packetizerId));
    }

    /**
     * Keyed by stream type. This is the key getStreamPacketizerItem looks up by frame type.
     */
    public void putStreamPacketizerItem(int streamType, String packetizerId)
    {
    	if (streamPacketizers == null)
    		streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
    	
    	streamPacketizers.put(new Integer(streamType), new RTPPacketizerItem(0, streamType, packetizerId));
    }

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * Both running-time getters read the same timer that updateLoggingValues logs.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, which is 302 unless it was changed earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Sets the flag, URL and code together, so no reader sees the new URL with a stale code from
	 * this call.
	 */
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Does nothing until setIoSession has been called. The idle count is raised before the event
	 * fires, so filters handling BOTH_IDLE already see the new count.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
    
}

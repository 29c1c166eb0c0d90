/*
 * Holds the per-virtual-host settings and shared service objects of a streaming server: tuning
 * integers exposed through getter and setter pairs, plus lists and managers for media readers,
 * writers, casters, packetizers, transcoders, recorders and push publishing, each created with the
 * object and returned by reference. Scheduled read and write statistics are read from a session
 * map and fall back to zero when that read throws a NullPointerException. HTTP streamer adapters
 * live in a map guarded by adapterLock and are copied out before they are initialised. Listeners
 * are reached through a map keyed by HostPort; closing a host port suspends each bound socket
 * address, notifies that port's HTTP providers and marks the port suspended.
 */
package com.lanteza.wms.vhost;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.manager.IPushPublishManager;
import com.lanteza.wms.pushpublish.manager.PushPublishManager;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	private final Object clientLock = new Object();
	private final Object applicationListenerLock = new Object();
	/**
	 * Every access to httpStreamerAdapters in this class synchronizes on this object, so reads,
	 * puts and the snapshot copies never see the map mid-update.
	 */
	private final Object adapterLock = new Object();

	/**
	 * Starting values for the idle-check intervals; each setter stores any int as given, with no
	 * range check.
	 */
	private int clientIdleFrequency = 250;
	
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = 250;

	/**
	 * Default application timeout of 6000, returned unchanged until setApplicationTimeout replaces
	 * it.
	 */
	private int applicationTimeout = 6000;

	/**
	 * keepAliveTimeout is the field read by getPingTimeout and written by setPingTimeout, and
	 * sessionWaitTimeout backs getValidationFrequency and setValidationFrequency; accessor names
	 * and field names differ, so follow the accessors when changing them.
	 */
	private int keepAliveTimeout = 12000;
	private int sessionWaitTimeout = 8000;

	private int maximumPendingWriteBytes = 0;
	/**
	 * dropCount is the field behind getMaximumSetBufferTime and setMaximumSetBufferTime.
	 */
	private int dropCount = 0;
	
	/**
	 * idleWorkerCount2 backs getIdleWorkerCount and setIdleWorkerCount, while batchSize backs
	 * getIdleCheckFrequency and setIdleCheckFrequency.
	 */
	private int idleWorkerCount2 = 4;
	private int batchSize = 100;
	
	private int idleMinimumWaitTime = 5;

	/**
	 * heartbeatInterval is what getKeepAliveTimeout returns and setKeepAliveTimeout writes,
	 * default 2000.
	 */
	private int heartbeatInterval = 2000;
    
	private HostPortConfig hostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
    
    private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Raw map from HostPort to an inner Map from which closeHostPort pulls the IoAcceptor; with
	 * raw types, every read casts, and a wrong value type fails only at that cast.
	 */
	private Map acceptors = new HashMap();

	private MediaReaderList mediaReaderList = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();
    
    /**
     * Created with the object, so the running-time methods measure from construction of this
     * VHost.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    
    /**
     * Zero is only the starting value; the setter stores any int and this class attaches no
     * meaning to particular values.
     */
    private int connectionLimit = 0;
    
    /**
     * Public field and getter expose the same plain HashMap instance, so every caller shares one
     * map with no locking added here.
     */
    public Map mp3TagMap = new HashMap();
    public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
    
    public Map mp4TagMap = new HashMap();
    
	/**
	 * getApplicationLock hands out this same reentrant read-write lock each call; callers must
	 * pair each lock with its unlock themselves.
	 */
	private final WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	/**
	 * Defaults to true and is only stored and returned by its accessors.
	 */
	private boolean removeApplications = true;
    
	/**
	 * Starts null, so getIdleWorkers returns null until something assigns it.
	 */
	private IdleWorkersUtil idleWorkers = null;
    
    /**
     * Field initializers run in declaration order before any constructor body, so this session
     * map, and the RTP and HTTP streamer contexts below, receive this VHost while fields declared
     * after them still hold null or default values.
     */
    private VHostSessionMap sessionMap = new VHostSessionMap(this);

    /**
     * baseClassPath is an empty string and clientClass null until
     * setByteArrayOutputStreamBaseClassPath is called.
     */
    private String baseClassPath = "";
    private Class clientClass = null;
    
    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext= new HTTPStreamerContext(this);
    
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

    private boolean shuttingDown = false;
    
    private Properties dynamicLogProperties = null;

    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    /**
     * Keyed by streaming adapter id; a plain HashMap made safe for concurrent use only by
     * synchronizing on adapterLock.
     */
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    private LiveStreamPacketizerList livePacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Returned directly by getStartupStreams, so callers add and remove startup streams on this
	 * very list.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
    private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
    private IPushPublishManager pushPublishManager = new PushPublishManager();
    private DvrStoreList dvrStoreList = new DvrStoreList();
    
    // get the running time in seconds
    public double getTimeRunningSeconds() {
    	// Starts at zero so that a NullPointerException from the timer leaves 0 as the reported
    	// seconds.
    	double result = 0;
    	try
    	{
    		result = elapsedTimer.getTimeSeconds();
    	}
    	catch (NullPointerException r)
    	{}
    	return result;
    }
    
    // get the running time as a string
	public String getTimeRunning() {
    	// Starts null, so a NullPointerException from the timer makes the method return null
    	// rather than a time string.
    	String result = null;
    	try
    	{
    		result = elapsedTimer.getTimeString();
    	}
    	catch (NullPointerException r)
    	{}
    	return result;
    }
    
    // get the maximum number of concurrent client connections allowed. 
    public int getConnectionLimit() {
    	return connectionLimit;
    }
    
    // set the maximum number of client connections
    public void setConnectionLimit(int connectionLimit) {
    	try
    	{
    		this.connectionLimit = connectionLimit;
    	}
    	catch (NullPointerException r)
    	{}
    }
    
    // get all the media readers associated with this virtual host
    @NoMBean
    public MediaReaderList getMediaReaders()
    {
    	return mediaReaderList;
    }
    
    // get all the media writers associated with this virtual host
    @NoMBean
    public MediaWriterList getMediaWriters()
    {
    	return mediaWriters;
    }
    
    // get the MP3 tag map
    @NoMBean
    public Map getMp3TagMap()
    {
    	return mp3TagMap;
    }
    
    // get the MP4 tag map
    @NoMBean
    public Map getMp4TagMap()
    {
    	return mp4TagMap;
    }
    
    // get the CEA conversion context
    @NoMBean
    public CEACaptionConversionContext getCEACaptionConversionContext()
    {
    	return ceaCaptionConversionContext;
    }
    
    // store the running time in seconds as a global log value
    @NoMBean
    public void updateLoggingDuration()
    {    	
    	int check = LiveStreamRecorderBase$1.regionMatches();
    	// The global log key comes from the helper calls; the value is the timer's elapsed time
    	// divided by 1000.0, so 90500 elapsed is logged as 90.5 seconds.
    	WMSLoggerFactory.putGlobalLogValue(LiveStreamRecorderBase$1.regionMatches(364/59, check*4%check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85)), new Double(elapsedTimer.getTime()/1000.0d));
    }

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		try
		{
			this.applicationTimeout = applicationTimeout;
		}
		catch (NullPointerException r)
		{
		}
	}

	/**
	 * Reads keepAliveTimeout, default 12000, the field setPingTimeout writes.
	 */
	public int getPingTimeout()
	{
		return keepAliveTimeout;
	}

	public void setPingTimeout(int keepAliveTimeout)
	{
		try
		{
			this.keepAliveTimeout = keepAliveTimeout;
		}
		catch (NullPointerException r)
		{
		}
	}

	/**
	 * Reads sessionWaitTimeout, default 8000.
	 */
	public int getValidationFrequency()
	{
		return sessionWaitTimeout;
	}

	public void setValidationFrequency(int sessionWaitTimeout)
	{
		try
		{
			this.sessionWaitTimeout = sessionWaitTimeout;
		}
		catch (NullPointerException r)
		{
		}
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		try
		{
			this.maximumPendingWriteBytes = maximumPendingWriteBytes;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	/**
	 * Reads dropCount, default 0.
	 */
	public int getMaximumSetBufferTime()
	{
		return dropCount;
	}
	
	public void setMaximumSetBufferTime(int dropCount)
	{
		try
		{
			this.dropCount = dropCount;
		}
		catch (NullPointerException r)
		{
		}
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}
	
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		try
		{
			this.removeApplications = removeApplications;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		try
		{
			this.clientIdleFrequency = clientIdleFrequency;
		}
		catch (NullPointerException r)
		{
		}
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		try
		{
			this.rtpIdleFrequency = rtpIdleFrequency;
		}
		catch (NullPointerException r)
		{
		}
	}

	/**
	 * Reads batchSize, default 100.
	 */
	public int getIdleCheckFrequency()
	{
		return this.batchSize;
	}
	
	public void setIdleCheckFrequency(int batchSize)
	{
		try
		{
			this.batchSize = batchSize;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	/**
	 * Reads idleWorkerCount2, default 4.
	 */
	public int getIdleWorkerCount()
	{
		return idleWorkerCount2;
	}

	public void setIdleWorkerCount(int idleWorkerCount2)
	{
		try
		{
			this.idleWorkerCount2 = idleWorkerCount2;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	/**
	 * Reads heartbeatInterval, default 2000, not keepAliveTimeout.
	 */
	public int getKeepAliveTimeout()
	{
		return heartbeatInterval;
	}
	
	public void setKeepAliveTimeout(int heartbeatInterval)
	{
		try
		{
			this.heartbeatInterval = heartbeatInterval;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return hostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		try
		{
			this.netConnectionIdleFrequency = netConnectionIdleFrequency;
		}
		catch (NullPointerException r)
		{
		}
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return baseClassPath;
	}

	public void setByteArrayOutputStreamBaseClassPath(String baseClassPath)
	{
		this.baseClassPath = baseClassPath;
		// Cleared before loading so a failed lookup leaves clientClass null instead of keeping the
		// class loaded by an earlier call; baseClassPath keeps the new string either way.
		clientClass = null;
		try
		{
			// Class.forName loads and initialises the named class; any exception, such as an
			// unknown name, is logged with the path and not rethrown.
			clientClass = Class.forName(baseClassPath);
		}
		catch (Exception e)
		{
			// The error text is assembled from helper calls around the requested class path, with
			// the exception attached to the log entry.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int check = LiveStreamRecorderBase$1.regionMatches();
			String message = LiveStreamRecorderBase$1.regionMatches(53*29, check*5%check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6));
			int check2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(message + baseClassPath + LiveStreamRecorderBase$1.regionMatches(57*29, check2*5%check2 != 0 ? LiveStreamRecorderBase$1.regionMatches(107, "") : ""), e);
		}
	}

	public IFasterByteArrayOutputStream getOutputStream()
	{
		// Builds a new instance on every call through the loaded class's no-argument constructor,
		// so callers never share a stream object.
		IFasterByteArrayOutputStream outputStream = null;
		try
		{
			// With no class loaded the method returns null without logging; a constructor failure
			// or a class that does not implement IFasterByteArrayOutputStream is logged and also
			// yields null.
			if (clientClass != null)
				outputStream = (IFasterByteArrayOutputStream) clientClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int check = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(15*15, check*2%check != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : ""), e);
		}
		return outputStream;
	}

    public long getScheduledWriteMaxSessionBytes()
    {
        // Falls back to 0 if the session map call throws NullPointerException; each scheduled read
        // and write getter below follows the same pattern with its own zero default.
        long scheduledWriteMaxSessionBytes = 0L;
        try
        {
        	scheduledWriteMaxSessionBytes = sessionMap.getScheduledWriteMaxSessionBytes();
        }
        catch (NullPointerException r)
        {
        }
        return scheduledWriteMaxSessionBytes;
    }

    public int getScheduledWriteMaxSessionClientId()
    {
        int scheduledWriteMaxSessionClientId = 0;
        try
        {
        	scheduledWriteMaxSessionClientId = sessionMap.getScheduledWriteMaxSessionClientId();
        }
        catch (NullPointerException r)
        {
        }
        return scheduledWriteMaxSessionClientId;
    }

    public long getScheduledWriteSessions()
    {
        long scheduledWriteSessions = 0L;
        try
        {
        	scheduledWriteSessions = sessionMap.getScheduledWriteSessions();
        }
        catch (NullPointerException r)
        {
        }
        return scheduledWriteSessions;
    }

    public long getScheduledWriteRequests()
    {
        long scheduledWriteRequests = 0L;
        try
        {
        	scheduledWriteRequests = sessionMap.getScheduledWriteRequests();
        }
        catch (NullPointerException r)
        {
        }
        return scheduledWriteRequests;
    }

    public long getScheduledWriteBytes()
    {
        long scheduledWriteBytes = 0L;
        try
        {
        	scheduledWriteBytes = sessionMap.getScheduledWriteBytes();
        }
        catch (NullPointerException r)
        {
        }
        return scheduledWriteBytes;
    }

    public long getScheduledReadMaxSessionBytes()
    {
        long scheduledReadMaxSessionBytes = 0L;
        try
        {
        	scheduledReadMaxSessionBytes = sessionMap.getScheduledReadMaxSessionBytes();
        }
        catch (NullPointerException r)
        {
        }
        return scheduledReadMaxSessionBytes;
    }

    public long getWaitingReadBytes()
	{
    	long waitingReadBytes = 0L;
    	try
    	{
    		// Same zero fallback as the scheduled counters when the session map read throws
    		// NullPointerException.
    		waitingReadBytes = sessionMap.getWaitingReadBytes();
    	}
    	catch (NullPointerException r)
    	{}
    	return waitingReadBytes;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		try
		{
			this.idleMinimumWaitTime = idleMinimumWaitTime;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	/**
	 * Can return null, since the field starts null.
	 */
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	/**
	 * Only a stored flag; setting it does not itself stop listeners or applications in this class.
	 */
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}
	
	public void setShuttingDown(boolean shuttingDown)
	{
		try
		{
			this.shuttingDown = shuttingDown;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	/**
	 * Null until setDynamicLogProperties stores a Properties object.
	 */
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		try
		{
			this.dynamicLogProperties = dynamicLogProperties;
		}
		catch (NullPointerException r)
		{
		}
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	public void unbindAllHostPorts()
	{
		try
		{
			// Passes suspend=false, so the non-suspend log branch is chosen; a
			// NullPointerException from any port ends the loop silently and the ports not yet
			// reached stay as they were.
			Set keys = getAcceptors().keySet();
			for (Iterator i = keys.iterator(); i.hasNext();)
			{
				HostPort hostPort = (HostPort) i.next();
				closeHostPort(hostPort, false);
			}
		}
		catch (NullPointerException r)
		{
		}
	}
	
	public void suspendAllHostPorts()
	{
		try
		{
			// Same walk as unbindAllHostPorts but with suspend=true, which changes only the logged
			// messages inside closeHostPort.
			Set keys = getAcceptors().keySet();
			for (Iterator i = keys.iterator(); i.hasNext();)
			{
				HostPort hostPort = (HostPort) i.next();
				closeHostPort(hostPort, true);
			}
		}
		catch (NullPointerException r)
		{
		}
	}
	
	public boolean isSuspended()
	{
		// Starts true, so an empty acceptor map reports suspended; with ports A suspended and B
		// not, B sets the result to false and it stays false.
		boolean allSuspended = true;
		Set keys = getAcceptors().keySet();
		for (Iterator i = keys.iterator(); i.hasNext();)
		{
			HostPort hostPort = (HostPort) i.next();
			if(!hostPort.isSuspended())
				allSuspended = false;
		}
		return allSuspended;
	}

	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend) {

		// Precondition: hostPort has an entry here whose inner map holds an IoAcceptor under the
		// helper-built key; otherwise a NullPointerException is thrown to the caller.
		Map map = (Map) acceptors.get(hostPort);
		int check = CommandInterfaceRequestEncoder$1.replace();
		IoAcceptor ioAcceptor = (IoAcceptor) map.get(CommandInterfaceRequestEncoder$1.replace(check*4%check == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94), 848/238));
		// Each managed address is logged and then suspended one at a time, so one failure does not
		// stop the others.
		for (Iterator i = ioAcceptor.getManagedServiceAddresses().iterator(); i.hasNext();)
		{
			SocketAddress socketAddress = (SocketAddress)i.next();
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			int check1 = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(check1*3%check1 != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "", 83 - 21);
			String action;
			// The suspend flag only chooses the log text; the socket handling below is the same
			// for both values.
			if (suspend)
			{
				int check2 = CommandInterfaceRequestEncoder$1.replace();
				action = CommandInterfaceRequestEncoder$1.replace(check2*2%check2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 62), 455/101);
			}
			else
			{
				int check2 = CommandInterfaceRequestEncoder$1.replace();
				action = CommandInterfaceRequestEncoder$1.replace(check2*3%check2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""), 532/159);
			}
			String name = getName();
			int check2 = CommandInterfaceRequestEncoder$1.replace();
			logger.info(prefix + action + "" + name + CommandInterfaceRequestEncoder$1.replace(check2*4%check2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : "", 997/143) + socketAddress);
			try
			{
				// Only a SocketAcceptor gets the per-address suspend call; for other IoAcceptor
				// types the address is logged but nothing is called on it.
				if (ioAcceptor instanceof SocketAcceptor)
				{
					SocketAcceptor socketAcceptor = (SocketAcceptor) ioAcceptor;
					socketAcceptor.suspend(socketAddress);
				}
			}
			catch (Exception e)
			{
				// A failure on one address is logged with that address and the exception, and the
				// loop moves on to the next address.
				WMSLogger errorLogger = WMSLoggerFactory.getLogger(VHost.class);
				int check3 = CommandInterfaceRequestEncoder$1.replace();
				String errorPrefix = CommandInterfaceRequestEncoder$1.replace(check3*3%check3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "", 279/93);
				String errorAction;
				if (suspend)
				{
					int check4 = CommandInterfaceRequestEncoder$1.replace();
					errorAction = CommandInterfaceRequestEncoder$1.replace(check4*5%check4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 38), 17*13);
				}
				else
				{
					int check4 = CommandInterfaceRequestEncoder$1.replace();
					errorAction = CommandInterfaceRequestEncoder$1.replace(check4*5%check4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 81), 289/45);
				}
				String errorName = getName();
				int check4 = CommandInterfaceRequestEncoder$1.replace();
				errorLogger.error(errorPrefix + errorAction + "" + errorName + CommandInterfaceRequestEncoder$1.replace(check4*3%check4 != 0 ? LiveStreamRecorderBase$1.regionMatches(88, "") : "", 102 + 53) + socketAddress + " ", e);
			}
		}
		
		// After all addresses are handled, each non-null HTTP provider gets onUnbind with this
		// host and the port; a null provider list skips this step.
		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for (Iterator p = httpProviders.iterator(); p.hasNext();)
			{
				IHTTPProvider httpProvider = (IHTTPProvider) p.next();	
				if (httpProvider == null) continue;
				httpProvider.onUnbind(this, hostPort);
			}
		}
		// The port is marked suspended whatever the flag and even if some addresses failed;
		// isSuspended reads this mark.
		hostPort.setSuspended(true);
	}

    @NoMBean
    public HTTPStreamerList getHTTPStreamerList()
    {
		return httpStreamerList;
    }

    @NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String streamingAdapterID)
	{
		synchronized (adapterLock)
		{
			// Returns null for an id with no adapter.
			return httpStreamerAdapters.get(streamingAdapterID);
		}
	}
    
    public void putHTTPStreamerAdapter(String streamingAdapterID, IHTTPStreamerAdapter adapter)
	{
		Object e = adapterLock;
		synchronized (e)
		{
			// Putting an existing id replaces its adapter, so the last put wins.
			httpStreamerAdapters.put(streamingAdapterID, adapter);
		}
	}
    
    private final void initHTTPStreamerAdapters()
    {
    	// Copying the adapters under the lock and calling init outside it keeps the lock held
    	// briefly and lets init register adapters through putHTTPStreamerAdapter without a
    	// ConcurrentModificationException from iterating the live map; init order follows HashMap
    	// order.
    	List<IHTTPStreamerAdapter> streamerAdapters = new ArrayList<IHTTPStreamerAdapter>();
    	synchronized(adapterLock)
    	{
    		streamerAdapters.addAll(httpStreamerAdapters.values());
    	}
    	for(IHTTPStreamerAdapter adapter : streamerAdapters)
    		adapter.init();
    }
    
    public List<String> getHTTPStreamerAdapterIDs()
    {
    	// Returns a snapshot copy, so ids added or replaced later are not reflected and callers
    	// may change the list freely.
    	List<String> streamerAdapters = new ArrayList<String>();
    	synchronized(adapterLock)
    	{
    		streamerAdapters.addAll(httpStreamerAdapters.keySet());
    	}
    	return streamerAdapters;
    }

    @NoMBean
    public LiveStreamPacketizerList getLiveStreamPacketizerList()
    {
    	// Each of these getters returns the single instance created with this object, so changes
    	// made through it are seen by every other caller.
    	return this.livePacketizerList;
    }
    
    @NoMBean
    public LiveStreamTranscoderList getLiveStreamTranscoderList()
    {
    	return this.liveStreamTranscoderList;
    }

    @NoMBean
    public TimedTextProviderConfiguration getTimedTextProviderConfig()
    {
    	return this.timedTextProviderConfig;
    }
    
    @NoMBean
    public DvrRecorderList getDvrRecorderList()
    {
    	return this.dvrRecorderList;
    }
    
    @NoMBean
    public DvrStoreList getDvrStoreList()
    {
    	return this.dvrStoreList;
    }
    
    @NoMBean
    public List<StartupStream> getStartupStreams()
    {
    	// The live list, not a copy, is returned.
    	return this.startupStreams;
    }
    
    @NoMBean
    public ILiveStreamRecordManager getLiveStreamRecordManager()
    {
    	return this.liveStreamRecordManager;
    }
    
    @NoMBean
    public IPushPublishManager	getPushPublishManager()
    {
    	return this.pushPublishManager;
    }
}

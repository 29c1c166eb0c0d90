/*
 * Holds the shared state of one HTTP streaming session: the client request details, the stream
 * being played, timeout bookkeeping, redirect settings, VOD transcoder indexes and the
 * stream-domain strings the session may use. extractHTTPRequestInfo fills the request fields,
 * touch and isTimeout drive expiry, and shutdown or shutdownLocked tear the session down. Both
 * teardown methods copy the shared fields they need while holding lock and then do the slow work
 * outside it. Most mutable flags are guarded by the lock object, while the stream-name-part map
 * and the stream-domain set are guarded by their own monitors. updateLoggingValues publishes
 * session details as global log values around log calls, and clearLoggingValues removes them
 * again.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses add protocol-specific behaviour on top of this shared state, for example by
 * overriding indexTranscoderVOD, which does nothing here.
 */
abstract public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * The formatter uses the GMT time zone and the US locale, so getHTTPDate output does not
	 * depend on the server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(43 * 23, ""), SystemUtils.gmtTimeZone, Locale.US);

	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Timeout window in milliseconds: 20 * 1000 = 20000. isTimeout reads it only when
	 * timeoutSession is true.
	 */
	protected int sessionTimeout = 20 * 1000;
	/**
	 * A value of -1 means touch has never been called, and isTimeout then measures the window from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1L;
	/**
	 * Set by the first isTimeout call, so a session that never receives a request still expires
	 * one window after it is first checked.
	 */
	protected long firstCheck = -1L;
	/**
	 * Monitor for the timeout fields, the active, validated and play-logged flags, the user header
	 * map, the file-info map and the stream snapshot taken in shutdown. Many plain getters and
	 * setters do not take it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Two independent baselines, so that addIOPerformance and addIOPerformance2 can each report
	 * deltas without resetting the other's starting point.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0L;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Holds full domain strings built by getStreamDomainStr. It is guarded by synchronizing on the
	 * set itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0L;
	protected long playDuration = -1L;
	
	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * This code is used by doSessionRedirect(IHTTPResponse). redirectSession(String) leaves it
	 * unchanged, so the default of 302 applies unless a code is set.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true, so only the first getAndClearNotifyCreate call on a session returns true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins the vhost name, the application context string and the stream name into one key.
		// addStreamDomainStrs uses this to fill streamDomainStrSet, and isValidStreamDomainStr
		// looks keys up there. It requires a non-null appInstance.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	public void lockRepeaterStreams(List<String> streamDomainStrList, String timeToExpire, String origin, String be)
	{
		// Passes this session's appInstance to the lock helper. releaseRepeaterStreams later
		// unlocks against the same instance during shutdown.
		mediaCasterStreamLock.lockRepeaterStreams(streamDomainStrList, appInstance, timeToExpire, origin, be);
	}
	
	private final void releaseRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void touch(long timeMS)
	{
		// Called on each request. The stored time becomes the reference point for isTimeout once
		// it is no longer -1.
		synchronized(lock)
		{
			lastRequest = timeMS;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	public boolean isTimeout(long timeMS)
	{
		boolean status = false;
		
		synchronized(lock)
		{
			// The first check time is recorded whether or not timeouts are enabled, so enabling
			// them later measures from that first call.
			if (firstCheck == -1L)
				firstCheck = timeMS;
			if (timeoutSession)
			{
				// Example with the 20000 ms default: if lastRequest is 1000 and timeMS is 22000,
				// the gap is 21000, which is more than 20000, so the session has timed out. A gap
				// of exactly 20000 does not count, because the test is strictly greater than.
				if (lastRequest >= 0)
				{
					if ((timeMS - lastRequest) > sessionTimeout)
						status = true;
				}
				else
				{
					if ((timeMS - firstCheck) > sessionTimeout)
						status = true;
				}
			}
		}
		
		return status;
	}
	
	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.isActive = active;
		}
	}
	
	public boolean isActive()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = this.isActive;
		}
		return result;
	}
	
	public void setThreadContext(IApplicationInstance appInstance)
	{
		// The app instance is only attached to threads of the vhost worker type. Calls from any
		// other thread leave the thread context unchanged.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vht = (VHostWorkerThread)Thread.currentThread();
			vht.setAppInstance(appInstance);
		}
	}
	
	public void shutdownLocked()
	{	
		// Unlike shutdown, this path neither closes nor releases the stream. It only marks the
		// session inactive, notifies the adapter and unregisters the session from the app
		// instance.
		IApplicationInstance _appInstance = null;

		// The app instance is read under lock once, and the copy is used for the rest of the
		// method, so a concurrent setAppInstance cannot change it partway through.
		synchronized(lock)
		{
			_appInstance = appInstance;
		}
		
		if (_appInstance != null)
			setThreadContext(_appInstance);
		
		setActive(false);
		
		try
		{
			// Each step has its own try block, so a failure in the adapter still lets the session
			// be removed from the app instance.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(_appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(1603 / 247, ""));
		}
				
		try
		{
			if (_appInstance != null)
				_appInstance.removeHTTPStreamerSession(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(3 * 33, ""));
		}
	}
	
	public void shutdown()
	{	
		IMediaStream _stream = null;
		MediaStreamMap _streams = null;
		IApplicationInstance _appInstance = null;
		TranscoderVODSession _transcoderVODSession = null;
		
		// The stream and app instance are read together under lock, and the rest of the teardown
		// works only on these local copies.
		synchronized(lock)
		{
			_stream = stream;
			_appInstance = appInstance;
		}
		
		// Without an app instance, no stream map or transcoder session is collected, so the
		// transcoder shutdown and map removal below are skipped.
		if (_appInstance != null)
		{
			_streams = _appInstance.getStreams();
			_transcoderVODSession = this.getTranscoderVODSession();
			setThreadContext(_appInstance);
		}
		
		try
		{
			// Repeater stream locks are released first. Like every later step, it has its own try
			// block, so one failing step does not stop the rest of the teardown.
			releaseRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(6 - 54, ""));
		}
		
		// The VOD transcoder is shut down for this stream before the stream itself is closed.
		if (_stream != null && _transcoderVODSession != null)
		{
			try
			{
				_transcoderVODSession.shutdown(_stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(99 - 84, ""));
			}
		}
		
		try
		{
			// The play-end entry is written only if play logging was marked. Resetting the flag
			// afterwards keeps a second shutdown from logging it again. The global log values are
			// filled before the log call and cleared after it so that they apply only to that
			// entry.
			if (_stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, _stream, JSON.concat("", 27 + 33), "", 200, _stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(553 / 103, ""));
		}
		
		// The field is cleared under lock before the stream is closed, so getStream callers stop
		// seeing a stream that is being torn down.
		synchronized(lock)
		{
			stream = null;
		}
		
		if (_stream != null)
		{
			try
			{
				_stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 49 * 23));
			}
		}
		
		// The stream is removed from the application's stream map by its source while the log
		// values are set, so that the logging done during removal carries this session's details.
		if (_stream != null)
		{
			if (_streams != null)
			{
				try
				{
					updateLoggingValues();
					_streams.removeStream(_stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(314 / 50, ""));
				}
			}
			// The back-reference from the stream to this session is cleared even when no stream
			// map was available.
			_stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}
	
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}
	
	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	public boolean checkAndSetPlayLogged()
	{
		synchronized(lock)
		{
			// Returns the previous value and sets the flag in one locked step. Only the first
			// caller sees false, so only one caller logs the play start.
			boolean isLogged = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
			return isLogged;
		}
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}
	
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			// The current totals are cloned so that the baseline kept below does not change as the
			// stream keeps counting. addDifference receives the current snapshot and the previous
			// baseline, and that snapshot then becomes the baseline for the next call. Nothing is
			// added while stream is null.
			IOPerformanceCounter ioPerformanceTotal = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(ioPerformanceTotal, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerformanceTotal;
		}
	}
	
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerformanceTotal = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(ioPerformanceTotal, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerformanceTotal;
		}
	}

	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter= httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public void updateLoggingValues()
	{
		// sessionId must be a decimal integer string. Otherwise parseInt throws
		// NumberFormatException, which the callers in shutdown catch and log. The method also
		// requires appInstance and the vhost to be non-null.
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 326 / 66), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(536 / 160, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(328 / 65, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(11 * 59, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 15 + 35), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(63 * 29, ""), getVHost().getName());
		
		String fullUri = getUri();
		String queryStr = getQueryStr();
		// The query string is appended to the full URI only when it is non-empty. The plain URI
		// values below never include it.
		if (queryStr != null && queryStr.length() > 0)
		{
			fullUri += "";
			fullUri += queryStr;
		}
			
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.endsWith(-11 - 29, ""));

		// The prefix is built from the serverIp and serverPort captured by extractHTTPRequestInfo.
		// If that was never called, the defaults of null and 80 are used.
		String uriPrefix = Base64.endsWith(251 / 47, "")+serverIp+""+serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 23 - -14), uriPrefix+fullUri);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 34 + 14), uriPrefix+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-26 - -25, ""), uriPrefix+fullUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(55 - 3, ""), uriPrefix+getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 36 - -12), streamName);
		// A non-null but empty query string is still published. Only a null query string removes
		// these values.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 59 * 17), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 53 - -4), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(21 - 42, ""), queryStr);

		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 22 - -56));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 1547 / 239));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 499 / 142));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 624 / 112), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 36 - -20), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(64 - 19, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -5 - -7), serverPort);
	
		// File details are looked up under the stream name and published only when putFileInfo
		// stored an entry for that key.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 19 * 7), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(270 / 44, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(933 / 220, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 5 - 39), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1351 / 220, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(880 / 234, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// The elapsed time is divided by 1000.0, so the logged value is a floating-point Double.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(58 + 72, ""), new Double(elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(262 / 52, ""), new Long(streamPosition));
	}

	public void clearLoggingValues()
	{
		// Removes the global log values so that later log entries on this thread do not carry this
		// session's details. It is called right after each updateLoggingValues use in shutdown.
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(43 * 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 69 - 59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(53 - 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 11 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(61 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 15 - 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(31 * 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 3 - -50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(994 / 177, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(814 / 208, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 100 + 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(707 / 188, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(40 - -6, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 315 / 97));
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 21 - 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(586 / 130, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 830 / 146));
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 43 * 37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(14 + 68, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 47 * 43));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 18 - 9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -21 - -18));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -66 - -35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 59 * 5));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 15 * 11));
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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

	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		// A second header name is tried when the first is missing, and the referrer may still end
		// up null.
		String httpReferrer = req.getHeader(Base64.endsWith(69 + 11, ""));
		if (httpReferrer == null)
			httpReferrer = req.getHeader(Base64.endsWith(109 - 84, ""));
		setReferrer(httpReferrer);
		
		String serverIp = req.getHeader(Base64.endsWith(27 * 47, ""));
		// The port starts as the request's server port and is replaced only when the host header
		// carries a port that parses.
		int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int pos = serverIp.indexOf("");
			// When the separator is found, the text after it is parsed as the port. A parse
			// failure is ignored and keeps the request port, but the host is still cut to the text
			// before the separator.
			if (pos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverIp.substring(pos + 1));
				}
				catch(Exception e)
				{}
					
				serverIp = serverIp.substring(0, pos);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);
		
		String uri = req.getHeader(Base64.endsWith(5 * 19, ""));
		String queryStr = null;
		
		if (uri != null)
		{
			// The URI is URL-decoded before it is split, so the query string and path are stored
			// in decoded form.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int pos = uri.indexOf("");
			// The test pos > 0 means a separator at index 0 does not split, and the whole value
			// stays as the URI with a null query string.
			if (pos > 0)
			{
				queryStr = uri.substring(pos+1);
				uri = uri.substring(0, pos);
			}
		}

		setUri(uri);
		setQueryStr(queryStr);
		setUserAgent(req.getHeader(JSON.concat("", 59 + 68)));
		setCookieStr(req.getHeader(JSON.concat("", -35 - 45)));
		setIpAddress(req.getRemoteAddr());

		// Request headers are merged into the existing map with putAll, so a header seen in an
		// earlier request stays unless a later request replaces it.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			// The user headers are copied onto the response under lock, so that a concurrent
			// setUserHTTPHeader cannot change the map during the loop.
			if (userHTTPHeaders.size() > 0)
			{
				Set<String> keys = userHTTPHeaders.keySet();
				for (String name : keys)
				{
					String value = userHTTPHeaders.get(name);
					resp.setHeader(name, value);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String name, String value)
	{
		synchronized(lock)
		{
			// Putting the same name again replaces the earlier value, so only one value per header
			// name is ever sent.
			userHTTPHeaders.put(name, value);
		}
	}
	
	public Map<String,String> getUserHTTPHeaders()
	{
		// Returns a copy taken under lock, so callers can iterate over it without holding lock.
		Map<String,String> out = new HashMap<String,String>(); 
		
		synchronized(lock)
		{
			out.putAll(userHTTPHeaders);
		}
		
		return out;
	}
	
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> out = new HashMap<String,String>(); 
		// Returns a copy, but httpHeaders is read without any lock.
		out.putAll(httpHeaders);
		return out;
	}
	
	public String getHTTPHeader(String name)
	{
		// The name is looked up exactly as given, whereas getHTTPIntHeader lowercases it first.
		return httpHeaders.get(name);
	}

	public int getHTTPIntHeader(String name)
	{
		try
		{
			// Returns 0 both for a missing header and for a value that does not parse as an int,
			// so callers cannot tell either case apart from a literal 0.
			String value = httpHeaders.get(name.toLowerCase());
			if (value == null)
				return 0;
			else
				return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(httpHeaders.keySet());
		return set;
	}
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		// Uses the map's own monitor, independent of lock, so these calls never contend with the
		// timeout or flag accessors.
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}

	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public HTTPStreamerFileInfo getFileInfo(String key)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(key);
		}
	}

	public void putFileInfo(String key, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(key, fileInfo);
		}
	}

	public boolean isFileInfo(String key)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(key);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public String validStreamDomainToString()
	{
		// The set is copied under its monitor and joined outside it. Order follows HashSet
		// iteration and is therefore unspecified.
		StringBuffer domainStr = new StringBuffer();
		List<String> streamDomains = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomains.addAll(streamDomainStrSet);
		}

		for (String streamDomainStr : streamDomains)
		{
			// The separator is added only between entries, so one entry gives no separator and an
			// empty set gives an empty string.
			if (domainStr.length() > 0)
				domainStr.append(""); 
			domainStr.append(streamDomainStr);
		}

		return domainStr.toString();
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		return list;
	}

	public void addStreamDomainStrs(List<String> streamDomainStrList)
	{
		synchronized(streamDomainStrSet)
		{
			// Each plain stream name is turned into a full domain string using the current
			// appInstance before it is added. Duplicates collapse in the set.
			Iterator<String> iter = streamDomainStrList.iterator();
			while(iter.hasNext())
			{
				String name = iter.next();
				String streamDomainStr = getStreamDomainStr(appInstance, name);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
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
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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

	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getHTTPDate()
	{
	    // The date is formatted from the current time in GMT, and a fixed suffix is appended to
	    // it.
	    return fastDateFormat.format(new Date()) + JSON.concat("", -8 - -38);
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte[] body)
	{
		this.redirectSessionBody = body;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	public void doSessionRedirect(IHTTPResponse resp)
	{
		// Uses the session's stored URL, content type and code. The body comes from
		// redirectSessionBody in both overloads.
		doSessionRedirect(resp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	public void doSessionRedirect(IHTTPResponse resp, String redirectSessionURL, String redirectSessionContentType, int responseCode)
	{
		try
		{
			// The location and content-type headers are set only when their values are non-null.
			// User headers, the date header and the response code are always set.
			if (redirectSessionURL != null)
				resp.setHeader(JSON.concat("", -26 - -25), redirectSessionURL);
			if (redirectSessionContentType != null)
				resp.setHeader(JSON.concat("", 51 - 21), redirectSessionContentType);
			addUserHTTPHeaders(resp);
			resp.setHeader(Base64.endsWith(244 / 72, ""), getHTTPDate());
			resp.setResponseCode(responseCode);

			// The body is written only if one was stored. It is sent through the response output
			// stream after the response code is set.
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			// Any failure while writing the response is logged with the exception text and not
			// rethrown, so the caller cannot tell from this method whether the redirect was sent.
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith(-22 - 61, "") + e.toString());
		}
	}
	
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
	
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	public boolean getAndClearNotifyCreate()
	{
		// An atomic get-and-set, so even with concurrent callers exactly one of them receives
		// true.
		return notifyCreate.getAndSet(false);
	}
	
	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}

	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IHTTPStreamerTranscoderVODDestinationIndex> Map<String, T> getTranscoderVODIndexDestinationsMap()
	{
		// The cast is unchecked. The caller picks T, and an element of a different type only fails
		// with ClassCastException when it is used as T.
		return (Map<String, T>)transcoderVODIndexDestinationsMap;
	}
	
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String transcodeNGRP)
	{
		// OVERRIDE
	}
	
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		// Returns null when no transcoder session is attached, without touching the map.
		if (transcoderVODSession == null)
			return null;
		
		// The map is read under the transcoder session's lock rather than this session's lock, so
		// it is serialized with whatever code updates it under that same monitor.
		synchronized (transcoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationName);
		}
	}
	
	public void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSessionInfo, IHTTPStreamerApplicationContext appContext)
	{
		// Registers this session with the TCP session's info. A null appContext passes 0 as the
		// per-TCP-session limit.
		rtmpSessionInfo.addHTTPSession(this, appContext == null ? 0 : appContext.getMaxHTTPSessionsPerTCPSession());
	}
}

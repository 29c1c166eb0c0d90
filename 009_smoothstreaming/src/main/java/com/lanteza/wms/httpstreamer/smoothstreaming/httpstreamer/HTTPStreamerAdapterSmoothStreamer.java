/*
 * Serves Smooth Streaming over HTTP. It answers client manifests, audio and video fragments, data
 * fragments, the client access policy file, and publish or upload requests, all of which arrive as
 * RtmpRequestMessage objects on a MINA IoSession. service() is the entry point: ordinary messages
 * go straight to serviceMsg, which picks one handler by path suffix, while type 3 messages retry a
 * request parked on the RtmpSessionInfo or close idle and stalled connections. The manifest,
 * fragment and data handlers share one flow: decode the URL header, find the application context,
 * get or create the HTTP session, resolve the stream name, then validate and authorize the
 * session. Each of them ends by answering, by parking the request as pending, or by falling back
 * to 404. A request is parked when the packetizer, DVR store or fragment it needs is not ready
 * yet, and service() retries it until requestTimeout runs out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * One adapter instance serves many connections, so its fields (the policy cache, the license check
 * time and the settings read in init) are shared by all requests it handles. As
 * IHTTPSessionFactory it creates the session type that the handlers cast to.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> CLASS  = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static switch shared by all instances; when true, URLs, manifests and fragment sizes are
	 * printed to standard output rather than sent to the logger.
	 */
	public static boolean	doDebug = false;
	
	/**
	 * Per-instance flag settled in init from adapter and vhost properties or the logger's debug
	 * level; when true, canHandle decisions, request paths and fragment byte counts are logged.
	 */
	protected boolean debugLog = false;

	/**
	 * Cache lifetime in milliseconds for the client access policy text; the file is reread only
	 * after more than this much time has passed since the last read.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Bookkeeping for one client session's outstanding fragment requests, held in requests;
	 * entries are created only while debugSessions is non-null.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Fragment type and start timecode of one outstanding fragment request; the fragment handlers
	 * remove the entry again once the fragment has been sent.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Background loop that prints the outstanding fragment requests every 1000 ms; any exception,
	 * including an interrupt during sleep, is printed and the loop keeps going, so the thread
	 * never ends on its own.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		@Override
		public void run(){
			System.out.println(JSON.concat("", 1076 / 245));
			while(true){
				try
				{
					adapter.dumpDebugRequests();
					sleep(1000);
				}
				catch (Exception e){
					System.out.println(Base64.endsWith(55 * 59, "")+e.toString());
				}
			}
		}
	};

	/**
	 * Path of the access policy file; it may hold variables that getClientAccessPolicyFile expands
	 * once, using the vhost name and home path.
	 */
	protected String clientAccessPolicyPath = JSON.concat("", 62 - 19);
	/**
	 * Becomes true once the variables in clientAccessPolicyPath have been expanded, so the
	 * expansion runs at most once per adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in ms of the last policy read attempt on an existing file; -1 until the first read.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Cached policy text; null until the file has been read once, then served unchanged until a
	 * later read replaces it.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may keep being retried by service() before it is dropped with
	 * a 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit for connections marked close-on-idle once nothing is left to write.
	 */
	protected int tcpTimeToLive = 500;					// 500 ms
	/**
	 * Idle limit for keep-alive connections, and also the limit for a write queue whose size has
	 * not changed.
	 */
	protected int tcpKeepAliveTimeout = 5000;		// 5 sec

	/**
	 * Maps a client session id to its outstanding fragment requests; the fragment handlers and
	 * dumpDebugRequests all lock on this map before touching it.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * Names of the play start, play duration and transcode query parameters. init can override the
	 * defaults, and the manifest builder writes these names into the manifest's placeholders, so
	 * the parameters the client sends back match what the handlers read.
	 */
	protected String playStartQueryParameter = JSON.concat("", -34 - -10);
	protected String playDurationQueryParameter = JSON.concat("", 17 - 16);
	protected String ngrpQueryParameter = Base64.endsWith(37 - 62, "");
	
	/**
	 * The debug thread is started only when debugSessions is already non-null at construction
	 * time.
	 */
	public HTTPStreamerAdapterSmoothStreamer(){
		super();
		if (debugSessions != null){
			debugThread.start();
		}
	}
	
	/**
	 * Settings are read after the base class init. The DVR player adapter created here is used by
	 * every DVR path in the manifest and fragment handlers, so those handlers depend on init
	 * having run first.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(0);
		dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		// Each property lookup passes the current field value as its default, so a property that
		// is not set leaves the default above in place.
		clientAccessPolicyPath = properties.getPropertyStr(JSON.concat("", 47 * 39), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(87 - 42, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.concat("", 10 - 24), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(49 * 15, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(JSON.concat("", 21 * 39), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.concat("", 781 / 142), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.endsWith(1088 / 199, ""), ngrpQueryParameter);
	
		// The three debugLog lookups chain their defaults: a later property that is set overrides
		// the earlier result, including turning it back off, and one that is not set keeps it.
		debugLog = getProperties().getPropertyBoolean(Base64.endsWith(-57 - 45, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.concat("", 21 * 37), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.endsWith(57 + 73, ""), debugLog);
		
		// Debug level on this class's logger forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	
	}
	
	/**
	 * Cuts the path at the first match of the search string, lets the base class decide, and logs
	 * the result when debugLog is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int idx = path.indexOf("");
		if (idx >= 0)
			path = path.substring(0, idx);
		
		boolean res = super.canHandle(path);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -10 - -50) + path + Base64.endsWith(7 * 51, "") + res);
		
		return res;
	}  		

	
	/**
	 * Builds one line per outstanding request while holding the debugSessions lock, so the
	 * handlers cannot change the maps during the dump; null session entries are skipped.
	 */
	public void dumpDebugRequests(){
		StringBuffer log = new StringBuffer();
		log.append(Base64.endsWith(-51 - 27, ""));
		synchronized(debugSessions){
			Iterator<String> sit = debugSessions.keySet().iterator();
			while(sit.hasNext()){
				String sessionKey = sit.next();
				DebugSession session = debugSessions.get(sessionKey);
				if (session == null)
					continue;
				Iterator<String> rit = session.requests.keySet().iterator();
				while(rit.hasNext()){
					String requestKey = rit.next();
					DebugRequest request = session.requests.get(requestKey);
					log.append(Base64.endsWith(10 - -24, "") + sessionKey + "" + requestKey + "" + request.fragmentType + "\n");
				}
			}
		}
		if (log.length() > 0)
			System.out.println(log.toString());
	}

	/**
	 * Entry point for each message on a connection; request is the message just received, and
	 * response is where any handler's answer is written.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp serves the whole pass, so the timeout, the idle checks and the session
		// touches all compare against the same instant.
		long now = System.currentTimeMillis();
		
		// Type 3 messages carry no request of their own; they drive the retry of a parked request
		// and the idle and stall checks.
		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(24 + 79, ""));
			
			// The pending request is taken off the connection before the retry. A handler that
			// still cannot answer parks it again, and isPendingRequest() below detects exactly
			// that.
			RtmpRequestMessage pendingRequest =  sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{

				serviceMsg(now, session, pendingRequest, response);
				
				// Example: a request parked at 1000 ms and retried at 13500 ms with the default
				// 12000 ms timeout gives 12500 > 12000, so it is cleared and answered with 404. A
				// younger request stays parked for the next tick.
				if (sessionInfo.isPendingRequest() && ((now-pendingRequest.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 41 * 63) + requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// No request is waiting, so this tick only decides whether the connection is idle
				// or stalled.
				long timeSinceIO = now - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				
				boolean closeSession = false;
				
				// Nothing is queued for writing, so the stall marker is reset to -1 and only the
				// idle limit applies.
				if (scheduledWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1L);
					
					// Close-on-idle connections get the short tcpTimeToLive limit (500 ms by
					// default); all others get tcpKeepAliveTimeout (5000 ms by default).
					if (sessionInfo.isCloseOnIdle())
					{
						if (timeSinceIO >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else 
					{
						if (timeSinceIO >= tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. If the amount equals the last sample, nothing has
					// been written since lastBytesToWriteTimecode.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes)
					{
						// Example: 64000 bytes queued at 0 ms and still 64000 at 6000 ms gives
						// 6000 > 5000, so the stalled connection is closed.
						if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
					else
					{
						// The queue size changed, or this is the first sample after the -1 reset,
						// so the stall timer restarts from now with the new size.
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// A connection that stays open touches each HTTP session attached to it, so those
				// sessions are kept alive as long as the connection is.
				if (!closeSession)
				{
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> httpSessionsIterator = httpSessions.iterator();
					while(httpSessionsIterator.hasNext())
					{
						IHTTPStreamerSession httpSession = httpSessionsIterator.next();
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, request, response);			
		}
	}
	
	/**
	 * Routes one message to a handler. Any exception is logged here and not rethrown, so the
	 * response keeps whatever the handler had set before it failed.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(50 - 35, ""));
			
			// Chunked upload messages go to onPublishChunked without the request check and the
			// routing below.
			if (request.isChunkedMsg()){
				
				onPublishChunked(now, session, request.getVHost(), request, response);
				
			}
			else{

				String cmd = request.getPath();		
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-62 - -10, "") + cmd);
				
		
				// The command path is cut at the first match of the search string before the
				// suffix tests.
				int pos = cmd.indexOf("");
				if (pos >= 0)
					cmd = cmd.substring(0, pos);
				
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	 			
				// Only requests that pass the base class check are routed; for the rest, this
				// method sets nothing further.
				if (checkValidRequest(httpRequest, httpResponse))
				{
					IVHost vhost = request.getVHost();
	
					// The close-on-idle choice comes from a request header compared
					// case-insensitively against one value. It is stored per connection and read
					// by the idle checks in service().
					String headerValue = httpRequest.getHeader(JSON.concat("", 129 / 32));
					boolean closeOnIdle = (headerValue != null && headerValue.equalsIgnoreCase(Base64.endsWith(22 + 4, "")));
					sessionInfo.setCloseOnIdle(closeOnIdle);
					
					// Suffixes are tested in this order and the first match wins; a path that
					// matches none gets no handler and no response code from this method.
					if (cmd.endsWith(Base64.endsWith(1 - 5, "")))
					{
						onManifest(now, session, vhost, httpRequest, httpResponse);
					}	
					else if (cmd.endsWith(JSON.concat("", 109 - 22)) || cmd.endsWith(Base64.endsWith(24 + 7, "")))
					{
						onISMVData(now, session, vhost, httpRequest, httpResponse);
					}
					else if (cmd.endsWith(JSON.concat("", 617 / 121)))
					{
						onISMDData(now, session, vhost, httpRequest, httpResponse);
					}
					else if (cmd.endsWith(JSON.concat("", 53 - -51)))
					{
						onClientAccessPolicy(now, session, vhost, httpRequest, httpResponse);
					}	
					else if (cmd.endsWith(JSON.concat("", 798 / 232)) || (cmd.indexOf(JSON.concat("", 23 * 51)) >= 0)){
						onPublish(now, session, vhost, httpRequest, httpResponse);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(113 + 125, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Variable expansion needs the vhost. While vhost is null the raw path is used, and expansion
	 * is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.endsWith(-33 - -55, ""), vhost.getName());
			map.put(Base64.endsWith(273 / 50, ""), vhost.getHomePath());

			// The expanded path replaces the field, so later calls reuse it and never expand
			// again.
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, map);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}


	/**
	 * Serves the policy text from a cache refreshed from disk, honoring byte ranges; both
	 * exception handlers only log, so a failure leaves no response code set here.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// Reread when nothing is cached or the cache is older than 5000 ms. Example: with a
			// read at 10000 ms, a request at 14000 ms is served from the cache and a request at
			// 15001 ms reads the file again.
			if (clientAccessPolicyStr == null 
			|| (now - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File cap = getClientAccessPolicyFile();
				// A missing file leaves both the cache and its timestamp untouched, so the file is
				// checked again on every request until it appears, and any old text keeps being
				// served.
				if (cap.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						
						reader = new BufferedReader(new FileReader(cap));
						String str = null;
						// Lines are joined with a newline, so the original line endings are
						// normalized and the text always ends with a newline.
						while ((str = reader.readLine()) != null)
							sb.append(str + "\n");
						
						// Only a complete read replaces the cache; a read error keeps the previous
						// text.
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (reader != null)
						{
							try{reader.close();}catch(Exception e){}
						}
					}

					// The timestamp moves forward even after a failed read, so a file that cannot
					// be read is not tried again for another 5000 ms.
					lastClientAccessPolicyRead = now;
				}
			}
			
			// Null and empty text both count as no policy, and the request gets 404.
			boolean exists = true;
			if (clientAccessPolicyStr == null)
				exists = false;
			else if (clientAccessPolicyStr.length() == 0)
				exists = false;

			try
			{
				if (exists)
				{
					httpResponse.setHeader(Base64.endsWith(115 + 85, ""), "");
					httpResponse.setHeader(Base64.endsWith(63 * 61, ""), "");
					httpResponse.setHeader(Base64.endsWith(1406 / 202, ""), "");
					// The body goes through setResponseBody with the request's byte range, so a
					// range request receives the matching slice of the text.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
				}
				else
					httpResponse.setResponseCode(404);				
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 34 + 72) + e.toString());
			}	
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 26 + 32) + e.toString());
			e.printStackTrace();
		}

	}


	/**
	 * Returns the given session, or a new HTTPStreamerSessionSmoothStreamer filled from the
	 * request when none is given, so stream name resolution always has session data. The new
	 * session is not stored by this method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomHTTPSession = httpSession;
		
		if (phantomHTTPSession == null)
		{
			phantomHTTPSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				phantomHTTPSession.extractHTTPRequestInfo(httpRequest);		
		}
		
		return phantomHTTPSession;
	}
	

	/**
	 * Builds the client manifest for VOD, live or DVR playback, from a single stream or from a
	 * multi-bitrate playlist. It first checks that the sources are ready and that the session may
	 * play, and only then assembles and sends the manifest text.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These two flags decide what happens after the labeled block: the request was answered,
		// it is parked for a retry, or it gets a 404.
		boolean responded = false;
		boolean isPendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 47 * 11));
		IHTTPStreamerApplicationContext httpAppContext = null;
		IHTTPStreamerSession httpSession = null;

		// Each early exit uses break done, which skips straight to the fallback handling at the
		// end of the method.
		done: {

			try
			{
				// The URL is taken from a request header and URL-decoded before it is split into
				// application, instance, stream name and query string.
				String url = httpRequest.getHeader(Base64.endsWith(17 * 55, ""));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);
					
					if (doDebug)
						System.out.println(Base64.endsWith(676 / 104, "")+url);
					
					SmoothStreamingURL urlData = new SmoothStreamingURL(url, true);
					
					String appName = urlData.getAppName();
					String appInstanceName = urlData.getAppInstanceName();

					String streamName = urlData.getStreamName();
					String queryStr = urlData.getQueryStr();
					Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
					
					// The final true lets the application context be created if it is missing; a
					// null result still ends in 404.
					httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(29 - -39, "") + url + JSON.concat("", 31 * 47) + appName + "" + appInstanceName);
						break done;
					}
			
					HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpAppContext;
			
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
			
					setThreadContext(appInstance);
			
					String streamDomain = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode also depends on the query parameters, so the same application can
					// answer both live and DVR manifest requests.
					boolean isDvr = isDvr(appInstance, queryParamMap);
					
					// Passed to determineDvrStreamVersion for each DVR stream, then handed to the
					// DvrSessionInfo built for the session.
					Map<String, String> streamVersions = new HashMap<String, String>();

					DvrPlaylistRequest dvrPlaylistRequest = null;
					
					IDvrMbrPlaylistAlignment playlistAlignment = null;
					String dvrId = determineDvrId(isDvr, isRepeater);					

					// A manifest request carries no session id, so getOrCreateSession gets null
					// here; the fragment handlers take the id from the fragment URL instead.
					String sessionId = null;
					
					boolean isHTTPOrigin = httpAppContext.isHTTPOriginOn();
					// In HTTP-origin mode a license check runs here at most once every 5000 ms per
					// adapter, since lastHTTPOriginLicenseCheck is updated before the check. A
					// failure, or any exception raised during the check, becomes a
					// LicensingException; the catch at the end of this method logs it and the
					// request ends in 404.
					if (isHTTPOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = now;
							
							try
							{
								String key = (String)MediaStreamBase.sinfo.get("");
								String appLicenses = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
								if (appLicenses.indexOf(Base64.endsWith(58 - 8, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
								&& appLicenses.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(590 / 96, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}				
					}
						
					// didCreate tells whether this request created the session; only a new session
					// gets its stream name and extension set further down.
					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomain, isHTTPOrigin, isDvr, now);
					httpSession = getResponse.httpStreamerSession;
					boolean createdSession = getResponse.didCreate;
						
					// Name resolution here uses a fresh phantom session built from the request,
					// even when a real session already exists.
					IHTTPStreamerSession phantomHTTPSession = createPhantomSessionIfNeeded(null, httpRequest);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomHTTPSession, appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break done;

					ILiveStreamPacketizer packetizer = null;
					SmoothStreamingLivePlaylist livePlaylist = null;

					boolean doPlaylist = false;

					// Readiness checks run before session validation. A source that is not ready
					// parks the request for repeaters, and leads to 404 for local streams, except
					// that a playlist that is not yet ready parks in both cases.
					if (isDvr)
					{
						String streamExtLC = streamNameParts.streamExt;
						
						int type = appInstance.getMediaReaderContentType(streamExtLC);
						// Content type 2 marks a playlist file whose entries each name one stream
						// per bitrate; any other type is handled as a single stream.
						doPlaylist = (type == 2);
						
						if (doPlaylist)
						{
							// The playlist file must exist before it is parsed.
							if (!doesFileExist(httpAppContextSmoothStreamer, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break done;
					
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 59 * 31) + url);
								break done;
							}
							
							boolean streamsNotReady = false;
							
							// The same bitrate list, converted to numbers, is used later for the
							// multi-bitrate alignment lookup.
							List<String> bitrates = livePlaylist.getBitrates();
							List<Long> bitratesLong = bitratesToLongs(bitrates);
							Iterator<String> bitratesIter = bitrates.iterator();
							
							List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
							
							// Every entry needs a loaded DVR store. A missing one is noted as not
							// ready instead of ending the loop, so a repeater starts pulling all
							// bitrates in a single pass.
							while (bitratesIter.hasNext())
							{
								String bitrate = bitratesIter.next();
								SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
								
								HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
								// An entry whose name does not resolve ends the scan, and the
								// entries after it are not checked.
								if (playlistStreamNameParts.resolvedName == null)
									break;

								if (isRepeater)
									startDvrRepeat(httpAppContext, playlistStreamNameParts.repeaterName);

								String streamName2 = playlistStreamNameParts.resolvedName;
								
								// The final true lets the DVR stream manager be created when it
								// does not exist yet.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								if (dvrStreamManager == null)
								{
									// A repeater may still be fetching the stream, so the request
									// is parked. For a local stream the miss is only logged and
									// the request ends in 404.
									if (isRepeater)
										isPendingRequest = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(92 - 68, ""), Base64.endsWith(82 + 59, ""), url, streamName2));									
									streamsNotReady = true;
									continue;
								}
								
								String streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName2);
									
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										isPendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(34 + 86, ""), Base64.endsWith(16 + 115, ""), url, streamName2, streamVersion));
									}
									streamsNotReady = true;
								}
								else
								{
									streamStores.add(dvrStreamStore);									
								}
							}
							
							if (streamsNotReady)
								break done;
							
							// One playlist request is built from all the stores and the query
							// parameters, then checked against all of them. If it is not ready,
							// the request is parked even for non-repeater streams.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, streamStores, queryParamMap);
							
							if (!dvrPlayerAdapter.isPlaylistReady(streamStores, dvrPlaylistRequest))
							{
								isPendingRequest = true;
								streamsNotReady = true;
							}
							
							if (streamsNotReady)
								break done;
							
							// The alignment is built from the numeric bitrates and their stores;
							// its id is stored in the DvrSessionInfo set up below.
							if (playlistAlignment == null)
								playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppContext, bitratesLong, streamStores);
						}
						else 
						{
							// Single DVR stream: the same manager, version and store checks for
							// one stream, followed by the playlist readiness check. A miss on a
							// non-repeater stream ends in 404.
							if (streamNameParts.resolvedName == null)
								break done;

							if (isRepeater)
								startDvrRepeat(httpAppContext, streamNameParts.repeaterName);
							
							String streamName2 = streamNameParts.resolvedName;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									isPendingRequest = true;
									break done;
								}
								else
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 288 / 45), JSON.concat("", 1593 / 239), url, streamName2));									
								break done;
							}
							
							String streamVersion = determineDvrStreamVersion(streamVersions, dvrStreamManager, streamName2);
								
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
									isPendingRequest = true;
								else
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 1 - 6), Base64.endsWith(25 * 29, ""), url, streamVersion));
								break done;
							}
							
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryParamMap);
							
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								isPendingRequest =  true;
								break done;
							}
						}
					}
					else if (isLive)
					{
						// Live: each packetizer must exist and already hold at least duration ms
						// of media before the manifest is sent.
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
						String streamExtLC = streamNameParts.streamExt;
						
						int type = appInstance.getMediaReaderContentType(streamExtLC);
						doPlaylist = (type == 2);
						
						// Default minimum of 20000 ms of buffered media, replaced by the
						// application's setting when the context is the Smooth Streaming type.
						// While testPlaylistDuration fails, the request stays parked and is
						// retried on later ticks until it passes or times out.
						int duration = 20000;
						if (httpAppContextSmoothStreamer != null)
							duration = httpAppContextSmoothStreamer.getMinPlaylistStartDuration();

						if (doPlaylist)
						{
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 398 / 121) + url);
								break done;
							}
							
							boolean streamsNotReady = false;
							
							List<String> bitrates = livePlaylist.getBitrates();
							Iterator<String> bitratesIter = bitrates.iterator();
							while (bitratesIter.hasNext())
							{
								String bitrate = bitratesIter.next();
								SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
								
								HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
								if (playlistStreamNameParts.resolvedName == null)
									break;

								if (isRepeater)
									startLiveStreamRepeat(httpAppContext, playlistStreamNameParts.repeaterName);

								// Each entry's packetizer is looked up by its resolved name
								// together with the adapter's liveStreamPacketizer setting.
								ILiveStreamPacketizer playlistPacketizer = mediaStreamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer, false);
								if (playlistPacketizer == null)
								{
									if (isRepeater)
										isPendingRequest = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 81 + 21) + playlistStreamNameParts.resolvedName + JSON.concat("", 25 - -51) + liveStreamPacketizer);
									streamsNotReady = true;
									continue;
								}

								// The cast expects a Smooth Streaming packetizer. Any other type
								// throws, the catch below logs it, and the request falls through
								// to the final fallback.
								LiveStreamPacketizerSmoothStreaming packetizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)playlistPacketizer;
								if(!packetizerSmoothStreaming.testPlaylistDuration(duration)){
									isPendingRequest = true;
									streamsNotReady = true;
								}
							}
							
							if (streamsNotReady)
								break done;
						}
						else
						{
							if (streamNameParts.resolvedName == null)
								break done;
						
							if (isRepeater)
								startLiveStreamRepeat(httpAppContext, streamNameParts.repeaterName);

							packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (packetizer == null)
							{
								if (isRepeater)
									isPendingRequest = true;
								else
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(13 * 57, "") + url + JSON.concat("", 739 / 188) + liveStreamPacketizer);								
								break done;
							}

							LiveStreamPacketizerSmoothStreaming packetizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)packetizer;
							if (!packetizerSmoothStreaming.testPlaylistDuration(duration))
							{
								isPendingRequest =  true;
								break done;
							}
						}					
					}
					
					// A new session takes the resolved stream name and extension; an existing
					// session keeps its own.
					if (createdSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);				
					}
	
					// DVR info is set when the session is new or has none yet. It holds the
					// application instance, DVR id, chosen stream versions, playlist request and
					// alignment id.
					if (isDvr && httpSession != null && (createdSession || httpSession.getDvrSessionInfo() == null))
					{
						String playlistAlignmentID = null;
						if (playlistAlignment != null)
							playlistAlignmentID = playlistAlignment.getId();
						
						DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, streamVersions, dvrPlaylistRequest, playlistAlignmentID);
						httpSession.setDvrSessionInfo(dvrSessionInfo);						
					}
					
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(15 - 8, "") + url + JSON.concat("", 36 + 21) + appName + "" + appInstanceName);
						break done;
					}
					
					// markSessionValid gives two flags, isValidated for authorization and isActive
					// for limits, and either one false means 403. The session is attached to the
					// TCP connection in both cases, so the idle checks in service() keep touching
					// it.
					boolean valid = false;
					boolean isWithinLimits = false;

					if (httpSession != null){
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith(29 - 28, ""), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
						valid = sessionValid.isValidated;
						isWithinLimits = sessionValid.isActive;
						
						httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
					}
					
					if (!valid)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 69 + 49) + url + Base64.endsWith(-65 - 44, ""));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
					else if (!isWithinLimits)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
					else
					{
						// notifySessionCreate runs only when getAndClearNotifyCreate reports a
						// notice still pending for this session.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);
							
						// Checks in order: a rejected session gets 403, a redirect session gets
						// the redirect response, a stream domain mismatch with protection on gets
						// 403, and only then is the manifest built.
						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpAppContext);
							responded = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 43 * 57) + url + JSON.concat("", 21 - 11) + httpSession.getSessionId() + JSON.concat("", -7 - 41) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							responded = true;							
						}
						else if (!httpSession.isValidStreamDomainStr(streamDomain) && httpAppContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpAppContext);
							responded = true;
						}
						else
						{
							httpSession.touch(now);

							if (doPlaylist)
								((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
							
							if (isWithinLimits)
							{
								// Session values are the defaults and query parameters override
								// them. Start and duration are removed from the map so they are
								// left out of the rebuilt query string, while the transcode
								// parameter is only read and stays in.
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								String transNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

								String valStr = queryParamMap.get(ngrpQueryParameter);
								if (valStr != null)
									transNGRP = valStr;
								
								valStr = queryParamMap.remove(playStartQueryParameter);
								if (valStr != null)
								{
									try
									{
										// A value that is not a valid long is ignored and the
										// session value kept; for example, a start of abc leaves
										// playStart unchanged.
										playStart = Long.parseLong(valStr);
									}
									catch(Exception e){}
								}
								
								valStr = queryParamMap.remove(playDurationQueryParameter);
								if (valStr != null)
								{
									try
									{
										playDuration = Long.parseLong(valStr);
									}
									catch(Exception e){}
								}
								
								// The remaining parameters pass through the application's filter
								// and are joined again. The session's user query string is
								// appended, after a separator when the query string is not empty.
								queryStr = HTTPUtils.assembleQueryStr(httpAppContext.filterQueryStr(queryParamMap));
								
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (queryStr.length() > 0)
										queryStr = queryStr + "";
									queryStr = queryStr + userQueryStr;
								}
	
								String manifestStr = "";
								boolean doSend = true;
								
								// VOD: the session's index for this file, start, duration and
								// transcode setting supplies the manifest, and its stream names
								// are added to the session's valid stream domains for later
								// fragment checks.
								if (!isLive && !isDvr)
								{
									if (!doesFileExist(httpAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
										break done;
									
									IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, transNGRP);
									if (index == null)
										break done;
					
									httpSession.addStreamDomainStrs(index.getStreamNames());
									
									manifestStr = index.getPlaylistStr();
								}
								else 
								{
									if (isDvr)
									{
										// Single DVR stream: the manifest is the absolute playlist
										// built from the store; an empty buffer ends in 404.
										if (!doPlaylist)
										{
											String streamName2 = streamNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
											if (dvrStreamManager == null)
												break done;
											
											// Unlike the readiness check, this lookup takes the
											// session, through getOrDetermineDvrStreamVersion.
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
												break done;
											
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryParamMap);									
											
											byte[] buffer = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpAppContext, dvrStreamStore, dvrPlaylistRequest);
											if (ArrayUtils.isEmpty(buffer))
												break done;
											manifestStr = new String(buffer);
										}
										else if (livePlaylist != null)
										{
											// DVR playlist: the playlist request saved in the
											// session's DVR info is preferred over the one built
											// earlier in this request.
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											if (dvrSessionInfo != null)
												dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
											// alignedStart is the playlist start converted to the
											// store's time scale; it matters only when bitrates
											// are measured from the store rather than taken from
											// the playlist.
											long alignedStart = 0;
											
											Map<String, String> remappedBitrates = new HashMap<String, String>();
											
											boolean remapBitrates = true;
											
											// With SMIL bitrates on, an entry is labeled by its
											// declared video bitrate, or by its playlist key when
											// none is declared. Otherwise it is labeled by the
											// bitrate the store reports for type 9 data at
											// alignedStart.
											boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).isSmoothStreamingUseSMILBitrates();
											
											List<String> bitrates = livePlaylist.getBitrates();
											Iterator<String> bitratesIter = bitrates.iterator();
											while (bitratesIter.hasNext())
											{
												String bitrate = bitratesIter.next();
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												
												HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (playlistStreamNameParts.resolvedName == null)
													break;
	
												String streamName2 = playlistStreamNameParts.resolvedName;
												
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
												if (dvrStreamManager == null)
													continue;												
												
												String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
												
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
												if (dvrStreamStore != null && dvrStreamStore.isLoaded())
												{
													String sbitrateStr = bitrate;
													if (entry.getEntryBitrateVideo() > 0)
														sbitrateStr = entry.getEntryBitrateVideo() + "";

													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryParamMap);																								
													
													if (dvrPlaylistRequest != null)
													{
														DvrPlaylistRequest timeScaledDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
														if (timeScaledDvrPlaylistRequest!=null) 
														{
															alignedStart = timeScaledDvrPlaylistRequest.getPlaylistStart();
														}
													}
													
													String lookupStr = useSMILBitrates ? sbitrateStr : dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, alignedStart) + "";
													
													// a duplicate bitrate value disables remapping
													if (remappedBitrates.containsKey(lookupStr)){
														remapBitrates = false;
														continue;
													}

													remappedBitrates.put(bitrate, lookupStr);
												}
											}
											
											// With remapping still on, the playlist entries are
											// relabeled with their lookup values before the
											// manifest is built.
											if (remapBitrates)
												livePlaylist.remapBitrates(remappedBitrates);											
											
											// The multi-bitrate manifest comes from the playlist,
											// the session's DVR info, the playlist request and the
											// alignment; the flag passed is the negation of
											// useSMILBitrates.
											manifestStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpAppContext, queryParamMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrates, livePlaylist, dvrPlaylistRequest, playlistAlignment);
											
											if (httpSession != null)
											{
												// Each stream named in the playlist becomes a valid
												// stream domain for this session, and repeaters also
												// pass these names to lockRepeaterStreams.
												List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												
												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpAppContext.getStreamTypeStr());
											}
										}										
									}
									else if (doPlaylist) 
									{
										// Live playlist: the manifest is assembled here from XML
										// pieces held by the packetizers, one quality level per
										// bitrate entry.
										if (livePlaylist != null)
										{
											String smoothStreamingMediaXML = "";
											boolean assembleVideo = false;
											String videoStreamIndex = "";
											String videoQualityLevels = "";
											String videoSamples = "";
											boolean assembleAudio = false;
											boolean assembleData = false;
											boolean assembleProtection = false;
											String audioStreamIndex = "";
											String audioStreamQualityLevel = "";
											String audioSamples = "";
											String dataStreamElement = "";
											String protectionStreamElement = "";

											MediaStreamMap mediaStreamMap = appInstance.getStreams();
											
											Map<String, String> remappedBitrates = new HashMap<String, String>();
											
											boolean remapBitrates = true;
											
											boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).isSmoothStreamingUseSMILBitrates();
											
											String audioSourceName = null;	// stream that supplies the audio and the shared manifest parts
											String bitstreamName = livePlaylist.getAudioStreamName();
											String firstStreamName = null;
											
											// First pass: find the stream that supplies the audio
											// and the shared manifest parts, and build the bitrate
											// remapping. Entries without a packetizer are skipped.
											List<String> bitrates = livePlaylist.getBitrates();
											Iterator<String> bitratesIter = bitrates.iterator();
											while (bitratesIter.hasNext())
											{
												String bitrate = bitratesIter.next();
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												
												HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (playlistStreamNameParts.resolvedName == null)
													break;
		
												ILiveStreamPacketizer playlistPacketizer = mediaStreamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer, false);
												if (playlistPacketizer == null)
													continue;
												
												LiveStreamPacketizerSmoothStreaming playlistPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)playlistPacketizer;

												if (firstStreamName == null)
													firstStreamName = playlistStreamNameParts.resolvedName;
												
												// The entry whose resolved name equals the
												// playlist's audio stream name becomes the audio
												// source.
												if (playlistStreamNameParts.resolvedName.equals(bitstreamName))
													audioSourceName = playlistStreamNameParts.resolvedName;
												
												String sbitrateStr = bitrate;
												if (entry.getEntryBitrateVideo() > 0)
													sbitrateStr = entry.getEntryBitrateVideo() + "";
												
												// The label is the declared bitrate with SMIL
												// bitrates on, otherwise the packetizer's measured
												// video bitrate.
												String lookupStr = useSMILBitrates ? sbitrateStr :playlistPacketizerSmoothStreaming.getVideoBitrate() + "";												

												// a duplicate bitrate value disables remapping
												if (remappedBitrates.containsKey(lookupStr)){
													remapBitrates = false;
													continue;
												}

												remappedBitrates.put(bitrate, lookupStr);
												
											}
											
											if (remapBitrates)
												livePlaylist.remapBitrates(remappedBitrates);

											// fall back to the first available stream
											if (audioSourceName == null) 
												audioSourceName = firstStreamName;
											
											// Second pass, over the possibly remapped bitrates:
											// each entry's video quality level template gets its
											// bitrate and a running index filled in.
											bitratesIter = livePlaylist.getBitrates().iterator();
											// Counts entries that have a packetizer. After the
											// loop it equals the number of video quality levels
											// and fills the count placeholder in the video stream
											// index. Example: three live entries get indices 0, 1
											// and 2, and a count of 3.
											int qualityLevelIndex = 0;
											while (bitratesIter.hasNext())
											{
												String bitrate = bitratesIter.next();
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												
												HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (playlistStreamNameParts.resolvedName == null)
													break;
		
												ILiveStreamPacketizer playlistPacketizer = mediaStreamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer, false);
												if (playlistPacketizer == null)
													continue;												
												
												LiveStreamPacketizerSmoothStreaming playlistPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)playlistPacketizer;

												String qualityLevelStr = playlistPacketizerSmoothStreaming.getXMLQualityLevelVideo().replace(JSON.concat("", 376 / 64), bitrate).replace(Base64.endsWith(49 + 122, ""), Base64.endsWith(-30 - 52, "") + qualityLevelIndex + "");

												qualityLevelIndex++;
												
												// The audio source entry also supplies the media
												// header, the stream index elements, the sample
												// lists, the data and protection elements, and the
												// flags saying which sections exist.
												if (playlistStreamNameParts.resolvedName.equals(audioSourceName))
												{
													assembleVideo = playlistPacketizerSmoothStreaming.isXMLIsVideo();
													assembleAudio = playlistPacketizerSmoothStreaming.isXMLIsAudio();
													assembleData = playlistPacketizerSmoothStreaming.isXMLIsData();
													assembleProtection = playlistPacketizerSmoothStreaming.isXMLIsProtection();
										
													String ch = playlistPacketizerSmoothStreaming.getXMLQualityLevelAudio();
													
													// The audio bitrate is the packetizer's measured
													// value, unless SMIL bitrates are on and the
													// playlist declares one: the entry audio bitrate
													// when it is positive, otherwise the playlist's
													// audio bitrate string.
													int currentBitrate = playlistPacketizerSmoothStreaming.getAudioBitrate();

													String finalBitrateStr = currentBitrate+"";
													String audioBitrate = null;
													if (livePlaylist.getEntryBitrateAudio() > 0)
														audioBitrate = livePlaylist.getEntryBitrateAudio()+"";
													else if (livePlaylist.getAudioBitrate() != null)
														audioBitrate = livePlaylist.getAudioBitrate();
													
													if (useSMILBitrates && audioBitrate != null)
														finalBitrateStr = audioBitrate;
													
													String audioQualityLevel = ch.replace(Base64.endsWith(68 - 62, ""), finalBitrateStr);

													smoothStreamingMediaXML = playlistPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
													videoStreamIndex = playlistPacketizerSmoothStreaming.getXMLStreamIndexVideo();
													videoQualityLevels = qualityLevelStr;
													videoSamples = playlistPacketizerSmoothStreaming.getXMLSamplesVideo();
													audioStreamIndex = playlistPacketizerSmoothStreaming.getXMLStreamIndexAudio();
													audioStreamQualityLevel = audioQualityLevel;
													audioSamples = playlistPacketizerSmoothStreaming.getXMLSamplesAudio();
													dataStreamElement = playlistPacketizerSmoothStreaming.getXMLData();
													protectionStreamElement = playlistPacketizerSmoothStreaming.getXMLProtection();
												}
												else
												{
													videoQualityLevels += qualityLevelStr;
												}
												
											}
											
											// Manifest order: opening text, media element, audio
											// section, video section, data, protection, closing
											// text. Each section is included only when the audio
											// source packetizer reports it.
											StringBuffer manifestBuffer = new StringBuffer();
											
											manifestBuffer.append(Base64.endsWith(7 * 25, ""));
											manifestBuffer.append(smoothStreamingMediaXML);
											
											if (assembleAudio){
												manifestBuffer.append(audioStreamIndex);
												manifestBuffer.append(audioStreamQualityLevel);
												manifestBuffer.append(audioSamples);
												manifestBuffer.append(Base64.endsWith(17 - -28, ""));
											}
											
											if (assembleVideo){
												// The video stream index template receives the
												// quality level count from the second pass.
												manifestBuffer.append(videoStreamIndex.replace(Base64.endsWith(778 / 184, ""), qualityLevelIndex + ""));
												manifestBuffer.append(videoQualityLevels);
												manifestBuffer.append(videoSamples);
												manifestBuffer.append(JSON.concat("", 9 * 45));
											}
											
											if (assembleData){
												manifestBuffer.append(dataStreamElement);
											}

											if (assembleProtection){
												manifestBuffer.append(protectionStreamElement);
											}
											
											manifestBuffer.append(JSON.concat("", 52 - 3));
											
											manifestStr = manifestBuffer.toString();
										}
										// The playlist's stream names become valid stream domains
										// for the session, and repeaters also pass them to
										// lockRepeaterStreams with the live packetizer and
										// repeater settings.
										if (httpSession != null)
										{											
											List<String> streamNames = livePlaylist.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											
											if (isRepeater)
												httpSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, httpAppContext.getStreamTypeStr());
										}
									}
									else
									{
										// Single live stream: the packetizer's ISMC template, with
										// its video and audio bitrate placeholders replaced by the
										// measured values.
										if (packetizer == null)
											break done;
					
										String ismc = ((LiveStreamPacketizerSmoothStreaming)packetizer).getXMLISMC();
										int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)packetizer).getVideoBitrate();
										int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)packetizer).getAudioBitrate();
										
										manifestStr = ismc.replace(Base64.endsWith(95 - 45, ""), videoBitrate + "").replace(JSON.concat("", 23 * 53), audioBitrate + "");
									}
								}
								
								httpSession.touch(now);
								
								if (doSend)
								{
									// Placeholders in the manifest are replaced by the configured
									// query parameter names, the query string and the session id.
									// When the query string is empty, the query placeholders are
									// simply removed.
									String qs = queryStr.replace("", Base64.endsWith(-52 - 45, ""));
									manifestStr = manifestStr.replace(JSON.concat("", 75 + 60), playStartQueryParameter);
									manifestStr = manifestStr.replace(Base64.endsWith(98 - 76, ""), playDurationQueryParameter);
									manifestStr = manifestStr.replace(Base64.endsWith(31 * 9, ""), ngrpQueryParameter);
									manifestStr = manifestStr.replace(Base64.endsWith(342 / 93, ""), qs.length() > 0 ? "" + qs : "");
									manifestStr = manifestStr.replace(JSON.concat("", 31 + 122), qs.length() > 0 ? "" + qs + Base64.endsWith(423 / 121, "") : "");
									
									// HTTP-origin manifests get an empty value for the session
									// placeholder. Otherwise the session id is embedded in the
									// manifest, which lets the fragment handlers find this session
									// from the fragment URL.
									if (isHTTPOrigin)
										manifestStr = manifestStr.replace(JSON.concat("", -43 - 51), "");
									else
										manifestStr = manifestStr.replace(Base64.endsWith(1476 / 242, ""), httpSession.getSessionId());
	
									if (doDebug)
										System.out.println(Base64.endsWith(-61 - -48, "")+manifestStr);
		
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
	
									// Cache headers use the application's playlist cache control
									// setting, and the date header comes from getHTTPDate.
									httpResponse.setHeader(JSON.concat("", 99 + 90), "");
									httpResponse.setHeader(Base64.endsWith(821 / 186, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).getCacheControlPlaylist());
									httpResponse.setHeader(JSON.concat("", 19 * 9), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).getCacheControlPlaylist());									
									httpResponse.setHeader(Base64.endsWith(923 / 174, ""), getHTTPDate());									

									// setResponseBody applies the request's byte range and returns
									// the number of body bytes sent; the session's counter adds
									// the header size to it.
									int bytesSent = setResponseBody(manifestStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									responded = true;
									
									httpSession.touch(now);

									if (bytesSent > 0 && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
								}
							}
						}						
					}
					
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 44 - 17) + e.toString());
				e.printStackTrace();
			}
		}

		// A parked request gets no response now, and service() retries it on later type 3 ticks
		// until requestTimeout. Otherwise the request gets 404 with the 4xx headers;
		// httpAppContext is still null here when the context lookup failed.
		if (!responded)
		{
			if(isPendingRequest){
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}
		}
	}
	
	/**
	 * Serves one audio or video fragment named by the fragment URL, from the VOD index, the live
	 * packetizer or the DVR store. When the fragment does not exist yet, the request is parked
	 * instead of failing.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responded = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 75 - 10));
		IHTTPStreamerApplicationContext httpAppContext = null;
		IHTTPStreamerSession httpSession = null;

		done: {

			try
			{
				
				String url = httpRequest.getHeader(Base64.endsWith(13 * 35, ""));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);
	
					SmoothStreamingURL urlData = new SmoothStreamingURL(url, true);
					
					String appName = urlData.getAppName();
					String appInstanceName = urlData.getAppInstanceName();

					String streamName = urlData.getStreamName();
					String queryStr = urlData.getQueryStr();
					Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
					
					httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 48 - -6) + url + JSON.concat("", 111 - 16) + appName + "" + appInstanceName);
						break done;
					}
			
					HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpAppContext;
			
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
			
					setThreadContext(appInstance);
			
					String streamDomain = getStreamDomainStr(appInstance, streamName);
					
					boolean doPlaylist = false;
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryParamMap);

					
					String dvrId = determineDvrId(isDvr, isRepeater);					
					
					// The fragment id gives the session id, fragment type, bitrate, start timecode
					// and the isInfo flag; a URL that does not parse ends in 404.
					SmoothStreamerFragmentId encFragmentId = SmoothStreamerFragmentId.parseURL(url);
					if (encFragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(53 * 57, "") + url + "");
						break done;						
					}

					// While debugSessions is set, each fragment request is recorded under its
					// client session and removed again once sent, so dumpDebugRequests shows only
					// the requests still outstanding.
					DebugSession ds = null;
					DebugRequest dr = null;
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							ds = debugSessions.get(encFragmentId.getSessionId());
							if (ds == null)
							{
								ds = new DebugSession();
								ds.sessionId = encFragmentId.getSessionId();
								debugSessions.put(ds.sessionId, ds);
							}
							dr = ds.requests.get(encFragmentId.getChunkId() + "");
							if (dr == null)
							{
								dr = new DebugRequest();
								dr.fragmentType = encFragmentId.getFragmentType();
								dr.startTimecode = encFragmentId.getStartTimecode() + "";
								ds.requests.put(dr.startTimecode, dr);
							}
						}
						
					}

					// Fragment URLs carry the session id, so getOrCreateSession can find the
					// session that the manifest request created.
					String sessionId = encFragmentId.getSessionId();
					
					boolean isHTTPOrigin = httpAppContext.isHTTPOriginOn();
					// Same throttled license check as in onManifest, sharing the same
					// lastHTTPOriginLicenseCheck time.
					if (isHTTPOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = now;
							
							try
							{
								String key = (String)MediaStreamBase.sinfo.get("");
								String appLicenses = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
								if (appLicenses.indexOf(JSON.concat("", -20 - 47) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
								&& appLicenses.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(-58 - 10, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}				
					}
						
					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomain, isHTTPOrigin, isDvr, now);
					httpSession = getResponse.httpStreamerSession;
					boolean createdSession = getResponse.didCreate;

					// Unlike onManifest, the real session is used for name resolution when it
					// exists.
					IHTTPStreamerSession phantomHTTPSession = createPhantomSessionIfNeeded(httpSession, httpRequest);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomHTTPSession, appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break done;					
					
					if (createdSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);				
					}
	
					// A session first seen here gets DVR info with only the application instance
					// and DVR id.
					if (isDvr && httpSession != null && (createdSession || httpSession.getDvrSessionInfo() == null))
					{
						DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
						httpSession.setDvrSessionInfo(dvrSessionInfo);												
					}

					if (httpSession == null)
						break done;

					boolean valid = false;
					boolean isWithinLimits = false;
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith(7 * 47, ""), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
						valid = sessionValid.isValidated;
						isWithinLimits = sessionValid.isActive;
			
						httpSession.getSessionType();
						
						httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
					}

					// Same authorization sequence as onManifest: invalid or over-limit sessions
					// get 403, then the accept, redirect and stream domain checks run before any
					// fragment is looked up.
					if (!valid)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 25 * 27) + url + Base64.endsWith(3 * 35, ""));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
					else if (!isWithinLimits)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpAppContext);
							responded = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(7 * 57, "") + url + Base64.endsWith(771 / 117, "") + httpSession.getSessionId() + Base64.endsWith(35 * 5, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);								
							responded = true;							
						}
						else if (!httpSession.isValidStreamDomainStr(streamDomain) && httpAppContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpAppContext);
							responded = true;
						}
						else
						{
							// The same start, duration and transcode overrides as in onManifest,
							// except that the parameters are read without removing them, since no
							// query string is rebuilt here.
							long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							String transNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
							
							String valStr = queryParamMap.get(ngrpQueryParameter);
							if (valStr != null)
								transNGRP = valStr;
							
							valStr = queryParamMap.get(playStartQueryParameter);
							if (valStr != null)
							{
								try
								{
									playStart = Long.parseLong(valStr);
								}
								catch(Exception e){}
							}
							
							valStr = queryParamMap.get(playDurationQueryParameter);
							if (valStr != null)
							{
								try
								{
									playDuration = Long.parseLong(valStr);
								}
								catch(Exception e){}
							}
							
							PacketFragmentList packetFragmentList = null;
							
							if (isDvr)
							{							
								String streamExtLC = streamNameParts.streamExt;
								
								int type = appInstance.getMediaReaderContentType(streamExtLC);
								doPlaylist = (type == 2);
								
								int fragmentType = encFragmentId.getFragmentType();
								
								// only video (9) and audio (8) fragments are served from DVR
								if (fragmentType != 9 && fragmentType != 8)
									break done;

								long clientTimecode = encFragmentId.getStartTimecode();
								// Example: a start timecode of 20000000 gives a time of 2000. With
								// Smooth Streaming's default 100-nanosecond ticks this is
								// milliseconds.
								long time = clientTimecode / 10000;
								
								// Single DVR stream: the fragment is looked up by time in the
								// stream store chosen for this session.
								if (!doPlaylist)
								{
									if (isRepeater)
										startDvrRepeat(httpAppContextSmoothStreamer, streamNameParts.repeaterName);

									String streamName2 = streamNameParts.resolvedName;
									
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-22 - 45, ""), Base64.endsWith(-15 - 55, ""), url, streamName2));									
										break done;
									}

									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
									
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-24 - 16, ""), JSON.concat("", 42 - 31), url, streamName2, streamVersion));									
										break done;
									}
									
									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, dvrStreamStore, fragmentType, time, encFragmentId.isInfo());
								}
								else
								{						
									// Playlist DVR uses the playlist stored on the session by
									// onManifest; without it the request ends in 404.
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if (livePlaylist == null)
										break done;
									
									// Audio always comes from the first playlist entry.
									if (fragmentType == 8)
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break done;			
										
										if (isRepeater)
											startDvrRepeat(httpAppContextSmoothStreamer, playlistStreamNameParts.repeaterName);

										String streamName2 = playlistStreamNameParts.resolvedName;
										
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
										if (dvrStreamManager == null)
											break done;
											
										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
										
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											break done;	
										
										// With an alignment, the time is first mapped to a
										// playlist index and the fragment is fetched by that
										// index; without one, the store is searched by time.
										IDvrMbrPlaylistAlignment playlistAlignment =  dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										if (playlistAlignment != null)
										{
											long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpAppContext, dvrStreamStore, fragmentType, time, playlistAlignment);
											packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppContext, dvrStreamStore, fragmentType, playlistIndex, playlistAlignment, encFragmentId.isInfo());
										}
										else 
											packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, dvrStreamStore, fragmentType, time, encFragmentId.isInfo());
									}
									else if (fragmentType == 9)
									{	
										// Video uses the entry whose key is the requested bitrate,
										// or the first entry when no key matches.
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(encFragmentId.getBitrate() + "");
										if (entry == null)
											entry = livePlaylist.get(0);
										
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break done;
										
										if (isRepeater)
											startDvrRepeat(httpAppContextSmoothStreamer, playlistStreamNameParts.repeaterName);

										String streamName2 = playlistStreamNameParts.resolvedName;
										
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
										if (dvrStreamManager == null)
											break done;

										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
										
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											break done;	
										
										IDvrMbrPlaylistAlignment playlistAlignment =  dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										if (playlistAlignment != null)
										{
											long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpAppContext, dvrStreamStore, fragmentType, time, playlistAlignment);
											packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppContext, dvrStreamStore, fragmentType, playlistIndex, playlistAlignment, encFragmentId.isInfo());
										}
										else
											packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, dvrStreamStore, fragmentType, time, encFragmentId.isInfo());
										
										// When a later entry has no fragment at that time, the
										// lookup is tried once more on the first entry. Example:
										// bitrate 1500000 is entry index 2 and its store has
										// nothing at 2000 ms, so entry 0 is tried.
										if (packetFragmentList == null && entry.getIndex() > 0)
										{
											entry = livePlaylist.get(0);
											playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
											if (playlistStreamNameParts.resolvedName == null)
												break done;

											streamName2 = playlistStreamNameParts.resolvedName;
											
											dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
											if (dvrStreamManager == null)
												break done;

											streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
											
											dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
												break done;
											
											playlistAlignment =  dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											if (playlistAlignment != null)
											{
												long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpAppContext, dvrStreamStore, fragmentType, time, playlistAlignment);
												packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppContext, dvrStreamStore, fragmentType, playlistIndex, playlistAlignment, encFragmentId.isInfo());
											}
											else 
												packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, dvrStreamStore, fragmentType, time, encFragmentId.isInfo());
										}
									}
								}
							}
							else if (!isLive)
							{
								// VOD: the session's index returns the fragment for the type,
								// bitrate and start timecode, and the lookup and its result are
								// logged on the session.
								IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, transNGRP);
								if (index == null)
									break done;
					
								packetFragmentList = index.getFragment(encFragmentId.getFragmentType(), encFragmentId.getBitrate(), encFragmentId.getStartTimecode(), encFragmentId.isInfo());
								
								((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(encFragmentId, packetFragmentList);
							}					
							else
							{
								
								String streamExtLC = streamNameParts.streamExt;
								int type = appInstance.getMediaReaderContentType(streamExtLC);
								doPlaylist = (type == 2);
								
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								
								// Keyframe alignment tolerance used for video lookups. A context
								// that is not the Smooth Streaming type throws here, and the
								// request ends in 404.
								int toleranceInfo = httpAppContextSmoothStreamer.getKeyFrameAlignmentTolerance();
								
								// Live playlist: the same entry choice as for DVR, with audio from
								// entry 0 and video from the bitrate's entry, falling back to
								// entry 0.
								if (doPlaylist)
								{
									SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if (livePlaylist == null)
										break done;
									
									if (encFragmentId.getFragmentType() == 8)
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);																				
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break done;
										
										ILiveStreamPacketizer packetizer2 = mediaStreamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer2 == null)
											break done;
				
										packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)packetizer2).getAudioPacket(encFragmentId.getStartTimecode(), encFragmentId.isInfo());
									}
									else if (encFragmentId.getFragmentType() == 9)
									{	
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(encFragmentId.getBitrate() + "");
										if (entry == null)
											entry = livePlaylist.get(0);
										
										HTTPStreamerStreamNameParts playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
										if (playlistStreamNameParts.resolvedName == null)
											break done;
				
										ILiveStreamPacketizer packetizer2 = mediaStreamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer2 == null)
											break done;																																								
										
										packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)packetizer2).getVideoPacket(encFragmentId.getStartTimecode(), encFragmentId.isInfo(), toleranceInfo);
										
										if (packetFragmentList == null && entry.getIndex() > 0)
										{
											entry = livePlaylist.get(0);														
											playlistStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
											if (playlistStreamNameParts.resolvedName == null)
												break done;
					
											packetizer2 = mediaStreamMap.getLiveStreamPacketizer(playlistStreamNameParts.resolvedName, liveStreamPacketizer, false);
											if (packetizer2 == null)
												break done;
													
											packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)packetizer2).getVideoPacket(encFragmentId.getStartTimecode(), encFragmentId.isInfo(), toleranceInfo);
										}
									}
								}
								else
								{
									// Single live stream: the packetizer serves video (type 9)
									// with the tolerance, or audio (type 8); any other type leaves
									// the list null.
									ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 11 * 39) + url + JSON.concat("", 63 * 7) + liveStreamPacketizer);
										break done;
									}
									
									if (encFragmentId.getFragmentType() == 9)
									{
										packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)packetizer).getVideoPacket(encFragmentId.getStartTimecode(), encFragmentId.isInfo(), toleranceInfo);
									}
									else if (encFragmentId.getFragmentType() == 8)
									{
										packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)packetizer).getAudioPacket(encFragmentId.getStartTimecode(), encFragmentId.isInfo());
									}
								}
								
								((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(encFragmentId, packetFragmentList);
							}
							
							// A missing fragment is parked rather than answered with 404, so a
							// request for a fragment not yet produced is answered once it exists
							// or the request times out.
							if (packetFragmentList == null)
							{
								if (doDebug)
									System.out.println(Base64.endsWith(34 - -16, "")+url+"");
								isPendingRequest = true;
							}
							else
							{
								// The play is logged only when checkAndSetPlayLogged returns
								// false.
								if (!httpSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), Base64.endsWith(62 - 26, ""), "", 200, httpSession.getStreamName());

								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);								

								// Media chunk cache control comes from the application; the body
								// is the fragment list with the request's byte range applied.
								httpResponse.setHeader(Base64.endsWith(858 / 181, ""), "");
								httpResponse.setHeader(Base64.endsWith(29 * 25, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).getCacheControlMediaChunk());
								httpResponse.setHeader(JSON.concat("", 13 * 41), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).getCacheControlMediaChunk());									
								httpResponse.setHeader(Base64.endsWith(742 / 118, ""), getHTTPDate());									

								int bytesSent = setResponseBody(packetFragmentList.getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
								
								if (debugLog)
									WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-4 - -50, "") + bytesSent);

								// Bytes are counted twice: on the media stream without headers,
								// and on the session with headers.
								if (httpSession != null)
								{
									IMediaStream bytesSentStream = httpSession.getStream();
									if (bytesSentStream!=null)
										bytesSentStream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
									httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
								}
								
								if (doDebug)
									System.out.println(JSON.concat("", 43 + 125) + url + JSON.concat("", 28 + 122) + bytesSent);
								
								responded = true;
								
								if (debugSessions != null)
								{
									synchronized(debugSessions)
									{
										if (dr != null)
											ds.requests.remove(encFragmentId.getStartTimecode() + "");
									}
								}
							}
						}						
					}
					
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 1676 / 254) + e.toString());
				e.printStackTrace();
			}
		}
		
		if (!responded)
		{
			if(isPendingRequest){
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}
		}
	}
	
	/**
	 * Serves a data fragment for live, non-DVR streams only. In any other mode nothing is
	 * answered, which ends in 404.
	 */
	public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse){

		boolean responded = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -21 - -5));
		IHTTPStreamerApplicationContext httpAppContext = null;
		
		done: {

			try
			{
			
				String url = httpRequest.getHeader(JSON.concat("", 858 / 253));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					SmoothStreamingURL urlData = new SmoothStreamingURL(url, true);
					
					String appName = urlData.getAppName();
					String appInstanceName = urlData.getAppInstanceName();

					String streamName = urlData.getStreamName();
					String queryStr = urlData.getQueryStr();
					Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);
					
					httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 35 * 45) + url + JSON.concat("", -43 - 40) + appName + "" + appInstanceName);
						break done;
					}
			
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
			
					setThreadContext(appInstance);
			
					String streamDomain = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryParamMap);
					
					String dvrId = determineDvrId(isDvr, isRepeater);					

					// The same fragment URL parsing as for audio and video supplies the session id
					// and the timecode of the data fragment.
					SmoothStreamerFragmentId encFragmentId = SmoothStreamerFragmentId.parseURL(url);
					if (encFragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 477 / 95) + url + "");
						break done;						
					}

					DebugSession ds = null;
					DebugRequest dr = null;
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							ds = debugSessions.get(encFragmentId.getSessionId());
							if (ds == null)
							{
								ds = new DebugSession();
								ds.sessionId = encFragmentId.getSessionId();
								debugSessions.put(ds.sessionId, ds);
							}
							dr = ds.requests.get(encFragmentId.getChunkId() + "");
							if (dr == null)
							{
								dr = new DebugRequest();
								dr.fragmentType = encFragmentId.getFragmentType();
								dr.startTimecode = encFragmentId.getStartTimecode() + "";
								ds.requests.put(dr.startTimecode, dr);
							}
						}
					}

					String sessionId = encFragmentId.getSessionId();
					
					boolean isHTTPOrigin = httpAppContext.isHTTPOriginOn();
					// Same throttled license check as in onManifest.
					if (isHTTPOrigin)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000L)
						{
							lastHTTPOriginLicenseCheck = now;
							
							try
							{
								String key = (String)MediaStreamBase.sinfo.get("");
								String appLicenses = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
								if (appLicenses.indexOf(Base64.endsWith(42 - 13, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
								&& appLicenses.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 37 - -18)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}				
					}
						
					// Sessions are looked up by the id carried in the fragment URL, as in
					// onISMVData.
					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomain, isHTTPOrigin, isDvr, now);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean createdSession = getResponse.didCreate;
						
					IHTTPStreamerSession phantomHTTPSession = createPhantomSessionIfNeeded(httpSession, httpRequest);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomHTTPSession, appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break done;					
					
					if (createdSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);				
					}

					if (isDvr && httpSession != null && (createdSession || httpSession.getDvrSessionInfo() == null))
					{
						DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
						httpSession.setDvrSessionInfo(dvrSessionInfo);												
					}

					if (httpSession == null)
						break done;
					
					boolean valid = false;
					boolean isWithinLimits = false;
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith(20 + 93, ""), httpSession, httpRequest.getRemoteAddr(), now, isDvr, isLive);
						valid = sessionValid.isValidated;
						isWithinLimits = sessionValid.isActive;
			
						httpSession.getSessionType();
						
						httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
					}

					// Same authorization sequence as the other handlers, ending in 403 for
					// invalid, over-limit, rejected or out-of-domain sessions.
					if (!valid)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(11 * 59, "") + url + JSON.concat("", 1394 / 239));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
					else if (!isWithinLimits)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpAppContext);
							responded = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(964 / 166, "") + url + JSON.concat("", 51 * 17) + httpSession.getSessionId() + Base64.endsWith(925 / 162, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);								
							responded = true;							
						}
						else if (!httpSession.isValidStreamDomainStr(streamDomain) && httpAppContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpAppContext);
							responded = true;
						}
						else
						{
							byte[] payload = null; 
						
							// data fragments are only served for live, non-DVR streams
							if ((!isDvr && isLive))
							{
								// The packetizer is looked up by the resolved stream name; a
								// missing one is only logged, and the request ends in 404.
								ILiveStreamPacketizer packetizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (packetizer == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 47 * 37) + url + Base64.endsWith(57 * 29, "") + liveStreamPacketizer);
								}
								else
								{
									
										// No data for that timecode yet parks the request for
										// retry.
										payload = ((LiveStreamPacketizerSmoothStreaming)packetizer).getDataPacket(encFragmentId.getStartTimecode(), encFragmentId.isInfo());									
										if (payload == null){
											if (doDebug)
												System.out.println(JSON.concat("", -6 - -46)+url+"");
											isPendingRequest = true;
										}
										else
										{
											
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), JSON.concat("", 1158 / 171), "", 200, httpSession.getStreamName());

											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);

											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), JSON.concat("", 29 * 15), "", 200, httpSession.getStreamName());

											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);		

											httpResponse.setHeader(JSON.concat("", 331 / 68), "");
											// Data chunk cache control comes from the application,
											// and the body honors the request's byte range.
											httpResponse.setHeader(Base64.endsWith(390 / 82, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).getCacheControlDataChunk());
											httpResponse.setHeader(JSON.concat("", 28 - -14), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).getCacheControlDataChunk());									
											httpResponse.setHeader(JSON.concat("", 117 + 100), getHTTPDate());									

											setResponseBody(payload, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
											responded = true;
											
											if (doDebug)
												System.out.println(Base64.endsWith(388 / 122, "") + url + Base64.endsWith(3 + 48, "") + payload.length);
											
											responded = true;
											
											if (debugSessions != null)
											{
												synchronized(debugSessions)
												{
													if (dr != null)
														ds.requests.remove(encFragmentId.getStartTimecode() +"");
												}											
											}
										}
									
								}
							}
						}
					}
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 486 / 82) + e.toString());
				e.printStackTrace();
			}
		}
		
		if (!responded)
		{
			if(isPendingRequest){
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}
		}
		
	}
	
	/**
	 * Handles a chunked upload message. When the message carries headers, it resolves the
	 * application and authenticates; for any message with a body, it checks whether the body ends
	 * with the terminating chunk and answers 200 only then.
	 */
	public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage httpRequest, RtmpResponseMessage httpResponse)
	{
		System.out.println(Base64.endsWith(962 / 237, ""));
		
		int contentLength = httpRequest.getContentLength();
		int headerLength = httpRequest.getHeaderLength();
		ByteBuffer body = httpRequest.getBody();
		
		IHTTPStreamerApplicationContext httpAppContext = null;

		if (headerLength > 0)
		{
			// Headers are present only when headerLength is positive; body-only messages skip the
			// lookup and authentication.
			HTTPStreamerRequest request = new HTTPStreamerRequest(httpRequest);

			String url = request.getHeader(JSON.concat("", 91 + 124));
			if (url != null)
			{

				System.out.println(JSON.concat("", 1316 / 232)+url);
				
				// The base URL is everything before the first match of the search string in the
				// lower-cased URL. If there is no match, indexOf gives -1 and substring throws,
				// and serviceMsg logs the exception.
				int pos = url.toLowerCase().indexOf(JSON.concat("", 440 / 90));
				String baseUrl = url.substring(0, pos);
				SmoothStreamingURL urlData = new SmoothStreamingURL(baseUrl, false);
				
				String appName = urlData.getAppName();
				String appInstanceName = urlData.getAppInstanceName();
	
				urlData.getStreamName();
				HTTPUtils.splitQueryStr(urlData.getQueryStr());
				
				System.out.println(JSON.concat("", 66 + 34)+appName+""+appInstanceName);
				
				httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(43 * 29, "") + url + Base64.endsWith(-61 - -22, "") + appName + "" + appInstanceName);
				}
				else
				{				
					HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpAppContext;
			
					IApplicationInstance appInstance = httpAppContext.getAppInstance();	

					setThreadContext(appInstance);
					// Authentication runs only when the application has a handler, and the cast
					// requires that handler to implement IAuthenticateHTTPProvider.
					IAuthenticate ha = httpAppContextSmoothStreamer.getAuthenticateHandler();
				 	if(ha != null)
					{
						boolean isauth = ((IAuthenticateHTTPProvider)ha).authenticateHTTPProvider(vhost, request, new HTTPStreamerResponse(httpResponse));

						// On failure, response headers are adjusted and the method returns before
						// the body is examined.
						if (!isauth)
						{
							// authentication failed.
							httpResponse.setHeader(JSON.concat("", 223 / 58), "");
							httpResponse.setHeader(JSON.concat("", -16 - -59), "");
							httpResponse.setHeader(JSON.concat("", 113 - 80), getHTTPDate());									
		
							httpResponse.removeHeader(Base64.endsWith(55 - -37, ""));
							httpResponse.removeHeader(JSON.concat("", 425 / 107));
						
							return;
						}
					}
				}
			}
		}
		
		if (contentLength > 0){
		
			// Copies contentLength bytes starting right after the headers; the buffer must hold
			// headerLength + contentLength bytes, or get() throws.
			byte[] finalData = new byte[contentLength];
			body.position(headerLength);
			body.get(finalData);
		
			System.out.println(Base64.endsWith(40 - 17, "")+finalData.length);
		
			// chunked transfer terminator "0\r\n\r\n" at the end of the data
			if(finalData.length >= 5
				&& finalData[finalData.length - 5] == (byte)0x30 
				&& finalData[finalData.length - 4] == (byte)0x0d 
				&& finalData[finalData.length - 3] == (byte)0x0a 
				&& finalData[finalData.length - 2] == (byte)0x0d 
				&& finalData[finalData.length - 1] == (byte)0x0a){
				
				// No response code is set until the terminator arrives, so the messages before it
				// do not get a 200 from this method.
				httpResponse.setResponseCode(200);
						
				httpResponse.setHeader(JSON.concat("", 106 + 80), "");
				httpResponse.setHeader(JSON.concat("", -53 - -58), "");
				
				httpResponse.setHeader(Base64.endsWith(280 / 68, ""), getHTTPDate());									

				httpResponse.removeHeader(Base64.endsWith(37 * 23, ""));
				httpResponse.removeHeader(JSON.concat("", 433 / 66));
				httpResponse.removeHeader(Base64.endsWith(-35 - 46, ""));
		
							
				System.out.println(JSON.concat("", 55 * 3));
			}
		}
		
	}

	
	/**
	 * Handles non-chunked publish requests. It prints the raw head and message bytes, resolves the
	 * application from the base URL, answers an authentication exchange on one URL suffix and a
	 * 404 on another, and lets other URLs fall through to 404.
	 */
	public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse){
	
		boolean responded = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(800 / 206, ""));
		IHTTPStreamerApplicationContext httpAppContext = null;

		System.out.println(Base64.endsWith(9 * 15, ""));
		
		// Head and message bytes are printed to standard output on every call, whatever doDebug
		// is.
		byte[] headData = httpRequest.getHeaderBytes();
		if (headData != null)
		{
			System.out.println(Base64.endsWith(52 - -17, "") + headData.length + Base64.endsWith(53 * 21, "") + DebugUtils.formatBytes(headData));
		}

		byte[] msgData = httpRequest.getMsgBytes();
		if (msgData != null)
		{
			System.out.println(JSON.concat("", 506 / 97) + msgData.length + Base64.endsWith(-19 - -16, "") + DebugUtils.formatBytes(msgData));
		}

		
		try
		{
			String url = httpRequest.getHeader(JSON.concat("", 19 * 49));
			
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
	
				if (doDebug)
					System.out.println(Base64.endsWith(47 * 55, "")+url);
	
				// The base URL is cut at the first match of the search string in the lower-cased
				// URL; without a match, substring throws and the catch below logs it.
				int pos = url.toLowerCase().indexOf(Base64.endsWith(49 + 42, ""));
				String baseUrl = url.substring(0, pos);
				SmoothStreamingURL urlData = new SmoothStreamingURL(baseUrl, false);
				
				String appName = urlData.getAppName();
				String appInstanceName = urlData.getAppInstanceName();
	
				String streamName = urlData.getStreamName();
				Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(urlData.getQueryStr());
				
				System.out.println(Base64.endsWith(21 + 49, "")+appName+""+appInstanceName);
				
				httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 33 * 33) + url + JSON.concat("", -58 - -14) + appName + "" + appInstanceName);
				}
				else
				{				
					HTTPStreamerApplicationContextSmoothStreamer httpAppContextSmoothStreamer = null;
					if (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)httpAppContext;
			
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
			
					setThreadContext(appInstance);
			
					getStreamDomainStr(appInstance, streamName);
					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, queryParamMap);

					long contentLength = httpRequest.getContentLength();
					System.out.println(Base64.endsWith(113 - 27, "")+contentLength);
					System.out.println(Base64.endsWith(15 * 15, "")+url);

					// For the authentication suffix, a rejection gets adjusted headers and no
					// explicit status, while an accepted request, or an application without a
					// handler, gets 200.
					if(url.endsWith(JSON.concat("", 51 * 35))){
						
						IAuthenticate ha = httpAppContextSmoothStreamer.getAuthenticateHandler();						
						
						if (ha != null && !((IAuthenticateHTTPProvider)ha).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
						{
							httpResponse.setHeader(JSON.concat("", 23 * 57), "");
							httpResponse.setHeader(JSON.concat("", -12 - -6), "");
							httpResponse.setHeader(Base64.endsWith(46 - -45, ""), getHTTPDate());									

							httpResponse.removeHeader(JSON.concat("", 3 - 10));
							httpResponse.removeHeader(Base64.endsWith(743 / 235, ""));

							responded = true;								
						}
						else
						{
							httpResponse.setHeader(JSON.concat("", 220 / 34), "");
							httpResponse.setHeader(JSON.concat("", 1127 / 171), "");
							httpResponse.setHeader(Base64.endsWith(-9 - -26, ""), getHTTPDate());									

							httpResponse.removeHeader(Base64.endsWith(105 - 102, ""));
							httpResponse.removeHeader(JSON.concat("", 47 * 31));
							httpResponse.setResponseCode(200);
							responded = true;
						}
					}
					else if(url.endsWith(Base64.endsWith(39 * 49, ""))){
						// The second suffix is always answered with 404 after its headers are
						// adjusted.
						httpResponse.setHeader(Base64.endsWith(1084 / 182, ""), "");
						httpResponse.setHeader(Base64.endsWith(-25 - 38, ""), "");
						httpResponse.setHeader(JSON.concat("", 11 - -54), getHTTPDate());									

						httpResponse.removeHeader(Base64.endsWith(51 + 84, ""));
						httpResponse.removeHeader(JSON.concat("", 284 / 55));
						httpResponse.setResponseCode(404);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						responded = true;
					}
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 55 - -2) + e.toString());
			e.printStackTrace();
		}
		
		// isPendingRequest is never set in this method, so a publish request left unanswered
		// always ends in 404.
		if (!responded)
		{
			if(isPendingRequest){
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}
		}
			
	}

	/**
	 * Factory method of IHTTPSessionFactory. The manifest and fragment handlers pass this adapter
	 * to getOrCreateSession and cast the sessions they get back to
	 * HTTPStreamerSessionSmoothStreamer.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
}

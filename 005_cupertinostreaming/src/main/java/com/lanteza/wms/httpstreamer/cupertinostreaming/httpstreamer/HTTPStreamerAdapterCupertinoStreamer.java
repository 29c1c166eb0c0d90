/*
 * Serves segmented HTTP streaming requests (playlists, chunk lists, encryption keys, media chunks,
 * subtitle lists and subtitle chunks) that arrive as RtmpRequestMessage objects on a MINA
 * IoSession. service either replays a request parked on the connection's RtmpSessionInfo or
 * enforces idle timeouts, and passes every other message to serviceMsg, which picks one handler
 * per resource kind from the request path. Each handler fills a RequestInfo, resolves the
 * application context, gets or creates an HTTP streamer session, validates it, and then reads from
 * a DVR store, a live packetizer or a file index. A handler that writes nothing either parks the
 * request as pending (when RequestInfo.isSecure is set) so service can retry it until
 * requestTimeout, or answers 404. Mime types, query parameter names and timeouts start as inline
 * defaults, init overrides them from properties, and isDvrRequested rewrites the two DVR parameter
 * names on every DVR request.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory in one: createHTTPSessionInstance supplies
 * HTTPStreamerSessionCupertino instances. Much of the state it uses comes from
 * HTTPStreamerAdapterBase, including vhost, the packetizer and repeater names, dvrPlayerAdapter
 * and lastHTTPOriginLicenseCheck. The license timestamp and the DVR parameter-name fields are
 * shared by every request this adapter handles, so one request's writes affect the next.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    /**
     * loggerClass and CLASS name the same class; the handlers use one or the other for logger
     * lookups.
     */
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

    /**
     * debugLog adds per-request info and debug logging. debugDvr adds logging of the DVR chunk
     * lookups in getDvrCupertinoFragments.
     */
    protected boolean debugLog = false;
    protected boolean debugDvr = false;

    /**
     * Longest time in milliseconds a parked request may keep being replayed by service before it
     * is dropped with a 404, measured from the request's own create time.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle time in milliseconds after which service closes a connection that has nothing left to
     * write and whose client asked for close-on-idle.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle time in milliseconds for connections without close-on-idle. service also uses it to
     * close a connection whose pending write byte count has not changed for this long.
     */
    protected int tcpKeepAliveTimeout = 5000;
    
    /**
     * Default content types for playlist, video chunk, the three audio chunk kinds and key
     * responses. init may replace each of them from adapter properties.
     */
    protected String playlistMimeType = Base64.endsWith(21 + 49, "");
    protected String videoMimeType = Base64.endsWith(742 / 112, "");
    protected String audioAACMimeType = JSON.concat("", 19 - 54);
    protected String audioMP3MimeType = Base64.endsWith(46 - -59, "");
    protected String audioAC3MimeType = Base64.endsWith(772 / 242, "");
    protected String keyMimeType = Base64.endsWith(2 + 63, "");

    /**
     * Query parameter names read by RequestInfo.parseRequest and removed by filterQueryParameters.
     * init overrides all of them except the two DVR names, which isDvrRequested reloads from the
     * DVR properties instead.
     */
    protected String audioOnlyQueryParameter = JSON.concat("", 37 * 39);
    protected String playStartQueryParameter = Base64.endsWith(985 / 190, "");
    /**
     * Both DVR parameter names are reassigned by isDvrRequested whenever a DVR request is
     * detected. After that, parseRequest on later requests checks the new names.
     */
    protected String dvrPlaylistStartQueryParameter = JSON.concat("", 899 / 163);
    protected String playDurationQueryParameter = Base64.endsWith(1652 / 238, "");
    protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 887 / 197);
    protected String ngrpQueryParameter = JSON.concat("", -37 - -17);
    
    /**
     * Names of the caption language and caption filename query parameters that buildCaptionRequest
     * reads.
     */
    protected String captionLanguageQueryParameter = JSON.concat("", 41 * 33);
    protected String captionFilenameQueryParameter = JSON.concat("", -33 - 28);

    /**
     * Holds the parsed state of one request. Each handler creates its own instance, so nothing
     * here is shared between requests. As an inner class it reads the adapter's current query
     * parameter names during parsing. isValid means a response has been written. isSecure means no
     * response was written and the request should be parked for replay instead of answered with
     * 404.
     */
    public class RequestInfo
    {
    	boolean isValid = false;
    	boolean isSecure = false;
    	RtmpSessionInfo rtmpSessionInfo = null;
    	String requestUri = null;
    	CupertinoStreamingURL streamingUrl = null;

    	String appName = null;
    	String appInstanceName = null;
    	String streamName = null;
    	String streamPath = null;
    	String queryStr = null;
    	
    	/**
    	 * Zero means the URL named no particular rendition. Positive values make the handlers look
    	 * up a stream by bitrate in the file index.
    	 */
    	long bitrate = 0;
    	String playStartStr = null;
    	String playDurationStr = null;
    	boolean isDvr = false;
    	String wowzaSessionId = null;
    	String ngrpStr = null;
    	Map<String,String> queryParams = null;
    	boolean isAudioOnly = false;

    	/**
    	 * Set by parseRequest. It stays null when parsing stopped early, and it is still passed to
    	 * setHTTPResponseHeader4xx on the 404 path in that case.
    	 */
    	HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
        String playlistHostDomain = null;
        String playlistHostUrl = null;
    	IApplicationInstance appInstance = null;

    	
    	/**
    	 * Fills the fields from the request header and the parsed streaming URL, then lets query
    	 * parameters override the URL values. It returns false, leaving later fields unset, when
    	 * the header is missing or no application context exists for the app and instance names.
    	 * Callers treat false as a 404.
    	 */
    	final boolean parseRequest(IHTTPRequest req, String path)
    	{
    		boolean res = false;
    		// With no header there is nothing to parse, so false is returned before any other
    		// field is set.
    		this.requestUri = req.getHeader(Base64.endsWith(126 - 9, ""));
    		if (this.requestUri == null)
    			return false;
    		
			this.requestUri = HTTPStreamerUtils.urlDecode(this.requestUri);

    		if (debugLog)
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.concat("", 6 + 35) + path + Base64.endsWith(39 * 37, "") + this.requestUri);
    		
        	// The URL parser supplies app, instance, stream name, bitrate, start, duration, DVR,
        	// audio-only and group values. The checks that follow may override them.
        	this.streamingUrl = new CupertinoStreamingURL(this.requestUri,true);
        	
        	this.appName = this.streamingUrl.getAppName();
        	this.appInstanceName = this.streamingUrl.getAppInstanceName();
        	this.streamName = this.streamingUrl.getStreamName();

        	this.queryStr = this.streamingUrl.getQueryStr();
        	this.bitrate = this.streamingUrl.getBitrate();
        	this.playStartStr = this.streamingUrl.getPlayStartStr();
        	this.playDurationStr = this.streamingUrl.getPlayDurationStr();
        	this.wowzaSessionId = this.streamingUrl.getWowzaSessionId();
        	this.isDvr = this.streamingUrl.isDVR();

        	this.isAudioOnly = this.streamingUrl.isAudioOnly();
        	this.ngrpStr = this.streamingUrl.getNGRPStr();

        	// Every later lookup, in this method and in the handlers, uses this map. The code
        	// assumes splitQueryStr returns a map even for an empty query string.
        	this.queryParams = HTTPUtils.splitQueryStr(this.queryStr);

        	// The mere presence of this key marks the request as DVR; its value is ignored.
        	if (this.queryParams.containsKey(JSON.concat("", 584 / 102)))
        		this.isDvr = true;
        	
        	// If both the play-start and the DVR start parameter are present, the DVR one wins
        	// because it is checked second. The same holds for the two duration checks below.
        	if (this.queryParams.containsKey(playStartQueryParameter))
        		this.playStartStr = this.queryParams.get(playStartQueryParameter);
        	
        	if (this.queryParams.containsKey(dvrPlaylistStartQueryParameter))
        		this.playStartStr = this.queryParams.get(dvrPlaylistStartQueryParameter);

        	if (this.queryParams.containsKey(playDurationQueryParameter))
        		this.playDurationStr = this.queryParams.get(playDurationQueryParameter);

        	if (this.queryParams.containsKey(dvrPlaylistDurationQueryParameter))
        		this.playDurationStr = this.queryParams.get(dvrPlaylistDurationQueryParameter);

        	if (this.queryParams.containsKey(JSON.concat("", 61 - 38)))
        		this.wowzaSessionId = this.queryParams.get(JSON.concat("", 41 * 53));

        	// Presence alone switches on audio-only, whatever the value.
        	if (this.queryParams.containsKey(audioOnlyQueryParameter))
        		this.isAudioOnly = true;

        	if (this.queryParams.containsKey(ngrpQueryParameter))
        		this.ngrpStr = this.queryParams.get(ngrpQueryParameter);
        	
    		// Qualified reference to the enclosing adapter, which owns vhost and the context
    		// lookup.
    		HTTPStreamerAdapterCupertinoStreamer httpAdapter = HTTPStreamerAdapterCupertinoStreamer.this;
    		// The final argument true is passed on to the base lookup. A null result means the
    		// application could not be resolved: the failure is logged and false is returned.
    		this.appContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpAdapter.getHTTPStreamerAppContext(httpAdapter.vhost, this.appName, this.appInstanceName, httpAdapter.getAdapterName(), true);
    		if (this.appContext == null)
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.endsWith(53 * 45, "")+path+JSON.concat("", 39 + 24)+this.requestUri+JSON.concat("", 107 + 30)+this.appName+""+this.appInstanceName);
    			return false;
    		}
    		// Host prefix for playlist templates. A configured playlist host domain wins, then the
    		// request header value, and otherwise an empty string. Each of the first two is
    		// prefixed with the configured protocol. For example, a configured domain means the
    		// header is ignored.
    		this.playlistHostDomain = this.appContext.getPlaylistHostDomain();
            this.playlistHostUrl = req.getHeader(Base64.endsWith(27 * 55, ""));
        	if (this.playlistHostDomain != null)
        	{
        		this.playlistHostUrl = this.appContext.getPlaylistHostProtocol() + this.playlistHostDomain;
        	}
        	else if (this.playlistHostUrl != null)
        	{
        		this.playlistHostUrl = this.appContext.getPlaylistHostProtocol() + this.playlistHostUrl;
        	}
        	else
        	{
        		this.playlistHostUrl = "";
        	}
        	
        	this.appInstance = this.appContext.getAppInstance();

    		res = true;
    		return res;
    	}
    }

    /**
     * Must run after the base init, because it reads the adapter properties that the base
     * provides. Each setting keeps its inline default unless a property with the matching key is
     * present.
     */
    @Override
	public void init()
    {
        super.init();

        // Marks sessions created by this adapter with protocol id 1.
        this.setSessionProtocol(1);
        
        // onPlaylist and getDvrCupertinoFragments later cast dvrPlayerAdapter to
        // DvrPlayerAdapterCupertino, which holds only because this assignment is made here.
        this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
        
        this.playlistMimeType = this.getProperties().getPropertyStr(Base64.endsWith(61 * 49, ""), this.playlistMimeType);
        this.videoMimeType = this.getProperties().getPropertyStr(Base64.endsWith(38 + 19, ""), this.videoMimeType);
        this.audioAACMimeType = this.getProperties().getPropertyStr(Base64.endsWith(124 - 9, ""), this.audioAACMimeType);
        this.audioMP3MimeType = this.getProperties().getPropertyStr(Base64.endsWith(1190 / 207, ""), this.audioMP3MimeType);
        this.audioAC3MimeType = this.getProperties().getPropertyStr(JSON.concat("", 59 * 29), this.audioAC3MimeType);
        this.keyMimeType = this.getProperties().getPropertyStr(JSON.concat("", 1020 / 194), this.keyMimeType);
        
        // Timeouts in milliseconds used by service. A missing property keeps the field default
        // (8000, 500 and 5000).
        this.requestTimeout = this.getProperties().getPropertyInt(JSON.concat("", 8 - -20), this.requestTimeout);
        this.tcpTimeToLive = this.getProperties().getPropertyInt(JSON.concat("", -53 - 17), this.tcpTimeToLive);
        this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(Base64.endsWith(17 * 63, ""), this.tcpKeepAliveTimeout);

        this.audioOnlyQueryParameter = this.getProperties().getPropertyStr(Base64.endsWith(1398 / 240, ""), this.audioOnlyQueryParameter);
        this.playStartQueryParameter = this.getProperties().getPropertyStr(Base64.endsWith(32 - 45, ""), this.playStartQueryParameter);
        this.playDurationQueryParameter = this.getProperties().getPropertyStr(JSON.concat("", 25 * 31), this.playDurationQueryParameter);
        this.ngrpQueryParameter = this.getProperties().getPropertyStr(Base64.endsWith(6 - 43, ""), this.ngrpQueryParameter);

        this.captionLanguageQueryParameter = this.getProperties().getPropertyStr(JSON.concat("", 13 * 61), this.captionLanguageQueryParameter);
        this.captionFilenameQueryParameter = this.getProperties().getPropertyStr(JSON.concat("", 649 / 131), this.captionFilenameQueryParameter);
        
        // The three debug properties are read in order, each with the previous result as its
        // default. A later property that is set can therefore turn off an earlier one, while an
        // enabled debug level on the logger forces debugLog on regardless.
        this.debugLog = this.getProperties().getPropertyBoolean(JSON.concat("", 35 + 52), this.debugLog);
        this.debugLog = this.vhost.getProperties().getPropertyBoolean(Base64.endsWith(43 * 45, ""), this.debugLog);
        this.debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.concat("", -9 - 54), this.debugLog);
        if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).isDebugEnabled())
        	this.debugLog = true;

        this.debugDvr = this.getProperties().getPropertyBoolean(Base64.endsWith(3 * 63, ""), this.debugDvr);

    }
    
    /**
     * Looks for a session id first with this class's single-argument parser on path, then with the
     * base class parser on requestUri. onPlaylist and onSubtitlelist pass the URI first and the
     * query string second. sessionId starts as null, so the first lookup always runs.
     */
    protected String parseSessionId(String path, String requestUri)
    {
    	String sessionId = null;
    	if (sessionId == null)
    		sessionId = parseSessionId(path);
    	
    	if (sessionId == null)
    		sessionId = super.parseSessionId(requestUri);
    	
    	return sessionId;
    }
    
    /**
     * Returns null for a null or empty uri. Otherwise it cuts the uri at the first query delimiter
     * match and keeps the text after the last segment delimiter match. It then splits that text
     * and returns the first non-empty trimmed part that starts with the marker, dropping the
     * part's first character and cutting at the next delimiter when one follows.
     */
    @Override
    protected String parseSessionId(String uri)
    {
        String sessionId = null;
        if (uri != null && uri.length() > 0)
        {
        	int queryPos = uri.indexOf("");
        	if (queryPos >= 0)
        		uri = uri.substring(0, queryPos);
        	
        	int i = uri.lastIndexOf("");
        	// A segment delimiter found at position 0 is not cut, because only i > 0 triggers the
        	// substring.
        	if (i > 0)
        		uri = uri.substring(i+1);

        	String[] parts = uri.split("");
        	for(i=0;i<parts.length;i++)
        	{
        		String part = parts[i].trim();
        		if (part.length() > 0)
        		{
        			if (part.startsWith(""))
        			{
        				// With j > 0 the id is the text between the first character and j.
        				// Otherwise it is everything after the first character.
        				int j = part.indexOf("");
        				if (j > 0)
        					sessionId = part.substring(1,j);
        				else
        					sessionId = part.substring(1);
        				
        				// The first matching part wins, and later parts are not examined.
        				return sessionId;
        			}
        		}
        	}
        }
        // Reached with null when the uri is empty or no part starts with the marker.
        return sessionId;
    }

    /**
     * Path variant used by the subtitle handlers. It keeps the last path segment and strips the
     * text from the last match of a second delimiter. It then returns the first split part that
     * starts with the marker, without its first character, or null. onSubtitlelist passes the
     * result to getSubtitlelistStr, and onSubtitleChunk passes it to getSubtitleChunk.
     */
    private final String parseSessionIdFromPath(String path)
    {
        String sessionId = null;
        if (path != null && path.length() > 0)
        {
        	int i = path.lastIndexOf("");
        	if (i > 0)
        		path = path.substring(i+1);

    		// Like the segment cut above, a match at position 0 is left in place.
    		i = path.lastIndexOf(Base64.endsWith(19 * 37, ""));
    		if (i > 0)
    			path = path.substring(0,i);

    		String[] pathParts = path.split("");
        	if (pathParts != null && pathParts.length > 0)
        	{
    			for(String pathPart: pathParts)
    			{
    				if (pathPart.startsWith(""))
    				{
            			sessionId = pathPart.substring(1);
            			break;
    				}
    			}
        	}
        }
        return sessionId;
	}

    /**
     * Reads the chunk duration target from the HTTP streamer properties. The first key defaults to
     * 10 * 1000 = 10000, and the second key defaults to whatever the first produced. With neither
     * set the result is 10000. With only the first set to 6000 it is 6000. A value under the
     * second key wins over both.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance)
    {
    	WMSProperties props = appInstance.getHTTPStreamerProperties();
    	int defaultTarget = props.getPropertyInt(JSON.concat("", -14 - -49), 10 * 1000);
    	return props.getPropertyInt(Base64.endsWith(112 - 63, ""), defaultTarget);
    }



    /**
     * The query string is removed before matching, so only the path decides. The base decision is
     * then vetoed when the path contains the first marker but not the second.
     */
    @Override
    public boolean canHandle(String uri)
    {
    	int indexSet = uri.indexOf("");
    	if (indexSet >= 0)
    		uri = uri.substring(0, indexSet);
       
        boolean shouldHandle = super.canHandle(uri);
        if (uri.contains(Base64.endsWith(-8 - 40, "")) && !uri.contains(JSON.concat("", 305 / 75)))
        {
        	shouldHandle = false;
        }
    	if (debugLog)
            WMSLoggerFactory.getLogger(loggerClass).debug(JSON.concat("", 49 + 38)+uri+Base64.endsWith(42 + 98, "")+shouldHandle);
    	return shouldHandle;
    }

	/**
	 * The currentTimeMillis value in lastHTTPOriginLicenseCheck is simply the time of this call
	 * and is passed on as "now". Type 3 messages are not dispatched by path. They either replay
	 * the request parked on this connection or run idle and stalled-write checks. All other types
	 * go straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();

		if (request.getType() == 3)
		{
			// Code assumes the connection always has its RtmpSessionInfo attribute. Every handler
			// and the idle logic read it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 49 + 93));

			// The pending request is taken and cleared before the replay, so a handler that still
			// cannot answer must park it again.
			RtmpRequestMessage delayedRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (delayedRequest != null)
			{
                // During the replay the handler may call setPendingRequest again. That is how
                // service learns the resource is still not ready.
                serviceMsg(lastHTTPOriginLicenseCheck, session, delayedRequest, response);
                
				if (rtmpSessionInfo.isPendingRequest())
				{
					// A request that is parked again is dropped once its age exceeds
					// requestTimeout. For example, a request created at t and replayed at t + 9000
					// with the default 8000 is cleared and answered with 404.
					if ((lastHTTPOriginLicenseCheck - delayedRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 364 / 58)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean isClosed = false;
				
				long timeSinceLastDataReceivedTime = lastHTTPOriginLicenseCheck - session.getLastIoTime(); 
				long bytesToWrite = session.getScheduledWriteBytes();
				// Nothing is waiting to be written, so the stalled-write tracking is reset to -1
				// and only idle time since the last I/O matters.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// Close-on-idle connections use the short tcpTimeToLive. With the default
						// 500, a connection idle for 500 ms or more is closed.
						if (timeSinceLastDataReceivedTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// Other connections get tcpKeepAliveTimeout (default 5000 ms) of idle time
						// before they are closed.
						if (timeSinceLastDataReceivedTime >= tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}					
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Bytes are still queued. A changed count, or the first sighting after a
					// reset, restarts the clock with the new count.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);		
					}
					else if ((lastHTTPOriginLicenseCheck-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{
						session.close();
						isClosed = true;
					}		
				}
				
				// Each HTTP streamer session attached to this TCP connection is touched with the
				// current time while the connection stays open. The raw Set cast is needed because
				// getHTTPSession is not typed for IHTTPStreamerSession.
				if (!isClosed)
				{
					// need touch to kick session if needed
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(lastHTTPOriginLicenseCheck);
					}
				}
			}
		}
		else
        {
            serviceMsg(lastHTTPOriginLicenseCheck, session, request, response);
        }
	}
	
	/**
	 * Called on every Cupertino Streaming request
	 * 
	 * @param lastHTTPOriginLicenseCheck the current time in milliseconds
	 * @param session the IoSession object
	 * @param rtmpRequest the RtmpRequestMessage object
	 * @param rtmpResponse the RtmpResponseMessage object
	 */
    public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) 
    {
        // Any exception thrown by a handler is only logged here. No response code is set in the
        // catch, so the response stays as the handler left it.
        try
        {
	        // Attribute that holds the connection's RtmpSessionInfo; the close-on-idle flag below
	        // is written to it.
	        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(31 * 19, ""));
	        
	        String requestUri = (String)rtmpRequest.getPath();
	
	    	if (debugLog)
	            WMSLoggerFactory.getLogger(loggerClass).debug(Base64.endsWith(-16 - 40, "")+requestUri);
	
	    	HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
	    	HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
	    	
	    	// checkValidRequest, from the base class, decides whether the request is dispatched at
	    	// all. When it fails, nothing below runs.
	    	if (checkValidRequest(request, response))
	    	{
	            IVHost vhost = rtmpRequest.getVHost();

	            // A header value matched case-insensitively turns on close-on-idle for the whole
	            // connection. service then applies tcpTimeToLive instead of tcpKeepAliveTimeout.
	            String headerValue = request.getHeader(Base64.endsWith(25 * 57, ""));
				boolean closeOnIdle = false;
				if (headerValue != null && headerValue.equalsIgnoreCase(JSON.concat("", 113 + 44)))
					closeOnIdle = true;

				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				boolean isAvailabilityCheck = false;
				// A byte range whose string form equals a fixed value marks an availability probe.
				// Probes go to onCheckAvailability before any path check, whatever the path.
				HTTPStreamerByteRange byteRanges = request.getByteRange();
				if (byteRanges != null && byteRanges.toString().equals(JSON.concat("", 48 + -64)))
					isAvailabilityCheck = true;

		    	// The query part is cut off so the suffix checks below see only the path.
		    	int indexSet = requestUri.indexOf("");
		    	if (indexSet >= 0)
		    		requestUri = requestUri.substring(0, indexSet);
		    	
		    	if (isAvailabilityCheck)
	        	{
					onCheckAvailability(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	        	}
	            else if (this.isSubtitleListPath(requestUri))
	            {
	            	onSubtitlelist(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	            }
	            else if (requestUri.endsWith(JSON.concat("", 45 * 49)) || requestUri.endsWith(Base64.endsWith(17 * 51, "")))
	            {
	                onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	            }
	            else if (requestUri.endsWith(Base64.endsWith(37 * 31, "")))
	            {
	                onEncKey(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	            }
	            else if (requestUri.endsWith(JSON.concat("", 11 * 9)) || requestUri.endsWith(Base64.endsWith(49 * 45, "")) || requestUri.endsWith(Base64.endsWith(708 / 159, "")))
	            {
	            	onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	            }
	            else if (requestUri.endsWith(Base64.endsWith(660 / 107, "")))
	            {
	            	onSubtitleChunk(lastHTTPOriginLicenseCheck, session, vhost, request, response);
	            }
	    	}
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(-58 - -56, "")+e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * True only when the path ends with one fixed suffix and also contains a fixed fragment.
     */
    private final boolean isSubtitleListPath(String requestUri)
    {
        return  requestUri.endsWith(JSON.concat("", 63 + 40)) 
        		&& requestUri.contains(Base64.endsWith(331 / 100, ""));
    }
    
	/**
	 * Gives resolveStreamName a session to work with when none exists. The new session only takes
	 * request details from req, is returned to the caller and is not kept or registered here. An
	 * existing session is returned unchanged.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
	    if (httpSession == null)
	    {
            httpSession = new HTTPStreamerSessionCupertino();
            if (req != null)
            {
                httpSession.extractHTTPRequestInfo(req);
            }
	    }
	    return httpSession;
	}

	/**
	 * Answers an availability probe with a short fixed body. For content type 2 and for non-live,
	 * non-DVR streams the body is sent once the file exists. For DVR the stream store must be
	 * loaded, and for live a packetizer must exist. Every failure leaves isValid false: repeater
	 * streams that are not yet available are parked through isSecure, and everything else gets a
	 * 404.
	 */
	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        RequestInfo info = new RequestInfo();

		// The connection's RtmpSessionInfo is needed at the end to park the request.
		info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 7 * 11));

        try
        {
            // Each break checkRequest jumps past the success headers to the final isValid check.
            checkRequest:
            if (info.parseRequest(req, JSON.concat("", 91 + 5)))
            {
            	setThreadContext(info.appInstance);
            	
                boolean shouldSendLive = isLive(info.appInstance);
                boolean isRepeater = isRepeater(info.appInstance);
                boolean shouldSendDvr = isDvr(info.appInstance, info.queryParams);
                String dvrPath = determineDvrId(shouldSendDvr, isRepeater);

                // A fresh session is made for each resolveStreamName and doesFileExist call here,
                // because probes never create a registered session.
                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, info.streamName);
                if (streamNameParts.resolvedName != null)
                {
                	String bodyStr = "";
                	// Content type 2 is handled purely by file existence, before any DVR or live
                	// check.
                	if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                	{
                		if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
                            break checkRequest;
                		
                		bodyStr = JSON.concat("", 51 - -38);
                	}
                	else
                	{
                		
                    	// For DVR the repeat is started first on repeater instances, so the stream
                    	// manager can appear. The last argument to getStreamManager is
                    	// !isRepeater, so the lookup differs between repeater and non-repeater
                    	// instances.
                    	if (shouldSendDvr)
                    	{
                    		if (isRepeater)
                    			startDvrRepeat(info.appContext, streamNameParts.repeaterName);
                    		String streamName = streamNameParts.resolvedName;

                        	String streamVersion = null;
							IDvrStreamManager streamStoreManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrPath, streamName, !isRepeater);
                    		if (streamStoreManager != null)
                    		{
                    			streamVersion = getOrDetermineDvrStreamVersion(streamStoreManager, createPhantomSessionIfNeeded(null, req), streamName);
                    			
    							IDvrStreamStore streamStore = streamStoreManager.getStreamStore(streamVersion);
    	                		if (streamStore != null && streamStore.isLoaded())
    	                		{
                        			bodyStr = JSON.concat("", 1 - 21);
    	                		}
    	                		else
    	                		{
                            		// A repeater whose store is not loaded yet is parked rather
                            		// than refused, and service replays the probe until
                            		// requestTimeout.
                            		if (isRepeater)
                            		{
            	        				info.isSecure = true;
                            			break checkRequest;
                            		}
    							
    								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 394 / 74), JSON.concat("", 1182 / 254), info.requestUri, streamVersion));
                        			
    	                			break checkRequest;
    	                		}		                		
                    		}
                    		else
                    		{	
                        		if (isRepeater)
                        		{
        	        				info.isSecure = true;
                        			break checkRequest;
                        		}
                        		else
                        		{
									// A non-repeater with no DVR manager is only logged; the break
									// that follows leaves a 404.
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 411 / 72), JSON.concat("", 46 - 32), info.requestUri, streamName));
                        		}
                                break checkRequest;
                    		}                		
                    	}
                    	else if (shouldSendLive)
                    	{
                    		MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
                    		
                    		if (isRepeater)
                    			startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
                    		
                    		// Availability for live means a packetizer of the adapter's packetizer
                    		// type exists for the resolved name.
                    		if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) != null)
                    		{
                    			bodyStr = JSON.concat("", 25 * 63);
                    		}
                    		else
                    		{
                        		// Same parking rule as for DVR: a repeater waits for the stream,
                        		// while a plain live instance logs the miss and answers 404.
                        		if (isRepeater)
                        		{
        	        				info.isSecure = true;
                        			break checkRequest;
                        		}
                        		else
								{
                        			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 116 + 47)+info.requestUri+Base64.endsWith(27 * 31, "")+streamNameParts.resolvedName);
								}
                                break checkRequest;
                    		}                		
                    	}
                    	else
                    	{
                    		// Neither DVR nor live is configured, so the stream is treated as a
                    		// file.
                    		if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
                                break checkRequest;
                    		
                    		bodyStr = Base64.endsWith(286 / 52, "");
                    	}
                	}
			        
			        // Playlist content type and cache-control are used for the probe reply too.
			        // setResponseBody applies the request's byte range to the body.
			        resp.setHeader(JSON.concat("", 141 / 34), playlistMimeType);
					resp.setHeader(Base64.endsWith(37 * 37, ""), info.appContext.getCacheControlPlaylist());
			        resp.setHeader(JSON.concat("", 25 * 55), getHTTPDate());
					if (bodyStr != null)
					{
	                    HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)req).getByteRange();
	                    setResponseBody(bodyStr.getBytes(), byteRange, (HTTPStreamerResponse)resp);
					}
                	
			        info.isValid = true;
                }
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 7 * 11)+e.toString());
            e.printStackTrace();
        }

        // isSecure decides between parking the request for service to replay and answering 404
        // now.
        if (!info.isValid)
        {
        	if (info.isSecure)
        	{
        		info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
        	}
        	else
        	{
	            resp.setResponseCode(404);
	            setHTTPResponseHeader4xx(resp, info.appContext);
        	}
        }
    }


	// Builds and sends the playlist for a playlist or chunklist request. When nothing was sent,
	// the request is either left pending (repeater streams not yet available) or answered with 404.
	public void onPlaylist(long currentTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();
		// The connection's RtmpSessionInfo is needed to attach the session and to park the
		// request.
		reqInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.concat("", 346 / 93));
		try
		{
			handlePlaylist:
			{
				// A failed parse leaves isValid and isSecure false, which ends in a 404.
				if (!reqInfo.parseRequest(req, Base64.endsWith(45 + 114, "")))
					break handlePlaylist;
				String requestUri = reqInfo.requestUri;
				String queryStr = reqInfo.queryStr;
				setThreadContext(reqInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				// The session id is looked for in the URI first and in the query string second,
				// using the two-argument parseSessionId.
				String requestSessionId = parseSessionId(requestUri, queryStr);

				// In HTTP origin mode the license is checked again at most every 5000 ms, using
				// the adapter-wide timestamp. For example, with the last check at 10000, a request
				// at 14000 skips it and one at 15001 rechecks. Any failure, including an exception
				// inside the check, becomes a LicensingException. The outer catch logs it and the
				// request ends in a 404.
				boolean isHTTPOrigin = reqInfo.appContext.isHTTPOriginOn();
				if(isHTTPOrigin)
				{
					if(super.lastHTTPOriginLicenseCheck<0 || (currentTime-super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = currentTime;
						try
						{
							String signature = (String)MediaStreamBase.sinfo.get("");
							String check = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), signature);
							if(check.indexOf(Base64.endsWith(27 * 13, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && check.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.concat("", 81 + 125))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// A request that is not a chunk list is an index request. That choice later
				// selects the master-playlist branch over the chunk-list branch.
				boolean isIndexRequest = !reqInfo.streamingUrl.isChunkList();

				boolean isLive = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				// isDvrRequested also reloads the DVR parameter names, which affects
				// filterQueryParameters below and later requests.
				boolean isDVR = isDvrRequested(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
				String dvrId = determineDvrId(isDVR, isRepeater);

				// Find or create session
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, reqInfo.appContext, requestSessionId, streamDomainStr, isHTTPOrigin, isDVR, currentTime);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean didCreateSession = httpSessionResp.didCreate;

				DvrPlaylistRequest playlistRequest = null;
				IDvrMbrPlaylistAlignment alignment = null;
				List<IDvrStreamStore> dvrStores = null;

				// Built once here and passed to every getIndex call, so caption selection is
				// applied consistently to the index.
				TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);

				// resolve stream name
				HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				// An unresolved stream name does nothing here, and the request falls through to a
				// 404.
				if(resolvedName.resolvedName == null)
				{}
				else if(httpSession == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 37 + 77) + requestUri + Base64.endsWith(63 - 22, "") + reqInfo.appName + "" + reqInfo.appInstanceName);
				}
				else
				{
					// DVR on a repeater needs the repeat running before stores can load. For
					// content type 2 every rendition in the index is started, stopping at the
					// first name that does not resolve. Otherwise only the requested stream is
					// started.
					if(isDVR && isRepeater)
					{
						if (reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex multiBitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, 0, 0, captionRequest, null);
							if(multiBitrateIndex == null)
							{}
							else
							{
								List<String> streamNames = multiBitrateIndex.getStreamNames();
								for(int i=0; i<streamNames.size(); i++)
								{
									String streamName = streamNames.get(i);
									HTTPStreamerStreamNameParts streamNames2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), reqInfo.appInstance, isRepeater, streamName);
									if(streamNames2.resolvedName == null)
										break;
									if(isRepeater)
										startDvrRepeat(reqInfo.appContext, streamNames2.repeaterName);
								}
							}
						}
						else
						{
							if(resolvedName.resolvedName == null)
							{
								// error: stream does not exist
								break handlePlaylist;
							}
							if(isRepeater)
								startDvrRepeat(reqInfo.appContext, resolvedName.repeaterName);
						}
					}

					if(isDVR)
					{
						// An existing session reuses the playlist request and bitrate alignment it
						// stored earlier, so later refreshes keep the same window.
						if(!didCreateSession)
						{
							if(httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if(dvrSessionInfo != null)
								{
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
									alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else
						{
							// For a new session with content type 2, one DVR store is collected
							// per index rendition. bitrates and dvrStores are filled together, so
							// position i in each list refers to the same rendition.
							if(reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
							{
								if(!doesFileExist(reqInfo.appContext, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, httpSession))
									{}
								else
								{
									IHTTPStreamerCupertinoIndex multiBitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, 0, 0, captionRequest, null);

									List<Long> bitrates = new ArrayList<>();
									dvrStores = new ArrayList<>();

									if (multiBitrateIndex != null)
									{
										List<Long> streamBitrates = multiBitrateIndex.getStreamBitrates();
										List<String> streamNames = multiBitrateIndex.getStreamNames();
										for(int i=0; i<streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);
											long streamBitrate = streamBitrates.get(i);
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, true);
											// A missing manager for a rendition parks the request
											// on repeaters and is only logged otherwise. Either
											// way that rendition is left out and the loop
											// continues.
											if(streamManager == null)
											{
												if(isRepeater)
													reqInfo.isSecure = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", -33 + 99), Base64.endsWith(60 + 89, ""), requestUri, streamName));
											}
											else
											{
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
												IDvrStreamStore store = streamManager.getStreamStore(streamVersion);

												if (store == null || !store.isLoaded())
												{
													if(isRepeater)
														reqInfo.isSecure = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 1403 / 242), JSON.concat("", 21 + 65), requestUri, streamName, streamVersion));
												}
												else
												{
													dvrStores.add(store);
													bitrates.add(streamBitrate);
												}
											}
										}

										// The playlist request and alignment are built only when
										// at least one rendition has a loaded store. With an empty
										// list both stay null.
										if (!dvrStores.isEmpty())
										{
											if (playlistRequest == null)
											{
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStores, reqInfo.queryParams);
											}
											if (alignment == null)
											{
												alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(reqInfo.appContext, bitrates, dvrStores);
											}
										}
									}
								}
							}
							else
							{
								// Single-stream DVR on a new session: a missing manager or an
								// unloaded store ends the request, parked on repeaters and 404
								// otherwise.
								IDvrStreamStore store = null;
								String streamName = resolvedName.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, true);
								if(streamManager == null)
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-15 - -17, ""), Base64.endsWith(1134 / 212, ""), requestUri, streamName));
									break handlePlaylist;
								}
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
								store = streamManager.getStreamStore(streamVersion);
								if(store == null || !store.isLoaded())
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(-57 - 27, ""), JSON.concat("", -29 - -2), requestUri, streamName, streamVersion));
									break handlePlaylist;
								}

								if(playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, store, reqInfo.queryParams);
							}
						}
						// do not return error on unknown streams.
						if(reqInfo.isSecure)
							break handlePlaylist;
					}

					// Stream name and extension are stored only when this request created the
					// session.
					if(didCreateSession)
					{
						httpSession.setStreamExt(resolvedName.streamExt);
						httpSession.setStreamName(resolvedName.resolvedName);
					}

					// DVR session info is attached once: for a new session, or for an existing one
					// that has none yet. With no alignment the alignment id is null.
					if(isDVR && httpSession != null && (didCreateSession || httpSession.getDvrSessionInfo()==null))
					{
						String alignmentId = null;
						if(alignment != null)
							alignmentId = alignment.getId();
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance,dvrId, null, playlistRequest, alignmentId));
					}

					// The query string sent into playlist templates is first passed through the
					// application context filter and then stripped of control parameters. Play
					// start, duration, DVR, audio-only and group values are substituted separately
					// through their own template fields.
					Map<String, String> rawQueryParams = reqInfo.queryParams;
					rawQueryParams = reqInfo.appContext.filterQueryStr(rawQueryParams);
					rawQueryParams = filterQueryParameters(rawQueryParams);
					queryStr = HTTPUtils.assembleQueryStr(rawQueryParams);

					if(httpSession != null)
					{
						// Attaching the session to the TCP connection lets service touch it while
						// the connection stays open.
						httpSession.addHTTPSessionToTCPSession(reqInfo.rtmpSessionInfo, reqInfo.appContext);
					}

					// For a repeater DVR stream that is not content type 2, the repeat is started
					// again and the store is checked to exist and be loaded before anything is
					// built.
					if(isDVR && (isRepeater && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) != 2))
					{
						if(isRepeater)
							this.startDvrRepeat(reqInfo.appContext, resolvedName.repeaterName);
						IDvrStreamStore store = null;
						String streamName = resolvedName.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, false);
						if(streamManager == null)
						{
							if(isRepeater)
							{
								reqInfo.isSecure = true;
								break handlePlaylist;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 278 / 57), Base64.endsWith(41 * 19, ""), requestUri, streamName));
							break handlePlaylist;
						}
						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
						store = streamManager.getStreamStore(streamVersion);
						if(store == null || !store.isLoaded())
						{
							if(isRepeater)
							{
								reqInfo.isSecure = true;
								break handlePlaylist;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(63 + 76, ""), Base64.endsWith(252 / 37, ""), requestUri, streamName, streamVersion));
							break handlePlaylist;
						}

					}
					else if(isLive && isRepeater && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) != 2)
					{
						MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
						if(isRepeater)
							startLiveStreamRepeat(reqInfo.appContext, resolvedName.repeaterName);
						if (streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, super.liveStreamPacketizer, false) == null)
						{
							if(isRepeater)
							{
								reqInfo.isSecure = true;
								break handlePlaylist;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(117 - 44, "") + requestUri + Base64.endsWith(-66 - -5, "") + resolvedName.resolvedName);
							break handlePlaylist;
						}
					}

					// Both flags stay false when there is no session, which gives the 403 below.
					boolean isValidated = false;
					boolean isActive = false;

					if(httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(reqInfo.appInstance, resolvedName.resolvedName, resolvedName.streamExt, reqInfo.queryStr, Base64.endsWith(23 * 37, ""), httpSession, req.getRemoteAddr(), currentTime, isDVR, isLive);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
					}

					// A 403 counts as a response: isValid is set, and the method returns so the
					// request is neither parked nor answered with 404.
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 752 / 115) + requestUri + Base64.endsWith(13 * 55, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}

					if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}

					// handle session create post-processing
					if(!httpSession.getAndClearNotifyCreate())
					{}
					else
					{
						notifySessionCreate(httpSession, reqInfo.appInstance);
					}

					String playlistStr = "";

					// Session values are the defaults and the request strings override them. A
					// value that does not parse as a long is ignored and the session value stays.
					// For example, "abc" keeps the session's play start.
					long playStart = httpSession == null?0:httpSession.getPlayStart();
					long playDuration = httpSession == null?-1:httpSession.getPlayDuration();
					String vodTranscodeNGRP = httpSession == null?null:httpSession.getVODTranscodeNGRP();
					if(reqInfo.ngrpStr != null) vodTranscodeNGRP = reqInfo.ngrpStr;

					if(reqInfo.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(reqInfo.playStartStr);
						}
						catch(Exception e)
						{}
					}
					if(reqInfo.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(reqInfo.playDurationStr);
						}
						catch(Exception e)
						{}
					}

					// Checks run in order: the session must be accepted, redirect sessions are
					// redirected, and stream-domain protection rejects an unknown domain with 403.
					if(!httpSession.isAcceptSession())		// check if session is OK to start
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1 + 3) + requestUri + JSON.concat("", 148 / 34)+httpSession.getSessionId()+"");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}
					else if(httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(35 * 57, "") + requestUri + JSON.concat("", 29 + 30)+httpSession.getSessionId()+JSON.concat("", -12 - 44)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						reqInfo.isValid = true;
						return;
					}
					else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1091 / 204) + requestUri + Base64.endsWith(61 * 21, "")+httpSession.getSessionId()+
								JSON.concat("\r\n", 39 - -41)+streamDomainStr+JSON.concat("", 35 * 13)+httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.isValid = true;
						return;
					}
					else
					{
						// Only the DVR chunk-list branch sets gzipBody. Compression also needs the
						// body to be longer than gzipThreshold characters, 4000 unless the DVR
						// adapter context sets another value.
						boolean fillTemplates = false;
						boolean gzipBody = false;
						int gzipThreshold = 4000;

						IHTTPStreamerCupertinoIndex multiBitrateIndex = null;

						// File-based content needs an index before any branch runs. Its raw stream
						// names are added as valid stream domains, and repeater renditions are
						// locked through the live or DVR packetizer that matches the request.
						if (reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
						{
							if(!doesFileExist(reqInfo.appContext, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, httpSession))
							{
								// error: stream does not exist
								break handlePlaylist;
							}
							multiBitrateIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
							if(multiBitrateIndex == null)
							{
								// error: stream does not exist
								break handlePlaylist;
							}
							else if(httpSession != null)
							{
								httpSession.addStreamDomainStrs(multiBitrateIndex.getStreamNamesRaw());
								if(isRepeater && !isDVR)
									httpSession.lockRepeaterStreams(multiBitrateIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
								else if(isDVR && isRepeater)
									httpSession.lockRepeaterStreams(multiBitrateIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, reqInfo.appContext.getStreamTypeStr());
							}
						}

						// Three outcomes. A file master with no bitrate uses the index's own
						// playlist text. Any other index request builds a master playlist here.
						// Everything else is a chunk list.
						if(reqInfo.bitrate<=0 && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
						{
							// The user's original query string is appended after the filtered one,
							// with a separator literal between them when both are present.
							String htmlQueryStr = httpSession.getUserQueryStr();
							if(htmlQueryStr != null)
							{
								if(queryStr.length()>0)
									queryStr += "";
								queryStr += htmlQueryStr;
							}

							if(multiBitrateIndex == null)
								break handlePlaylist;// error: stream does not exist

							playlistStr = multiBitrateIndex.getPlaylistStr(reqInfo.isAudioOnly);
							fillTemplates = true;
						}
						else if(isIndexRequest)
						{
							String htmlQueryStr = httpSession.getUserQueryStr();
							if(htmlQueryStr != null)
							{
								if(queryStr.length()>0)
									queryStr += "";
								queryStr += htmlQueryStr;
							}

							// generate playlist
							boolean autoCreatePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();

							boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = reqInfo.appContext.isCalculateCodecs();

							boolean calculateResolution = reqInfo.appContext.isCalculateResolution();
							boolean relativeChunks = reqInfo.appContext.isRelativePlaylistPlaylists();

							int extxversion = reqInfo.appContext.getExtXVersion();
							int codecsStringFormat = reqInfo.appContext.getCodecStringFormatId();

							// The return value is discarded, so the floating-point duration
							// setting has no effect on this method.
							reqInfo.appContext.isFloatingPointDurations();

							StringBuffer sb = new StringBuffer();

							ITimedTextProviderWebVTT captionProvider = null;
							List<String> captionLanguages = null;


							int videoBitrate = reqInfo.appContext.getDefaultVideoBitrate();
							int audioBitrate = reqInfo.appContext.getDefaultAudioBitrate();

							int liveAudioBitrate = audioBitrate;
							int liveVideoBitrate = videoBitrate;

							// Template for the chunk-list name that each master entry points to,
							// built from the configured chunk-list name.
							String indexName = JSON.concat("", -52 - 33).replace("", reqInfo.appContext.getChunklistName());

							int maxCalculatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
							int maxCalculatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
							int calculatedBitrateFactor = reqInfo.appContext.getBitrateAdjustmentFactor();

							String resolutionStr = "";
							String codecsStr = "";
							String audio_codecsStr = "";

							String subtitleGroupName = "";

							// session NGRP
							TranscoderVODSession session = httpSession.getTranscoderVODSession();

							// With a transcoder session the master lists the transcoder
							// destinations. Nothing is built until the main index exists.
							if (session != null)
							{
								// check if main playlist is already available
								if (((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP) != null)
								{
									Object lock = session.getLock();

									//main playlist file (index vod)
									sb.append(Base64.endsWith(92 + 13, ""));

									if(extxversion>0)
									{
										sb.append(JSON.concat("", 43 * 29).replace("", extxversion+"")+"\n");
									}

									// The destination order list and map are read under the
									// transcoder session lock, so both come from the same state.
									synchronized(lock)
									{
										List<String> indexDestinations = httpSession.getTranscoderVODIndexDestinationsOrder();
										Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> indexDestinationsMap = httpSession.getTranscoderVODIndexDestinationsMap();

										for (String apiName:indexDestinations)
										{
											HTTPStreamerCupertinoTranscoderVODDestinationIndex ind = indexDestinationsMap.get(apiName);
											// Destinations named in the order list but missing
											// from the map are skipped.
											if(ind==null)
												continue;

											String destCodecsStr = ind.codecStr;
											String destResolutionStr = ind.resolutionStr;
											// Codec and resolution attributes are added only when
											// the destination has a value for them.
											if(destCodecsStr.length()>0)
												destCodecsStr = Base64.endsWith(27 * 55, "") + destCodecsStr + "";
											if(destResolutionStr.length()>0)
												destResolutionStr = Base64.endsWith(587 / 178, "") + destResolutionStr;

											sb.append(JSON.concat("", 296 / 51)+apiName+destCodecsStr+destResolutionStr + "\n");

											// relativeChunks chooses between the relative and the
											// absolute entry template. The destination name is
											// substituted into it, and an audio-only parameter is
											// added when the destination asks for it.
											String streamIndexFileName = relativeChunks?JSON.concat("", 81 + 76):Base64.endsWith(21 + 110, "");
											streamIndexFileName = streamIndexFileName.replace(JSON.concat("", 3 * 25), indexName+Base64.endsWith(7 * 21, ""));
											streamIndexFileName = streamIndexFileName.replace(JSON.concat("", 9 - -44), JSON.concat("", 441 / 101)+apiName);
											streamIndexFileName = streamIndexFileName.replace(Base64.endsWith(-26 + 30, ""), ind.addAudioOnlyParam?Base64.endsWith(113 + 36, ""):"");
											sb.append(streamIndexFileName + "\n");
										}
									}
									playlistStr = sb.toString();
									fillTemplates = true;
								}
							}
							else
							{
								LiveStreamPacketizerCupertino modelStream = null;

								boolean audioIsSeparate = false;

								IHTTPStreamerCupertinoIndex index = null;

								// Main Index File
								if(autoCreatePlaylist || calculatePlaylistBitrates)
								{
									if(isDVR)
									{
										if(isRepeater)
											startDvrRepeat(reqInfo.appContext, resolvedName.repeaterName);
										IDvrStreamStore store = null;
										String streamName = resolvedName.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, streamName, true);
										if(streamManager == null)
										{
											if(isRepeater)
												reqInfo.isSecure = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(1 - 54, ""), Base64.endsWith(88 - 7, ""), requestUri, streamName));
										}
										else
										{
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
											store = streamManager.getStreamStore(streamVersion);
											if(store == null || !store.isLoaded())
											{
												if(isRepeater)
													reqInfo.isSecure = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 82 + 102), JSON.concat("", 487 / 138), requestUri, streamName, streamVersion));
											}
											else
											{
												IDvrManifest manifest = store.getManifest();

												// Converts the stored playlist request into the
												// store's time scale, so the codec and bitrate
												// lookups below use store time.
												DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

												// Audio is listed as a separate rendition only when
												// configured and when the store has video.
												audioIsSeparate = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
												if(!store.hasVideo())
													audioIsSeparate = false;

												String audioCodecs = null;
												if(store.hasAudio())
												{
													DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(scaledPlaylistRequest.getPlaylistStart());
													if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
														audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
													// The audio bitrate is calculated from data type 8
													// and becomes the starting value of
													// liveVideoBitrate. The video part from type 9 is
													// then added, so liveVideoBitrate holds the total.
													// For example, 128000 audio plus 2000000 video gives
													// 2128000.
													liveAudioBitrate = super.dvrPlayerAdapter.calcBitrate(store, 8, scaledPlaylistRequest.getPlaylistStart());
													liveVideoBitrate = liveAudioBitrate;
												}

												String videoCodecs = null;
												String resolution = null;
												if(store.hasVideo())
												{
													// The video codec comes from the entry at time 0,
													// while the audio codec comes from the entry at the
													// playlist start.
													DvrManifestCodecEntry codecEntry = store.getManifest().getCodecEntryForTime(0);
													if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
														videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecsStringFormat, false);
														resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
													}
													liveVideoBitrate += super.dvrPlayerAdapter.calcBitrate(store, 9, scaledPlaylistRequest.getPlaylistStart());
												}

												// The combined codec string joins video and audio
												// with a separator when both exist, or uses
												// whichever one exists.
												String codecs = null;
												if(videoCodecs != null && audioCodecs != null)
													codecs = videoCodecs + Base64.endsWith(-40 - 62, "") + audioCodecs;
												else if(videoCodecs != null)
													codecs = videoCodecs;
												else if(audioCodecs != null)
													codecs = audioCodecs;

												if(audioCodecs != null)
													audio_codecsStr = JSON.concat("", 44 - 49) + audioCodecs + "";
												if(codecs != null)
													codecsStr = Base64.endsWith(17 - -56, "") + codecs +"";
												if(resolution != null)
												{
													resolutionStr = JSON.concat("", 758 / 230)+resolution;
												}
											}
										}
									}
									else if(isLive)
									{
										MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
										if(isRepeater)
											startLiveStreamRepeat(reqInfo.appContext, resolvedName.repeaterName);
										ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, super.liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if(isRepeater)
												reqInfo.isSecure = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(71 + 33, "") + requestUri + Base64.endsWith(-57 - 9, "") + resolvedName.resolvedName);
										}
										else
										{
											modelStream = (LiveStreamPacketizerCupertino)streamPacketizer;

											// Captions are listed only for a provider that
											// supports the WebVTT interface. Its expected
											// languages become the caption entries.
											ILiveTimedTextProvider timedTextProvider = modelStream.getCaptionProvider();
											if(timedTextProvider != null && timedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class))
											{
												captionProvider = (ITimedTextProviderWebVTT)timedTextProvider;
												captionLanguages = timedTextProvider.getExpectedLanguages();
											}

											// For live, the packetizer decides whether audio is a
											// separate rendition.
											audioIsSeparate = modelStream.isAudioOnlyRendition();

											String strTmp = modelStream.getCodecsStr(codecsStringFormat);
											if(strTmp != null)
												codecsStr = Base64.endsWith(33 + 82, "") + strTmp +"";
											strTmp = modelStream.getCodecsAudioStr(codecsStringFormat);
											if(strTmp != null)
												audio_codecsStr = JSON.concat("", 47 * 17) + strTmp + "";
											strTmp = modelStream.getResolutionStr();
											if(strTmp != null)
												resolutionStr = JSON.concat("", 856 / 233)+strTmp;
										}
									}
									else
									{
										boolean fileExists = doesFileExist(reqInfo.appContext, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, httpSession);
										if(fileExists)
										{
											index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
											if(index != null)
											{
												captionProvider = index.getWebVTTCaptionProvider();
												// For files, captions are listed only when the extx
												// version is at least 3 and the provider has a
												// representation.
												if(captionProvider != null && extxversion >= 3)
												{
													TimedTextRepresentation representation = captionProvider.getTimedTextRepresentation();
													if(representation != null)
													{
														captionLanguages = representation.getLanguageKeys();
													}
												}

												// Audio is separate only when the index reports both
												// a positive audio bitrate and a positive video
												// bitrate.
												audioIsSeparate = (index.getAudioBitrate() > 0 && index.getVideoBitrate() > 0);
												String strTmp = index.getCodecsStr(codecsStringFormat);
												if(strTmp != null)
													codecsStr = JSON.concat("", 643 / 94) + strTmp +"";
												strTmp = index.getCodecsAudioStr(codecsStringFormat);
												if(strTmp != null)
													audio_codecsStr = JSON.concat("", 81 + 30) + strTmp + "";
												strTmp = index.getResolutionStr();
												if(strTmp != null)
													resolutionStr = JSON.concat("", 9 + 19)+strTmp;
											}
										}
										if(!fileExists)
										{
											// error stream does not exist
											break handlePlaylist;
										}
									}
								}

								// A repeater source that was not ready while probing parks the
								// request here.
								if(reqInfo.isSecure)
									break handlePlaylist;

								// calculate bitrates
								if(useCalculatedVideoBitrate)
								{
									long cbr = 0;
									if(modelStream != null)
									{
										cbr = modelStream.getCalculatedBitrate();
									}
									else if (isDVR)
									{
										cbr = liveVideoBitrate;
									}
									else if(index != null)
									{
										cbr = index.getAudioBitrate() + index.getVideoBitrate() + index.getID3Bitrate(false);
									}

									// Multiplying before dividing by 100 keeps precision in long
									// arithmetic.
									if(cbr>0)
										cbr = cbr * calculatedBitrateFactor / 100;

									if(cbr>0)
									{
										videoBitrate = (int)cbr;
										if(maxCalculatedVideoBitrate>0 && videoBitrate>maxCalculatedVideoBitrate)
											videoBitrate = maxCalculatedVideoBitrate;
									}
								}

								// Same rules for audio. The DVR value is the audio-only figure,
								// and the index value is audio plus ID3 with the audio flag.
								if(useCalculatedAudioBitrate)
								{
									long cbr = 0;
									if(modelStream != null)
									{
										cbr = modelStream.getCalculatedAudioBitrate();
									}
									else if (isDVR)
									{
										cbr = liveAudioBitrate;
									}
									else if(index != null)
									{
										cbr = index.getAudioBitrate() + index.getID3Bitrate(true);
									}

									if(cbr>0)
										cbr = cbr * calculatedBitrateFactor / 100;

									if(cbr>0)
									{
										audioBitrate = (int)cbr;
										if(maxCalculatedAudioBitrate>0 && audioBitrate>maxCalculatedAudioBitrate)
											audioBitrate = maxCalculatedAudioBitrate;
									}
								}

								// Even when codecs and resolution were probed, they are dropped
								// here if the application context turns them off.
								if(!calculateCodecs)
								{
									codecsStr = "";
									audio_codecsStr = "";
								}

								if(!calculateResolution)
								{
									resolutionStr = "";
								}

								// Playlist

								// header
								sb.append(JSON.concat("", 35 * 33));

								if(extxversion>0)
								{
									sb.append(JSON.concat("", 93 - 47).replace("", extxversion+"")+"\n");
								}

								// Caption entries need a provider, a language list and extx
								// version 3 or higher. When the list is not empty, each entry is
								// formatted from the group name, the language name, a literal
								// picked from two choices for autoSelect and for firstCaption, the
								// list URI and the alias.
								if(captionProvider != null && captionLanguages != null && extxversion >= 3)
								{
									String groupName = reqInfo.appContext.getSubtitleGroupName();
									if(!captionLanguages.isEmpty())
									{
										boolean autoSelect = false;
										boolean firstCaption = true;
										for(String alias : captionLanguages)
										{
											String groupCaptionURI = Base64.endsWith(356 / 58, "").replace("", reqInfo.appContext.getSubtitleListName()+""+""+alias)+Base64.endsWith(15 * 49, "");
											String captionLanguageName = TimedTextLanguageUtils.determineCaptionLanguageName(alias);
											String capDescription = String.format(Base64.endsWith(-60 - -2, ""),groupName,captionLanguageName,autoSelect?JSON.concat("", 658 / 103):Base64.endsWith(635 / 162, ""),firstCaption?JSON.concat("", 35 * 29):Base64.endsWith(69 + 37, ""),groupCaptionURI, alias);
											sb.append(capDescription+"\n");
										}
										// The subtitle group attribute is added to the stream
										// entries below only when at least one caption entry was
										// written.
										subtitleGroupName = Base64.endsWith(-52 - -9, "") + groupName + "";
									}
								}


								// video playlist
								sb.append(JSON.concat("", 103 + 61)+videoBitrate+codecsStr+resolutionStr+subtitleGroupName+"\n");
								String videoStreamIndexFileName = relativeChunks?Base64.endsWith(45 * 23, ""):Base64.endsWith(50 + 108, "");
								videoStreamIndexFileName = videoStreamIndexFileName.replace(Base64.endsWith(59 * 33, ""), indexName+JSON.concat("", 6 + 65));
								sb.append(videoStreamIndexFileName);

								// audio playlist
								if(autoCreatePlaylist && audioIsSeparate && !reqInfo.isAudioOnly)
								{
									sb.append(Base64.endsWith(18 - -32, "")+audioBitrate+audio_codecsStr + subtitleGroupName + "\n");
									String audioStreamIndexFileName = relativeChunks?Base64.endsWith(39 * 53, ""):JSON.concat("", 492 / 141);
									audioStreamIndexFileName = audioStreamIndexFileName.replace(Base64.endsWith(274 / 64, ""), indexName+JSON.concat("", 1032 / 171));
									audioStreamIndexFileName = audioStreamIndexFileName.replace(Base64.endsWith(52 + 39, ""), "");
									sb.append(audioStreamIndexFileName);
								}

								playlistStr = sb.toString();
								fillTemplates = true;
							}

						}
						else
						{
							String streamName = reqInfo.streamName;
							HTTPStreamerStreamNameParts nameParts = resolvedName;
							// For file content with a bitrate, the chunk list comes from the index
							// rendition closest to that bitrate, when the index names one.
							if(reqInfo.bitrate>0 && reqInfo.appInstance.getMediaReaderContentType(resolvedName.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
								if(index != null)
								{
									String resolvedStreamName = index.getStreamNameByBitrate(reqInfo.bitrate);
									if(resolvedStreamName != null)
									{
										streamName = resolvedStreamName;
										nameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, streamName);
									}
								}
							}

							// static stream/chunk list file
							if(isDVR)
							{
								if(isRepeater)
									startDvrRepeat(reqInfo.appContext, nameParts.repeaterName);
								IDvrStreamStore store = null;
								String dvrStreamName = nameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, dvrStreamName, true);
								if(streamManager == null)
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith(13 * 33, ""), JSON.concat("", -15 - 11), requestUri, dvrStreamName));
									break handlePlaylist;
								}
								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
								store = streamManager.getStreamStore(streamVersion);
								if(store == null || !store.isLoaded())
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 31 * 35), JSON.concat("", 49 + 60), requestUri, dvrStreamName, streamVersion));
									break handlePlaylist;
								}
								IDvrStreamStore dvrStore = store;
								// A DVR playlist that is not ready yet is parked rather than
								// refused, so the client gets it on a later replay.
								if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
								{
									reqInfo.isSecure = true;
									break handlePlaylist;
								}

								// Multi-bitrate output is used only when an alignment spans more
								// than one store.
								boolean isMultiBitrate =  alignment!=null && alignment.size()>1;
								// audio-only playlist when requested or when the store has no video
								boolean isAudioOnly = reqInfo.isAudioOnly || !dvrStore.hasVideo();
								DvrPlayerAdapterCupertino adapter = (DvrPlayerAdapterCupertino)super.dvrPlayerAdapter;


								byte[] baPlaylistData = null;
								if(isMultiBitrate)
									baPlaylistData = adapter.getMultibitrateAbsolutePlaylist(reqInfo.appContext, dvrStore, isAudioOnly, playlistRequest, alignment);
								else
									baPlaylistData = adapter.getAbsolutePlaylist(reqInfo.appContext, dvrStore, isAudioOnly, playlistRequest, alignment);
								// Empty DVR playlist data also parks the request.
								if(ArrayUtils.isEmpty(baPlaylistData))
								{
									reqInfo.isSecure = true;
									break handlePlaylist;
								}
								playlistStr = new String(baPlaylistData);
								// An empty query string removes both query placeholders; otherwise
								// only the first placeholder is replaced with the query string.
								if(queryStr.length()==0)
									playlistStr = playlistStr.replace(Base64.endsWith(117 - 96, ""), queryStr).replace(JSON.concat("", 621 / 187), queryStr);
								else
									playlistStr = playlistStr.replace(Base64.endsWith(170 / 54, ""), queryStr);

								// Gzip use and threshold for DVR chunk lists come from the DVR
								// adapter context.
								DvrPlayerAdapterContextCupertino adapterContext = adapter.getDvrAdapterContext(reqInfo.appContext);
								gzipBody = adapterContext.useGzip;
								gzipThreshold = adapterContext.gzipThreshold;

							}
							else if(isLive)
							{
								MediaStreamMap streamMap = reqInfo.appInstance.getStreams();
								if(isRepeater)
									startLiveStreamRepeat(reqInfo.appContext, nameParts.repeaterName);
								ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if(isRepeater)
									{
										reqInfo.isSecure = true;
										break handlePlaylist;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(105 - 86, "") + requestUri + Base64.endsWith(62 - 61, "") + nameParts.resolvedName);
									break handlePlaylist;
								}
								String m3u8Str;
								// Audio-only requests get the packetizer's audio playlist. An
								// empty playlist parks the request until the packetizer has
								// chunks.
								if (reqInfo.isAudioOnly)
									m3u8Str = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
								else
									m3u8Str = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
								playlistStr = m3u8Str;
								if(((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist())
								{
									reqInfo.isSecure = true;
									break handlePlaylist;
								}
							}
							else
							{
								// VOD chunk lists need the file and its index; a miss is a 404.
								boolean fileExists = doesFileExist(reqInfo.appContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpSession);
								if(!fileExists)
									{
									// error: stream does not exist
									break handlePlaylist;
									}

								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
								if(index == null)
									{
									// error: stream does not exist
									break handlePlaylist;
									}

								playlistStr = index.getPlaylistStr(reqInfo.isAudioOnly);
							}
							fillTemplates = true;
						}

						// An empty or null playlist skips sending; repeaters then park the
						// request, and others get 404.
						if(playlistStr != null && playlistStr.length()>0)
						{
							String prefix = "";

							// compute prefix
							if(!isHTTPOrigin)
							{
								prefix = JSON.concat("", -39 - -43);
								if(requestSessionId == null)
									prefix += httpSession.getSessionId();
								else
									prefix += requestSessionId;

								playlistStr = playlistStr.replace(JSON.concat("", 769 / 152), Base64.endsWith(23 * 25, "")+httpSession.getSessionId());
							}
							else
							{
								playlistStr = playlistStr.replace(Base64.endsWith(7 * 31, ""), "");
							}


							playlistStr = playlistStr.replace(Base64.endsWith(-65 - -5, ""), prefix);

							String appName = reqInfo.appName;
							String appInstanceName = reqInfo.appInstanceName;
							String streamName = reqInfo.streamName;

							// Template values are URL-encoded. Optional parameters are filled in
							// only when the request carried them, and are otherwise replaced with
							// an empty string.
							if(fillTemplates)
							{
								playlistStr = playlistStr.replace(JSON.concat("", 32 - 17), HTTPStreamerUtils.urlEncode(reqInfo.playlistHostUrl));
								playlistStr = playlistStr.replace(Base64.endsWith(21 + 78, ""), HTTPStreamerUtils.urlEncode(appName));
								playlistStr = playlistStr.replace(JSON.concat("", 63 * 55), HTTPStreamerUtils.urlEncode(appInstanceName));
								playlistStr = playlistStr.replace(Base64.endsWith(712 / 107, ""), HTTPStreamerUtils.urlEncode(streamName));
								playlistStr = playlistStr.replace(JSON.concat("", -66 - 9), reqInfo.bitrate>0? Base64.endsWith(-12 - -6, "") + reqInfo.bitrate : "");
								playlistStr = playlistStr.replace(Base64.endsWith(298 / 57, ""), reqInfo.playStartStr!=null?Base64.endsWith(1038 / 249, "")+reqInfo.playStartStr:"");
								playlistStr = playlistStr.replace(Base64.endsWith(354 / 85, ""), reqInfo.playDurationStr != null ? JSON.concat("", -26 - -37) + reqInfo.playDurationStr : "");
								playlistStr = playlistStr.replace(Base64.endsWith(44 + 69, ""), isDVR ? Base64.endsWith(35 * 11, "") : "");
								playlistStr = playlistStr.replace(JSON.concat("", 61 * 59), reqInfo.isAudioOnly ? Base64.endsWith(40 + 4, "") : "");
								playlistStr = playlistStr.replace(JSON.concat("", 74 - 70), reqInfo.ngrpStr != null?Base64.endsWith(61 * 33, "")+reqInfo.ngrpStr:"");

								if(queryStr.length()==0)
									playlistStr = playlistStr.replace(Base64.endsWith(51 * 61, ""), queryStr).replace(JSON.concat("", 582 / 100), queryStr);
								else
									playlistStr = playlistStr.replace(Base64.endsWith(-28 - -3, ""), queryStr);
							}

							if(httpSession != null)
								httpSession.addUserHTTPHeaders(resp);

							boolean acceptsGzip = acceptsGzipEncoding(req);
							boolean compressBody = gzipBody && playlistStr.length() > gzipThreshold;

							// Compression needs both the client's acceptance and compressBody. A
							// header is set before and another after the body is gzipped.
							if(acceptsGzip && compressBody)
								resp.setHeader(JSON.concat("", 28 + 62), "");
							resp.setHeader(JSON.concat("", 27 * 11), playlistMimeType);
							resp.setHeader(Base64.endsWith(31 * 45, ""), reqInfo.appContext.getCacheControlPlaylist());
							resp.setHeader(Base64.endsWith(70 + 31, ""), getHTTPDate());

							// getBytes uses the platform default charset.
							byte b[] = playlistStr.getBytes();

							if(b!=null)
							{
								if(acceptsGzip && compressBody)
								{
									b = ZipUtils.toGzip(b);
									resp.setHeader(JSON.concat("", 17 * 63), "");
								}
								setResponseBody(b, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

								// HEAD requests are not counted. Other requests count body length
								// plus header size as one outgoing message.
								if(!req.isHeadRequest() && b != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(b.length+resp.getHeaderSize(), 1);
							}

							reqInfo.isValid = true;
						}
						else
						{
							if(isRepeater)
								reqInfo.isSecure = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions, including the LicensingException from the origin check, only get logged.
			// The request then ends below as a 404 unless it was parked.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(119 + 83, "") + e.toString(), e);
			e.printStackTrace();
		}

		if(!reqInfo.isValid)
		{
			// Parking stores the wrapped RtmpRequestMessage so service can replay it on a later
			// type 3 message.
			if(reqInfo.isSecure)
				reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);
			}
		}
	}


    
    // Serves the encryption key for an HLS session; responds with 403 or 404 on failure.
    public void onEncKey(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // RequestInfo.isSecure is never set in this method, so every failure that does not write a
        // response ends in a 404, never a parked request.
        RequestInfo ri = new RequestInfo();
        ri.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.concat("", 14 + 41));
        keyRequest:
        try
        {
            boolean didCreate = false;
            if (!ri.parseRequest(req, JSON.concat("", 1 - -33)))
                break keyRequest;
            
            setThreadContext(ri.appInstance);

            // With key serving turned off, every key request gets 403.
            boolean enableOnEncKey = ri.appContext.isEnableOnEncKey();
            if (!enableOnEncKey)
            {
                String msg = JSON.concat("", 69 + 114) + ri.requestUri + JSON.concat("", 3 + 36);
                WMSLoggerFactory.getLogger(CLASS).warn(msg);
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, ri.appContext);
                ri.isValid = true;
            }
            else
            {
                String domainStr = getStreamDomainStr(ri.appInstance, ri.streamName);
                boolean isLive = isLive(ri.appInstance);
                boolean isRepeater = isRepeater(ri.appInstance);
                boolean isDvrRequested = isDvrRequested(ri.appInstance, ri.queryParams, ri);
                String dvrId = determineDvrId(isDvrRequested, isRepeater);
                TimedTextRequest captionRequest = buildCaptionRequest(ri);
                // Only the single-argument parser on the URI is used here, unlike onPlaylist,
                // which also tries the query string.
                String sessionId = parseSessionId(ri.requestUri);

                // This local isSecure holds the HTTP origin flag, not RequestInfo.isSecure. It
                // drives the throttled license check and is passed to getOrCreateSession.
                boolean isSecure = ri.appContext.isHTTPOriginOn();
                if (isSecure && (super.lastHTTPOriginLicenseCheck < 0L || (ts - super.lastHTTPOriginLicenseCheck) > 5000))
                {
                    super.lastHTTPOriginLicenseCheck = ts;
                    try
                    {
                        String minfo = (String) MediaStreamBase.sinfo.get("");
                        String sinfoMD5 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), minfo);
                        if (sinfoMD5.indexOf(Base64.endsWith(623 / 104, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0xac))) < 0 && sinfoMD5.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(114 / 33, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0xac))) < 0)
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00)));
                    }
                    catch (Exception e)
                    {
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00)));
                    }
                }
                
                // get or create the HTTP streamer session
                HTTPSessionGetResponse sessionResp = getOrCreateSession(req, this, ri.appContext, sessionId, domainStr, isSecure, isDvrRequested, ts);
                IHTTPStreamerSession newSession = sessionResp.httpStreamerSession;
                didCreate = sessionResp.didCreate;
                
                HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(newSession, req), ri.appInstance, isRepeater, ri.streamName);
                if (parts.resolvedName == null)
                    break keyRequest;
                
                if (didCreate)
                {
                    newSession.setStreamExt(parts.streamExt);
                    newSession.setStreamName(parts.resolvedName);
                }

                boolean isValidated = false;
                boolean isActive = false;

                // Validation and TCP attachment happen only when there is a session. With no
                // session nothing is written, which leads to a 404.
                if (newSession != null)
                {
                    HTTPStreamerSessionValid ssv = markSessionValid(ri.appInstance, parts.resolvedName, parts.streamExt, ri.queryStr, Base64.endsWith(1022 / 211, ""), newSession, req.getRemoteAddr(), ts, isDvrRequested, isLive);
                    isValidated = ssv.isValidated;
                    isActive = ssv.isActive;
                    newSession.addHTTPSessionToTCPSession(ri.rtmpSessionInfo, ri.appContext);
                }

                if (newSession != null)
                {
                    if (!isValidated)
                    {
                        String msg = JSON.concat("", 19 * 27) + ri.requestUri + JSON.concat("", 7 - 32);
                        WMSLoggerFactory.getLogger(CLASS).warn(msg);
                        resp.setResponseCode(403);
                        setHTTPResponseHeader4xx(resp, ri.appContext);
                        ri.isValid = true;
                    }
                    else if (!isActive)
                    {
                        resp.setResponseCode(403);
                        setHTTPResponseHeader4xx(resp, ri.appContext);
                        ri.isValid = true;
                    }
                    else
                    {
	                    long playStart = newSession == null ? 0 : newSession.getPlayStart();
	                    long playDuration = newSession == null ? -1 : newSession.getPlayDuration();
	                    String vodTranscodeNGRP = newSession == null ? null : newSession.getVODTranscodeNGRP();
	                    // Group, start and duration are read straight from the query map rather
	                    // than from the RequestInfo overrides. The DVR parameter names are tried
	                    // only for DVR requests whose main parameter is missing, and values that
	                    // do not parse are ignored.
	                    String ngrpPlayParam = ri.queryParams.get(ngrpQueryParameter);
	                    if (ngrpPlayParam != null)
	                    	vodTranscodeNGRP = ngrpPlayParam;

	                    String playStartParam = ri.queryParams.get(playStartQueryParameter);
	                    if(playStartParam == null && isDvrRequested)
	                    {
	                    	playStartParam = ri.queryParams.get(dvrPlaylistStartQueryParameter);
	                    }
	                    if (playStartParam != null)
	                    {
	                        try
	                        {
	                            playStart = Long.parseLong(playStartParam);
	                        } catch (Exception e) {}
	                    }
                    
	                    String playDurationParam = ri.queryParams.get(playDurationQueryParameter);
	                    if(playDurationParam == null && isDvrRequested)
	                    {
	                    	playDurationParam = ri.queryParams.get(dvrPlaylistDurationQueryParameter);
	                    }
	                    if (playDurationParam != null)
	                    {
	                        try
	                        {
	                        	playDuration = Long.parseLong(playDurationParam);
	                        } catch (Exception e) {}
	                    }

	                    HTTPStreamerStreamNameParts encKeyParts = parts;
	                    String encKeyStreamName = ri.streamName;
	                    // For file content with a bitrate, the key is taken from the rendition
	                    // nearest that bitrate. The index also registers stream domains and locks
	                    // repeater renditions, as in the other handlers.
	                    if (ri.bitrate > 0 && ri.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
	                    {
	                        IHTTPStreamerCupertinoIndex indexFile1 = ((HTTPStreamerSessionCupertino)newSession).getIndex(ri.appContext, newSession, ri.streamName, parts.streamExt, parts.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
	                        if (indexFile1 != null)
	                        {
	                            if (newSession != null)
	                            {
	                                newSession.addStreamDomainStrs(indexFile1.getStreamNamesRaw());

	                                if (isRepeater && !isDvrRequested)
	                                	newSession.lockRepeaterStreams(indexFile1.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, ri.appContext.getStreamTypeStr());
	                                else if(isDvrRequested && isRepeater)
	                                	newSession.lockRepeaterStreams(indexFile1.getStreamNames(), dvrPacketizer, dvrRepeater, ri.appContext.getStreamTypeStr());
	                            }

	                            // use the rendition that matches the requested bitrate
	                            String _streamName = indexFile1.getStreamNameByBitrate(ri.bitrate);
	                            if (_streamName != null)
	                            {
	                            	encKeyStreamName = _streamName;
		                            encKeyParts = resolveStreamName(newSession, ri.appInstance, isRepeater, encKeyStreamName);
	                            }
	                        }
	                    }

	                    CupertinoEncInfo encInfo = null;

	                    // DVR request
	                    if (isDvrRequested)
	                    {
	                        // get the DVR stream manager
	                        String streamName = encKeyParts.resolvedName;
	                        IDvrStreamManager dsm = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamName, true);
	                        if (dsm == null)
	                        {
	                            String msg = JSON.concat("", 57 - -24) + ri.requestUri + JSON.concat("", 53 * 29) + streamName;
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            break keyRequest;
	                        }
	                        String streamVersion = getOrDetermineDvrStreamVersion(dsm, newSession, streamName);

	                        if (dsm.getStreamStore(streamVersion) == null)
	                        {
	                            String msg = Base64.endsWith(51 * 53, "") + ri.requestUri + Base64.endsWith(3 * 45, "") + streamName + "" + streamVersion;
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            break keyRequest;
	                        }
	                        if (dsm instanceof DvrStreamManagerBase)
	                        {
	                            List lstChunks = ((DvrStreamManagerBase)dsm).getCurrentEncryptions();
	                            if (lstChunks.isEmpty())
	                                break keyRequest;
	                            
	                            for (Iterator i = lstChunks.iterator(); i.hasNext();)
	                            {
	                                IDvrEncryptionInfo _encInfo = (IDvrEncryptionInfo)i.next();
	                                if (_encInfo instanceof CupertinoEncInfo)
	                                {
	                                    encInfo = (CupertinoEncInfo)_encInfo;
	                                    break;
	                                }
	                            }
	                        }
	                        if (encInfo == null)
	                            break keyRequest;
	                    }
	                    // Live request
	                    else if (isLive)
	                    {
	                        ILiveStreamPacketizer liveStreamPacketizer = ri.appInstance.getStreams().getLiveStreamPacketizer(encKeyParts.resolvedName, this.liveStreamPacketizer, false);
	                        if (liveStreamPacketizer == null)
	                        {
	                            String msg = Base64.endsWith(-55 - 56, "") + ri.requestUri + JSON.concat("", -47 - 61) + this.liveStreamPacketizer;
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            break keyRequest;
	                        }
	                        encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
	                    }
	                    // VOD
	                    else
	                    {
	                        IHTTPStreamerCupertinoIndex indexFile = newSession == null ? null : ((HTTPStreamerSessionCupertino)newSession).getIndex(ri.appContext, newSession, encKeyStreamName, encKeyParts.streamExt, encKeyParts.resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
	                        if (indexFile == null)
	                            break keyRequest;
	                        encInfo = indexFile.getEncInfo();
	                    }

	                    // Only internal keys are served. The module hook runs before the accept
	                    // and redirect checks, so a module can reject or redirect the key request
	                    // through the session.
	                    if (encInfo != null && encInfo.isInternal())
	                    {
	                        ri.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)newSession, req, resp);

	                        if (!newSession.isAcceptSession())
	                        {
	                            String msg = Base64.endsWith(68 - 31, "") + ri.requestUri + Base64.endsWith(25 - -56, "");
	                            WMSLoggerFactory.getLogger(CLASS).warn(msg);
	                            resp.setResponseCode(403);
	                            setHTTPResponseHeader4xx(resp, ri.appContext);
	                            ri.isValid = true;
	                        }
	                        else if (newSession.isRedirectSession())
	                        {
	                            String msg = JSON.concat("", 39 * 59) + ri.requestUri + Base64.endsWith(-46 - -63, "") + newSession.getSessionId() + JSON.concat("", 57 * 57) + newSession.getRedirectSessionURL();
	                            WMSLoggerFactory.getLogger(CLASS).info(msg);
	                            newSession.doSessionRedirect(resp);
	                            ri.isValid = true;
	                        }
	                        else
	                        {
	                            // The key bytes are written directly to the output stream rather
	                            // than through setResponseBody, so byte ranges are not applied.
	                            // Null key bytes give a 404.
	                            byte[] encKeyBytes = encInfo.getEncKeyBytes();
	                            if (encKeyBytes != null)
	                            {
	                                ri.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)newSession, req, resp, encKeyBytes);
	                                if (newSession != null)
	                                    newSession.addUserHTTPHeaders(resp);
	                                resp.setHeader(Base64.endsWith(-58 - 9, ""), keyMimeType);
	                                resp.setHeader(Base64.endsWith(30 - 62, ""), ri.appContext.getCacheControlEncKey());
	                                resp.setHeader(Base64.endsWith(51 * 51, ""), getHTTPDate());
	                                resp.getOutputStream().write(encKeyBytes);
	                                if (encKeyBytes != null && newSession != null)
	                                	newSession.getIOPerformanceCounter().incrementMessagesOut(encKeyBytes.length + resp.getHeaderSize(), 1);
	                                ri.isValid = true;
	                            }
	                        }
	                    }
                    }
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(1458 / 241, "") + e.toString());
            e.printStackTrace();
        }
        if (!ri.isValid)
        {
            if (ri.isSecure)
            {
                // keep the request pending on the RTMP session
                ri.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, ri.appContext);
            }
        }
    }

	
	// Serves a media chunk request; requests that are not handled end in a pending RTMP request or a 404.
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// As in onEncKey, isSecure is never set here, so a chunk that cannot be found ends in 404
		// rather than a parked request.
		RequestInfo rinfo = new RequestInfo();
		rinfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 1398/249));

		process:
		try
		{
			if(!rinfo.parseRequest(req, Base64.endsWith(63*11, "")))
				break process;

			setThreadContext(rinfo.appInstance);
			
			boolean live = false;
			boolean repeater = false;
			boolean dvrRequested = false;
			String streamDomainStr = getStreamDomainStr(rinfo.appInstance, rinfo.streamName);

			live = isLive(rinfo.appInstance);
			repeater = isRepeater(rinfo.appInstance);
			dvrRequested = isDvrRequested(rinfo.appInstance, rinfo.queryParams, rinfo);

			String dvrId = determineDvrId(dvrRequested, repeater);

			TimedTextRequest captionRequest = buildCaptionRequest(rinfo);
			String sessionId = parseSessionId(rinfo.requestUri);

			// The license recheck is skipped when the last check was at most 5000 ms ago.
			// licenseError starts true and becomes false only when one of two markers is found, so
			// an exception inside the check also counts as a failure.
			boolean respondWithSessionCookie = rinfo.appContext.isHTTPOriginOn();			
			
			// HTTP origin license is re-checked at most every five seconds
			if(respondWithSessionCookie)
			{
				if(super.lastHTTPOriginLicenseCheck >= 0 && lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck <= 1000*5)
					respondWithSessionCookie = true;
				else
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					
			    	boolean licenseError = true;
			    	try
			    	{
			        	String ssvr = (String)MediaStreamBase.sinfo.get("");
			        	BigInteger serv = (BigInteger)MediaStreamBase.sinfo.get("");
			        	String mainStrx = RTMPRequestAdapter.fS(serv.toByteArray(), ssvr);
			        	String streamme = JSON.concat("", 15*15)+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			        	if(mainStrx.indexOf(streamme) == -1)
			        	{
			        		streamme = ""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(82-12, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			        		if(mainStrx.indexOf(streamme) != -1)
			        			licenseError = false;
			        	}
			        	else
			        		licenseError = false;
			    	}
			    	catch(Exception ex) {}
			    	
			    	if(licenseError)
			    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));			
				}
			}			
			
			// respondWithSessionCookie, still the HTTP origin flag, is passed on to session
			// lookup.
			HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(req, this, rinfo.appContext, sessionId, streamDomainStr, respondWithSessionCookie, dvrRequested, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
			boolean sessionCreated = sessionGetResponse.didCreate;
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), rinfo.appInstance, repeater, rinfo.streamName);
			if(streamNameParts.resolvedName == null)
				break process;
			
			if(sessionCreated)
			{
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
			}			
			
			// DVR session info for chunk requests holds only the app and DVR id. The playlist
			// request is filled in later, in the DVR branch.
			if(dvrRequested && httpSession != null && (sessionCreated || httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(rinfo.appInstance, dvrId));
			
			// isValid starts false, so a missing session gets 403 rather than 404.
			// authorizeSession starts true and changes only with a session.
			boolean isValid = false;
			boolean authorizeSession = true;
			int sessionType = 0;
			
			// Check authorization
			if(httpSession != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(rinfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, rinfo.queryStr, JSON.concat("", 836/193), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequested, live);
				isValid = sessionValid.isValidated;
				authorizeSession = sessionValid.isActive;
				// The session's stored type wins. Zero means unknown, and the type is then derived
				// below from the live and DVR flags.
				sessionType = httpSession.getSessionType();
				httpSession.addHTTPSessionToTCPSession(rinfo.rtmpSessionInfo, rinfo.appContext);
			}			

			if(!isValid)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 25*21) + rinfo.requestUri + JSON.concat("", 21+52));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;					
			}

			if(!authorizeSession)
			{
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;					
			}
			
			if(httpSession.getAndClearNotifyCreate())
				notifySessionCreate(httpSession, rinfo.appInstance);
			
			// Validate streamDomainStr for security
			if(!httpSession.isValidStreamDomainStr(streamDomainStr) && rinfo.appContext.isStreamDomainProtectionActive())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(43-41, "") + rinfo.requestUri + JSON.concat("", 43*45) + streamDomainStr + JSON.concat("", 1224/191) + httpSession.validStreamDomainToString());
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;			
			}
			
			if(!authorizeSession)
				break process;

			if(httpSession != null && !httpSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 7+127) + rinfo.requestUri + Base64.endsWith(791/202, ""));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, rinfo.appContext);
				rinfo.isValid = true;
				return;
			}
			
			if(httpSession.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 768/135) + rinfo.requestUri + Base64.endsWith(39+35, "") + httpSession.getSessionId() + Base64.endsWith(101+107, "") + httpSession.getRedirectSessionURL());
				httpSession.doSessionRedirect(resp);
				rinfo.isValid = true;
				return;			
			}
			
			// The chunk filename is the text after the last delimiter, cut at the next delimiter.
			// A URI without that delimiter ends in 404.
			int index1 = rinfo.requestUri.lastIndexOf("");
			if(index1 < 0)
				break process;
			String filename = rinfo.requestUri.substring(index1+1);
			index1 = filename.indexOf("");
			if(index1 >= 0)
				filename = filename.substring(0, index1);

			if(sessionType == 0)
				sessionType = this.determineSessionType(live, dvrRequested);

			long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
			long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
			String transcodeSessionId = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

			if(rinfo.ngrpStr != null)
				transcodeSessionId = rinfo.ngrpStr;

			if(rinfo.playStartStr != null)
			{
				try
				{
					playStart = Long.parseLong(rinfo.playStartStr);
				}
				catch(Exception e) {}
			}
			
			if(rinfo.playDurationStr != null)
			{
				try
				{
					playDuration = Long.parseLong(rinfo.playDurationStr);
				}
				catch(Exception e) {}
			}

			HTTPStreamerStreamNameParts tmpStreamNameParts = streamNameParts;
			String playName = rinfo.streamName;			
			
			// With a bitrate and file content, the chunk comes from the index rendition nearest
			// that bitrate. The index also registers stream domains and locks repeater renditions.
			if(rinfo.bitrate > 0)
			{
				int contentType = rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
				if(contentType == 2)
				{
					IHTTPStreamerCupertinoIndex cupertinoIndex;
					HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
					cupertinoIndex = cupertinoSession.getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, transcodeSessionId);
					if(cupertinoIndex != null)
					{
						if(httpSession != null)
						{
							httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
		
							if(repeater && !dvrRequested)
								httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, rinfo.appContext.getStreamTypeStr());
							else if(dvrRequested && repeater)
								httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, rinfo.appContext.getStreamTypeStr());
						}
						
						String alternateName = cupertinoIndex.getStreamNameByBitrate(rinfo.bitrate);
						if(alternateName != null)
						{
							playName = alternateName;
							tmpStreamNameParts = resolveStreamName(httpSession, rinfo.appInstance, repeater, playName);
						}
					}
				}
			}
	
			ILiveStreamPacketizer liveStreamPacketizer = null;
			LiveStreamPacketizerCupertinoChunk chunk = null;

			// session type 3 is DVR, 2 is VOD, anything else is live
			if(sessionType == 3)
			{
				if(repeater)
					this.startDvrRepeat(rinfo.appContext, tmpStreamNameParts.repeaterName);
				
				String streamName = tmpStreamNameParts.resolvedName;
				
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, streamName, true);
				if(dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 13*31), Base64.endsWith(41-5, ""), rinfo.requestUri, streamName));
					break process;
				}
				
				String dvrStreamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				
				if(dvrStreamStore == null || !dvrStreamStore.isLoaded())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(13+45, ""), Base64.endsWith(-40+69, ""), rinfo.requestUri, streamName, dvrStreamVersion));
					break process;
				}
				
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				if(httpSession != null)
				{
					playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
					
					DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					if(dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
						dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(rinfo.appContext, dvrStreamStore, rinfo.queryParams));
				}
				
				chunk = getDvrCupertinoFragments(rinfo.appContext, dvrStreamStore, filename, playlistAlignment);
			}
			else if (sessionType == 2)
			{
				HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
				IHTTPStreamerCupertinoIndex cupertinoIndex;
				cupertinoIndex = httpSession == null ? null : cupertinoSession.getIndex(rinfo.appContext, httpSession, playName, tmpStreamNameParts.streamExt, tmpStreamNameParts.resolvedName, playStart, playDuration, captionRequest, transcodeSessionId);
				if(cupertinoIndex == null)
					break process;

				boolean chunked = ((HTTPStreamerRequest)req).isByteRangeRequest(); 
				chunk = cupertinoIndex.getChunk(filename, rinfo.isAudioOnly, rinfo.bitrate, chunked);
				
				if(cupertinoSession != null)
					cupertinoSession.logVODChunk(chunk);
			}
			else
			{
				MediaStreamMap mediaStreams = rinfo.appInstance.getStreams();
				
				if(repeater)
					this.startLiveStreamRepeat(rinfo.appContext, tmpStreamNameParts.repeaterName);
				
				liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(tmpStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
				if(liveStreamPacketizer == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 1071/209) + rinfo.requestUri + JSON.concat("", 5*15) + tmpStreamNameParts.resolvedName);
					break process;
				}

				chunk = rinfo.isAudioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(filename) :  ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(filename);
				
				HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino)httpSession;
				cupertinoSession.logLiveChunk(chunk);
			}
			
			if(chunk != null)
			{
				// The play event is logged once per session, guarded by checkAndSetPlayLogged.
				if(!httpSession.checkAndSetPlayLogged())
					WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), JSON.concat("", 13+125), "", 200, httpSession.getStreamName());

				// stream mode 2 is MP3 audio, 3 is AAC audio, 4 is AC3 audio
				String mimeType = videoMimeType;
				// Stream modes 2, 3 and 4 select the MP3, AAC and AC3 content types; every other
				// mode keeps the video type.
				switch(chunk.getStreamMode())
				{
					case 2:
						mimeType = audioMP3MimeType;
						break;
					case 3:
						mimeType = audioAACMimeType;
						break;
					case 4:
						mimeType = audioAC3MimeType;
						break;						
				}
				
				if(httpSession != null)
					httpSession.addUserHTTPHeaders(resp);
				
				resp.setHeader(JSON.concat("", 18+88), mimeType);
				// Cacheable chunks use a fixed cache-control value instead of the configured chunk
				// value.
				resp.setHeader(Base64.endsWith(5*3, ""), chunk.isCacheable() ? JSON.concat("", 27+37) : rinfo.appContext.getCacheControlMediaChunk());
				resp.setHeader(Base64.endsWith(127-46, ""), getHTTPDate());

				// The value returned by setResponseBody is the figure added to the stream and
				// session counters; only the session counter adds the header size.
				int continueOffset = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				if(debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", -27 - -38) + continueOffset);
				
				if(httpSession != null)
				{
					IMediaStream stream = httpSession.getStream();
					if(stream != null)
						stream.getMediaIOPerformance().incrementMessagesOut(continueOffset, 1L);

					httpSession.getIOPerformanceCounter().incrementMessagesOut(continueOffset + resp.getHeaderSize(), 1L);
				}
				
				rinfo.isValid = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 15*61) + e.toString());
			e.printStackTrace();
		}
		
        if (!rinfo.isValid)
        {
            if (rinfo.isSecure) {
                rinfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            }
            else {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, rinfo.appContext);
            }
        }
	}


 	public void onSubtitlelist(long unixNowTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Builds the subtitle list for live packetizers and file indexes. DVR sources produce no
		// list, so DVR requests end parked on repeaters and 404 elsewhere.
		RequestInfo info = new RequestInfo();
    	info.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -15 - -62));
		
		processing:
		try
		{					
		   	if(!info.parseRequest(req,Base64.endsWith(96 + 79, "")))
		   		break processing;

        	setThreadContext(info.appInstance);
	    	boolean isLive = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info.appInstance);
			boolean isDvr = isDvrRequested(info.appInstance,info.queryParams,info);
			// The DVR id is computed and discarded; nothing here reads the DVR store.
			determineDvrId(isDvr,isRepeater);
			String streamDomainStr = getStreamDomainStr(info.appInstance,info.streamName);
			
		   	String uniqueId = parseSessionId(info.requestUri,info.queryStr);
			
			boolean httpOriginOn = info.appContext.isHTTPOriginOn();
			// Verify the license for HTTP origin mode at most every 5 seconds
			if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || unixNowTime - lastHTTPOriginLicenseCheck > 5000))
			{
				lastHTTPOriginLicenseCheck = unixNowTime;
				
				try
				{
					String key = (String) MediaStreamBase.sinfo.get("");
					String hkey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),key);
					if (hkey.indexOf(Base64.endsWith(26 + 99, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && hkey.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(-25 - -9, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}catch (Exception ex)
				{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}
			
			HTTPSessionGetResponse httpSess = getOrCreateSession(req,this,info.appContext,uniqueId,streamDomainStr,httpOriginOn,isDvr,unixNowTime);
			IHTTPStreamerSession httpSession = httpSess.httpStreamerSession;
			boolean newlyCreated = httpSess.didCreate;
			
			HTTPStreamerStreamNameParts pNames = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req),info.appInstance,isRepeater, info.streamName);
			
			if (pNames.resolvedName == null)
			{
				break processing;
			}
			else if (httpSession == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(45 * 23, "")+info.requestUri+JSON.concat("", 5 - 46)+info.appName+""+info.appInstanceName);
				break processing;
			}
			else
			{
				if (newlyCreated)
				{
					httpSession.setStreamExt(pNames.streamExt);
					httpSession.setStreamName(pNames.resolvedName);						
				}

				// Only filterQueryParameters is applied here, not the application context's
				// filterQueryStr that onPlaylist also uses.
				Map<String, String> filteredParams = filterQueryParameters(info.queryParams);
				String queryStr = HTTPUtils.assembleQueryStr(filteredParams);
									
				boolean isAuthenticated = false;
				boolean isPlayValid = false;
				
				if (httpSession != null)
				{			
					httpSession.addHTTPSessionToTCPSession(info.rtmpSessionInfo, info.appContext);
					
					HTTPStreamerSessionValid valid = markSessionValid(info.appInstance, pNames.resolvedName, pNames.streamExt, info.queryStr, JSON.concat("", -43 - 45), httpSession, req.getRemoteAddr(), unixNowTime, isDvr, isLive);

					isPlayValid = valid.isValidated;
					isAuthenticated = valid.isActive;
				}

				// As in the other handlers, a 403 sets isValid, so the request is neither parked
				// nor answered with 404.
				if (!isPlayValid)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(73 + 71, "")+info.requestUri+JSON.concat("", 326 / 57));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;	
					break processing;						
				}

				if(!isAuthenticated)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;
					break processing;
				}

				if (httpSession.getAndClearNotifyCreate())
				{
					notifySessionCreate(httpSession,info.appInstance);
				}
				
				// Clip dates and duration
				long clipPlayStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long clipPlayDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				String vodTranscodeNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();		
				
				if (info.ngrpStr != null)
					vodTranscodeNGRP = info.ngrpStr;

				if (info.playStartStr != null)
				{
					try {
						clipPlayStart = Long.parseLong(info.playStartStr);
					}catch(Exception e) {
					}
				}

				if (info.playDurationStr != null)
				{
					try {
						clipPlayDuration = Long.parseLong(info.playDurationStr);
					}
					catch(Exception e) {
					}
				}
				
				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-26 - -3, "")+info.requestUri+JSON.concat("", 937 / 144)+httpSession.getSessionId()+"");
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;
					break processing;
				}

				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", -27 - 17)+info.requestUri+JSON.concat("", 41 * 13)+httpSession.getSessionId()+Base64.endsWith(63 * 13, "")+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					info.isValid = true;
					break processing;
				}
				
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 604 / 134)+info.requestUri+JSON.concat("", 3 * 53)+httpSession.getSessionId()+JSON.concat("", 856 / 225)+streamDomainStr+Base64.endsWith(112 + 86, "")+httpSession.validStreamDomainToString());
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.isValid = true;
					break processing;
				}

				String tplist = "";
				boolean enableGzipCompression = false;
				int minGzipSize = 4000;
				
				// The session id taken from the path is passed to the list builders, which embed
				// it in the list.
				String sessionId = parseSessionIdFromPath(info.requestUri);
				
				String streamName = info.streamName;
				
				TimedTextRequest captionRequest= buildCaptionRequest(info);
				// With a bitrate and file content, the list comes from the index rendition nearest
				// that bitrate.
				if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(pNames.streamExt) == 2)
				{
					HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
					
					IHTTPStreamerCupertinoIndex indexObj = httpSessionCupertino.getIndex(info.appContext, httpSession, info.streamName, pNames.streamExt, pNames.resolvedName, clipPlayStart, clipPlayDuration, captionRequest, vodTranscodeNGRP);

					if (indexObj != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(indexObj.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(indexObj.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(indexObj.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
						}
						
						String tmp = indexObj.getStreamNameByBitrate(info.bitrate);
						if (tmp != null)
						{
							streamName = tmp;
							pNames = resolveStreamName(httpSession,info.appInstance,isRepeater, streamName);
						}
					}
				}									
				
				LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
				IHTTPStreamerCupertinoIndex indexObj = null;
				
				if(!isDvr)
				{
					if (isLive)
					{
						MediaStreamMap streamMap = info.appInstance.getStreams();
				
						if (isRepeater)
	            			startLiveStreamRepeat(info.appContext, pNames.repeaterName);							

						// A missing live packetizer parks the request on repeaters and is logged
						// on other instances.
						ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(pNames.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								info.isSecure = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 49 * 41)+info.requestUri+Base64.endsWith(7 * 25, "")+streamName);
						}
						else
						{
							liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					
							tplist = liveStreamPacketizerCupertino.getSubtitlelistStr(sessionId);
						}
					}
					else
					{
						// For file sources, the list comes from the index; a missing file or index
						// ends in 404.
						boolean fileExists = doesFileExist(info.appContext, streamName, pNames.streamExt, pNames.resolvedName, httpSession);
						if (fileExists)
						{
							HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
							indexObj = httpSessionCupertino.getIndex(info.appContext, httpSession, streamName, pNames.streamExt, pNames.resolvedName, clipPlayStart, clipPlayDuration, captionRequest, vodTranscodeNGRP);
							if (indexObj == null)
								break processing;
							
							tplist = indexObj.getSubtitlelistStr(sessionId);
						}
						else
						{
							break processing;
						}
					}
				}
				
				// replaceSessionId is fixed to true, so the template substitutions below always
				// run.
				boolean replaceSessionId = true;
				if (tplist != null && tplist.length() > 0)
				{
					String sesId = "";
					if (!httpOriginOn)
					{
						sesId = Base64.endsWith(104 + 71, "");
						if (uniqueId == null)
							sesId += httpSession.getSessionId();
						else
							sesId += uniqueId;
					}
					
					String pl2 = tplist.replace(Base64.endsWith(48 - 62, ""), sesId);						
					
					if (replaceSessionId)
					{
						// Unlike onPlaylist, the playlist host URL is inserted here without URL
						// encoding, while app, instance and stream names are encoded.
						pl2 = pl2.replace(JSON.concat("", 3 * 25), info.playlistHostUrl).replace(JSON.concat("", 84 + 121), HTTPStreamerUtils.urlEncode(info.appName)).replace(JSON.concat("", 27 + 68), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(Base64.endsWith(479 / 148, ""), HTTPStreamerUtils.urlEncode(info.streamName)).replace(Base64.endsWith(590 / 114, ""), info.bitrate > 0 ? Base64.endsWith(-2 - 6, "") + info.bitrate : "").replace(Base64.endsWith(113 / 35, ""), info.playStartStr != null ? Base64.endsWith(543 / 80, "") + info.playStartStr : "").replace(Base64.endsWith(245 / 53, ""), info.playDurationStr != null ? Base64.endsWith(3 - 1, "") + info.playDurationStr : "").replace(Base64.endsWith(65 + 23, ""), isDvr ? Base64.endsWith(78 + 17, "") : "");
						pl2 = pl2.replace(JSON.concat("", 602 / 108), info.isAudioOnly ? JSON.concat("", 62 + 115) : "");						
						pl2 = pl2.replace(Base64.endsWith(1298 / 233, ""), info.ngrpStr != null ? JSON.concat("", 69 + 98) + info.ngrpStr : "");
						
						if (queryStr.length() == 0)
						{
							pl2 = pl2.replace(Base64.endsWith(23 * 53, ""), queryStr).replace(Base64.endsWith(1316 / 237, ""), queryStr);
						}
						else
						{
							pl2 = pl2.replace(Base64.endsWith(30 + 92, ""), queryStr);
						}
					}
					tplist = pl2;

					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);
										
					boolean acceptsGzip = acceptsGzipEncoding(req);
					// enableGzipCompression stays false in this method, so doGzip is always false
					// and the list is sent uncompressed.
					boolean doGzip = enableGzipCompression && tplist.length() > minGzipSize;
				
					if (acceptsGzip && doGzip)
						resp.setHeader(JSON.concat("", 634 / 203), "");
				
					resp.setHeader(JSON.concat("", 15 + 92), this.playlistMimeType);
					resp.setHeader(JSON.concat("", -3 - -42), info.appContext.getCacheControlPlaylist());
					resp.setHeader(JSON.concat("", 505 / 82), getHTTPDate());
					byte[] buf = tplist.getBytes();
					if (buf != null)
					{
						if (acceptsGzip && doGzip)
						{						
							buf = ZipUtils.toGzip(buf);
							resp.setHeader(Base64.endsWith(5 + 84, ""), "");
						}
					
						setResponseBody(buf, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
						if (!req.isHeadRequest() && buf != null && httpSession != null)
						{
							httpSession.getIOPerformanceCounter().incrementMessagesOut(buf.length + resp.getHeaderSize(), 1);
						}
					}
					info.isValid = true;
					break processing;
				}
				
				// An empty list parks the request on repeater instances; otherwise the final check
				// answers 404.
				if (isRepeater)
				{
					info.isSecure = true;
					break processing;
				}						
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(414 / 86, "") + e.toString(), e);
			e.printStackTrace();
		}
		
		if(!info.isValid)
		{
			if (info.isSecure)
			{
				info.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());	
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}	
		}
	}	
	


	public void onSubtitleChunk(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// The do/while(false) block lets each break skip to the final isValid check.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(15 - -28, ""));

		try
		{
			do
			{
				if (!requestInfo.parseRequest(request, Base64.endsWith(47 + 33, "")))
					break;

				// storing context in thread local
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				// This handler uses isDvr rather than isDvrRequested, so the DVR parameter names
				// are not reloaded here.
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest caption = buildCaptionRequest(requestInfo);

				String requestId = parseSessionId(requestInfo.requestUri);

				boolean trialLicense = requestInfo.appContext.isHTTPOriginOn();

				if (trialLicense)
				{
					if (super.lastHTTPOriginLicenseCheck < 0L || curTimeMillis - super.lastHTTPOriginLicenseCheck > 5000L)
					{
						super.lastHTTPOriginLicenseCheck = curTimeMillis;

						// validate HTTP origin license
						try
						{
							String tmps = (String) MediaStreamBase.sinfo.get("");
							BigInteger nl = (BigInteger) MediaStreamBase.sinfo.get("");
							String ts = RTMPRequestAdapter.fS(nl.toByteArray(), tmps);

							if (ts.indexOf(JSON.concat("", 1447 / 218) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& ts.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", 41 + 82)) + ""
											+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						} catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, requestInfo.appContext, requestId, streamDomainStr,
						trialLicense, isDvr, curTimeMillis);
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
				boolean didCreate = httpSessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request),
						requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break;

				if (didCreate)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				if (isDvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));

				boolean isValidated = false;
				// isActive starts true, so with no session only isValidated, which stays false,
				// decides the 403.
				boolean isActive = true;

				// check validation token
				int sessionType = 0;
				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName,
							streamNameParts.streamExt, requestInfo.queryStr, JSON.concat("", 72 + 52), httpStreamerSession, request.getRemoteAddr(),
							curTimeMillis, isDvr, isLive);
					isValidated = httpStreamerSessionValid.isValidated;
					isActive = httpStreamerSessionValid.isActive;

					sessionType = httpStreamerSession.getSessionType();

					httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 27 + 124) + requestInfo.requestUri + Base64.endsWith(31 * 23, ""));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}
				if (!isActive)
				{
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, requestInfo.appInstance);

				// check stream domain validation
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							JSON.concat("", 23 * 35) + requestInfo.requestUri + Base64.endsWith(47 * 25, "") + streamDomainStr
									+ Base64.endsWith(821 / 245, "") + httpStreamerSession.validStreamDomainToString());
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}

				if (!isActive)
					break;

				if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 118 + 60) + requestInfo.requestUri + Base64.endsWith(105 + 26, ""));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.isValid = true;
					break;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(
							Base64.endsWith(111 + 81, "") + requestInfo.requestUri + Base64.endsWith(-11 - -19, "") + httpStreamerSession.getSessionId()
									+ Base64.endsWith(61 - -44, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(response);
					requestInfo.isValid = true;
					break;
				}

				// The subtitle chunk name is the text after the last delimiter, cut at the next
				// delimiter. Without the delimiter the request ends in 404.
				String titlePart = null;
				int titleIdx = requestInfo.requestUri.lastIndexOf("");
				if (titleIdx >= 0)
				{
					titlePart = requestInfo.requestUri.substring(titleIdx + 1);
					titleIdx = titlePart.indexOf("");
					if (titleIdx >= 0)
						titlePart = titlePart.substring(0, titleIdx);
				} else
					break;

				if (sessionType == 0)
					sessionType = determineSessionType(isLive, isDvr);

				long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
				String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

				// The group value is read straight from the query map and overrides the session's
				// value.
				String ngrp = requestInfo.queryParams.get(ngrpQueryParameter);
				if (ngrp != null)
					vodTranscodeNGRP = ngrp;

				// pick the rendition that matches the requested bitrate
				long bitrate = requestInfo.bitrate;
				String resolvedStreamName = requestInfo.streamName;
				HTTPStreamerStreamNameParts httpStreamerStreamNameParts = streamNameParts;
				if (bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					IHTTPStreamerCupertinoIndex httpStreamerIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext,
							httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration,
							caption, vodTranscodeNGRP);
					if (httpStreamerIndex != null)
					{
						if (httpStreamerSession != null)
						{
							httpStreamerSession.addStreamDomainStrs(httpStreamerIndex.getStreamNamesRaw());

							// keep the streams alive for edge servers
							if (isRepeater && !isDvr)
								httpStreamerSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater,
										requestInfo.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								// edge for DVR
								httpStreamerSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), dvrPacketizer, dvrRepeater,
										requestInfo.appContext.getStreamTypeStr());
						}

						String name = httpStreamerIndex.getStreamNameByBitrate(bitrate);
						if (name != null)
						{
							resolvedStreamName = name;
							httpStreamerStreamNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, resolvedStreamName);
						}
					}
				}

				// The value taken from the path is passed to the subtitle chunk builders under the
				// name queryStr.
				String queryStr = parseSessionIdFromPath(requestInfo.requestUri);
				String content = "";

				// Session type 2 reads from the VOD index and types other than 2 and 3 read from
				// the live packetizer. For type 3 content stays empty, so an empty body is sent.
				if (sessionType == 2)
				{
					// handle VOD file playback
					IHTTPStreamerCupertinoIndex httpStreamerIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession)
							.getIndex(requestInfo.appContext, httpStreamerSession, resolvedStreamName, httpStreamerStreamNameParts.streamExt,
									httpStreamerStreamNameParts.resolvedName, playStart, playDuration, caption, vodTranscodeNGRP);
					if (httpStreamerIndex == null)
						break;

					content = httpStreamerIndex.getSubtitleChunk(titlePart, queryStr, ((HTTPStreamerRequest) request).isByteRangeRequest());
				} else if (sessionType != 3)
				{
					// handle live stream playback
					MediaStreamMap streams = requestInfo.appInstance.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = null;

					// create the repeater-buffer to support this stream
					if (isRepeater)
						startLiveStreamRepeat(requestInfo.appContext, httpStreamerStreamNameParts.repeaterName);

					liveStreamPacketizer = streams.getLiveStreamPacketizer(httpStreamerStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						if (isRepeater)
							requestInfo.isSecure = true;
						else
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(48 + 84, "") + requestInfo.requestUri + Base64.endsWith(-45 - 33, "") + streamNameParts.resolvedName);
					} else
					{
						content = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitleChunk(titlePart, queryStr,
								((HTTPStreamerRequest) request).isByteRangeRequest());
					}
				}

				String contentCombined = "";
				if (!StringUtils.isEmpty(content))
					contentCombined = contentCombined + content;

				if (httpStreamerSession != null)
					httpStreamerSession.addUserHTTPHeaders(response);

				response.setHeader(Base64.endsWith(237 / 43, ""), "");
				response.setHeader(Base64.endsWith(53 - 35, ""), requestInfo.appContext.getCacheControlPlaylist());
				response.setHeader(Base64.endsWith(387 / 68, ""), getHTTPDate());

				// The charset comes from a fixed literal instead of the platform default.
				byte[] data = contentCombined.getBytes(Base64.endsWith(33 * 35, ""));
				if (data != null)
				{
					setResponseBody(data, ((HTTPStreamerRequest) request).getByteRange(), (HTTPStreamerResponse) response);

					if (!request.isHeadRequest())
					{
						if (data != null && httpStreamerSession != null)
							httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + response.getHeaderSize(), 1L);
					}
				}

				// isValid is set even when content is empty, so a missing subtitle chunk still
				// gets a response with an empty body.
				requestInfo.isValid = true;
			} while (false);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(11 + 72, "") + e.toString(), e);
			e.printStackTrace();
		}

		if (!requestInfo.isValid)
		{
			if (requestInfo.isSecure)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}
	}



	// CODE TO SUPPORT: LIVE FROM DVR ////////////////////////////////////////////////////////////////////
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String chunkName, IDvrMbrPlaylistAlignment dvrMbrAlignUtils)
	{
		LiveStreamPacketizerCupertinoChunk ret = null;

		int entryIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkName);	
		// stream modes 3, 2 and 4 carry no video
		boolean isVideoOnly = false;
		// Modes 3, 2 and 4 set isVideoOnly, and when it is true the video chunk is skipped. That
		// matches onMediaFile, where those modes get audio content types.
		if(streamMode == 3 || streamMode == 2 || streamMode == 4)
			isVideoOnly = true;
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		
		DvrChunk dataChunk = null;
		DvrManifestEntry dataEntry = null;
		
		IDvrStreamStore actualStore = dvrStreamStore;
		int actualIndex = entryIndex;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		// Without an alignment, or when it has no entry for the index, the requested store and
		// index are used with a delta of 0.
		if (dvrMbrAlignUtils != null)
		{
			alignedEntry = dvrMbrAlignUtils.getAlignedEntryByIndex(dvrStreamStore, entryIndex);
		}

		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 62 - 37), JSON.concat("", 47 * 47), chunkName));
		
		// find the data for the actual store/index
		if (alignedEntry != null)
		{
			// The alignment can point at another store and index, for example from index 12 of one
			// rendition to index 11 of another. The delta is passed to the converter.
			actualStore = alignedEntry.actualStore;
			actualIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		if (actualStore != null)
		{
			// data type 9 is video
			if (!isVideoOnly && actualStore.hasVideo())
			{
				// Data type 9 is read for video and type 8 for audio, and both use the same index.
				videoEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
			}
			
			// data type 8 is audio
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}
			
			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(110 + 7, "") + videoChunk);
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 691 / 180) + audioChunk);
				if (dataChunk != null)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(-29 - 59, "") + dataChunk);
			}
			
			// The data entry and data chunk are never filled in this method, so the converter
			// always receives null for them.
			if (videoChunk != null || audioChunk != null)
			{
				ret = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, delta);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(479 / 78, ""), JSON.concat("", 61 - -31), actualStore.getContextStr(), Integer.valueOf(actualIndex), audioEntry, videoEntry));
				ret = null;
			}
		}
		
		return ret;
	}
	
	// Framework
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Factory method used by session creation; every session made through it is an
		// HTTPStreamerSessionCupertino, which the handlers rely on when they cast.
		return new HTTPStreamerSessionCupertino();
	}
	
	// caption specific code
	
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;
		
		String language = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(language))
		{
			language = language.toLowerCase();
			try
			{
				List langIDs = TimedTextRequest.parseTimedTextLanguageIDs(language);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(language);
				timedTextRequest.setLanguageIDs(langIDs);
			}
			catch(Exception e)
			{
			}
		}
		
		String filename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(filename))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filename);
		}
		
		return timedTextRequest;
	}
	
	
	// utility methods
	
	private final boolean isDvrRequested(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean packetizerAvailable = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean repeaterAvailable = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		
		boolean requestedDvrQueryParam = false;
		for(String key : queryParams.keySet())
		{
			if (key.toUpperCase().equals(JSON.concat("", 62 - 25)))
				requestedDvrQueryParam = true;
		}
		
		if (requestInfo.isDvr)
			requestedDvrQueryParam = true;
		
		boolean liveFromDvr = requestedDvrQueryParam && (packetizerAvailable || repeaterAvailable);
		
		if (liveFromDvr)
		{
			// Side effect: on every DVR request the two adapter-wide DVR parameter names are
			// reloaded from the DVR properties, and a missing property becomes an empty string.
			// The new names affect parseRequest and filterQueryParameters for all later requests.
			WMSProperties props = appInstance.getDvrProperties();
			this.dvrPlaylistStartQueryParameter = props.getPropertyStr(Base64.endsWith(55 - 53, ""), "");
			this.dvrPlaylistDurationQueryParameter = props.getPropertyStr(JSON.concat("", 9 - 6), "");
		}
		
		return liveFromDvr;
	}
	
	
	/**
	 * Returns a copy of the query map without the control parameters, keeping the original key
	 * order in a LinkedHashMap. One key is matched in upper case and the rest in lower case
	 * against the configured names. A configured name that contains upper-case letters therefore
	 * never matches: a key "Foo" lowercases to "foo" and matches a configured "foo" but not "Foo".
	 */
	private final Map<String, String> filterQueryParameters(Map<String, String> queryParams)
	{
		Map<String, String> updatedQueryParams = new LinkedHashMap<String, String>();
		for(String key : queryParams.keySet())
		{
			boolean filterKey = false;
			
			if (key.toUpperCase().equals(JSON.concat("", 580 / 84)))
				filterKey = true;
			
			if (key.toLowerCase().equals(this.playStartQueryParameter))
				filterKey = true;
			
			if (key.toLowerCase().equals(this.dvrPlaylistStartQueryParameter))
				filterKey = true;
			
			if (key.toLowerCase().equals(this.playDurationQueryParameter))
				filterKey = true;
			
			if (key.toLowerCase().equals(this.dvrPlaylistDurationQueryParameter))
				filterKey = true;
			
			if (key.toLowerCase().equals(Base64.endsWith(6 + 78, "")))
				filterKey = true;
			
			if (key.toLowerCase().equals(this.audioOnlyQueryParameter))
				filterKey = true;
			
			if (key.toLowerCase().equals(this.ngrpQueryParameter))
				filterKey = true;
			
			if (filterKey)
				continue;
			
			// Kept keys retain their original case and value.
			String value = queryParams.get(key);
			updatedQueryParams.put(key, value);
		}

		return updatedQueryParams;
	}
	
}

package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected boolean debugLog = false;
    protected boolean debugDvr = false;

    protected int requestTimeout = 8000;
    protected int tcpTimeToLive = 500;
    protected int tcpKeepAliveTimeout = 5000;
    
    protected String playlistMimeType = Base64.endsWith(21 + 49, "");
    protected String videoMimeType = Base64.endsWith(742 / 112, "");
    protected String audioAACMimeType = JSON.concat("", 19 - 54);
    protected String audioMP3MimeType = Base64.endsWith(46 - -59, "");
    protected String audioAC3MimeType = Base64.endsWith(772 / 242, "");
    protected String keyMimeType = Base64.endsWith(2 + 63, "");

    protected String audioOnlyQueryParameter = JSON.concat("", 37 * 39);
    protected String playStartQueryParameter = Base64.endsWith(985 / 190, "");
    protected String dvrPlaylistStartQueryParameter = JSON.concat("", 899 / 163);
    protected String playDurationQueryParameter = Base64.endsWith(1652 / 238, "");
    protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 887 / 197);
    protected String ngrpQueryParameter = JSON.concat("", -37 - -17);
    
    protected String captionLanguageQueryParameter = JSON.concat("", 41 * 33);
    protected String captionFilenameQueryParameter = JSON.concat("", -33 - 28);

    class RequestInfo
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
    	
    	long bitrate = 0;
    	String playStartStr = null;
    	String playDurationStr = null;
    	boolean isDvr = false;
    	String wowzaSessionId = null;
    	String ngrpStr = null;
    	Map<String,String> queryParams = null;
    	boolean isAudioOnly = false;

    	HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
        String playlistHostDomain = null;
        String playlistHostUrl = null;
    	IApplicationInstance appInstance = null;

    	
    	final boolean parseRequest(IHTTPRequest req, String path)
    	{
    		boolean res = false;
    		this.requestUri = req.getHeader(Base64.endsWith(126 - 9, ""));
    		if (this.requestUri == null)
    			return false;
    		
			this.requestUri = HTTPStreamerUtils.urlDecode(this.requestUri);

    		if (debugLog)
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.concat("", 6 + 35) + path + Base64.endsWith(39 * 37, "") + this.requestUri);
    		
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

        	this.queryParams = HTTPUtils.splitQueryStr(this.queryStr);

        	if (this.queryParams.containsKey(JSON.concat("", 584 / 102)))
        		this.isDvr = true;
        	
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

        	if (this.queryParams.containsKey(audioOnlyQueryParameter))
        		this.isAudioOnly = true;

        	if (this.queryParams.containsKey(ngrpQueryParameter))
        		this.ngrpStr = this.queryParams.get(ngrpQueryParameter);
        	
    		HTTPStreamerAdapterCupertinoStreamer httpAdapter = HTTPStreamerAdapterCupertinoStreamer.this;
    		this.appContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpAdapter.getHTTPStreamerAppContext(httpAdapter.vhost, this.appName, this.appInstanceName, httpAdapter.getAdapterName(), true);
    		if (this.appContext == null)
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.endsWith(53 * 45, "")+path+JSON.concat("", 39 + 24)+this.requestUri+JSON.concat("", 107 + 30)+this.appName+""+this.appInstanceName);
    			return false;
    		}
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

    @Override
	public void init()
    {
        super.init();

        this.setSessionProtocol(1);
        
        this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
        
        this.playlistMimeType = this.getProperties().getPropertyStr(Base64.endsWith(61 * 49, ""), this.playlistMimeType);
        this.videoMimeType = this.getProperties().getPropertyStr(Base64.endsWith(38 + 19, ""), this.videoMimeType);
        this.audioAACMimeType = this.getProperties().getPropertyStr(Base64.endsWith(124 - 9, ""), this.audioAACMimeType);
        this.audioMP3MimeType = this.getProperties().getPropertyStr(Base64.endsWith(1190 / 207, ""), this.audioMP3MimeType);
        this.audioAC3MimeType = this.getProperties().getPropertyStr(JSON.concat("", 59 * 29), this.audioAC3MimeType);
        this.keyMimeType = this.getProperties().getPropertyStr(JSON.concat("", 1020 / 194), this.keyMimeType);
        
        this.requestTimeout = this.getProperties().getPropertyInt(JSON.concat("", 8 - -20), this.requestTimeout);
        this.tcpTimeToLive = this.getProperties().getPropertyInt(JSON.concat("", -53 - 17), this.tcpTimeToLive);
        this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(Base64.endsWith(17 * 63, ""), this.tcpKeepAliveTimeout);

        this.audioOnlyQueryParameter = this.getProperties().getPropertyStr(Base64.endsWith(1398 / 240, ""), this.audioOnlyQueryParameter);
        this.playStartQueryParameter = this.getProperties().getPropertyStr(Base64.endsWith(32 - 45, ""), this.playStartQueryParameter);
        this.playDurationQueryParameter = this.getProperties().getPropertyStr(JSON.concat("", 25 * 31), this.playDurationQueryParameter);
        this.ngrpQueryParameter = this.getProperties().getPropertyStr(Base64.endsWith(6 - 43, ""), this.ngrpQueryParameter);

        this.captionLanguageQueryParameter = this.getProperties().getPropertyStr(JSON.concat("", 13 * 61), this.captionLanguageQueryParameter);
        this.captionFilenameQueryParameter = this.getProperties().getPropertyStr(JSON.concat("", 649 / 131), this.captionFilenameQueryParameter);
        
        this.debugLog = this.getProperties().getPropertyBoolean(JSON.concat("", 35 + 52), this.debugLog);
        this.debugLog = this.vhost.getProperties().getPropertyBoolean(Base64.endsWith(43 * 45, ""), this.debugLog);
        this.debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.concat("", -9 - 54), this.debugLog);
        if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).isDebugEnabled())
        	this.debugLog = true;

        this.debugDvr = this.getProperties().getPropertyBoolean(Base64.endsWith(3 * 63, ""), this.debugDvr);

    }
    
    protected String parseSessionId(String path, String requestUri)
    {
    	String sessionId = null;
    	if (sessionId == null)
    		sessionId = parseSessionId(path);
    	
    	if (sessionId == null)
    		sessionId = super.parseSessionId(requestUri);
    	
    	return sessionId;
    }
    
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
        				int j = part.indexOf("");
        				if (j > 0)
        					sessionId = part.substring(1,j);
        				else
        					sessionId = part.substring(1);
        				
        				return sessionId;
        			}
        		}
        	}
        }
        return sessionId;
    }

    private final String parseSessionIdFromPath(String path)
    {
        String sessionId = null;
        if (path != null && path.length() > 0)
        {
        	int i = path.lastIndexOf("");
        	if (i > 0)
        		path = path.substring(i+1);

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

    public static int getChunkDurationTarget(IApplicationInstance appInstance)
    {
    	WMSProperties props = appInstance.getHTTPStreamerProperties();
    	int defaultTarget = props.getPropertyInt(JSON.concat("", -14 - -49), 10 * 1000);
    	return props.getPropertyInt(Base64.endsWith(112 - 63, ""), defaultTarget);
    }

}

/*
 * An HTTP streamer adapter and session factory: init reads the write limits and the debug flag
 * from adapter and vhost properties. canHandle trims the path at a delimiter and asks the base
 * class. service handles only request type 2: it wraps the request and response, rejects some
 * requests in checkValidRequest, then passes valid ones to onRequest. onRequest URL-decodes a path
 * header, splits it into application, instance and stream names, looks up the application context
 * and sets the thread context to its instance. Sessions created through this factory are
 * HTTPStreamerSessionDirect objects.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Used as the logger key in every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterDirectStreamer> clazz = HTTPStreamerAdapterDirectStreamer.class; 
	
    protected boolean debugLog = false;
    /**
     * In milliseconds; init may replace it with an adapter property.
     */
    protected int maxWrittenIdleTimeout = 8000;
    /**
     * 2097152 bytes is 2 × 1024 × 1024; init may replace it with an adapter property.
     */
    protected int maxPendingWriteBytes = 2097152;

	public void init()
    {
        // super.init runs first because the property reads below use getProperties and the base
        // vhost field.
        super.init();
        setSessionProtocol(6);

        maxWrittenIdleTimeout = this.getProperties().getPropertyInt(JSON.concat("",36),maxWrittenIdleTimeout); // default 8s
        maxPendingWriteBytes = this.getProperties().getPropertyInt(JSON.concat("",108),maxPendingWriteBytes); // default 2MB

        // Each read uses the previous value as its default, so a vhost property read later
        // overrides the adapter setting, and debug logging on this class forces the flag to true.
        debugLog = this.getProperties().getPropertyBoolean(Base64.endsWith(2585,""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(109,""), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(109,""), debugLog);

        
        if (WMSLoggerFactory.getLogger(clazz).isDebugEnabled())
        	debugLog = true;
    }

    /**
     * Only the part before the delimiter goes to the base class check; the result is logged when
     * debugLog is set.
     */
    public boolean canHandle(String path)
    {
    	// clip path before the delimiter
    	int queryIndex = path.indexOf("");
        if (queryIndex >= 0)
        {
        	path = path.substring(0, queryIndex);
        }
        boolean canHandle = super.canHandle(path);
        
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(clazz).debug(Base64.endsWith(46,"")+path+Base64.endsWith(60,"")+canHandle);
        
    	return canHandle;
    }

    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// The time is taken before dispatch and passed to onRequest as the request time.
    	long requestTime = System.currentTimeMillis();
    	
		// Every exception is logged and printed, not rethrown, so the caller always returns
		// normally.
		try
        {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(75,""));
			IVHost vhost = request.getVHost();

	    	int requestType = request.getType();
	    	
	    	if (requestType == 3)
	    	{
	        	System.out.println(Base64.endsWith(4,""));
	    	}
	    	else if (requestType == 2)
	    	{
	        	System.out.println(JSON.concat("",105));
	        	
	        	HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
	    		HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	        	
	    		// Invalid requests get no further handling; their response code was already set by
	    		// checkValidRequest.
	    		if (checkValidRequest(httpRequest, httpResponse))
	    		{
		        	onRequest(requestTime, session, vhost, httpRequest,httpResponse);
	    		}
	    	}
	    	else
	    	{
	        	System.out.println(Base64.endsWith(493,""));
	    	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(clazz).error(Base64.endsWith(19,"")+e.toString());
        	e.printStackTrace();
        }
    }
    
    
    /**
     * If any of five listed headers is present, the response code becomes 501 and false is
     * returned. Otherwise the response mirrors whether the request was a HEAD request. One header
     * is set on the response in both cases.
     */
    protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
    {
    	boolean validResponse = true;
		if (httpRequest.getHeader(JSON.concat("",1855)) != null || 
        	httpRequest.getHeader(JSON.concat("",27)) != null ||
    		httpRequest.getHeader(JSON.concat("",34)) != null ||
    		httpRequest.getHeader(JSON.concat("",297)) != null ||
    		httpRequest.getHeader(Base64.endsWith(483,"")) != null)
		{
			httpResponse.setResponseCode(501);
			validResponse = false;
		}
		else
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		
		httpResponse.setHeader(JSON.concat("",18), "");
		
		return validResponse; 
    }

    protected void onRequest(long requestTime, IoSession session, IVHost vhost, HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
    {
    	int startPos = 0;
    	int endPos = 0;

    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(429,""));
    	long bytesWritten = -1L;
    	long lastWrittenTs = -1L;
    	StringBuffer outputBuffer = null;
    	
    	try
        {
        	String path = httpRequest.getHeader(JSON.concat("",3));
        	// A request without this header is left unhandled.
        	if (path != null)
        	{
            	path = HTTPStreamerUtils.urlDecode(path);
        		// The path is URL-decoded first, so escaped characters are resolved before it is
        		// split into names.
        		WebMStreamingURL httpSourceStreamerURL = new WebMStreamingURL(path, true);
            	
        		System.out.println(Base64.endsWith(197,"")+path);
            	
    			
            	String appName= httpSourceStreamerURL.getAppName();
            	String appInstanceName = httpSourceStreamerURL.getAppInstanceName();
            	String streamName = httpSourceStreamerURL.getStreamName();
            	
            	String range = httpRequest.getHeader(JSON.concat("",-18));
            	// A fixed prefix is added before a present range value; an absent header yields an
            	// empty string.
            	if (range != null)
            	{
            		range = Base64.endsWith(-55,"") + range;
            	}
            	else
            	{
            		range = "";
            	}
    			
    			HTTPUtils.splitQueryStr(httpSourceStreamerURL.getQueryStr());

            	IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
            	// A missing context is logged with the path and names, and the request gets no
            	// more handling.
            	if (httpAppContext == null)
            	{
                	WMSLoggerFactory.getLogger(clazz).warn(JSON.concat("",55)+
                						path+Base64.endsWith(26,"")+appName+""+appInstanceName);
            	}
            	else
            	{
        			// The thread context is bound to the application instance before the stream
        			// name is printed.
        			setThreadContext(httpAppContext.getAppInstance());

        			System.out.println(Base64.endsWith(4,"")+streamName);
            	}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(clazz).error(JSON.concat("",195)+e.toString());
        	e.printStackTrace();
        }
    }

    /**
     * Each call returns a new session object.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
        return new HTTPStreamerSessionDirect();
    }
}

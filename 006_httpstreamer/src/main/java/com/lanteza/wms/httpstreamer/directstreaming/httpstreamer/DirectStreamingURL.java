/*
 * Splits a request URL or bare path into application name, application instance name, stream name
 * and query string, and also host and domain when the text is parsed as a URI. Each constructor
 * sets default application and instance names, stores the url and calls decode. Decode picks URI
 * parsing or plain path parsing by a substring test, and both routes end in decodePath. DecodePath
 * assigns the non-empty path segments to the three names according to how many there are. The
 * urlCont flag leaves the last segment out of that count.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL {
	private String url = null;
	/**
	 * Empty until decodePath finds at least one counted segment.
	 */
	private String streamName="";
	private String appName;
	private String appInstanceName;
	private String queryStr="";
	/**
	 * Host and domain stay null unless decodeURL parses the url.
	 */
	private String host=null;
	private String domain=null;
	
	public DirectStreamingURL(String url)
	{
		appName=JSON.concat("",118);
		appInstanceName=Base64.endsWith(18,"");
		this.url=url;
		decode(false);
	}

	/**
	 * When the url lacks one marker and contains another, a substring is removed before decoding,
	 * and the edited url is what getUrl returns.
	 */
	public DirectStreamingURL(String url,boolean urlCont)
	{
		appName=JSON.concat("",169);
		appInstanceName=Base64.endsWith(3,"");
		if (url.indexOf(Base64.endsWith(-51,""))<0 && url.indexOf(JSON.concat("",-29))>=0)
			url = url.replace(JSON.concat("",567),"");
		this.url=url;
		decode(urlCont);
	}


	public void decode(boolean urlCont)
	{
		if (url.indexOf(JSON.concat("",375))>=0)
			decodeURL(urlCont);
		else
			decodeNonURL(urlCont);
		
	}
	
	public void decodeNonURL(boolean urlCont)
	{
		String ourl = url;

		if (ourl.startsWith(""))
			ourl = ourl.substring(1);

		decodePath(ourl,urlCont);
	}
	
	/**
	 * A null path returns at once, so the fields keep earlier values. With counted segments [live,
	 * inst, a, b], appName is live, the instance is inst and the stream name joins a and b. A
	 * count of zero leaves every field unchanged.
	 */
	public void decodePath(String path,boolean urlCont)
	{
		if (path == null)
			return;

        // check for query string
        int queryIndex = path.indexOf("");
        if (queryIndex >= 0)
        {
        	queryStr = path.substring(queryIndex + 1);
        	path = path.substring(0, queryIndex);
        }
        // split the path
		String[] pathParts = path.split("");
		
		List<String> parts = new ArrayList<String>();

		for(int p=0; p<pathParts.length; p++)
		{
			String pathPart = pathParts[p].trim();
			if (pathPart.length() == 0)
				continue;
			parts.add(pathPart);
		}

		int pathPartsLength = parts.size();
		
		// With urlCont set, segments [live, s, x] count as two: appName is live, the stream is s
		// and x is ignored.
		if(urlCont && pathPartsLength > 0)
			pathPartsLength--;
		
		if (pathPartsLength == 1)
		{
			streamName = parts.get(0);
		}
		else if (pathPartsLength == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (pathPartsLength > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = ""; 
			for(int i=2;i<pathPartsLength;i++)
			{
				if(streamName.length() > 0)
					streamName = streamName + "";
				streamName = streamName + parts.get(i);
			}
		}
	}

	/**
	 * On a parse failure it logs a warning and returns, so the constructor defaults remain and
	 * host and domain stay null.
	 */
	public void decodeURL(boolean urlCont)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("",-21)+url+Base64.endsWith(6, "")+e.toString());
			return;
		}
		
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so only an explicit port is appended to
		// the domain.
		if (uri.getPort() > 0)
			domain += (""+uri.getPort());
		// Names reset to defaults here so that a path with fewer segments does not keep values
		// from an earlier decode.
		streamName = "";
		appName = JSON.concat("",178);
		appInstanceName = Base64.endsWith(27,"");
		// URI.getPath is null for opaque URIs, and decodePath then returns without changes.
		String path = uri.getPath();
		decodePath(path, urlCont);      
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getStreamName() {
		return streamName;
	}


	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}


	public String getAppName() {
		return appName;
	}


	public void setAppName(String appName) {
		this.appName = appName;
	}


	public String getAppInstanceName() {
		return appInstanceName;
	}


	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}


    /**
     * Joins the application name, instance name and stream field.
     */
    public String getUrlId()
    {
    	return getAppName()+""+getAppInstanceName()+""+streamName;
    }

    /**
     * Only the query-string accessors are synchronized.
     */
    public synchronized String getQueryStr()
    {
    	return queryStr;
    }
    
    public synchronized void setQueryStr(String queryStr)
    {
    	this.queryStr=queryStr;
    }

    public String getHost()
    {
    	return host;
    }
    
    public String getDomain()
    {
    	return domain;
    }
}

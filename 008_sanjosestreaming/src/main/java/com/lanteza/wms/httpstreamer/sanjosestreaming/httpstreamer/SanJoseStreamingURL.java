/*
 * Breaks a streaming request URL or bare path into application name, instance name, stream name,
 * query string, host and domain. Each constructor sets default application and instance names,
 * then calls decode. For a full URL, decode uses java.net.URI to read the host, port and query and
 * then passes the path to decodePath; anything else goes straight to decodePath. decodePath
 * assigns the non-empty path pieces to the name fields according to how many pieces there are.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = JSON.concat("", -20 - 17);
		appInstanceName = Base64.endsWith(29 * 33, "");
		this.url = url;
		decode(0);
	}

	public SanJoseStreamingURL(String url, int ignoreItemCount)
	{
		appName = JSON.concat("", 49 * 29);
		appInstanceName = JSON.concat("", 18 - 48);
		// When the URL lacks one marker but contains another, a substring is replaced before
		// decoding.
		if (url.indexOf(JSON.concat("", -33 - -25)) < 0 && url.indexOf(Base64.endsWith(118 - 59, "")) >= 0)
			url = url.replace(JSON.concat("", 55 - 17), "");
		this.url = url;
		decode(ignoreItemCount);
	}
	
	public void decode(int ignoreItemCount)
	{
		if (url.indexOf(Base64.endsWith(62 - -59, "")) >= 0)
			decodeURL(ignoreItemCount);
		else
			decodeNonURL(ignoreItemCount);		
	}
	
	public void decodeNonURL(int ignoreItemCount)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
    	decodePath(path, ignoreItemCount);
	}
	
    public void decodePath(String path, int ignoreItemCount)
    {
    	if (path != null)
    	{
		    // The query is split off at the first delimiter, so any later delimiters stay inside
		    // queryStr.
		    int pos = path.indexOf("");
		    if (pos >= 0)
		    {
		    	queryStr = path.substring(pos + 1);
		    	path = path.substring(0, pos);
		    }
		    
		    String pathParts[] =  path.split("");
		    List<String> pathList = new ArrayList<String>();
		    for(int i=0;i<pathParts.length;i++)
		    {
		    	String p = pathParts[i].trim();
		    	if (p.length() != 0)
		    		pathList.add(p);
		    }
		    
		    int itemCount = pathList.size();
		    
		    // ignoreItemCount drops pieces from the end. For example, pieces a, b, c, d with
		    // ignoreItemCount 1 give appName a, appInstanceName b and streamName c, and d is
		    // unused. If no pieces remain, the fields keep their earlier values.
		    while (ignoreItemCount > 0 && itemCount > 0) {
		    	itemCount--;
		    	ignoreItemCount--;
		    }
			    
		    if (itemCount == 1)	// stream name
		    	streamName = pathList.get(0);
		    else if (itemCount == 2)	// appName + stream name
		    {
		    	appName = pathList.get(0);
		    	streamName = pathList.get(1);
		    }
		    else if (itemCount > 2)	// appName + instanceName + stream name 
		    {
		    	appName = pathList.get(0);
		    	appInstanceName = pathList.get(1);

		    	streamName = "";
		        // Every counted piece from the third onward is joined into the stream name, with a
		        // delimiter inserted once the name is non-empty.
		        for (int i = 2; i < itemCount; i++)
		        {
		        	if (streamName.length() > 0)
		        		streamName += "";
		        	streamName += pathList.get(i);
		        }
		    }
    	}
    }

    public void decodeURL(int ignoreItemCount)
    {
		URI streamingURL = null;
		try
		{
			streamingURL = new URI(url);
		}
		catch (Exception e)
		{
            // If the URI fails to parse, a warning is logged and every field keeps its constructor
            // default.
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(5 + 37, "") + url + JSON.concat("", 516 / 171) + e.toString());
			return;
		}

		if (streamingURL.getQuery() != null)
			queryStr = streamingURL.getQuery();
		host = streamingURL.getHost();
        domain = streamingURL.getHost();
        int port = streamingURL.getPort();
        // URI.getPort returns -1 when no port is given, so the port is appended only when one is
        // present.
        if (port > 0)
        	domain += "" + port;

		// The names are reset here because decodePath overwrites only the fields that its piece
		// count selects.
		streamName = "";        
		appName = Base64.endsWith(19 * 53, "");
		appInstanceName = JSON.concat("", 1252 / 213);
		
		decodePath(streamingURL.getPath(), ignoreItemCount);		
    }
    
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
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

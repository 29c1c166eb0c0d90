/*
 * Splits a streaming request address into application name, instance name, stream name and query
 * string. Constructors set default names, store the address and call decode. decode chooses full
 * URI parsing (decodeURL) or plain path handling (decodeNonURL) by looking for a marker. Both end
 * in decodePath, which assigns path segments by how many there are; URI parsing also records host
 * and domain.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL 
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
		
	public MPEGDashStreamingURL(String url)
	{
		appName = JSON.concat("", 23 * 61);
		appInstanceName = Base64.endsWith(-19 - 46, "");
		this.url = url;
		// Decoding happens at construction, so the getters reflect the parsed address at once.
		decode(false);
	}
	
	public void decode(boolean isDirect)
	{
		if (url.indexOf(JSON.concat("", 3 * 11)) >= 0)
			decodeURL(isDirect);
		else
			decodeNonURL(isDirect);
	}
	
	public MPEGDashStreamingURL(String url, boolean isDirect)
	{		
		appName = JSON.concat("", 97 - 12);
		appInstanceName = Base64.endsWith(-63 - 11, "");
		// The address is rewritten only when the first marker is absent and the second is present,
		// and always before it is stored and decoded.
		if (url.indexOf(JSON.concat("", 61 * 29)) < 0)
		{
			if (url.indexOf(Base64.endsWith(65 + 115, "")) >= 0)
				url = url.replace(Base64.endsWith(17 + 118, ""), "");
		}
		
		this.url = url;
		
		decode(isDirect);
	}
	
	public void decodeNonURL(boolean isDirect)
	{
		String path = url;
		// A leading marker character is removed before path decoding.
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, isDirect);
	}
	
	public void decodePath(String filePath, boolean isDirect)
	{
		if (filePath != null)
		{
			int argInd = filePath.indexOf("");
			if (argInd >= 0)
			{
				// The query is split off at the first marker, and only the text before it is
				// treated as path.
				queryStr = filePath.substring(argInd+1);
				filePath = filePath.substring(0, argInd);
			}
			
			String[] pathParts = filePath.split("");
			
			List<String> pathList = new ArrayList<String>();
			for(int i=0; i<pathParts.length; i++)
			{
				String pathPart = pathParts[i].trim();
				// Empty segments are dropped, so repeated separators do not add to the count.
				if (pathPart.length() == 0)
					continue;
				
				pathList.add(pathPart);
			}
			
			int pathItemCount = pathList.size();
			if (isDirect && pathItemCount > 0)
			{
				// In direct mode the last segment is not counted. For example, three segments give
				// a count of 2, so the first two become application and stream, and the third is
				// ignored.
				pathItemCount--;
			}
			
			// A count of 0 changes nothing, so earlier values stay in place.
			if (pathItemCount == 1)
			{
				// stream name only
				streamName = pathList.get(0);
			}
			else if (pathItemCount == 2)
			{
				// application and stream name
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (pathItemCount > 2)
			{
				// application, instance and stream name made of the remaining parts
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				// Segments from index 2 on are joined into the stream name. For example, segments
				// a, b, c, d give application a, instance b and a stream made of c joined with d.
				for(int i=2; i<pathItemCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}
	
	public void decodeURL(boolean isDirect)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// If the address cannot be parsed as a URI, a warning is logged and every field keeps
			// its constructor value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(98 - 28, "")+url+Base64.endsWith(63 * 9, "")+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// The port is added to domain only when the URI states one, since getPort returns -1
		// otherwise; host never carries it.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();

		// The names are reset here, so any path with fewer than three segments takes the remaining
		// names from these defaults.
		streamName = "";
		appName = Base64.endsWith(-31 - -21, "");
		appInstanceName = JSON.concat("", 55 * 37);			
		decodePath(uri.getPath(), isDirect);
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
		// Joins the application, instance and stream names into a single identifier.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors are synchronized; every other field is read and written
	 * without locking.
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

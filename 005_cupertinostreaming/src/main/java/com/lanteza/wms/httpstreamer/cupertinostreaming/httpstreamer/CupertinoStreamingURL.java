/*
 * Parses a streaming request, either a full URL or a bare path, into application name, application
 * instance, stream name and an optional trailing file name. Each constructor stores the url and
 * calls decode, which sends it through decodeURL or decodeNonURL. Both routes end in decodePath,
 * which fills the name fields and reads per-request flags from the file name: bitrate, play start,
 * duration, session id, DVR, audio-only and group string. Fields that decodePath sets are not
 * cleared first, so calling decode again keeps any value the new input does not overwrite.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private boolean audioOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;

	private long bitrate = 0;
	private boolean chunkList = false;

	/**
	 * Sets appName and appInstanceName to helper-supplied defaults before decoding, so a path with
	 * fewer than three segments keeps whichever defaults it does not replace.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.endsWith(119 + 34, "");
		appInstanceName = Base64.endsWith(13 * 59, "");
		this.url = url;
		decode(false);
	}

	/**
	 * Unlike the single-argument form, this constructor may remove a substring from the url before
	 * storing it. That happens only when one marker is absent and another is present.
	 * includesFileName decides whether the last path segment is treated as a file name.
	 */
	public CupertinoStreamingURL(String url, boolean includesFileName)
	{
		appName = JSON.concat("", 7 - -4);
		appInstanceName = JSON.concat("", 52 - 30);
		if (url.indexOf(Base64.endsWith(61 * 31, "")) < 0)
		{
			if (url.indexOf(JSON.concat("", -10 - 23)) >= 0)
				url = url.replace(Base64.endsWith(5 * 5, ""), "");
		}
		
		this.url = url;
		decode(includesFileName);
	}

	/**
	 * The choice depends only on whether the stored url contains a given substring. A null url
	 * throws here.
	 */
	public void decode(boolean includesFileName)
	{
		if (url.indexOf(Base64.endsWith(93 + 109, "")) >= 0)
			decodeURL(includesFileName);
		else
			decodeNonURL(includesFileName);
	}

	public void decodeNonURL(boolean includesFileName)
	{
		// May drop the first character before handing the path to decodePath.
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr, includesFileName);
	}
	
	/**
	 * A null path returns early and leaves every field unchanged, which is what happens when a URI
	 * has no path.
	 */
	public void decodePath(String pathStr, boolean includesFileName)
	{
		if (pathStr == null)
			return;
		
		int queryIndex = pathStr.indexOf("");
		if (queryIndex >= 0)
		{
			queryStr = pathStr.substring(queryIndex + 1);
			pathStr = pathStr.substring(0, queryIndex);
		}
		
		// Segments are trimmed and blank ones are discarded, so repeated separators do not create
		// empty names.
		String[] parts = pathStr.split("");
		List<String> pathPartList = new ArrayList<String>();
		
		for (int i = 0; i < parts.length; i++)
		{
			String tmp = parts[i].trim();
			if (tmp.length() != 0)
				pathPartList.add(tmp);
		}
		
		int pathPartLength = pathPartList.size();
		if (includesFileName && pathPartLength>0)
		{
			fileName = pathPartList.get(pathPartLength-1);
			pathPartLength--;
		}
		
		// Example: segments a, b, c, d with includesFileName gives fileName d, then three segments
		// left, so appName a, appInstanceName b, streamName c. With zero segments left, none of
		// the names change.
		if (pathPartLength == 1)
		{
			streamName = pathPartList.get(0);
		}
		else if (pathPartLength == 2)
		{
			appName = pathPartList.get(0);
			streamName = pathPartList.get(1);
		}
		else if (pathPartLength > 2)
		{
			appName = pathPartList.get(0);
			appInstanceName = pathPartList.get(1);
			streamName = "";
			// Every segment from the third onward is joined into streamName, with a separator
			// between segments, so a stream name can span several segments.
			for (int i = 2; i < pathPartLength; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathPartList.get(i);
			}
		}

		// The file name is lowercased only for the chunk-list test. The parameter scan uses the
		// original case.
		if (fileName != null)
		{
			String tmp = fileName.toLowerCase();
			chunkList = tmp.startsWith(JSON.concat("", 86 + 113));
			tmp = fileName.replace("","").replace("","");
			String[] params = tmp.split("");
			// Each parameter is matched against the prefixes in order and only the first match
			// applies. The substring offsets skip that prefix's length.
			for (String param : params)
			{
				if (param.startsWith(""))
				{
					String bitrateInfo = param.substring(1);
					if (bitrateInfo.length() > 0)
					{
						// Example: a value of 0500 parses to 500 and bitrateStr becomes "500". A
						// non-numeric value resets bitrate to 0 and bitrateStr to null.
						try
						{
	                        bitrate = Long.parseLong(bitrateInfo);
	                        bitrateStr = bitrate + "";
                        }
                        catch (Exception e)
                        {
	                        bitrate = 0;
	                        bitrateStr = null;
                        }
					}
				}
				else if (param.startsWith(JSON.concat("", 115 + 49)))
				{
					playStartStr = param.substring(2);
				}
				else if (param.startsWith(Base64.endsWith(125 + 16, "")))
				{
					playDurationStr = param.substring(2);
				}
				else if (param.startsWith(""))
				{
					wowzaSessionId = param.substring(1);
				}
				else if (param.startsWith(Base64.endsWith(53 * 57, "")))
				{
					dvr = true;
				}
				else if (param.startsWith(JSON.concat("", 901 / 192)))
				{
					audioOnly = true;
				}
				else if (param.startsWith(JSON.concat("", 1055 / 202)))
				{
					ngrpStr = param.substring(4);
				}
			}
		}
	}

	/**
	 * On a URI syntax error, this logs a warning and returns without touching any field.
	 */
	public void decodeURL(boolean includesFileName)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", 19 - -38) + url + JSON.concat("", 30 + 5) + e.toString());
			return;
		}

		// queryStr is overwritten only when the URI has a query, so a value set earlier survives a
		// query-less URL.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so domain then holds just the host.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();
		// Resets the three names to defaults before decodePath, so the path segments override them
		// rather than values from an earlier decode.
		streamName = "";
		appName = JSON.concat("", 1383 / 203);
		appInstanceName = JSON.concat("", 47 * 57);
		
		String pathStr = uri.getPath();
		decodePath(pathStr,includesFileName);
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
		// Combines the application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName()
    {
    	return fileName;
    }

	public void setFileName(String fileName)
    {
    	this.fileName = fileName;
    }
	
	/**
	 * Only the query-string accessors are synchronized; the other fields have no locking.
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

	public String getBitrateStr()
    {
    	return bitrateStr;
    }
	
	public void setBitrateStr(String bitrateStr)
    {
    	this.bitrateStr = bitrateStr;
    }

	public long getBitrate()
    {
    	return bitrate;
    }

	public void setBitrate(long bitrate)
    {
    	this.bitrate = bitrate;
    }

	public boolean isChunkList()
    {
    	return chunkList;
    }

	public void setChunkList(boolean chunkList)
    {
    	this.chunkList = chunkList;
    }

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
    	return playStartStr;
    }
	
	public String getPlayDurationStr()
	{
    	return playDurationStr;
    }
	
	public String getWowzaSessionId()
	{
    	return wowzaSessionId;
    }
	
	public boolean isAudioOnly()
	{
    	return audioOnly;
    }
	
	public String getNGRPStr()
	{
    	return ngrpStr;
    }
}

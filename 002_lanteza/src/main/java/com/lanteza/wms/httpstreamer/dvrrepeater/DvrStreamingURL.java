/*
 * Splits a stream address into host, domain, application, application instance, stream name and
 * query string. The constructors store the address and call decode, which routes it either to
 * decodeURL, which parses it with java.net.URI and takes host, port and query from it, or to
 * decodeNonURL, which treats the whole text as a path. Both routes end in decodePath, which drops
 * blank segments, ignores the last skipPathLen of them, and assigns the rest by how many there
 * are. Fields the address does not fill keep the defaults set in the constructor or in decodeURL.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL>	logClass		= DvrStreamingURL.class;
	private String								url				= null;
	private String								streamName		= "";
	private String								appName;
	private String								appInstanceName;
	private String								queryStr		= "";
	private String								host			= null;
	private String								domain			= null;

	public DvrStreamingURL(String url)
	{
		appName = JSON.concat("", 1482 / 250);
		appInstanceName = JSON.concat("", 49 * 35);
		this.url = url;
		decode(0);
	}

	/**
	 * May rewrite the address first, when one marker is absent and another present, so decode sees
	 * the rewritten form, and getUrl returns it.
	 */
	public DvrStreamingURL(String url, int skipPathLen)
	{
		appName = JSON.concat("", 31 * 11);
		appInstanceName = Base64.endsWith(38 - -30, "");
		if (url.indexOf(JSON.concat("", -14 - -47)) < 0 && url.indexOf(Base64.endsWith(-49 - 27, "")) >= 0)
			url = url.replace(Base64.endsWith(46 - 30, ""), "");
		this.url = url;
		decode(skipPathLen);
	}

	/**
	 * Chooses the parser by whether a marker occurs in the address; it can be called again after
	 * setUrl to redo the split.
	 */
	public void decode(int skipPathLen)
	{
		if (url.indexOf(Base64.endsWith(31 * 21, "")) >= 0)
			decodeURL(skipPathLen);
		else
			decodeNonURL(skipPathLen);
	}

	public void decodeNonURL(int skipPathLen)
	{
		String fullPath = url;
		if (fullPath.startsWith(""))
			fullPath = fullPath.substring(1);
		decodePath(fullPath, skipPathLen);

	}

	/**
	 * Count cases after skipping: 1 segment sets only the stream name, 2 set app and stream, 3 or
	 * more set app and instance and join the rest into the stream name. 0 segments change nothing.
	 */
	public void decodePath(String fullPath, int skipPathLen)
	{
		if (fullPath != null)
		{
			int pos = fullPath.indexOf("");
			if (pos >= 0)
			{
				queryStr = fullPath.substring(pos + 1);
				fullPath = fullPath.substring(0, pos);
			}

			String[] parts = fullPath.split("");
			List<String> pathList = new ArrayList<String>();
			for (int idx = 0; idx < parts.length; idx++)
			{
				// Segments are trimmed, and blank ones are dropped, so repeated separators do not
				// shift positions.
				String p = parts[idx].trim();
				if (p.length() == 0)
					continue;
				pathList.add(p);
			}
			int pathLen = pathList.size();

			// Each skip lowers the count by one without going below zero. For example, segments a,
			// b, c, d with skip 1 give app a, instance b and stream c, and d is ignored.
			while (skipPathLen > 0)
			{
				if (pathLen > 0)
				{
					pathLen--;
				}
				skipPathLen--;
			}

			if (pathLen == 1)
			{
				streamName = pathList.get(0);
			}
			else if (pathLen == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (pathLen > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				for (int i = 2; i < pathLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}

	/**
	 * If URI parsing fails, the error is logged and every field keeps its constructor default.
	 */
	public void decodeURL(int skipPathLen)
	{
		URI urlObj = null;
		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 1086 / 165) + url + JSON.concat("", 1062 / 249) + e.toString());
			return;
		}

		// A missing query leaves queryStr at its previous value.
		if (urlObj.getQuery() != null)
		{
			queryStr = urlObj.getQuery();
		}

		host = urlObj.getHost();
		domain = urlObj.getHost();
		// URI.getPort returns -1 when the address has no port, so the port is added to domain only
		// when it is written explicitly.
		if (urlObj.getPort() > 0)
			domain += "" + urlObj.getPort();
		
		// Resets stream, app and instance before decodePath, so segments missing from the path
		// fall back to these values.
		streamName = "";
		appName = JSON.concat("", 45 - 6);
		appInstanceName = JSON.concat("", 49 + 97);

		decodePath(urlObj.getPath(), skipPathLen);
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

	/**
	 * Joins app, instance and stream; two addresses give the same id when these three match,
	 * whatever their host or query.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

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

	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 26 - 27), host, domain, appName,
				appInstanceName, streamName, queryStr, url);
	}
}

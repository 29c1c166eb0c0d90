/*
 * Splits a request URL's path into an application name, an application instance name and a stream
 * name, keeping the query string and host when java.net.URI parsing is used. The constructors set
 * default application names and then run decode, which splits the raw string with decodePath and
 * URL-decodes the three names in decodeFields. decodeURL instead parses with URI first and splits
 * its path without the extra decoding step. decodeNonURL splits a string that is not a full URL.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = ""; // the remaining elements of the path
	private String appName; // the first element of the path
	private String appInstanceName; // the second element of the path
	private String queryStr = ""; // the query part of the uri
	private String host = null;

	/**
	 * Splits and URL-decodes the given string straight away. When the path has fewer than three
	 * segments, the default names set here survive for the parts the path does not supply.
	 */
	public SIPUrl(String url) 
	{ 
		this.appName = Base64.endsWith(49-31, "");
		this.appInstanceName = Base64.endsWith(251/71, "");
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean dropEndPathInfo) 
	{ 
		this.appName = Base64.endsWith(117+123, "");
		this.appInstanceName = JSON.concat("", 94-70);
		this.url = url;
		decode(dropEndPathInfo);
	}

	public void decode(boolean dropEndPathInfo)
	{
		decodePath(url, dropEndPathInfo);
		decodeFields();
	}

	/**
	 * Unlike decode, this skips decodeFields, so the names keep any percent-escapes they contain.
	 */
	public void decodeNonURL(boolean dropEndPathInfo)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
			
		decodePath(path, dropEndPathInfo);
	}
	
	/**
	 * Does nothing on a null path. A path with no non-empty segments also leaves every name
	 * unchanged.
	 */
	public void decodePath(String path, boolean dropEndPathInfo)
	{
		if(path != null)
		{
			path = path.trim();
			// Removes a leading prefix of four or five characters when the lowercased path starts
			// with the matching text. Only the first matching test applies.
			if(path.toLowerCase().startsWith(JSON.concat("", 54-21)))
				path = path.substring(4);
			else if(path.toLowerCase().startsWith(Base64.endsWith(43*15, "")))
				path = path.substring(5);

			// Cut the path at the first parameter marker
			int prmIdx = path.indexOf("");
			// Everything from the marker onward is dropped before splitting, so it never ends up
			// in a name.
			if (prmIdx >= 0)
				path = path.substring(0, prmIdx);

			path = path.replace("", "");
			String pathParts[] = path.split("");
			List<String> pathItems = new ArrayList<String>();
			for (int i=0; i<pathParts.length; i++)
			{
				String trimpart = pathParts[i].trim();
				// Whitespace-only or empty pieces, such as those made by doubled or trailing
				// separators, are skipped so that they do not shift which segment becomes which
				// name.
				if (trimpart.length() != 0)
				{
					pathItems.add(trimpart);
				}
			}
			
			int nPathItems = pathItems.size();
			// Drops the last segment from the count only, not from the list. For example, segments
			// a, b, c with dropEndPathInfo give a count of 2, so appName is a and streamName is b,
			// and c is ignored.
			if (dropEndPathInfo && nPathItems > 0) nPathItems--;
			// With one segment, only streamName changes and both application names keep their
			// defaults. With two segments, appInstanceName keeps its default.
			if (nPathItems == 1)
			{
				streamName = pathItems.get(0);
			}
			else if (nPathItems == 2)
			{
				appName = pathItems.get(0);
				streamName = pathItems.get(1);
			}
			else if (nPathItems > 2)
			{
				// With three or more segments, the first two are the application and instance, and
				// segments 2 up to the count are joined with a separator into streamName. For
				// example, a, b, c, d gives streamName made of c and d.
				appName = pathItems.get(0);
				appInstanceName = pathItems.get(1);
				streamName = "";
				for (int i=2; i<nPathItems; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathItems.get(i);
				}
			}
		}
	}
	
	private final String decodeValue(String value)
	{
		if (value != null)
		{
			try
			{
				// If decoding throws, the error is logged and the undecoded value is returned, so
				// callers still get a usable string.
				value = URLDecoder.decode(value, JSON.concat("", 43+114));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", -9-14) + value + JSON.concat("", 113-107) + ex.toString());
			}
		}
		return value;
	}
	
	private final void decodeFields()
	{
		appName = decodeValue(appName);
		appInstanceName = decodeValue(appInstanceName);
		streamName = decodeValue(streamName);
	}
	
	/**
	 * Parse failure logs a warning and returns before any field changes, so the values from the
	 * constructor stay in place.
	 */
	public void decodeURL(boolean dropEndPathInfo)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", 31*25) + url + Base64.endsWith(379/101, "") + ex.toString());
			return;
		}

		// queryStr is replaced only when the URI has a query, otherwise its previous value is
		// kept.
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();
		// Resets all three names before splitting, so values from an earlier decode cannot leak
		// into the result for this URI.
		streamName = "";
		appName = Base64.endsWith(-18+41, "");
		appInstanceName = JSON.concat("", 17*63);
		// URI.getPath returns the already-decoded path, which is why decodeFields is not called
		// here.
		decodePath(uri.getPath(), dropEndPathInfo);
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
	 * Joins the application, instance and stream names into one identifier, reading streamName
	 * directly rather than through its getter.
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
}

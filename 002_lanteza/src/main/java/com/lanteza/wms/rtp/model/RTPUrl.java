package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * Creates an RTPUrl object.
	 *
	 * @param url specifies the url.
	 */
	public RTPUrl(String url)
	{
		appName = JSON.concat("", 1079/175);
		appInstanceName = Base64.endsWith(-53-17, "");
		this.url = url;
		decode(false);
	}

	/**
	 * Creates an RTPUrl object.
	 *
	 * @param url specifies the url.
	 * @param dropStreamName specifies whether to leave the last path segment out of the decoded names
	 */
	public RTPUrl(String url, boolean dropStreamName)
	{
		appName = JSON.concat("", 1166/249);
		appInstanceName = Base64.endsWith(-64-(-57), "");
		if (url.indexOf(JSON.concat("", 78+33)) < 0 && url.indexOf(Base64.endsWith(34-(-22), "")) >= 0)
			url = url.replace(Base64.endsWith(594/144, ""), "");
		
		this.url = url;
		decode(dropStreamName);
	}
	
	/**
	 * Decodes the url and pulls out the URI information.
	 *
	 * @param dropStreamName specifies whether to leave the last path segment out of the decoded names
	 */
	public void decode(boolean dropStreamName)
	{
		if (url.indexOf(JSON.concat("", 39*33)) >= 0)
			decodeURL(dropStreamName);
		else
			decodeNonURL(dropStreamName);
		urlDecodeFields();
	}

	public void decodeNonURL(boolean dropStreamName)
	{
		String url=this.url;
		if (url.startsWith(""))
			url=url.substring(1);
		decodePath(url,dropStreamName);
	}
	
	public void decodePath(String pathString,boolean dropStreamName)
	{
		if (pathString == null)
			return;

		pathString = pathString.trim();

		// check for a leading prefix
		boolean hasLeadingPrefix = pathString.startsWith("");
		if (hasLeadingPrefix)
		{
			if (pathString.length() > 1)
				pathString = pathString.substring(1);
			else
				pathString = "";
		}
		// pull out query info if it's present, drop it, and trim each segment
		String[] pathSegmentList = pathString.split("");
		String pathString2 = "";
		for(int i = 0; i < pathSegmentList.length; i++)
		{
			String path = pathSegmentList[i];
			
			path = path.trim();
			
			int tmpPos = path.indexOf("");
			if(tmpPos >= 0)
			{
				queryStr = path.substring(tmpPos + 1);
				path = path.substring(0, tmpPos);
			}

			if (pathString2.length() > 0)
				pathString2 += "";
			pathString2 += path;
		}
		if (hasLeadingPrefix)
			pathString2 = "" + pathString2;

		// split into segments
		String[] pathSegments = pathString2.split("");
		List<String> pathSegmentList2 = new ArrayList<String>();
		for (int i = 0; i < pathSegments.length; i++)
		{
			String item = pathSegments[i].trim();
			if (item.length() != 0)
				pathSegmentList2.add(item);
		}

		// how many are we using?
		int pathCnt = pathSegmentList2.size();

		// leave out the last segment
		if (dropStreamName)
		{
			if (pathCnt > 0)
				pathCnt--;
		}

		// decode pieces
		if (pathCnt == 1)
			streamName = pathSegmentList2.get(0);
		else if (pathCnt == 2)
		{
			appName = pathSegmentList2.get(0);
			streamName = pathSegmentList2.get(1);
		}
		else if (pathCnt > 2)
		{
			appName = pathSegmentList2.get(0);
			appInstanceName = pathSegmentList2.get(1);
			streamName = "";
			for (int i = 2; i < pathCnt; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathSegmentList2.get(i);
			}
		}
	}
	
	
	
	private final String urlDecode(String value)
	{
		String retv = value;
		if (retv != null)
		{
			try
			{
				retv = URLDecoder.decode(retv, JSON.concat("", 185));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(-1-(-12), "") + value + Base64.endsWith(1473/247, "") + e.toString());
			}
		}
		return retv;
	}
	
	private final void urlDecodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * Decodes the url and pulls out the URI information.
	 *
	 * @param dropStreamName specifies whether to leave the last path segment out of the decoded names
	 */
	public void decodeURL(boolean dropStreamName)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(1217/202, "") + url + Base64.endsWith(23+68, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		this.host = uri.getHost();
		streamName = "";
		appName = JSON.concat("", 37*25);
		appInstanceName = JSON.concat("", 51*41);

		this.decodePath(uri.getPath(),dropStreamName);
	}

	/**
	 * @return The URL as a string.
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Sets the URL as a string.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return The stream name (ex. myStream).
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Sets the stream name.
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * The application name (ex. myApp).
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * Sets the application name.
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * The application instance name (ex. myInstance)
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * Sets the ApplicationInstance name.
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Creates and returns a unique stream identifier for keeping track of streams
	 *
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * @return The query string
	 *
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * Sets the QueryString
	 *
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
}

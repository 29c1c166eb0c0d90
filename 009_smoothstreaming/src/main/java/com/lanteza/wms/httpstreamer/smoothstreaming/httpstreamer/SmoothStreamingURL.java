/*
 * Parses a request address into application, application-instance and stream names, plus a query
 * string and a host. Each constructor seeds default names, stores the address and calls decode.
 * decode routes addresses that contain a marker through decodeURL, which uses java.net.URI, and
 * routes all others through decodeNonURL. Both routes end in decodePath, which fills the fields
 * from the path sections. A field keeps its seeded value when parsing fails or finds no section
 * for it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SmoothStreamingURL(String reqUrl)
	{
		appName = Base64.endsWith(42 - -18, "");
		appInstanceName = JSON.concat("", 19 * 61);
		queryStr = "";
		host = null;
		this.url = reqUrl;
		decode(false);
	}

	public SmoothStreamingURL(String reqUrl, boolean isRTSP)
	{
		appName = Base64.endsWith(761 / 111, "");
		appInstanceName = JSON.concat("", -14 - 15);
		queryStr = "";
		host = null;
		// The rewrite happens before url is stored, so getUrl returns the rewritten form rather
		// than the address passed in.
		if (reqUrl.indexOf(JSON.concat("", 57 * 47)) < 0 && reqUrl.indexOf(JSON.concat("", 53 * 43)) >= 0)
			reqUrl = reqUrl.replace(Base64.endsWith(65 - 53, ""), "");
		this.url = reqUrl;
		decode(isRTSP);
	}

	public void decode(boolean isRTSP)
	{
		if (url.indexOf(JSON.concat("", -7 - 5)) >= 0)
			decodeURL(isRTSP);
		else
			decodeNonURL(isRTSP);
	}

	public void decodeNonURL(boolean isRTSP)
	{
		String streamName = url;
		if (streamName.startsWith(""))
			streamName = streamName.substring(1);

		decodePath(streamName, isRTSP);
	}

	/**
	 * Splits off the query at the first separator and keeps only the non-blank trimmed sections.
	 * It then maps them by count: one section gives the stream name; two give application and
	 * stream; three or more give application, instance and the remaining sections joined with a
	 * separator. For sections a, b, c, d that yields application a, instance b and a stream built
	 * from c and d. Zero sections leave every name unchanged.
	 */
	public void decodePath(String path, boolean isRTSP)
	{
		if (path == null)
			return;

		int pos = path.indexOf("");
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		String[] tSections = path.split("");
		List<String> sections = new ArrayList<String>();

		for (int i = 0; i < tSections.length; i++)
		{
			String s = tSections[i].trim();
			if (s.length() != 0)
				sections.add(s);
		}

		int sectionCnt = sections.size();

		// In RTSP mode the last section is always dropped, then any fragment sections just before
		// it. For a, b, s, x where s is a fragment section, sectionCnt falls from 4 to 3 and then
		// to 2, giving application a and stream b.
		if (isRTSP)
		{
			// drop the last section, then any trailing fragment sections
			int lastIndex = sectionCnt > 0 ? (sectionCnt - 1) : 0;
			sectionCnt = lastIndex;

			for (int i = lastIndex; i > 0; i--)
			{
				String section = sections.get(i - 1);
				if (!isPathItemFragment(section))
					break;

				sectionCnt--;
			}
		}

		if (sectionCnt == 1)
		{
			this.streamName = sections.get(0);
		}
		if (sectionCnt == 2)
		{
			this.appName = sections.get(0);
			this.streamName = sections.get(1);
		}
		else if (sectionCnt > 2)
		{
			this.appName = sections.get(0);
			this.appInstanceName = sections.get(1);
			this.streamName = "";

			for (int i = 2; i < sectionCnt; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += sections.get(i);
			}
		}
	}

	/**
	 * True only when s contains the required marker and its lower-cased form starts with one of
	 * SmoothStreamerFragmentId.SECTIONSTARTS. The match ignores case only if those prefixes are
	 * themselves lower case.
	 */
	public boolean isPathItemFragment(String s)
	{
		if (s.indexOf("") < 0)
			return false;

		boolean isFragment = false;
		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (s.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isFragment = true;
				break;
			}
		}

		return isFragment;
	}

	/**
	 * An address that java.net.URI rejects is logged and leaves every field as the constructor
	 * seeded it. Otherwise the query (when present) and the host are taken, the names are reset to
	 * fresh defaults, and only the path goes to decodePath.
	 */
	public void decodeURL(boolean isRTSP)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(1044 / 253, "") + url + Base64.endsWith(32 - 19, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		streamName = "";
		appName = JSON.concat("", 371 / 107);
		appInstanceName = JSON.concat("", 119 - 44);
		String path = uri.getPath();

		decodePath(path, isRTSP);
	}

	public String getUrl()
	{
		return this.url;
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
	 * Joins the application, instance and stream names with separators into one identifier; it
	 * reads the streamName field directly rather than through its getter.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query accessors synchronize on this object; the other fields are read and written
	 * without locking.
	 */
	synchronized public String getQueryStr()
	{
		return this.queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}

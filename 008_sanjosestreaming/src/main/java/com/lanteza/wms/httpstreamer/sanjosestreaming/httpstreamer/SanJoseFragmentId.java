/*
 * Splits a fragment request URL into the session, bitrate, timecode, segment, fragment,
 * play-window, query and transcode values that identify one fragment. parseURL fills the fields
 * from a URL and never throws for a malformed number. Any field whose piece is missing or fails to
 * parse keeps its default. The setters let callers overwrite the segment, fragment, query and
 * transcode values after parsing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1 unless a duration argument parses.
	 */
	private long playDuration = -1;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;
	
	public static SanJoseFragmentId parseURL(String url, boolean removeSuffix)
	{
		SanJoseFragmentId fid = new SanJoseFragmentId();
		
		// Everything from the first delimiter on is cut off; a delimiter at index 0 is left in
		// place because the test is pos > 0.
		int pos = url.indexOf("");
		if (pos > 0)
			url = url.substring(0, pos);
		
		// With removeSuffix, the last path piece carries the segment and fragment numbers and is
		// removed before the argument piece is read.
		if (removeSuffix)
		{		
			pos = url.lastIndexOf("");
			if (pos < 0)
				return fid;

			String pos2str = url.substring(pos + 1).trim();
			url = url.substring(0, pos);
			
			String pos2args[] = pos2str.split(Base64.endsWith(64 + 74, ""));
			// Each number follows a fixed-length prefix, so a first token "xxx42" gives segmentId
			// 42. The second test checks length > 3 but skips four characters: a four-character
			// token parses an empty string, throws, and leaves fragmentId at 0.
			if (pos2args.length >= 1 && pos2args[0].length() > 3)
			{
				try
				{
					fid.segmentId = Long.parseLong(pos2args[0].substring(3));
				}
				catch(Exception e)
				{
				}
			}
			if (pos2args.length >= 2 && pos2args[1].length() > 3)
			{
				try
				{
					fid.fragmentId = Long.parseLong(pos2args[1].substring(4));
				}
				catch(Exception e)
				{
				}
			}
		}
		// Trailing delimiters are dropped one at a time so that the last path piece read below is
		// not empty.
		while (url.length() != 0 && url.endsWith(""))
			url = url.substring(0, url.lastIndexOf(""));

		pos = url.lastIndexOf("");
		if (pos < 0)
			return fid;
	
		String args = url.substring(pos + 1);
		
		// Only the text before the last delimiter in this piece holds the arguments.
		pos = args.lastIndexOf("");
		if (pos < 0)
			return fid;

		String argsArry[] = args.substring(0, pos).split("");
		for (int i = 0; i < argsArry.length; i++)
		{
			String arg = argsArry[i].trim();
			if (arg.length() <= 0)
				continue;
			// Each argument is matched by prefix in this order, so the first prefix that matches
			// wins; a bad number is swallowed and that field keeps its default.
			try
			{
				if (arg.startsWith(""))
					fid.sessionId = arg.substring(1);
				else if (arg.startsWith(""))
					fid.bitrate = Integer.parseInt(arg.substring(1));
				else if (arg.startsWith(""))
					fid.startTimecode = Long.parseLong(arg.substring(1));
				else if (arg.startsWith(JSON.concat("", -40 - 10)))
					fid.playStart = Long.parseLong(arg.substring(2));
				else if (arg.startsWith(Base64.endsWith(25 + 1, "")))
					fid.playDuration = Long.parseLong(arg.substring(2));
				else if (arg.startsWith(JSON.concat("", 6 - -46)))
					fid.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(arg.substring(4));
				else if (arg.startsWith(""))
				{
					// Characters are swapped back before Base64 decoding. A null decode leaves
					// queryStr untouched, and a failed charset conversion resets it to empty.
					arg = arg.substring(1).replace("", "").replace("", "");
					byte byteArry[] = Base64.decode(arg);
					if (byteArry != null)
					{
						try
						{
							String queryStrLocal = new String(byteArry, JSON.concat("", 22 + 121));
							fid.queryStr = queryStrLocal;
						}
						catch (Exception e)
						{
							fid.queryStr = "";
						}
					}
				}
			}
			catch (Exception e)
			{}
		}
		return fid;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.endsWith(-41 - 28, ""));
		str.append(JSON.concat("", 1005 / 223) + sessionId + "");
		str.append(JSON.concat("", 11 * 15) + bitrate + "");
		str.append(Base64.endsWith(37 - 4, "") + segmentId + "");
		str.append(JSON.concat("", -53 - 39) + fragmentId + "");
		str.append(Base64.endsWith(109 + 119, "") + startTimecode + "");
		str.append("");
		return str.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
}

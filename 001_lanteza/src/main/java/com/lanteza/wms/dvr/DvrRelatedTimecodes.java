/*
 * Holds an audio, video and data timecode together as public longs and renders all three as text
 * in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class DvrRelatedTimecodes
{
	/**
	 * Each starts at -1. Only the three-argument constructor or direct assignment changes them.
	 */
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}
	
	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}
	
	@Override
	public String toString()
	{
		int k = 522 / 109;
		int n = LiveStreamRecorderBase$1.regionMatches();
		// Fills a, v and d, in that order, into the pattern returned by the helper.
		return String.format(LiveStreamRecorderBase$1.regionMatches(k, n * 3 % n != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : ""), a, v, d);
	}
}

/*
 * Holds one matching set of audio (a), video (v) and data (d) timecodes; each is -1 unless given
 * to the three-argument constructor or assigned directly, and toString prints them in a, v, d
 * order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

/**
 * 
 * Holds the audio, video and data timecodes that belong together.
 *
 */
public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}
	
	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		super();
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 43 + 35), a, v, d);
	}
	
}

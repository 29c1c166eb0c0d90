/*
 * Records one playlist gap as a start and end time in a given time scale, which defaults to packet
 * time. Gaps sort by start time, so a TreeSet such as DvrChunkSpans.gaps keeps them in time order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * Simple gap class for each gap found in stream.  This is for playlist gaps.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
		
	public int compareTo(DvrSpanGap o)
	{
		// Gaps with the same start compare as equal, so a TreeSet keeps only the first one added.
		return (int)(this.startTime - o.startTime);
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(27 * 33, ""), startTime, endTime, timeScale);
	}
}

/*
 * Segment item for H.264 content that adds the segment's first and last video sample numbers to
 * the base item's index and timecodes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase {
	
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public HTTPStreamerMPEGDashIndexItemH264()
	{
		super();
	}
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}
	
	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}
	
	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	@Override
    public String toString()
	{
		// Formats the item index, the start and stop timecodes, and the first and last video
		// sample numbers, in that order, boxing each value for the format call.
		return String.format(JSON.concat("", -46 - 48), Integer.valueOf(getIndex()), Long.valueOf(getStartTimecode()), Long.valueOf(getStopTimecode()), Long.valueOf(startVideoSample), Long.valueOf(lastVideoSample));
	}
}

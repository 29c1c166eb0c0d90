/*
 * Holds one edit-list entry for a track: its duration, media start time and playback rate, with
 * getters, setters and a text form for logging. The fields are public, so callers can also set
 * them directly without the setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration() 
	{
		return trackDuration;
	}
	public void setTrackDuration(long trackDuration) 
	{
		this.trackDuration = trackDuration;
	}
	@Override
	public String toString()
	{
		return Base64.endsWith(37 - 60,"")+trackDuration+JSON.concat("",27 * 29)+mediaTime+Base64.endsWith(37 * 41,"")+mediaRate + "";
	}
	public int getMediaTime() {
		return mediaTime;
	}
	public void setMediaTime(int mediaTime) 
	{
		this.mediaTime = mediaTime;
	}
	public double getMediaRate() 
	{
		return mediaRate;
	}
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}

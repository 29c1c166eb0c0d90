/*
 * Stores the first and last video sample numbers of one H.264 index entry, alongside the timecodes
 * kept by its base class.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase {

	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample() {
		return startVideoSample;
	}
	
	public void setStartVideoSample(long startVideoSample) {
		this.startVideoSample = startVideoSample;
	}
	
	public long getLastVideoSample() {
		return lastVideoSample;
	}
	
	public void setLastVideoSample(long lastVideoSample) {
		this.lastVideoSample = lastVideoSample;
	}
	
	/**
	 * Formats the owning index, the start and stop timecodes and the sample range using a pattern
	 * built by JSON.concat.
	 */
	@Override
	public String toString()
	{
		return String.format(	JSON.concat("", 311 / 74),   
								getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);		
	}
	
}

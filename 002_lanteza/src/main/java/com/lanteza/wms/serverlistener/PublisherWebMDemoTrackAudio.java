package com.lanteza.wms.serverlistener;

// the audio track that the WebM demo publisher found in its file
public class PublisherWebMDemoTrackAudio
{
	public long trackNumber = 0;
	public String trackCodecId = null;
	public int codecId = -1;
	public byte[] privateData = null;
	/**
	 * The output sampling frequency when the file gives one, else the sampling frequency.
	 */
	public double samplingFreq = 0.0;
	public long channels = 0;
	public long bitDepth = 0;
}

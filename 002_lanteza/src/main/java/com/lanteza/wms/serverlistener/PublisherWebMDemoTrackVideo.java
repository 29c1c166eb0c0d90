package com.lanteza.wms.serverlistener;

// the video track that the WebM demo publisher found in its file
public class PublisherWebMDemoTrackVideo
{
	public long trackNumber = 0;
	public String trackCodecId = null;
	public int codecId = -1;
	public int codecVersion = 0;
	public byte[] privateData = null;
	public long pixelWidth = 0;
	public long pixelHeight = 0;
	public long displayWidth = 0;
	public long displayHeight = 0;
	/**
	 * Frames per second; taken from the track's default duration when none is given.
	 */
	public double frameRate = 0.0;
}

package com.lanteza.wms.mediareader.webm;

/**
 * What WebMReaderParser reports; a listener overrides the events it wants.
 */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUid, byte[] uid, long defaultDuration, String trackName, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long offset, long width, long height, long[] cropRect, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}

	public void onTracksEnd()
	{
	}
}

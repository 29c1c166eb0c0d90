package com.lanteza.wms.mediareader.webm;

/**
 * What WebMReaderParser reports; a listener overrides the events it wants.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * All methods are empty, so a subclass ignores what it does not override. trackUid is uid read
	 * as a big-endian long.
	 */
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

	// one frame of a cluster (WebMReaderParser.parseFile): its track's type (1 video, 2 audio), time (ms), place and size in the file
	public void onClusterSample(int trackIndex, long clusterTime, long sampleFilePos, int sampleSize, boolean sampleIsKeyFrame, int sampleDuration)
	{
	}
}

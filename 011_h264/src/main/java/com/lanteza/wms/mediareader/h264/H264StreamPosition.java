/*
 * Holds the sample number reached in each of the audio, video and data tracks as a stream position
 * of the media reader. Each track starts at -1 when built with no arguments, which marks no sample
 * set; only the audio and video numbers have setters, so the data number comes from the
 * three-argument constructor.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	// the seek found a sample in at least one track
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}

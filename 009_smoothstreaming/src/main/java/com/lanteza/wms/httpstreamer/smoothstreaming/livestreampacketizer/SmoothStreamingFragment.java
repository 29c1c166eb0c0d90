/*
 * Holds one finished fragment: the byte slices of its header and samples, its start and stop
 * timecodes and its duration in 100ns units, and the audio and video media info it was built with.
 * Duration is stored on its own and not computed from start and stop, so whoever fills the
 * fragment keeps the three values consistent. The fragment list is created once and filled through
 * getFragmentList, since it has no setter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

/**
 * A finished fragment: its header and samples, and its time range in 100ns units
 */
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}

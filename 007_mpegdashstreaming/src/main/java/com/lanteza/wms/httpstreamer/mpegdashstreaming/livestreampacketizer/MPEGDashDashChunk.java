package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One DASH segment (or init segment, chunk index -1) of a track type (0 audio and video,
 * 1 video, 2 audio): its fMP4 bytes as fragments and its time span in its timescale
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	/**
	 * The constructor always replaces this. An index of -1 marks the init segment.
	 */
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	/**
	 * Timecode and duration count in units of this timescale. The default of 1000 makes them
	 * milliseconds until it is set.
	 */
	private long timescale = 1000;
	/**
	 * Set once, when the chunk is created. No setter changes it.
	 */
	private Date creationDate = new Date();
	private PacketFragmentList fragments = new PacketFragmentList();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
}

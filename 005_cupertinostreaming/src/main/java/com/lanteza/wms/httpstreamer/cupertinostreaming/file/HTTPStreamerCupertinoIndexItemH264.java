/*
 * Mutable record for one chunk of a VOD index: its number, its start and stop timecodes, its first
 * and last video sample, its audio group count and its encryption info. It is read and written
 * through the getters and setters of IHTTPStreamerCupertinoIndexItem, plus the sample and
 * audio-group ones added here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * Chunk of an HLS VOD index that the MP4 (and MP3) readers cut: its time span and samples
 */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Both sample fields start at -1, which tells an unset sample apart from sample 0.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;
	/**
	 * Stays 0 until a reader sets it.
	 */
	private int audioGroupCount = 0;
	/**
	 * Null when no encryption info was set for the chunk.
	 */
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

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

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}

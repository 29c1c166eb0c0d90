/*
 * Pairs one stream name with its bitrate for a live media list and keeps a reference to the index
 * that owns it. That reference is set once in the constructor and has no setter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live media list: its stream name and bitrate
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	protected HTTPStreamerSanJoseLiveIndex index = null;
	protected String streamName = null;
	/**
	 * Stays 0 until setBitrate is called, so an item that has not been filled reports no bitrate.
	 */
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}

/*
 * Holds the fragment number and the start and stop timecodes of one entry of an HDS VOD index as
 * plain get and set pairs, which subclasses inherit without change.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * Number and time span of one fragment of an HDS VOD index
 */
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	/**
	 * All three values start at 0 until the setters assign them, so an item that has not been
	 * filled reads as fragment 0 with an empty span.
	 */
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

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
}

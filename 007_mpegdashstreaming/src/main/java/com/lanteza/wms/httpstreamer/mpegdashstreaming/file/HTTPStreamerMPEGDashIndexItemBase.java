/*
 * Stores the fields that IHTTPStreamerMPEGDashIndexItem exposes as plain settable values, so
 * subclasses inherit every getter and setter without deriving or checking anything. Until set, the
 * index and both timecodes are 0, and the encryption info and creation date are null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

/**
 * Holds what every DASH index item has: its number, time span, encryption and creation date
 */
abstract public class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private MPEGDashEncInfo encInfo = null;
	private Date creationDate = null;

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

	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}
}

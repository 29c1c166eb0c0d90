package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

/**
 * One segment of a DASH index: its number, time span (milliseconds) and encryption
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	/**
	 * Start and stop bound the segment, and stop minus start is its length. For example, 4000 to
	 * 8000 is 4000.
	 */
	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public MPEGDashEncInfo getEncInfo();

	public void setEncInfo(MPEGDashEncInfo encInfo);

	public Date getCreationDate();

	public void setCreationDate(Date creationDate);
}

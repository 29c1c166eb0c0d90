package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk of an HLS VOD index: its number and time span
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	/**
	 * Encryption info of the chunk. HTTPStreamerCupertinoIndexItemH264 holds null until it is set.
	 */
	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}

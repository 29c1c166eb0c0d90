package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of an HDS VOD index: its number and time span
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	/**
	 * The fragment number, with the start and stop timecodes of its span.
	 */
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);
}

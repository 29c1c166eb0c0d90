package com.lanteza.wms.stream.file;

/** The seek index of a media file as far as its reader has built it: its entry count and whether the end of the file was reached. */
public class MediaStreamIndex
{
	private int length = 0;
	private boolean hitEnd = false;

	public int getLength()
	{
		return length;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	/**
	 * A separate object: later changes to either one do not show in the other.
	 */
	public MediaStreamIndex clone()
	{
		MediaStreamIndex ret = new MediaStreamIndex();
		ret.length = length;
		ret.hitEnd = hitEnd;
		return ret;
	}
}

/*
 * Holds a header and a data byte range, each as an array with an offset and a length, together
 * with a timecode and a type.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

public class DvrRepeaterHolderSerialized
{
	public byte[] header = null;
	/**
	 * hoffset and hlen mark the used slice of header; doffset and dlen do the same for data.
	 */
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}

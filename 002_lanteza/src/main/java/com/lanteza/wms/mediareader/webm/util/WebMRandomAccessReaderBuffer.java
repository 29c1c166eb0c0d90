/*
 * Positions are relative to start, and reads stop at end, clamped to the array's length; past it
 * read() returns -1 and the bulk read returns -1 with nothing copied.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads a byte array from start to end as an EBML source.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data;
	private int start;
	private int end;
	private int position;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		this.end = Math.min(end, data.length);
		this.position = start;
	}

	public long getPosition()
	{
		return position - start;
	}

	public void seek(long position)
	{
		// A position beyond length() isn't refused; later reads then return -1.
		this.position = start + (int) position;
	}

	public long length()
	{
		return end - start;
	}

	public int read()
	{
		if (position >= end)
			return -1;
		return data[position++] & 0xff;
	}

	public int read(byte[] buffer, int offset, int len)
	{
		len = Math.min(len, end - position);
		if (len <= 0)
			return -1;
		System.arraycopy(data, position, buffer, offset, len);
		position += len;
		return len;
	}
}

package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One block of bytes of a fragment: a slice of a buffer
 */
public class LiveStreamingSanJoseBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}

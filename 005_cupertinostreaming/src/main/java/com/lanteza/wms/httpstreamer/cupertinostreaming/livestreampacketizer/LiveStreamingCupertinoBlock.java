package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * One block of bytes of a chunk: a slice of a buffer
 */
public class LiveStreamingCupertinoBlock
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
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

/*
 * Describes one slice of a byte array by its buffer, offset and length. The fields are public and
 * are also reachable through the IPacketFragment getters and setters. The constructor keeps the
 * given array rather than copying it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

/**
 * One block of bytes of a chunk: a slice of a buffer
 */
public class LiveStreamingCupertinoBlock implements IPacketFragment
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

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}

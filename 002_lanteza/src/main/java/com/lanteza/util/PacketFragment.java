/*
 * Mutable IPacketFragment that keeps a reference to the caller's buffer together with an offset
 * and a length; the constructors copy no bytes.
 */
package com.lanteza.util;

// a slice of a byte array: part of a packet
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// A null buffer yields an empty fragment of length 0 instead of failing on buffer.length.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		// Offset and length are stored unchecked; readers that copy from the buffer need
		// offset+len to fit inside it.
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

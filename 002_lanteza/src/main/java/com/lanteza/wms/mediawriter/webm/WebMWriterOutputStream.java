package com.lanteza.wms.mediawriter.webm;

/**
 * A growing byte buffer that EBML elements are written into. setPosition() leaves room at the start
 * (for a header the caller fills in); getBuffer() returns what was written up to the current position.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;

	public WebMWriterOutputStream(int size)
	{
		// At least 16 bytes, so doubling always grows the buffer.
		buffer = new byte[Math.max(size, 16)];
	}

	private final void ensure(int len)
	{
		if (position + len <= buffer.length)
			return;
		// Doubles the buffer, or grows it exactly enough when more is needed. Only bytes up to
		// position are copied.
		byte[] newBuffer = new byte[Math.max(buffer.length * 2, position + len)];
		System.arraycopy(buffer, 0, newBuffer, 0, position);
		buffer = newBuffer;
	}

	public void write(int value)
	{
		ensure(1);
		buffer[position++] = (byte) value;
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		// Moving forward reserves room for a header written later with putAt.
		ensure(position - this.position);
		this.position = position;
	}

	// writes a big-endian value of len bytes at an earlier position
	public void putAt(int pos, long value, int len)
	{
		// Does not grow the buffer, so pos + len must fall in space already written or reserved.
		for(int i=len-1; i>=0; i--)
		{
			buffer[pos + i] = (byte) (value & 0xff);
			value >>>= 8;
		}
	}

	public byte[] getBuffer(boolean copy)
	{
		// The internal array is returned without a copy only when it is exactly full.
		if (!copy && position == buffer.length)
			return buffer;
		byte[] ret = new byte[position];
		System.arraycopy(buffer, 0, ret, 0, position);
		return ret;
	}
}

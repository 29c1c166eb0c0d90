package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

/**
 * Growable byte buffer that boxes (bootstrap info, fragment tables) are written to; an atom's
 * size is filled in at its start once its end is known
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int size = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// The buffer is at least 16 bytes, so doubling in ensure always makes it grow.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int len)
	{
		// Grows to double the length or to the exact need, whichever is larger. For example, a 16
		// byte buffer with a 40 byte write at position 10 grows to 50.
		if (pos + len > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, pos + len));
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
		// size is the furthest byte written, and toArray cuts the buffer to it.
		size = Math.max(size, pos);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, buffer, pos, len);
		pos += len;
		size = Math.max(size, pos);
	}

	/**
	 * Writes the size of the atom that starts at atomStart and ends here (big-endian, 4 bytes) at its start
	 */
	public void writeAtomSize(long atomStart)
	{
		// atomStart must point at the 4 size bytes already written. The size counts from there up
		// to pos.
		int start = (int)atomStart;
		int atomSize = pos - start;
		buffer[start] = (byte)(atomSize >> 24);
		buffer[start + 1] = (byte)(atomSize >> 16);
		buffer[start + 2] = (byte)(atomSize >> 8);
		buffer[start + 3] = (byte)atomSize;
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(buffer, size);
	}
}

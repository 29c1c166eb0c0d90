package com.lanteza.util;

public class FastLongBuffer extends FastIntBuffer implements IFastLongBuffer
{
	// reads the first window so the table's start is at hand
	public void generateIndex()
	{
		if (getEntryCount() > 0)
			get(0);
	}

	public synchronized long get(int index)
	{
		int offset = load(index);
		// Reads the entry's first dataSize bytes as unsigned.
		return BufferUtils.byteArrayToLong(buffer, offset, dataSize);
	}
}

/*
 * An in-memory table that reads each entry's first field as a long; generateIndex does nothing.
 */
package com.lanteza.util;

public class FastLongDirect extends FastIntDirect implements IFastLongBuffer
{
	public void generateIndex()
	{
	}

	public long get(int index)
	{
		return BufferUtils.byteArrayToLong(data, index * entrySize, dataSize);
	}
}

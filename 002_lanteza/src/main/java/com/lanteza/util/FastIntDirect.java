/*
 * Serves the same entry table from an array given to setData; the file-related setters and
 * allocateBuffer do nothing. get reads a field at index*entrySize + field*dataSize as big-endian
 * and casts it to int. With entrySize 8 and dataSize 4, get(2,1) reads bytes 20..23.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// the whole table in memory
public class FastIntDirect implements IFastIntBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = new byte[0];

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void setTotalSize(int totalSize)
	{
	}

	public void allocateBuffer()
	{
	}

	public int getEntryCount()
	{
		return data.length / entrySize;
	}

	public int get(int index, int field)
	{
		return (int)BufferUtils.byteArrayToLong(data, index * entrySize + field * dataSize, dataSize);
	}
}

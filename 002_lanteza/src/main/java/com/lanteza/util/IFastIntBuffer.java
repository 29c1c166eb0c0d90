package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries (of big-endian fields of dataSize bytes), held in memory or read on demand from an index file
public interface IFastIntBuffer
{
	public void setName(String name);
	public String getName();
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setData(byte[] data);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public int getEntryCount();
	/**
	 * Values wider than 4 bytes keep only their low 32 bits.
	 */
	public int get(int index, int field);
}

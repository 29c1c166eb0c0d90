package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries whose first field (dataSize bytes, big-endian, unsigned) is read as a long
public interface IFastLongBuffer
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
	/**
	 * Only FastLongBuffer does any work here: it loads the first window.
	 */
	public void generateIndex();
	public int getEntryCount();
	public long get(int index);
}

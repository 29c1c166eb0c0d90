/*
 * Serves fixed-size entries from a table held in a file, loading one window at a time into buffer.
 * Before the first get, the caller sets entrySize, dataSize, reader, startPos and totalSize;
 * setData instead installs an in-memory array as a single loaded window. load maps an entry index
 * to a buffer offset, refilling the window when needed, and get decodes one field from there.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// the table stays in the index file; a window of bufferSize bytes (whole entries) is read as needed
public class FastIntBuffer implements IFastIntBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 8192;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int totalSize = 0;
	protected byte[] buffer = null;
	protected int bufferStart = -1;
	protected int bufferLen = 0;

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
		buffer = data;
		bufferStart = 0;
		bufferLen = data.length;
		totalSize = data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// The window is rounded down to whole entries but holds at least one: bufferSize 8192 with
		// entrySize 12 gives 8184.
		buffer = new byte[Math.max(entrySize, bufferSize - (bufferSize % entrySize))];
		bufferStart = -1;
		bufferLen = 0;
	}

	public int getEntryCount()
	{
		return totalSize / entrySize;
	}

	// returns the offset in buffer of the entry, reading its window from the file when it isn't loaded
	protected int load(int index)
	{
		int pos = index * entrySize;
		if (bufferStart < 0 || pos < bufferStart || pos + entrySize > bufferStart + bufferLen)
		{
			if (buffer == null)
				allocateBuffer();
			// Windows start at multiples of the buffer length. Entry 700 with entrySize 12 sits at
			// 8400, so its window starts at 8184.
			int start = pos - (pos % buffer.length);
			int len = Math.min(buffer.length, totalSize - start);
			// Locked on the reader so that no other thread holding the same lock moves its
			// position between seek and read.
			synchronized (reader)
			{
				reader.seek(startPos + start);
				int read = 0;
				while (read < len)
				{
					int n = reader.read(buffer, read, len - read);
					if (n <= 0)
						break;
					read += n;
				}
			}
			bufferStart = start;
			bufferLen = len;
		}
		return pos - bufferStart;
	}

	public synchronized int get(int index, int field)
	{
		int offset = load(index);
		return (int)BufferUtils.byteArrayToLong(buffer, offset + field * dataSize, dataSize);
	}
}

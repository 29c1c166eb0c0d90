/*
 * Keeps the state of one RTMP chunk stream between chunks: the last header fields (size, type,
 * source, delta and absolute timecodes) and the chunks received so far for the current message.
 * addChunk stores a copy of each chunk but does not move the fill level. The caller advances the
 * level with incByteContainerLevel using the same length. isByteContainerFull tells when the level
 * reaches size, and clearByteContainer then starts the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// the state of one RTMP chunk stream: the last message header and the chunks of the message being received
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	/**
	 * The timecode as last given in a header; absTimecode is the running total built from it.
	 */
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// a 24-bit absolute timecode: keeps the high bits, and steps them on when the low bits wrap
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: absTimecode 0x01FFFFF0 and a new timecode 0x000010. Here lo is 0xFFFFF0, which
		// is below the new value by more than 0x800000, so hi moves from 0x01000000 to 0x02000000
		// and the result is 0x02000010. A smaller backward step keeps hi unchanged.
		timecode &= 0xffffffL;
		long hi = absTimecode & ~0xffffffL;
		long lo = absTimecode & 0xffffffL;
		if (timecode < lo && lo - timecode > 0x800000L)
			hi += 0x1000000L;
		absTimecode = hi | timecode;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	// the bytes are copied: the caller's read buffer is used again
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// Taking a copy keeps the stored chunk intact when the caller's buffer is filled again.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0, an empty container already counts as full.
		return byteContainerLevel >= size;
	}

	// starts a new message; a list that getChunks() gave stays as it was
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A fresh list is created rather than clearing the old one, so a list already handed out
		// keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}

/*
 * Holds one RTMP message: header fields and a payload array of size bytes, filled up to level. A
 * reader creates the packet with the size from the header. It then feeds chunk bytes through
 * addData, which appends at level, or addDataEx, which writes at a given offset, until getMissing
 * reaches 0. setDataBuffer instead installs a whole payload at once and marks it complete. clone
 * copies the array, so the copy and the original can change independently.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

import com.lanteza.wms.vhost.IVHost;

// one RTMP message: type, stream id, timecodes and its payload
public class AMFPacket
{
	/**
	 * RTMP message type ids for data messages in AMF0 (18) and AMF3 (15).
	 */
	public static final int DATA_AMF0 = 0x12;
	public static final int DATA_AMF3 = 0x0f;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	/**
	 * Bytes filled so far; getMissing is size - level.
	 */
	private int level = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	@Override
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.data = data == null ? null : data.clone();
		packet.level = level;
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// The array only grows, keeping the filled bytes. When the new size is smaller, the larger
		// array stays, and getDataBuffer wraps only the first size bytes.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(level, data.length));
			data = newData;
		}
	}

	public void truncatePacket(int size)
	{
		// Only shrinks; a size equal to or above the current one leaves the packet as it is.
		if (size >= this.size)
			return;
		byte[] newData = new byte[size];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
		data = newData;
		this.size = size;
		level = Math.min(level, size);
	}

	public int getMissing()
	{
		return size - level;
	}

	public void setDataBuffer(ByteBuffer buf)
	{
		byte[] bytes = new byte[buf.remaining()];
		// Reads through a duplicate, so the caller's buffer position does not move.
		buf.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] buffer)
	{
		// The array is used as it is, not copied, and the packet counts as complete.
		data = buffer;
		size = buffer == null ? 0 : buffer.length;
		level = size;
	}

	// appends to the payload; gives the number of bytes taken
	public int addData(byte[] pData, int dataOffset, int dataLength)
	{
		if (data == null)
			data = new byte[size];
		// Example: size 100, level 90, and 20 bytes offered gives 10 bytes taken and a return of
		// 10; the caller keeps the other 10 for the next message.
		int len = Math.min(dataLength, size - level);
		if (len <= 0)
			return 0;
		System.arraycopy(pData, dataOffset, data, level, len);
		level += len;
		return len;
	}

	// copies to a given place in the payload; gives the number of bytes taken
	public int addDataEx(byte[] pData, int dataOffset, int destOffset, int dataLength)
	{
		if (data == null)
			data = new byte[size];
		// The copy is limited by the space after destOffset, and level only moves forward. Writing
		// 10 bytes at 50 into an empty packet gives level 60, even though bytes 0..49 were never
		// written.
		int len = Math.min(dataLength, size - destOffset);
		if (len <= 0)
			return 0;
		System.arraycopy(pData, dataOffset, data, destOffset, len);
		level = Math.max(level, destOffset + len);
		return len;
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

	public void setTimecodes(long absTimecode, long deltaTimecode)
	{
		this.absTimecode = absTimecode;
		this.timecode = deltaTimecode;
	}

	public void setTimecode(long deltaTimecode)
	{
		this.timecode = deltaTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the array without copying, with the limit at size.
		return data == null ? ByteBuffer.allocate(0) : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		// Returns the byte as 0..255, or 0 when the payload is empty.
		return data != null && size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return data != null && size > 1 ? data[1] & 0xff : 0;
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type=" + type + ", src=" + src + ", size=" + size + ", abs=" + absTimecode + ", delta=" + timecode + "]";
	}
}

/*
 * Describes one media packet by reference into a buffer: its type, codec, the offset and length of
 * its bytes, its timecode, duration and key-frame flag. Block, offset and length can be replaced
 * after construction, which points the holder at other bytes while type, codec and timecode stay
 * fixed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One media packet (type 8 audio, 9 video, 18 data) as an FLV tag: a slice of a buffer
 */
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	/**
	 * Kept apart from len and set only through setDataLen, so it stays 0 unless a caller fills it.
	 */
	private int dataLen = 0;
	private long timecode = 0;
	private int duration = 0;
	/**
	 * Duration and key flag are not constructor arguments; they stay 0 and false until their
	 * setters run.
	 */
	private boolean key = false;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}

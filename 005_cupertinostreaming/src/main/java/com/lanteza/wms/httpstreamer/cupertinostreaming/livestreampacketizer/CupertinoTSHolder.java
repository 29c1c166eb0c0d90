/*
 * Carries one media packet's packetized bytes as a slice (block, offset, len) of a buffer,
 * together with its type, codec id and two timecodes. The constructor fixes type, codec and both
 * timecodes, and nothing can change them afterwards. The slice, the payload length and the key
 * flag have setters, so a caller can repoint or relabel the holder after it is built.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * TS packets of one media packet (type 8 audio, 9 video, 18 data) as a slice of a buffer
 */
public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	/**
	 * Stays 0 until setDataLen is called. It is kept apart from len, which is the byte count of
	 * the slice itself.
	 */
	private int dataLen = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * False unless setKey is called, because the constructor does not take it.
	 */
	private boolean key = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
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

	public long getTimecode90()
	{
		return timecode90;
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

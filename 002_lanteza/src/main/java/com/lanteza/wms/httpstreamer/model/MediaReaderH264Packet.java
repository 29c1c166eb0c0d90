/*
 * Wraps an AMF packet with its timecode, an alternate timecode, codec, data offset, sample numbers
 * and a codec-config flag.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecode = 0;
	private long timecodeAlt = 0;
	private int codec = -1;
	private int dataOffset = 0;
	private long sample = -1;
	private long sampleDesc = -1;
	private boolean codecConfig = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecode, int codec, int dataOffset, boolean codecConfig)
	{
		this.packet = packet;
		this.timecode = timecode;
		// The alternate timecode starts equal to timecode and changes only through setTimecodeAlt.
		this.timecodeAlt = timecode;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.codecConfig = codecConfig;
	}

	/**
	 * Always sets codecConfig to false; sample and sampleDesc keep -1 when the first constructor
	 * is used instead.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecode, int codec, int dataOffset, long sample, long sampleDesc)
	{
		this(packet, timecode, codec, dataOffset, false);
		this.sample = sample;
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// Returns -1 when no packet is held.
		return packet == null ? -1 : packet.getType();
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public long getSample()
	{
		return sample;
	}
}

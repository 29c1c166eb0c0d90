package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/** One entry of an encoder's queue: a decoded frame to encode, a packet to pass through or an onMetaData packet. */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	/**
	 * Each constructor fills one kind of entry and leaves the other two fields null. The non-null
	 * field tells what the entry holds.
	 */
	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	/**
	 * timecode and isSetDataFrame are set only for onMetaData entries.
	 */
	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}

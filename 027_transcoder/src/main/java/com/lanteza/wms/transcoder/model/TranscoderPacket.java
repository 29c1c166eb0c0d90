package com.lanteza.wms.transcoder.model;

/** A frame that goes into or comes out of the native transcoder session. */
public class TranscoderPacket
{
	public byte[] buffer = null;
	/**
	 * offset and len are longs. Java arrays index by int, so narrow them before indexing buffer.
	 */
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public long frameType = 0;
}

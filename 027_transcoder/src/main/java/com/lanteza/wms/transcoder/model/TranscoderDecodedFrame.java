package com.lanteza.wms.transcoder.model;

/** A decoded frame: its timecode, frame type and its decoder and encoder buffer counters. */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	/**
	 * -1 means no decoder or encoder buffer counter has been assigned yet.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}

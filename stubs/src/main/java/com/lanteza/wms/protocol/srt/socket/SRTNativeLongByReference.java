package com.lanteza.wms.protocol.srt.socket;

/**
 * Part of the stand-in for the SRT native socket library (see SRTNativeAPI): a long that a call fills in.
 */
public class SRTNativeLongByReference
{
	public long value = 0;
}

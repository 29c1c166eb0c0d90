package com.lanteza.wms.protocol.srt.socket;

/**
 * Part of the stand-in for the SRT native socket library (see SRTNativeAPI): an int that a call fills in.
 */
public class SRTNativeIntByReference
{
	public int value = 0;
}

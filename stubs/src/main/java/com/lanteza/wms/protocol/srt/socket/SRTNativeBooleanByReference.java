package com.lanteza.wms.protocol.srt.socket;

/**
 * Part of the stand-in for the SRT native socket library (see SRTNativeAPI): a boolean that a call fills in.
 */
public class SRTNativeBooleanByReference
{
	public boolean value = false;
}

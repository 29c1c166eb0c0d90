package com.lanteza.wms.protocol.srt.socket;

/**
 * Part of the stand-in for the SRT native socket library (see SRTNativeAPI): a String that a call fills in.
 */
public class SRTNativeStringByReference
{
	public String value = null;
}

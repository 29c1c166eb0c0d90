package com.lanteza.wms.protocol.srt.socket;

/**
 * Part of the stand-in for the SRT native socket library (see SRTNativeAPI): one socket option (SRTO_* number)
 * and its value, applied to a socket by SRTNativeAPI.setSocketSettings.
 */
public class SRTSocketSetting
{
	private final int option;
	private final Object value;

	public SRTSocketSetting(int option, Object value)
	{
		this.option = option;
		this.value = value;
	}

	public int getOption()
	{
		return option;
	}

	public Object getValue()
	{
		return value;
	}
}

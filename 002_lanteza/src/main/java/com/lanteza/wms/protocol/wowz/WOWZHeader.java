package com.lanteza.wms.protocol.wowz;

// the header of one WOWZ message: the RTMP message fields in one fixed-size frame header
public class WOWZHeader
{
	public static final byte FLAG_TIMECODEABS = 0x01;
	public static final byte FLAG_PROTOCOL = 0x02;

	public byte flags = 0;
	public int cid = 0;
	public int type = 0;
	public int size = 0;
	public int src = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;

	public void updateFlags()
	{
		flags = (byte)((isTimecodeAbs ? FLAG_TIMECODEABS : 0) | (isProtocol ? FLAG_PROTOCOL : 0));
	}
}

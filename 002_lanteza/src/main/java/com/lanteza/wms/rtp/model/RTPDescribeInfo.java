package com.lanteza.wms.rtp.model;

// What a packetizer tells the SDP of a track: its media description lines, payload type, clock rate and channel count
public class RTPDescribeInfo
{
	private String sdpStr = null;
	private int sdpTypeId = 0;
	/**
	 * Ticks per second of the track's RTP timestamps. Like channels, it stays 0 until set.
	 */
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}

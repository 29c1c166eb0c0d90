package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * A media packet of a DVR chunk: the fragment packet that is written, with its 90 kHz timecode.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket;
	/**
	 * In 90 kHz units, so one second is 90000. It is 0 until setTimecode90 is called.
	 */
	private long timecode90 = 0;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}

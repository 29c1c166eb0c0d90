package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

/**
 * One audio (8), video (9) or data (18) sample of a Smooth Streaming fragment
 */
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getSize()
	{
		return fragmentList.size();
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}

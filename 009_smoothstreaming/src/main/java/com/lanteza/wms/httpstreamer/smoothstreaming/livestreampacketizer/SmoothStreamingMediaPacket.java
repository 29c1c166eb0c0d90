package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/**
 * One audio (8), video (9) or data (18) sample of a Smooth Streaming fragment
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	/**
	 * Replaces the whole byte list held by the parent class. deserialize instead adds to the
	 * existing list.
	 */
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}

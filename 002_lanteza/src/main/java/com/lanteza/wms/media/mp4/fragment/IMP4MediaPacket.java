/*
 * Read view of one MP4 sample: type, timing, frame type, data fragments.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	int getType();
	long getTimecode();
	int getCTTS();
	int getFrameType();
	long getSize();
	PacketFragmentList getFragmentList();
}

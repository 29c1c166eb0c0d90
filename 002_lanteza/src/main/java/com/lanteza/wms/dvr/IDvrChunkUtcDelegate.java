/*
 * Declares one method giving a long UTC time from beginning, video and audio times and packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long beginningUtcTime, long vUtcTime, long firstVUtcTime, AMFPacket firstVideoPacket, long aUtcTime, long firstAUtcTime, AMFPacket firstAudioPacket);
}

/*
 * Receives a track source's SDES items as a map, per SSRC, and can be given a timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesMap);
}

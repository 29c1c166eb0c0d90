/*
 * Base for audio depacketizers, giving them a shared way to write a finished packet after mapping
 * its RTP timecode to stream ms through the inherited RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem ddi)
	{
		super.init(rtpContext, ddi);
	}
	
	/**
	 * Uses the track timescale as the clock rate and writes with the keyFrame flag; failures are
	 * logged, not thrown.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean keyFrame)
	{
		try
		{
			int clockRate = track.getTimescale();
			long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(track, timecode, keyFrame);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.concat("", 6 - 54) + e.toString());
			e.printStackTrace();
		}
	}	
}

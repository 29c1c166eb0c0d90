package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerADPCMTest
{
	// the adjusted timecode is that of the last packet: RTP timestamp 16000 at 8 kHz is 2 s when the
	// timecodes are synced to the RTP timecode (no sender report needed)
	@Test
	public void adjustedTimecodeIsOfLastPacket()
	{
		RTPTrack track = RTPDePacketizerMPEG4AACTest.audioTrack(8000);
		RTPDePacketizerADPCM depacketizer = new RTPDePacketizerADPCM();
		depacketizer.startup(track);

		byte[] p = new byte[12 + 4];
		p[0] = (byte)0x80;
		p[1] = (byte)(0x80 | 96);
		BufferUtils.longToByteArray(16000L, p, 4, 4);
		BufferUtils.longToByteArray(0x1234L, p, 8, 4);
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(2000, depacketizer.getAdjTimecode(track));
	}
}

package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEG4LATMTest
{
	// a track whose session description has no config gets the default mux config's AAC config (32 kHz, stereo)
	@Test
	public void trackWithoutConfigGetsDefaultCodecConfig()
	{
		RTPTrack track = RTPDePacketizerMPEG4AACTest.audioTrack(32000);
		RTPDePacketizerMPEG4LATM depacketizer = new RTPDePacketizerMPEG4LATM();
		depacketizer.startup(track);

		byte[] p = {(byte)0x80, (byte)(0x80 | 96), 0, 1, 0, 0, 0, 0, 0, 0, 0x12, 0x34, 2, 0x21, 0x22};
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertArrayEquals(new byte[]{0x12, (byte)0x90}, track.getCodecConfig());
	}
}

package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerMPEG4AACTest
{
	// an audio track of an RTP stream whose timecodes are synced to the RTP timecode (no sender report needed)
	static RTPTrack audioTrack(int timescale)
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("audio");
		track.setStream(rtpStream);
		track.setTimescale(timescale);
		return track;
	}

	// RFC 3640 payload whose AU-headers-length (0x0108 = 264 bits) needs both bytes: 11 AU headers of 24 bits
	// (every fmtp length 7: size, index, 3 flags, auxiliary), 3 bytes the depacketizer skips, then the AUs:
	// ten of 1 byte and last an ADTS frame (AAC LC, 44.1 kHz, stereo), from which the track's codec config is taken
	@Test
	public void auHeadersLengthUsesBothBytes()
	{
		RTPTrack track = audioTrack(44100);
		track.addTrackInfo("", "7");
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.startup(track);

		byte[] adts = {(byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x01, 0x3f, (byte)0xfc, 0x21, 0x00};
		byte[] p = new byte[12 + 2 + 11 * 3 + 3 + 10 + adts.length];
		p[0] = (byte)0x80;
		p[1] = (byte)(0x80 | 96);
		BufferUtils.longToByteArray(0x1234L, p, 8, 4);
		p[12] = 0x01;
		p[13] = 0x08;
		for (int au = 0; au < 11; au++)
			p[14 + au * 3] = (byte)((au < 10 ? 1 : adts.length) << 1);
		System.arraycopy(adts, 0, p, p.length - adts.length, adts.length);
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertArrayEquals(new byte[]{0x12, 0x10}, track.getCodecConfig());
	}

	// two AU headers (55 bits): the second carries the CTS flag and a delta of 50, so its time is the
	// RTP timestamp (1000) plus 50; with the RTP timecode as sync and a 1000 Hz clock that is the adjusted time
	@Test
	public void ctsDeltaCountsFromTheRtpTimestamp()
	{
		RTPTrack track = audioTrack(1000);
		track.addTrackInfo("", "7");
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.startup(track);

		byte[] p = {(byte)0x80, (byte)(0x80 | 96), 0, 1, 0, 0, 0x03, (byte)0xe8, 0, 0, 0x12, 0x34,
			0x00, 0x37, 0x02, 0x00, 0x00, 0x02, 0x02, (byte)0xc8, 0x00, 0, 0, 0, 0x21, 0x22};
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(1050, depacketizer.getAdjTimecode(track));
	}
}

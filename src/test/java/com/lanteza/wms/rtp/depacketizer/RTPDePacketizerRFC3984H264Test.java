package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerRFC3984H264Test
{
	/**
	 * Records each frame handed to sendPacket as bytes instead of sending it.
	 */
	static class Frames extends RTPDePacketizerRFC3984H264
	{
		List<byte[]> frames = new ArrayList<byte[]>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean closeAndSendPacket)
		{
			frames.add(packet.toArray());
		}
	}

	/**
	 * Builds an RTP version 2 packet with payload type 97 (plus the marker bit when asked), SSRC
	 * 0x1234 and the payload ints cut to bytes.
	 */
	static byte[] rtp(int seq, long timestamp, boolean marker, int... payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[1] = (byte)((marker ? 0x80 : 0) | 97);
		BufferUtils.longToByteArray(seq, p, 2, 2);
		BufferUtils.longToByteArray(timestamp, p, 4, 4);
		BufferUtils.longToByteArray(0x1234L, p, 8, 4);
		for (int i = 0; i < payload.length; i++)
			p[12 + i] = (byte)payload[i];
		return p;
	}

	// STAP-A and FU-A payloads of one timestamp become one frame of length prefixed NAL units;
	// the frame that was under way when the track joined is dropped
	@Test
	public void aggregatedAndFragmentedNalUnitsBecomeOneFrame()
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("video");
		track.setStream(rtpStream);
		track.setTimescale(90000);
		Frames depacketizer = new Frames();
		depacketizer.startup(track);

		// The STAP-A type is 24, and each unit in it follows a 16-bit size: 4 for the SPS and 2
		// for the PPS.
		byte[][] packets = {
			rtp(0, 6000, true, 0x41, 7),                                              // tail of a frame joined late
			rtp(1, 9000, false, 24, 0, 4, 0x67, 0x42, 0x00, 0x1e, 0, 2, 0x68, 0xce), // STAP-A: SPS, PPS
			rtp(2, 9000, false, 0x7c, 0x85, 1, 2, 3),                                 // FU-A start of an IDR slice
			rtp(3, 9000, true, 0x7c, 0x45, 4, 5),                                     // FU-A end
			rtp(4, 12000, true, 0x41, 9)};                                           // next frame
		for (byte[] p : packets)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// Only the 9000 frame is expected. The 6000 tail is dropped, and the 12000 frame has no
		// packet after it.
		assertEquals(1, depacketizer.frames.size());
		// Each NAL unit gets a 4-byte length. The IDR's 6 bytes are the rebuilt header 0x65 (nri
		// 0x60 of indicator 0x7c, type 5 of FU header 0x85) followed by fragment bytes 1 to 5.
		assertArrayEquals(new byte[]{0, 0, 0, 4, 0x67, 0x42, 0x00, 0x1e, 0, 0, 0, 2, 0x68, (byte)0xce, 0, 0, 0, 6, 0x65, 1, 2, 3, 4, 5},
			depacketizer.frames.get(0));
	}
}

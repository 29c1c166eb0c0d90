/*
 * Sends one 3000-byte IDR NAL unit through the H.264 packetizer on an interleaved RTSP connection.
 * Each output packet starts with '$', a channel byte and a 16-bit length. A sender report comes
 * first on channel 1, then three FU-A fragments on channel 0. The test rebuilds the NAL from the
 * fragments and checks each RTP header and FU byte along the way.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RTPPacketizerRFC3984H264Test
{
	// an H.264 NAL unit larger than an RTP packet leaves, interleaved on the RTSP connection, as FU-A fragments after a sender report
	@Test
	public void largeNalUnitIsSentAsFUAFragments()
	{
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("video");
		track.setStream(rtpStream);
		// Interleaved output sends RTP on channel 0 and RTCP on channel 1, the out port numbers
		// set next.
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		track.setTimescale(90000);

		byte[] nal = new byte[3000];
		for (int i = 0; i < nal.length; i++)
			nal[i] = (byte)i;
		nal[0] = 0x65; // IDR slice
		// The FLV body is 0x17, then 1, then 3 composition time bytes, then the 4-byte NAL length
		// at offset 5 and the NAL from offset 9.
		AMFPacket packet = new AMFPacket(0x09, 1, 9 + nal.length);
		byte[] flv = packet.getData();
		flv[0] = 0x17; // key frame, AVC
		flv[1] = 1;    // NAL units
		BufferUtils.intToByteArray(nal.length, flv, 5, 4);
		System.arraycopy(nal, 0, flv, 9, nal.length);

		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A timecode of 1000 ms becomes RTP timestamp 90000 at the 90 kHz timescale.
		packetizer.handleAMFPacket(out, null, track, packet, 1000);

		byte[] b = out.toByteArray();
		// RTCP sender report on channel 1
		assertEquals('$', b[0]);
		assertEquals(1, b[1]);
		// The RTCP packet begins at b[4], so b[5] holds its packet type, 200, a sender report.
		assertEquals(200, b[5] & 0xff);
		// Skips the 4-byte interleave header plus the sender report's length.
		int pos = 4 + (int)BufferUtils.byteArrayToLong(b, 2, 2);

		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		// FU-A fragments leave out the NAL header byte, so it is written first.
		rebuilt.write(nal[0]);
		// 0x85 is the start bit plus type 5, 0x05 a middle fragment, and 0x45 the end bit plus
		// type 5.
		int[] fuHeaders = {0x85, 0x05, 0x45};
		for (int i = 0; i < fuHeaders.length; i++)
		{
			assertEquals('$', b[pos]);
			assertEquals(0, b[pos + 1]);
			int len = (int)BufferUtils.byteArrayToLong(b, pos + 2, 2);
			int rtp = pos + 4;
			assertEquals(i == 2 ? 0x80 + 97 : 97, b[rtp + 1] & 0xff); // marker on the last fragment
			assertEquals(i + 1, BufferUtils.byteArrayToLong(b, rtp + 2, 2));
			assertEquals(90000, BufferUtils.byteArrayToLong(b, rtp + 4, 4));
			assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(b, rtp + 8, 4));
			// 0x7c is NRI 3 taken from 0x65, combined with FU-A type 28.
			assertEquals(0x7c, b[rtp + 12] & 0xff); // FU-A indicator with the NAL's nri
			assertEquals(fuHeaders[i], b[rtp + 13] & 0xff);
			// The fragment payload follows the 12-byte RTP header and the 2 FU bytes.
			rebuilt.write(b, rtp + 14, len - 14);
			pos = rtp + len;
		}
		assertEquals(b.length, pos);
		assertArrayEquals(nal, rebuilt.toByteArray());
		// The count is the 3 fragments; the sender report is not counted.
		assertEquals(3, packetizer.getPacketCount());
	}
}

/*
 * Checks the byte layout of a 28-byte RTCP sender report built from an SSRC, a time in
 * milliseconds, an RTP timestamp and two counts.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RTPPacketizerRTCPSenderTest
{
	@Test
	public void senderReportLayout()
	{
		byte[] sr = RTPPacketizerRTCPSender.createSenderReport(0xcafebabeL, 1500L, 90000L * 3, 7, 7000);
		assertEquals(28, sr.length);
		assertEquals(0x80, sr[0] & 0xff);
		assertEquals(200, sr[1] & 0xff);
		assertEquals(6, BufferUtils.byteArrayToLong(sr, 2, 2)); // length in 32 bit words minus one
		assertEquals(0xcafebabeL, BufferUtils.byteArrayToLong(sr, 4, 4));
		// NTP seconds count from 1900, which is 2208988800 s before 1970; 1500 ms therefore gives
		// 1 s past that offset here and a fraction of one half.
		assertEquals(2208988800L + 1, BufferUtils.byteArrayToLong(sr, 8, 4));
		assertEquals(0x80000000L, BufferUtils.byteArrayToLong(sr, 12, 4)); // half a second
		// The RTP timestamp is written as given: 90000 × 3.
		assertEquals(270000L, BufferUtils.byteArrayToLong(sr, 16, 4));
		assertEquals(7, BufferUtils.byteArrayToLong(sr, 20, 4));
		assertEquals(7000, BufferUtils.byteArrayToLong(sr, 24, 4));
	}
}

package com.lanteza.wms.media.ts;

import static org.junit.Assert.*;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	private static int pcrPID(byte[] pmt)
	{
		// The PCR PID is the 13 bits in bytes 13 and 14 of the packet.
		return ((pmt[13] & 0x1f) << 8) | (pmt[14] & 0xff);
	}

	// the PMT names the video PID as the PCR stream, the audio PID without video, none (0x1fff) when disabled
	@Test
	public void pmtPcrPid()
	{
		byte[] pmt = new byte[TransportStreamUtils.TS_PACKETLEN];
		TransportStreamUtils.fillPMT(pmt, 0, 0, false, 0x100, 0x101, 0x1b, 0x0f);
		assertEquals(0x47, pmt[0] & 0xff);
		assertEquals(0x100, pcrPID(pmt));
		// two streams of 5 bytes, 9 bytes of header and 4 of CRC
		assertEquals(9 + 10 + 4, pmt[7] & 0xff);
		// The first stream's type sits at byte 17.
		assertEquals(0x1b, pmt[17] & 0xff);

		// An unknown video type counts as no video, so the audio PID carries the PCR.
		TransportStreamUtils.fillPMT(pmt, 0, 0, false, 0x100, 0x101, TransportStreamUtils.STREAM_TYPE_VIDEO_UNKNOWN, 0x0f);
		assertEquals(0x101, pcrPID(pmt));

		TransportStreamUtils.fillPMT(pmt, 0, 0, true, 0x100, 0x101, 0x1b, 0x0f);
		assertEquals(0x1fff, pcrPID(pmt));
	}
}

package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import org.junit.Test;

public class H264UtilsTest
{
	// avcC of a 320x240 baseline stream (level 3.0): one SPS, one PPS
	private static final byte[] AVCC = {0x01, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0x00, 0x08,
			0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4,
			0x01, 0x00, 0x04, 0x68, (byte)0xCE, 0x3C, (byte)0x80};

	@Test
	public void decodeAVCCReadsProfileLevelAndSizeFromTheSPS()
	{
		// Profile, level and picture size all come from the SPS inside the avcC.
		H264CodecConfigInfo info = H264Utils.decodeAVCC(AVCC);
		assertEquals(H264Utils.PROFILE_BASELINE, info.profileIDC);
		assertEquals(30, info.levelIDC);
		assertEquals(320, info.width);
		assertEquals(240, info.height);
	}

	@Test
	public void escapeAndUnescapeRoundTripANalUnitInsideABuffer()
	{
		// a prefix NAL unit (type 14) keeps its three header extension bytes as they are
		byte[] buf = {0x7F, 0x0E, 0x00, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x05};
		// Starting at offset 1 leaves the byte ahead of the NAL unit out. 00 00 01 becomes 00 00
		// 03 01, and 00 00 00 becomes 00 00 03 00.
		byte[] escaped = H264Utils.nalEscape(buf, 1, buf.length - 1);
		assertArrayEquals(new byte[]{0x0E, 0x00, 0x00, 0x01, 0x00, 0x00, 0x03, 0x01, 0x00, 0x00, 0x03, 0x00, 0x05}, escaped);
		// Unescaping must give back exactly the bytes that went in.
		assertArrayEquals(java.util.Arrays.copyOfRange(buf, 1, buf.length), H264Utils.nalUnescape(escaped, 0, escaped.length));
	}
}

/*
 * Checks AACUtils' ADTS and codec config parsing. A 7-byte ADTS header written from an AACFrame
 * decodes back to the same profile, rate, channels and size. A header with a broken first byte
 * decodes to null. Codec configs report the sample rate and samples per frame, and the
 * explicit-SBR config reports twice the LC values.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void adtsHeaderWrittenFromAFrameDecodesBack()
	{
		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(2);
		// ADTS rate index 4 is 44100 Hz, read back below as the sample rate.
		frame.setRateIndex(4);
		frame.setChannelIndex(2);
		frame.setSize(371);
		byte[] header = new byte[7];
		AACUtils.frameToDTSBuffer(frame, header, 0);

		AACFrame decoded = AACUtils.decodeFrame(header, 0);
		assertEquals(2, decoded.getProfileObjectType());
		assertEquals(44100, decoded.getSampleRate());
		assertEquals(2, decoded.getChannels());
		assertEquals(371, decoded.getSize());
		assertEquals(1024, decoded.getSampleCount());

		// 0x12 breaks the sync word at the start of an ADTS header, so decodeFrame returns null.
		header[0] = 0x12;
		assertNull(AACUtils.decodeFrame(header, 0));
	}

	@Test
	public void heAACConfigCountsSamplesAtTheExtensionRate()
	{
		// AAC LC, 44.1 kHz, stereo
		AACFrame lc = AACUtils.decodeAACCodecConfig(new byte[] {0x12, 0x10}, 0);
		assertEquals(44100, lc.getSampleRate());
		assertEquals(1024, lc.getSampleCount());

		// explicit SBR: core 24 kHz, extension 48 kHz, 2048 output samples a frame
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[] {0x2B, 0x11, (byte)0x88, 0x00}, 0);
		// With SBR the reported rate is the 48 kHz extension rate and a frame counts 2048 samples,
		// twice the 1024 of AAC LC.
		assertEquals(48000, he.getSampleRate());
		assertEquals(2, he.getChannels());
		assertEquals(2048, he.getSampleCount());
	}
}

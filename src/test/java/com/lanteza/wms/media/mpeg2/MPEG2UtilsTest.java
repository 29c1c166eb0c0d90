/*
 * Checks that decoding an MPEG-2 sequence header gives its frame rate, its coded width, and a
 * display width derived from its aspect ratio.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// a 720x576 sequence header with aspect_ratio_information 3 (16:9) and frame_rate_code 4 (30000/1001)
	@Test
	public void sequenceHeaderGivesFrameRateAndDisplayWidth()
	{
		byte[] config = {0, 0, 1, (byte) 0xB3, 0x2D, 0x02, 0x40, 0x34, 0, 0, 0, 0};
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(config, 0, config.length);

		assertEquals(30000.0 / 1001.0, info.frameRate, 0.0001);
		assertEquals(720, info.frameWidth);
		// A 16:9 picture 576 lines high is shown 576 × 16 / 9 = 1024 pixels wide.
		assertEquals(1024, info.displayWidth);
	}
}

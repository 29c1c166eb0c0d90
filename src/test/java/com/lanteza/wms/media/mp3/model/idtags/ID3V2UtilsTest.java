package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

public class ID3V2UtilsTest
{
	// ID3v2 tag and frame sizes are sync-safe: 7 bits a byte, so no size byte looks like a frame sync
	@Test
	public void syncSafeIntegersUseSevenBitsPerByte()
	{
		byte[] data = new byte[6];
		ID3V2Utils.intToByteArraySafeSync(0x0FFFFFFF, data, 1, 4);
		// 0x0FFFFFFF is the largest 28-bit value: every byte is 0x7f. The bytes around the field
		// stay untouched.
		assertArrayEquals(new byte[] {0, 0x7f, 0x7f, 0x7f, 0x7f, 0}, data);
		assertEquals(0x0FFFFFFF, ID3V2Utils.byteArrayToIntSafeSync(data, 1, 4));

		ID3V2Utils.intToByteArraySafeSync(300, data, 0, 4);
		// 300 is 2 * 128 + 44, giving 0x02 then 0x2C.
		assertArrayEquals(new byte[] {0, 0, 0x02, 0x2C}, java.util.Arrays.copyOf(data, 4));
		assertEquals(300, ID3V2Utils.byteArrayToIntSafeSync(data, 0, 4));
	}
}

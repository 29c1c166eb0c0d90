/*
 * Checks that a CTR MPEGDashEncInfo yields an AES-CTR encryptor with a 16-byte block whose
 * successive 8-byte IVs count up by one. It also checks that ALGORITHMID_NONE yields null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MPEGDashEncryptorFactoryTest
{
	@Test
	public void ctrKeyGivesAnEncryptorWithANewIVForEachSample()
	{
		MPEGDashEncInfo encInfo = new MPEGDashEncInfo("0x000102030405060708090a0b0c0d0e0f", "https://keys.invalid/k1", "9a04f079-9840-4286-ab92-e65be0885f95",
				"00112233445566778899aabbccddeeff", MPEGDashEncInfo.ALGORITHMID_CTR);
		IMPEGDashEncryptor encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		assertTrue(encryptor instanceof MPEGDashEncryptorAESCTR);
		assertEquals(16, encryptor.getBlockSize());

		byte[] first = encryptor.startEncryption();
		byte[] second = encryptor.startEncryption();
		assertEquals(8, first.length);
		// Lowering the second IV's last byte by one makes it equal to the first, so each call adds
		// one to the last byte.
		second[7]--;
		assertArrayEquals(first, second);

		encInfo.setAlgorithm(MPEGDashEncInfo.ALGORITHMID_NONE);
		assertNull(MPEGDashEncryptorFactory.createEncryptor(encInfo));
	}
}

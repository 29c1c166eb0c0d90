/*
 * Builds a PlayReady key record with its setters, writes it to bytes with serialize, reads it back
 * from a ByteBuffer with deserialize, and checks that each field set comes back unchanged.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void keyInfoSurvivesSerializeAndDeserialize()
	{
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		info.setKeyId(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		info.setContentKey(new byte[] { 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 });
		info.setChecksum(new byte[] { 7, 7, 7, 7, 7, 7, 7, 7 });
		// The ü in the URL checks that the text survives the round trip, not only its ASCII part.
		info.setLicenseURL("http://localhost/schl\u00fcssel");
		info.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		info.setIvLen(8);

		PlayReadyKeyInfo copy = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(info.serialize()));

		assertArrayEquals(info.getKeyId(), copy.getKeyId());
		assertArrayEquals(info.getContentKey(), copy.getContentKey());
		assertArrayEquals(info.getChecksum(), copy.getChecksum());
		// No seed was ever set, so the copy must carry none.
		assertNull(copy.getSeed());
		assertEquals("http://localhost/schl\u00fcssel", copy.getLicenseURL());
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CBC, copy.getAlgorithmId());
		assertEquals(8, copy.getIvLen());
		// The copy counts as complete even though it has no seed.
		assertTrue(copy.isComplete());
	}
}

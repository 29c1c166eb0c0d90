/*
 * Checks which encryptor CupertinoEncryptorFactory returns for each CupertinoEncInfo method
 * constant, and runs a two-block chunk through the AES-128 encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

import org.junit.Test;

public class CupertinoEncryptorFactoryTest
{
	private static ICupertinoEncryptor create(int method)
	{
		// Every method gets the same remaining arguments, so only the method constant changes the
		// factory's choice.
		return CupertinoEncryptorFactory.createEncryptor(new CupertinoEncInfo(method, "00112233445566778899aabbccddeeff", new byte[16], "key"));
	}

	@Test
	public void factoryChoosesTheEncryptorOfTheMethod()
	{
		// With no method the factory gives no encryptor, so a caller receives null.
		assertNull(create(CupertinoEncInfo.METHOD_NONE));
		assertTrue(create(CupertinoEncInfo.METHOD_AES_128) instanceof CupertinoEncryptorAES128);
		assertTrue(create(CupertinoEncInfo.METHOD_SAMPLE_AES) instanceof CupertinoEncryptorSampleAES);
		assertTrue(create(CupertinoEncInfo.METHOD_SAMPLE_AES).isSampleEncryptor());
		assertTrue(create(CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY) instanceof CupertinoEncryptorEnvelopePlayReady);
		assertTrue(create(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY) instanceof CupertinoEncryptorChunkPlayReady);
	}

	// The cipher and provider names are hidden strings (""): AES-128 gets no cipher (the error is
	// logged), encrypts no block, and a chunk run through it, as the VOD index does, comes back empty.
	@Test
	public void aes128ChunkComesBackEmptyWhileTheCipherNameIsHidden()
	{
		// Built without a method argument, this info still yields a chunk encryptor, as the next
		// assertion checks.
		CupertinoEncInfo encInfo = new CupertinoEncInfo("00112233445566778899aabbccddeeff", new byte[16], "key");
		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		assertTrue(encryptor.isChunkEncryptor());
		encryptor.init(encInfo, 1);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		// The input chunk is two 188-byte blocks.
		chunk.addBlock(new byte[188], 0, 188);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		assertEquals(0, chunk.getBlockCount());
		// The encryptor is closed once the chunk has been run through it.
		encryptor.close();
	}
}

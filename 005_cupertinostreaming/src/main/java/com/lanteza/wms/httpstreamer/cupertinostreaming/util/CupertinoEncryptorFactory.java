/*
 * Creates the encryptor that matches an encryption info's method code, after making sure the
 * BouncyCastle security provider has been added once per process.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	/**
	 * Public lock and flag that guard the one-time provider setup across threads.
	 */
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void addSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
		            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 7 * 3)+e.toString());
				}
				// Cleared even when adding the provider failed, so no retry happens; the failure
				// is only logged.
				initProvider = false;
			}
		}
	}

	/**
	 * Returns an encryptor that still needs init; it returns null for METHOD_NONE or any unknown
	 * code.
	 */
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo cupertinoEncInfo)
	{
		ICupertinoEncryptor cupertinoEncryptor = null;
		
		addSecurityProvider();
		
		switch(cupertinoEncInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				cupertinoEncryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				cupertinoEncryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			default:
				break;
		}

		return cupertinoEncryptor;
	}
	
}

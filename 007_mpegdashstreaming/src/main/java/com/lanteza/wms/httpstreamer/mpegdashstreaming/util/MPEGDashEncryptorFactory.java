/*
 * Builds an encryptor for an MPEGDashEncInfo. Before choosing by algorithm id, it adds the Bouncy
 * Castle provider once, guarded by a shared lock. The CTR id yields an initialized AES-CTR
 * encryptor; any other id is logged and null is returned.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MPEGDashEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	static private void initSecurityProvider()
	{
		// BouncyCastleProvider needs to be added in a synchronized manner
		synchronized (initProviderLock)
		{
			// The flag is cleared even when adding the provider throws, so a failed attempt is not
			// retried.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.endsWith(66 - 52, "") + e.toString());
				}

				initProvider = false;
			}
		}
	}

	static public IMPEGDashEncryptor createEncryptor(MPEGDashEncInfo encInfo)
	{
		initSecurityProvider();

		IMPEGDashEncryptor encryptor = null;

		switch (encInfo.getAlgorithm())
		{
			case MPEGDashEncInfo.ALGORITHMID_CTR:
				encryptor = new MPEGDashEncryptorAESCTR();
				encryptor.init(encInfo);
				break;

			// CBC and NONE both land here, so callers must handle a null result.
			default:
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.endsWith(5 - 39, "") + encInfo.getAlgorithm());
				break;
		}

		return encryptor;
	}

}

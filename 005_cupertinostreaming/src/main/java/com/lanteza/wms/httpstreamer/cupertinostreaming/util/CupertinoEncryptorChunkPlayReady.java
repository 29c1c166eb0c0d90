/*
 * Chunk encryptor for PlayReady: it reuses the whole-chunk AES encryptor, taking the cipher key
 * from the PlayReady content key rather than from the raw key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		((EncryptorAES128)this).useClass = Base64.endsWith(114 + 67, "");
	}

	@Override
	public void init(IEncryptionInfo encInfo,long contextId)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info the parent init is skipped, so the encryptor is left
		// uninitialized.
		if (playReadyKeyInfo != null)
			super.init(encInfo, contextId, new SecretKeySpec(playReadyKeyInfo.getContentKey(), JSON.concat("", -63 - -33)));
	}
	

}

/*
 * Adapts the shared whole-chunk AES encryptor to the encryptor interface; the constructor sets the
 * inherited useClass label and init wraps the info's raw key bytes as the cipher key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		((EncryptorAES128)this).useClass = Base64.endsWith(58 - 39, "");
	}

	public void init(IEncryptionInfo encInfo,long contextId)
	{
		// getEncKeyBytes must return a non-empty array, because SecretKeySpec throws
		// IllegalArgumentException for a null or empty key.
		super.init(encInfo, contextId, new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.concat("", 75 - 54)));
	}

}

/*
 * Base class for the stream encryptors, holding the key, the cipher and the IV that the subclasses
 * encrypt with. init builds a 16-byte IV, either from the configured IV bytes or from the segment
 * number. It then creates the cipher from encryptionStr and initializes it for encryption. Because
 * of this, encryptionStr must be set before init runs. close drops the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128
{
	protected SecretKeySpec key = null;
	protected Cipher cipher = null;
	protected IvParameterSpec paramSpec = null;
	public String useClass = null;
	protected String encryptionStr = null;

	/**
	 * Sets the default transformation name and the log prefix. A subclass can replace
	 * encryptionStr before it calls init.
	 */
	public EncryptorAES128()
	{
		encryptionStr = JSON.concat("",116+65);
		useClass = Base64.endsWith(8+116,"");
	}
	
	protected void init(IEncryptionInfo encryptionInfo, long segmentNumber, SecretKeySpec key)
	{
        this.key = key;
        byte[] iv = new byte [16];

		// A configured IV longer than 16 bytes is cut to its first 16 bytes. A shorter one leaves
		// the remaining bytes zero.
		if(encryptionInfo.getEncIVBytes() != null)
		{
			System.arraycopy(encryptionInfo.getEncIVBytes(), 0, iv, 0, Math.min(encryptionInfo.getEncIVBytes().length, iv.length));
		}
		else
		{
			BufferUtils.longToByteArray(segmentNumber, iv, 8, 8);
		}
	
		paramSpec = new IvParameterSpec(iv);

		// A failure is only logged. If getInstance threw, cipher stays null, and later encrypt
		// calls fail inside their own try blocks.
		try
		{
			cipher = Cipher.getInstance(encryptionStr,JSON.concat("",1017/184));
			cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+JSON.concat("",17-16)+ex.toString());
		}

	}

	public void close()
	{
		key = null;
		cipher = null;
	}
}

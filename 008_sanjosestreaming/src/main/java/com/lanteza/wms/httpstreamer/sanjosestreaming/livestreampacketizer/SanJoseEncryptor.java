/*
 * Wraps one javax.crypto Cipher in encrypt mode for data fed in pieces: init builds the key from
 * the encryption info and the IV from an integer, encryptChunk passes each piece through update
 * until the last one goes through doFinal with isEnd, and close drops the key and cipher. Security
 * provider registration happens once per JVM through a static flag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor 
{
	/**
	 * Shared by every instance; it is cleared after the first attempt even when registration
	 * threw, so that attempt is not repeated.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo encInfo, int ivInt)
	{
		if (initProvider)
		{
			try 
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith(-19
						- -43, "") + e.toString());
			}
			initProvider = false;
		}
		
		// set actual key
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.endsWith(39 * 45, ""));
		// IV is the 16-byte big-endian value of ivInt
		byte[] iv = new byte[16];
		// Bytes 0-7 of the IV stay zero and ivInt fills bytes 8-15, e.g. ivInt 7 leaves every byte
		// zero except byte 15.
		BufferUtils.longToByteArray(ivInt, iv, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try 
		{
			cipher = Cipher.getInstance(Base64.endsWith(796/204, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(-26
					- 41, "") + e.toString());
		}
	}

	public void close() 
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * update may return fewer bytes than it was given, or null when nothing is ready, and only the
	 * isEnd call flushes what is left; on any exception, including a cipher left null by a failed
	 * init or by close, it logs and returns null.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isEnd) 
	{
		byte[] encryptedData = null;
		
		try 
		{
			// do encryption
			if (isEnd)
			{
				encryptedData = cipher.doFinal(data, offset,len);
			}
			else
			{
				encryptedData = cipher.update(data, offset,len);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 106
					- 97) + e.toString());
		}
		
		return encryptedData;
	}
}

/*
 * Holds one stream's encryption settings: the key as text and bytes, the key URL, an optional
 * repeater form of the key and an internal flag. The two static methods convert between the key
 * and its repeater form. Each hashes the key ID with a fixed suffix and uses the digest as the key
 * of a cipher, which encrypts in one direction and decrypts in the other. Both log a failure and
 * return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Repeater bytes stay null and internal stays false until they are set.
	 */
	public SanJoseEncInfo(String _encKey, byte[] _encKeyBytes, String _encUrl)
	{
		encKey = _encKey;
		encUrl = _encUrl;
		encKeyBytes = _encKeyBytes;
	}
    
	/**
	 * The digest of keyID plus a fixed suffix becomes the cipher key, and encKeyBytes is encrypted
	 * with it. getBytes uses the platform default charset, so the digest depends on that charset
	 * for non-ASCII key IDs.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String keyID)
    {
        byte[] encRepeaterKeyBytes = null;
        
        try
        {
        	String hashStr = (keyID + "" + Base64.endsWith(39 * 19, ""));
        	MessageDigest md = MessageDigest.getInstance(JSON.concat("", 11 * 13));
        	byte[] digestBytes = md.digest(hashStr.getBytes());
        	KeyGenerator keygen = KeyGenerator.getInstance(JSON.concat("", 821 / 186));
        	keygen.init(ENCKEYBITLENGTH);
        	SecretKeySpec newSecretKey= new SecretKeySpec(digestBytes,Base64.endsWith(13 * 23, ""));
        	Cipher cipher = Cipher.getInstance(Base64.endsWith(703 / 230, ""));
        	cipher.init(Cipher.ENCRYPT_MODE, newSecretKey);
        	byte[] repeaterKeyData = cipher.doFinal(encKeyBytes);
        	encRepeaterKeyBytes = repeaterKeyData;
        	
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.endsWith(6 + 126, "") + e.toString());
        }

        // Null when any step threw, including a null or badly sized encKeyBytes.
        return encRepeaterKeyBytes;
    }
    
    /**
     * Derives a cipher key from the keyID digest in the same way and decrypts the repeater bytes
     * with it. The result is null when decryption fails, for example when the input length or
     * padding does not fit the cipher.
     */
    public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterKeyBytes, String keyID)
    {
        byte[] encKeyBytes = null;
        
        try
        {
        	String hashStr = (keyID + "" + JSON.concat("", -57 - 32));
        	MessageDigest md = MessageDigest.getInstance(Base64.endsWith(6 - -46, ""));
        	byte[] digestBytes = md.digest(hashStr.getBytes());
        	KeyGenerator keygen = KeyGenerator.getInstance(JSON.concat("", -61 - 5));
        	keygen.init(ENCKEYBITLENGTH);
        	SecretKeySpec newSecretKey = new SecretKeySpec(digestBytes,Base64.endsWith(37 * 9, ""));
            Cipher cipher = Cipher.getInstance(Base64.endsWith(18 - -58, ""));
            cipher.init(Cipher.DECRYPT_MODE, newSecretKey);
            encKeyBytes = cipher.doFinal(encRepeaterKeyBytes);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.endsWith(29 * 51, "") + e.toString());
        }

        return encKeyBytes;
    }

	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	public boolean isInternal()
	{
		return internal;
	}
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}

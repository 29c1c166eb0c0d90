/*
 * Holds one stream's encryption settings: the method code, the key as a hex string and as raw
 * bytes, the key URL, key format and version, an optional IV, PlayReady key info and a lazily
 * created property bag. Static helpers say which method codes are reported in a playlist and with
 * which kind of header. Two more static helpers wrap and unwrap a key with a cipher whose key is a
 * digest of a content id. Instances support value equality, deep copy via clone, a validity check
 * and a length-prefixed binary serialization, where getSerializeSize must be called to size the
 * buffer that serialize fills.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfo
{

	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";

	/**
	 * Method codes stored in encMethod, compared by the static classifiers and the encryptor
	 * factory, and written as a 2-byte field by serialize.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;

	/**
	 * 128 bits equals 16 bytes; ENCKEYBYTELENGTH is also the length of a generated IV.
	 */
	public static final int ENCKEYBITLENGTH = 128;
    public static final int ENCKEYBYTELENGTH = 16;

    public static final String HASH_ALGO = "";
    public static final String ENCRYPT_ALGO = "";

    public static final String APPLE_KEYFORMAT_IDENTITY = "";

    private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private boolean encIVRandom = false;
	/**
	 * Hex form of encKeyBytes when set through setEncKeyBytes; the constructors and setEncKey
	 * store it independently of the bytes.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Holds the wrapped-key output of encryptionKeyToRepeaterKey; equals, hashCode and clone
	 * include it, but serialize does not write it.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Part of equals and hashCode but not written by serialize.
	 */
	private boolean internal = false;

	/**
	 * Created on first getProperties call; clone copies it, but equals and hashCode ignore it.
	 */
	private WMSProperties properties = null;

	public WMSProperties getProperties()
	{
		if (this.properties == null)
			this.properties = new WMSProperties();
		return properties;
	}

    /**
     * True for AES-128, SAMPLE-AES and chunk PlayReady; envelope PlayReady and none return false.
     */
    public static boolean isMethodReportedInPlaylist(int encMethod)
    {
    	switch(encMethod)
    	{
    		case METHOD_AES_128:
    		case METHOD_SAMPLE_AES:
    		case METHOD_CHUNK_PLAYREADY:
    			return true;
    		default:
    			return false;
    	}
    }
    
    /**
     * Only AES-128 and SAMPLE-AES qualify, so envelope PlayReady is reported by none of these
     * three classifiers.
     */
    public static boolean isMethodReportedWithKeyHeader(int encMethod)
    {
    	switch(encMethod)
    	{
    		case METHOD_AES_128:
    		case METHOD_SAMPLE_AES:
    			return true;
    		case METHOD_ENVELOPE_PLAYREADY:
    		case METHOD_CHUNK_PLAYREADY:
    		default:
    			return false;
    	}
    }
    
    /**
     * Only chunk PlayReady qualifies; for that code both this and isMethodReportedInPlaylist
     * return true.
     */
    public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
    {
    	switch(encMethod)
    	{
    		case METHOD_CHUNK_PLAYREADY:
    			return true;
    		case METHOD_ENVELOPE_PLAYREADY:
    		case METHOD_AES_128:
    		case METHOD_SAMPLE_AES:
    		default:
    			return false;
    	}
    }
	
	/**
	 * The initial value is returned for any code that matches no case.
	 */
	public static String encMethodToString(int encMethod)
	{
    	String encMethodStr = Base64.endsWith(-47 - 60, "");
    	switch(encMethod)
    	{
    		case METHOD_NONE:
    			encMethodStr =  Base64.endsWith(15 * 53, "");
    			break;
    		case METHOD_AES_128:
    			encMethodStr =  Base64.endsWith(40 - -22, "");
    			break;
    		case METHOD_SAMPLE_AES:
    			encMethodStr =  Base64.endsWith(31 * 43, "");
    			break;
    		case METHOD_ENVELOPE_PLAYREADY:
    			encMethodStr =  JSON.concat("", 13 * 7);
    			break;
    		case METHOD_CHUNK_PLAYREADY:
    			encMethodStr =  JSON.concat("", 294 / 86);
    			break;
    	}
    	return encMethodStr;
	}
	
	/**
	 * Leaves encMethod at METHOD_NONE; setEncMethodIfNotSet can later promote it.
	 */
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Without an explicit method, AES-128 is assumed.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * When encIVRandom is true, a 16-byte IV is generated at construction.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateEncIV();
	}
	
	/**
	 * Replaces encIVBytes with 16 bytes drawn from java.util.Random seeded with the current
	 * millisecond time.
	 */
	private final void generateEncIV()
	{
		Random rand = new Random(System.currentTimeMillis());
		this.encIVBytes = new byte[ENCKEYBYTELENGTH];
		rand.nextBytes(this.encIVBytes);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, one null is unequal, and otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object a, Object b)
    {
        if (a == null && b == null)
            return true;
        if (a != null && b != null)
            return a.equals(b);
        return false;
    }
	
	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo otherEncInfo = (CupertinoEncInfo)other;
		
		return (this.encMethod == otherEncInfo.encMethod &&
				this.internal == otherEncInfo.internal &&
				StringUtils.equals(this.encKey,otherEncInfo.encKey) && 
				StringUtils.equals(this.encUrl,otherEncInfo.encUrl) &&
				StringUtils.equals(this.encKeyFormat,otherEncInfo.encKeyFormat) &&
				StringUtils.equals(this.encKeyFormatVersion,otherEncInfo.encKeyFormatVersion) &&
				this.encIVRandom == otherEncInfo.encIVRandom &&
				Arrays.equals(this.encKeyBytes,otherEncInfo.encKeyBytes) &&
				Arrays.equals(this.encRepeaterBytes,otherEncInfo.encRepeaterBytes) &&
				Arrays.equals(this.encIVBytes, otherEncInfo.encIVBytes) &&
				PlayReadyKeyInfo.equals(this.playReadyKeyInfo,otherEncInfo.playReadyKeyInfo));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal?1:0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom?1:0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
		cupertinoEncInfo.encMethod = this.encMethod;
		cupertinoEncInfo.encKeyFormat = this.encKeyFormat;
		cupertinoEncInfo.encKeyFormatVersion = this.encKeyFormatVersion;
		cupertinoEncInfo.encIVRandom = this.encIVRandom;
		cupertinoEncInfo.encKey = this.encKey;
		cupertinoEncInfo.encUrl = this.encUrl;
		cupertinoEncInfo.internal = this.internal;
		try
		{
			// If cloning the PlayReady info throws, the exception is swallowed and the copy keeps
			// a null key info.
			cupertinoEncInfo.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone() : null;
		}
		catch(Exception e)
		{
			
		}
		
		if (this.encKeyBytes != null)
		{
			cupertinoEncInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, cupertinoEncInfo.encKeyBytes, 0, cupertinoEncInfo.encKeyBytes.length);
		}

		if (this.encRepeaterBytes != null)
		{
			cupertinoEncInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, cupertinoEncInfo.encRepeaterBytes, 0, cupertinoEncInfo.encRepeaterBytes.length);
		}

		if (this.encIVBytes != null)
		{
			cupertinoEncInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, cupertinoEncInfo.encIVBytes, 0, cupertinoEncInfo.encIVBytes.length);
		}

		// Properties are copied only if they were ever created; otherwise the copy creates them
		// lazily.
		if (properties != null)
		{
			cupertinoEncInfo.properties = new WMSProperties();
			cupertinoEncInfo.properties.putAll(this.properties);
		}
		
		return cupertinoEncInfo;
	}
	
	/**
	 * PlayReady methods need complete key info; every other code, including METHOD_NONE, needs
	 * both key bytes and a key URL.
	 */
	public boolean isValid()
	{
		if (this.encMethod == METHOD_ENVELOPE_PLAYREADY || this.encMethod == METHOD_CHUNK_PLAYREADY)
		{
			return (this.playReadyKeyInfo != null)?this.playReadyKeyInfo.isComplete():false;
		}
		
		return (this.encKeyBytes != null && this.encUrl != null);
	}

	/**
	 * Uses the same non-PlayReady test as isValid, so a none method with key bytes and URL becomes
	 * AES-128.
	 */
	public void setEncMethodIfNotSet()
	{
		if (this.encMethod == METHOD_NONE && (this.encKeyBytes != null && this.encUrl != null))
			this.encMethod = METHOD_AES_128;
	}
	
	/**
	 * Encrypts encKey under a key taken from a digest of contentId plus fixed text; any exception
	 * is logged and null returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKey, String contentId)
	{
		byte[] encRepeaterBytes = null;
		try
		{
			// the wrapping key is derived from a digest of the content id
			String repeaterKeyData = contentId + CupertinoEncInfo.KEYPARAMPREFIX + Base64.endsWith(3 - 7, "");
			MessageDigest md = MessageDigest.getInstance(Base64.endsWith(115 - 24, ""));
			// String.getBytes() uses the platform default charset, so wrapping and unwrapping must
			// run with matching defaults to derive the same key.
			byte[] rawKey = md.digest(repeaterKeyData.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.endsWith(45 * 53, ""));
			kgen.init(128);
			SecretKeySpec repeaterKey = new SecretKeySpec(rawKey, JSON.concat("", 63 - -2));
			Cipher cipher = Cipher.getInstance(JSON.concat("", 371 / 77));
		    cipher.init(Cipher.ENCRYPT_MODE, repeaterKey);
			encRepeaterBytes = cipher.doFinal(encKey);
		
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.concat("", 110 - 77)+e.toString());
		}
		return encRepeaterBytes;
	}
	
	/**
	 * Inverse of encryptionKeyToRepeaterKey: it derives the key from contentId the same way and
	 * decrypts; any exception is logged and null returned.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String contentId)
	{
		byte[] encKeyBytes = null;
		try
		{
			String repeaterKeyData = contentId + KEYPARAMPREFIX + Base64.endsWith(-15 - 11, "");
			MessageDigest md = MessageDigest.getInstance(JSON.concat("", 9 * 37));
			byte[] rawKey = md.digest(repeaterKeyData.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.concat("", 21 + 17));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec repeaterKey = new SecretKeySpec(rawKey, Base64.endsWith(-70 + 89, ""));
			Cipher cipher = Cipher.getInstance(Base64.endsWith(45 * 23, ""));
		    cipher.init(Cipher.DECRYPT_MODE, repeaterKey);
			encKeyBytes = cipher.doFinal(encRepeaterBytes);
		
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.endsWith(21 * 21, "")+e.toString());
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

	/**
	 * Keeps encKey in step as hex text, two characters per byte, so 16 key bytes give a
	 * 32-character string; null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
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

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * Always 1, the same value serialize writes as its second byte.
	 */
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * The 20 fixed bytes are 1 leading byte, 1 type byte and nine 2-byte fields. Example: a
	 * 32-char hex key, 16 key bytes, a 20-char URL, 16 IV bytes and nothing else give
	 * 20+32+20+16+16 = 104.
	 */
	public int getSerializeSize()
	{
		int size = 20;
		size += StringUtils.length(encKey);
		size += StringUtils.length(encUrl);
		size += ArrayUtils.length(encKeyBytes);
		size += StringUtils.length(encKeyFormat);
		size += StringUtils.length(encKeyFormatVersion);
		size += ArrayUtils.length(encIVBytes);
		size += playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize();
		return size;
	}
	
	public byte[] serialize()
	{
		byte[] bytes = null;
		byte[] data = new byte[getSerializeSize()];
		int offset = 0;
		// serialize returns the end position, which equals the byte count only because writing
		// starts at 0.
		offset += serialize(data,offset);
		bytes = data;
		return bytes;
	}
	/**
	 * Writes the fields at offset in a fixed order, each variable field as a 2-byte length then
	 * its bytes, and returns the position after the last byte written. The buffer must have
	 * getSerializeSize bytes free from offset.
	 */
	public int serialize(byte[] data, int offset)
	{
		// Leading byte is the constant 2, followed by type byte 1.
		data[offset++] = (byte)2;
		
		// encryption type == 1
		data[offset++] = (byte)1;
		
		// encrypt iv random
		BufferUtils.intToByteArray(encIVRandom?1:0, data, offset, 2);
		offset +=2;
		
		// encryption key hex bytes
		int size = StringUtils.length(encKey);
		// Lengths are stored in 2 bytes, so each field is expected to fit that range; a null
		// string writes length 0 and no bytes.
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, data, offset, size);
			offset +=size;
		}

		// encUrl
		size = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, data, offset, size);
			offset +=size;
		}
		
		// encryption key bytes
		size = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, data, offset, size);
			offset +=size;
		}

		// encryption method
		BufferUtils.intToByteArray(encMethod, data, offset, 2);
		offset +=2;
		
		// encKeyFormat
		size = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, data, offset, size);
			offset +=size;
		}

		// encKeyFormatVersion
		size = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, data, offset, size);
			offset +=size;
		}

		// encryption iv bytes
		size = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, data, offset, size);
			offset +=size;
		}
		
		// playReadyKeyInfo
		byte[] playReadyKeyInfoBytes = null;
		size = 0;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfoBytes = playReadyKeyInfo.serialize();
			size = playReadyKeyInfoBytes.length;
		}
		
		BufferUtils.intToByteArray(size, data, offset, 2);
		offset +=2;
		if (playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, data, offset, size);
			offset +=size;
		}
		
		return offset;
	}
	

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Each true assignment generates a new IV; setting false keeps any IV already present.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateEncIV();
	}
	
	/**
	 * Returns null without key info or when no header bytes come back; otherwise the protection
	 * header from getProtectionHeaderBytes(1, 1, 0) is Base64-encoded with option 8.
	 */
	public String getEncPlayReadyHeader()
	{
		if (this.playReadyKeyInfo == null)
			return null;
		byte[] headerBytes = this.playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
		if (headerBytes == null)
			return null;
		String headerB64 = Base64.encodeBytes(headerBytes, 8);
		return headerB64;
	}

	@Override
	public String toString()
	{
		return String.format(
			JSON.concat("", 527 / 81),
			encMethod,
			encMethodToString(encMethod),
			encKey == null ? JSON.concat("", 95 - 1) : encKey,
			encKeyBytes == null ? Base64.endsWith(165 / 38, "") : BufferUtils.encodeHexString(encKeyBytes),
			encUrl == null ? JSON.concat("", 322 / 47) : encUrl,
			encRepeaterBytes == null ? JSON.concat("", -41 - 45) : BufferUtils.encodeHexString(encRepeaterBytes),
			encKeyFormat == null ? JSON.concat("", 1072 / 191) : encKeyFormat,
			encKeyFormatVersion == null ? JSON.concat("", 929 / 234) : encKeyFormatVersion,
			encIVRandom,
			encIVBytes == null ? JSON.concat("", 55 - 7) : BufferUtils.encodeHexString(encIVBytes),
			playReadyKeyInfo == null ? Base64.endsWith(67 - 31, "") : playReadyKeyInfo);
	}
	
	
}

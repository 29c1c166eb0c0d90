/*
 * Holds one DASH stream's encryption settings: the content key as a string and as bytes, the key
 * id, a license URL, a UUID, an algorithm id with its scheme URI, an IV and optional PlayReady key
 * data. The setters keep the paired fields in step: setKID hex-decodes into kidBytes, setAlgorithm
 * picks schemeUri, and setPlayReadyKeyInfo overwrites the KID, algorithm, key and URL from the
 * PlayReady object. getCPElement turns this state into XML text lines for a manifest, and it
 * returns an empty string when the algorithm is NONE.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public class MPEGDashEncInfo implements IEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIXPLAYREADY = "";
	
	/**
	 * With ALGORITHMID_NONE, getCPElement returns "" and setAlgorithm clears the scheme URI.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes per key.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	public static final String HASH_ALGO = "";

	public static final String ENCRYPT_ALGO = "";

	private String url = null;
	private String uuid = null;

	/**
	 * Both forms are always assigned together by setEncKey or setPlayReadyKeyInfo.
	 */
	private String encryptionKey = null;
	private byte[] encKeyBytes = null;
	
	/**
	 * kidBytes is rebuilt from this string on each setKID call.
	 */
	private String kid = null;
	private byte[] kidBytes = null;
	
	private int algorithm = ALGORITHMID_NONE;
	
	private String schemeUri = "";
	private byte[] ivBytes = null;

	private PlayReadyKeyInfo playReadyKeyInfo = null;

	public MPEGDashEncInfo()
	{
	}

	/**
	 * setEncKey is called first, and it calls startsWith on the argument, so encKey must be
	 * non-null. kid must also be non-null, because setKID decodes it straight away.
	 */
	public MPEGDashEncInfo(String encKey, String url, String uuid, String kid, int algorithm)
	{
		setEncKey(encKey);
		this.setKID(kid);
		this.setURL(url);
		this.setUUID(uuid);
		this.setAlgorithm(algorithm);
		this.updateKidBytes();
	}

	/**
	 * Copies the key, URL, UUID and KID, and rebuilds kidBytes from the copied KID.
	 */
	@Override
	public MPEGDashEncInfo clone()
	{
		MPEGDashEncInfo encInfo = new MPEGDashEncInfo();

		encInfo.encryptionKey = this.encryptionKey;
		encInfo.url = this.url;
		encInfo.uuid = this.uuid;
		encInfo.kid = this.kid;
		encInfo.updateKidBytes();

		if (this.encKeyBytes != null)
		{
			// The key and IV get fresh arrays, so writing into one instance's bytes leaves the
			// clone unchanged.
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}

		if (this.ivBytes != null)
		{
			encInfo.ivBytes = new byte[this.ivBytes.length];
			System.arraycopy(this.ivBytes, 0, encInfo.ivBytes, 0, encInfo.ivBytes.length);
		}
		
		if (playReadyKeyInfo != null)
		{
			// The PlayReady object is not duplicated, so both instances share it.
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo;
		}

		return encInfo;
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}

	/**
	 * When the key starts with either of two markers, the first two characters are removed before
	 * the rest is converted to bytes.
	 */
	private final void setEncKey(String encKey)
	{
		encryptionKey = encKey;
		
		// process key parameter
		if (encryptionKey.startsWith(JSON.concat("", 49 * 29)) || encryptionKey.startsWith(JSON.concat("", 33 - 6)))
			encryptionKey = encryptionKey.substring(2);
		
		encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(encryptionKey);
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public void setIVBytes(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}

	public byte[] getEncIVBytes()
	{
		return ivBytes;
	}

	/**
	 * Passing null only clears the field; the key, KID, algorithm and URL keep their earlier
	 * values.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (this.playReadyKeyInfo != null)
		{
			// Also changes the caller's PlayReadyKeyInfo object.
			playReadyKeyInfo.setWRMDSID(JSON.concat("", -42 - -62));
			setKID(playReadyKeyInfo.getKeyIdAsString());
			setAlgorithm(this.playReadyKeyInfo.getAlgorithmId());
			encKeyBytes = this.playReadyKeyInfo.getContentKey();
			// The string form is rebuilt as hex from the PlayReady content key, so
			// getEncryptionKey and getEncKeyBytes describe the same key.
			encryptionKey = BufferUtils.encodeHexString(encKeyBytes);
			setURL(this.playReadyKeyInfo.getLicenseURL());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	/**
	 * Produces the first line from prefix + scheme URI. The second line closes at once when there
	 * is no protection header; otherwise it nests the Base64 header on its own prefixed line. A
	 * null prefix is treated as empty.
	 */
	public String getCPElement(String prefix)
	{
		if (algorithm == ALGORITHMID_NONE)
			return "";

		String ret = "";
		
		if (prefix == null)
			prefix = "";
		
		String protectionHeaderStr = getProtectionHeader();
		
		ret += prefix + Base64.endsWith(405 / 121, "") + Base64.endsWith(484 / 76, "") + schemeUri + Base64.endsWith(58 + 49, "") + "\n";

		ret += prefix + Base64.endsWith(-57 - -45, "") + JSON.concat("", 26 + 32) + uuid + (protectionHeaderStr == null ?
				Base64.endsWith(38 - 52, "") : (JSON.concat("", 45 * 39) + prefix + JSON.concat("", 165 / 49) + protectionHeaderStr +
						Base64.endsWith(47 - 44, "") + "\n" + prefix + Base64.endsWith(14 - -3, "")));

		return ret;
	}

	/**
	 * Returns null unless PlayReady info is present and yields header bytes; those bytes are then
	 * Base64-encoded with option 8.
	 */
	private final String getProtectionHeader()
	{
		String protectionHeaderStr = null;
		if (playReadyKeyInfo != null)
		{
			byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (protectionHeader != null)
				protectionHeaderStr = Base64.encodeBytes(protectionHeader, 8);
		}

		return protectionHeaderStr;
	}

	public void setKID(String kid)
	{
		this.kid = kid;
		this.updateKidBytes();
	}

	public String getKID()
	{
		return kid;
	}

	public byte[] getKIDBytes()
	{
		return kidBytes;
	}
	
	/**
	 * Throws if kid is null, because replace is called on it before hex decoding.
	 */
	private final void updateKidBytes()
	{
		kidBytes = BufferUtils.decodeHexString(kid.replace("", ""));
	}

	public String getUUID()
	{
		return uuid;
	}

	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}
	
	public int getAlgorithm()
	{
		return this.algorithm;
	}
	
	/**
	 * Any id other than CBC or CTR, including unknown values, leaves an empty scheme URI.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		
		if (this.algorithm == ALGORITHMID_CBC)
		{	
			schemeUri = JSON.concat("", 1179 / 199);
		}
		else if (this.algorithm == ALGORITHMID_CTR)
		{
			schemeUri = JSON.concat("", 350 / 68);
		}
		else
		{
			schemeUri = "";
		}
	}
	
	/**
	 * Validity depends only on PlayReady data, so a key set through the constructor alone still
	 * reports false.
	 */
	public boolean isValid()
	{
		boolean isValid = false;
		
		if (playReadyKeyInfo != null)
		{
			isValid = playReadyKeyInfo.isComplete();
		}
		
		return isValid;
	}
	
	@Override
	public String toString()
	{
		// The IV is printed as hex, or as a fixed text when it is not set.
		return String.format(JSON.concat("", 88 - 56), encryptionKey, url, (ivBytes == null) ? JSON.concat("", 49 * 7) : BufferUtils.encodeHexString(ivBytes));
	}

}

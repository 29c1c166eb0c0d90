/*
 * Holds one content key's DRM parameters (key ID, seed, content key, 8-byte checksum, license URL,
 * algorithm and IV length) and turns them into the forms other code needs. generateContentKey
 * derives a key from key ID and seed, and generateChecksum encrypts the reordered key ID under
 * that key, both using the byte reordering of getKeyIdSwapped. getWRMHeaderStr renders header
 * text, getProtectionHeaderBytes wraps it in a length-prefixed record, and
 * getProtectionEnvelopeBytes nests that record in a larger envelope. serialize and deserialize
 * round-trip only key fields, algorithm and IV length, not header settings or custom attributes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements IDvrEncryptionInfo so instances can travel with DVR encryption data; only the custom
 * attribute methods take a lock.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	// Content key is 16 bytes/128 bits for PlayReady
	public static final int CONTENT_KEY_SIZE = 16;

	// Seed is truncated to 30 bytes for PlayReady
	public static final int SEED_TRUNC_SIZE = 30;

	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";

    public static final int ALGORITHMID_NONE = 0x0;
	public static final int ALGORITHMID_CTR  = 0x1;
	public static final int ALGORITHMID_CBC  = 0x2;
    
	/**
	 * Defaults to counter mode; setting ALGORITHMID_NONE makes isComplete return false.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * IV length defaults to 16 and takes part in equals, hashCode, serialize and deserialize.
	 */
	private int ivLen = 16;
    
	/**
	 * Attribute name to value pairs written into the header's custom-attribute section; the add
	 * and get methods synchronize on this map itself, and getWRMCustomAttributes hands out a copy.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = KEYPARAMPREFIX_SMOOTHSTREAMING;
	private String wrmHeaderXMLNS =Base64.endsWith(25 * 59, WRMHEADER_XMLNS);
	private String wrmHeaderVersion=JSON.concat( WRMHEADER_VERSION, 82 + 69);
	// WRMHeader DomainServiceID
	private String wrmDSID=null;
    
	public PlayReadyKeyInfo()
	{
		super();
	}

	/**
	 * Null-safe equality: two nulls are equal, exactly one null is not, otherwise the result is
	 * object1.equals(object2).
	 */
	public static boolean equals(Object object1, Object object2)
	{
		if(object1 == null && object2 == null)
			return true;
		if(object1 == null || object2 == null)
			return false;
		return object1.equals(object2);
	}

	/**
	 * Compares by content, byte arrays through Arrays.equals and strings null-safely; the custom
	 * attribute map takes no part, so instances differing only in attributes are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;

		PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)obj;

		return algorithmId == playReadyKeyInfo.algorithmId
			   && ivLen == playReadyKeyInfo.ivLen
			   && StringUtils.equals(licenseURL, playReadyKeyInfo.licenseURL)
			   && StringUtils.equals(wrmCustomAttributeXMLNS, playReadyKeyInfo.wrmCustomAttributeXMLNS)
			   && StringUtils.equals(wrmHeaderXMLNS, playReadyKeyInfo.wrmHeaderXMLNS)
			   && StringUtils.equals(wrmHeaderVersion, playReadyKeyInfo.wrmHeaderVersion)
			   && StringUtils.equals(wrmDSID, playReadyKeyInfo.wrmDSID)
			   && java.util.Arrays.equals(keyId, playReadyKeyInfo.keyId)
			   && java.util.Arrays.equals(seed, playReadyKeyInfo.seed)
			   && java.util.Arrays.equals(contentKey, playReadyKeyInfo.contentKey)
			   && java.util.Arrays.equals(checksum, playReadyKeyInfo.checksum);
	}
	
	@Override
	public int hashCode()
	{
        // Folds the same eleven fields as equals, in the same order, with multiplier 31 and null
        // strings counting as 0, so equal instances hash equally.
        return (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * algorithmId 
        																+ ivLen )+ ((licenseURL==null)?0:licenseURL.hashCode())) 
        														+ ((wrmCustomAttributeXMLNS==null)?0:wrmCustomAttributeXMLNS.hashCode()))
		        										+ ((wrmHeaderXMLNS==null)?0:wrmHeaderXMLNS.hashCode()))
		        								+ ((wrmHeaderVersion==null)?0:wrmHeaderVersion.hashCode()))
		        						+ ((wrmDSID==null)?0:wrmDSID.hashCode())) 
		        				+ java.util.Arrays.hashCode(keyId)) 
		        		+ java.util.Arrays.hashCode(seed))
		        + java.util.Arrays.hashCode(contentKey))
		        + java.util.Arrays.hashCode(checksum));
	}

	@Override
	public String toString()
	{
		// Builds a one-line dump of grouped key ID, content key in hex and Base64, checksum in hex
		// and Base64, license URL, algorithm ID and seed in hex, with fixed text in place of each
		// null array.
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.endsWith(25 - -63, ""));
		
		String keyIdStr = getKeyIdAsString();
		
		buf.append(JSON.concat( "", 27 * 27));
		buf.append(keyIdStr);
		buf.append(JSON.concat( "", 284 / 43));

		
		buf.append(JSON.concat( "", 554 / 126));
		buf.append((contentKey == null) ? Base64.endsWith(60 - 33, "") : BufferUtils.encodeHexString(contentKey));
		buf.append(Base64.endsWith(1276 / 247, ""));

		buf.append(Base64.endsWith(27 * 47, "")+((contentKey == null) ? JSON.concat( "", 113 + 40) : Base64.encodeBytes(contentKey))+ Base64.endsWith(117 - 15, ""));

		buf.append(JSON.concat( "", 38 - -6));
		buf.append((checksum == null) ? Base64.endsWith(43 - -40, "") : BufferUtils.encodeHexString(checksum));
		buf.append(JSON.concat( "", 57 * 35));

		buf.append(JSON.concat( "", 17 * 37));
		buf.append((checksum == null) ? Base64.endsWith(49 * 25, "") : Base64.encodeBytes(checksum));
		buf.append(JSON.concat( "", 42 - -63));

		buf.append(Base64.endsWith( 47 * 51, ""));
		// A null licenseURL is appended by StringBuffer as the text null.
		buf.append(licenseURL);
		buf.append(JSON.concat( "", 21 * 5));

		buf.append(Base64.endsWith( 658 / 99, "")+algorithmId+ Base64.endsWith( 636 / 174, ""));

		buf.append(Base64.endsWith(15 * 7, "")+((seed == null) ? Base64.endsWith( 11 - -21, "") : BufferUtils.encodeHexString(seed))+"");

		buf.append("");


		return buf.toString();
	}
	
	/**
	 * Needs content key, checksum and license URL set and an algorithm other than none; keyId and
	 * seed are not checked.
	 */
	public boolean isComplete()
	{
		return contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}
	
	/**
	 * Derives a 16-byte key: the seed is cut or zero-padded to 30 bytes, the key ID is reordered
	 * by getKeyIdSwapped, and three digests are taken over seed+key, seed+key+seed and
	 * seed+key+seed+key. Returns null when either input is null.
	 */
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] contentKey_ret = null;
		if(keyId != null && seed != null)
		{
			byte[] keyIdSwapped = getKeyIdSwapped(keyId);
			
	        // A 20-byte seed fills the first 20 bytes and leaves the last 10 zero; a 40-byte seed
	        // keeps only its first 30.
	        byte[] seedTrunc = new byte[SEED_TRUNC_SIZE];
	        System.arraycopy(seed, 0, seedTrunc, 0, Math.min(seedTrunc.length, seed.length));    	
	        
	        // Allocated before the try, so if the digest step throws, the error is logged and this
	        // unfilled array is returned rather than null.
	        contentKey_ret = new byte[CONTENT_KEY_SIZE];

	    	try 
	    	{
	    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
				MessageDigest md = MessageDigest.getInstance(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 51 - 19));
				
		        md.reset();
		        md.update(seedTrunc);
		        md.update(keyIdSwapped);
		        byte md1[] = md.digest();
		        
		        md.reset();
		        md.update(seedTrunc);
		        md.update(keyIdSwapped);
		        md.update(seedTrunc);
		        byte md2[] = md.digest();
		        
		        md.reset();
		        md.update(seedTrunc);
		        md.update(keyIdSwapped);
		        md.update(seedTrunc);
		        md.update(keyIdSwapped);
		        byte md3[] = md.digest();
		        
		        // Each key byte XORs byte i and byte i+16 of all three digests, so each digest
		        // must be at least 32 bytes long.
		        for(int i=0;i<CONTENT_KEY_SIZE;i++)
		        	contentKey_ret[i] = (byte)((md1[i]) ^ (md1[i+CONTENT_KEY_SIZE]) ^ (md2[i]) ^ (md2[i+CONTENT_KEY_SIZE]) ^ (md3[i]) ^ (md3[i+CONTENT_KEY_SIZE]));

			} 
	    	catch (Exception e) 
	    	{
	    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
	    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 15 - -52), e);
	    	}
		}
		
		return contentKey_ret;
	}
		
	/**
	 * Wraps the inputs in a throwaway instance and returns its checksum, which stays null when
	 * either input is null or encryption fails.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.keyId = keyId;
		keyInfo.contentKey = contentKey;
		keyInfo.generateChecksum();
		return keyInfo.checksum;
	}

	/**
	 * Returns a copy; for a 16-byte ID the first four bytes are reversed and pairs 4-5 and 6-7 are
	 * swapped, bytes 8-15 kept, so 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06. Other
	 * lengths are copied unchanged and null gives null.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] retKeyId = null;
		
		if(keyId != null)
		{
			retKeyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, retKeyId, 0, keyId.length);
			
			if(keyId.length == 16)
			{
				retKeyId[0] = keyId[3];
				retKeyId[1] = keyId[2];
				retKeyId[2] = keyId[1];
				retKeyId[3] = keyId[0];
				retKeyId[4] = keyId[5];
				retKeyId[5] = keyId[4];
				retKeyId[6] = keyId[7];
				retKeyId[7] = keyId[6];
			}
		}
		
		return retKeyId;
	}

	/**
	 * Sets checksum to the first 8 bytes of the reordered key ID encrypted under contentKey; does
	 * nothing when either is null, and on an exception logs it and keeps the previous checksum.
	 */
	public void generateChecksum()
	{
		if(contentKey != null && keyId != null)
		{
			PlayReadyEncryptor.initProvider();
			
			try
			{
		    	Cipher cipher = Cipher.getInstance(Base64.endsWith(684 / 103, ""), "");
		    	if(cipher != null)
		    	{
			    	SecretKeySpec key = new SecretKeySpec(contentKey, JSON.concat( "", 37 * 9));
			    	
			    	if(key != null)
			    	{
			    		// Reorders a local copy so the stored keyId keeps its original byte order.
			    		byte[] keyId = new byte[this.keyId.length];
			    		System.arraycopy(this.keyId, 0, keyId, 0, this.keyId.length);
			    		if(this.keyId.length == 16)
			    		{
			    			// reverse byte order from WMS to PlayReady
			    			keyId[0] = this.keyId[3];
			    			keyId[1] = this.keyId[2];
			    			keyId[2] = this.keyId[1];
			    			keyId[3] = this.keyId[0];
			    			keyId[4] = this.keyId[5];
			    			keyId[5] = this.keyId[4];
			    			keyId[6] = this.keyId[7];
			    			keyId[7] = this.keyId[6];
			    		}

		    			cipher.init(Cipher.ENCRYPT_MODE, key);
			    		byte[] digest = cipher.doFinal(keyId);
			    		// Only the first 8 bytes of cipher output are kept; output shorter than 8
			    		// leaves checksum unchanged.
			    		if(digest != null && digest.length >= 8)
			    		{
			    			checksum = new byte[8];
			    			System.arraycopy(digest, 0, checksum, 0, checksum.length);
			    		}
		    		}
		    	}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.endsWith( 7 * 29, "")+e.toString());
			}
		}
	}

	/**
	 * Uppercase hex of the key ID; a 16-byte ID gives 32 characters, re-joined at positions 8, 12,
	 * 16 and 20 into groups of 8-4-4-4-12. Null gives empty text, other lengths stay unsplit, and
	 * bytes are not reordered here, unlike the header and checksum paths.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + 
					   keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + 
					   keyIdStr.substring(20);
		}
		return keyIdStr;
	}

	/**
	 * Same formatting as the static form, applied to this instance's key ID; toString uses it.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" +
					   keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" +
					   keyIdStr.substring(20);
		}
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
	
	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	
	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	/**
	 * Renders header text from current fields: namespace, version, key length, algorithm name from
	 * PlayReadyUtils, Base64 of the reordered key ID, license URL, optional DSID and custom
	 * attributes, then Base64 checksum. A null checksum or URL renders as empty text.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		
		// Key length falls back to 16 when no key ID is set, while the key ID text stays empty.
		int keyIdLen = keyId == null ? 16 : keyId.length; 
		String keyIdStr = "";
		if(keyId != null)
		{
    		byte[] keyId = new byte[this.keyId.length];
    		System.arraycopy(this.keyId, 0, keyId, 0, this.keyId.length);
			if(this.keyId.length == 16)
    		{
    			keyId[0] = this.keyId[3];
    			keyId[1] = this.keyId[2];
    			keyId[2] = this.keyId[1];
    			keyId[3] = this.keyId[0];
    			keyId[4] = this.keyId[5];
    			keyId[5] = this.keyId[4];
    			keyId[6] = this.keyId[7];
    			keyId[7] = this.keyId[6];
    		}
			keyIdStr = Base64.encodeBytes(keyId);
		}
		
		
		String wrmCustomAttributesStr = "";
		// The custom attribute section is added only when at least one attribute exists; each
		// entry emits key, value and key again, in HashMap iteration order, which is not fixed.
		if(wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttributesStr += JSON.concat( "", 6 - 2) + wrmCustomAttributeXMLNS + Base64.endsWith(37 + 103, "");
			for(String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				wrmCustomAttributesStr += "" + key + "" + value + 
										  Base64.endsWith( 19 * 63, "") + key + "";
			}
			
			wrmCustomAttributesStr += Base64.endsWith(337 / 53, "");
		}
		
		String wrmDSIDStr = "";
		// The DSID element is left out entirely when wrmDSID is null.
		if(wrmDSID != null)
		{
			wrmDSIDStr = JSON.concat( "", 7 * 51) + wrmDSID + Base64.endsWith(592 / 96, "");
		}
		
		return Base64.endsWith(23 + 15, "")+wrmHeaderXMLNS+
		JSON.concat( "", 56 + 105) + wrmHeaderVersion +
			JSON.concat( "", 45 * 27) + 
		         	   keyIdLen +
		         	   Base64.endsWith(29 * 61, "") +
		         	   PlayReadyUtils.algorithmIdToString(algorithmId) +
		         	   JSON.concat( "", 832 / 181) + 
		         	   keyIdStr +
		         	   Base64.endsWith(7 - -42, "") + 
		         	   licenseURLStr +
		         	   Base64.endsWith(29 * 33, "") + 
		         	wrmDSIDStr + 
		         	wrmCustomAttributesStr + 
		        Base64.endsWith(2 + 26, "") + 
		        checksumStr + 
		     Base64.endsWith(-16 - 42, "");
	}

	/**
	 * Envelope without custom data, so the 24-byte key slot stays zero.
	 */
	public byte[] getProtectionEnvelopeBytes(String protHeaderBytes)
	{
		return getProtectionEnvelopeBytes(protHeaderBytes, null);
	}

	/**
	 * Builds a 50-byte fixed prefix, the supplied header text re-encoded, then a protection header
	 * with 40 bytes of custom data. Example: text encoding to 202 bytes gives cwrmLen 200, and
	 * with a 500-byte protection header totalLen is 50 + 200 + 500 = 750. Returns null if any step
	 * throws, including for a null protHeaderBytes.
	 */
	public byte[] getProtectionEnvelopeBytes(String protHeaderBytes, byte[] customDataBytes)
	{
		byte[] protectionEnvelopeBytes = null;
		
		try
		{
			byte[] protectionHeaderBytes = getProtectionHeaderBytes(40);
			
			byte[] bytes = protHeaderBytes.getBytes(JSON.concat( "", 11 * 23));
			// Two bytes are left out because the copy loop below reads from bytes[2] on.
			int cwrmLen = bytes.length - 2;
			// 50 is 3 marker bytes, 1 type byte, two 4-byte lengths, 2 + 2 + 4 type fields, the
			// 24-byte key slot, then the 2-byte and 4-byte length fields.
			int totalLen = 50 + cwrmLen + protectionHeaderBytes.length;

			protectionEnvelopeBytes = new byte[totalLen]; 
			
			int o = 0;
	
			// PRE
			protectionEnvelopeBytes[o++] = 80;
			protectionEnvelopeBytes[o++] = 82;
			protectionEnvelopeBytes[o++] = 69;
			// 0x07 data
			protectionEnvelopeBytes[o++] = 7;
			// length (8 bytes)
			BufferUtils.intToByteArray(totalLen, protectionEnvelopeBytes, o, 4, true);
			o += 4;
			BufferUtils.intToByteArray(totalLen, protectionEnvelopeBytes, o, 4, true);
			o += 4;
			// encryption type 2
			BufferUtils.intToByteArray(2, protectionEnvelopeBytes, o, 2, true);
			o += 2;
			// key type 1
			BufferUtils.intToByteArray(1, protectionEnvelopeBytes, o, 2, true);
			o += 2;
			BufferUtils.intToByteArray(2, protectionEnvelopeBytes, o, 4, true);
			o += 4;
			// key
			if(customDataBytes != null)
			{
	        	// Custom data is written reversed into a fixed 24-byte slot; o advances by 24
	        	// whether or not data is given, so the slot holds at most 24 bytes.
	        	for (int j = 0; j < customDataBytes.length; j++)
				{
	        		// reverse order from WMS to PlayReady
	        		protectionEnvelopeBytes[o + j] = (byte) customDataBytes[(customDataBytes.length - j - 1)];
				}
			}
			o += 24;
			// cwrm length
			BufferUtils.intToByteArray(cwrmLen, protectionEnvelopeBytes, o, 2, true);
			o += 2;
			// cwrm header length
			BufferUtils.intToByteArray(protectionHeaderBytes.length, protectionEnvelopeBytes, o, 4, true);
			o += 4;
			// PlayReady header as UTF16-LE
			for (int j = 0; j < (cwrmLen / 2); j++)
			{
				// remove the BOM leading bytes and convert the header to UTF16-LE
				protectionEnvelopeBytes[o + (j << 1) + 0] = bytes[2 + (j << 1) + 1];
				protectionEnvelopeBytes[o + (j << 1) + 1] = bytes[2 + (j << 1) + 0];
			}
			o += cwrmLen;
			// append protection header bytes
			System.arraycopy(protectionHeaderBytes, 0, protectionEnvelopeBytes, o, protectionHeaderBytes.length);
			o += protectionHeaderBytes.length;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.endsWith(33 * 3, "") + e.toString());
		}
		
		return protectionEnvelopeBytes;
	}

	/**
	 * Default header: key type 2, encryption type 1 and a 10240-byte custom data area.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(2, 1, 10240);
	}
	
	public byte[] getProtectionHeaderBytes(int customDataSize)
	{
		return getProtectionHeaderBytes(2, 1, customDataSize);
	}

	/**
	 * Lays out a 4-byte total length, keyType, 0, encryptionType, 0, a 2-byte text length, the
	 * header text with two leading bytes dropped and each pair swapped, and when customDataSize >
	 * 0 a 4-byte trailer plus customDataSize zero bytes. Example: 1002 encoded bytes with size 40
	 * give pchLen 1000 and totalLen 10 + 1000 + 44 = 1054. Returns null if any step throws.
	 */
	public byte[] getProtectionHeaderBytes(int keyType, int encryptionType, int customDataSize)
	{
		byte[] protectionHeaderBytes = null;

		try
		{
			byte[] bytes = getWRMHeaderStr().getBytes(JSON.concat( "", 113 + 97));
			int pchLen = bytes.length - 2;
			int totalLen = 10 + pchLen + (customDataSize > 0 ? 4 + customDataSize : 0);
	
			protectionHeaderBytes = new byte[totalLen]; 
			
			int o = 0;
			BufferUtils.intToByteArray(totalLen, protectionHeaderBytes, o, 4, true);
			
			o += 4;
			protectionHeaderBytes[o++] = (byte) keyType;
			protectionHeaderBytes[o++] = (byte) 0;
			protectionHeaderBytes[o++] = (byte) encryptionType;
			protectionHeaderBytes[o++] = (byte) 0;
			BufferUtils.intToByteArray(pchLen, protectionHeaderBytes, o, 2, true);
	
			o += 2;
			for (int k = 0; k < (pchLen / 2); k++)
			{
				// strip off BOM
				protectionHeaderBytes[o + (k << 1) + 0] = bytes[2 + (k << 1) + 1];
				protectionHeaderBytes[o + (k << 1) + 1] = bytes[2 + (k << 1) + 0];
			}
			o += pchLen;
			
			// The trailer is 3, 0 and the size low byte first; only 16 bits fit, so 10240 (0x2800)
			// is written as 0x00, 0x28.
			if(customDataSize > 0)
			{
				protectionHeaderBytes[o++] = (byte) 3;
				protectionHeaderBytes[o++] = (byte) 0;
				// custom data size, low byte first
				protectionHeaderBytes[o++] = (byte) (customDataSize & 0xff);
				protectionHeaderBytes[o++] = (byte) (customDataSize >> 8 & 0xff);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.endsWith(1223 / 242, "")+e.toString());
		}

		return protectionHeaderBytes;
	}

	/**
	 * Key type becomes 2 when elsIdx is positive and 1 otherwise; prType becomes the encryption
	 * type and elsIdx the custom data size, so elsIdx 0 adds no trailer.
	 */
	public byte[] getProtectionHeaderBytes(boolean forceHeaderV4, int prType, int elsIdx)
	{
		return getProtectionHeaderBytes(elsIdx > 0 ? 2 : 1, prType, elsIdx);
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Fixed at 2, the same number written into the envelope's encryption-type field.
	 */
	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * Two version bytes, 4-byte algorithm ID and IV length, then a 2-byte length before key ID,
	 * seed, content key, checksum and URL bytes. Example: 16, 30, 16, 8 and 20 bytes give 10 + 5*2
	 * + 90 = 110.
	 */
	public int getSerializeSize()
	{
		return 2 + 4 + 4 + 2 + ArrayUtils.length(keyId) + 2 + ArrayUtils.length(seed) + 2 + ArrayUtils.length(contentKey) + 2 + ArrayUtils.length(checksum) + 2 + (licenseURL == null ? 0 : licenseURL.getBytes().length);
	}

	/**
	 * Allocates exactly getSerializeSize() bytes, so the layout in serialize and the size formula
	 * must change together.
	 */
	public byte[] serialize()
	{
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * Writes from offset and returns the offset just past the last byte, not a count; buffer needs
	 * getSerializeSize() bytes free from offset. Null fields get length 0 and no payload, and the
	 * URL uses the default charset, as in getSerializeSize.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		int o = 0;
		// Version bytes 1 and 2: deserialize reads major 1, so no extra size short follows, and
		// minor 2 selects this layout.
		buffer[offset++] = 1;
		buffer[offset++] = 2;
		BufferUtils.intToByteArray(algorithmId, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(ivLen, buffer, offset, 4);
		offset += 4;

		// keyid
		o = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(o, buffer, offset, 2);
		offset += 2;
		if(keyId != null)
		{
			System.arraycopy(keyId, 0, buffer, offset, o);
			offset += o;
		}
		
		// seed
		o = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(o, buffer, offset, 2);
		offset += 2;
		if(seed != null)
		{
			System.arraycopy(seed, 0, buffer, offset, o);
			offset += o;
		}
		
		// contentKey
		o = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(o, buffer, offset, 2);
		offset += 2;
		if(contentKey != null)
		{
			System.arraycopy(contentKey, 0, buffer, offset, o);
			offset += o;
		}

		// checksum
		o = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(o, buffer, offset, 2);
		offset += 2;
		if(checksum != null)
		{
			System.arraycopy(checksum, 0, buffer, offset, o);
			offset += o;
		}

		// licenseURL
		o = licenseURL == null ? 0 : licenseURL.getBytes().length;
		BufferUtils.intToByteArray(o, buffer, offset, 2);
		offset += 2;
		if(licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buffer, offset, o);
			offset += o;
		}

		return offset;
	}

	/**
	 * Reads the serialize layout from the buffer's position. Major 2 or higher adds a short size
	 * field that is read but not checked; any minor other than 2 returns null, as does any
	 * exception such as running out of bytes.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer inputBuffer)
	{
		try
		{
			boolean logDebug = false;
			
			byte major = inputBuffer.get();
			byte minor = inputBuffer.get();

			short dataSize = 0;
			if (major >= 2)
				dataSize = inputBuffer.getShort();
			
	        if(logDebug)
	        {
	        	int stringKey = LiveStreamRecorderBase$1.regionMatches();
	        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(LiveStreamRecorderBase$1.regionMatches(42 - -17, stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(9, "") : ""), Integer.valueOf(major), Integer.valueOf(minor), dataSize));
	        }

	        switch(minor)
	        {
	        	case 0x02:
	    			int algorithmId = inputBuffer.getInt();

	    			int ivLen = inputBuffer.getInt();
	    				
	    			short dataLen = inputBuffer.getShort();

	    			byte[] keyId = null;
	    			
	    			// Lengths are signed shorts, and zero or negative gives null, so an empty
	    			// array written by serialize comes back as null.
	    			if (dataLen > 0)
	    			{
		    			keyId = new byte[dataLen];
		    			inputBuffer.get(keyId, 0, dataLen);
	    			}

	    			dataLen = inputBuffer.getShort();

	    			byte[] seed = null;
	    			
	    			if (dataLen > 0)
	    			{
	    				seed = new byte[dataLen];
	    				inputBuffer.get(seed, 0, dataLen);
	    			}

	    			dataLen = inputBuffer.getShort();

	    			byte[] contentKey = null;
	    			
	    			if (dataLen > 0)
	    			{
	    				contentKey = new byte[dataLen];
	    				inputBuffer.get(contentKey, 0, dataLen);
	    			}

	    			dataLen = inputBuffer.getShort();

	    			byte[] checksum = null;
	    			
	    			if (dataLen > 0)
	    			{
	    				checksum = new byte[dataLen];
	    				inputBuffer.get(checksum, 0, dataLen);
	    			}

	    			dataLen = inputBuffer.getShort();

	    			String licenseURL = null;
	    			
	    			if (dataLen > 0)
	    			{
	    				byte[] licenseBytes = new byte[dataLen];
	    				inputBuffer.get(licenseBytes, 0, dataLen);
	    				// Decoded with the default charset, matching the encoding in serialize.
	    				licenseURL = new String(licenseBytes);
	    			}
	    			
	    			PlayReadyKeyInfo drmInfo = new PlayReadyKeyInfo();
	    			drmInfo.setAlgorithmId(algorithmId);
	    			drmInfo.setIvLen(ivLen);
	    			drmInfo.setKeyId(keyId);
	    			drmInfo.setSeed(seed);
	    			drmInfo.setContentKey(contentKey);
	    			drmInfo.setChecksum(checksum);
	    			drmInfo.setLicenseURL(licenseURL);
	    			
	    	        if(logDebug)
	    	        {
	    	        	int stringKey = LiveStreamRecorderBase$1.regionMatches();
	    	        	WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(LiveStreamRecorderBase$1.regionMatches(-53 - 51, stringKey * 5 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : ""), drmInfo));
	    	        }
	    			
	    			return drmInfo;
	        }
		}
		catch(Exception e) 
		{
			int stringKey = LiveStreamRecorderBase$1.regionMatches();
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(LiveStreamRecorderBase$1.regionMatches(883 / 172, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(88, "")), e);
		}
        return null;
	}

	/**
	 * Deep-copies the four byte arrays and copies algorithm, IV length and URL; namespace,
	 * version, DSID and custom attributes stay at a new instance's defaults. Never throws, since
	 * super.clone is not called.
	 */
	@Override
	public Object clone()	throws CloneNotSupportedException
	{
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		info.algorithmId = algorithmId;
		info.ivLen = ivLen;
		info.licenseURL = licenseURL;
		if(keyId != null)
		{
			info.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, info.keyId, 0, info.keyId.length);
		}
		if(seed != null)
		{
			info.seed = new byte[seed.length];
			System.arraycopy(seed, 0, info.seed, 0, info.seed.length);
		}
		if(contentKey != null)
		{
			info.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, info.contentKey, 0, info.contentKey.length);
		}
		if(checksum != null)
		{
			info.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, info.checksum, 0, info.checksum.length);
		}
		
		return info;		
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	public void addWRMCustomAttribute(String attribute, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(attribute, value);
		}
	}

	/**
	 * putAll replaces the values of keys already present.
	 */
	public void addWRMCustomAttributes(Map<String, String> wrmCustomAttributes)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(wrmCustomAttributes);
		}
	}

	/**
	 * Returns a copy taken under the lock; changing it does not affect this instance.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			attributes.putAll(wrmCustomAttributes);
		}

		return attributes;
	}

	/**
	 * Null when the key is absent or mapped to null.
	 */
	public String getWRMCustomAttributes(String key)
	{
		String attributes = null;
		synchronized(wrmCustomAttributes)
		{
			attributes = wrmCustomAttributes.get(key);
		}
		
		return attributes;
	}
	
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

}

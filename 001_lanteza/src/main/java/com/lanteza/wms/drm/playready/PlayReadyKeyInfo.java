/*
 * Holds one PlayReady key set (key id, seed, content key, checksum, license URL, algorithm id and
 * IV length) together with the WRM header settings, and turns them into the byte and text forms a
 * stream needs. The content key can be derived from the key id and seed, and the checksum from the
 * key id and content key, so callers set the key id and seed, then call generateContentKey, then
 * generateChecksum. getWRMHeaderStr builds the header text; getProtectionHeaderBytes wraps it in a
 * length-prefixed record, and getProtectionEnvelopeBytes places that record behind a fixed prefix
 * and the license URL. serialize and deserialize move the key fields, but not the header settings,
 * through a compact binary layout. Every method reads and writes the shared instance fields, and
 * the custom attribute map is locked on itself by its add and get methods.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo {

	// Content key is 16 bytes/128 bits for PlayReady
	public static final int CONTENT_KEY_SIZE = 16;

	// Seed is truncated to 30 bytes for PlayReady
	public static final int SEED_TRUNC_SIZE = 30;
	
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
    public static final String WRMHEADER_XMLNS = "";
    
    public static final String WRMHEADER_VERSION_4000 = "";
    public static final String WRMHEADER_VERSION_4100 = "";

    public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

    public static final int EMPTYLICENSELEN = 10240;

    /**
     * Record type codes: getProtectionHeaderBytes builds a WRM header record for type 1 and takes
     * its license branch for type 3; any other code makes it return null.
     */
    public static final int PLAYREADYOBJECT_WRMHEADER 		= 1; 
    public static final int PLAYREADYOBJECT_RESERVED 		= 2;
    public static final int PLAYREADYOBJECT_LICENSE 		= 3;

	/**
	 * Starts as ALGORITHMID_CTR. isComplete rejects 0, so ALGORITHMID_NONE marks the key set as
	 * unfinished.
	 */
	private int algorithmId = 1;
    private byte[] keyId = null;
    private byte[] seed = null;
    private byte[] contentKey = null;
    private byte[] checksum = null;
    private String licenseURL = null;
    
    /**
     * Takes part in equals, hashCode and the serialized form, but nothing in this class derives it
     * from the algorithm.
     */
    private int ivLen = 16;
    
    /**
     * Extra header entries. The add and get methods lock this map, and the getters hand out copies
     * or single values, never the map itself.
     */
    private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
    /**
     * Namespace text written at the start of the custom attribute block in the WRM header, only
     * when the map is non-empty.
     */
    private String wrmCustomAttributeXMLNS = KEYPARAMPREFIX_SMOOTHSTREAMING;
    
    /**
     * Both are set by the constructor. wrmHeaderVersion is also overwritten by
     * getWRMHeaderStr(true), so it can change as a side effect of building a header.
     */
    private String wrmHeaderXMLNS;
    private String wrmHeaderVersion;
    /**
     * When non-null, it is wrapped in fixed fragments and inserted into both header layouts just
     * before the custom attributes.
     */
    private String wrmDSID = null;
    
    private boolean disabled = false;
    
	/**
	 * deserialize and clone both start from this constructor, so the header namespace and version
	 * they produce are always these defaults.
	 */
	public PlayReadyKeyInfo()
	{
		// default WRM header namespace and version
		int stringKey = CommandInterfaceRequestEncoder$1.replace();
		wrmHeaderXMLNS = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "", 59 + 83);
		stringKey = CommandInterfaceRequestEncoder$1.replace();
		wrmHeaderVersion = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "", 752 / 172);
	}
    
	/**
	 * Null-safe equality helper: two nulls are equal, exactly one null is unequal, otherwise the
	 * first object's equals decides.
	 */
	public static boolean equals(Object object1, Object object2) {
		try
		{
			if(object1 == null && object2 == null)
				return true;
			if(object1 == null || object2 == null)
				return false;
			return object1.equals(object2);
		}
		catch (PlayReadyKeyInfo$Exception e) {}
		return false;
	}

    @Override
    public boolean equals(Object object)
    {
		// Compares every key and header field except the custom attribute map. Arrays.equals
		// compares contents and treats two null arrays as equal.
		if(object == null || !(object instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo encryptKeyInfo = (PlayReadyKeyInfo)object;

		if(algorithmId != encryptKeyInfo.algorithmId || ivLen != encryptKeyInfo.ivLen)
			return false;

		if(!StringUtils.equals(licenseURL, encryptKeyInfo.licenseURL) || !StringUtils.equals(wrmCustomAttributeXMLNS, encryptKeyInfo.wrmCustomAttributeXMLNS) || !StringUtils.equals(wrmHeaderXMLNS, encryptKeyInfo.wrmHeaderXMLNS) || !StringUtils.equals(wrmHeaderVersion, encryptKeyInfo.wrmHeaderVersion))
			return false;

		if(!StringUtils.equals(wrmDSID, encryptKeyInfo.wrmDSID))
			return false;
		
		if(
		   Arrays.equals(keyId, encryptKeyInfo.keyId) &&
		   Arrays.equals(seed, encryptKeyInfo.seed) &&
		   Arrays.equals(contentKey, encryptKeyInfo.contentKey) &&
		   Arrays.equals(checksum, encryptKeyInfo.checksum)
	       )
		{
			return true;
		}
    	
    	return false;
    }
    
    /**
     * Mixes the same fields that equals compares, so equal objects always hash alike. Example with
     * only the defaults set: 31*0+1 = 1, then 31*1+16 = 47 after the first two steps, and null
     * fields each add 0.
     */
    @Override
    public int hashCode()
    {
    	try
    	{
	    	final int prime = 31;

	    	int result = 0;
	    	result = prime * result + algorithmId;
	    	result = prime * result + ivLen;
	    	result = prime * result + (licenseURL == null ? 0 : licenseURL.hashCode());
	    	result = prime * result + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
	    	result = prime * result + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
	    	result = prime * result + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
	    	result = prime * result + (wrmDSID == null ? 0 : wrmDSID.hashCode());
	    	result = prime * result + (keyId == null ? 0 : Arrays.hashCode(keyId));
	    	result = prime * result + (seed == null ? 0 : Arrays.hashCode(seed));
	    	result = prime * result + (contentKey == null ? 0 : Arrays.hashCode(contentKey));
	    	result = prime * result + (checksum == null ? 0 : Arrays.hashCode(checksum));
	    	return result;
    	}
    	catch (PlayReadyKeyInfo$Exception e) {}
    	return 0;
    }

	/**
	 * Builds a one-line dump of the key set. Each section appends a label, a value and a trailing
	 * fragment, all fragment text coming from helper calls. Content key and checksum appear both
	 * as hex and as Base64.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(51 + 41, stringKey * 5 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : ""));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		String label = LiveStreamRecorderBase$1.regionMatches(49 * 9, stringKey * 5 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(101, "") : "");
		// Uses the grouped upper-case hex form from getKeyIdAsString.
		String keyIdStr = getKeyIdAsString();
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(label + keyIdStr + LiveStreamRecorderBase$1.regionMatches(21 - 42, stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119)));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(1107 / 207, stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 83) : "");
		String value;
		// A null content key or checksum gets placeholder text from a helper call instead of an
		// encoding, because encoding a null array would fail.
		if(contentKey == null)
		{
			stringKey = LiveStreamRecorderBase$1.regionMatches();
			value = LiveStreamRecorderBase$1.regionMatches(47 * 17, stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, ""));
		}
		else
			value = BufferUtils.encodeHexString(contentKey);
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(label + value + LiveStreamRecorderBase$1.regionMatches(32 - 48, stringKey * 5 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(1, "") : ""));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(9 - 47, stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 89));
		if(contentKey == null)
		{
			stringKey = LiveStreamRecorderBase$1.regionMatches();
			value = LiveStreamRecorderBase$1.regionMatches(13 * 25, stringKey * 5 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 104) : "");
		}
		else
			value = Base64.encodeBytes(contentKey);
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(label + value + LiveStreamRecorderBase$1.regionMatches(16 + 61, stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : ""));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(341 / 91, stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "");
		if(checksum == null)
		{
			stringKey = LiveStreamRecorderBase$1.regionMatches();
			value = LiveStreamRecorderBase$1.regionMatches(1220 / 250, stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(36, ""));
		}
		else
			value = BufferUtils.encodeHexString(checksum);
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(label + value + LiveStreamRecorderBase$1.regionMatches(13 * 57, stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : ""));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(1207 / 205, stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : "");
		if(checksum == null)
		{
			stringKey = LiveStreamRecorderBase$1.regionMatches();
			value = LiveStreamRecorderBase$1.regionMatches(-66 - -19, stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""));
		}
		else
			value = Base64.encodeBytes(checksum);
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(label + value + LiveStreamRecorderBase$1.regionMatches(3 * 63, stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : ""));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(198 / 45, stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(48, "") : "");
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		// licenseURL is concatenated as is, so a null URL prints as the word null.
		sb.append(label + licenseURL + LiveStreamRecorderBase$1.regionMatches(51 * 41, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, "")));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(21 * 5, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, ""));
		stringKey = LiveStreamRecorderBase$1.regionMatches();
		sb.append(label + algorithmId + LiveStreamRecorderBase$1.regionMatches(41 * 61, stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(68, "")));

		stringKey = LiveStreamRecorderBase$1.regionMatches();
		label = LiveStreamRecorderBase$1.regionMatches(-41 - -51, stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(38, ""));
		// The seed section is last. Only its hex form is written, and it is followed by the
		// literal closing appends below.
		if(seed == null)
		{
			stringKey = LiveStreamRecorderBase$1.regionMatches();
			value = LiveStreamRecorderBase$1.regionMatches(57 - -10, stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, ""));
		}
		else
			value = BufferUtils.encodeHexString(seed);
		sb.append(label + value + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Seed is not required, because the content key may be set directly instead of derived.
	 */
	public boolean isComplete()
	{
		return (contentKey != null && keyId != null && algorithmId != 0 && checksum != null && licenseURL != null);
	}

	/**
	 * Leaves contentKey untouched unless both the key id and the seed are set. Call it before
	 * generateChecksum, which needs the content key.
	 */
	public void generateContentKey()
	{
		if(keyId != null && seed != null)
			contentKey = generateContentKey(keyId, seed);
	}
	
	/**
	 * Derives a 16-byte key from three digests over the truncated seed and the swapped key id.
	 * Returns null when either input is null.
	 */
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] contentKey_ret = null;
		if(keyId != null && seed != null)
		{
			// The digests use the swapped byte order of the key id, the same form getWRMHeaderStr
			// writes in Base64.
			byte[] keyIdSwapped = getKeyIdSwapped(keyId);
			
	        // The seed is cut or zero-padded to exactly 30 bytes. A 20-byte seed leaves bytes
	        // 20..29 as zero; a 40-byte seed keeps only its first 30.
	        byte[] seedTrunc = new byte[SEED_TRUNC_SIZE];
	        System.arraycopy(seed, 0, seedTrunc, 0, Math.min(seedTrunc.length, seed.length));    	
	        
	        contentKey_ret = new byte[CONTENT_KEY_SIZE];

	    	try 
	    	{
	    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
				// The loop below reads indexes up to 31, so the digest named here must produce at
				// least 32 bytes.
				MessageDigest md = MessageDigest.getInstance(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 51 - 19));
				
		        md.reset();
		        md.update(seedTrunc);
		        md.update(keyIdSwapped);
		        // The three digests cover seed|kid, seed|kid|seed and seed|kid|seed|kid. reset()
		        // before each keeps earlier input out of the next digest.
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
		        
		        // Each key byte folds both halves of all three digests: byte i is
		        // md1[i]^md1[i+16]^md2[i]^md2[i+16]^md3[i]^md3[i+16].
		        for(int i=0;i<CONTENT_KEY_SIZE;i++)
		        	contentKey_ret[i] = (byte)((md1[i]) ^ (md1[i+CONTENT_KEY_SIZE]) ^ (md2[i]) ^ (md2[i+CONTENT_KEY_SIZE]) ^ (md3[i]) ^ (md3[i+CONTENT_KEY_SIZE]));

			} 
	    	catch (Exception e) 
	    	{
	    		// On failure the error is logged and the array allocated above is still returned;
	    		// it is all zeros if the digest could not be created.
	    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
	    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 15 - -52), e);
	    	}
		}
		
		return contentKey_ret;
	}
		
	/**
	 * The static method returns null unless both the key id and the content key are present, so
	 * with only one of them set the checksum field becomes null.
	 */
	public void generateChecksum()
	{
		if(contentKey != null || keyId != null)
			checksum = generateChecksum(keyId, contentKey);
	}
	
	/**
	 * The checksum is the first 8 bytes of the swapped key id encrypted with the content key as
	 * the cipher key. Returns null if either input is null, if encryption fails, or if the output
	 * is shorter than 8 bytes.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] checksum_ret = null;
		if(contentKey != null && keyId != null)
		{
	        // Called before the cipher lookup below, which names a specific provider.
	        PlayReadyEncryptor.initProvider();

			try 
			{
				int stringKey = LiveStreamRecorderBase$1.regionMatches();
				String transformation = LiveStreamRecorderBase$1.regionMatches(31 * 43, stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 58));
				stringKey = LiveStreamRecorderBase$1.regionMatches();
		        Cipher keyChecksum = Cipher.getInstance(transformation, LiveStreamRecorderBase$1.regionMatches(1142 / 244, stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(45, "")));
		        if(keyChecksum != null)
		        {
		        	stringKey = LiveStreamRecorderBase$1.regionMatches();
					SecretKeySpec key = new SecretKeySpec(contentKey, LiveStreamRecorderBase$1.regionMatches(-18 - -7, stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : ""));
					byte kid[] = getKeyIdSwapped(keyId);
					// A fresh init in encrypt mode for each call, so no cipher state is shared
					// between calls.
					keyChecksum.init(Cipher.ENCRYPT_MODE, key);
					byte encryptedKeyId[] = keyChecksum.doFinal(kid);

					if(encryptedKeyId != null && encryptedKeyId.length >= 8)
					{
						checksum_ret = new byte[8];
						System.arraycopy(encryptedKeyId, 0, checksum_ret, 0, checksum_ret.length);
					}
		        }
			} 
			catch (Exception e) 
			{
				int stringKey = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(LiveStreamRecorderBase$1.regionMatches(738 / 193, stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : ""), e);
			}
		}
		return checksum_ret;
	}
	
	/**
	 * Upper-case hex of the key id. Only a 16-byte id, which is 32 hex characters, is split into
	 * groups of 8, 4, 4, 4 and 12 characters; any other length is returned ungrouped.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		try
		{
			String keyIdHex = (keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase());
			if(keyIdHex.length() == 32)
				keyIdHex = keyIdHex.substring(0, 8) + "" + keyIdHex.substring(8, 12) + "" + keyIdHex.substring(12, 16) + "" + keyIdHex.substring(16, 20) + "" + keyIdHex.substring(20);
			return keyIdHex;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return null;
	}

	/**
	 * Same formatting as the static version, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String keyIdHex = (keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase());
		if(keyIdHex.length() == 32)
			keyIdHex = keyIdHex.substring(0, 8) + "" + keyIdHex.substring(8, 12) + "" + keyIdHex.substring(12, 16) + "" + keyIdHex.substring(16, 20) + "" + keyIdHex.substring(20);
		return keyIdHex;
	}

	public byte[] getKeyId() 
	{
		return keyId;
	}
	
	/**
	 * Reorders the first three fields of a 16-byte GUID-style id: bytes 0-3 reversed, 4-5 swapped,
	 * 6-7 swapped, the rest kept. Example: 00 11 22 33 44 55 66 77 ... becomes 33 22 11 00 55 44
	 * 77 66 .... Applying it twice restores the input. Other lengths are copied unchanged, and the
	 * input array is never modified.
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
				retKeyId[0] = (byte)keyId[3];
				retKeyId[1] = (byte)keyId[2];
				retKeyId[2] = (byte)keyId[1];
				retKeyId[3] = (byte)keyId[0];
				retKeyId[4] = (byte)keyId[5];
				retKeyId[5] = (byte)keyId[4];
				retKeyId[6] = (byte)keyId[7];
				retKeyId[7] = (byte)keyId[6];
			}
		}
		
		return retKeyId;
	}

	/**
	 * Same reordering as the static version, on this object's key id, returning a new array.
	 */
	public byte[] getKeyIdSwapped()
	{
		try
		{
			byte[] retKeyId = null;
			
			if(keyId != null)
			{
				retKeyId = new byte[keyId.length];
				System.arraycopy(keyId, 0, retKeyId, 0, keyId.length);
				
				if(keyId.length == 16)
				{
					retKeyId[0] = (byte)keyId[3];
					retKeyId[1] = (byte)keyId[2];
					retKeyId[2] = (byte)keyId[1];
					retKeyId[3] = (byte)keyId[0];
					retKeyId[4] = (byte)keyId[5];
					retKeyId[5] = (byte)keyId[4];
					retKeyId[6] = (byte)keyId[7];
					retKeyId[7] = (byte)keyId[6];
				}
			}
			return retKeyId;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return null;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show up here. It does not
	 * recompute the content key or the checksum.
	 */
	public void setKeyId(byte[] keyId) 
	{
		try
		{
			this.keyId = keyId;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}
	
	public byte[] getSeed() 
	{
		return seed;
	}

	public void setSeed(byte[] seed) 
	{
		try
		{
			this.seed = seed;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

	public byte[] getContentKey() 
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey) 
	{
		try
		{
			this.contentKey = contentKey;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

	public byte[] getChecksum() {
		return checksum;
	}

	public void setChecksum(byte[] checksum) 
	{
		try
		{
			this.checksum = checksum;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL) 
	{
		try
		{
			this.licenseURL = licenseURL;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}
	
	/**
	 * Builds the WRM header text from fixed fragments and the current fields. forceV4Header picks
	 * a layout that puts the checksum right after the algorithm; the other layout adds the key
	 * length and puts the checksum last. Returns null if building fails.
	 */
	public String getWRMHeaderStr(boolean forceV4Header)
	{
		try
		{
			String ret = null;
			
			// Absent values are replaced by literals, so the text null is never written into the
			// header.
			String checksumStr = (checksum == null ? "" : Base64.encodeBytes(checksum));
			String laUrlStr = (licenseURL == null ? "" : licenseURL);
			// Holds the key id's length in bytes when a key id is set, otherwise 16. Only the
			// non-forced layout writes it.
			int keyLenBits = 16;
	    	if(keyId != null)
	    		keyLenBits = keyId.length;
			String keyIdStr = "";
	    	if(keyId != null)
	    		keyIdStr = Base64.encodeBytes(getKeyIdSwapped());
			String customAttrs = "";
			
			// The custom attribute block is written only when the map has entries. It is an
			// opening fragment, the namespace, one entry per pair, then a closing fragment.
			if(wrmCustomAttributes.size() > 0)
			{
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				customAttrs += CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "", 43 * 17);
				customAttrs += wrmCustomAttributeXMLNS;
				stringKey = CommandInterfaceRequestEncoder$1.replace();
				customAttrs += CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28), 77 + 62);
				// HashMap order decides the entry order, so two headers with the same attributes
				// may list them in different orders.
				Iterator<String> attrIter = wrmCustomAttributes.keySet().iterator();
				while(attrIter.hasNext())
				{
					String key = attrIter.next();
					String value = wrmCustomAttributes.get(key);
					stringKey = CommandInterfaceRequestEncoder$1.replace();
					// Each entry writes the key, the value, a fragment, then the key again.
					customAttrs += "" + key + "" + value + CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(112, ""), 27 * 21) + key + "";
				}
				stringKey = CommandInterfaceRequestEncoder$1.replace();
				customAttrs += CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "", 642 / 209);
			}
			
			String dsIdStr = "";
			// The DSID block is added only when a DSID is set; otherwise dsIdStr stays the empty
			// literal.
			if(wrmDSID != null)
			{
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				dsIdStr += CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112), 46 + 126);
				dsIdStr += wrmDSID;
				stringKey = CommandInterfaceRequestEncoder$1.replace();
				dsIdStr += CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "", 59 * 7);
			}
			
		    if(forceV4Header)
		    {
		    	int stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	// Overwrites the field itself, not a local copy, so later calls with false, equals
		    	// and hashCode all see the new version.
		    	wrmHeaderVersion = CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "", -56 - 50);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String headerStart = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "", 55 * 31);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterXMLNS = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""), -16 - -8);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterVersion = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 447 / 145);
		    	String algorithmStr = PlayReadyUtils.algorithmIdToString(algorithmId);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterAlgorithm = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : "", 17 * 49);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterChecksum = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 4), 27 - 50);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterKeyId = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110), 31 + 59);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterLaUrl = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34), 26 + 15);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	// Forced layout order: namespace, version, algorithm, checksum, key id, license
		    	// URL, DSID block, custom attributes, then the closing fragment.
		    	ret = headerStart +
								wrmHeaderXMLNS +
							afterXMLNS +
								wrmHeaderVersion +
							afterVersion +
				                algorithmStr +  
							afterAlgorithm +
								checksumStr + 
							afterChecksum + 
								keyIdStr + 
							afterKeyId +
								laUrlStr + 
							afterLaUrl +                
								dsIdStr +
								customAttrs +
							CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) : "", 29 + 50);
		    }
		    else
		    {		    
		    	int stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String headerStart = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 81) : "", 1135 / 190);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterXMLNS = CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "", -61 - -58);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterVersion = CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(15, ""), 47 * 49);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterKeyLen = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(3, "") : "", 1064 / 173);
		    	String algorithmStr = PlayReadyUtils.algorithmIdToString(algorithmId);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterAlgorithm = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 80 + 4);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterKeyId = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(94, ""), 9 - 57);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String afterLaUrl = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57), 61 - 3);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	String beforeChecksum = CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34), 1 + 95);
		    	stringKey = CommandInterfaceRequestEncoder$1.replace();
		        
		    	// Default layout order: namespace, version, key length, algorithm, key id, license
		    	// URL, DSID block, custom attributes, then the checksum between its own fragments.
		    	ret = headerStart +
								wrmHeaderXMLNS + 
							afterXMLNS + 
								wrmHeaderVersion + 
							afterVersion +
								keyLenBits + 
							afterKeyLen + 
				                algorithmStr +  
							afterAlgorithm + 
								keyIdStr + 
							afterKeyId +
								laUrlStr + 
		        			afterLaUrl + 
		        				dsIdStr +
		        				customAttrs +
		        			beforeChecksum +
								checksumStr +
		        			CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), -59 - -56);
		    }
	
			return ret;

		}
		catch(PlayReadyKeyInfo$Exception e) {}			
		return null;
	}
	
	/**
	 * Always null here, so the license branch of getProtectionHeaderBytes always yields null.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	/**
	 * Convenience overloads. Each delegates to the three-argument form, defaulting addWRMHeader to
	 * false and customData to null where not given.
	 */
	public byte[] getProtectionEnvelopeBytes(String laUrlTxt)
	{
		try
		{
			return getProtectionEnvelopeBytes(false, laUrlTxt, null);
		}
		catch (PlayReadyKeyInfo$Exception e) {}
		return null;
	}

	public byte[] getProtectionEnvelopeBytes(boolean addWRMHeader, String laUrlTxt)
	{
		try
		{
			return getProtectionEnvelopeBytes(addWRMHeader, laUrlTxt, null);
		}
		catch (PlayReadyKeyInfo$Exception e) {}
		return null;
	}

	public byte[] getProtectionEnvelopeBytes(String laUrlTxt, byte[] customData)
	{
    	try
    	{
    		return getProtectionEnvelopeBytes(false, laUrlTxt, customData);
    	}
    	catch (PlayReadyKeyInfo$Exception e) {}
    	return null;
	}
    
	/**
	 * Builds the envelope: a 4-byte signature, the total length written twice, two 2-byte version
	 * fields, a 4-byte field, a 24-byte custom data slot, a 2-byte URL length, a 4-byte header
	 * length, the URL bytes, then the protection header record.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean addWRMHeader, String laUrlTxt, byte[] customData)
    {
		byte[] envelope = null;
    	try
    	{
        	// addWRMHeader is passed on as the header layout flag, and 40 as the offset, so the
        	// record carries the trailing 4-byte offset entry.
        	byte[] protectionHeaderData = getProtectionHeaderBytes(addWRMHeader, 40);
        	
        	int stringKey = LiveStreamRecorderBase$1.regionMatches();
            byte[] laUrlBytes = laUrlTxt.getBytes(LiveStreamRecorderBase$1.regionMatches(37 * 9, stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, "")));
            // The first two encoded bytes of the URL are not copied, so the written length is two
            // less than the encoded length.
            int urlLen = laUrlBytes.length - 2;
            
            // 50 fixed bytes: 44 before the body plus the two length fields of 2 and 4 bytes.
            // Example: a URL encoding to 20 bytes (urlLen 18) with a 100-byte header record gives
            // objLen 50+18+100 = 168.
            int objLen = 32 + 18 + urlLen + protectionHeaderData.length;
            
            int offset = 0;
            envelope = new byte[objLen];
            
            // write sig "PRE"
            envelope[offset++] = (byte)0x50;
            envelope[offset++] = (byte)0x52;
            envelope[offset++] = (byte)0x45;
            envelope[offset++] = (byte)0x07;
            
            // write obj len
            BufferUtils.intToByteArray(objLen, envelope, offset, 4, true);
            offset += 4;
            
            // write obj len again
            BufferUtils.intToByteArray(objLen, envelope, offset, 4, true);
            offset += 4;
            
            // write pk version
            BufferUtils.intToByteArray(2, envelope, offset, 2, true);
            offset += 2;
            
            // write key id version
            BufferUtils.intToByteArray(1, envelope, offset, 2, true);
            offset += 2;

            // write pk len
            BufferUtils.intToByteArray(2, envelope, offset, 4, true);
            offset += 4;

            // write customer data (byte order reversed)
    		if(customData != null)
    		{
    			// Custom data is written in reverse, last byte first. The offset moves past the
    			// 24-byte slot whether or not data is given, so a null customData leaves that slot
    			// as zeros.
    			for(int iCustom=0;iCustom<customData.length;iCustom++)
    				envelope[offset+(iCustom)] = customData[customData.length-iCustom-1];
    		}
            offset += 24;
            
            // write pk data [object body]
            
                // write url len
                BufferUtils.intToByteArray(urlLen, envelope, offset, 2, true);
                offset += 2;
    
                // write protection header len
                BufferUtils.intToByteArray(protectionHeaderData.length, envelope, offset, 4, true);
                offset += 4;

                // write url
                // copy the URL with the correct endinness
                for(int iByte=0;iByte<urlLen/2;iByte++)
                {
                	envelope[offset + (iByte<<1) + 0] = laUrlBytes[2 + (iByte<<1) + 1];
                	envelope[offset + (iByte<<1) + 1] = laUrlBytes[2 + (iByte<<1) + 0];
                }
                offset += urlLen;

            // write header data
            System.arraycopy(protectionHeaderData, 0, envelope, offset, protectionHeaderData.length);
            offset += protectionHeaderData.length;
    	}
    	catch(Exception e) 
    	{
    		// Failures are logged. If allocation had already happened, the partly written array is
    		// returned; otherwise null.
    		int stringKey = LiveStreamRecorderBase$1.regionMatches();
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(LiveStreamRecorderBase$1.regionMatches(27 * 15, stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 120)), e);
    	}
    	
    	return envelope;
    }

	/**
	 * Defaults to a WRM header record with offset 0, which adds no trailing offset entry.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		try
		{
			return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return null;
	}
	
	public byte[] getProtectionHeaderBytes(int currentOffset)
	{
		try
		{
			return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, currentOffset);
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return null;
	}
	
	public byte[] getProtectionHeaderBytes(boolean forceHeaderV4, int currentOffset)
	{
		try
		{
			return getProtectionHeaderBytes(forceHeaderV4, PLAYREADYOBJECT_WRMHEADER, currentOffset);
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return null;
	}
	
	/**
	 * Dispatches on the record type: 1 builds from the WRM header text, 3 from the ELS header, and
	 * any other value returns null. elsIdx is passed through as the trailing offset value.
	 */
	public byte[] getProtectionHeaderBytes(boolean forceHeaderV4, int prType, int elsIdx)
	{
		byte[] protectionHeaderBytes = null;
		try
		{
			if(prType == PLAYREADYOBJECT_WRMHEADER)
		    {
		    	String wrmHeaderStr = getWRMHeaderStr(forceHeaderV4);
				protectionHeaderBytes = getProtectionWRMHeaderBytes(wrmHeaderStr, elsIdx);
		    }
			else if(prType == PLAYREADYOBJECT_LICENSE)
			{
		    	byte[] elsHeader = getELSHeader();
				
				if(elsHeader != null)
				{
					// Taken only when getELSHeader returns data. Layout: 4-byte total length, four
					// marker bytes, 2-byte payload length, payload; 10 + payload length bytes in
					// all.
					int headerLen = 10 + elsHeader.length;
					
					protectionHeaderBytes = new byte[headerLen];
					int offset = 0;
					
					BufferUtils.intToByteArray(headerLen, protectionHeaderBytes, offset, 4, true);
					offset += 4;
					
					protectionHeaderBytes[offset++] = PLAYREADYOBJECT_WRMHEADER;
					
					protectionHeaderBytes[offset++] = (byte)0x00;
					protectionHeaderBytes[offset++] = (byte)PLAYREADYOBJECT_LICENSE;
					protectionHeaderBytes[offset++] = (byte)0x00;

					BufferUtils.intToByteArray(elsHeader.length, protectionHeaderBytes, offset, 2, true);
					offset += 2;
					
					System.arraycopy(elsHeader, 0, protectionHeaderBytes, offset, elsHeader.length);
					offset += elsHeader.length;
				}
			}
			
		}
		catch (Exception e) 
		{
			int stringKey = CommandInterfaceRequestEncoder$1.replace();
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(116, ""), 47 * 39), e);
		}

		return protectionHeaderBytes;
	}

	/**
	 * Record layout: 4-byte total length, a count byte, a zero byte, the type bytes 01 00, a
	 * 2-byte text length, the pair-swapped header bytes, then an optional 4-byte offset entry.
	 * Returns null if encoding fails.
	 */
	public static byte[] getProtectionWRMHeaderBytes(String wrmHeaderStr, int currentOffset)
	{
		byte[] protectionHeaderBytes = null;
		try
		{
			int stringKey = LiveStreamRecorderBase$1.regionMatches();
	    	byte[] wrmHeaderBytes = wrmHeaderStr.getBytes(LiveStreamRecorderBase$1.regionMatches(1059 / 208, stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : ""));
	    	// the first two encoded bytes are skipped
	    	int wrmHeaderLen = wrmHeaderBytes.length - 2;
		
	        // Example: header text encoding to 202 bytes gives wrmHeaderLen 200; with
	        // currentOffset 40, headerLen = 10 + 200 + 44 = 254. Only 4 of those 44 bytes are
	        // written, so bytes 214..253 stay zero.
	        int headerLen = 10 + wrmHeaderLen + (currentOffset>0?4+currentOffset:0);
	        
	        protectionHeaderBytes = new byte[headerLen];
	        
	        // write header len
	        int offset = 0;
	        
	        BufferUtils.intToByteArray(headerLen, protectionHeaderBytes, offset, 4, true);
	        offset += 4;

	        // Holds 1, or 2 when the trailing offset entry is appended.
	        protectionHeaderBytes[offset++] = (byte)(1 + (currentOffset>0?1:0));
			protectionHeaderBytes[offset++] = (byte)0x00;
			protectionHeaderBytes[offset++] = (byte)0x01;
			protectionHeaderBytes[offset++] = (byte)0x00;			
			BufferUtils.intToByteArray(wrmHeaderLen, protectionHeaderBytes, offset, 2, true);
	        offset += 2;

	        // write wrm header
	        // copy the header with the correct endinness
            for(int iByte=0;iByte<wrmHeaderLen/2;iByte++)
            {
            	protectionHeaderBytes[offset + (iByte<<1) + 0] = wrmHeaderBytes[2 + (iByte<<1) + 1];
            	protectionHeaderBytes[offset + (iByte<<1) + 1] = wrmHeaderBytes[2 + (iByte<<1) + 0];
            }
	        
	        offset += wrmHeaderLen;
	        
	        if(currentOffset>0)
	        {
				protectionHeaderBytes[offset++] = (byte)0x03;
				protectionHeaderBytes[offset++] = (byte)0x00;
				// Only the low 16 bits of the offset are stored, low byte first: 40 becomes 28 00.
				protectionHeaderBytes[offset++] = (byte)(currentOffset&0x00FF);
				protectionHeaderBytes[offset++] = (byte)((currentOffset>>8)&0x00FF);
		    }
		}
		catch(Exception e) 
		{
			int stringKey = LiveStreamRecorderBase$1.regionMatches();
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(LiveStreamRecorderBase$1.regionMatches(29 * 19, stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15)), e);
		}
		
		return protectionHeaderBytes;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		try
		{
			this.ivLen = ivLen;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

	public  int getAlgorithmId() {
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId) 
	{
		try
		{
			this.algorithmId = algorithmId;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}
	
	/**
	 * Fixed type code that this class reports through IDvrEncryptionInfo.
	 */
	@Override
	public int getEncryptionType()
	{
		return 2;
	}
	
	@Override
	public int getSerializeSize()
	{
		try
		{
			// 20 fixed bytes: 2 version bytes, 4 for the algorithm, 4 for the IV length and five
			// 2-byte length fields. Example: a 16-byte key id, 30-byte seed, 16-byte key, 8-byte
			// checksum and 20-character URL give 20 + 90 = 110.
			return 20 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return 0;
	}
	
	@Override
	public byte[] serialize()
	{
		try
		{
			// Allocates exactly getSerializeSize() bytes, which the layout below fills from offset
			// 0.
			byte[] bytes = new byte[getSerializeSize()];
			serialize(bytes, 0);
			return bytes;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		return null;
	}
	
	/**
	 * Writes the layout that deserialize reads and returns the offset just past the last byte, not
	 * the count written. The buffer must have getSerializeSize() bytes free from offset.
	 */
	@Override
	public int serialize(byte[] outBuffer, int offset)
	{
		try
		{
			int size = 0;

			// Read back by deserialize as major 1 and minor 2: minor 2 picks the only decoded
			// layout, and a major below 2 means no extra data-size field follows.
			outBuffer[offset++] = (byte)0x01;
			outBuffer[offset++] = (byte)0x02;
			
			BufferUtils.intToByteArray(algorithmId, outBuffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(ivLen, outBuffer, offset, 4);
			offset += 4;
			
			// Each variable field is a 2-byte length followed by its bytes, in the order key id,
			// seed, content key, checksum, license URL. A null field writes only its length and no
			// bytes.
			size = ArrayUtils.length(keyId);
			BufferUtils.intToByteArray(size, outBuffer, offset, 2);
			offset += 2;
			if (keyId != null)
			{
				System.arraycopy(keyId, 0, outBuffer, offset, size);
				offset += size;
			}

			size = ArrayUtils.length(seed);
			BufferUtils.intToByteArray(size, outBuffer, offset, 2);
			offset += 2;
			if (seed != null)
			{
				System.arraycopy(seed, 0, outBuffer, offset, size);
				offset += size;
			}

			size = ArrayUtils.length(contentKey);
			BufferUtils.intToByteArray(size, outBuffer, offset, 2);
			offset += 2;
			if (contentKey != null)
			{
				System.arraycopy(contentKey, 0, outBuffer, offset, size);
				offset += size;
			}

			size = ArrayUtils.length(checksum);
			BufferUtils.intToByteArray(size, outBuffer, offset, 2);
			offset += 2;
			if (checksum != null)
			{
				System.arraycopy(checksum, 0, outBuffer, offset, size);
				offset += size;
			}

			size = StringUtils.length(licenseURL);
			BufferUtils.intToByteArray(size, outBuffer, offset, 2);
			offset += 2;
			if (licenseURL != null)
			{
				// The URL bytes come from getBytes(), which uses the platform default charset.
				System.arraycopy(licenseURL.getBytes(), 0, outBuffer, offset, size);
				offset += size;
			}

			return offset;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
		
		return 0;
	}

	/**
	 * Reads the layout written by serialize. Only minor version 2 is decoded; any other minor
	 * value returns null. Header namespace, version, DSID and custom attributes are not part of
	 * the format, so the result keeps the constructor defaults for them.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer inputBuffer)
	{
		try
		{
			// The debug logging blocks run only when this local flag is changed to true.
			boolean logDebug = false;
			
			byte major = inputBuffer.get();
			byte minor = inputBuffer.get();

			short dataSize = 0;
			// From major version 2 on, a 2-byte data size follows the version bytes. It is read to
			// keep the position right but is otherwise only logged.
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
	    				
	    			// Lengths are read as signed shorts. A length of 0 or less leaves the field
	    			// null, so an empty array written by serialize comes back as null.
	    			short dataLen = inputBuffer.getShort();

	    			byte[] keyId = null;
	    			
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
	    				// Decoded with the platform default charset, matching the getBytes() call
	    				// in serialize.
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
			// A short buffer or other failure is logged and null is returned; the buffer position
			// is left wherever reading stopped.
			int stringKey = LiveStreamRecorderBase$1.regionMatches();
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(LiveStreamRecorderBase$1.regionMatches(883 / 172, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(88, "")), e);
		}
        return null;
	}

	// copies algorithm, IV length, license URL and the key data into a new instance
	@Override
	public Object clone() throws CloneNotSupportedException
	{
	    PlayReadyKeyInfo cloneObject = new PlayReadyKeyInfo();
	    
	    cloneObject.algorithmId = this.algorithmId;
	    cloneObject.ivLen = this.ivLen;
    	cloneObject.licenseURL = this.licenseURL;
	    
	    // The byte arrays are deep-copied, so changing the clone's arrays leaves this object
	    // alone. The header namespace, version, DSID and custom attributes are not copied and keep
	    // the constructor defaults, so a clone can differ from its original in equals.
	    if(this.keyId != null)
	    {
	    	cloneObject.keyId = new byte[this.keyId.length];
	    	System.arraycopy(this.keyId, 0, cloneObject.keyId, 0, cloneObject.keyId.length);
	    }
	    if(this.seed != null)
	    {
	    	cloneObject.seed = new byte[this.seed.length];
	    	System.arraycopy(this.seed, 0, cloneObject.seed, 0, cloneObject.seed.length);
	    }
	    if(this.contentKey != null)
	    {
	    	cloneObject.contentKey = new byte[this.contentKey.length];
	    	System.arraycopy(this.contentKey, 0, cloneObject.contentKey, 0, cloneObject.contentKey.length);
	    }
	    if(this.checksum != null)
	    {
	    	cloneObject.checksum = new byte[this.checksum.length];
	    	System.arraycopy(this.checksum, 0, cloneObject.checksum, 0, cloneObject.checksum.length);
	    }

        return cloneObject;
	}

	public String getWRMCustomAttributeXMLNS() {
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS) {
		try
		{
			this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}
	
	/**
	 * A duplicate key replaces the earlier value. The lock on the map keeps this from overlapping
	 * the other locked accessors.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}
	
	/**
	 * Copies every pair in; duplicate keys take the new values. A null map makes HashMap.putAll
	 * throw.
	 */
	public void addWRMCustomAttributes(Map<String, String> rhMap)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(rhMap);
		}		
	}
	
	/**
	 * Returns a snapshot taken under the lock; changes to it do not reach this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> rhMap = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			rhMap.putAll(wrmCustomAttributes);
		}
		return rhMap;
	}
	
	/**
	 * Returns null when the key has no entry.
	 */
	public String getWRMCustomAttributes(String key)
	{
		String value = null;
		synchronized(wrmCustomAttributes)
		{
			value = wrmCustomAttributes.get(key);
		}
		return value;
	}

	public String getWRMDSID() {
		return wrmDSID;
	}

	/**
	 * A non-null DSID makes getWRMHeaderStr add its DSID block; null removes it.
	 */
	public void setWRMDSID(String wrmDSID) {
		try
		{
			this.wrmDSID = wrmDSID;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

	public String getWRMHeaderXMLNS() {
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS) {
		try
		{
			this.wrmHeaderXMLNS = wrmHeaderXMLNS;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

	public String getWRMHeaderVersion() {
		return wrmHeaderVersion;
	}
	
	/**
	 * getWRMHeaderStr(true) replaces whatever is stored here.
	 */
	public void setWRMHeaderVersion(String wrmHeaderVersion) {
		try
		{
			this.wrmHeaderVersion = wrmHeaderVersion;
		}
		catch(PlayReadyKeyInfo$Exception e) {}
	}

}

/*
 * Holds the PlayReady settings for common encryption: a system id, a license URL, optional raw
 * PSSH bytes and a PlayReadyKeyInfo. It renders them as MPEG-DASH content-protection text or as
 * PSSH bytes. The static ingestKeyParams reads a config map and passes each listed name to
 * addPlayReadyDrmIfAbsent. That method skips names already registered on the CencInfo and
 * otherwise calls addPlayReadyDrm, which parses the key file, settles key id, content key and
 * checksum by rotation type, and registers a new instance once the key info is complete. serialize
 * and deserialize use a length-prefixed binary form tagged with serialVersion.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CencDRMInfoPlayready implements ICencDRMInfo2
{
	/**
	 * Written as the second serialized byte; deserialize reads the PSSH block only when the stored
	 * version is at least 2.
	 */
	private static final int serialVersion = 2;

	/**
	 * Null until setPlayReadyKeyInfo is called. isComplete, generateKey, updateKeyInfo,
	 * serializeInto and clone dereference it directly, so it must be set before any of them is
	 * called.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	private String systemId = null;
    /**
     * Set by setURL, but setPlayReadyKeyInfo replaces it with the key info's license URL whenever
     * non-null key info is supplied.
     */
    private String URL = null;
    /**
     * When non-null it takes precedence over the key-info header in getPsshData, while the
     * MPEG-DASH text methods use only the key-info header.
     */
    private byte[] psshData = null;
    
    public CencDRMInfoPlayready()
    {
    	// Seeds systemId with a value so that a fresh instance has one before setSystemId or
    	// deserialize runs.
    	int stringKey = LiveStreamRecorderBase$1.regionMatches();
    	systemId = LiveStreamRecorderBase$1.regionMatches(126 - 47,
    			stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119));
    }
    
    @Override
    public void setSystemId(String systemId)
    {
    	try
    	{
    		this.systemId = systemId;
    	}
    	catch (Exception e)
    	{}
    }

	@Override
	public String getSystemId()
	{
		return systemId;
	}
    
    /**
     * Decodes the hex text in systemId into bytes and returns a new array, so callers can change
     * it without touching this object. systemId must be non-null hex text.
     */
    public byte[] getSystemIdBytes()
    {
    	byte[] systemIdBytes = BufferUtils.decodeHexString(systemId.replace("", ""));
    	byte[] systemIdBytesClone = null;
    	systemIdBytesClone = new byte[systemIdBytes.length];
    	System.arraycopy(systemIdBytes, 0, systemIdBytesClone, 0, systemIdBytes.length);
    	return systemIdBytesClone;
    }
    
    @Override
    public String getURL()
    {
    	return URL;
    }
    
    @Override
    public void setURL(String URL)
    {
    	try
    	{
    		this.URL = URL;
    	}
    	catch (Exception e)
    	{}
    }

    /**
     * With no protection header, it returns a single line: indent, fixed text, the system id,
     * fixed text and a newline. With a header, it returns three indented lines: the system-id
     * line, a line that wraps the Base64 header, and a closing line.
     */
    public String getMPEGDashCPString2(String indent, boolean getOldFormat)
    {
    	String mpegDashString = null;
    	
    	// A null result means keyInfo is unset or produced no header bytes, and that selects the
    	// one-line form below.
    	String headerBase64 = getProtectionHeaderBase64(getOldFormat);
    	if (headerBase64 == null)
    	{
    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String beforeSystemId = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? ""
    				: LiveStreamRecorderBase$1.regionMatches(116, ""), 18 - 32);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		mpegDashString = indent + beforeSystemId + systemId + CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? ""
    				: CommandInterfaceRequestEncoder$1.replace("", 77), 58 - 48) + "\n";
    	}
    	else
    	{
    		StringBuffer sb = new StringBuffer();

    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String beforeSystemId = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
    				: LiveStreamRecorderBase$1.regionMatches(76, ""), 41 * 31);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String afterSystemId = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? ""
    				: LiveStreamRecorderBase$1.regionMatches(88, ""), 65 - 10);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String beforeHeaderStart = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey != 0
    				? LiveStreamRecorderBase$1.regionMatches(40, "") : "$%&'()*+", 540 / 122);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String beforeHeaderEnd = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? ""
    				: CommandInterfaceRequestEncoder$1.replace("", 83), 931 / 148);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String afterHeader = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
    				: LiveStreamRecorderBase$1.regionMatches(82, ""), 742 / 173);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String lastLine = CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0
    				? CommandInterfaceRequestEncoder$1.replace("", 29) : "", 1027 / 147);

    		// Each of the three lines starts with the caller's indent and ends with a newline, so
    		// the block can be nested at any depth.
    		sb.append(indent).append(beforeSystemId).append(systemId).append(afterSystemId).append("\n");
    		sb.append(indent).append(beforeHeaderStart).append(beforeHeaderEnd).append(headerBase64).append(afterHeader).append("\n");

    		sb.append(indent).append(lastLine).append("\n");

    		mpegDashString = sb.toString();
    	}
        
        return mpegDashString;
    }

	/**
	 * Returns the Base64 protection header wrapped in fixed leading and trailing text, or null
	 * when getProtectionHeaderBase64 gives no header.
	 */
	@Override
	public String getMPEGDashCPSubElements(boolean getOldFormat)
    {    	
    	String psshSubElements = null;
    	String headerBase64 = getProtectionHeaderBase64(getOldFormat);
    	if (headerBase64 != null)
    	{
    		StringBuffer sb = new StringBuffer();
    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
    		String beforeHeader = CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
    				: CommandInterfaceRequestEncoder$1.replace("", 31), 840 / 178);
    		stringKey = CommandInterfaceRequestEncoder$1.replace();
    		sb.append(beforeHeader).append(headerBase64).append(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
    				: LiveStreamRecorderBase$1.regionMatches(9, ""), -48 - 55));
    		
    		psshSubElements = sb.toString();
    	}
    	return psshSubElements;
    }
    
    @Override
    public String getSystemName()
	{
		int stringKey = LiveStreamRecorderBase$1.regionMatches();
		return LiveStreamRecorderBase$1.regionMatches(11 * 49,
				stringKey * 2 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 89) : "");
	}
    
    @Override
    public String getNameSpaces()
    {
    	int stringKey = LiveStreamRecorderBase$1.regionMatches();
    	return LiveStreamRecorderBase$1.regionMatches(7 * 57,
    			stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(1, "") : "");
    }

    /**
     * Returns a copy of psshData when one was set. Otherwise it builds the header bytes from
     * keyInfo with the same arguments as getProtectionHeaderBase64. Returns null when neither
     * source exists.
     */
    @Override
    public byte[] getPsshData(boolean getOldFormat)
    {
    	byte[] psshDataClone = null;
    	
    	if (psshData != null)
    	{
    		psshDataClone = psshData.clone();
    	}
    	else if (keyInfo != null)
    		psshDataClone = keyInfo.getProtectionHeaderBytes(getOldFormat, 1, 0);
    	
        return psshDataClone;
    }
    
    @Override
    public void setPsshData(byte[] psshData)
    {
    	try
    	{
    		this.psshData = psshData;
    	}
    	catch (Exception e)
    	{}
    }

	/**
	 * Returns null when keyInfo is null or yields no bytes. Otherwise the header bytes are
	 * Base64-encoded with option flag 8.
	 */
	private final String getProtectionHeaderBase64(boolean getOldFormat)
	{
		String protectionHeaderBase64 = null;
		if (keyInfo != null)
		{
			byte[] protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(getOldFormat, 1, 0);
			if (protectionHeaderBytes != null)
				protectionHeaderBase64 = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return protectionHeaderBase64;
	}
    
    /**
     * Besides storing the key info, this overwrites URL with its license URL and fills in a
     * WRMDSID when the key info has none. A null argument clears keyInfo but leaves URL as it was.
     */
    public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
    {
    	this.keyInfo = keyInfo;
    	if (keyInfo != null)
    	{
    		this.URL = keyInfo.getLicenseURL();
    		String encBinaryWMRDMS = keyInfo.getWRMDSID();
    		if (encBinaryWMRDMS==null)
    		{
    			int stringKey = CommandInterfaceRequestEncoder$1.replace();
    			keyInfo.setWRMDSID(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
    					: LiveStreamRecorderBase$1.regionMatches(78, ""), 580 / 148));
    		}
    	}
    }
    
    public PlayReadyKeyInfo getPlayReadyKeyInfo()
    {
    	return keyInfo;
    }
    
    @Override
    public boolean supportsKeyGeneration()
    {
    	return true;
    }
    
    /**
     * Derives a content key from the given key id and the key info's seed. Returns null when
     * either is missing, and requires keyInfo to be set.
     */
    @Override
    public byte[] generateKey(byte[] keyId)
    {
    	byte[] contentKey = null;
		byte[] seed = keyInfo.getSeed();
		if (keyId != null && seed != null)
			contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
		
		return contentKey;
    }

    /**
     * Replaces the key id and content key, then recomputes the checksum from the pair, so all
     * three stay consistent.
     */
    @Override
    public void updateKeyInfo(byte[] keyId, byte[] contentKey)
    {
    	this.keyInfo.setKeyId(keyId);
    	this.keyInfo.setContentKey(contentKey);
    	this.keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(keyId, contentKey));
    }
    
	/**
	 * Builds and registers one PlayReady entry on the recorder. lhs_assign is the listed name and
	 * drmName carries the system id, because ingestKeyParams passes them in that order. Returns
	 * true only when the key info ends complete and the entry is added.
	 */
	private static boolean addPlayReadyDrm(Map<String, String> configMap, CencInfo recorder, String pfx_key, String lhs_assign, String drmName)
	{
		boolean bFoundPlayReady = false;
		try
		{
			// parse the key file into the PlayReady key info
			PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(configMap,pfx_key+"");
			if (keyInfo != null)
			{
			    CencDRMInfoPlayready playReadyDRM = new CencDRMInfoPlayready();
			    // The recorder's algorithm is copied into the key info before any key is derived.
			    keyInfo.setAlgorithmId(recorder.getAlgorithm());
			    
			    // Rotation type 2 uses a single key id. The content key is always derived from the
			    // seed here, even when the recorder already holds one, and the result is pushed
			    // back to the recorder.
			    if (recorder.getIsRotatingKeys() && recorder.getKeyRotationType() == 2)
			    {
					byte[] contentKey = null;
					byte[] kidBytes = recorder.getKIDBytes();
					// Makes sure the recorder has a key id before it is copied into the key info.
					// A random one is created and stored on the recorder when absent.
					if (kidBytes == null)
					{
			    		byte[] randomKeyId = recorder.generateRandomKID();
					    recorder.setKID(randomKeyId);
					}
						
					keyInfo.setKeyId(recorder.getKIDBytes());
					byte[] keyId = keyInfo.getKeyId();
					byte[] seed = keyInfo.getSeed();
					if (keyId != null && seed != null)
						contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
					
					// When the seed is missing, contentKey stays null. The key info then keeps
					// whatever key and checksum the key file supplied, and nothing is logged.
					if (contentKey != null && keyId != null)
					{
						keyInfo.setContentKey(contentKey);
						recorder.setEncKeyBytes(contentKey);
					    byte[] checksum = PlayReadyKeyInfo.generateChecksum(keyId, contentKey);
					    keyInfo.setChecksum(checksum);
	
					    WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
					    int stringKey = LiveStreamRecorderBase$1.regionMatches();
					    String messageStart = LiveStreamRecorderBase$1.regionMatches(394 / 66,
					    		stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1));
					    String keyIdAsString = keyInfo.getKeyIdAsString();
					    stringKey = LiveStreamRecorderBase$1.regionMatches();
					    String afterKeyId = LiveStreamRecorderBase$1.regionMatches(31 * 7,
					    		stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "");
					    stringKey = LiveStreamRecorderBase$1.regionMatches();
					    logger.debug(messageStart + keyIdAsString + afterKeyId
					    		+ LiveStreamRecorderBase$1.regionMatches(223 / 47,
					    				stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125))
					    		+ Base64.encodeBytes(checksum)
					    		);
					}
				}
			    else if (recorder.getIsRotatingKeys() && recorder.getKeyRotationType() == 1)
			    {
			    	// Rotation type 1 works on lists: content keys are generated for every key id
			    	// only when the recorder has no key list yet and a seed exists.
			    	List<byte[]> encKeyBytesList = recorder.getEncKeyBytesList();
	    			List<byte[]> kidList = recorder.getKIDsBytesList();
			    	boolean generatedKey = false;
			    	if (encKeyBytesList == null)
			    	{
			    		encKeyBytesList = new ArrayList<byte[]>();

			    		byte[] seed = keyInfo.getSeed();
			    		
						if (kidList != null && kidList.size()>0 && seed != null)
						{
							byte[] contentKey = null;
				    		for (byte[] kidBytes : kidList)
				    		{
				    			contentKey = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
				    			encKeyBytesList.add(contentKey);
				    		}
				    		
				    		recorder.setEncKeyBytesList(encKeyBytesList);
							generatedKey = true;
						}
			    	}
			    	
					// The lists are paired by index, and the first pair becomes the key info's key
					// id and content key. For example, key ids [K0, K1] and keys [C0, C1] set
					// K0/C0 on the key info.
					if (kidList != null && kidList.size()>0 && encKeyBytesList != null && encKeyBytesList.size()>0)
					{
				    	keyInfo.setKeyId(kidList.get(0));
				    	keyInfo.setContentKey(encKeyBytesList.get(0));
					    
					    // The checksum is recomputed from the recorder's KID bytes and the first
					    // content key when keys were just generated or no checksum came from the
					    // key file; otherwise the file's checksum is kept.
					    if (generatedKey == true || keyInfo.getChecksum()==null)
					    	keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(recorder.getKIDBytes(), keyInfo.getContentKey()));
					    
					    List<String> kidsList = recorder.getKIDsList();
					    
					    // Indexes kidList and encKeyBytesList by the position in kidsList, so both
					    // byte lists must be at least as long. A shorter list throws, and the
					    // outer catch turns that into a false return.
					    for(int i=0;i<kidsList.size();i++)
					    {
					    	byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidList.get(i), encKeyBytesList.get(i));
	
						    WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
						    int stringKey = LiveStreamRecorderBase$1.regionMatches();
						    String messageStart = LiveStreamRecorderBase$1.regionMatches(100 - 54,
						    		stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(30, "") : "");
						    String kidString = kidsList.get(i);
						    String kidBase64 = Base64.encodeBytes(kidList.get(i));
						    stringKey = LiveStreamRecorderBase$1.regionMatches();
						    String afterKeyId = LiveStreamRecorderBase$1.regionMatches(27 * 35,
						    		stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, ""));
						    stringKey = LiveStreamRecorderBase$1.regionMatches();
						    logger.debug(messageStart + kidString + "" + kidBase64 + afterKeyId
						    		+ LiveStreamRecorderBase$1.regionMatches(85 + 111,
						    				stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, ""))
						    		+ Base64.encodeBytes(checksum)
						    		);
					    }
				    }
			    }
				else
				{
					// Without rotation (or with any other type), a content key already on the
					// recorder is reused. Only when it is absent is one derived from the seed and
					// stored back on the recorder.
					byte[] contentKey = recorder.getEncKeyBytes();
					byte[] kidBytes = recorder.getKIDBytes();
					boolean generatedKey = false;
					if (kidBytes == null)
					{
			    		byte[] randomKeyId = recorder.generateRandomKID();
					    recorder.setKID(randomKeyId);
					}
					keyInfo.setKeyId(recorder.getKIDBytes());
					
					if (contentKey == null)
					{
						byte[] keyId = keyInfo.getKeyId();
						byte[] seed = keyInfo.getSeed();
						if (keyId != null && seed != null)
						{
							contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
							recorder.setEncKeyBytes(contentKey);
							generatedKey = true;
						}
					}
					
					if (contentKey != null)
					{
						keyInfo.setContentKey(contentKey);
					    
					    // A checksum from the key file is kept unless the content key was
					    // generated here, because a generated key needs a matching checksum.
					    if (generatedKey == true || keyInfo.getChecksum()==null)
					    	keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(recorder.getKIDBytes(), contentKey));
					    
					    WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
					    int stringKey = LiveStreamRecorderBase$1.regionMatches();
					    String messageStart = LiveStreamRecorderBase$1.regionMatches(449 / 66,
					    		stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 5));
					    String keyIdAsString = keyInfo.getKeyIdAsString();
					    stringKey = LiveStreamRecorderBase$1.regionMatches();
					    String afterKeyId = LiveStreamRecorderBase$1.regionMatches(-56 - -18,
					    		stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126));
					    stringKey = LiveStreamRecorderBase$1.regionMatches();
					    logger.debug(messageStart + keyIdAsString + afterKeyId
					    		+ LiveStreamRecorderBase$1.regionMatches(823 / 148,
					    				stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : "")
					    		+ Base64.encodeBytes(keyInfo.getChecksum())
					    		);
					}
				}

				
			    // Only complete key info is registered. The registration name is fixed text, then
			    // the system id, then the listed name, the same shape that addPlayReadyDrmIfAbsent
			    // looks for.
			    if (keyInfo.isComplete())
			    {
			    	playReadyDRM.setPlayReadyKeyInfo(keyInfo);
			    	playReadyDRM.setSystemId(drmName);
			    	int stringKey = LiveStreamRecorderBase$1.regionMatches();
			    	recorder.addDRM(LiveStreamRecorderBase$1.regionMatches(-17 - -55,
			    			stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73))
			    			+ drmName + "" + lhs_assign, playReadyDRM);
			    	bFoundPlayReady=true;
			    }
			    else
			    {
				    WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
				    int stringKey = LiveStreamRecorderBase$1.regionMatches();
				    logger.error(LiveStreamRecorderBase$1.regionMatches(52 + 33,
				    		stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : ""));
			    }
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
			int stringKey = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(677 / 212,
					stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 117)), e);
		}
		
		return bFoundPlayReady;
	}
	
	/**
	 * Scans the recorder's registered DRM names for fixed text plus system id plus listed name. On
	 * a match it returns true without parsing the key file again; otherwise it delegates with the
	 * listed name trimmed.
	 */
	private static boolean addPlayReadyDrmIfAbsent(Map<String, String> configMap, CencInfo recorder, String pfx_key, String lhs_assign, String drmName)
	{
		boolean bFoundPlayReady = false;
		
		boolean keysetup = true;
		for (String drmName2 : recorder.getDRMs().keySet())
		{
			int stringKey = CommandInterfaceRequestEncoder$1.replace();
			if (drmName2.equals(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0
					? LiveStreamRecorderBase$1.regionMatches(7, "") : "", 82 + 4) + drmName + "" + lhs_assign))
			{
				keysetup = false;
				bFoundPlayReady = true;
				break;
			}
		}
		
		if (keysetup)
		{
			bFoundPlayReady = addPlayReadyDrm(configMap, recorder, pfx_key, lhs_assign.trim(), drmName);
		}
		
		return bFoundPlayReady;
	}
	
    /**
     * Reads PlayReady settings under keys formed from pfx_key. Nothing happens unless an entry
     * exists under lhsKey. The system id and the list of names are then read from two keys derived
     * from lhsKey, and both must be present.
     */
    public static boolean ingestKeyParams(Map<String, String> configMap, CencInfo recorder, String pfx_key)
    {
		boolean bFoundPlayReady = false;
		
		String systemId = null;
		String releaseRightsURL = null;
		String lhsKey = null;
		String lhsKey2 = null;
		String lhsKey3 = null;
		
		int stringKey = CommandInterfaceRequestEncoder$1.replace();
		lhsKey = pfx_key + CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0
				? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 118 + 39);
		if (configMap.get(lhsKey)!=null)
		{
			stringKey = CommandInterfaceRequestEncoder$1.replace();
			lhsKey2 = lhsKey+CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey != 0
					? LiveStreamRecorderBase$1.regionMatches(29, "") : "", 29 * 53);
			systemId = configMap.get(lhsKey2);
			
			if (systemId != null)
			{
				stringKey = CommandInterfaceRequestEncoder$1.replace();
				lhsKey3 = lhsKey + CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0
						? CommandInterfaceRequestEncoder$1.replace("", 67) : "", 34 - -42);
				
				releaseRightsURL = configMap.get(lhsKey3);

				if (releaseRightsURL != null)
				{
					stringKey = CommandInterfaceRequestEncoder$1.replace();
					// The value read from lhsKey3 is treated as a list of names split on a fixed
					// separator, and each name gets its own registration.
					String[] drmNames = releaseRightsURL.split(CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey != 0
							? CommandInterfaceRequestEncoder$1.replace("", 38) : "", 846 / 179));
			    	
					if (drmNames.length > 1)
					{
						for(String drmName: drmNames)
						{
							// Results are OR-ed, so the method returns true if any name was
							// registered or already present. With two names where only the second
							// succeeds, the result is still true.
							bFoundPlayReady |= addPlayReadyDrmIfAbsent(configMap, recorder, lhsKey, drmName.trim(), systemId);
						}
					}
					else
						bFoundPlayReady = addPlayReadyDrmIfAbsent(configMap, recorder, lhsKey, releaseRightsURL, systemId);
				}
			}
		}
	
	    return bFoundPlayReady;
    }
    
    @Override
    public boolean isComplete()
    {
    	// Requires keyInfo to be non-null, and isComplete is true only when URL, systemId and the
    	// key info are all set.
    	if (URL != null && systemId != null && keyInfo.isComplete())
			return true;
    	return false;
    }
    
    /**
     * Sums the serialized layout: 2 bytes for marker and version, 2-byte length plus system id,
     * 2-byte length plus URL, 4-byte length plus key info, and 2-byte length plus PSSH data. For
     * example, a 36-character id, a 20-character URL, 100 key-info bytes and no PSSH give
     * 2+38+22+104+2 = 168.
     */
    public int getSerializeSize()
	{
    	int len = 0;
    	
    	len += 2;	// marker and version

    	int systemIdLen = StringUtils.length(systemId);
    	len += 2+systemIdLen;

    	int urlLen = StringUtils.length(URL);
    	len += 2+urlLen;
    	
    	int psshDataLen = psshData!=null?psshData.length:0;
    	
    	len += 4 + (keyInfo!=null?keyInfo.getSerializeSize():0) + 2 + psshDataLen;

    	return len;
	}

	@Override
	public byte[] serialize()
    {
		// The array is sized in advance, so the key info's getSerializeSize must match the length
		// its serialize actually returns.
		byte[] data = new byte[getSerializeSize()];
		
		int pos = 0;
		pos = serializeInto(data, pos);

		// serializeInto writes nothing and returns 0 for an incomplete object, so serialize
		// returns null rather than an empty buffer.
		if (pos <= 0)
			data = null;

		return data;
    }
    
	/**
	 * Writes the layout counted by getSerializeSize starting at pos, and returns the position
	 * after the last byte. deserialize reads the lengths with ByteBuffer's default big-endian
	 * order, so intToByteArray must write them in that order.
	 */
	private final int serializeInto(byte[] data, int pos)
	{
		int len;
		
		if (isComplete())
		{
			data[pos++]=(byte)1;
			data[pos++]=(byte)serialVersion;
			
			byte[] dataBytes;
			
			len = StringUtils.length(systemId);
			BufferUtils.intToByteArray(len, data, pos, 2);
			pos += 2;
			if (systemId != null)
			{
				dataBytes = systemId.getBytes();
				System.arraycopy(dataBytes, 0, data, pos, len);
				pos += len;
			}
			
			len = StringUtils.length(URL);
			BufferUtils.intToByteArray(len, data, pos, 2);
			pos += 2;
			if (URL != null)
			{
				dataBytes = URL.getBytes();
				System.arraycopy(dataBytes, 0, data, pos, len);
				pos += len;
			}
			
			dataBytes = keyInfo.serialize();
			len = dataBytes!=null?dataBytes.length:0;
			BufferUtils.intToByteArray(len, data, pos, 4);
			pos += 4;
			if (dataBytes != null)
			{
				System.arraycopy(dataBytes, 0, data, pos, len);
			}
			// Advances by len even when the key info serialized to null, because len is 0 in that
			// case.
			pos += len;
			
			len = psshData!=null?psshData.length:0;
			BufferUtils.intToByteArray(len, data, pos, 2);
			pos += 2;
			if (len != 0)
			{
				System.arraycopy(this.psshData, 0, data, pos, len);
				pos += len;
			}
		}
		
		return pos;		
	}
	
	@Override
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}
	
	/**
	 * Reads the layout written by serializeInto. The fields are assigned only after every read
	 * succeeds, so a wrong marker or a truncated buffer (caught and logged) leaves this object
	 * unchanged.
	 */
	public void deserialize(ByteBuffer bb)
	{
		boolean debug = false;
		
    	try
    	{
			// The first byte must be the marker 1; any other value is logged with the version and
			// the method returns without changing anything.
			int value = bb.get();
			int version = bb.get();
			
			// check correct version 
			if (value != 1)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(114, ""), 9 * 53), version, value));
				return;
			}

			if (debug)
		    {
		    	WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
		    	int stringKey = CommandInterfaceRequestEncoder$1.replace();
		    	logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? ""
		    			: CommandInterfaceRequestEncoder$1.replace("", 108), 659 / 164), version, value));
		    }
			
			String newSystemId = null;
			
			// A length of zero or less leaves the system id null and logs a warning instead of
			// failing.
			int systemIdLen = bb.getShort();
			if (systemIdLen > 0)
			{
				byte[] systemIdBytes = new byte[systemIdLen];
				bb.get(systemIdBytes, 0, systemIdLen);
				newSystemId = new String(systemIdBytes);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				logger.warn(String.format(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey != 0
						? CommandInterfaceRequestEncoder$1.replace("", 51) : "", -46 - -4), systemIdLen));
			}
			
			String newURL = null;
			int urlLen = bb.getShort();
			if (urlLen > 0)
			{
				byte[] urlBytes = new byte[urlLen];
				bb.get(urlBytes, 0, urlLen);
				newURL = new String(urlBytes);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				logger.warn(String.format(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 66), 51 + 68), urlLen));
			}
			
			PlayReadyKeyInfo newKeyInfo = null;
			// The key info has a 4-byte length, unlike the 2-byte string lengths; a non-positive
			// value leaves the new key info null.
			int keyInfoLen = bb.getInt();
			if (keyInfoLen > 0)
			{
				byte[] keyInfoBytes = new byte[keyInfoLen];
				bb.get(keyInfoBytes, 0, keyInfoLen);
				newKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfoBytes));
			}
			else
			{
				// newKeyInfo can be null
				WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				logger.warn(String.format(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? ""
						: CommandInterfaceRequestEncoder$1.replace("", 85), 3 * 63), keyInfoLen));
			}
			
			byte[] psshDataBytes = null;
			
			// Data written as version 1 has no PSSH block, so psshData ends up null.
			if (version >= (byte)2)
			{
				int psshDataLen = bb.getShort();
				if (psshDataLen > 0)
				{
					psshDataBytes = new byte[psshDataLen];
					bb.get(psshDataBytes, 0, psshDataLen);
				}
			}
			
			// everything is set
			setSystemId(newSystemId);
			setURL(newURL);
			setPsshData(psshDataBytes);
			// Applied last, so when key info is present its license URL replaces the URL just read
			// from the buffer.
			setPlayReadyKeyInfo(newKeyInfo);
			
			if (debug)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
				int stringKey = CommandInterfaceRequestEncoder$1.replace();
				logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey != 0
						? LiveStreamRecorderBase$1.regionMatches(25, "") : "", 294 / 53), this));
			}
    	}
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class);
    		int stringKey = CommandInterfaceRequestEncoder$1.replace();
    		logger.error(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0
    				? CommandInterfaceRequestEncoder$1.replace("", 28) : "", -24 - 8), e);
    	}
	}
	
	/**
	 * Lists the system id, the URL and the key info, using fixed text in place of the key info
	 * when it is null.
	 */
	@Override
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	int stringKey = LiveStreamRecorderBase$1.regionMatches();
    	sb.append(LiveStreamRecorderBase$1.regionMatches(45 * 17,
    			stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, "")));
    	stringKey = LiveStreamRecorderBase$1.regionMatches();
    	String beforeSystemId = LiveStreamRecorderBase$1.regionMatches(556 / 111,
    			stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 69));
    	stringKey = LiveStreamRecorderBase$1.regionMatches();
    	sb.append(beforeSystemId).append(systemId).append(LiveStreamRecorderBase$1.regionMatches(-60 - -9,
    			stringKey * 5 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : ""));
    	stringKey = LiveStreamRecorderBase$1.regionMatches();
    	String beforeURL = LiveStreamRecorderBase$1.regionMatches(108 + 14,
    			stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(57, "") : "");
    	stringKey = LiveStreamRecorderBase$1.regionMatches();
    	sb.append(beforeURL).append(URL).append(LiveStreamRecorderBase$1.regionMatches(9 * 7,
    			stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(115, "")));
    	stringKey = LiveStreamRecorderBase$1.regionMatches();
    	String beforeKeyInfo = LiveStreamRecorderBase$1.regionMatches(-3 - 26,
    			stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105));
    	String keyInfoString;
    	if (keyInfo != null)
    		keyInfoString = keyInfo.toString();
    	else
    	{
    		stringKey = LiveStreamRecorderBase$1.regionMatches();
    		keyInfoString = LiveStreamRecorderBase$1.regionMatches(2 - 13,
    				stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, ""));
    	}
    	sb.append(beforeKeyInfo).append(keyInfoString);
    	sb.append("");
		return sb.toString();
    }

    /**
     * Builds a new instance through the constructor, so the copy keeps the constructor's system id
     * rather than this object's. The key info and PSSH array are copied, and keyInfo must be
     * non-null.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	CencDRMInfoPlayready destClone = new CencDRMInfoPlayready();
    	PlayReadyKeyInfo keyInfoClone=null;
		try
		{
			// If cloning the key info is not supported, the copy gets null key info.
			keyInfoClone = (PlayReadyKeyInfo) this.keyInfo.clone();
		}
		catch (CloneNotSupportedException e)
		{}
		
		destClone.setPlayReadyKeyInfo(keyInfoClone);
		// Set after setPlayReadyKeyInfo, so this object's URL wins over the license URL taken from
		// the cloned key info.
		destClone.setURL(this.URL);
		if (this.psshData != null)
			destClone.setPsshData(this.psshData.clone());
		
        return destClone;
    }

}

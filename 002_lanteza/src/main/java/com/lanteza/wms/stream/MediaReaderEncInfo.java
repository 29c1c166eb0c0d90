package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Implements a container for manipulating encrypted content information
 *
 */
public class MediaReaderEncInfo
{
	/**
	 * Encryption method not set
	 */
	public static final int METHOD_NONE = 0;
	/**
	 * Encryption method is PlayReady
	 */
	public static final int METHOD_SAMPLE_PLAYREADY = 1;
	
	private int encMethod = METHOD_NONE;
	private Map<String, PlayReadyKeyInfo> playReadyKeys = new HashMap<String, PlayReadyKeyInfo>();
	
	/**
	 * Adds a new Play Ready decryption key to the internal hash map. If the new key ID is <code>null</code> a default ID is used
	 * @param keyInfo Play Ready decryption key information instance
	 * @see PlayReadyKeyInfo
	 */
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		String keyId = Base64.endsWith(120+41, "");
		
		if (keyInfo.getKeyId()!=null)
			keyId = BufferUtils.encodeHexString(keyInfo.getKeyId());

		playReadyKeys.put(keyId, keyInfo);
	}
	
	/**
	 * Gets the first Play Ready key in the map
	 * @return Play Ready decryption key information instance
	 * @see PlayReadyKeyInfo
	 */
	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return getPlayReadyDecryptorKey(null);
	}
	
	/**
	 * Gets a Play Ready key for a given ID. If the given ID is <code>null</code> returns the first key in the map
	 * @param keyId Play Ready decryption key ID
	 * @return Play Ready decryption key information instance
	 * @see PlayReadyKeyInfo
	 */
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyId)
	{
		PlayReadyKeyInfo keyInfo = null;
		
		if (keyId == null)
		{
			if (playReadyKeys.size()>0)
				keyInfo = playReadyKeys.values().iterator().next();
		}
		else
			keyInfo = playReadyKeys.get(keyId);
		
		return keyInfo;
	}
	
	/**
	 * Gets encryption method
	 * @return Encryption method ID
	 */
	public int getEncMethod()
	{
		return encMethod;
	}
	
	/**
	 * Sets encryption method
	 * @param encMethod Encryption method ID
	 */
	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}
};

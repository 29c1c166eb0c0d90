package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands a player adapter the encryption of the given type that was recorded with a chunk entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Only chunk entries carry encryptions: any other entry, or one with no holder, gives null.
	 * chunkIndex, appContext and store are not used here.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		return encryptions == null ? null : encryptions.getEncryption(encryptionType);
	}
}

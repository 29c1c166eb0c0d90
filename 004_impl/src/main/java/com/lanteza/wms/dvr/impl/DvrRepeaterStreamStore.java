/*
 * Store for a repeated stream that can play but not record. The constructor fixes the base-class
 * flags. The storage, purge and artifact hooks do nothing, chunk retrieval returns null, and the
 * manifest is a DvrRepeaterManifest. Recording control calls log a warning and return false, and
 * only the live flag can change after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager streamMgr, String ssName)
	{
		super(streamMgr, ssName);
		
		// These are set after the base constructor has run, so these values are what the store
		// holds once construction finishes.
		super.canRecord=false;
		super.canPlay=true;
		super.isRecording=false;
		super.isLive=false;
		super.isRecordingPaused=false;
		
	}

	@Override
	public void init()
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
	}
	
	protected void initPurgeController()
	{
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) 
	{
		// Chunk lookups through this store always yield null, so callers must handle a missing
		// chunk.
		return null;
	}

	public void createManifest()
	{
		// Replaces any existing manifest with a fresh one built around this store, then
		// initializes it.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> recordingsToPurge)
	{
	}

	public void setIsLive(boolean isLive)
	{
		super.isLive=isLive;
	}

	/**
	 * Each recording control method here only logs a warning with the store's context and reports
	 * failure by returning false.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(27*35,""),Base64.valueOf("",-75), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(110,""),Base64.valueOf("",5), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(2193,""),Base64.valueOf("",48), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("",88),FileChunk.lastIndexOf(-55,""), getContextStr()));
		return false;
	}
}

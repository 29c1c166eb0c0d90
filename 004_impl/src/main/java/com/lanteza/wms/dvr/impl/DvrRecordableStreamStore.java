/*
 * Stream store that can both record and play a DVR stream, keeping its artifacts under a
 * per-stream container named from the application context and the normalized stream name. init can
 * load a chunk interceptor that vetoes storeChunks before the base class stores anything.
 * initializeStorageSystem creates the file system and manifest writer lazily, and createManifest
 * builds the persisted manifest on the writer that method assigns. Purging deletes each purged
 * chunk's file and then asks the manifest writer to purge the manifests of every affected
 * container.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

	private static final Class<DvrRecordableStreamStore> storeClass = DvrRecordableStreamStore.class;

	/** Flag indiciating whether the storage system for the recording has been initialized. */
	protected boolean storageSystemInitialized = false;

	/** The container (directory) where the file system artifacts for the stream are stored. */
	protected String streamContainer;
	
	/**
	 * Stays null unless init finds a non-empty class name in the properties; while it is null,
	 * every chunk is stored.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName) {
		super(dvrManager, streamName);

		canRecord = true;
		canPlay = true;
		
		// Computed once at construction through an overridable method, so subclasses change the
		// storage layout by overriding initStreamContainer.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int audioStartTimestamp, DvrPacketHolder audioHolder, int videoStartTimestamp, DvrPacketHolder videoHolder,
			int packetTimestamp, DvrPacketHolder packetHolder) {

		// A veto returns storage info of -1 and skips the base store entirely.
		if(chunkInterceptor!=null && !chunkInterceptor.shouldStoreChunk(audioStartTimestamp, audioHolder, videoStartTimestamp, videoHolder, packetTimestamp, packetHolder))
			return new DvrChunkStorageInfo(-1);

		return super.storeChunks(audioStartTimestamp, audioHolder, videoStartTimestamp, videoHolder, packetTimestamp, packetHolder);
	}

	@Override
	public void init() {
		super.init();
		
		// The property holds a class name, and the empty default means no interceptor is created.
		String chunkInterceptorClass = properties.getPropertyStr(Base64.valueOf("", 116 / 32), "");
		if(!StringUtils.isEmpty(chunkInterceptorClass))
		{
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClass);
		}
	}

	/**
	 * Initializes the storage system for the recorded stream.
	 */
	protected void initializeStorageSystem() {

		// The flag makes repeated calls create the file system and writer only once. It is set
		// even when creating the file system fails, so no retry happens later.
		if (! storageSystemInitialized) {

			IApplicationInstance appInstance = dvrManager.getApplicationInstance();

			fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), streamContainer);
			manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);

			boolean fileSystemExists = fileSystem.doesFileSystemExist();
			if (! fileSystemExists) {
				boolean createStatus = fileSystem.createFileSystem();
				if (! createStatus) {
					String error = String.format(Base64.valueOf("", 47 - 3), FileChunk.lastIndexOf(1615 / 244, ""), getContextStr(), fileSystem);
					WMSLoggerFactory.getLogger(storeClass).error(error);
				}
			}

			storageSystemInitialized = true;
		}
	}

	/**
	 * If maximum recording duration is configured, tests whether current duration reached maximum and if so triggers stop recording.
	 */
	protected void stopIfMaximumRecordingReached() {
		// Measures the video track's duration when the stream has video, and the audio track's
		// otherwise.
		int media = 8; // audio
		if (hasVideo())
			media = 9; // video
		if (manifest == null)
			return;
		long recordedDuration = manifest.getRecordedDuration(media);

		// The limit gets a 10% margin: with 60 seconds configured, recording stops once the
		// recorded duration passes 66,000 ms. A limit of 0 or less turns the check off.
		if (maxRecordingLengthSeconds > 0 && recordedDuration > (maxRecordingLengthSeconds * 1000L * 1.1)) { // allow for slight overage
			String warn = String.format(Base64.valueOf("", 19 * 3), getContextStr(), maxRecordingLengthSeconds);
			WMSLoggerFactory.getLogger(storeClass).warn(warn);
			stopRecording();
		}
	}

	protected void initPurgeController() {
		// Built by reflection from purgeControlClass, so the result is null if that class cannot
		// be loaded or does not fit.
		purgeController = DvrPurgeControllerFactory.createInstance(this, purgeControlClass);
	}

	/**
	 * Creates the path to the container (directory) where file system artifacts for a stream are stored.  Applications can
	 * subclass, override and/or replace this method to change the storage scheme used.
	 * @param appInstance Application instance with which this store is running under.
	 * @param streamName Name of the stream being recorded.
	 * @return Container path.
	 */
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
		// The name is normalized first so it can serve as a path element. The container is the app
		// context string, then the file-system separator, then that name.
		String fileSystemSafeStreamName = normalizeStreamName(streamName);
    	String container = appInstance.getContextStr() + IDvrFileSystem.separator + fileSystemSafeStreamName;
		return container;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
		DvrChunk dvrChunk = null;
		DvrChunkArtifact dvrChunkArtifact = chunkEntry.getDvrArtifact();
		// Reads the chunk back from the artifact path recorded in the manifest entry.
		dvrChunk = DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), dvrChunkArtifact.getPath());
		return dvrChunk;
	}

	public void createManifest() {
		manifest = new DvrPersistedManifest(this, manifestWriter);
		manifest.initialize();
		isManifestLoaded = true;
	}
	
	/**
	 * Adds the container of each chunk entry to the set; a null collection adds nothing.
	 */
	protected void getUniqueContainerSet(SortedSet<String> uniqueDirectories, Collection<DvrManifestEntry> purgedEntries) {
		if (purgedEntries == null) {
			return;
		}
		
		for(DvrManifestEntry entry:purgedEntries){
			addUniqueContainer(uniqueDirectories, entry);
		}
	}

	protected void addUniqueContainer(SortedSet<String> uniqueDirectories, DvrManifestEntry entry) {

		// Non-chunk entries, and chunk entries without an artifact, contribute no container.
		if (entry != null && entry instanceof DvrManifestChunkEntry) {
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
			DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
			if (chunkArtifact != null) {
				String path = chunkArtifact.container;
				uniqueDirectories.add(path);
			}
		}
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> purgedEntries) {
		if (purgedEntries == null || purgedEntries.isEmpty() || fileSystem == null) {
			return;
		}
		
		// The TreeSet drops duplicates. So three purged chunks spread over two containers give
		// three file deletes but only two container entries for the manifest purge.
		SortedSet<String> uniqueDirectories = new TreeSet<String>();
		getUniqueContainerSet(uniqueDirectories, purgedEntries);

		for(DvrManifestEntry entry:purgedEntries){
			if (entry != null && entry instanceof DvrManifestChunkEntry) {
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry; 
				DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
				fileSystem.delete(chunkArtifact.getPath());
			}
		}
		
		// Runs once, after every chunk file has been deleted, with the set of distinct containers.
		manifestWriter.purgeIndividualManifests(uniqueDirectories);
	}
}

package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getContextStr();
	public String getStreamBaseName();
	public IDvrStreamStore getStreamStore(String changedStreamName);
	public String getPacketizerName();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public int getMinimumAvailableChunks();

	public void setRecordingStreamStore(IDvrStreamStore store);
	public IDvrStreamStore getRecordingStreamStore();
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();

	public int getDvrStorageWindowSeconds();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public String getArchiveStrategy();

	/**
	 * Retrieve the string that derives the encryption key needed to access the encryption repeater.
	 */
	public String getEncryptionRepeaterSharedSecret();

	/**
	 * Retrieve the encryption delegate to use to encrypt/decrypt stored stream packets.
	 * @return the encryption delegate or null if not encrypting.
	 */
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();


	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler version);

	public void resetStream();

	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();

	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder storageInfo);

	public void deleteArchivedStore(String changedStreamName);
	public void addManifestEntries(String changedStreamName, List<DvrManifestEntry> entries);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup indexEntries);

	DvrChunkStorageInfo storeChunks(int audioTrackId, DvrPacketHolder aChunks, int videoTrackId,
			DvrPacketHolder vChunks, int dataTrackId, DvrPacketHolder dChunks);

	public boolean storeOnMetadata(long dvrTime, long rawPacketTimecode, AMFPacket amfPacket);

	public void addDvrStoreListener(IDvrStoreListener listener);
	public void removeDvrStoreListener(IDvrStoreListener listener);

	public void addDvrRecordingListener(IDvrRecordingListener counter);
	public void removeDvrRecordingListener(IDvrRecordingListener counter);

	public void notifyDvrStreamStoreCreate(IDvrStreamStore store);
	public void notifyDvrStreamStoreInit(IDvrStreamStore store);
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store);
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore source);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore storeRef, IDvrFileSystem fs, boolean success);
	public void notifyTimeReset(IDvrStreamStore storeRef, long srcUtc, long srcDvr, TimeMapRecord rec);

	public void getInitialRepeaterItems(List<DvrRepeaterHolder> items);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long dvrTime);

	/**
	 * Called on the adapter if the seed manifest is needed.
	 */
	public void initialManifest(String streamName, IDvrManifest manifestHolder);
	public void initialManifestEnd(String streamName);
	public void initialAttributes(String streamName, int dvrVersion);
	/**
	 * Called to report a state change of a stream.
	 * @param streamName stream being affected
	 * @param state Current state of the DVR Repeater, includes initial load and most recent/current updates
	 */
	public void stateChange(String streamName, DvrStreamStoreState state);

	/**
	 * Removes a previously loaded storeInfo 
	 */
	public void removeStreamStore(String versionedChangedStreamRef);

	public void addRepeaterHeartBeatItem();

}

/*
 * Loads a DVR store's manifest. The primary manifest is parsed first; only if it exists is every
 * container listed by the file system read through DvrManifestContainerParser. Each holder is then
 * converted into a typed entry, and each container's entries are added as one batch to a fresh
 * DvrInternalManifest. Afterwards, older entries are purged based on two properties of the primary
 * manifest. Each load replaces both manifest and mainManifest, so the getters reflect only the
 * most recent load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {

	private final static Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem;
	/**
	 * Created up front so getManifest returns an empty manifest, not null, before any load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private IApplicationInstance appInstance;
	private DvrManifestHolder mainManifest = null;
	private boolean verifyArtifactExistenceOnLoad = false;
	/**
	 * When true, chunk and metadata entries are built without checking that their artifact file
	 * exists.
	 */
	private boolean artifactOptional = false;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo() {
		return mainManifest;
	}

	public void setArtifactDoesntNeedToExistToLoad(boolean artifactOptional) {
		this.artifactOptional = artifactOptional;
	}

	/**
	 * Returns true only when a primary manifest was found and no exception escaped. A container
	 * that cannot be read is skipped without failing the load.
	 */
	public boolean loadManifestFromFileSystem() {
		boolean bLoaded = false;
		// Reset before parsing so that a failed load never leaves entries from an earlier load
		// behind.
		this.manifest = new DvrInternalManifest();
		this.mainManifest = null;
		try {
			mainManifest = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
			if (mainManifest != null) {
				// now check the containers
				DvrManifestContainerParser cp = new DvrManifestContainerParser(appInstance, fileSystem);
				String[] containerNames = this.fileSystem.listContainers();
				// With no containers the manifest stays empty, but the load still succeeds when
				// the primary manifest was read.
				if (containerNames != null && containerNames.length > 0) {
					for (int j = 0; j < containerNames.length; j++) {
						List<DvrManifestEntry> svaedEntries;
						boolean bPrimaryAdded;
						String cn = containerNames[j];
						bPrimaryAdded = false;
						svaedEntries = null;

						List<DvrEntryHolder> entries = cp.retrieveContainerManifest(cn);

						// Null means the container manifest could not be read, so this container
						// contributes nothing and the loop moves on.
						if (entries != null) {
							List<DvrManifestEntry> containerEntries = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder holder : entries) {
								DvrManifestEntry containerEntry = null;
								MediaCodecInfoAudio certAudio = null;
								MediaCodecInfoVideo certVideo = null;

								// The numeric type chooses the entry kind: 8, 9 and 18 are chunks,
								// 0 is metadata, 999 is codec and 998 is time map.
								switch (holder.type) {

								// chunk entries
								case 8:
								case 9:
								case 18: {
									// A chunk whose artifact file is missing leaves containerEntry
									// null and is dropped without a log message.
									if (artifactOptional || doesArtifactExist(cn, holder.path)) {
										DvrChunkArtifact artifact = new DvrChunkArtifact(cn, holder.path, holder.size);
										containerEntry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime,
												artifact);
										// Encryption info is attached only when the entry carried
										// that attribute.
										if (holder.encBase64 != null) {
											DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
											encInfo.deserializeBase64(holder.encBase64);
											((DvrManifestChunkEntry) containerEntry).setEncryptions(encInfo);
										}
									}
									break;
								}

								// metadata entry
								case 0: {
									if (artifactOptional || doesArtifactExist(cn, holder.path)) {
										DvrChunkArtifact artifact = new DvrChunkArtifact(cn, holder.path, holder.size);
										// The metadata attribute holds Base64 text, which is
										// decoded into the bytes stored with the entry.
										byte[] metaData = Base64.decode(holder.metadata);
										DvrManifestOnMetadataEntry em = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime,
												artifact, metaData);
										containerEntry = em;
									}
									break;
								}

								// codec entry
								case 999: {
									// Each codec info is built only when its decoded bytes are
									// non-empty; otherwise null is passed to the codec entry.
									byte[] bytesAV = Base64.decode(holder.audioCodec);
									if (bytesAV != null && bytesAV.length > 0) {
										certAudio = new MediaCodecInfoAudio();
										certAudio.deserialize(bytesAV, 0, bytesAV.length);
									}
									bytesAV = Base64.decode(holder.videoCodec);
									if (bytesAV != null && bytesAV.length > 0) {
										certVideo = new MediaCodecInfoVideo();
										certVideo.deserialize(bytesAV, 0, bytesAV.length);
									}

									DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, certAudio,
											certVideo);
									containerEntry = codecEntry;
									break;
								}

								// time map entry
								case 998: {
									// dvrTime, packetTime, utcTime and name go into the record,
									// while chunkIndex goes on the entry itself.
									TimeMapRecord timeMap = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
									containerEntry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, timeMap);
									break;
								}

								default: {
									// Unknown types are logged through the holder's toString and
									// skipped.
									WMSLogger
											.getLogger(logClass)
											.warn(com.lanteza.util.Base64
													.valueOf("",
															520 / 77)
													+ holder);
									break;
								}

								}

								if (containerEntry != null)
									containerEntries.add(containerEntry);

							}
							// Entries are added one container at a time, in the order
							// listContainers returns them.
							manifest.addToManifest(containerEntries);

						}
					}

				}

				// purge older entries when the two stored times differ by more than 10000 ms
				long mediaCacheLimit = mainManifest.getPropertyLong(
						com.lanteza.io.FileChunk.lastIndexOf(12 + 11, ""), 0L);
				// A limit of 0 or below disables purging. Example: limit 50000 and minimum 58000
				// differ by 8000, so nothing is purged; with a minimum of 70000 they differ by
				// 20000, and getEntriesToPurge(50000) chooses what is removed.
				if (mediaCacheLimit > 0) {
					long minAvailableTime = mainManifest
							.getPropertyLong(
									com.lanteza.io.FileChunk
											.lastIndexOf(
													1250 / 214,
													""),
									0L);
					if (minAvailableTime > 0 && Math.abs(minAvailableTime - mediaCacheLimit) > 10000) {
						DvrManifestEntryRangeGroup entriesToPurge = manifest.getEntriesToPurge(mediaCacheLimit);
						manifest.purgeEntries(entriesToPurge);
					}
				}
				bLoaded = true;
			}
		} catch (Exception e) {
			// On failure bLoaded stays false, but mainManifest and any entries already added
			// remain visible through the getters.
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String
							.format(com.lanteza.util.Base64
									.valueOf(
											"",
											40 - -39),
									com.lanteza.util.Base64
											.valueOf(
													"",
													1190 / 177)),
							e);
			e.printStackTrace();
		}
		return bLoaded;
	}

	/**
	 * Without a file system it reports false, so chunk and metadata entries are dropped unless
	 * artifacts are optional.
	 */
	protected boolean doesArtifactExist(String cn, String an) {
		boolean bExists = false;
		if (this.fileSystem != null) {
			bExists = this.fileSystem.exists(cn, an);
		}

		return bExists;
	}


	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
	{
		this.verifyArtifactExistenceOnLoad = verifyArtifactExistenceOnLoad;
	}
}

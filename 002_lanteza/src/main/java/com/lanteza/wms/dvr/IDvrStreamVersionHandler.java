/*
 * Declares per-stream-name choices: an archive strategy string, and an existing store for
 * recording or for playing. It also makes boolean decisions on loading, handling and deleting
 * archived streams.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String versionedStreamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName);
	/**
	 * Both archived-stream calls get every version as a SortedSet of Integer and the stream's
	 * DvrManifestHolder.
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> allVersions, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> allVersions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}

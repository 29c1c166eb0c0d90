/*
 * Decides, from the stream manager's archive strategy, which DVR store to record to or play from,
 * and whether archived streams are loaded or deleted. Every decision first calls
 * getArchiveStrategy. Store selection scans the manager's store list from its last entry
 * backwards. Loading an archived stream either takes only the highest version or depends on two
 * manifest flags, and deletion depends on the strategy alone.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {
	
	private final static Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler() {
	}

	/**
	 * versionedStreamName is not used. Any exception from the manager is swallowed and replaced by
	 * a fixed strategy string.
	 */
	public String getArchiveStrategy(IDvrStreamManager streamManager, String versionedStreamName) {
		String archiveStrategy = null;
		try {
			archiveStrategy= streamManager.getArchiveStrategy();
		} catch (Exception e) {
			archiveStrategy = Base64.endsWith(27*11, "");
		}
		return archiveStrategy;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#determineExistingStoreForRecording(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String)
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName) {
		String archiveStrategy = getArchiveStrategy(streamManager, versionedStreamName);
		IDvrStreamStore ret = null;
		// An existing store is reused only under this one strategy value; any other strategy
		// returns null.
		if(JSON.concat("", 13 - -8).equals(archiveStrategy)) {
			
			//	Search the stores in reverse order for the first one that can record.
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if(stores != null && !stores.isEmpty()) {
				// Collections.reverse reorders the list object returned by getStreamStores itself,
				// with no copy made here. The scan therefore begins at the last store and returns
				// the first one that can record.
				Collections.reverse(stores);
				for(IDvrStreamStore store :  stores) {
					if(store.canRecord()) {
						ret = store;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#determineExistingStoreForPlaying(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String)
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName) {
		IDvrStreamStore ret = null;
		
		//	First try the recording store.
		IDvrStreamStore preferredStore = streamManager.getRecordingStreamStore();
		// If the recording store is null or cannot play, the reversed scan follows, and null is
		// returned when no store can play.
		if(preferredStore != null && preferredStore.canPlay()) {	
			ret = preferredStore;
		}
		else {
			//if that did not match, then try each store in reverse order, 
			//and choose the first one that can play.
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if(stores != null && !stores.isEmpty()) {
				Collections.reverse(stores);
				for(IDvrStreamStore store : stores) {
					if(store.canPlay()) {
						ret = store;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#handleArchivedStream(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String, java.lang.String, java.util.SortedSet, com.lanteza.wms.dvr.io.manifest.DvrManifestHolder)
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String archivedStreamName, SortedSet<Integer> allVersions, DvrManifestHolder manifestHolder) {
		boolean ret = false;
		// On true the manager loads the archived store. On false the only effect is an info log
		// naming the application context and the archived stream.
		if(shouldLoadArchivedStream(streamManager, streamName, archivedStreamName, allVersions, manifestHolder)) {
			streamManager.loadArchivedStore(archivedStreamName, manifestHolder);
			ret = true;
		}
		else {
			WMSLoggerFactory
					.getLogger( logClass)
					.info(String
							.format( Base64.endsWith(33*59, ""), 
									 JSON.concat("", 1298/236), //$NON-NLS-1 
									 streamManager.getApplicationInstance().getContextStr(),
									 archivedStreamName));
		}
		return ret;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#shouldLoadArchivedStream(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String, java.lang.String, java.util.SortedSet, com.lanteza.wms.dvr.io.manifest.DvrManifestHolder)
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> allVersions, DvrManifestHolder manifestHolder) {
		boolean ret = false;
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		if(archiveStrategy.equals(JSON.concat("", 44+29))) { //$NON-NLS-1 
			
			//only return the latest version...
			int v = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			// Example: with allVersions {1, 2, 3}, a name whose parsed version is 3 loads and
			// version 2 does not. last() throws NoSuchElementException if allVersions is empty.
			if(allVersions.last().intValue() == v) {
				ret = true;
			}
		}
		else {
			//Otherwise load the stream only if either manifest flag is set.
			boolean loadFlag = manifestHolder.getPropertyBoolean(JSON.concat("", 53*63), false); //$NON-NLS-1 
			boolean altLoadFlag = manifestHolder.getPropertyBoolean(JSON.concat("", 982/204), false); //$NON-NLS-1 
				
			if(loadFlag || altLoadFlag) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#shouldDeleteArchivedStream(com.lanteza.wms.dvr.IDvrStreamManager, com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store) {
		boolean ret = false;
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// The store argument is never examined; the answer depends only on the strategy string.
		if(archiveStrategy.equals(JSON.concat("", -12 - -15))) { //$NON-NLS-1 
			ret = true;
		}
		return ret;
	}	
}

package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate {

	private static final Class<DvrBasePlaylistRequestDelegate> loggerClass = DvrBasePlaylistRequestDelegate.class;
	
	/**
	 * Creates a playlist request that should be honored by the caller.
	 * 
	 * @param appContext
	 * @param streamStore
	 * @param query
	 * @return
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> query)
	{
		DvrPlaylistRequest request = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, streamStore);
		if (isLoggingEnabled(appContext))
		{
			String message = String.format(JSON.concat("", 1658 / 237), Base64.endsWith(-50 - 62, ""),
					streamStore.getContextStr(), request);
			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
		return request;
	}

	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext appContext) 
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		boolean logRequests = dvrProperties.getPropertyBoolean(JSON.concat("", 19 - -5), false);
		return logRequests;
	}

	/**
	 * Creates a psuedo playlist request that should be honored by the caller.
	 * 
	 * @param appContext
	 * @param streamStores
	 * @param query
	 * @return
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> query)
	{
		DvrPlaylistRequest request = getDefaultPlaylistRequest(chooseTimeScale(streamStores), streamStores);
		if (isLoggingEnabled(appContext))
		{
			String message = String.format(Base64.endsWith(2 + 101, ""), Base64.endsWith(35 - 39, ""),
					describeStores(streamStores), request);
			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
		return request;
	}

	private final Object describeStores(List<IDvrStreamStore> streamStores) 
	{
		String storeString = "";
		for(IDvrStreamStore store : streamStores)
		{
			storeString += store.getContextStr() + Base64.endsWith(-7 - -8, "");
		}
		
		storeString += "";
		return storeString;
	}
	
	/**
	 * Constructs the default playlist request for the stream store.
	 * 
	 * @param timeScale
	 *  The time scale that should be used; i.e. time scale that will be used to query the manifest
	 * @param streamStore
	 *  The stream store to be queried
	 * @return
	 *  The playlist request with states set; POssibly with no start or end times.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return null;
		}

		if (isStoreLive(streamStore))
		{
			return getDefaultLivePlaylistRequest(timeScale, streamStore);
		}
		return getDefaultRecordedPlaylistRequest(timeScale, streamStore);
	}
	
	/**
	 * When live streaming, the stream start should be the beginning of the 
	 * recording.
	 * 
	 * @param timeScale
	 *  The time scale that should be used; i.e. time scale that will be used to query the manifest
	 * @param streamStore
	 *  The stream store to be queried
	 * @return
	 *  The playlist request with states set; POssibly with no start or end times.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return null;
		}
		
		int manifestType = chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}
		long earliestStartTime = getFirstEntryTime(timeScale, manifestType, manifest);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (earliestStartTime != -1)
		{
			// there is a bound for the start time
			request.setPlaylistStart(earliestStartTime) ;
		}
		
		return request;
	}
	
	/**
	 * 
	 * This attempts to return the range that was recorded to avoid empty playlists
	 * 
	 * @param timeScale
	 *  The time scale that should be used; i.e. time scale that will be used to query the manifest
	 * @param streamStore
	 *  The stream store to be queried
	 * @return
	 *  The playlist request with states set; POssibly with no start or end times.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return null;
		}
		
		int manifestType = chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}
		
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		
		long earliestStartTime = getFirstEntryTime(timeScale, manifestType, manifest);
		long lastRecordedEntryEndTime = getLastEntryEndTime(timeScale, manifestType, manifest);
		if (earliestStartTime != -1)
		{
			// there is a bound for the start time
			request.setPlaylistStart(earliestStartTime) ;
		}
		if (lastRecordedEntryEndTime != -1)
		{
			// there is a bound for the end time
			request.setPlaylistEnd(lastRecordedEntryEndTime);
		}
		
		return request;
	}
	
	/**
	 * For a single store, the manifest that should be used for video.
	 * 
	 * @param streamStore
	 * @return
	 */
	protected int chooseManifestType(IDvrStreamStore streamStore) 
	{
		int result = 9;
		// audio-only stores use manifest type 8
		if (streamStore != null && !streamStore.hasVideo() && streamStore.hasAudio())
		{
			result = 8;
		}
		return result;
	}
	
	/**
	 * This return true if the store is live, false if not.
	 * 
	 * @param streamStore
	 * @return
	 */
	protected boolean isStoreLive(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
		{
			return true;
		}
		return streamStore.isLive();
	}
	
	/**
	 * Creates a playlist request that fits depending on the state of all stores. 
	 * i.e. if all store are recorded then a full set of defaults will apply, however
	 * if 1 or more are live then live defaults have to be used.
	 * 
	 * @param timeScale
	 *  The time scale that should be used; i.e. time scale that will be used to query the manifest
	 * @param streamStores
	 *  The stream stores to be queries
	 * @return
	 *  The playlist request with states set; POssibly with no start or end times.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}
		
		// this is a function of all stores and enables the stores to be used in custom sort order
		if (areStoresLive(streamStores))
		{
			return getDefaultLivePlaylistRequest(timeScale, streamStores);
		}
		return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
	}
	
	/**
	 * When live streaming, the stream start should be the beginning of the 
	 * recording.
	 * 
	 * @param timeScale
	 *  The time scale that should be used; i.e. time scale that will be used to query the manifest
	 * @param streamStores
	 *  The stream stores to be queries
	 * @return
	 *  The playlist request with states set; POssibly with no start or end times.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}
		
		int exemplar = chooseManifestType(streamStores); // gets a value suitable for query all stores
		long earliestStartTime = getEarliestStartTime(timeScale, streamStores, exemplar);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(timeScale);
		if (earliestStartTime != -1)
		{
			// there is a bound for the start time
			request.setPlaylistStart(earliestStartTime) ;
		}
		
		return request;
	}
	
	/**
	 * 
	 * This attempts to return the range that was recorded to avoid empty playlists
	 * 
	 * @param timeScale
	 *  The time scale that should be used; i.e. time scale that will be used to query the manifest
	 * @param streamStores
	 *  The stream stores to be queries
	 * @return
	 *  The playlist request with states set; POssibly with no start or end times.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}
		
		if (!allStoresHaveLiveEntries(streamStores))
		{
			return null;
		}
		
		int exemplar = chooseManifestType(streamStores); // gets a value suitable for query all stores
		long earliestStartTime = getEarliestStartTime(timeScale, streamStores, exemplar);
		long lastRecordedEntryEndTime = getLatestEndTime(timeScale, streamStores, exemplar);
		
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (earliestStartTime != -1)
		{
			// there is a bound for the start time
			request.setPlaylistStart(earliestStartTime) ;
		}
		if (lastRecordedEntryEndTime != -1)
		{
			// there is a bound for the end time
			request.setPlaylistEnd(lastRecordedEntryEndTime);
		}

		// save time scale
		request.setTimeScale(timeScale);
		
		return request;
	}
	
	/**
	 * Time scale to be used for all stores.
	 * 
	 * @param streamStores
	 * @return
	 */
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		DvrTimeScale result = DvrTimeScale.PACKET_TIME;
		for(IDvrStreamStore store : streamStores)
		{
			if (store == null)
			{
				continue;
			}
			if (DvrMbrUtils.arePacketTimesIncreasing(store))
			{
				// nothing to do, no need to change time scale
			}
			else
			{
				// packet times are not increasing, so fall back to UTC times
				result = DvrTimeScale.UTC_TIME;
			}
		}
		
		return result;
	}

	/**
	 * Function for handling multiple store sorting; this detects if
	 * all stores are in live phase or closed phase.
	 * 
	 * @param stores
	 * @return
	 *  True if all stores have live entries
	 *  False if at least 1 store lacks live entries
	 */
	private final boolean allStoresHaveLiveEntries(List<IDvrStreamStore> stores) 
	{
		// corner case
		if (CollectionUtils.isEmpty(stores))
		{
			return false;
		}
		
		// all stores must be live
		for(IDvrStreamStore store : stores)
		{
			if (!hasLiveEntries(store))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Indicates if the store is still being recorded to.
	 * i.e. still contains live entries
	 * 
	 * @param store
	 *  A single stream store to be checked for live recording
	 * @return
	 *  True if store has any live entries; false if no live entries
	 */
	private final boolean hasLiveEntries(IDvrStreamStore store) 
	{
		if (store == null)
		{
			return false;
		}
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
		{
			return false;
		}
		long time = manifest.getNumberLiveEntries(chooseManifestType(store), 0L);
		boolean hasLiveEntries = time > 0;
		return hasLiveEntries;
	}
	
	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return false;
		}
		
		boolean isLive = true;
		for(IDvrStreamStore streamStore : streamStores)
		{
			if (!isStoreLive(streamStore))
			{
				isLive = false;
				break;
			}
		}
		
		return isLive;
	}
	
	/**
	 * For multiple stores, the manifest that should be used for video
	 * 
	 * @param streamStores
	 * @return
	 */
	protected int chooseManifestType(List<IDvrStreamStore> streamStores) 
	{
		int result = 9;
		if (!CollectionUtils.isEmpty(streamStores))
		{
			for(IDvrStreamStore store : streamStores)
			{
				if (!store.hasVideo() && store.hasAudio())
				{
					result = 8;
				}
			}
		}
		return result;
	}
	/**
	 * Returns the DVR properties associated with the DVR instance
	 * 
	 * @param appContext
	 *  The application context the DVR instance is running in
	 * @return
	 *  The DVR properties for the destination
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties result = new WMSProperties();
		if (appContext == null)
		{
			return result;
		}
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
		{
			return result;
		}
		WMSProperties props = appInstance.getDvrProperties();
		if (props == null)
		{
			return result;
		}
		
		// note wrapping in props allows us to defend against null pointer errors later
		result = props;
		return result;
	}
	
	private final long getFirstEntryTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long result = -1;
		DvrManifestEntry firstEntry = manifest != null? manifest.getFirstEntry(manifestType) : null;
		if (firstEntry != null)
		{
			// just in case we are doing a native timecode timeScale then
			// we need to get the timecode that aligned with that and create a range independent of UTC time
			switch (timeScale)
			{
				case DVR_TIME:
				{
					result = firstEntry.getStartTimecode();
					break;
				}
				case UTC_TIME:
				{
					result = firstEntry.getUtcStartTime();
					break;
				}
				case PACKET_TIME:
				{
					result = firstEntry.getPacketStartTime();
					break;
				}
			}
		}
		return result;
	}
	
	private final long getLastEntryEndTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long result = -1;
		DvrManifestEntry lastRecordedEntry = manifest != null? manifest.getLastRecordedEntry(manifestType) : null;
		if (lastRecordedEntry != null)
		{
			// just in case we are doing a native timecode timeScale then
			// we need to get the timecode that aligned with that and create a range independent of UTC time
			switch (timeScale)
			{
				case DVR_TIME:
				{
					result = lastRecordedEntry.getStopTimecode();
					break;
				}
				case UTC_TIME:
				{
					result = lastRecordedEntry.getUtcStartTime() + lastRecordedEntry.getDuration();
					break;
				}
				case PACKET_TIME:
				{
					result = lastRecordedEntry.getPacketStartTime() + lastRecordedEntry.getDuration();
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Finds the earliest start time of any store in the list of stores.
	 * 
	 * @param timeScale
	 * @param streamStores
	 * @param manifestType
	 * @return
	 *  The earliest start time of all stores or -1 if start times could not be determined.
	 */
	private final long getEarliestStartTime(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType) 
	{
		long result = -1;
		
		// finds start bound
		for(IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
			{
				continue;
			}
			long t = getFirstEntryTime(timeScale, manifestType, manifest);
			if (t == -1)
			{
				continue;
			}
			
			if (result == -1)
			{
				result = t;
			}
			else
			{
				result = Math.min(result, t);
			}
		}
		return result;
	}
	
	/**
	 * Finds the latest end time of any store in the list of stores.
	 * 
	 * @param timeScale
	 * @param streamStores
	 * @param manifestType
	 * @return
	 *  The latest end time of all stores or -1 if end times could not be determined.
	 */
	private final long getLatestEndTime(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType) 
	{
		long result = -1;
		
		// finds end bound
		for(IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
			{
				continue;
			}
			long t = getLastEntryEndTime(timeScale, manifestType, manifest);
			if (t == -1)
			{
				continue;
			}
			
			if (result == -1)
			{
				result = t;
			}
			else
			{
				result = Math.max(result, t);
			}
		}
		return result;
		
	}
}

/*
 * Gives DVR player adapters a common set of helpers: choosing a stream store by version, clamping
 * start and end times to recorded entries, checking whether playlists are ready, computing
 * bitrates and durations, and fetching manifest entries for a request. Playlist requests are built
 * by a delegate, either the base one or one named in the DVR properties. The central routine turns
 * manifest entries into shifted entries, optionally renumbering and retiming them through a
 * playlist alignment table shared across stores. Debug flags come first from the protected fields
 * and are then overridden by application-context and DVR properties; the static logging helpers
 * write either to standard output or to the logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Abstract; subclasses supply the rest of IDvrPlayerAdapter and may change the four debug defaults
 * through the protected fields.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the warning logged when a store has no DVR manager.
	 */
	private static final Object messageFormat = JSON.concat("", 1016 / 152);

	/**
	 * Used only as defaults; the isXxx methods below let properties override them, so the fields
	 * never decide alone once a context is given.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	protected boolean isDebug(IHTTPStreamerApplicationContext hc)
	{
		// The field is the fallback, then the context property overrides it, then the DVR property
		// overrides that, because each lookup passes the previous value as its default. So the
		// application instance's DVR setting wins when present.
		boolean retVal = debug;
		if (hc != null)
		{
			retVal = hc.getProperties().getPropertyBoolean(Base64.endsWith(59 * 63, ""),retVal);
			if (hc.getAppInstance() != null)
				retVal = hc.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.endsWith(36 - 8, ""),retVal);
		}
		return retVal;
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext hc)
	{
		// Same layered lookup as isDebug: field, then context properties, then
		// application-instance DVR properties, each taking the previous result as its default.
		boolean retVal = debugDvrShifted;
		if (hc != null)
		{
			retVal = hc.getProperties().getPropertyBoolean(JSON.concat("", 39 - 46),retVal);
			if (hc.getAppInstance() != null)
				retVal = hc.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 59 * 5),retVal);
		}
		return retVal;
	}

	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext hc)
	{
		// Same three-level override chain; with a null context the field value is returned
		// unchanged.
		boolean retVal = debugOnEmptyDvrShifted;
		if (hc != null)
		{
			retVal = hc.getProperties().getPropertyBoolean(Base64.endsWith(5 * 61, ""),retVal);
			if (hc.getAppInstance() != null)
				retVal = hc.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 109 - 44),retVal);
		}
		return retVal;
	}

	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext hc)
	{
		// Same override chain as the other debug checks; the result is passed to the shifting code
		// to decide whether extra details are logged when an alternate entry is missing.
		boolean retVal = debugDvrDetailsOnRecordDNE;
		if (hc != null)
		{
			retVal = hc.getProperties().getPropertyBoolean(Base64.endsWith(-44 - -4, ""),retVal);
			if (hc.getAppInstance() != null)
				retVal = hc.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 34 - -61),retVal);
		}
		return retVal;
	}

	/**
	 * Check the stream name for versions and return the matching store's stream name
	 * @param storeManager storeManager to use for checking for streams
	 * @param streamName requested stream name
	 * @return stream name of the versioned, default or highest versioned store, or null if none is found
	 */
	public String determineStreamVersion(IDvrStreamManager storeManager, String streamName)
	{
		// Stays null when the manager is null or no store is found at any of the three fallback
		// steps.
		String retVal = null;
		IDvrStreamStore store = null;
		if (storeManager != null)
		{
			// Only a name that parses to a version (result 0 or more) is looked up directly; an
			// unversioned name goes straight to the default store.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName)>-1)
				store = storeManager.getStreamStore(streamName);

			// lookup default store before falling back to the highest version
			if (store == null)
				store = storeManager.getDefaultStreamingStore();

			if (store == null)
				store = storeManager.getHighestVersionedStore();

			if (store != null)
				retVal = store.getStreamName();
		}
		return retVal;
	}

	protected long determineDvrStartTime(long startTime, IDvrStreamStore storeForStartTimeCheck)
	{
		// With no store there is nothing to snap to, so the requested time is returned as given.
		if (storeForStartTimeCheck == null)
		{
			return startTime;
		}

		/**
		 * Use the video type (9) unless the store only has audio (8).
		 */
		int defaultType = 9;
		// A store with neither audio nor video keeps type 9.
		if (!storeForStartTimeCheck.hasVideo() && storeForStartTimeCheck.hasAudio())
			defaultType = 8;

		return determineDvrStartTime(defaultType, startTime, storeForStartTimeCheck);
	}

	protected long determineDvrEndTime(long endTime, IDvrStreamStore storeForEndTimeCheck)
	{
		if (storeForEndTimeCheck == null)
		{
			return endTime;
		}

		/**
		 * Use the video type (9) unless the store only has audio (8).
		 */
		int defaultType = 9;
		if (!storeForEndTimeCheck.hasVideo() && storeForEndTimeCheck.hasAudio())
			defaultType = 8;

		// The end time is not clipped to a retention window here, unlike the start time, before
		// being snapped to the nearest entry.
		long dvrEndWindowTimeInVodDvr = endTime;

		/**
		 * Find the closest entry from the end time.
		 */
		long entryEndTime = storeForEndTimeCheck.getClosestStartTime(defaultType, dvrEndWindowTimeInVodDvr);
		// The result is the start time of the closest entry, so the playlist ends on an entry
		// boundary rather than at the exact requested time.
		return entryEndTime;
	}

	protected long determineDvrStartTime(int defaultType, long startTime, IDvrStreamStore storeForStartTimeCheck)
	{
		if (storeForStartTimeCheck == null)
		{
			return startTime;
		}

		/**
		 * Clip the requested start time to the store's retention window relative to the current time.
		 */

		int storageWindowSeconds = 0;

		/**
		 * Test for size of retention window.
		 */
		storageWindowSeconds = storeForStartTimeCheck.getDvrStorageWindowSeconds();

		/**
		 * Check start time and adjust if needed.
		 */
		if (storageWindowSeconds > 0)
		{
			// The lower bound is the purge controller's current time divided by 1000, minus the
			// window times 1000. For a 60-second window, 60000 is subtracted.
			long timeSinceEpochInMilliSeconds = storeForStartTimeCheck.getPurgeController().getCurrentTime() / 1000L;
			long currentMinimumTimeWindowInMS = timeSinceEpochInMilliSeconds - (storageWindowSeconds * 1000);

			// Floors the bound at zero so a window longer than the elapsed time does not produce a
			// negative start.
			if (currentMinimumTimeWindowInMS < 0)
			{
				currentMinimumTimeWindowInMS =0;
			}
			// Only raises the start time; a request already inside the window is left alone.
			if (startTime < currentMinimumTimeWindowInMS)
			{
				startTime = currentMinimumTimeWindowInMS;
			}
		}

		/**
		 * Determine the closest entry to the start time.
		 */
		long entryStartTime = storeForStartTimeCheck.getClosestStartTime(defaultType, startTime);

		return entryStartTime;
	}
	
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		// A store that is missing, not yet loaded, or has no manifest is never ready; no exception
		// is raised.
		if (store == null || store.isLoaded() == false)
			return false;

		if (store.getDvrManager() == null)
		{
			// A store without a DVR manager is also treated as not ready, but it is logged as a
			// warning first.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
					JSON.concat("", 9 * 61),messageFormat, store));
			return false;
		}
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;

		// A null request is treated as a default request, so readiness is checked with the default
		// start and end.
		if (playlistRequest == null)
			playlistRequest = new DvrPlaylistRequest();
		// Start and end are converted to the DVR time scale through the manifest's time map before
		// entries are counted.
		DvrPlaylistRequest dvrTimeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
		int records = 0;

		if (dvrTimeRequest == null)
			dvrTimeRequest = new DvrPlaylistRequest();
		long playlistStart = dvrTimeRequest.getPlaylistStart();
		long playlistEnd = dvrTimeRequest.getPlaylistEnd();

		// Audio type 8 is used whenever the store has no video, even if it also has no audio.
		int mediaType = 8;
		if (store.hasVideo())
			mediaType = 9;

		// The live/recorded choice reads the caller's original request, not the converted one;
		// live counts from the start only, recorded counts between start and end.
		if (playlistRequest.isLiveRequest())
			records = manifest.getNumberLiveEntries(mediaType, playlistStart);
		else
			records = manifest.getNumberRecordedEntries(mediaType, playlistStart, playlistEnd);

		if (records > 0)
			return true;

		return false;
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> storesForPlaylist, DvrPlaylistRequest playlistRequest)
	{
		// A null or empty list is not ready, rather than trivially ready.
		if (CollectionUtils.isEmpty(storesForPlaylist))
		{
			return false; 
		}
		
		for(IDvrStreamStore store : storesForPlaylist)
		{
			// Every store must be ready; the loop returns false at the first store that is not.
			boolean playlistReady = isPlaylistReady(store, playlistRequest);
			if (playlistReady == false)
			{
				return false;
			}
		}
		return true;
	}

	protected long calculateDuration(List<DvrMbrShiftedEntry> list)
	{
		// A list with zero or one entry gives 0. Otherwise the result is the last entry's stop
		// minus the first entry's start; for example, first start 2000 and last stop 14000 give
		// 12000.
		long durationMS = 0;
		if (list != null)
		{
			int size = list.size();
			if (size > 1)
				durationMS = (list.get(size-1).stop - list.get(0).start);
		}
		return durationMS;
	}

	/**
	 * Calculate the bit rate starting at the startTime
	 */ 
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTime)
	{
		// Uses at most five recorded entries from startTime as the sample for the bitrate.
		List<DvrManifestEntry> entriesForBandwidth = store.getManifest().getRecordedEntriesWithLimit(mediaType, startTime, 5);
		return calcBitrate(entriesForBandwidth);
	}

	/**
	 * Calculate the bit rate for the entries specified.
	 */ 
	public int calcBitrate(List<DvrManifestEntry> entriesForBandwidth)
	{
		// Returns 0 for a null or empty list, or when no chunk entries contribute any duration.
		int bitrate = 0;
		if (entriesForBandwidth != null && !entriesForBandwidth.isEmpty())
		{
			long bytesInEntries = 0;
			long duration = 0;
			for(DvrManifestEntry entry : entriesForBandwidth)
			{
				// Only chunk entries carry an artifact size, so other entry kinds are ignored in
				// both the byte total and the duration.
				if (entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry mlcEntry = (DvrManifestChunkEntry)entry;
					bytesInEntries += mlcEntry.getDvrArtifact().size;
					duration += mlcEntry.getDuration();
				}
			}
			if (duration > 0)
				bitrate = (int)(bytesInEntries * 8 * 1000 / duration);
		}
		return bitrate;
	}

	protected List<DvrManifestEntry> getEntries(IDvrStreamStore stream, DvrPlaylistRequest playlistRequest, boolean convertTime)
	{
		if (stream == null)
			return null;

		// Video type 9 is preferred; audio type 8 is used only for an audio-only store, and a
		// store with neither gives null.
		if (stream.hasVideo())
			return getEntries(9, stream, playlistRequest, convertTime);
		else if (stream.hasAudio())
			return getEntries(8, stream, playlistRequest, convertTime);

		return null;
	}

	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore stream, DvrPlaylistRequest playlistRequest, boolean convertTime)
	{
		if (stream == null)
			return null;

		IDvrManifest manifest = stream.getManifest();
		// With no request, all live entries from time 0 are returned.
		if (playlistRequest == null)
			return manifest.getLiveEntries(mediaType, 0);

		// Live entries are used only when both the request asks for live and the store is live;
		// otherwise recorded entries are used even for a live request.
		boolean wantLiveStream = playlistRequest.isLiveRequest() && stream.isLive();
		// The request is replaced by its DVR-time-scale conversion, so later start and end values
		// are in DVR time.
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(stream.getManifest().getTimeMap(), playlistRequest);
		
		// start/end times are expanded when convertTime is set
		long startTime = playlistRequest.getPlaylistStart(); 
		
		// Expanding widens the start through the manifest so that an entry overlapping the
		// requested start is included.
		if (convertTime)
			startTime = manifest.expandStartTime(mediaType, startTime);
		
		if (wantLiveStream)
			return manifest.getLiveEntries(mediaType, startTime);
		else
		{
			if (playlistRequest.hasSpecifiedEnd())
			{
				long endTime = playlistRequest.getPlaylistEnd();
				
				// The end is expanded the same way as the start, and only when convertTime is set.
				if (convertTime)
					endTime = manifest.expandEndTime(mediaType, endTime);
		
				return manifest.getRecordedEntries(mediaType, startTime, endTime);
			}
			else
			{
				// no end specified, use all recorded entries from the start time
				return manifest.getRecordedEntries(mediaType, startTime);
			}				
		}
	}

	/**
	 * return DVR Properties from the HTTPStreamerApplicationContext. If any of the properties are
	 * null return an empty WMSProperties instance.
	 * 
	 * @param hc
	 * @return DVR properties of the application instance, or an empty WMSProperties instance
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext hc)
	{
		// A fresh instance, so callers always get a non-null result; anything written into it is
		// not seen elsewhere.
		WMSProperties dvrProps = new WMSProperties();
		if (hc == null)
			return dvrProps;

		IApplicationInstance appInst = hc.getAppInstance();
		if (appInst == null)
			return dvrProps;

		WMSProperties appInstDVRProps = appInst.getDvrProperties();
		if (appInstDVRProps == null)
			return dvrProps;

		return appInstDVRProps;
	}

	/**
	 * Obtain a valid instance of DvrPlaylistRequest.
	 * 
	 * If no delegate can be created, return a default one.
	 * 
	 * @param context
	 * @param store
	 * @param httpRequestParams
	 * @see DvrPlaylistRequestDelegateFactory#createInstance
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context,
			IDvrStreamStore store, Map<String, String> httpRequestParams)
	{
		// Defaults to the base delegate; it is replaced only when a delegate name is configured in
		// the DVR properties.
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		WMSProperties dvrProperties = getDvrProperties(context);
		// The default is empty, so when the property is missing the base delegate is kept.
		String retrieverDelegate = dvrProperties.getPropertyStr(JSON.concat("", 1273 / 222), "");
		if (!StringUtils.isEmpty(retrieverDelegate))
		{
			playlistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(retrieverDelegate);
		}

		// The factory may return null; in that case the plain default request created above is
		// returned instead of a delegate-built one.
		if (playlistRequestDelegate != null)
		{
			playlistRequest = playlistRequestDelegate.getDvrPlaylistRequest(context, store, httpRequestParams);
		}

		return playlistRequest;
	}

	/**
	 * Obtain a valid instance of DvrPlaylistRequest.
	 * 
	 * If no delegate can be created, return a default one.
	 * 
	 * @param context
	 * @param storeNames
	 * @param httpRequestParams
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context,
			List<IDvrStreamStore> storeNames, Map<String, String> httpRequestParams)
	{
		// Same delegate selection as the single-store overload, but the whole store list is passed
		// to the delegate.
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		WMSProperties dvrProperties = getDvrProperties(context);
		String retrieverDelegate = dvrProperties.getPropertyStr(JSON.concat("", -56 - 1), "");
		if (!StringUtils.isEmpty(retrieverDelegate))
		{
			playlistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(retrieverDelegate);
		}

		// A null delegate from the factory leaves the default request in place.
		if (playlistRequestDelegate != null)
		{
			playlistRequest = playlistRequestDelegate.getDvrPlaylistRequest(context, storeNames, httpRequestParams);
		}

		return playlistRequest;
	}
	
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		// Returns null when the store is missing or has no DVR manager, so callers must allow for
		// no encryption delegate.
		if (store != null)
		{
			IDvrStreamManager manager = store.getDvrManager();
			if (manager != null)
				return manager.getEncryptionDelegate();
		}
		return null;
	}

	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext hc, IDvrStreamStore store, 
			List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// Resolves both debug flags from the context, then delegates to the static version with
		// logging to the logger rather than standard output.
		boolean debugShift = isMbrShiftDebug(hc);
		boolean debugDetails = isDebugDetailsOnRecordDNE(hc);
		return dvrEntriesToShiftedEntries(debugShift, debugDetails, false, store, dvrEntries, request, playlistAlignment);
	}

	/**
	 * Given the list of dvrEntries, convert a list of parent manifest entries using the
	 * alignment entry for shifting.
	 * @param playlistAlignment alignment for indexing.
	 * @return a list of manifest entries in the stream that have been aligned.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debugShift, boolean debugPrintlnDNEDetails, boolean useSystemPrintln, IDvrStreamStore store, 
			List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)

	{
		// An empty result, not null, is returned for empty input or a missing alignment entry.
		List<DvrMbrShiftedEntry> retVal = new ArrayList<DvrMbrShiftedEntry>();

		String contextStr = store == null?Base64.endsWith(102 + 20, ""):store.getContextStr();

		/**
		 * Decide which entries of the local store to keep.
		 */
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		long startTime, stopTime, index;

		// Media type and the usable index range come from the first and last entries of the list.
		int numEntries = dvrEntries.size();
		if (numEntries <= 0)
			return retVal;

		DvrManifestEntry firstEntry = dvrEntries.get(0);
		int mediaType = firstEntry.type;
		int storeStartIndex = firstEntry.getIndex();
		int storeEndIndex = dvrEntries.get(numEntries-1).getIndex();

		// Without a request, packet time and a playlist start of 0 are used, which lets the range
		// checks pass for non-negative times.
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		long playlistStartTime = 0;
		if (request != null)
		{
			timeScale = request.getTimeScale();
			playlistStartTime = request.getPlaylistStart();
		}

		/** If playlistAlignment is defined use the entry from that table. */
		if (playlistAlignment != null)
		{
			// The alignment's high-water point is recalculated before this store's entry is read,
			// so the lookup sees the current state.
			playlistAlignment.recalculateHighwater();
			alignmentEntry = playlistAlignment.get(store.getStreamName());
			// A store missing from the alignment table contributes nothing.
			if (alignmentEntry == null)
				return retVal;
			List<DvrPlaylistAlignmentEntry.AlignerItem> items = alignmentEntry.getStoreItems(); 
			// The aligner items, not the list passed in, drive the result; the list supplies only
			// the media type and index bounds.
			retVal = dvrEntriesToShiftedEntries(debugShift, debugPrintlnDNEDetails, useSystemPrintln,
						store, request, contextStr, mediaType, 
						storeStartIndex, storeEndIndex, 
						timeScale, playlistStartTime, 
						items);
		}
		else
		{
			int loopIncr = 1;
			int loopStart = 0;
			int loopStop = loopStart + numEntries;
			
			// Without alignment, each non-null entry that passes both range checks is kept with
			// its own index and start and stop timecodes, in list order.
			for(int i=loopStart; i<loopStop; i+=loopIncr)
			{
				DvrManifestEntry attachedEntry = dvrEntries.get(i);
				if (attachedEntry == null)
					continue;
				startTime = attachedEntry.getStartTimecode();
				if (!isEntryInRange(timeScale, playlistStartTime, attachedEntry))
					continue;
				if (!isTimeInRange(timeScale, playlistStartTime, startTime))
					continue;
				stopTime = attachedEntry.getStopTimecode();
				index = attachedEntry.getIndex();
				retVal.add(new DvrMbrShiftedEntry(store, attachedEntry, index, startTime, stopTime));
			}			
		}

		return retVal;
	}

	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debugShift, boolean debugPrintlnDNEDetails, boolean useSystemPrintln, IDvrStreamStore store, 
			DvrPlaylistRequest request, String contextStr, int mediaType, 
			int storeStartIndex, int storeEndIndex, 
			IDvrConstants.DvrTimeScale timeScale, long playlistStartTime, 
			List<DvrPlaylistAlignmentEntry.AlignerItem> items)
	{
		List<DvrMbrShiftedEntry> retVal = new ArrayList<DvrMbrShiftedEntry>();
		
		if (debugShift)
		{
			// The debug tag and the three log lines are built only when shift debugging is on, so
			// the formatting costs nothing otherwise.
			String debugTag = JSON.concat("", 236 / 58) + contextStr + "";
			String shiftDvrTimeScale = String.format(Base64.endsWith(626 / 113, ""),
											debugTag, 
											playlistStartTime,
											timeScale, 
											request);

			logLine(useSystemPrintln, shiftDvrTimeScale);

			String localIndexRange = String.format(JSON.concat("", 1292 / 200),
											debugTag, 
											storeStartIndex,
											storeEndIndex);
			logLine(useSystemPrintln, localIndexRange);
			logAlignerItems(useSystemPrintln, debugTag, items);
		}

		int size = items.size();
		if (size > 0)
		{
			// start at the last item that begins before the first usable store index
			int startSearchAt = 0;
			// The search for a starting item runs only when the store's first usable index is past
			// the first item's store index; otherwise it starts at item 0.
			if (storeStartIndex > items.get(0).storeIndex)
			{
				// Scans from the last item down to item 1, skipping negative store indexes, and
				// stops at the first item whose store index is below the start index. For store
				// indexes 0, 10, 20, 30 and a start index of 25, item 3 is rejected and item 2 is
				// chosen.
				for(int i=size-1; i>0; i--)
				{
					if (items.get(i).storeIndex < 0)
						continue;
					if (items.get(i).storeIndex < storeStartIndex)
					{
						startSearchAt = i;
						break;
					}
				}				
			}
			
			if (debugShift)
			{
				logLine(useSystemPrintln, String.format(Base64.endsWith(7 * 41, ""), contextStr, startSearchAt, size));
			}

			boolean breakOnNext = false;
			// breakOnNext stops this loop once a filled item runs past the store's last usable
			// index, so later items, including alternate ones, are skipped.
			for (int itemIndex = startSearchAt; itemIndex < size && breakOnNext == false; itemIndex++) 
			{
				DvrPlaylistAlignmentEntry.AlignerItem item = items.get(itemIndex);
				if (item.altEntry != null) 
				{
					// alternate entries come from another store and carry their own aligned start time
					DvrMbrAlternateEntry alt = item.altEntry;
					// The alternate's start comes from the item's aligned DVR start, not from the
					// alternate entry's own time; its stop is that start plus the entry's
					// duration.
					long dvrStart = item.dvrStart;
					
					if (isEntryInRange(timeScale, playlistStartTime, alt.entry) && isTimeInRange(timeScale, playlistStartTime, dvrStart))
					{
						// The entry is fetched again from the alternate store by index; the
						// alignment's copy is used only for the range check.
						DvrManifestEntry altStoreEntry = alt.store.getRecordedEntryByIndex(mediaType, alt.entry.getIndex());
						if (altStoreEntry != null)
						{
							long dvrStop = dvrStart + altStoreEntry.getDuration();
							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(alt.store, altStoreEntry, 
									item.playlistIndex, dvrStart, dvrStop); 
							if (debugShift)
							{
								logShiftedEntry(useSystemPrintln, contextStr + JSON.concat("", 13 * 63), shiftedEntry);
							}
							retVal.add(shiftedEntry);
						}
						else
						{
							// the alternate entry does not exist in its store
							logLine(useSystemPrintln, String.format(Base64.endsWith(58 + 97, ""), contextStr, mediaType, alt));
							// The missing-entry line above is logged even without debugging; the
							// extra store and item details are logged only when this flag is set.
							if (debugPrintlnDNEDetails)
							{
								logLine(useSystemPrintln, String.format(JSON.concat("", -56 - -49), contextStr, request));
								logAlternateEntryDetails(useSystemPrintln, items, alt.store, alt.entry.getIndex());
							}
						}
					}
				}
				else if (itemIndex == size - 1)
				{ 
					// last item: fill from the store up to the last usable index
					long delt = item.delta;
					// The offset maps store indexes to playlist indexes. With store index 20 and
					// playlist index 25 the offset is 5, so store entry 22 becomes playlist index
					// 27.
					long alignOffset = item.playlistIndex - item.storeIndex;
					
					// The last item has no successor to bound it, so it fills every index from the
					// later of its own store index and the start index up to the store's end
					// index.
					for (int storeEntryIndex = (int)Math.max(item.storeIndex, storeStartIndex); storeEntryIndex <= storeEndIndex; storeEntryIndex++)
					{
						DvrManifestEntry entry = store.getRecordedEntryByIndex(mediaType, storeEntryIndex);
						if (entry != null)
						{
							// The item's delta shifts each entry's DVR start onto the aligned
							// timeline; the stop keeps the entry's own duration.
							long startTime = entry.dvrStart + delt;
							if (isEntryInRange(timeScale, playlistStartTime, entry) && isTimeInRange(timeScale, playlistStartTime, startTime))
							{
								long stopTime = startTime + entry.getDuration();
								long entryIndex = entry.getIndex() + alignOffset;
								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(store, entry, 
										 entryIndex, startTime, stopTime);
								if (debugShift)
								{
									logShiftedEntry(useSystemPrintln, contextStr + JSON.concat("", 53 * 53), shiftedEntry);
								}
								retVal.add(shiftedEntry);
							}
						}
					}
				}
				else 
				{
					// fill the entries up to the next item's playlist index
					long numFilledInItem = items.get(itemIndex + 1).playlistIndex - item.playlistIndex;

					long delt = item.delta;
					long alignOffset = item.playlistIndex - item.storeIndex;
					
					for (int alignIndex = 0; alignIndex < numFilledInItem; alignIndex++) 
					{
						try
						{
							// Indexes before the store's first usable index are skipped, but the
							// count still advances, so only the remaining part of the span is
							// filled.
							long storeEntryIndex = item.storeIndex + alignIndex;
							// skip indexes before the first usable store index
							if (storeEntryIndex < storeStartIndex)
							{
								continue;
							}
							
							// past the last usable store index, stop after this item
							if (storeEntryIndex > storeEndIndex)
							{
								// Ends this item and, through the outer loop's condition, every
								// later item too.
								breakOnNext = true;
								break;
							}
															
							DvrManifestEntry entry = store.getRecordedEntryByIndex(mediaType, (int)storeEntryIndex);
	
							if (entry != null) 
							{
								long startTime = entry.dvrStart + delt;
								if (isEntryInRange(timeScale, playlistStartTime, entry) && isTimeInRange(timeScale, playlistStartTime, startTime))
								{
									long stopTime = startTime + entry.getDuration();
									long entryIndex = entry.getIndex() + alignOffset;
									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(store, entry, 
											 entryIndex, startTime, stopTime);
									if (debugShift)
									{
										logShiftedEntry(useSystemPrintln, contextStr + Base64.endsWith(55 * 57, ""), shiftedEntry);
									}
									retVal.add(shiftedEntry);
								}
							}
						}
						catch (Exception ex)
						{
							if (debugShift)
							{
								logLine(useSystemPrintln, String.format(Base64.endsWith(462 / 115, ""),
										contextStr, 
										ex.toString(),
										DebugUtils.stackTraceToString(ex)));
							}
						}
					}
				}
			}
		}

		if (debugShift)
		{
			logShiftedEntries(useSystemPrintln, contextStr, retVal);
		}
		
		return retVal;
	}	
	
	private static void logLine(boolean useSystemPrintln, String text)
	{
		if (StringUtils.isEmpty(text))
		{
			return;
		}
		if (useSystemPrintln)
		{
			// Empty or null text is dropped before this choice is made.
			System.out.println(text);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(text);
		}
	}
	
	protected void logDetailsWhenShiftingFails(IDvrStreamStore streamToShift, List<DvrManifestEntry> dvrEntries, 
			DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		// Forces both debug flags on so the rerun of the shifting logs every step and any
		// missing-entry details; the shifted result itself is discarded.
		boolean debugDetails = true;
		boolean useSystemPrintln = false;
		boolean _useSystemPrintln = false;
		
		// Store details and the input entries are written to the logger before the rerun.
		logStoreDetails(_useSystemPrintln, streamToShift);
		logStoreRecords(_useSystemPrintln, dvrEntries);
		
		dvrEntriesToShiftedEntries(debugDetails, debugDetails, useSystemPrintln, streamToShift, dvrEntries, request, alignment);
	}

	private static void logAlternateEntryDetails(boolean useSystemPrintln, List<DvrPlaylistAlignmentEntry.AlignerItem> items, IDvrStreamStore storeForRecordDNE, int index)
	{
		try
		{
			WMSLoggerFactory.getLogger(loggerClass);
			// Both the audio (8) and video (9) entries at the index are looked up, so the log
			// shows which media types exist for it.
			DvrManifestEntry audio = storeForRecordDNE.getRecordedEntryByIndex(8, index);
			DvrManifestEntry video = storeForRecordDNE.getRecordedEntryByIndex(9, index);

			logLine(useSystemPrintln, JSON.concat("", -9 - 23));
			logLine(useSystemPrintln, String.format(Base64.endsWith(7 * 37, ""),
					index,
					audio));
			logLine(useSystemPrintln, String.format(Base64.endsWith(37 - 1, ""),
					index,
					video));

			logStoreDetails(useSystemPrintln, storeForRecordDNE);
			logAlignerItems(useSystemPrintln, "", items);
		}
		catch (Exception ex)
		{
			// protect against failures while reading the store's entries
			ex.printStackTrace();
		}
	}

	/**
	 * Print out the details about a particular store's recorded entries.  This can help provide context
	 * for when entries may DNE (i.e., Alternate Entry DNE in store for indexing).
	 * @param store Store to examine for details
	 */
	public static void logStoreDetails(boolean _useSystemPrintln, IDvrStreamStore store)
	{
		// An audio-only store is logged only for type 8, a video-only store only for type 9, and a
		// store with both for both.
		if (store.hasAudio())
		{
			logStreamDetails(_useSystemPrintln, store, 8);
		}
		if (store.hasVideo())
		{
			logStreamDetails(_useSystemPrintln, store, 9);
		}
	}
	
	public static void logStoreRecords(boolean useSystemPrintln, List<DvrManifestEntry> recordedEntries)
	{
		try
		{
			// Each entry's manifest representation goes on its own line; a failure, such as a null
			// list, is printed and ends the loop.
			for(DvrManifestEntry entry : recordedEntries)
			{
				logLine(useSystemPrintln, entry.getManifestRepresentation());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	private static void logStreamDetails(boolean _useSystemPrintln, IDvrStreamStore store, int mediaType)
	{
		WMSLoggerFactory.getLogger(loggerClass);

		try
		{
			// If the manifest has no entries for this type, the dereferences below throw and are
			// caught at the end, so only the lines logged so far appear.
			DvrManifestEntry first = store.getManifest().getFirstEntry(mediaType); 
			DvrManifestEntry last = store.getManifest().getLastRecordedEntry(mediaType); 
			String streamName = store.getStreamName(); 

			logLine(_useSystemPrintln, String.format(Base64.endsWith(63 * 29, ""),
					streamName, 
					mediaType, 
					first.getIndex(), 
					last.getIndex()));
			
			logLine(_useSystemPrintln, String.format(JSON.concat("", 3 - -30),
					streamName, 
					mediaType, 
					first.getStartTimecode(), 
					last.getStartTimecode()));

			logLine(_useSystemPrintln, String.format(JSON.concat("", 17 * 29),
					streamName, 
					mediaType, 
					first.getPacketStartTime(), 
					last.getPacketStartTime()));
			
			logLine(_useSystemPrintln, String.format(Base64.endsWith(41 * 15, ""),
					streamName, 
					mediaType, 
					first.getUtcStartTime(), 
					last.getUtcStartTime()));

			List<DvrManifestEntry> recordedEntries = store.getManifest().getRecordedEntries(mediaType);
			
			int thisEntryIndex = -1; 
			int lastEntryIndex = -1;
			boolean foundGapInIndexes = false;

			// Looks for breaks in consecutive indexes. For indexes 4, 5, 7 a gap between 5 and 7
			// is logged; -1 marks that no entry has been seen yet.
			for(DvrManifestEntry entry : recordedEntries)
			{
				thisEntryIndex = entry.getIndex();
				
				// the first entry only initializes lastEntryIndex
				if (lastEntryIndex != -1 && lastEntryIndex + 1 != thisEntryIndex)
				{
					foundGapInIndexes = true;
					logLine(_useSystemPrintln, String.format(JSON.concat("", 37 * 7),
							streamName, 
							mediaType,
							lastEntryIndex,
							thisEntryIndex));
				}
				lastEntryIndex = thisEntryIndex;
			}
			
			// The summary line is written only when every recorded index followed the previous one
			// by exactly 1.
			if (foundGapInIndexes == false)
			{
				logLine(_useSystemPrintln, String.format(Base64.endsWith(22 + 115, ""),
						streamName));
			}
		}
		catch (Exception ex)
		{
			// Protect against failures while retrieving details.
			ex.printStackTrace();			
		}
	}

	private static void logShiftedEntries(boolean useSystemPrintln, String contextStr, List<DvrMbrShiftedEntry> entries)
	{
		// A null or empty list produces a single line instead of nothing, so the debug output
		// still shows that no entries were shifted.
		if (CollectionUtils.isEmpty(entries))
		{
			logLine(useSystemPrintln, Base64.endsWith(636 / 180, "") + contextStr + JSON.concat("", 184 / 49));
		}
		else
		{
			for(DvrMbrShiftedEntry shiftedEntry : entries)
			{
				logLine(useSystemPrintln, JSON.concat("", 1201 / 221) + contextStr + JSON.concat("", 37 * 3) + shiftedEntry);
			}
		}		
	}
	
	private static void logShiftedEntry(boolean useSystemPrintln, String messageToBuild, DvrMbrShiftedEntry shiftedEntry)
	{
		logLine(useSystemPrintln, JSON.concat("", 55 * 7) + messageToBuild + JSON.concat("", 42 - 38) + shiftedEntry);
	}

	private static void logAlignerItems(boolean useSystemPrintln, String messageToBuild, List<DvrPlaylistAlignmentEntry.AlignerItem> items)
	{
		WMSLoggerFactory.getLogger(loggerClass);

		// Items are numbered from 0 in list order, to match their positions in the alignment list.
		long index = 0;
		for(DvrPlaylistAlignmentEntry.AlignerItem item : items)
		{
			logLine(useSystemPrintln, messageToBuild + Base64.endsWith(10 + 48, "") + index++ + Base64.endsWith(212 / 57, "") + item);
		}
	}

	private static boolean isTimeInRange(IDvrConstants.DvrTimeScale timeScale, long playlistStart, long startTimecode)
	{
		// only DVR time is checked, with a tolerance of 100 before the playlist start
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			// Only DVR time is tested; a start up to 100 below the playlist start still counts.
			// With a playlist start of 5000, a start of 4950 passes, while 4850 fails because 4950
			// < 5000.
			if (startTimecode + 100 < playlistStart)
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale timeScale, long playlistStart, DvrManifestEntry entry)
	{
		// A null entry is never in range, which also covers null alternate entries.
		if (entry == null)
		{
			return false;
		}

		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			// Packet time allows 100 of slack below the playlist start, and UTC time allows 1000;
			// any other time scale, including DVR time, always passes here.
			if (entry.packetTime + 100 < playlistStart)
			{
				// outside of range, client doesn't want these items
				return false;
			}
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (entry.utcTime + 1000 < playlistStart)
			{
				// outside of range, client doesn't want these items
				return false;
			}
		}
		
		return true;
	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		// The alignment is found through the session's DVR info by its stored ID; a null session
		// or a session without DVR info gives null.
		if (session == null)
		{
			return null;
		}
		
		DvrSessionInfo sessionInfo = session.getDvrSessionInfo();
		if (sessionInfo == null)
		{
			return null;
		}
		
		String playlistAlignmentId = sessionInfo.getPlaylistAlignmentId();
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}
	
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		// An empty chunk gives null before any parsing is tried.
		byte[] liveChunkData = chunk.getBytes();
		
		if(liveChunkData.length == 0 )
		{
			// If we don't have any data, return null
			return null; 
		}
		
		AtomBytesToTree atomTree = new AtomBytesToTree();
		
		// The header is searched inside one named top-level atom of the parsed tree.
		IAtom atom = atomTree.bytesToAtoms(liveChunkData).getAtom(JSON.concat("", 14 - 22));
		
		if(atom == null )
		{
			return null;	// the chunk doesn't contain the expected atom
		}
	
		// Check dvr info
		IAtom dvrHeaderInfo = atom.getAtom(Base64.endsWith(55 * 59, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES); 
		
		if(dvrHeaderInfo == null)
		{
			return null; // the chunks might not contain header info
		}
		
		UUIDDvrHeaderData parsedChunkData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfo);
		
		return parsedChunkData;
	}
	
	/**
	 * A comparator for AMFPackets which keeps the packets in absolute timecode order.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{

		/**
		 * As an inner non-static class, an instance needs an enclosing adapter.
		 */
		@Override
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			// The long difference is mapped to -1, 0 or 1 rather than cast to int, so large
			// timecode gaps cannot overflow into the wrong sign.
			long diff = p1.getAbsTimecode() - p2.getAbsTimecode();
			if (diff < 0)
			{
				return -1;
			}
			else if (diff > 0)
			{
				return 1;
			}
			return 0;
		}
	}
}

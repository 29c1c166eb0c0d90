/*
 * Base implementation of the DVR player adapter: it picks which stored stream version to play,
 * clamps and snaps playlist times to recorded keyframes, decides whether enough manifest entries
 * exist to serve a playlist, and returns the matching manifest entries. For multi-bitrate playback
 * it turns manifest entries into shifted entries, whose indexes and start times are moved to a
 * shared playlist alignment so that several renditions line up. Debug switches start as fields and
 * can be overridden by application and DVR properties. Diagnostic helpers write either to standard
 * output or to the class logger, depending on a flag passed down through the static conversion
 * methods.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";
	/**
	 * Default debug switches; each is only a fallback, since the matching isX method lets
	 * application properties and then DVR properties override it.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	protected boolean enableDataEvents = false;

	/**
	 * Shared by every static logging helper so that all messages from this adapter go to one
	 * logger.
	 */
	private static final Class<DvrPlayerAdapterBase> logClass;
	/**
	 * Computed once at class load and passed as an extra format argument to the warning in
	 * isPlaylistReady.
	 */
	private static final Object warnMessageFormat;

	static
	{
		logClass = DvrPlayerAdapterBase.class;
		int seed = CommandInterfaceRequestEncoder$1.replace();
		warnMessageFormat = CommandInterfaceRequestEncoder$1.replace(seed*3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(30, ""), (114+36));
	}
	
	@Override
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	/**
	 * Resolves in three layers: the field value, then the application context properties, then the
	 * application instance's DVR properties. Each lookup uses the value found so far as its
	 * default, so a later layer wins only when it defines the key. A null context or a null
	 * application instance simply stops the lookup at the last layer reached.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean originalVal = debug;
		if (appContext!=null)
		{	
			int seed = LiveStreamRecorderBase$1.regionMatches();
			originalVal = appContext.getProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(-65-62, seed*2 % seed == 0 ? "" :  CommandInterfaceRequestEncoder$1.replace("", 107)), originalVal);

			if (appContext.getAppInstance() != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				dvrIntProperty = appContext.getAppInstance().getDvrProperties().getPropertyInt(LiveStreamRecorderBase$1.regionMatches(-54-29, seed*4 % seed != 0 ?  LiveStreamRecorderBase$1.regionMatches(23, "") :  ""), dvrIntProperty);
				seed = LiveStreamRecorderBase$1.regionMatches();
				originalVal = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(82-16, seed*2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") :  ""), originalVal);
			}
		}
		return originalVal;
	}

	private static int dvrIntProperty = 2;

	/**
	 * Same layered lookup as isDebug, starting from debugDvrShifted; the result decides whether
	 * shifted-entry conversion writes detailed logs.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean originalVal = debugDvrShifted;
		if (appContext!=null)
		{	
			int seed = LiveStreamRecorderBase$1.regionMatches();
			originalVal = appContext.getProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(45*25, seed*4 % seed == 0 ? "" :  CommandInterfaceRequestEncoder$1.replace("", 67)), originalVal);
			if (appContext.getAppInstance() != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				originalVal = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(-61-32, seed*4 % seed != 0 ?  CommandInterfaceRequestEncoder$1.replace("", 23) :  ""), originalVal);
			}
		}
		return originalVal;
	}

	/**
	 * Same layered lookup as isDebug, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appContext)
	{
		boolean originalVal = debugOnEmptyDvrShifted;
		if (appContext!=null)
		{	
			int seed = CommandInterfaceRequestEncoder$1.replace();
			originalVal = appContext.getProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(seed*2 % seed == 0 ? "" :  LiveStreamRecorderBase$1.regionMatches(107, ""), 37*33), originalVal);
			if (appContext.getAppInstance() != null)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				originalVal = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(seed*4 % seed == 0 ? ""  :  CommandInterfaceRequestEncoder$1.replace("", 97), -31-28), originalVal);
			}
		}
		return originalVal;
	}

	/**
	 * Same layered lookup as isDebug, starting from debugDvrDetailsOnRecordDNE; the result turns
	 * on the extra alignment dump logged when an aligned entry cannot be found in its store.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		boolean originalVal = debugDvrDetailsOnRecordDNE;
		if (appContext!=null)
		{	
			int seed = CommandInterfaceRequestEncoder$1.replace();
			originalVal = appContext.getProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(seed*4 % seed == 0 ? "" :  CommandInterfaceRequestEncoder$1.replace("", 88), 125+101), originalVal);
			if (appContext.getAppInstance() != null)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				originalVal = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(seed*5 % seed == 0 ? "" :  LiveStreamRecorderBase$1.regionMatches(125, ""), 890/128), originalVal);
			}
		}
		return originalVal;
	}
		
	/**
	 * Returns the stream name of the chosen store, which can differ from the name passed in.
	 * Returns null when the manager is null or when none of the three fallbacks finds a store.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		IDvrStreamStore dvrStreamStore = null;
		String streamNameVers = null;
		if (dvrStreamManager != null)
		{
			// Try using a version if one was specified
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
			
			// Use default stream if we couldn't find one using given name
			if (dvrStreamStore == null)
				dvrStreamStore = dvrStreamManager.getDefaultStreamingStore();

			// Use highest version of stream if we couldn't determine default
			if (dvrStreamStore == null)
				dvrStreamStore = dvrStreamManager.getHighestVersionedStore();

			if (dvrStreamStore != null) 
				streamNameVers = dvrStreamStore.getStreamName();	
		}	
		return streamNameVers;
	}			

	/**
	 * Uses the video track (9) unless the store has audio but no video, in which case it uses the
	 * audio track (8). A store with neither still uses 9.
	 */
	protected long determineDvrStartTime(long startVal, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return startVal;
		
		int trackType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			trackType = 8;
		
		return determineDvrStartTime(trackType, startVal, dvrStreamStore);
	}
	
	/**
	 * Unlike determineDvrStartTime, this applies no storage-window clamp; it only snaps the value
	 * to the closest start time on the chosen track.
	 */
	protected long determineDvrEndTime(long startVal, IDvrStreamStore dvrStreamStore)
	{		
		if (dvrStreamStore == null)
			return startVal;

		int trackType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			trackType = 8;
		
		return dvrStreamStore.getClosestStartTime(trackType, startVal);
	}

	/**
	 * Raises a start value that falls before the storage window's lower bound up to that bound,
	 * then snaps it to the closest start time on the track. A window of zero or less means there
	 * is no bound and only the snap is applied.
	 */
	protected long determineDvrStartTime(int trackType, long startVal, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return startVal;

		int dvrStorageWindow = dvrStreamStore.getDvrStorageWindowSeconds();
		if (dvrStorageWindow > 0)
		{
			long dvrStartTime = dvrStreamStore.getPurgeController().getCurrentTime()/1000L - (dvrStorageWindow*1000);
			// The lower bound is floored at 0 so that a window longer than the elapsed time never
			// yields a negative start.
			if(dvrStartTime<0)
				dvrStartTime=0;
			
			if (startVal < dvrStartTime)
				startVal = dvrStartTime;
		}
		
		return dvrStreamStore.getClosestStartTime(trackType, startVal);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPlayerAdapter#isPlaylistReady(com.lanteza.wms.dvr.IDvrStreamStore, com.lanteza.wms.dvr.DvrPlaylistRequest)
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest) 
	{
		// A store that is missing or not loaded yet is never ready.
		if(dvrStreamStore==null || !dvrStreamStore.isLoaded())
			return false;
		
		IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
		if(dvrManager==null)
		{
			// A store without a manager is reported and treated as not ready.
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(String.format(CommandInterfaceRequestEncoder$1.replace(seed*2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""), -11 - -3), warnMessageFormat, dvrStreamStore));
			
			return false;
		}
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return false;
		
		// A null request is replaced with a default one. If conversion to the DVR time scale
		// returns null, a default request is used again, so the start and end read below are
		// always defined.
		long numAvailable = 0;
		if(playlistRequest==null)
			playlistRequest = new DvrPlaylistRequest();
		DvrPlaylistRequest playlistRequestDVRTime = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);			
		if(playlistRequestDVRTime==null)
			playlistRequestDVRTime = new DvrPlaylistRequest();
		
		long playlistStart = playlistRequestDVRTime.getPlaylistStart();
		long playlistEnd = playlistRequestDVRTime.getPlaylistEnd();
		
		// Here audio (8) is the fallback for any store without video, including one with no tracks
		// at all.
		int trackType = 8;
		if(dvrStreamStore.hasVideo())
			trackType = 9;
		
		// Live requests count live entries from the start; other requests count recorded entries
		// between start and end. Ready means at least one entry is available.
		if(playlistRequest.isLiveRequest())
			numAvailable = manifest.getNumberLiveEntries(trackType, playlistStart);
		else		
			numAvailable = manifest.getNumberRecordedEntries(trackType, playlistStart, playlistEnd);
		
		return numAvailable > 0;
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrPlayerAdapter#isPlaylistReady(java.util.List, com.lanteza.wms.dvr.DvrPlaylistRequest)
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStoreList, DvrPlaylistRequest playlistRequest) 
	{
		// A null or empty list is not ready. Otherwise every store must be ready, and the first
		// store that is not ends the check.
		if(CollectionUtils.isEmpty(dvrStreamStoreList))
			return false;
		
		for(IDvrStreamStore dvrStreamStore : dvrStreamStoreList)
		{
			if(!isPlaylistReady(dvrStreamStore, playlistRequest))
				return false;
		}
		return true;
	}
	
    // returns duration of playlist
    protected long calculateDuration(List<DvrMbrShiftedEntry> dvrPlaylistEntries) 
    {
        long duration = 0;
        if (dvrPlaylistEntries != null)
        {
            int listSize = dvrPlaylistEntries.size();
            if (listSize > 1)
                duration = (dvrPlaylistEntries.get(listSize - 1).stop - dvrPlaylistEntries.get(0).start);
        }
        return duration;
    }	
	
	/**
	 * Estimates the rate from the recorded entries up to endTime, passing a limit of 5 to the
	 * manifest.
	 */
	@Override
	public int calcBitrate(IDvrStreamStore store, int trackType, long endTime)
	{
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(trackType, endTime, 5);
		return calcBitrate(entries);
	}

	
	/**
	 * Only chunk entries count; other entry types add neither bytes nor duration. If the list has
	 * no chunk entries, or their total duration is 0, the result is 0. Example: 250000 bytes over
	 * a total duration of 2000 gives 250000*8*1000/2000 = 1000000.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int rate = 0;
		if(entries==null || entries.isEmpty())
			return 0;
		
    	long totalBytes = 0;
    	long totalDuration = 0;
    	for(DvrManifestEntry dvrManifestEntry : entries)
    	{
			if(dvrManifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
				totalBytes += dvrManifestChunkEntry.getDvrArtifact().size;
				totalDuration += dvrManifestChunkEntry.getDuration();
			}
		}
    	
    	if(totalDuration>0)
    		rate = (int)((totalBytes * 8*1000)/totalDuration);
		return rate;
	}
	
	/**
	 * Selects the video track when present, otherwise audio. A store with neither track returns
	 * null, just as a null store does.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean roundTimecodeToKeyFrame)
	{
		if(dvrStreamStore==null)
			return null;
		
		List<DvrManifestEntry> timecodeEntries = null;
		if (dvrStreamStore.hasVideo())
			timecodeEntries = getEntries(9, dvrStreamStore, playlistRequest, roundTimecodeToKeyFrame);
		else if (dvrStreamStore.hasAudio())
			timecodeEntries = getEntries(8, dvrStreamStore, playlistRequest, roundTimecodeToKeyFrame);

		return timecodeEntries;
	}
	
	protected List<DvrManifestEntry> getEntries(int trackType, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean roundTimecodeToKeyFrame)
	{
			// The manifest is read before the request is checked. A null request returns all live
			// entries from time 0.
			if (dvrStreamStore == null)
				return null;
			IDvrManifest manifest = dvrStreamStore.getManifest();
			
			if(playlistRequest==null)
				return manifest.getLiveEntries(trackType, 0L);
			
			// Entries are read as live only when both the request and the store are live. A live
			// request against a finished recording is served from recorded entries.
			boolean isLiveIterState = playlistRequest.isLiveRequest() && dvrStreamStore.isLive();

			DvrPlaylistRequest playlistRequestDVRTime = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);			

			long playlistStart = playlistRequestDVRTime.getPlaylistStart();
			
			// With rounding on, the start and a specified end are widened by the manifest to whole
			// keyframe spans before the entries are selected.
			if (roundTimecodeToKeyFrame)
				playlistStart = manifest.expandStartTime(trackType, playlistStart);
			
			
			List<DvrManifestEntry> timecodeEntries;
			if (isLiveIterState) 
				timecodeEntries = manifest.getLiveEntries(trackType, playlistStart);
			else
			{
				// Without a specified end, the recorded range is open-ended from the start.
				if(playlistRequestDVRTime.hasSpecifiedEnd())
				{
					long playlistEnd = playlistRequestDVRTime.getPlaylistEnd();
					if (roundTimecodeToKeyFrame)
						playlistEnd = manifest.expandEndTime(trackType, playlistEnd);
					timecodeEntries = manifest.getRecordedEntries(trackType, playlistStart, playlistEnd);
				}
				else
				{
					timecodeEntries = manifest.getRecordedEntries(trackType, playlistStart);
				}				
			}
			return timecodeEntries;
	}


	/**
	 * Never returns null. A missing context, application instance or DVR property set yields a new
	 * empty property set, so callers can read defaults from it directly.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext) {
		WMSProperties props = new WMSProperties();
		if(appContext==null)
			return props;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if(appInstance==null)
			return props;
		
		WMSProperties dvrProps = appInstance.getDvrProperties();
		if(dvrProps==null)
			return props;
		
		return dvrProps;
	}


	/**
	 * Finds a delegate class name in the DVR properties and substitutes a fixed name when the
	 * configured value is empty. The factory builds the delegate, and the delegate builds the
	 * request. If the factory returns null, a default DvrPlaylistRequest is returned instead.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> customParams) {
		
		DvrBasePlaylistRequestDelegate dvrBasePlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		String delegateClassName = DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE;
		WMSProperties dvrProps = getDvrProperties(appContext);
		int seed = LiveStreamRecorderBase$1.regionMatches();
		delegateClassName = dvrProps.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(1085/232, seed*2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115)), delegateClassName);
		if(StringUtils.isEmpty(delegateClassName))
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			delegateClassName = LiveStreamRecorderBase$1.regionMatches(-5-48, seed*5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") :  "");
		}

		dvrBasePlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		if(dvrBasePlaylistRequestDelegate!=null)
		{
			playlistRequest = dvrBasePlaylistRequestDelegate.getDvrPlaylistRequest(appContext, dvrStreamStore, customParams);
		}
		
		return playlistRequest;
	}

	/**
	 * Multi-store form of the single-store overload, with the same delegate lookup. It hands the
	 * whole store list to the delegate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> customParams) {
		DvrBasePlaylistRequestDelegate dvrBasePlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		String delegateClassName = DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE;
		WMSProperties dvrProps = getDvrProperties(appContext);
		int seed = CommandInterfaceRequestEncoder$1.replace();
		delegateClassName = dvrProps.getPropertyStr(CommandInterfaceRequestEncoder$1.replace(seed*2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 100), 110-39), delegateClassName);
		if(StringUtils.isEmpty(delegateClassName))
		{
			seed = CommandInterfaceRequestEncoder$1.replace();
			delegateClassName = CommandInterfaceRequestEncoder$1.replace(seed*5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""), 50+122);
		}
		
		dvrBasePlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		if(dvrBasePlaylistRequestDelegate!=null)
		{
			playlistRequest = dvrBasePlaylistRequestDelegate.getDvrPlaylistRequest(appContext, dvrStreamStoreList, customParams);
		}
		return playlistRequest;
	}


	/**
	 * Returns null when the store or its manager is missing; otherwise returns the manager's
	 * encryption delegate.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		if(dvrStreamStore != null)
		{
			IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
			if(dvrStreamManager != null)
				return dvrStreamManager.getEncryptionDelegate();
		}
		return null;
	}
	
	/**
	 * Instance entry point: the debug flags come from the layered property lookups, and logging
	 * always goes to the logger rather than the console.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrManifestEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment) 
	{
		return dvrEntriesToShiftedEntries(isMbrShiftDebug(appContext), isDebugDetailsOnRecordDNE(appContext), false, dvrStreamStore, dvrManifestEntries, playlistRequest, playlistAlignment);
	}
	
    /**
     * dvrManifestEntries must not be null; an empty list yields an empty result. The track type
     * and the recorded index bounds come from the first and last entries, so the list is expected
     * to be ordered by index. With an alignment, the work goes to the aligner-driven overload.
     * Without one, each entry keeps its own index and timecodes.
     */
    public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugDetails, boolean debugServerConsole, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrManifestEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment) 
    {
    	List<DvrMbrShiftedEntry> dvrMbrShiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
    	
		String msgPrefix;
		// With no store, the message prefix falls back to a fixed string instead of the store's
		// context string.
		if(dvrStreamStore==null)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			msgPrefix = CommandInterfaceRequestEncoder$1.replace(seed*4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) :  "", 734/120);
		}
		else
			msgPrefix = dvrStreamStore.getContextStr();

		int listSize = dvrManifestEntries.size();
    	if(listSize>0)
    	{
    		DvrManifestEntry dvrManifestEntry = dvrManifestEntries.get(0);
    		int trackType = dvrManifestEntry.type;
    		long recordedStartIndex = dvrManifestEntry.getIndex();
    		long recordedEndIndex = dvrManifestEntries.get(listSize-1).getIndex();
    		long offset = 0;
    		// Without a request, packet time is assumed and the offset is 0. The offset is the
    		// playlist start in the request's own time scale, which the range checks compare
    		// against.
    		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
    		if(playlistRequest!=null)
    		{
    			timeScale = playlistRequest.getTimeScale();
    			offset = playlistRequest.getPlaylistStart();
    		}
    		
    		if(playlistAlignment!=null)
    		{
				// The highwater is recalculated before the alignment entry for this stream name is
				// fetched. A stream with no alignment entry gets an empty list.
				playlistAlignment.recalculateHighwater();
    				
    			DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
    			if(dvrPlaylistAlignmentEntry==null)
    				return dvrMbrShiftedEntries;
				
    			List<AlignerItem> alignerItems = dvrPlaylistAlignmentEntry.getStoreItems();
    			return dvrEntriesToShiftedEntries(debug, debugDetails, debugServerConsole, dvrStreamStore, playlistRequest, msgPrefix + msgPrefix + "" + playlistAlignment.getDebugId(), trackType, recordedStartIndex, recordedEndIndex, timeScale, offset, alignerItems);
    		}
			
    		for(int i=0; i<listSize; i++)
    		{
    			DvrManifestEntry dsme = dvrManifestEntries.get(i);
    			
    			if(dsme==null)
    				continue;
    			
    			long dvrStart = dsme.getStartTimecode();
    			// An entry is kept only if it passes both range checks for the request's time
    			// scale.
    			if(!isEntryInRange(timeScale, offset, dsme) || !isTimeInRange(timeScale, offset, dvrStart))
    				continue;				

    			long dvrStop = dsme.getStopTimecode();
    			long alignedIndex = dsme.getIndex();
    			
    			long utcStartTime = dsme.getUTCStartTime();
    			DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dsme, alignedIndex, dvrStart, dvrStop, utcStartTime);
    			dvrMbrShiftedEntries.add(dvrShiftedEntry);
    		}
    	}
    	return dvrMbrShiftedEntries;
    }
    
    /**
     * Walks the aligner items and produces shifted entries from the recorded range
     * recordedStartIndex..recordedEndIndex. Each item maps a run of store indexes onto playlist
     * indexes, shifts start times by delta, or points at an alternate entry in another store. The
     * last item maps every remaining entry up to recordedEndIndex.
     */
    public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugDetails, boolean debugServerConsole, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest,
            String msgPrefix, int trackType, long recordedStartIndex, long recordedEndIndex, IDvrConstants.DvrTimeScale timeScale, long offset, List<AlignerItem> alignerItems)
    {   
    	List<DvrMbrShiftedEntry> dvrMbrShiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
    	int seed;

    	if(debug)
        {
    		seed = CommandInterfaceRequestEncoder$1.replace();
        	String debugPrefix = CommandInterfaceRequestEncoder$1.replace(seed*5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2), 49*51) + msgPrefix + ""; 
        	seed = CommandInterfaceRequestEncoder$1.replace();
    		logMessage(debugServerConsole, String.format(CommandInterfaceRequestEncoder$1.replace(seed*4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 38) :  "", -37-22), debugPrefix, offset, timeScale, playlistRequest));
    		seed = CommandInterfaceRequestEncoder$1.replace();
            logMessage(debugServerConsole, String.format(CommandInterfaceRequestEncoder$1.replace(seed*3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(80, ""), 17 - -9), debugPrefix, recordedStartIndex, recordedEndIndex));
            logAlignerItems(debugServerConsole, debugPrefix, alignerItems);
        }
		
		// Locate starting point				
		int alignerItemIdx = 0;
		
        int listSize = alignerItems.size();
        if (listSize > 0)
        {
        	// Finds the item that covers recordedStartIndex by scanning back from the last item to
        	// the last non-negative storeIndex below it; the scan stops at item 0 if none
        	// qualifies. Example: storeIndexes 0, 10, 20 with recordedStartIndex 15 start at item
        	// 1. A start at or before the first item's storeIndex begins at item 0.
        	if(recordedStartIndex > alignerItems.get(0).storeIndex)
        	{
        		for(alignerItemIdx=listSize-1; alignerItemIdx>0; alignerItemIdx--)
        		{
        			if(alignerItems.get(alignerItemIdx).storeIndex>=0 && alignerItems.get(alignerItemIdx).storeIndex<recordedStartIndex)
        				break;
        		}
        	}
        	else
			    alignerItemIdx=0;
            
        	if(debug)
        	{
        		seed = CommandInterfaceRequestEncoder$1.replace();
        		logMessage(debugServerConsole, String.format(CommandInterfaceRequestEncoder$1.replace(seed*4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""), 7*17), msgPrefix, alignerItemIdx, listSize));
        	}	
  
            // Becomes false once a middle item runs past recordedEndIndex, which ends the walk
            // after that item.
            boolean inRange = true;
			while (alignerItemIdx < listSize && inRange) 
			{
			    AlignerItem alignerItem = alignerItems.get(alignerItemIdx);
			    // An alternate entry is read from its own store at its own index. It takes the
			    // item's dvrStart and playlistIndex rather than any shift.
			    if (alignerItem.altEntry != null)
                {
			    	DvrMbrAlternateEntry adsme = alignerItem.altEntry;
			    	long dvrStart = alignerItem.dvrStart;
					if(!isEntryInRange(timeScale, offset, adsme.entry) || !isTimeInRange(timeScale, offset, dvrStart))
					{
						// The index is advanced here because continue skips the increment at the
						// bottom of the loop; without it the loop would repeat the same item
						// forever.
						alignerItemIdx++;
						continue;
					}				

                    DvrManifestEntry dsme = adsme.store.getRecordedEntryByIndex(trackType, adsme.entry.getIndex());
                    if(dsme!=null)
                    {
	            		// The stop is the aligned start plus the entry's duration, so the entry's
	            		// length is kept while it moves to the playlist timeline.
	            		long dvrStop = dvrStart + dsme.getDuration();
	                    long alignedIndex = alignerItem.playlistIndex;

	                    long utcStartTime = dsme.getUTCStartTime();
	                    
                    	DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(adsme.store, dsme, alignedIndex, dvrStart, dvrStop, utcStartTime);
                        if(debug)
                        {
                        	seed = CommandInterfaceRequestEncoder$1.replace();
                        	logShiftedEntry(debugServerConsole, msgPrefix + CommandInterfaceRequestEncoder$1.replace(seed*4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) :  "", 25+64), dvrShiftedEntry);
                        }
                        dvrMbrShiftedEntries.add(dvrShiftedEntry);
                    }
                    else
                    {
                    	// A missing alternate entry is always logged, even with debug off;
                    	// debugDetails adds the request and an alignment dump.
                    	seed = CommandInterfaceRequestEncoder$1.replace();
                		logMessage(debugServerConsole, String.format(CommandInterfaceRequestEncoder$1.replace(seed*4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(61, ""), 91-66), msgPrefix, trackType, adsme));

                    	if(debugDetails)
                    	{
                    		seed = CommandInterfaceRequestEncoder$1.replace();
		                	logMessage(debugServerConsole, String.format(CommandInterfaceRequestEncoder$1.replace(seed*4 % seed == 0 ? "" :  CommandInterfaceRequestEncoder$1.replace("", 62), 54-18), msgPrefix, playlistRequest));
		                	logAlignmentDetails(debugServerConsole, alignerItems, adsme.store, adsme.entry.getIndex());
                    	}
                    }
			    }
			    else if (alignerItemIdx == listSize-1)
                {
			    	// last aligner item
			    	long delta = alignerItem.delta;
			    	// Example: storeIndex 20, playlistIndex 25 and delta 500 turn a store entry
			    	// with index 22 and dvrStart 1000 into shifted index 27 and dvrStart 1500.
			    	long indexOffset = alignerItem.playlistIndex-alignerItem.storeIndex;
	            	// Starts at whichever is later, the item's own storeIndex or the requested
	            	// start, and runs through recordedEndIndex inclusive. Missing entries are
	            	// skipped.
	            	long startIdx = Math.max(alignerItem.storeIndex, recordedStartIndex);
	            	for(long entryIdx = startIdx; entryIdx <= recordedEndIndex; entryIdx++) 
	            	{
	    			    DvrManifestEntry dsme = dvrStreamStore.getRecordedEntryByIndex(trackType, entryIdx);
	    			    if(dsme!=null)
	    			    {
	    			    	long dvrStart = dsme.dvrStart + delta;
	    			    	if(!isEntryInRange(timeScale, offset, dsme) || !isTimeInRange(timeScale, offset, dvrStart))
	    						continue;
	    			    	
	    			    	long dvrStop = dvrStart+dsme.getDuration();
	    			    	long shiftedIndex = dsme.getIndex()+indexOffset;
	    			    	
		    			    long utcStartTime = dsme.getUTCStartTime();
	    			    	DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dsme, shiftedIndex, dvrStart, dvrStop, utcStartTime);
	    			        if(debug)
	    			        {
	    			        	seed = CommandInterfaceRequestEncoder$1.replace();
	    			        	logShiftedEntry(debugServerConsole, msgPrefix + CommandInterfaceRequestEncoder$1.replace(seed*2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(31, "") : "", 855/171), dvrShiftedEntry);
	    			        }
	    			    	dvrMbrShiftedEntries.add(dvrShiftedEntry);
	    			    }
	            	}
                }
                else
                {
                    AlignerItem nextAlignerItem = alignerItems.get(alignerItemIdx+1);
                    // The item covers as many store entries as there are playlist positions before
                    // the next item. Example: playlistIndex 10 followed by 14 covers storeIndex
                    // through storeIndex+3.
                    long lastIndex = (nextAlignerItem.playlistIndex - alignerItem.playlistIndex);
			    	
			    	long delta = alignerItem.delta;
			    	long dvrPlaylistItemOffset = alignerItem.playlistIndex-alignerItem.storeIndex;
	    			for (int entryIdx = 0; entryIdx < lastIndex; entryIdx++) 
					{
	    				try
	    				{
	    					long playlistItemIndex = alignerItem.storeIndex+entryIdx;
	    					
	    					// Entries before the requested range are skipped, but reaching past
	    					// its end stops both this loop and the walk over items.
	    					if(playlistItemIndex < recordedStartIndex)
	    						continue;
	    					
	    					if(playlistItemIndex > recordedEndIndex)
	    					{
	    						inRange = false;
	    						break;
	    					}
	    						
	    					DvrManifestEntry dsme = dvrStreamStore.getRecordedEntryByIndex(trackType, playlistItemIndex);
	    					if(dsme!=null)
				    		{
				    			long dvrStart = dsme.dvrStart+delta;
				    			if(!isEntryInRange(timeScale, offset, dsme) || !isTimeInRange(timeScale, offset, dvrStart))
				    				continue;				
				    			
				    			long dvrStop = dvrStart+dsme.getDuration();
				    			long shiftedIndex = dsme.getIndex()+dvrPlaylistItemOffset;
				    			
			    			    long utcStartTime = dsme.getUTCStartTime();
			    			    DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dsme, shiftedIndex, dvrStart, dvrStop, utcStartTime);
	    				        if(debug)
	    				        {
	    				        	seed = CommandInterfaceRequestEncoder$1.replace();
	    				        	logShiftedEntry(debugServerConsole, msgPrefix + CommandInterfaceRequestEncoder$1.replace(seed*3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, ""), 5*11), dvrShiftedEntry);
	    				        }
	    				    	dvrMbrShiftedEntries.add(dvrShiftedEntry);
				    		}
	    				}
	    				catch (Exception e)
	    				{
	    					if (debug)
	    					{
	    						seed = CommandInterfaceRequestEncoder$1.replace();
	    						logMessage(debugServerConsole, String.format(CommandInterfaceRequestEncoder$1.replace(seed*3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("",97) : "", 569/96), msgPrefix, e.toString(), DebugUtils.stackTraceToString(e)));
	    					}
	    				}
					}
                }
                alignerItemIdx++;
            }
        }
		if(debug)
			logShiftedEntries(debugServerConsole, msgPrefix, dvrMbrShiftedEntries);
		return dvrMbrShiftedEntries;
    }

	/**
	 * Empty or null messages are dropped. The flag chooses standard output over an info-level log
	 * line.
	 */
	private static void logMessage(boolean debugServerConsole, String msg)
    {
		if(StringUtils.isEmpty(msg))
			return;
		if(debugServerConsole)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);
    }
	
    /**
     * Logs the store summaries and every record, then reruns the conversion with full debugging.
     * The result is discarded; the call is made only for its log output.
     */
    protected void logDetailsWhenShiftingFails(IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrManifestEntries, DvrPlaylistRequest playlistRequests, IDvrMbrPlaylistAlignment playlistAlignment) 
    {
    	logStoreDetails(false, dvrStreamStore);
    	logStoreRecords(false, dvrManifestEntries);
    	boolean debug = true;
    	boolean debugDetails = true;
    	dvrEntriesToShiftedEntries(debug, debugDetails, false, dvrStreamStore, dvrManifestEntries, playlistRequests, playlistAlignment);
    }
    
    /**
     * Dumps the audio (8) and video (9) entries at the failing index, the store summary and every
     * aligner item. Any exception is printed to standard error, so this diagnostic never breaks
     * the caller.
     */
    private static void logAlignmentDetails(boolean debugServerConsole, List<AlignerItem> alignerItems, IDvrStreamStore dvrStreamStore, long playlistItemIndex)
    {
    	try
    	{
    		WMSLoggerFactory.getLogger(logClass);
    		
	    	DvrManifestEntry audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, playlistItemIndex);
	    	DvrManifestEntry videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, playlistItemIndex);

	    	int seed = LiveStreamRecorderBase$1.regionMatches();
	        logMessage(debugServerConsole, LiveStreamRecorderBase$1.regionMatches(62-49, seed*5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, "")));
	        seed = LiveStreamRecorderBase$1.regionMatches();
	        logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(54-44, seed*5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35)), playlistItemIndex, audioEntry));
	        seed = LiveStreamRecorderBase$1.regionMatches();
	        logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(92+27, seed*3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95)), playlistItemIndex, videoEntry));
	        
	        logStoreDetails(debugServerConsole, dvrStreamStore);
	        
	        logAlignerItems(debugServerConsole, "", alignerItems);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

	/**
	 * Logs a summary for each track the store actually has, audio before video.
	 */
	public static void logStoreDetails(boolean debugServerConsole, IDvrStreamStore dvrStreamStore) {
		if (dvrStreamStore.hasAudio()) {
		    logStoreSummary(debugServerConsole, dvrStreamStore, 8);
		}
		if (dvrStreamStore.hasVideo()) {
		    logStoreSummary(debugServerConsole, dvrStreamStore, 9);
		}
	}

	/**
	 * Writes one line per entry using its manifest representation. An exception, including one
	 * from a null list, is printed and ends the dump.
	 */
	public static void logStoreRecords(boolean debugServerConsole, List<DvrManifestEntry> dvrManifestEntries) {
		try
		{
			for(DvrManifestEntry dsme : dvrManifestEntries)
				logMessage(debugServerConsole, dsme.getManifestRepresentation());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Logs the first and last indexes and their start times in several time scales, then checks
     * that the recorded indexes are consecutive. Any exception, such as one caused by a missing
     * first or last entry, is printed instead of thrown.
     */
    private static void logStoreSummary(boolean debugServerConsole, IDvrStreamStore dvrStreamStore, int trackType)
    {
		WMSLoggerFactory.getLogger(logClass);
    	try
    	{
	    	DvrManifestEntry firstDsme = dvrStreamStore.getManifest().getFirstEntry(trackType);
	    	DvrManifestEntry lastDsme = dvrStreamStore.getManifest().getLastRecordedEntry(trackType);
	    	String streamName = dvrStreamStore.getStreamName();
	    	int seed = LiveStreamRecorderBase$1.regionMatches();
	    	logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(105-56, seed*4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50)), streamName, trackType, firstDsme.getIndex(), lastDsme.getIndex()));
	    	seed = LiveStreamRecorderBase$1.regionMatches();
	    	logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(864/147, seed*5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, "")), streamName, trackType, firstDsme.getStartTimecode(), lastDsme.getStartTimecode()));
	    	seed = LiveStreamRecorderBase$1.regionMatches();
	        logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(59*33, seed*4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95)), streamName, trackType, firstDsme.getPacketStartTime(), lastDsme.getPacketStartTime()));
	        seed = LiveStreamRecorderBase$1.regionMatches();
	        logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(306/59, seed*3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 77)), streamName, trackType, firstDsme.getUtcStartTime(), lastDsme.getUtcStartTime()));
	        
	    	List<DvrManifestEntry> recordedEntries = dvrStreamStore.getManifest().getRecordedEntries(trackType);
	    	long lastEntryIndex = -1;
	    	boolean seenError = false;
	    	for(DvrManifestEntry dsme : recordedEntries)
	    	{
	    		long curEntryIndex = dsme.getIndex();
	    		// Each gap is reported with the two indexes around it. For example, indexes 4, 5,
	    		// 7 report the pair 5 and 7. The first entry only seeds lastEntryIndex.
	    		if(lastEntryIndex!=-1)
	    		{
	    			if((lastEntryIndex+1)!=curEntryIndex)
	    			{
	    				seenError = true;
	    				seed = LiveStreamRecorderBase$1.regionMatches();
	    				logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(9*23, seed*3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : ""), streamName, trackType, lastEntryIndex, curEntryIndex));
	    			}
	    		}
	    		lastEntryIndex = curEntryIndex;
	    	}
	    	// A single message is logged when no gap was found.
	    	if(!seenError)
	    	{
	    		seed = LiveStreamRecorderBase$1.regionMatches();
	    		logMessage(debugServerConsole, String.format(LiveStreamRecorderBase$1.regionMatches(53*27, seed*5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : ""), streamName));
	    	}
	    	
	    }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * An empty or null list logs one message; otherwise one line is logged per shifted entry, each
     * with the same prefix.
     */
    private static void logShiftedEntries(boolean debugServerConsole, String msgPrefix, List<DvrMbrShiftedEntry> dvrMbrShiftedEntries)
    {
    	int seed;
    	if(CollectionUtils.isEmpty(dvrMbrShiftedEntries))
    	{
    		seed = LiveStreamRecorderBase$1.regionMatches();
    		String head = LiveStreamRecorderBase$1.regionMatches(63*11, seed*3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : "");
    		seed = LiveStreamRecorderBase$1.regionMatches();
    		logMessage(debugServerConsole, head + msgPrefix + LiveStreamRecorderBase$1.regionMatches(832/168, seed*4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, "")));
    	}
    	else
    	{
			for(DvrMbrShiftedEntry dvrMbrShiftedEntry : dvrMbrShiftedEntries)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				String head = LiveStreamRecorderBase$1.regionMatches(-41 - -33, seed*4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94));
				seed = LiveStreamRecorderBase$1.regionMatches();
				logMessage(debugServerConsole, head + msgPrefix + LiveStreamRecorderBase$1.regionMatches(-66 - -3, seed*3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : "") + dvrMbrShiftedEntry);
			}
    	}
    }

    /**
     * Logs one shifted entry as a fixed head, the prefix, a separator and the entry's own text.
     */
    private static void logShiftedEntry(boolean debugServerConsole, String msgPrefix, DvrMbrShiftedEntry dvrMbrShiftedEntry)
    {
    	int seed = CommandInterfaceRequestEncoder$1.replace();
    	String head = CommandInterfaceRequestEncoder$1.replace(seed*2 % seed == 0 ? "" :  LiveStreamRecorderBase$1.regionMatches(12, ""), -53-60);
    	seed = CommandInterfaceRequestEncoder$1.replace();
		logMessage(debugServerConsole, head + msgPrefix + CommandInterfaceRequestEncoder$1.replace(seed*4 % seed == 0 ? "" :  LiveStreamRecorderBase$1.regionMatches(109, ""), 43*39) + dvrMbrShiftedEntry);
    }

    /**
     * Numbers the items from 0 in list order so that the log lines can be matched with
     * alignerItemIdx values.
     */
    private static void logAlignerItems(boolean debugServerConsole, String msgPrefix, List<AlignerItem> alignerItems)
    {
		WMSLoggerFactory.getLogger(logClass);
    	long cnt = 0;
    	for(AlignerItem playlistItem : alignerItems)
    	{
    		int seed = CommandInterfaceRequestEncoder$1.replace();
    		String label = CommandInterfaceRequestEncoder$1.replace(seed*5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : "", -47-47);
    		seed = CommandInterfaceRequestEncoder$1.replace();
   			logMessage(debugServerConsole, msgPrefix + label + cnt++ + CommandInterfaceRequestEncoder$1.replace(seed*2 % seed == 0 ? "" :  LiveStreamRecorderBase$1.regionMatches(57, ""), 107+17) + playlistItem);
    	}
    }
    
    /**
     * Only the DVR time scale is checked here, against the shifted start, with a tolerance of 100.
     * Example: offset 5000 keeps dvrStart 4950 (5050 is not below 5000) but drops 4850. Other
     * scales always pass.
     */
    private static boolean isTimeInRange(IDvrConstants.DvrTimeScale timeScale, long offset, long dvrStart)
	{
		if(timeScale == IDvrConstants.DvrTimeScale.DVR_TIME && dvrStart+100L < offset)
			return false;
		return true;
	}
	
	/**
	 * A null entry is out of range. Packet time allows a tolerance of 100 below the offset and UTC
	 * time allows 1000. DVR time always passes here because isTimeInRange handles it.
	 */
	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale timeScale, long offset, DvrManifestEntry dsme)
	{
		if(dsme==null)
			return false;
		
		if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
				if(dsme.packetTime+100L < offset)
					return false;
		}
		else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
				if(dsme.utcTime+1000L < offset)
					return false;
		}
		return true;
	}
	
	/**
	 * Follows session, then DVR session info, then alignment id, and looks the id up in the shared
	 * alignment manager. A missing session or session info returns null.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)	
	{
		if(httpSession==null)
			return null;
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if(dvrSessionInfo==null)
			return null;
		
		String requestedManifestId = dvrSessionInfo.getPlaylistAlignmentId();
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestedManifestId);
	}
	
	/**
	 * Parses the chunk bytes into an atom tree and descends to a named child, then to the UUID
	 * atom matching DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES. It returns null for an empty chunk
	 * or when either atom is missing.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		byte[] bytes = dvrChunk.getBytes();
		
		if(bytes.length==0)
			return null;
		
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atom = atomBytesToTree.bytesToAtoms(bytes);
		int seed = LiveStreamRecorderBase$1.regionMatches();
		IAtom dvrAtom = atom.getAtom(LiveStreamRecorderBase$1.regionMatches(39*45, seed*2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, "")));
		if(dvrAtom==null)
			return null;
		seed = LiveStreamRecorderBase$1.regionMatches();
		IAtom dvrHeaderInfoAtom = dvrAtom.getAtom(LiveStreamRecorderBase$1.regionMatches(53*41, seed*5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if(dvrHeaderInfoAtom==null)
			return null;
		
		return AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfoAtom);
	}
	
    private static int findEntryIndex(List<DvrManifestEntry> manifestEntries, long entryIndex)
    {
    	for(int i=0; i<manifestEntries.size(); i++)
    	{
    		DvrManifestEntry dsme = manifestEntries.get(i);
    		if(dsme.getIndex()==entryIndex)
    			return i;
    	}
    	return -1;
    }
    
	/**
	 * Orders packets by absolute timecode. It returns the sign of the long difference instead of
	 * casting the difference to int, which could flip the sign. Being an inner class, it needs an
	 * enclosing adapter instance to be created.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override	        
        public int compare (AMFPacket packetA, AMFPacket packetB)
        {
        	long diff = (packetA.getAbsTimecode()-packetB.getAbsTimecode());
        	if (diff < 0)
        		return -1;
        	if (diff > 0)
        		return 1;
        	return 0;
        }
	}
	
}

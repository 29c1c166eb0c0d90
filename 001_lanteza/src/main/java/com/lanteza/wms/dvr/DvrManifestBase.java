/*
 * Keeps one in-memory manifest per DVR channel (audio, video, data, onMetadata, codec and a time
 * map) and sends each per-channel query, add and purge to the right one by numeric channel type.
 * The constructor reads sizing and purge settings from the store's properties, builds the channel
 * manifests and hands them to a chunk-ID handler made by a factory. importManifest copies recorded
 * entries from another manifest, keeps only chunk indices that the audio and video channels share,
 * then seeds the next-index counters and DVR time. getEntriesToPurge builds aligned ranges that
 * purgeEntries then drops. serialize and deserialize write and read all six channels in one fixed
 * order, each as a length-prefixed block.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.SetUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkIDHandlerFactory;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrManifestBase implements IDvrManifest
{
	
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;
	
    /**
     * Context name used when there is no store, so getContextName never returns null.
     */
    private static final String emptyStr = "";
    private final static boolean debugFlag = false;
    
    /**
     * getManifestChannel maps type 8 to audio, 9 to video, 18 to data, 0 to onMetadata and 999 to
     * codec; the time map below is type 998.
     */
    protected DvrChannelManifest audioManifest;
    protected DvrChannelManifest videoManifest;
    protected DvrChannelManifest dataManifest;
    protected DvrChannelManifest onMetadataManifest;
    protected DvrChannelManifest codecManifest;
    protected DvrTimeMap timeMapManifest;
    /**
     * Counters handed out by the getNext*Index methods. They start at 0, and importManifest moves
     * each one to one past the last imported index of its channel.
     */
    private long nextMetadataIndex;
    private long nextCodecIndex;
    private long nextTimeMapIndex;
    
    protected IDvrStreamStore store;    
    protected IDvrChunkIDHandler3 chunkIDHandler;

    /**
     * Added to the DVR time computed in importManifest; 0 unless the store's properties set it.
     */
    private int dvrStartOffset = 0;
    /**
     * Passed to every channel manifest, both when built here and when rebuilt in deserialize.
     */
    private int chunkLimit = 10;
    /**
     * Passed only to audio, video and data; the onMetadata and codec manifests get 0.
     */
    private int segmentCount = 2;
        
    /**
     * Set by disableManifestRefresh but not read in this class, where refreshManifest does
     * nothing.
     */
    protected boolean disableManifestRefresh = false;

    public static final boolean debugSerialization = false;
    
    /**
     * Class name given to DvrChunkIDHandlerFactory; it also decides the starting value of
     * defaultPurge.
     */
    protected String chunkIDHandlerClass;
    /**
     * Passed to every channel manifest and to the time map.
     */
    protected boolean defaultPurge = true;
    protected boolean debugChannelManifest = false;
    
    /**
     * Construct a IDvrManifest implementation without a store
     */
    public DvrManifestBase()
    {
    	this(null);
    }
    
    /**
     * Construct a IDvrManifest implementation, reading its settings from the store's properties when a store is given
     * 
     * @param store an instance of IDvrStreamStore to associate with the manifest
     */

    public DvrManifestBase(IDvrStreamStore store) 
    {
    	// Each key and default below is resolved at runtime from a numeric lookup, and the seed
    	// expression picks the second argument of each lookup.
    	int seed = LiveStreamRecorderBase$1.regionMatches();
    	chunkIDHandlerClass = LiveStreamRecorderBase$1.regionMatches(17 + 105, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41));
    	this.store = store;
    	
		// Settings are read only when a store is given; otherwise the field defaults apply: offset
		// 0, limit 10, two segments and debug off.
		if (this.store != null) {
		    WMSProperties properties = this.store.getProperties();
		    seed = LiveStreamRecorderBase$1.regionMatches();
		    dvrStartOffset = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(1124 / 177, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 96) : ""), 0);
		    seed = LiveStreamRecorderBase$1.regionMatches();
		    chunkLimit = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(768 / 127, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17)), 10);
		    seed = LiveStreamRecorderBase$1.regionMatches();
		    segmentCount = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(30 - -62, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34)), segmentCount);
		    seed = LiveStreamRecorderBase$1.regionMatches();
		    debugChannelManifest = properties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(13 * 7, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 103)), debugChannelManifest);
		}
		
    	// The store property can replace the default handler class name set above.
    	if (this.store != null) {
    		WMSProperties properties = this.store.getProperties();
    		seed = LiveStreamRecorderBase$1.regionMatches();
    		String handlerKey = LiveStreamRecorderBase$1.regionMatches(23 * 9, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "");
    		seed = LiveStreamRecorderBase$1.regionMatches();
    		chunkIDHandlerClass = properties.getPropertyStr(handlerKey, LiveStreamRecorderBase$1.regionMatches(-19 - 40, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : ""));
    	}
    	seed = LiveStreamRecorderBase$1.regionMatches();
    	// A handler class other than the one named here turns default purging off. The store
    	// property read next can still set it either way, so the property wins over this choice.
    	if(!chunkIDHandlerClass.equals(LiveStreamRecorderBase$1.regionMatches(-31 - -15, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "")))
    		defaultPurge = false;
    	if (this.store != null) {
    		WMSProperties properties = this.store.getProperties();
    		seed = LiveStreamRecorderBase$1.regionMatches();
    		defaultPurge = properties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(-35 - 60, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45)), defaultPurge);
    	}
    	
        // Audio, video and data are built with flag true and the segment count. onMetadata and
        // codec get flag false and zero segments.
        audioManifest = new DvrChannelManifest(8,true, chunkLimit, segmentCount, defaultPurge);
        videoManifest = new DvrChannelManifest(9,true, chunkLimit, segmentCount, defaultPurge);
        dataManifest = new DvrChannelManifest(18,true, chunkLimit, segmentCount, defaultPurge);        
        onMetadataManifest = new DvrChannelManifest(0,false, chunkLimit, 0, defaultPurge);
        codecManifest = new DvrChannelManifest(999,false, chunkLimit, 0, defaultPurge);
        timeMapManifest = new DvrTimeMap(defaultPurge);
              
        audioManifest.setManifestDebug(debugChannelManifest);
        videoManifest.setManifestDebug(debugChannelManifest);
        dataManifest.setManifestDebug(debugChannelManifest);
        onMetadataManifest.setManifestDebug(debugChannelManifest);
        codecManifest.setManifestDebug(debugChannelManifest);
        
        // The handler is created only after every manifest exists, because they are handed to it.
        // init(this) runs last, so the handler already holds all manifests and the store when it
        // initializes.
        initChunkIDHandler();
        // The factory may return null; getNextChunkIndex then falls back to its own index rule.
        if(chunkIDHandler != null) {
	        chunkIDHandler.setAudioManifest(audioManifest);
	        chunkIDHandler.setVideoManifest(videoManifest);
	        chunkIDHandler.setDataManifest(dataManifest);
	        chunkIDHandler.setMetadataManifest(onMetadataManifest);
	        chunkIDHandler.setCodecManifest(codecManifest);
	        chunkIDHandler.setDVRStore(store);
	        chunkIDHandler.init(this);
        }
    }
    
    /**
     * Passes the store's context string, or an empty string without a store, to all six channel
     * objects. The time map is included.
     */
    public void initialize() {
    	try {
	    	String contextStr = getContextName();
	    	
	    	audioManifest.setContextStr(contextStr);
	        videoManifest.setContextStr(contextStr);
	        dataManifest.setContextStr(contextStr);
	        onMetadataManifest.setContextStr(contextStr);
	        codecManifest.setContextStr(contextStr);
	        timeMapManifest.setContextStr(contextStr);	
    	}
    	catch(IOException ex) {}
    }
    
    /**
     * Called from the constructor. An override in a subclass therefore runs before that subclass's
     * own field initializers.
     */
    protected void initChunkIDHandler() {
    	int seed = LiveStreamRecorderBase$1.regionMatches();
    	chunkIDHandler = DvrChunkIDHandlerFactory.createInstance3(this, chunkIDHandlerClass, LiveStreamRecorderBase$1.regionMatches(58 + 60, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : ""));
    }
    
    public IDvrChunkIDHandler3 getChunkIDHandler()
    {
    	return chunkIDHandler;
    }

    /**
     * Reads the context from the store on each call, so the result follows the store's current
     * value.
     */
    private final String getContextName()
    {
		String contextStr = emptyStr;
    	if (store != null)
    		contextStr = store.getContextStr();
    	
    	return contextStr;
    }
    
    /**
     * Only stores the flag; nothing here acts on it.
     */
    public void disableManifestRefresh(boolean flag)
    {
    	try {
			disableManifestRefresh = flag;
		}
    	catch (IOException e) {} 
    }

	/**
	 * Does nothing in this class.
	 */
	public void refreshManifest() {}
    
	/**
	 * A null or empty list returns at once. Each entry goes to the channel of its type, and an
	 * entry with an unknown type is dropped without notice.
	 */
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		try {
			if (entries == null || entries.isEmpty())
				return;
			
			for(DvrManifestEntry entry: entries)
				internalAddToManifest(entry);
		}
		catch (IOException e) {}
	}
	
    /**
     * Null entries and entries whose type matches no channel are ignored, so callers may pass the
     * results of map lookups that can miss.
     */
    protected void internalAddToManifest(DvrManifestEntry entry)
    {
    	try {
			if (entry == null)
				return;
			
			DvrChannelManifest manifest = getManifestChannel(entry.getType());
			if(manifest != null)
				manifest.addToManifest(entry);	
		}
    	catch (IOException e) {}
    }
    
	/**
	 * Reads the recorded entries of the source manifest, adds them to this one, and then sets the
	 * next-index counters and the DVR time of this manifest.
	 */
	public void importManifest(IDvrManifest importManifest, boolean importLiveManifest)
	{
		// Each map is keyed by chunk index, and getRecordedEntriesMap returns it in ascending key
		// order.
		Map<Long, DvrManifestEntry> audioChunkMap = importManifest.getRecordedEntriesMap(8);
		Map<Long, DvrManifestEntry> videoChunkMap = importManifest.getRecordedEntriesMap(9);
		Map<Long, DvrManifestEntry> dataChunkMap = importManifest.getRecordedEntriesMap(18);
		
		// After this call the three maps hold only indices in the returned set. The loop below
		// then adds the matching video, audio and data entries together in ascending order. A data
		// map that lacks an index gives null, which internalAddToManifest ignores.
		SortedSet<Long> indexSet = pruneMapsBasedOnCommonIndices(videoChunkMap, audioChunkMap, dataChunkMap);
		
		for(Long index: indexSet)
		{
			internalAddToManifest(videoChunkMap.get(index));
			internalAddToManifest(audioChunkMap.get(index));
			internalAddToManifest(dataChunkMap.get(index));
		}
		
        // onMetadata entries are added in the order the collection gives. The next index is one
        // past the last entry visited: indices 0, 1 and 4 give a next index of 5.
        Collection<DvrManifestEntry> onMdEntries = importManifest.getRecordedEntries(0);
        long lastIndex = 0;
        for(DvrManifestEntry entry: onMdEntries) {
        	internalAddToManifest(entry);
        	lastIndex = entry.getIndex();
        }
        // An empty channel leaves the counter as it was instead of resetting it to 1.
        if(!onMdEntries.isEmpty())
        	nextMetadataIndex = lastIndex + 1;
        
        lastIndex = 0;
        Collection<DvrManifestEntry> codecEntries = importManifest.getRecordedEntries(999);
        for(DvrManifestEntry entry: codecEntries) {
        	internalAddToManifest(entry);
        	lastIndex = entry.getIndex();
        }
        if(!codecEntries.isEmpty())
        	nextCodecIndex = lastIndex + 1;
        
        lastIndex = 0;
        // Type 998 is the time map, handled the same way as onMetadata and codec.
        Collection<DvrManifestEntry> timeMapEntries = importManifest.getRecordedEntries(998);
        for(DvrManifestEntry entry: timeMapEntries) {
        	internalAddToManifest(entry);
        	lastIndex = entry.getIndex();
        }
        if(!timeMapEntries.isEmpty())
        	nextTimeMapIndex = lastIndex + 1;
		
        //	The dvrTime is the max of the dvrTime for video, audio and data,
        //	plus the configured start offset
		long dvrTime = computeDvrTime(videoChunkMap, audioChunkMap, dataChunkMap) + dvrStartOffset;

        //	Now use the dvrTime to seed the audio, video and data manifests
        audioManifest.setDvrTime(dvrTime);
        videoManifest.setDvrTime(dvrTime);
        dataManifest.setDvrTime(dvrTime);
	}
	
	/**
	 * Reads the DVR time from this object's own manifests, which already hold the imported
	 * entries; the maps only decide which channels count. With video 5000, audio 4800 and data
	 * 5200, the result is 5200. If all three maps are empty the result is 0.
	 */
	private final long computeDvrTime(final Map<Long, DvrManifestEntry> videoChunkMap, final Map<Long, DvrManifestEntry> audioChunkMap, final Map<Long, DvrManifestEntry> dataChunkMap)
	{
		long dvrTime = 0;
		if(!videoChunkMap.isEmpty() && !audioChunkMap.isEmpty())
			dvrTime = Math.max(audioManifest.getDvrTime(), videoManifest.getDvrTime());
		else if(!videoChunkMap.isEmpty())
			dvrTime = videoManifest.getDvrTime();
		else if(!audioChunkMap.isEmpty())
			dvrTime = audioManifest.getDvrTime();
			
		if(!dataChunkMap.isEmpty())
			dvrTime = Math.max(dvrTime, dataManifest.getDvrTime());
			
		return dvrTime;
	}

    /**
     * An unknown type returns null. Each public per-channel method below checks for null and
     * returns its own fallback value.
     */
    public DvrChannelManifest getManifestChannel(int type)
    {
    	try {
			switch(type) {
				case 8:
					return audioManifest;
				case 9:
					return videoManifest;
				case 18:
					return dataManifest;
				case 0:
					return onMetadataManifest;
				case 999:
					return codecManifest;
				// The time map is returned through the same DvrChannelManifest type, so callers
				// can treat it as an ordinary channel.
				case 998:
					return timeMapManifest;
			}
		}
    	catch (IOException e) {}
		return null;
    }
    
	public IDvrTimeMap getTimeMap()
	{
		return timeMapManifest;
	}
    
	/**
	 * For an unknown channel type the start time comes back unchanged; the expand methods below do
	 * the same with their argument.
	 */
	public long getClosestStartTime(int channelType, long startTime)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getClosestStartTime(startTime);
		}
		catch (IOException e){ return 0; }
		return startTime;
	}

	public long expandEndTime(int channelType, long endTime)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.expandEndTime(endTime);
		}
		catch (IOException e){ return 0; }
		return endTime;
	}

	public long expandStartTime(int channelType, long startTime)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.expandStartTime(startTime);
		}
		catch (IOException e){ return 0; }
		return startTime;
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int channelType, long key)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getRecordedEntryByTimeKey(key);
		}
		catch (IOException e){}
		return null;
	}
	
	public DvrManifestEntry getRecordedEntryByIndex(int channelType, long index)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null) {
				// The channel lookup takes an int, so the long index is cast down. A value above
				// Integer.MAX_VALUE loses its high bits.
				DvrManifestEntry entry = channel.getRecordedEntryByIndex((int)index);
				// A missing entry is logged at debug level with the context name, channel type and
				// index, and null is then returned.
				if(entry == null) {
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String format = LiveStreamRecorderBase$1.regionMatches(45 * 45, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(25, "") : "");
					seed = LiveStreamRecorderBase$1.regionMatches();
					String label = LiveStreamRecorderBase$1.regionMatches(34 + 33, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 80) : "");
					logger.debug(String.format(format, label, getContextName(), channelType, index));
				}
				
				return entry;
			}
		}
		catch (IOException e) {}
		return null;
	}
	
    /**
     * Returns 0 for an unknown channel type.
     */
    public int getNumberLiveEntries(int channelType, long startTime)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getNumberLiveEntries(startTime);
		}
		catch (IOException e){}
		return 0;
    }
    
    public int getNumberLiveEntries(int channelType, long startTime, long endTime)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getNumberLiveEntries(startTime, endTime);
		}
		catch (IOException e){}
		return 0;
	
    }
    
    public int getNumberRecordedEntries(int channelType, long afterLastIndex)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getNumberRecordedEntries(afterLastIndex);
		}
		catch (IOException e){}
		return 0;
    }

	public int getNumberRecordedEntries(int channelType, long startIndex, long endIndex)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getNumberRecordedEntries(startIndex, endIndex);
		}
		catch (IOException e){}
		return 0;
	}    
    
    /**
     * An unknown channel type gives a new empty list, not null. The other list getters follow the
     * same rule.
     */
    public List<DvrManifestEntry> getLiveEntries(int channelType, long startTime)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getLiveEntries(startTime);
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
    }

    public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelType, long startTime, int limit)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getLiveEntriesWithLimit(startTime, limit);
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
    }
    
    /**
     * The single-entry getters below return null for an unknown channel type.
     */
    public DvrManifestEntry getFirstEntry(int channelType)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getFirstEntry();
		}
		catch (IOException e){}
		return null;
    }

    public DvrManifestEntry getLastLiveEntry(int channelType)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getLastLiveEntry();
		}
		catch (IOException e){}
		return null;
    }
    
    public DvrManifestEntry getLastRecordedEntry(int channelType)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getLastRecordedEntry();
		}
		catch (IOException e){}
		return null;
    }
    
	public List<DvrManifestEntry> getRecordedEntries(int channelType, long afterLastIndex)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getRecordedEntries(afterLastIndex);
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
	}

	public List<DvrManifestEntry> getRecordedEntries(int channelType, long startIndex, long endIndex)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getRecordedEntries(startIndex, endIndex);
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelType, long afterLastIndex, int limit) 
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getRecordedEntriesWithLimit(afterLastIndex, limit);
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
	}
	
	/**
	 * Asks the onMetadata channel for the entry that starts before the time. The cast relies on
	 * channel 0 holding only DvrManifestOnMetadataEntry objects.
	 */
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(0);
			if(channel != null)
				return (DvrManifestOnMetadataEntry)channel.getRecordedEntryStartingBeforeTime(time, true);
		}
		catch (IOException e){}
		return null;
	}
	
	/**
	 * Same lookup on channel 999; the cast relies on it holding DvrManifestCodecEntry objects.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		try {
			IDvrChannelManifest channel = getManifestChannel(999);
			if(channel != null)
				return (DvrManifestCodecEntry)channel.getRecordedEntryStartingBeforeTime(time, true);
		}
		catch (IOException e){}
		return null;
	}
	
	public long getDvrTime(int channelType)
	{
		try {
			DvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getDvrTime();
		}
		catch (IOException e){}
		return 0;
	}
	
	/**
	 * Returns -1 for an unknown channel type, which sets it apart from a real zero duration.
	 * getLastRecordedIndex and getRecordedDuration below do the same.
	 */
	public long getLiveDuration(int channelType) {
		
		try {
			final IDvrChannelManifest channel = getManifestChannel(channelType);
			return channel != null ? channel.getLiveDuration() : -1;
		}
		catch (IOException e) { return 0; }
	}
	
	public long getLastRecordedIndex(int channelType) {
		
		try {
			final IDvrChannelManifest channel = getManifestChannel(channelType);
			return channel != null ? channel.getLastRecordedIndex() : -1;
		}
		catch (IOException e) { return 0; }
	}
	
	public long getRecordedDuration(int channelType) {
		
		try {
			final IDvrChannelManifest channel = getManifestChannel(channelType);
			return channel != null ? channel.getRecordedDuration() : -1;
		}
		catch (IOException e) { return 0; }
	}
	
	/**
	 * Removes in place every key of the map that is not in the set. A null or empty set leaves the
	 * map untouched instead of clearing it.
	 */
	private final void pruneMapToSet(final Set<Long> indexSet, Map<Long, DvrManifestEntry> recordedMap)
    {
    	if(recordedMap == null || recordedMap.isEmpty())
    		return;
    	
    	if(indexSet == null || indexSet.isEmpty())
    		return;
    		
		// The keys are copied to an array first, so removing from the map does not disturb the
		// iteration. Keys {1, 2, 3} with set {2, 3} leave {2, 3}.
		Long[] indexArr = new Long[recordedMap.size()];
		indexArr = recordedMap.keySet().toArray(indexArr);
			
		for(Long index: indexArr)
			if(!indexSet.contains(index))
				recordedMap.remove(index);
    }

    public List<DvrManifestEntry> getRecordedEntries(int channelType)
    {
    	try {
			IDvrChannelManifest channel = getManifestChannel(channelType);
			if(channel != null)
				return channel.getRecordedEntries();
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
    }

    /**
     * Builds a TreeMap keyed by each entry's index, so iteration is in ascending index order. An
     * unknown type gives an empty map.
     */
    public Map<Long, DvrManifestEntry> getRecordedEntriesMap(int channelType)
    {
    	Map<Long, DvrManifestEntry> entriesMap = new TreeMap<Long, DvrManifestEntry>();
    	IDvrChannelManifest channel = getManifestChannel(channelType);
		if(channel != null)
			for (DvrManifestEntry entry : channel.getIndexMap().values())
				entriesMap.put((long)entry.getIndex(), entry);

		return entriesMap;
    }
    
    public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
    {
		try {
		    IDvrChannelManifest channel = getManifestChannel(range.getType());
			if(channel != null)
				return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
		}
		catch (IOException e){ return null; }
		return new ArrayList<DvrManifestEntry>();
    }    

    /**
     * Collects the ranges of entries that end before purgeTime. The audio, video and data ranges
     * are aligned to a common end index, and the metadata and codec ranges are added as they are.
     * The time map is not part of the group.
     */
    public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
    {
    	DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();
    	
    	DvrManifestEntryRange videoRange = videoManifest.getLiveRangeEndingBeforeTime(purgeTime);
        DvrManifestEntryRange audioRange = audioManifest.getLiveRangeEndingBeforeTime(purgeTime);
        DvrManifestEntryRange dataRange = dataManifest.getLiveRangeEndingBeforeTime(purgeTime);
        
        // Changes the three range objects in place before they are added to the group.
        pruneRangesBasedOnCommonIndices(videoRange, audioRange, dataRange);
        
        DvrManifestEntryRange metadataRange = getMetadataRangeBeforeTime(purgeTime);
        DvrManifestEntryRange codecRange = getCodecRangeBeforeTime(purgeTime);
        
        // Null and empty ranges are left out, so purgeInMemoryManifest receives only ranges that
        // need work.
        if(videoRange != null && !videoRange.isEmpty())
        	rangeGroup.addRange(videoRange);
        if(audioRange != null && !audioRange.isEmpty())
        	rangeGroup.addRange(audioRange);
        if(dataRange != null && !dataRange.isEmpty())
        	rangeGroup.addRange(dataRange);
        if(metadataRange != null && !metadataRange.isEmpty())
        	rangeGroup.addRange(metadataRange);
        if(codecRange != null && !codecRange.isEmpty())
        	rangeGroup.addRange(codecRange);
        
        return rangeGroup;
    }
    
    /**
     * Gives each present range the same end index: the smaller audio and video end when both
     * channels have entries, otherwise the end of whichever has entries. Video 0–12, audio 0–10
     * and data 0–15 all become ranges ending at 10. Start indices are kept.
     */
    protected void pruneRangesBasedOnCommonIndices(final DvrManifestEntryRange ref_videoRange, final DvrManifestEntryRange ref_audioRange, final DvrManifestEntryRange ref_dataRange)
    {
    	// Default IndexRange values stand in for null arguments, so the end-index reads below
    	// always have an object. The has* checks look at the manifests, not at these ranges.
    	IndexRange videoRange = new IndexRange();
    	IndexRange audioRange = new IndexRange();
    	IndexRange dataRange = new IndexRange();
    	if(ref_videoRange != null)
    		videoRange = ref_videoRange.getRange();
    	if(ref_audioRange != null)
    		audioRange = ref_audioRange.getRange();
    	if(ref_dataRange != null)
    		dataRange = ref_dataRange.getRange();
    	
    	// If neither audio nor video has entries, the end index stays 0.
    	int endIndex = 0;
        if(hasVideo() && hasAudio()) {
        	endIndex = Math.min(audioRange.getEndIndex(), videoRange.getEndIndex());
        }
        else if(hasAudio()) {
        	endIndex = audioRange.getEndIndex();
        }
        else if(hasVideo()) {
        	endIndex = videoRange.getEndIndex();
        }
        
    	if(hasVideo() && ref_videoRange != null) {
	        videoRange = new IndexRange(videoRange.getStartIndex(), endIndex);
	        ref_videoRange.setRange(videoRange);
    	}
        if(hasAudio() && ref_audioRange != null) {
	        audioRange = new IndexRange(audioRange.getStartIndex(), endIndex);
	        ref_audioRange.setRange(audioRange);
        }
        if(hasData() && ref_dataRange != null) {
	        dataRange = new IndexRange(dataRange.getStartIndex(), endIndex);
	        ref_dataRange.setRange(dataRange);
        }
    }
    
    /**
     * aSet holds the video keys and vSet the audio keys. The common set is their intersection when
     * both maps have entries, otherwise the keys of the one that does. Data adds no keys and is
     * only pruned. Video {1, 2, 3}, audio {2, 3, 4} and data {2, 5} give {2, 3}, and data is left
     * with {2}.
     */
    protected SortedSet<Long> pruneMapsBasedOnCommonIndices(Map<Long, DvrManifestEntry> videoChunkMap, Map<Long, DvrManifestEntry> audioChunkMap, Map<Long, DvrManifestEntry> dataChunkMap)
    {
    	boolean hasAudio = !audioChunkMap.isEmpty();
    	boolean hasVideo = !videoChunkMap.isEmpty();
    	boolean hasData = !dataChunkMap.isEmpty();
    	
    	SortedSet<Long> commonSet = new TreeSet<Long>();
    	
    	Set<Long> aSet = videoChunkMap.keySet();
        Set<Long> vSet = audioChunkMap.keySet();
        
        if(hasVideo && hasAudio)
        	commonSet.addAll(SetUtils.intersection(aSet, vSet));
        else if(hasAudio)
        	commonSet.addAll(vSet);
        else if(hasVideo)
        	commonSet.addAll(aSet);
        
        // When audio and video are both empty the set is empty, so pruneMapToSet returns early and
        // the data map keeps all its entries. The empty set returned here still means
        // importManifest adds none of them.
        if(hasVideo)
        	pruneMapToSet(commonSet, videoChunkMap);
        
        if(hasAudio)
        	pruneMapToSet(commonSet, audioChunkMap);
        
        if(hasData)
        	pruneMapToSet(commonSet, dataChunkMap);

    	return commonSet;
    }
    
    public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
    {
		try {
			return purgeInMemoryManifest(rangeGroup);
		}
		catch (IOException e){}
		return null;
    }

    /**
     * Each range purges its channel up to the range's end index; the start index is not used. The
     * purged entries are collected in range order, and unknown types and empty results are
     * skipped.
     */
    protected List<DvrManifestEntry> purgeInMemoryManifest(DvrManifestEntryRangeGroup rangeGroup)
    {
    	try {
	    	List<DvrManifestEntry> purgeList = new ArrayList<DvrManifestEntry>();
	    	
	    	for(DvrManifestEntryRange range: rangeGroup.ranges) {
	    		if(range == null || range.isEmpty())
	    			continue;
	    		
	    		DvrChannelManifest manifest = getManifestChannel(range.getType());
	    		if(manifest == null)
	    			continue;
	    		
	    		List<DvrManifestEntry> list = manifest.purge(range.getEndIndex());
	    		if(list == null || list.isEmpty())
	    			continue;
	    		
	    		purgeList.addAll(list);
	    	}
	    	
	    	return purgeList;
    	}
    	catch(IOException ioex) {
    		return null;
    	}
    }
    
    /**
     * Same range lookup as the codec and metadata helpers below, with the same true flag.
     */
    private final DvrManifestEntryRange getTimeMapRangeBeforeTime(long time)
    {
    	try {
			if(timeMapManifest != null)
				return timeMapManifest.getLiveRangeEndingBeforeTime(time, true);
		}
		catch (IOException e) {}
		return null;
    }

    private final DvrManifestEntryRange getCodecRangeBeforeTime(long time)
    {
    	try {
			if(codecManifest != null)
				return codecManifest.getLiveRangeEndingBeforeTime(time, true);
		}
		catch (IOException e) {}
		return null;
    }
    
    private final DvrManifestEntryRange getMetadataRangeBeforeTime(long time)
    {
    	try {
			if(onMetadataManifest != null)
				return onMetadataManifest.getLiveRangeEndingBeforeTime(time, true);
		}
		catch (IOException e) {}
		return null;
    }
    
    /**
     * Post-increment returns the current value and then advances it. After an import whose last
     * onMetadata index was 4, the first call returns 5 and the next returns 6.
     */
    public long getNextMetadataIndex()
    {
    	try {
			return nextMetadataIndex++;
		}
		catch (IOException e) {}
		return 0;
    }
    
    public long getNextCodecIndex()
    {
    	try {
			return nextCodecIndex++;
		}
		catch (IOException e) {}
		return 0;
    }
    
    public long getNextTimeMapIndex()
    {
    	try {
			return nextTimeMapIndex++;
		}
		catch (IOException e) {}
		return 0;
    }
    
    /**
     * The chunk-ID handler decides when one exists. Otherwise the index is one past the larger of
     * the last recorded video and audio indices, and an empty channel counts as 0. Video last 41
     * and audio last 39 give 42, and both empty give 0.
     */
    public long getNextChunkIndex(String streamName, DvrPacketHolder videoPair, DvrPacketHolder audioPair)
    {
    	long chunkIdx = 0;
		if (chunkIDHandler != null)
			chunkIdx = chunkIDHandler.onAssignChunkId(streamName, videoPair, audioPair);
		else {
			long videoIdx = 0, audioIdx = 0;
			
			if(videoManifest != null && !videoManifest.isEmpty())
				videoIdx = videoManifest.getLastRecordedIndex()+1;
			if(audioManifest != null && !audioManifest.isEmpty())
				audioIdx = audioManifest.getLastRecordedIndex()+1;
			
			chunkIdx = Math.max(videoIdx, audioIdx);
		}

    	return chunkIdx;
    }
    
	/**
	 * Each has* check is true only when the manifest exists and holds an entry. These checks drive
	 * range alignment and whether serialize writes a block or a zero length.
	 */
	public boolean hasVideo()
	{
		try {
			if(videoManifest != null && !videoManifest.isEmpty())
				return true;  
		}
		catch (IOException e) {}
		return false;
	}
	
	public boolean hasAudio()
	{
		try {
			if(audioManifest != null && !audioManifest.isEmpty())
				return true;
		}
		catch (IOException e) {}
		return false;
	}
	
    public boolean hasData()
    {
    	try {
			if(dataManifest != null && !dataManifest.isEmpty())
				return true;
		}
    	catch (IOException e) {}
		return false;
    }
	
	public boolean hasOnMetadata()
	{
		if(onMetadataManifest != null && !onMetadataManifest.isEmpty())
			return true;
		return false;
	}
	
	public boolean hasCodecData()
	{
		try {
			if(codecManifest != null && !codecManifest.isEmpty())
				return true;
		}
		catch (IOException e) {}
		return false;
	}
	
    public boolean hasTimeMapData()
    {
    	try {
			if(timeMapManifest != null && !timeMapManifest.isEmpty())
				return true;
		} 
    	catch (IOException e) {}
		return false;
    }
        
    /**
     * Writes a version byte, then six blocks in this fixed order: onMetadata, codec, time map,
     * audio, video, data. Each block is an int length followed by its bytes. deserialize reads the
     * same order, so any change has to be made on both sides.
     */
    public void serialize(DataOutputStream stream, boolean onDVRStop)
	{
		try {
			// Version byte; deserialize reads it and ignores it.
			stream.writeByte(3);
			
			//	Metadata Channel
			if(hasOnMetadata() && onMetadataManifest != null)
			{
				byte[] buff = onMetadataManifest.serialize(onDVRStop);
				stream.writeInt(buff.length);
				stream.write(buff);
			}
			else
				stream.writeInt(0);
			
			//	Codec Data Channel
			if(hasCodecData() && codecManifest != null)
			{
				byte[] buff = codecManifest.serialize(onDVRStop);
				stream.writeInt(buff.length);
				stream.write(buff);
			}
			else
				stream.writeInt(0);
			
			//	Time Map Channel
			if(hasTimeMapData() && timeMapManifest != null)
			{
				byte[] buff = timeMapManifest.serialize(onDVRStop);
				stream.writeInt(buff.length);
				stream.write(buff);
			}
			else
				stream.writeInt(0);
			
			//	Audio Channel
			if(hasAudio() && audioManifest != null)
			{
				byte[] buff = audioManifest.serialize(onDVRStop);
				stream.writeInt(buff.length);
				stream.write(buff);
			}
			else
				stream.writeInt(0);

			//	Video Channel
			if(hasVideo() && videoManifest != null)
			{
				byte[] buff = videoManifest.serialize(onDVRStop);
				stream.writeInt(buff.length);
				stream.write(buff);
			}
			else
				stream.writeInt(0);

			//	Data Channel
			if(hasData() && dataManifest != null)
			{
				byte[] buff = dataManifest.serialize(onDVRStop);
				stream.writeInt(buff.length);
				stream.write(buff);
			}
			else
				stream.writeInt(0);

		} catch (Exception e) {
			// Any failure is logged and not thrown, so the stream may end partway through the
			// layout.
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""), 51 * 63), e);
		}
	}
	
	/**
	 * The boolean is passed on as the onDVRStop flag of the stream form. The whole manifest is
	 * built in memory and returned as one array.
	 */
	public byte[] serialize(boolean hibernate)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			serialize(dos, hibernate);
	
			return bos.toByteArray();
		}
		catch (IOException e) {}
		return null;
	}

	public void deserialize(byte[] buff)
	{
		try {
			// ByteBuffer.wrap shares the array instead of copying it.
			deserialize(ByteBuffer.wrap(buff));
		}
		catch (IOException e){}
	}
	
	/**
	 * Reads the blocks in the order serialize writes them. DataOutputStream and a default
	 * ByteBuffer are both big-endian, so the lengths match. A zero length keeps the existing
	 * manifest; a positive one replaces it with a new object built with the same settings.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try {
			buffer.get();	//version currently unused
	
			int buffLength = buffer.getInt();
			if(buffLength > 0)
			{
				byte[] buff = new byte[buffLength];
				// If fewer bytes remain than the length says, the read throws, and the catch below
				// logs the error.
				buffer.get(buff, 0, buffLength);
				
				// The new object is only built and filled here. setManifestDebug and setContextStr
				// are not called on it, and it is not handed to the chunk-ID handler.
				onMetadataManifest = new DvrChannelManifest(0,false, chunkLimit, 0, defaultPurge);
				onMetadataManifest.deserialize(buff);
			}
	
			buffLength = buffer.getInt();
			if(buffLength > 0)
			{
				byte[] buff = new byte[buffLength];
				buffer.get(buff, 0, buffLength);
				
				codecManifest = new DvrChannelManifest(999,false, chunkLimit, 0, defaultPurge);
				codecManifest.deserialize(buff);
			}
			
			buffLength = buffer.getInt();
			if(buffLength > 0)
			{
				byte[] buff = new byte[buffLength];
				buffer.get(buff, 0, buffLength);
				
				timeMapManifest = new DvrTimeMap(defaultPurge);
				timeMapManifest.deserialize(buff);
			}
	
			buffLength = buffer.getInt();
			if(buffLength > 0)
			{
				byte[] buff = new byte[buffLength];
				buffer.get(buff, 0, buffLength);
				
				audioManifest = new DvrChannelManifest(8,true, chunkLimit, segmentCount, defaultPurge);
				audioManifest.deserialize(buff);
			}
	
			buffLength = buffer.getInt();
			if(buffLength > 0)
			{
				byte[] buff = new byte[buffLength];
				buffer.get(buff, 0, buffLength);
				
				videoManifest = new DvrChannelManifest(9,true, chunkLimit, segmentCount, defaultPurge);
				videoManifest.deserialize(buff);
			}
	
			buffLength = buffer.getInt();
			if(buffLength > 0)
			{
				byte[] buff = new byte[buffLength];
				buffer.get(buff, 0, buffLength);
				
				dataManifest = new DvrChannelManifest(18,true, chunkLimit, segmentCount, defaultPurge);
				dataManifest.deserialize(buff);
			}
	
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40), 5 * 61);
			// Capacity and position are logged together, so the log shows how far reading got
			// before it failed.
			int capacity = buffer.capacity();
			int position = buffer.position();
			seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(prefix + capacity + "" + position + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(35, ""), 1122 / 215), e);
		}
	}

}

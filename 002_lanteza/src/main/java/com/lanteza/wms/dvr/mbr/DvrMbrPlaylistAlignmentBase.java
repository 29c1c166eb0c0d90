package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;

	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	protected int alignmentType = 9;

	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties;

	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> dvrStreamStores)
	{ 
		this.properties = new WMSProperties();
		
		// create and sort the store add. 
		int i = 0;
		for (Long bitrate : bitRates)
			orderedStores.put(bitrate, dvrStreamStores.get(i++));
		
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		
		for(IDvrStreamStore store:  dvrStreamStores)
			store.getDvrManager().addDvrRecordingListener(this);

		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store:  dvrStreamStores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			// if we have audio only, use the audio channel
			if (!store.hasVideo())
				alignmentType = 8;
		}
			
		if (appInstance != null)
		{
			WMSProperties applicationProperties = appInstance.getDvrProperties();
			properties.putAll(applicationProperties);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.concat("", 99 + 12), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.concat("", 439 / 75), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.concat("", 267 / 58), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.endsWith(1087 / 222, ""), doDebug);
		
		boolean forceUseUtcTime = properties.getPropertyBoolean(Base64.endsWith(7 * 43, ""), false);
		if (forceUseUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(dvrStreamStores);
	}
	


	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Adds an entry to this playlist alignment
	 */
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	/**
	 * Retrieves an entry that was added to this playlist alignment.
	 */
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	/**
	 * The number of streams in this playlist alignment.
	 */
	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * This method returns the alignment entries that come before this stream in bitrate order
	 * sorted by the bitrate
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore stream)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(stream.getStreamName()))
				break;

			entries.add(entry);
		}
		
		return entries;
	}

	/**
	 * This method returns the alignment entries that come after this stream in bitrate order
	 * sorted by the bitrate
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore stream)
	{
		boolean foundOne = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(stream.getStreamName()))
			{
				foundOne = true;
				continue;
			}
			
			if (foundOne)
				entries.add(entry);
		}
		
		return entries;		
	}
	
	/**
	 * Does a playlist index lookup for a media store and packet index so that we can playback all 
	 * streams with the same start point.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 506 / 155), store.getStreamName(), index));
				for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 1154 / 197) + entry);
				}
			}
		}

		// get the aligned stream name.
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		return entry.getPlaylistIndex(index);
	}

	/**
	 * Looks up an aligned stream and its index based on the original stream and index.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long packetIndex)
	{
		IDvrStreamStore alignedStore = null;
		long alignedPacketIndex = packetIndex;
		long delta = 0;

		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 49 * 27), store.getStreamName(), packetIndex));
				for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 340 / 93) + entry);
				}
			}
		}
		
		realignIfMissing(packetIndex);

		// get the aligned stream name.
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		
		boolean needsResolution = false;
		if (entry != null)
		{
			// if the entry has an alternative entry...
			needsResolution = entry.hasAlternative(packetIndex);
			if (!needsResolution)
			{
				alignedPacketIndex = entry.getStoreIndex(packetIndex);
				delta = entry.getStoreDelta(packetIndex);
				alignedStore = store;

				// handle missing manifest entry.
				if (alignedPacketIndex >= 0 && alignedStore.getRecordedEntryByIndex(alignmentType, (int)alignedPacketIndex) == null){											
					if(doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-48 - -40, ""), packetIndex, store.getStreamName(), alignedPacketIndex));
					
					needsResolution = true;
					recalculateAlignment(false);
					
					alignedPacketIndex = -1;
					alignedStore = null;
					delta = 0;
				}
			}
				
			if (needsResolution)
			{
				DvrPlaylistAlignmentEntry alignedEntry = findAlignmentByIndex(store, packetIndex);
				if (alignedEntry != null)
				{
					alignedStore = alignedEntry.getStore();
					alignedPacketIndex = alignedEntry.getStoreIndex(packetIndex);
					delta = alignedEntry.getStoreDelta(packetIndex);
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int)alignedPacketIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(566 / 100, ""), packetIndex, alignedStore, alignedPacketIndex, delta, manifestEntry));

					// if there is no manifest entry, we can't return this
					if (manifestEntry == null)
					{
						alignedStore = null;
						alignedPacketIndex = -1;
						delta = 0;
					}
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 384 / 118), store, packetIndex));					
			}
		}

		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, packetIndex, alignedStore, alignedPacketIndex, delta);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 90 + 29), store.getStreamName(), packetIndex, alignedEntry));		
		
	    return alignedEntry;
	}
	
	/**
	 * Looks up an aligned stream and its index based on the original stream and index.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long currentTime)
	{
		IDvrStreamStore alignedStore = null;
		long alignedCurrentTime = currentTime;
		int index = -1;
		
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 623 / 185), store.getStreamName(), currentTime));
				for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(47 * 5, "") + entry);
				}
			}
		}
		
		// push a playlist alignment.
		recalculateHighwater();

		// get the aligned stream name.
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		boolean needsResolution = true;
		if (entry != null)
		{
			// if the entry has an alternative entry...
			needsResolution = entry.hasAlternativeByTime(currentTime);
			if (!needsResolution)
			{
				alignedCurrentTime = entry.getStoreAdjustedTime(currentTime);
				alignedStore = store;
				
				DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByTime(alignmentType, alignedCurrentTime);
				if (manifestEntry == null)
				{
					long closestTime = alignedStore.getClosestStartTime(alignmentType, alignedCurrentTime);
					if (Math.abs(closestTime - alignedCurrentTime) < 500)
						manifestEntry = alignedStore.getRecordedEntryByTime(alignmentType, closestTime);
				}
				
				if (manifestEntry != null)
				{
					index = manifestEntry.getIndex();
				}
				else
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-55 - -33, ""), currentTime, store.getStreamName(), alignedCurrentTime));

					needsResolution = true;
					recalculateAlignment(false);
					alignedStore = null;
				}
			}
			
			if (needsResolution)
			{
				DvrPlaylistAlignmentEntry alignedEntry = findAlignmentByTime(store, currentTime);
				if (alignedEntry != null)
				{
					alignedCurrentTime = alignedEntry.getStoreAdjustedTime(currentTime);
					alignedStore = alignedEntry.getStore();
					
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByTime(alignmentType, alignedCurrentTime);
					if (manifestEntry != null)
					{
						index = manifestEntry.getIndex();
					}
					else
					{
						alignedStore = null;
						index = -1;
					}

					if (doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(5 - -26, ""), currentTime, alignedStore, alignedCurrentTime, manifestEntry));
				}
				else if (doDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(45 - 19, ""), store, currentTime));					
			}
		}
		
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, currentTime, alignedStore, index, currentTime - alignedCurrentTime);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(100 + 54, ""), store.getStreamName(), currentTime, alignedEntry));		

	    return alignedEntry;
	}
	
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest channel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = channel.getFirstEntry();
			DvrManifestEntry lastEntry = channel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", -56 - 50), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
		
	}
	
	private final void realignIfMissing(long packetIndex)
	{
		boolean hasNullEntry = false;
		boolean clearPointers = false;
		
		DvrPlaylistAlignmentEntry alignmentEntries[] = null;
		synchronized (this)
		{
			Collection<DvrPlaylistAlignmentEntry> values = sortedMap.values();
			alignmentEntries = values.toArray(new DvrPlaylistAlignmentEntry[0]);
			
			// does this DVR playlist alignment have less than 2 streams?
			if (alignmentEntries.length <= 1)
				return;
		}

		for(DvrPlaylistAlignmentEntry entry : alignmentEntries)
		{
			// we are out of range
			if (packetIndex > entry.getLastPlaylistIndex())
			{
				// and this entry does not have a match, we need to realign or we don't have an alignment.
				if (!entry.hasEntry(packetIndex))
				{
					hasNullEntry = true;
					break;
				}
			}
		}

		if (hasNullEntry)
			recalculateAlignment(clearPointers);
	}
		
	/**
	 * Determines if the playlists are properly aligned due to time differences betwen the start of the playlists. 
	 */
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}

	public abstract void recalculateAlignment(boolean clearPointers);

	/**
	 * This methods determines if the entries within the alignment need to be recalculated. It has to recalculate under 
	 * several conditions as time progresses such as gap recovery and drift.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry alignmentEntries[] = null;
		synchronized (this)
		{
			Collection<DvrPlaylistAlignmentEntry> values = sortedMap.values();
			alignmentEntries = values.toArray(new DvrPlaylistAlignmentEntry[0]);

			// less than 2 streams, no need to align.
			if (alignmentEntries.length <= 1)
				return false;
		}

		boolean idleGap = false, differential= false;
		for(int i = 0; i < alignmentEntries.length; i++)
		{
			DvrPlaylistAlignmentEntry entry1 = alignmentEntries[i];
			
			// flag to indicate we encountered a gap at the end of a stream.
			// recalculate.
			if (entry1.endedOnGap())
			{
				idleGap = true;
			}

			// flag to indicate we had a large gap in playlists 
			final long entry1delta = entry1.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(entry1delta) > 500)
			{
				differential = true;
			}

			if (idleGap && differential)
				return true;
			
			// flags to indicate the deltas changed between playlists.
			for(int j = i + 1; j < alignmentEntries.length; j++)
			{
				DvrPlaylistAlignmentEntry entry2 = alignmentEntries[j];
				long delta = Math.abs(entry1delta - entry2.getDeltaSinceLastAlignment(alignmentType)); 
				if (delta > 100)
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Determine if all manifest entries need to be rebuilt. 
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry alignmentEntries[] = null;
		synchronized (this)
		{
			Collection<DvrPlaylistAlignmentEntry> values = sortedMap.values();
			alignmentEntries = values.toArray(new DvrPlaylistAlignmentEntry[0]);
		
			// no streams, nothing to align.
			if (alignmentEntries.length < 1)
				return false;
		}
		
		// only one stream, check to see if there are any entries.
		if (alignmentEntries.length == 1)
		{
			DvrPlaylistAlignmentEntry alignedEntry = alignmentEntries[0];
			if (alignedEntry.getStoreItems().isEmpty())
				return true;
			
			return false;
		}
		
		for(DvrPlaylistAlignmentEntry alignedEntry : alignmentEntries)
		{
			long index = alignedEntry.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry entry = alignedEntry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)index);
				if (entry != null)
					continue;

				return true;
			}
			catch(Exception e) { }
		}
		
		return false;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long index)
	{
		// first, check the ones before, starting with the highest and coming down.
		// the sorted list is ordered from lowest bitrate to highest, reverse this.
		DvrPlaylistAlignmentEntry match = null;
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(store);
		if (!list.isEmpty())
		{
			Collections.reverse(list);
			match	= findEntryByIndex(index, list);
		}
		
		// if there is no match, check the alignments if there are any.
		if (match == null)
		{
			list = getAlignmentsAfter(store);
			if (!list.isEmpty())
				match	= findEntryByIndex(index, list);
		}
		
		return match;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long time)
	{
		// first, check the ones before, starting with the highest and coming down.
		// the sorted list is ordered from lowest bitrate to highest, reverse this.
		DvrPlaylistAlignmentEntry match = null;
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(store);
		if (!list.isEmpty())
		{
			Collections.reverse(list);
			match = findEntryByTime(time, list);
		}
		
		// if there is no match, check the alignments if there are any.
		if (match == null)
		{
			list = getAlignmentsAfter(store);
			if (!list.isEmpty())
				match	= findEntryByTime(time, list);
		}
		
		return match;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry match = null;

		for(DvrPlaylistAlignmentEntry entry : list)
		{
			if (entry.hasEntryByTime(time))
			{
				match = entry;
				break;
			}
		}
		
		return match;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry match = null;

		for(DvrPlaylistAlignmentEntry entry : list)
		{
			if (entry.hasEntry(index))
			{
				match = entry;
				break;
			}
		}
		
		return match;
	}
	
	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{ 
		return alignmentType;
	}
	
	/******************************************
	/* Utility Methods 
	/******************************************/
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> lowerRates = orderedStores.headMap(bitRate).keySet();
		Set<Long> set = new TreeSet<Long>();		
		set.addAll(lowerRates);
		return set;
	}

	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> higherRates = orderedStores.tailMap(bitRate).keySet();
		Set<Long> set = new TreeSet<Long>();		
		set.addAll(higherRates);
		set.remove(bitRate);
		return set;
	}
	
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return	orderedStores.get(bitRate);
	}

	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	/******************************************
	/* Time reset handling 
	/******************************************/

	public void timeReset(IDvrStreamStore dvrStreamStore, long lastAbsTime, long lastDeltaTime, TimeMapRecord record)
	{
		recalculateHighwater();
	}

	/******************************************
	/* IDvrMbrPlaylistAlignment methods 
	/******************************************/

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	@Override
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	@Override
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	/******************************************
	/* IDvrRecordingListener methods 
	/******************************************/
	@Override
	public void recordingStopped(IDvrStreamStore dvrStreamStore)
	{}

	@Override
	public void recordingResumed(IDvrStreamStore dvrStreamStore)
	{}

	@Override
	public void recordingStarted(IDvrStreamStore dvrStreamStore)
	{}

	@Override
	public void recordingPaused(IDvrStreamStore dvrStreamStore)
	{}

	@Override
	public void recordingReset(IDvrStreamStore dvrStreamStore)
	{}

}

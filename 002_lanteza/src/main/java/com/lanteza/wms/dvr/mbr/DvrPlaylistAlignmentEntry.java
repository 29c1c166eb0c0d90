/*
 * Holds one bitrate's mapping between shared playlist indexes, DVR times and this store's own
 * indexes. Items are keyed by playlist index, with two extra maps leading from DVR start time and
 * from store index back to a playlist index. addSpan fills all three maps, while addGaps records
 * alternate items in the first two only. Lookups use floor searches, so an index or time inside a
 * run resolves to the item that starts it and is then offset linearly. markLastAlignment records
 * where the next alignment pass continues, and removeAlternatesOnEnd can roll that point back.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	/**
	 * One run of the playlist: starting playlist index, starting store index, DVR start time, and
	 * delta (DVR start minus the store's own start timecode, as createPlaylistMap computes it); a
	 * non-null altEntry marks an alternate item.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		public String toString()
		{
			// Regular items print the store index; alternate items print the alternate entry in
			// its place.
			if (altEntry == null)
				return String.format(JSON.concat("", -6 - 7), playlistIndex, storeIndex, dvrStart, delta);
			
			return String.format(JSON.concat("", 613 / 96), playlistIndex, dvrStart, delta, altEntry);
		}
	}
	
	// items by playlist index, and playlist indexes by dvr time and by store index
	private final TreeMap<Long, AlignerItem> items = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByTime = new TreeMap<Long, Long>();
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
	
	private IDvrMbrPlaylistAlignment alignment;
	/**
	 * lastAlignmentTime and lastAlignmentStoreIndex come from the store's last recorded entry in
	 * markLastAlignment; nextPlaylistIndex and nextPlaylistDvrTime mark where the next pass
	 * starts.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan;
	private boolean endedOnGap = false;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}
	
	/**
	 * Returns a new list in ascending playlist-index order, taken under the entry's lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> items = new ArrayList<AlignerItem>();
		items.addAll(this.items.values());
		
		return items;
	}
	
	public Long getBitRate()
	{
		return this.bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return this.store;
	}
	
	public void setLastAlignmentTime(long timecode)
	{
		this.lastAlignmentTime = timecode;
	}
	
	public synchronized void addSpan(long playlistItem, long storeIndex, long startTimecode, long delta)
	{
		AlignerItem info = new AlignerItem(playlistItem, storeIndex, startTimecode, delta, null);		
		this.items.put(playlistItem, info);
		this.playlistIndexByTime.put(startTimecode, playlistItem);
		// The store-index map is keyed by the absolute value of the store index, while removeItem
		// removes that key only for non-negative indexes.
		this.playlistIndexByStoreIndex.put(Math.abs(storeIndex), playlistItem);
	}

	/**
	 * Alternate items get no store-index mapping, so getPlaylistIndex resolves through the nearest
	 * regular item instead.
	 */
	public synchronized void addGaps(long playlistItem, DvrMbrAlternateEntry altEntry, long storeIndex, long startTimecode, long delta)
	{
		AlignerItem info = new AlignerItem(playlistItem, storeIndex, startTimecode, delta, altEntry);		
		this.items.put(playlistItem, info);
		this.playlistIndexByTime.put(startTimecode, playlistItem);
	}
	
	public synchronized void removeItem(AlignerItem info)
	{
		long playlistIndex = info.playlistIndex;
		long timecode = info.dvrStart;
		long storeIndex = info.storeIndex;
		
		this.items.remove(playlistIndex);
		this.playlistIndexByTime.remove(timecode);
		if (storeIndex >= 0)
			this.playlistIndexByStoreIndex.remove(storeIndex);
	}
	
	/**
	 * Remove gaps on end of an alignment entry.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		// Walks down from the highest playlist index, rolling the next index and time back to each
		// removed alternate's start, and stops at the first regular item.
		while (!this.items.isEmpty())
		{
			Long playlistItem = this.items.lastKey();
			AlignerItem info = items.get(playlistItem);
			// the last entry is an alternate, remove it.
			if (info != null && info.altEntry != null)
			{
				this.nextPlaylistDvrTime = info.dvrStart;
				this.nextPlaylistIndex = info.playlistIndex;
				removeItem(info);
			}
			else
				break;
		}
	}
	
	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		// Floor search: any index inside a regular run counts; false before the first item or when
		// the covering item is an alternate.
		AlignerItem info = CollectionUtils.floorValue(items, playlistIndex);
	
		if (info != null)
		{ 
			hasEntry = info.altEntry == null;
		}
		
		return hasEntry;
	}
	
	public boolean hasAlternative(long playlistIndex)
	{
		boolean hasAlternate = false;

		// Exact match only, unlike hasEntry; an index inside an alternate's run but not at its
		// start returns false.
		AlignerItem info = (AlignerItem)items.get(playlistIndex);
		if (info != null)
			hasAlternate = info.altEntry != null;
		
		return hasAlternate;
	}	

	public boolean hasEntryByTime(long dvrTime)
	{
		boolean hasEntry = false;
		
		// Finds the item whose DVR start is at or before dvrTime, then checks it is a regular
		// item.
		Long startTime = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if (startTime == null)
			return hasEntry;
		
		Long playlistIndex = (Long)playlistIndexByTime.get(startTime);
		if (playlistIndex == null)
			return hasEntry;
		
		AlignerItem info = (AlignerItem)items.get(playlistIndex);
		if (info != null)
		{ 
			hasEntry = info.altEntry == null; 
		}
		
		return hasEntry;
	}
	
	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean hasAlternate = false;

		Long startTime = (Long)CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if (startTime == null)
			return hasAlternate;
		
		Long playlistIndex = (Long)playlistIndexByTime.get(startTime);
		if (playlistIndex == null)
			return hasAlternate;

		AlignerItem info = (AlignerItem)items.get(playlistIndex);
		if (info != null)
			hasAlternate = info.altEntry != null;
		
		return hasAlternate;
	}
	
	/**
	 * Get the store index for a playlist index.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		// Example: an item at playlist 10 with store index 40 maps playlist 13 to 13 - (10 - 40) =
		// 43; with no item at or below, the index is returned unchanged.
		Long foundKey = CollectionUtils.floorKey(items, playlistIndex);
		if (foundKey == null)
			return playlistIndex;
		
		AlignerItem info = items.get(foundKey);		
		return playlistIndex - (foundKey - info.storeIndex);
	}

	/**
	 * Get the playlist index for a store index.
	 */
	public long getPlaylistIndex(long storeIndex)
	{	
		// Inverse of getStoreIndex: store 43 with the item above gives 10 + 3 = 13; -1 when no
		// store index at or below is mapped.
		Long index = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		if (index == null)
			return -1;
		
		Long playlistIndex = playlistIndexByStoreIndex.get(index);
		if (playlistIndex == null)
			return -1;
		
		long diff = storeIndex - index;		
		return playlistIndex + diff;
	}
	
	/**
	 * Gets the store adjusted time (such as the time based on this store).  This is the DVR
	 * external stream time minus the delta for this stream.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		// Example: with delta -1000 on the covering item, dvrTime 4500 becomes 5500; times before
		// the first item are returned unchanged.
		Long previousStart = (Long)CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if (previousStart == null)
			return dvrTime;
		
		Long foundKey = (Long)playlistIndexByTime.get(previousStart);
		if (foundKey == null)
			return dvrTime;
			
		AlignerItem info = items.get(foundKey);
		return dvrTime - info.delta;
	}
	
	public long getStoreDelta(long playlistIndex)
	{
		// Uses the item covering the index; 0 before the first item.
		AlignerItem info = CollectionUtils.floorValue(items, playlistIndex);
		if (info == null)
			return 0L;
	
		return info.delta;
	}
	
	public long getDeltaSinceLastAlignment(int manifestIndex)
	{
		// Measures from the stop time recorded by the last markLastAlignment call, using the
		// manifest's DVR time for that index.
		long timecode = store.getManifest().getDvrTime(manifestIndex);
		long diff = timecode - lastAlignmentTime;
		return diff;
	}
	
	public void markLastAlignment(long nextPlaylistIndex, long nextDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextDvrTime;
		
		IDvrManifest manifest = this.store.getManifest();
		// Reads the store's last recorded entry now, so the stored time and index reflect the
		// manifest at the moment of marking.
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(this.alignment.getAlignmentType());

		if (lastEntry != null)
		{
			lastAlignmentTime = lastEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}
	
		// A null lastSpan keeps the previously recorded span.
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}
	
	public boolean endedOnGap()
	{
		return this.endedOnGap;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return this.lastSpan;
	}
	
	public long getLastPlaylistIndex()
	{
		// -1 signals that no item has been added yet.
		if (items.isEmpty())
			return -1;
		
		Long lastIndex = items.lastKey();
		return lastIndex.longValue();
	}
		
	public int getLastAlignmentStoreIndex()
	{
		return this.lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return this.nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return this.nextPlaylistDvrTime;
	}

	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.alignment.getTimeScale();
	}
	
	public String toString()
	{
		// Starts with the bitrate and stream name, then appends one formatted line per item in
		// playlist-index order.
		String s = Base64.endsWith(57 + 97, "") + bitRate + JSON.concat("", 36 + 27) + streamName + JSON.concat("", 13 * 55);
		
		if (items == null || items.isEmpty())
			return s;
		
		Set<Long> keys = items.keySet();
		for(Long key : keys)
		{
			s += String.format(Base64.endsWith(88 - 43, ""), key, items.get(key));
		}
			
		return s;
	}
}

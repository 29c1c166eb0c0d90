/*
 * Keeps an ordered catalogue of recorded segments for one DVR channel and answers time and index
 * queries against it. Each entry is stored in two maps, one keyed by segment index and one by
 * start timecode. Entries are added through putEntry and removed through removeEntry, always under
 * the object's own monitor, so the two maps change together. A purge call moves the live window
 * start forward and drops old entries, keeping retainCount of them behind the window. Live queries
 * start at that window and, when playlist shortening is on, hide the newest playlistShorterCount
 * entries; the window settings and entries can be written to and read back from a binary form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;

	protected static final boolean debugManifest = false;
	protected boolean manifestDebug = false;
	protected boolean defaultPurge = true;

	/**
	 * Number of indexes kept just below windowStartIndex when purge drops old entries; defaults to
	 * 10 and is replaced by the constructor and by deserialize.
	 */
	private int retainCount = 10;
	/**
	 * How many of the highest indexes the live queries hide when supportsPlaylistShorter is set.
	 */
	private int playlistShorterCount = 2;
	/**
	 * Stop timecode of the entry most recently added, which is not necessarily the largest one;
	 * setDvrTime can override it.
	 */
	protected long dvrTime = 0;
	protected int type = 0;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start time and index of the live window, set by purge from the first kept entry and by
	 * deserialize; with the defaults of 0 the window covers every entry with a non-negative start
	 * time or index.
	 */
	private long windowStartTime = 0;
	private int windowStartIndex = 0;

	/**
	 * Text placed into the error log messages to identify the channel.
	 */
	protected String contextStr = "";

	/**
	 * Entries keyed by start timecode; a later entry with the same start timecode replaces the
	 * earlier one here while both may stay in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Entries keyed by segment index, the order used for purging, ranges and live index lists.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Stores the content type, the shortening flag and both counts; defaultPurge keeps its initial
	 * value of true.
	 */
	public DvrChannelManifest(int contentType, boolean supportsPlaylistShorter, int retainCount, int playlistShorterCount)
	{
		this.type = contentType;
		this.retainCount = retainCount;
		this.playlistShorterCount = playlistShorterCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}

	public DvrChannelManifest(int contentType, boolean supportsPlaylistShorter, int retainCount, int playlistShorterCount, boolean defaultPurge)
	{
		this(contentType, supportsPlaylistShorter, retainCount, playlistShorterCount);
		this.defaultPurge = defaultPurge;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * Adds the entry, or replaces one, under its own index and start timecode.
	 */
	public void addToManifest(DvrManifestEntry entryIn)
	{
		long startTime = entryIn.getStartTimecode();

		putEntry(entryIn.getIndex(), startTime, entryIn);
	}

	/**
	 * private helper method to coordinate synchronization and entry into both maps for an entry being added to the manifest
	 */
	private final void putEntry(Integer idx, Long start, DvrManifestEntry entry)
	{
		// Both map writes and the dvrTime update happen under one lock, so readers never see the
		// entry in only one map.
		synchronized (this)
		{
			indexMap.put(idx, entry);
			entriesByTime.put(start, entry);
			// dvrTime follows the entry added last, so adding an older entry moves it backwards.
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Purges the entries from the start of the indexMap up to the given record index. Respects "retainCount" so that
	 * the last "retainCount" entries before the window start are not purged.
	 */
	public synchronized List<DvrManifestEntry> purge(int firstIndexToKeep)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try
		{
			// firstKey throws on an empty manifest; the catch below logs that and returns the
			// empty list.
			int minIndex = indexMap.firstKey();

			// The window starts at the first existing index above firstIndexToKeep; e.g. with
			// indexes 0..50 and firstIndexToKeep 30 it becomes 31, and if no index lies above 30
			// nothing changes and nothing is purged.
			Integer i0 = TreeMapUtils.ceilingKey(indexMap, firstIndexToKeep + 1);
			if (i0 == null)
				return list;
			else
				windowStartIndex = i0;
			
			// windowStartTime is taken from the window entry's dvrStart, so live time queries
			// begin there.
			DvrManifestEntry entry = indexMap.get(this.windowStartIndex);
			if (entry == null)
				return list;
			else
				windowStartTime = entry.dvrStart;

			// get the last index before the numbers of indexes that we need to retain
			int lastIndex = this.windowStartIndex - this.retainCount - 1;

			// get the oldest index that we can delete
			lastIndex = Math.min(lastIndex, firstIndexToKeep);

			// nothing to purge if the last index to delete is older than the oldest index we have
			if (lastIndex < minIndex || lastIndex < 0)
				return list;

			// Continuing the example with retainCount 10: lastIndex is 31 - 10 - 1 = 20, min(20,
			// 30) stays 20, so indexes 0..20 are removed and 21..30 stay behind the window.
			range = new DvrManifestEntryRange(type, minIndex, lastIndex);

			// remove takes the entries out of both maps and returns them as the result.
			list = remove(range);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(39 * 33, ""), JSON.concat("", 63 * 51), contextStr, type, firstIndexToKeep, ex.getMessage()), ex);
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * removes and returns the entries in the range [first,last] from the manifest.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		try
		{
			// A null or empty range removes nothing.
			if (range == null || range.isEmpty()) return removedEntries;

			synchronized (this)
			{
				// get the entries within the index range
				SortedMap<Integer, DvrManifestEntry> ents = getEntriesInIndexRange(range.getStartIndex(), range.getEndIndex());

				// ents is a separate copy, so removing from indexMap inside this loop does not
				// disturb the iteration.
				for (DvrManifestEntry entry : ents.values())
				{
					removedEntries.add(entry);
					removeEntry(entry);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -20 - 59), Base64.endsWith(544 / 109, ""), contextStr, ex.getMessage()), ex);
		}
		return removedEntries;
	}

	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			// Both keys are read from the entry itself, so the entry must still carry the index
			// and start timecode it was added with.
			if (entry == null) return;

			synchronized (this)
			{
				int idx = entry.getIndex();
				long ts = entry.getStartTimecode();

				indexMap.remove(idx);
				entriesByTime.remove(ts);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 127 - 91), Base64.endsWith(29 * 33, ""), contextStr, entry, ex.getMessage()), ex);
		}
	}

	public boolean isEmpty()
	{
		// Checks only the time map.
		return entriesByTime.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public int getType()
	{
		return type;
	}

	public void setDvrTime(long time0)
	{
		dvrTime = time0;
	}

	/**
	 * An empty manifest gives 0, the same value as a manifest whose last index is 0.
	 */
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		else
			return indexMap.lastKey();
	}

	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// getRecordedIndexMap leaves out negative indexes, so this is every entry with
				// index 0 or more, in index order.
				entries.addAll(getRecordedIndexMap().values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 54 - 62), Base64.endsWith(19 * 35, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Both bounds are inclusive; an empty list comes back when startIndex is greater than
	 * endIndex.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				entries.addAll(getEntriesInIndexRange(startIndex, endIndex).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 15 * 7), Base64.endsWith(1220 / 195, ""), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * A read-only view rather than a copy, so it reflects later additions and removals.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}

	/**
	 * Exact start timecode lookup; null when no entry starts at that time.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			entry = entriesByTime.get(startTimecode);
		}
		return entry;
	}

	/**
	 * Return the entry that encloses the given time. First tries for the entry at exactly the specified time by key lookup. Returns the entry
	 * with the greatest timestamp less than the given time if no entry found. Returns null if no entries found.
	 */
	private final DvrManifestEntry findEntryAtTime(long time)
	{
		DvrManifestEntry entryOut = null;
		synchronized (this)
		{
			try
			{
				entryOut = entriesByTime.get(time);
				if (entryOut == null)
				{
					// headMap is strictly below time; when nothing lies below, lastKey throws and
					// the catch leaves entryOut null.
					SortedMap<Long, DvrManifestEntry> map = entriesByTime.headMap(time);
					long lastKey = map.lastKey();
					entryOut = entriesByTime.get(lastKey);
				}
			}
			catch (Exception ignore)
			{
			}
		}
		return entryOut;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int idx)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				// null for an index that is not present.
				entry = indexMap.get(idx);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(33 + 18, ""), JSON.concat("", 45 * 61), contextStr, type, idx, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * return the last entry that starts before the given time
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				// Example: with entries at 1000 and 2000 and time 2000, inclusive gives the 2000
				// entry and exclusive the 1000 entry; a time before 1000 gives null.
				SortedMap<Long, DvrManifestEntry> map = getEntriesBeforeTime(time, inclusive);
				if (!map.isEmpty())
					entry = map.get(map.lastKey());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 66 + 83), Base64.endsWith(5 * 25, ""), contextStr, type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * All entries starting at or after startTimecode, in time order, regardless of the live
	 * window.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				boolean includeStart = true;
				entries.addAll(getRecordedTimeMapTail(startTimecode, includeStart).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(373 / 92, ""), Base64.endsWith(53 * 47, ""), contextStr, type, startTimecode, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Half-open range: the start time is included, the end time excluded.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				boolean includeStart = true;
				boolean includeEnd = false;
				entries.addAll(getRecordedTimeSubMap(startTimecode, includeStart, endTimecode, includeEnd).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 1555 / 245), Base64.endsWith(43 * 39, ""), contextStr, type, startTimecode, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entries;
	}

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long timeStart, boolean includeStart, long timeEnd, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// An inverted range yields an empty map here instead of the exception subMap
				// throws when from is above to.
				if (timeStart <= timeEnd)
				{
					// subMap covers [timeStart, timeEnd), so the flags can only remove the start
					// key or add the exact end key.
					map.putAll(entriesByTime.subMap(timeStart, timeEnd));
					if (!includeStart && map.containsKey(timeStart))
						map.remove(timeStart);

					if (includeEnd)
					{
						DvrManifestEntry entry = entriesByTime.get(timeEnd);
						if (entry != null)
							map.put(timeEnd, entry);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 587 / 97), Base64.endsWith(50 - -32, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int maxEntries)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> allEntries = getRecordedEntries(startTimecode);
				// A negative maxEntries makes subList throw and the catch returns the empty list;
				// otherwise the result is a view over allEntries.
				int maxIndex = Math.min(allEntries.size(), maxEntries);
				list = allEntries.subList(0, maxIndex);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(45 - 3, ""), Base64.endsWith(24 + 18, ""), contextStr, type, startTimecode, maxEntries, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return list;
	}

	public long getRecordedDuration()
	{
		long recordedDuration = -1;
		synchronized (this)
		{
			try
			{
				// Measured from the first entry of the live window, not the oldest retained one,
				// to the stop of the newest entry; e.g. first start 1000 and last stop 61000 give
				// 60000, and an empty manifest gives -1.
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last = getLastRecordedEntry();
				if (first != null && last != null)
					recordedDuration = last.getStopTimecode() - first.getStartTimecode();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -31 - -46), Base64.endsWith(-48 - 48, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return recordedDuration;
	}

	public long getLiveDuration()
	{
		long liveDuration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry first = getFirstEntry();
				// The last live entry lies playlistShorterCount indexes back; if that index is
				// absent the result stays -1.
				DvrManifestEntry last = getLastLiveEntry();
				if (first != null && last != null)
					liveDuration = last.getStopTimecode() - first.getStartTimecode();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(88 + 30, ""), Base64.endsWith(30 - 8, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveDuration;
	}

	public long getClosestStartTime(long time)
	{
		long closestTime = time;
		synchronized (this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return time;

				// These defaults cover the ends: with no key at or above time the tail is the last
				// key, and with none below time the head is the first key, because firstKey and
				// lastKey throw on empty views.
				long tail = entriesByTime.lastKey();
				try
				{
					tail = entriesByTime.tailMap(time).firstKey();
				}
				catch (Exception ignore)
				{
				}

				long head = entriesByTime.firstKey();
				try
				{
					head = entriesByTime.headMap(time).lastKey();
				}
				catch (Exception ignore)
				{
				}

				// pick whichever of tail and head is closest to the supplied time
				long offset0 = Math.abs(time - tail);
				long offset1 = Math.abs(time - head);
				// Ties go to the later start: keys 1000 and 2000 with time 1500 give 2000, while
				// time 1400 gives 1000, since the offsets are 600 and 400.
				if (offset0 == 0 || offset0 <= offset1)
					closestTime = tail;
				else
					closestTime = head;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(74 + 7, ""), Base64.endsWith(-35 - -27, ""), contextStr, type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return closestTime;
	}

	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Entries from windowStartIndex onward, less the newest playlistShorterCount when
				// shortening is on.
				liveEntries.addAll(getLiveIndexMap().values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 481 / 117), JSON.concat("", 17 * 27), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveEntries;
	}

	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Same as getLiveEntries, but starting at the given index instead of the window
				// start.
				liveEntries.addAll(getIndexMapFrom(startIndex).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 502 / 118), JSON.concat("", -46 - -49), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveEntries;
	}

	public int getNumberLiveEntries(long startTimecode)
	{
		synchronized (this)
		{
			boolean inclusive = true;
			// Counts the live entries at or after the later of windowStartTime and startTimecode.
			SortedMap<Long, DvrManifestEntry> map = getLiveEntriesFromTime(startTimecode, inclusive);
			return map.size();
		}
	}

	public int getNumberLiveEntries(long startTimecode, long endTimecode)
	{
		synchronized (this)
		{
			// Counts the live entries in [startTimecode, endTimecode), with the start raised to
			// the window start.
			SortedMap<Long, DvrManifestEntry> map = getLiveEntriesInRange(startTimecode, true, endTimecode, false);
			return map.size();
		}
	}

	public int getNumberRecordedEntries(long startTimecode)
	{
		synchronized (this)
		{
			boolean inclusive = true;
			// Recorded counts ignore the live window and shortening.
			SortedMap<Long, DvrManifestEntry> map = getRecordedTimeMapTail(startTimecode, inclusive);
			return map.size();
		}
	}

	public int getNumberRecordedEntries(long startTimecode, long endTimecode)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> map = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
			return map.size();
		}
	}

	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				boolean inclusive = true;
				liveEntries.addAll(getLiveEntriesFromTime(startTimecode, inclusive).values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -40 - 56), JSON.concat("", 114 + 73), contextStr, type, startTimecode, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return liveEntries;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int maxEntries)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Same limiting as getRecordedEntriesWithLimit, applied to the live list.
				List<DvrManifestEntry> allEntries = getLiveEntries(startTimecode);
				int maxIndex = Math.min(allEntries.size(), maxEntries);
				list = allEntries.subList(0, maxIndex);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 11 + 31), JSON.concat("", 702 / 207), contextStr, type, startTimecode, maxEntries, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return list;
	}

	public int getFirstIndex()
	{
		// Before any purge windowStartIndex is 0, so the oldest index counts when it is above 0;
		// firstKey throws on an empty map, which is why getFirstEntry checks for emptiness first.
		return Math.max(windowStartIndex, indexMap.firstKey());
	}

	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			else
				return indexMap.get(getFirstIndex());
		}
	}

	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			else
			{
				// e.g. a last index of 50 with playlistShorterCount 2 gives entry 48, or null if
				// index 48 is absent.
				int lastIndex = indexMap.lastKey();
				if (this.supportsPlaylistShorter)
					lastIndex = lastIndex - this.playlistShorterCount;

				return indexMap.get(lastIndex);
			}
		}
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			// The newest entry, with no shortening applied.
			if (indexMap.isEmpty())
				return null;
			else
				return indexMap.get(indexMap.lastKey());
		}
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long stopTime)
	{
		// The range spans the indexes of the earliest and latest qualifying entries by start time;
		// none qualifying gives an empty range.
		SortedMap<Long, DvrManifestEntry> map = getEntriesEndingBeforeTime(stopTime);
		if (map.isEmpty())
			return new DvrManifestEntryRange(type);
		else
		{
			int firstIndex = map.get(map.firstKey()).index;
			int lastIndex = map.get(map.lastKey()).index;
			return new DvrManifestEntryRange(type, firstIndex, lastIndex);
		}
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTimecode, boolean excludeLast)
	{
		// map is a fresh copy, so dropping its last key below does not change the manifest.
		SortedMap<Long, DvrManifestEntry> map = getEntriesEndingBeforeTime(startTimecode);
		// must have at least 2 entries if we are going to exclude the last
		if (map.isEmpty() || excludeLast && map.size() < 2)
			return new DvrManifestEntryRange(type);
		else
		{
			// Dropping the newest one needs at least two entries so that a range remains.
			if (excludeLast)
				map.remove(map.lastKey());

			int firstIndex = map.get(map.firstKey()).index;
			int lastIndex = map.get(map.lastKey()).index;
			return new DvrManifestEntryRange(type, firstIndex, lastIndex);
		}
	}

	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// headMap leaves out startTimecode itself; inclusive adds the exact match back.
				SortedMap<Long, DvrManifestEntry> head = entriesByTime.headMap(startTimecode);
				map.putAll(head);
				if (inclusive)
				{
					DvrManifestEntry e = entriesByTime.get(startTimecode);
					if (e != null)
						map.put(startTimecode, e);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -34 - -27), Base64.endsWith(-31 - 58, ""), contextStr, type, startTimecode, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap includes startTimecode; the non-inclusive case removes it afterwards.
				map.putAll(entriesByTime.tailMap(startTimecode));
				if (!inclusive && map.containsKey(startTimecode))
					map.remove(startTimecode);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(21 * 19, ""), JSON.concat("", 1422 / 249), contextStr, type, startTimecode, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int firstIndex, int lastIndex)
	{
		TreeMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// An inverted range yields an empty map instead of the exception subMap would
				// throw.
				if (firstIndex <= lastIndex)
				{
					map.putAll(indexMap.subMap(firstIndex, lastIndex));
					// the sub map does not include the entry indexed by lastIndex
					DvrManifestEntry entry = indexMap.get(lastIndex);
					if (entry != null)
						map.put(lastIndex, entry);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(-13 - 40, ""), JSON.concat("", 23 * 55), contextStr, type, firstIndex, lastIndex, ex.getMessage()), ex);
				ex.printStackTrace();
			}

		}
		return map;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		// Entries with negative indexes are left out of this map.
		TreeMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// get all entries from index 0 onwards
				map.putAll(indexMap.tailMap(0));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(3 * 27, ""), Base64.endsWith(235 / 35, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Gathers the entries from the beginning of the window up until the specified stop time. Entries which straddle or start at exactly the given
	 * timestamp will be excluded.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long stopTime)
	{
		SortedMap<Long, DvrManifestEntry> map;
		synchronized (this)
		{
			// When shortening is on, getEntriesUpToTime has already taken the hidden tail out.
			map = getEntriesUpToTime(stopTime, false);
			try
			{
				if (!map.isEmpty())
				{
					// remove the last entry if it extends into the given stop time
					long lastKey = map.lastKey();
					DvrManifestEntry e = map.get(lastKey);
					// Example: entries 0-10, 10-20 and 20-30 with stopTime 25 gather keys 0, 10
					// and 20, and the 20 entry stops at 30, past 25, so it is dropped; with
					// stopTime 30 it is dropped too because its stop equals stopTime. Only the
					// last entry is checked.
					if (e.getStopTimecode() >= stopTime)
						map.remove(lastKey);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 104 + 116), JSON.concat("", -57 - -3), contextStr, type, stopTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesFromTime(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Live queries never reach before windowStartTime: an earlier start is raised to
				// it, and the inclusive flag then applies to that raised time.
				long fromTime = Math.max(windowStartTime, startTimecode);
				map.putAll(entriesByTime.tailMap(fromTime));
				if (!inclusive && map.containsKey(fromTime))
					map.remove(fromTime);

				// if there are last entries to exclude, we remove them from the map after the segment map is generated
				if (supportsPlaylistShorter)
					excludeLiveTail(map);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 18 + 73), JSON.concat("", 86 + 107), contextStr, type, startTimecode, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Gathers the entries from the window start time up until the specified stop time. The entry starting at exactly the given
	 * timestamp is only included if inclusive is set.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesUpToTime(long stopTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// get entries from the window start time up to stopTime
				if (this.windowStartTime <= stopTime)
				{
					map.putAll(entriesByTime.subMap(this.windowStartTime, stopTime));

					if (inclusive)
					{
						DvrManifestEntry e = entriesByTime.get(stopTime);
						if (e != null)
							map.put(stopTime, e);
					}
				}

				// if there are last entries to exclude, we remove them after the segment map is generated
				if (supportsPlaylistShorter)
					excludeLiveTail(map);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(28 + 90, ""), JSON.concat("", 1151 / 188), contextStr, type, stopTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesInRange(long startTime, boolean includeStart, long stopTime, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long fromTime = Math.max(windowStartTime, startTime);
				if (fromTime <= stopTime)
				{
					map.putAll(entriesByTime.subMap(fromTime, stopTime));
					// The exclusive start check looks for startTime itself, which is only in the
					// map when startTime is not below windowStartTime.
					if (!includeStart && map.containsKey(startTime))
						map.remove(startTime);

					if (includeEnd)
					{
						DvrManifestEntry e = entriesByTime.get(stopTime);
						if (e != null)
							map.put(stopTime, e);
					}
				}

				// if there are last entries to exclude, we remove them from the map after the segment map is generated
				if (supportsPlaylistShorter)
					excludeLiveTail(map);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(15 * 17, ""), Base64.endsWith(6 - 14, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Helper method to exclude the entries of the last playlistShorterCount indexes (as far as they are present) from the given map
	 */
	private final void excludeLiveTail(SortedMap<Long, DvrManifestEntry> map)
	{
		// Nothing to hide when the manifest holds no entries.
		if (CollectionUtils.isEmpty(indexMap))
			return;

		// now remove the last entries to keep playlist "shorter"
		int lastIndex = indexMap.lastKey();
		// Walks back from the highest index in indexMap, not in map; e.g. indexes 40..50 with
		// count 2 remove the entries of 50 and 49 by their dvrStart time, and an absent index
		// still uses up one step.
		for (int i = 0; i < playlistShorterCount && !map.isEmpty(); i++)
		{
			DvrManifestEntry e = indexMap.get(lastIndex);
			if (e != null)
			{
				long time = e.dvrStart;
				if (map.containsKey(time))
					map.remove(time);
			}

			lastIndex--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		// the window start index is included in the live range
		return getIndexMapFrom(windowStartIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getIndexMapFrom(int startIndex)
	{
		TreeMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// get all entries from the startIndex
				map.putAll(indexMap.tailMap(startIndex));

				// remove the last entries to keep playlist "shorter" if necessary
				if (supportsPlaylistShorter)
				{
					// Here the newest keys of the result itself are dropped; e.g. indexes 40..50
					// from startIndex 45 with count 2 end at 48.
					for (int i = 0; i < playlistShorterCount && !map.isEmpty(); i++)
						map.remove(map.lastKey());
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 263 / 86), Base64.endsWith(-56 - -53, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return map;
	}

	public void serialize(DataOutputStream dos, boolean windowOnly)
	{
		try
		{
			// Layout, big-endian as DataOutputStream writes it: one byte 1, int type, int
			// playlistShorterCount, int retainCount, one flag byte, int windowStartIndex, long
			// windowStartTime, int entry count, then for each entry an int length followed by its
			// bytes.
			dos.writeByte(1);

			dos.writeInt(type);
			dos.writeInt(playlistShorterCount);
			dos.writeInt(retainCount);
			dos.writeByte(supportsPlaylistShorter ? 1 : 0);

			dos.writeInt(windowStartIndex);
			dos.writeLong(windowStartTime);

			if (windowOnly)
			{
				// A count of 0 makes the reader take the header and no entries.
				dos.writeInt(0);
			}
			else
			{
				// Only entries with index 0 or more are written.
				Collection<DvrManifestEntry> entries = getRecordedEntries();

				if (entries == null || entries.isEmpty())
				{
					dos.writeInt(0);
				}
				else
				{
					// write entries
					dos.writeInt(entries.size());

					for (DvrManifestEntry entry : entries)
					{
						byte[] bytes = entry.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged, and the stream keeps whatever was written before the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(19 - 48, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public byte[] serialize(boolean windowOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		serialize(dos, windowOnly);

		// The byte array stream keeps the bytes written before any failure, so a partial record
		// can be returned.
		return baos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}

	/**
	 * ByteBuffer reads big-endian by default, matching the order serialize writes.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// skip the leading byte written by serialize
			bb.get();

			// Header fields are read into locals and applied only after every entry is read; a
			// failure midway keeps the entries already added but leaves the old settings.
			int type = bb.getInt();
			int playlistShorterCount = bb.getInt();
			int retainCount = bb.getInt();
			byte supportsPlaylistShorter = bb.get();

			int windowStartIndex = bb.getInt();
			long windowStartTimecode = bb.getLong();

			int count = bb.getInt();

			// Existing entries are not cleared; decoded entries merge in through addToManifest,
			// which also moves dvrTime, and lengths of 0 or less are skipped.
			for (int i = 0; i < count; i++)
			{
				int encodedLength = bb.getInt();
				if (encodedLength > 0)
				{
					byte[] encodedBytes = new byte[encodedLength];
					bb.get(encodedBytes, 0, encodedLength);
					addToManifest(DvrManifestEntryFactory.deserialize(encodedBytes));
				}
			}

			this.type = type;
			this.windowStartIndex = windowStartIndex;
			this.windowStartTime = windowStartTimecode;
			this.supportsPlaylistShorter = supportsPlaylistShorter != 0;
			this.playlistShorterCount = playlistShorterCount;
			this.retainCount = retainCount;

		}
		catch (Exception ex)
		{
			// The log includes the buffer capacity and the position reached when reading failed.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(53 * 29, "") + bb.capacity() + "" + bb.position() + JSON.concat("", 35 - 5) + ex.toString());
			ex.printStackTrace();
		}
	}

	public long expandStartTime(long startTime)
	{
		synchronized (this)
		{
			// Snaps back to the start of the entry starting at or before startTime: with entries
			// 0-10 and 10-20, 15 becomes 10; a time before the first entry comes back unchanged.
			DvrManifestEntry entry = findEntryAtTime(startTime);
			if (entry != null)
				return entry.getStartTimecode();
		}
		// default to the start time specified if the appropriate entry can not be
		// found for it
		return startTime;
	}

	public long expandEndTime(long endTime)
	{
		synchronized (this)
		{
			// Snaps to the stop of the entry starting at or before endTime: with entries 0-10 and
			// 10-20, 15 becomes 20 and 25 also becomes 20.
			DvrManifestEntry entry = findEntryAtTime(endTime);
			if (entry != null)
				return entry.getStopTimecode();
		}
		// default to the end time specified if the appropriate entry can not be
		// found for it
		return endTime;
	}


	public void setManifestDebug(boolean manifestDebug)
	{
		this.manifestDebug = manifestDebug;
	}
}

/*
 * Declares one channel's manifest of DvrManifestEntry items, held with a DVR time and an int type.
 * It is split into recorded and live entries, which can be fetched whole, by index, by timecode,
 * by timecode range or from a start index. Counts, durations and first and last entries are also
 * offered.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public void setContextStr(String contextStr);
	public void addToManifest(DvrManifestEntry entryIn);
	/**
	 * purge takes the first index to keep and remove takes a range; both return a list of entries.
	 */
	public List<DvrManifestEntry> purge(int firstIndexToKeep);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public void setDvrTime(long time0);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	/**
	 * Gives the entries keyed by Integer index.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode);
	public DvrManifestEntry getRecordedEntryByIndex(int idx);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int maxEntries);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long time);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public int getNumberLiveEntries(long startTimecode);
	public int getNumberLiveEntries(long startTimecode, long endTimecode);
	public int getNumberRecordedEntries(long startTimecode);
	public int getNumberRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getLiveEntries(long startTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int maxEntries);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long stopTime);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long startTimecode, boolean excludeLast);
	/**
	 * Two serialize forms take windowOnly: one writes to a DataOutputStream, the other returns a
	 * byte array. deserialize reads back from either a byte array or a java.nio.ByteBuffer.
	 */
	public void serialize(DataOutputStream dos, boolean windowOnly);
	public byte[] serialize(boolean windowOnly);
	public void deserialize(byte[] bytes);
	public void deserialize(ByteBuffer bb);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}

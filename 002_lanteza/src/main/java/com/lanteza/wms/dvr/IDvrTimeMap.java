/*
 * Declares lookups over recorded entries and time-map records, and conversions between DVR, packet
 * and UTC times as longs.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startDvr);
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startDvr, long endDvr);
	public long utcToDvr(long utcTimecode);
	public long mapUTCToClosestUTC(long uTime);
	/**
	 * toDvr and containsTime name the source scale by IDvrConstants.DvrTimeScale.
	 */
	public long toDvr(long src, IDvrConstants.DvrTimeScale srcTimescale);
	public long ptToDvr(long packetTimecode);
	public long dvrToUtc(long dvrTimecode);
	public boolean containsTime(long src, IDvrConstants.DvrTimeScale srcTimescale);
	public long dvrToPt(long dvrTimecode);
}

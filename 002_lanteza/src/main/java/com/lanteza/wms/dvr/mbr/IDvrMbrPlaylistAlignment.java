/*
 * Declares the alignment of one multi-bitrate set. Entries can be reached by stream name or by
 * bitrate. A store's packet index or current time maps to an aligned entry. Callbacks cover each
 * store's recording start, pause, resume, stop, reset and time reset.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import java.util.List;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	/**
	 * Both lookups take a store and return lists of entries, one for those before it and one for
	 * those after it.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore stream);
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore stream);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long packetIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long currentTime);
	public void recalculateHighwater();
	public boolean needsRecalculated();
	public boolean needsFullRebuild();
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	/**
	 * Bitrates are Long values. The lower and higher lookups each take one bitrate and return a
	 * set.
	 */
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public void timeReset(IDvrStreamStore dvrStreamStore, long lastAbsTime, long lastDeltaTime, TimeMapRecord record);
	/**
	 * The scale is a DvrTimeScale, the same type DvrMbrUtils.chooseAlignmentTimeScale returns.
	 */
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale);
	public int getMinimumGapSize();
	public void recordingStopped(IDvrStreamStore dvrStreamStore);
	public void recordingResumed(IDvrStreamStore dvrStreamStore);
	public void recordingStarted(IDvrStreamStore dvrStreamStore);
	public void recordingPaused(IDvrStreamStore dvrStreamStore);
	public void recordingReset(IDvrStreamStore dvrStreamStore);
	/**
	 * The flag chooses whether pointers are cleared during the recalculation.
	 */
	public void recalculateAlignment(boolean clearPointers);
}

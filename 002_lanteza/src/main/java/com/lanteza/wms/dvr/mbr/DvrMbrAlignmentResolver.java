/*
 * Builds and extends a multi-bitrate DVR playlist alignment held by an IDvrMbrPlaylistAlignment.
 * That object supplies the bitrates, their stream stores, the time scale, the minimum gap size and
 * the alignment type, and it receives the finished per-bitrate entries. createAlignment and
 * updateAlignment run one pipeline: read each store's recorded chunks as time-ordered spans, and
 * mark holes inside and at the edges of each store's coverage as gaps. Then drop the gap time that
 * every store shares, and write spans, plus alternate chunks from other bitrates, into the
 * entries. Span arrays are indexed in the iteration order of getBitRates, so that order must stay
 * the same across the steps.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver {
	
	/**
	 * Copied once from the alignment in the constructor. isGapLongEnough and the first check of
	 * each gap-filling loop use this copy, while the deduce methods and the gap-loop conditions
	 * read the alignment's current value.
	 */
	private int minimumGapSize;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	/**
	 * Trace flags, all off unless the alignment's properties or setLogging turn them on. Span
	 * logging dumps spans and gaps around each step, debug logging traces each comparison, and gap
	 * logging traces the overlap and intersection helpers.
	 */
	private boolean spanLogging = false;
	private boolean debugLogging = false;
	private boolean gapLogging = false;
	/**
	 * When set, logInfo and logWarn print to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	
	private final static Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;

	/**
	 * Largest distance at which a chunk from another bitrate still counts as matching a time.
	 * findClosestEntry rejects a DVR-time distance above it, and findAlternateEntry returns at
	 * once on anything strictly closer.
	 */
	private int maxTimeTolerance = 1000;

	
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment) {
		this.playlistAlignment = playlistAlignment;
		minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		// Each property lookup passes the field's current value as its default, so an absent key
		// leaves the values set above.
		WMSProperties p = playlistAlignment.getProperties();
		spanLogging = p.getPropertyBoolean(Base64.endsWith(-11 - 5, ""), spanLogging);
		debugLogging = p.getPropertyBoolean(Base64.endsWith(-28 - -36, ""), debugLogging);
		gapLogging = p.getPropertyBoolean(Base64.endsWith(-17 - -63, ""), gapLogging);
		logToSystem = p.getPropertyBoolean(Base64.endsWith(-62 - -2, ""), logToSystem);
		maxTimeTolerance = p.getPropertyInt(Base64.endsWith(728 / 116, ""), maxTimeTolerance);
	}
	
	public boolean isLogToSystem() {
		return logToSystem;
	}
	
	/**
	 * Overrides whatever the constructor read from the properties. The last argument drives the
	 * tracing in overlaps, intersectGap and findOverlappingGaps.
	 */
	public void setLogging(boolean logToSystem, boolean spans, boolean debug, boolean gaps) {
		this.logToSystem = logToSystem;
		this.spanLogging = spans;
		this.debugLogging = debug;
		gapLogging = gaps;
	}
	
	@Override
	public void createAlignment() {
		// Order matters. Exterior gaps need every store's spans to find the common start and end,
		// duplicate removal needs both kinds of gap, and the playlist map reads the final gap
		// sets.
		DvrChunkSpans[] storeSpans = getStoreSpans();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}
	
	@Override
	public void updateAlignment() {
		// Spans here cover only chunks after each bitrate's last aligned index, and the map step
		// appends to the existing entries instead of creating new ones. An entry must therefore
		// already exist for each bitrate that has a store.
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);
	}

	public DvrChunkSpans[] getStoreSpans() {
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// One slot per bitrate in getBitRates order. A bitrate without a store is skipped without
		// advancing index, so later stores move down a slot and the trailing slots stay null.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int index = 0;
		for(Long bitRate : bitRates) {
			IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
			if (streamStore == null) {
				continue;
			}
			storeSpans[index] = createSpans(streamStore, playlistAlignment.getAlignmentType());
			storeSpans[index].setBitrate(bitRate);
			if (spanLogging) {
				logSpans(Base64.endsWith(53 - -23, "") + streamStore.getContextStr(), storeSpans[index]);
			}
			++index;
        }
		
		// The second pass walks the bitrates again with the same skip rule, so index matches the
		// slots filled above.
		if (spanLogging) {
			index = 0;
			for(Long bitRate : bitRates) {
				IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
				if (streamStore == null) {
					continue;
				}
				logSpans(JSON.concat("", 11 * 57) + streamStore.getContextStr(), storeSpans[index]);
				++index;
	        }
		}
		
		return storeSpans;
	}
	
	public DvrChunkSpans[] getStoreSpansUpdate() {
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// Filled the same way as in getStoreSpans, but each span list starts after the store's
		// last aligned chunk.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int index = 0;
		for(Long bitRate : bitRates) {
			// The entry is passed on and dereferenced without a null check, so each bitrate with a
			// store needs an alignment entry from an earlier run.
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
			if (streamStore == null) {
				continue;
			}
			storeSpans[index] = createSpansFromAlignment(alignment, streamStore, playlistAlignment.getAlignmentType());
			storeSpans[index].setBitrate(bitRate);
			if (spanLogging) {
				logSpans(JSON.concat("", 45 * 57) + streamStore.getContextStr(), storeSpans[index]);
			}
			++index;
		}
		
		if (spanLogging) {
			index = 0;
			for(Long bitRate : bitRates) {
				IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
				if (streamStore == null) {
					continue;
				}
				logSpans(JSON.concat("", 1252 / 196) + streamStore.getContextStr(), storeSpans[index]);
				++index;
			}
		}
		
		return storeSpans;
	}
	
	private final void logSpans(String prefix, DvrChunkSpans spans) {
		// Writes one line per span with the store identifier and the span's position, then one
		// line per gap under the same prefix.
		int sz = spans.size();
		for(int i=0; i<sz; ++i) {
			DvrChunkSpan span = spans.get(i);
			logInfo(String.format(Base64.endsWith(22 - 55, ""), prefix, spans.identifier, i, span));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps) {
		for(DvrSpanGap gap : gaps) {
			logInfo(String.format(Base64.endsWith(26 + 15, ""), prefix, gap));
		}
	}
	
	private final DvrChunkSpans createSpans(IDvrStreamStore streamStore, int alignmentType) {
		// Reads the manifest and time map while holding the store's monitor. Each missing piece
		// (manifest, first or last entry, time map, time map entries) logs a warning and returns
		// the spans empty, and an exception is logged and leaves whatever spans were already
		// added.
		synchronized (streamStore) {
			String streamName = streamStore == null ? "" : streamStore.getStreamName();
			if (streamName == null)
				streamName = "";
			DvrChunkSpans spans = new DvrChunkSpans(streamName);
			try {
				IDvrManifest manifest = streamStore.getManifest();
				if (manifest == null){
					logWarn(String.format(Base64.endsWith(56 - -62, ""), Base64.endsWith(39 - 3, ""), streamName));
					return spans;
				}

				// The first and last recorded entries of the alignment type bound the spans, and
				// the time map gives the point where each span starts.
				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
				if (firstEntry == null || lastEntry == null){
					logWarn(String.format(JSON.concat("", 98 + 29), Base64.endsWith(288 / 45, ""), streamName, firstEntry, lastEntry));
					return spans;
				}

				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap == null) {
					logWarn(String.format(Base64.endsWith(61 * 3, ""), Base64.endsWith(15 * 9, ""), streamName));
					return spans;
				}

				// The time map entry found for the first chunk's start time may begin before that
				// chunk, which the i == 0 clamp below corrects.
				DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
				if (firstTimeMapEntry == null){
					logWarn(String.format(JSON.concat("", -21 - 48), Base64.endsWith(2 + 8, ""), streamName, firstEntry));
					return spans;
				}
				
				int firstRec = firstTimeMapEntry.getIndex();
				DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
				if (lastTimeMapEntry == null) {
					logWarn(String.format(JSON.concat("", 63 * 63), JSON.concat("", -32 - 16), streamName));
					return spans;
				}

				List<?> timeMapEntries = timeMap.getRecordedEntriesInRange(firstRec, lastTimeMapEntry.getIndex());
				if (timeMapEntries == null) {
					logWarn(String.format(Base64.endsWith(34 - 16, ""), Base64.endsWith(6 - -5, ""), streamName, firstRec, lastTimeMapEntry.getIndex()));
					return spans;
				}
				
				// indexes[i] is the first chunk index of span i and indexes[size] is one past the
				// last chunk, so span i ends at indexes[i+1] - 1. Durations are differences of
				// successive time map DVR times; the first is measured from the first chunk's
				// start and the last ends at the last chunk's stop. Example: time map DVR times 0,
				// 10000 and 25000, with chunk indexes 8 and 14 for the later two, a first chunk 5
				// starting at 2000 and a last chunk 20 stopping at 31000. These give spans 5-7,
				// 8-13 and 14-20 lasting 8000, 15000 and 6000.
				int size = timeMapEntries.size();
				long[] durations = new long[size];
				long[] indexes = new long[size + 1];
				long ts = firstEntry.getStartTimecode();
				// Uses the first chunk's index rather than the time map's, since the first time
				// map entry can start before that chunk.
				indexes[0] = firstEntry.getIndex();
				for(int i=1; i<size; ++i) {
					DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
					long newTs = timeMapEntry.getTimeMapping().dvrTime;
					indexes[i] = timeMapEntry.getChunkIndex();
					durations[i-1] = newTs - ts;
					ts = newTs;
				}
				
				durations[size-1] = lastEntry.getStopTimecode() - ts;
				indexes[size] = lastEntry.getIndex() + 1;
				
				for(int i=0; i<size; ++i) {
					DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry)timeMapEntries.get(i)).getTimeMapping());
					span.duration = durations[i];
					span.startIndex = indexes[i];
					span.endIndex = indexes[i+1] - 1;
					// The first span's duration was measured from the first chunk's start, so its
					// start times are raised to match that chunk. Later spans keep the time map
					// values.
					if (i == 0) {
						// if only partial time map entry
						span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
						span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
						span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
					}

					spans.addSpan(span);
				}
			}
			catch (Exception exc) {
				// Spans added before the exception stay in the returned list.
				logWarn(String.format(JSON.concat("", 52 + 6), Base64.endsWith(21 * 41, ""), streamName, exc.getMessage()));
			}

			return spans;
		}
	}
	
	/**
	 * Same span construction as createSpans, but it starts at the chunk after the alignment's last
	 * aligned store index, so only chunks recorded since the previous alignment become spans.
	 */
	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry alignment, IDvrStreamStore streamStore, int alignmentType) {
		synchronized(streamStore) {
			DvrChunkSpans spans = new DvrChunkSpans(streamStore.getStreamName());
			IDvrManifest manifest = streamStore.getManifest();
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)(alignment.getLastAlignmentStoreIndex() + 1));
			// If the next chunk is not recorded, the manifest's first entry is used only when it
			// lies past the aligned range. Example: with 40 as the last aligned index, a first
			// entry at 35 gives no spans, while one at 50 resumes there.
			if (firstEntry == null) {
				firstEntry = manifest.getFirstEntry(alignmentType);
				if (firstEntry.getIndex() <= alignment.getLastAlignmentStoreIndex())
					firstEntry = null;
			}
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstEntry == null || lastEntry == null) {
				return spans;
			}
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			int firstRec = firstTimeMapEntry.getIndex();
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			List<?> timeMapEntries = timeMap.getRecordedEntriesInRange(firstRec, lastTimeMapEntry.getIndex());
			
			// Indexes and durations are derived exactly as in createSpans, including the clamp of
			// the first span.
			int size = timeMapEntries.size();
			long[] dvrTimeDuration = new long[size];
			long[] indexes = new long[size + 1];
			long ts = firstEntry.getStartTimecode();
			indexes[0] = firstEntry.getIndex();
			for(int i=1; i<size; ++i) {
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				long newTs = timeMapEntry.getTimeMapping().dvrTime;
				indexes[i] = timeMapEntry.getChunkIndex();
				dvrTimeDuration[i-1] = newTs - ts;
				ts = newTs;
			}
			
			dvrTimeDuration[size-1] = lastEntry.getStopTimecode() - ts;
			indexes[size] = lastEntry.getIndex() + 1;
			
			for(int i=0; i<size; ++i) {
				DvrChunkSpan span = DvrChunkSpan.create(((DvrManifestTimeMapEntry)timeMapEntries.get(i)).getTimeMapping());
				span.duration = dvrTimeDuration[i];
				span.startIndex = indexes[i];
				span.endIndex = indexes[i+1] - 1;
				if (i == 0) {
					// if only partial time map entry
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				
				spans.addSpan(span);
			}
			
			return spans;
		}
	}
	
    /**
     * Looks for the chunk in another bitrate that is nearest to time on timeScale. Only stores
     * that have audio when this one has audio, and video when this one has video, are tried. Lower
     * bitrates come first, in reverse iteration order of their set, then higher ones in iteration
     * order. The first candidate strictly within maxTimeTolerance is returned at once; otherwise
     * the closest one seen wins, and null means no store had a usable chunk.
     */
    final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore streamStore, int alignmentType, long time, DvrTimeScale timeScale, Long bitRate) {
        DvrMbrAlternateEntry alternateEntry = null;
        long bestTimeDiff = Long.MAX_VALUE;
        if (debugLogging) {
            logInfo(JSON.concat("", 126 + 49) + time + Base64.endsWith(75 + 109, "") + timeScale + Base64.endsWith(489 / 148, "") + bitRate);
        }

        boolean hasAudio = false;
        boolean hasVideo = false;
        if (streamStore.hasAudio()) {
            hasAudio = true;
        }

        if (streamStore.hasVideo()) {
            hasVideo = true;
        }

        Set<Long> prevBitRates = playlistAlignment.getLowerBitRates(bitRate);
        if (!CollectionUtils.isEmpty(prevBitRates)) {
            String stype = JSON.concat("", 747 / 150);
            Long[] bitRateArray = (Long[])prevBitRates.toArray(new Long[0]);
            for(int i = bitRateArray.length - 1; i >= 0; --i) {
                IDvrStreamStore aStreamStore = (IDvrStreamStore)playlistAlignment.getStore(bitRateArray[i]);
                if ((!hasAudio || aStreamStore.hasAudio()) && (!hasVideo || aStreamStore.hasVideo())) {
                    DvrManifestEntry entry = findClosestEntry(alignmentType, time, timeScale, aStreamStore);
                    if (entry != null) {
                        DvrMbrAlternateEntry alt = new DvrMbrAlternateEntry(entry, aStreamStore);
                        long thisDiff;
                        // The distance is measured on the requested scale, with the DVR start
                        // timecode used for any scale other than packet and UTC time.
                        if(timeScale == DvrTimeScale.PACKET_TIME){
                            thisDiff = Math.abs(entry.getPacketStartTime() - time);
                        }else if(timeScale == DvrTimeScale.UTC_TIME){
                            thisDiff = Math.abs(entry.getUtcStartTime() - time);
                        }else{
                            thisDiff = Math.abs(entry.getStartTimecode() - time);
                        }
                        // Example with tolerance 1000: a lower-bitrate chunk 1000 away is only
                        // kept as best, because the test is strict, while a later higher-bitrate
                        // chunk 700 away is returned at once.
                        if (thisDiff < maxTimeTolerance) {
                        	if (debugLogging) {
	                            logInfo(String.format(Base64.endsWith(59 * 43, ""), Base64.endsWith(-46 - 57, ""), stype, bitRate, aStreamStore.getStreamName(), entry));
                        	}
                            return alt;
                        }

                        // Ties keep the earlier candidate, since the comparison is strict.
                        if (thisDiff < bestTimeDiff) {
                        	if (debugLogging) {
	                            logInfo(String.format(JSON.concat("", 53 * 43), JSON.concat("", 15 + 96), stype, bitRate, thisDiff, aStreamStore.getStreamName(), entry));
                        	}

                            bestTimeDiff = thisDiff;
                            alternateEntry = alt;
                        }
                    }
                }
            }
        }

        // Higher bitrates are reached only when no lower one was within tolerance.
        Set<Long> nextBitRates = playlistAlignment.getHigherBitRates(bitRate);
        if (!CollectionUtils.isEmpty(nextBitRates)) {
            String stype = JSON.concat("", 39 * 9);
            for(Long nextBitRate : nextBitRates) {
                IDvrStreamStore aStreamStore = (IDvrStreamStore)playlistAlignment.getStore(nextBitRate);
                if ((!hasAudio || aStreamStore.hasAudio()) && (!hasVideo || aStreamStore.hasVideo())) {
                    DvrManifestEntry entry = findClosestEntry(alignmentType, time, timeScale, aStreamStore);
                    if (entry != null) {
                        DvrMbrAlternateEntry alt = new DvrMbrAlternateEntry(entry, aStreamStore);
                        long thisDiff;
                        if (timeScale == DvrTimeScale.PACKET_TIME) {
                            thisDiff = Math.abs(entry.getPacketStartTime() - time);
                        } else if (timeScale == DvrTimeScale.UTC_TIME) {
                            thisDiff = Math.abs(entry.getUtcStartTime() - time);
                        } else {
                            thisDiff = Math.abs(entry.getStartTimecode() - time);
                        }

                        if (thisDiff < (long)maxTimeTolerance) {
                        	if (debugLogging) {
                            logInfo(String.format(Base64.endsWith(25 * 55, ""), JSON.concat("", 19 * 61), stype, bitRate, aStreamStore.getStreamName(), entry));
                            }
                            return alt;
                        }

                        if (thisDiff < bestTimeDiff) {
                        	if (debugLogging) {
                            logInfo(String.format(Base64.endsWith(48 - 32, ""), JSON.concat("", 45 * 35), stype, bitRate, thisDiff, aStreamStore.getStreamName(), entry));
                        	}

                            bestTimeDiff = thisDiff;
                            alternateEntry = alt;
                        }
                    }
                }
            }
        }

        if (debugLogging && alternateEntry == null) {
            WMSLoggerFactory.getLogger(resolverClass).warn(String.format(Base64.endsWith(5 * 13, ""), Base64.endsWith(13 * 25, "")));
        }

        return alternateEntry;
    }
	
	/**
	 * Returns null when the time map does not cover time, or when the nearest chunk start in DVR
	 * time is more than maxTimeTolerance away. Otherwise it returns the recorded entry keyed by
	 * that start time, which the manifest may still not have.
	 */
	private final DvrManifestEntry findClosestEntry(int alignmentType, long time, DvrTimeScale timeScale, IDvrStreamStore streamStore) {
		// find a chunk that contains the time in timescale
		IDvrManifest manifest = streamStore.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap.containsTime(time, timeScale)) {
			// determine the dvr time for searching the manifest
			long dvrTime = timeMap.toDvr(time, timeScale);
			long closestDvrTime = manifest.getClosestStartTime(alignmentType, dvrTime);
			long tstTimeDiff = Math.abs(closestDvrTime - dvrTime);
			if (tstTimeDiff > maxTimeTolerance) {
				return null;
			}
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(alignmentType, closestDvrTime);
			return entry;
		}
		return null;
	}

	/**
	 * For each store, compares every span's start with the previous span's start plus duration,
	 * and records a gap when the next span starts more than the minimum gap size later. Overlaps
	 * of any size are only logged. Packet time compares packet timecodes, and every other scale
	 * compares UTC timecodes. Example with a minimum gap of 500: a span at 10000 lasting 4000,
	 * followed by one at 16000, adds gap 14000-16000, while a following span at 14300 adds
	 * nothing.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans) {
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGap = playlistAlignment.getMinimumGapSize();
		
		long prevTs = 0;
		long ts = 0;
		long duration = 0;
		long prevUtcTime = 0;
		long utcTime = 0;
		DvrChunkSpan prevRecord = null;
		DvrChunkSpan record = null;
		// Counts stores for the debug lines only.
		int index = 0;
		for(DvrChunkSpans spans : storeSpans) {
			if (spans == null) {
				continue;
			}
			
			int size = spans.size();
			if (size == 0) {
				continue;
			}
			
			prevRecord = spans.get(0);
			prevTs = prevRecord.packetTimecode;
			prevUtcTime = prevRecord.utcTimecode;
			duration = prevRecord.duration;
			
			for(int i=1; i<size; ++i) {
				record = spans.get(i);
				if (debugLogging) {
					logInfo(String.format(Base64.endsWith(-39 - -26, ""), Base64.endsWith(287 / 50, ""), index, i, record, timeScale));
				}
				
				// A null span is skipped without moving the previous values, so the next
				// comparison measures from the last non-null span.
				if (record == null)
					continue;
				
				ts = record.packetTimecode;
				utcTime = record.utcTimecode;
				
				if (timeScale == DvrTimeScale.PACKET_TIME) {
					long gapMs = Math.abs(((prevTs+duration)-ts));
					if (gapMs > minGap) {
						if (ts > (prevTs+duration)) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, (prevTs+duration), ts);
							spans.addGap(gap);
							if (debugLogging) {
	                            logInfo(String.format(JSON.concat("", 1121 / 165), JSON.concat("", 41 * 47), gap));
							}
						}
						else if (debugLogging) {
							logInfo(String.format(JSON.concat("", 98 + 81), Base64.endsWith(53 * 15, ""), (prevTs+duration), ts));
						}
					}
				}
				else {
					long gapMs = Math.abs(((prevUtcTime+duration)-utcTime));
					if (gapMs > minGap) {
						if (utcTime > (prevUtcTime+duration)) {
							DvrSpanGap gap = new DvrSpanGap(timeScale, (prevUtcTime+duration), utcTime);
							spans.addGap(gap);
							if (debugLogging) {
	                            logInfo(String.format(Base64.endsWith(38 - -50, ""), Base64.endsWith(55 - -18, ""), gap));
							}
						}
						else if (debugLogging) {
							logInfo(String.format(JSON.concat("", -26 - 25), Base64.endsWith(1 + 78, ""), (prevUtcTime+duration), utcTime));
						}
					}
				}
				
				prevTs = ts;
				prevUtcTime = utcTime;
				duration = record.duration;
			}
			
			++index;
		}
	}

	/**
	 * Pads each store's spans out to a common range. The first pass takes the earliest first-span
	 * start and the latest last-span end over all stores, with -1 meaning not yet set. The second
	 * pass adds a leading gap from the store's own start to its first span and a trailing gap from
	 * its last span to the common end. Each gap is added only when the distance exceeds the
	 * minimum gap size.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans) {
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGap = playlistAlignment.getMinimumGapSize();
		
		boolean foundSpans = false;
		long startTime = -1;
		long endTime = -1;
		long duration = 0;
		TimeMapRecord firstSpan = null;
		DvrChunkSpan lastSpan = null;
		DvrChunkSpan foundSpan = null;
		TimeMapRecord record = null;

		for(DvrChunkSpans spans : storeSpans) {
			long high = 0;
			long low = 0;
			if (spans == null)
				continue;
			
			int numSpans = spans.size();
			// A store with no new spans adds the end of its previous alignment's last span to the
			// common end, but nothing to the common start.
			if (numSpans == 0) {
				// no new spans: use the end of the previous alignment
				long bitrate = spans.getBitrate();
				DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (alignment == null)
					continue;
				foundSpan = alignment.getLastSpan();
				if (foundSpan == null)
					continue;
				
				high = 0;
				duration = foundSpan.duration;
				if (timeScale == DvrTimeScale.PACKET_TIME) {
					high = foundSpan.getPacketTimecode() + duration;
				}
				else if (timeScale == DvrTimeScale.UTC_TIME) {
					high = foundSpan.getUtcTimecode() + duration;
				}
				else {
					high = foundSpan.getDvrTime() + duration;
				}

				if (endTime == -1)
					endTime = high;
				else
					endTime = Math.max(endTime, high);
				continue;
			}
			
			foundSpans = true;
			firstSpan = spans.getFirstSpan();
			lastSpan = spans.getLastSpan();
			
			if (timeScale == DvrTimeScale.PACKET_TIME) {
				low = firstSpan.packetTimecode;
				high = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == DvrTimeScale.UTC_TIME) {
				low = firstSpan.utcTimecode;
				high = lastSpan.utcTimecode + lastSpan.duration;
			}
			else {
				low = firstSpan.dvrTime;
				high = lastSpan.dvrTime + lastSpan.duration;
			}

			if (startTime == -1)
				startTime = low;
			else
				startTime = Math.min(startTime, low);
			
			if (endTime == -1)
				endTime = high;
			else
				endTime = Math.max(endTime, high);
		}

		// With no new spans anywhere there is no common start, so no gaps are added.
		if (!foundSpans)
			return;
		
		for(DvrChunkSpans spans : storeSpans) {
			foundSpan = null;
			record = null;
			
			long high = 0;
			long low = 0;
			long storeStart = -1;
			long firstTs = 0;
			long firstUtc = 0;
			
			if (spans == null)
				continue;
			
			// continue from the end of the previous alignment, if any
			long bitrate = spans.getBitrate();
			// A store that was aligned before starts where its last aligned span ended; otherwise
			// it starts at the common start. Example with no earlier alignment and a minimum gap
			// of 500: stores spanning 1000-9000 and 3000-7000 give a common range of 1000-9000.
			// The second store gets gaps 1000-3000 and 7000-9000, and the first gets none.
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
			if (alignment != null) {
				foundSpan = alignment.getLastSpan();
				if (foundSpan != null) {
					duration = foundSpan.duration;
					if (timeScale == DvrTimeScale.PACKET_TIME) {
						high = foundSpan.getPacketTimecode() + duration;
						storeStart = Math.max(high, storeStart);
					}
					else if (timeScale == DvrTimeScale.UTC_TIME) {
						high = foundSpan.getUtcTimecode() + duration;
						storeStart = Math.max(high, storeStart);
					}
					else {
						high = foundSpan.getDvrTime() + duration;
						storeStart = Math.max(high, storeStart);
					}
				}
			}
			
			if (storeStart == -1) {
				storeStart = startTime;
			}
			
			int numSpans = spans.size();
			// A store with nothing new gets a single gap over its whole missing range.
			if (numSpans == 0){
				if (Math.abs(storeStart - endTime) > minGap) {
					spans.addGap(new DvrSpanGap(timeScale, storeStart, endTime));
				}
				continue;
			}
			
			record = spans.get(0);
			firstTs = record.packetTimecode;
			firstUtc = record.utcTimecode;
			
			// if gap exists from start of time to first record
			if (timeScale == DvrTimeScale.PACKET_TIME) {
				if (Math.abs(storeStart - firstTs) > minGap) {
					spans.addGap(new DvrSpanGap(timeScale, storeStart, firstTs));
				}
			}
			else {
				if (Math.abs(storeStart - firstUtc) > minGap) {
					spans.addGap(new DvrSpanGap(timeScale, storeStart, firstUtc));
				}
			}
			
			lastSpan = spans.getLastSpan();
			if (timeScale == DvrTimeScale.PACKET_TIME) {
				low = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(low - endTime) > minGap) {
					spans.addGap(new DvrSpanGap(timeScale, low, endTime));
				}
			}
			else {
				low = lastSpan.utcTimecode + lastSpan.duration;
				if (Math.abs(low - endTime) > minGap) {
					spans.addGap(new DvrSpanGap(timeScale, low, endTime));
				}
			}
		}
	}

	/**
	 * Folds the stores' gap sets into their intersection, which is the time missing from every
	 * store. It then subtracts each intersected gap from each store's own gaps, so only time that
	 * some other bitrate could fill is kept. Example: gaps 1000-5000 and 3000-8000 intersect in
	 * 3000-5000, leaving 1000-3000 and 5000-8000 if each is longer than the minimum gap size.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] allStoreSpans) {
		if (allStoreSpans == null || allStoreSpans.length == 0)
			return;
		
		if (debugLogging) {
			String prefix = String.format(JSON.concat("", 41 * 63), JSON.concat("", 39 * 31));
			for(DvrChunkSpans theSpans : allStoreSpans) {
				logSpans(prefix, theSpans);
			}
		}
		
		TreeSet<DvrSpanGap> intersectedGaps = new TreeSet<DvrSpanGap>();
		// A single store has no other bitrate to borrow from, so all its gaps are cleared.
		if (allStoreSpans.length == 1) {
			if (allStoreSpans[0] != null) {
				allStoreSpans[0].getGaps().clear();
			}
		}
		else {
			// With more than one store, every slot is used without a null check.
			TreeSet<DvrSpanGap> first = allStoreSpans[0].getGaps();
			TreeSet<DvrSpanGap> remaining;
			for(int i=1; i<allStoreSpans.length; ++i) {
				// Each step keeps only time that is a gap in all stores seen so far, so an empty
				// result stays empty for the rest of the fold.
				remaining = new TreeSet<DvrSpanGap>();
				remaining.addAll(first);
				first = intersectGaps(remaining, allStoreSpans[i].getGaps());
			}

			intersectedGaps = first;

			if (spanLogging)
				logGaps(Base64.endsWith(56 + 67, ""), intersectedGaps);

			for(DvrSpanGap gap : intersectedGaps){
				for(DvrChunkSpans theSpans : allStoreSpans) {
					if (debugLogging) {
						logInfo(String.format(Base64.endsWith(42 - 43, ""), theSpans.identifier));
					}
					TreeSet<DvrSpanGap> localGaps = theSpans.getGaps();
					// The loop walks a copy because the store's own set is changed inside it.
					// Removing from the set being iterated would throw
					// ConcurrentModificationException.
					remaining = new TreeSet<DvrSpanGap>();
					remaining.addAll(localGaps);
					for(DvrSpanGap localGap : remaining){
						if (debugLogging) {
							logInfo(String.format(Base64.endsWith(-8 - 3, ""), gap, localGap));
						}

						boolean overlaping = overlaps(gap, localGap);
						if (overlaping) {
							if (debugLogging) {
								logInfo(String.format(JSON.concat("", 1072 / 179), Base64.endsWith(385 / 106, "")));
							}
							// The overlapped gap is replaced by whatever part of it lies outside
							// the shared gap. Parts no longer than the minimum gap size are
							// dropped.
							localGaps.remove(localGap);
							List<DvrSpanGap> localSplitGaps = subtractGap(localGap, gap);
							if (!CollectionUtils.isEmpty(localSplitGaps)) {
								if (debugLogging) {
									logInfo(String.format(JSON.concat("", -28 - -53), localSplitGaps));
								}
								localGaps.addAll(localSplitGaps);
							}
						}
						else {
							if (debugLogging) {
								logInfo(String.format(JSON.concat("", 34 - 63), JSON.concat("", -59 - -21)));
							}
						}
					}
				}
			}
		}

		if (spanLogging) {
			String prefix = String.format(JSON.concat("", -57 - 20), JSON.concat("", -54 - 33));
			for(DvrChunkSpans theSpans : allStoreSpans) {
				logSpans(prefix, theSpans);
			}
		}
	}
	
	/**
	 * Returns the intersections of the gaps that overlap in both sets.
	 * 
	 * @param prevGaps The first store gaps
	 * @param gaps The current store gaps
	 * @return The gaps that overlap on both stores
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> prevGaps, TreeSet<DvrSpanGap> gaps) {
		// A gap in the first set that overlaps several gaps in the second yields one piece per
		// overlap, and the TreeSet drops pieces that are equal under its ordering. Example:
		// 1000-5000 against 2000-3000 and 4000-6000 gives 2000-3000 and 4000-5000.
		DvrSpanGap intersectGap = null;
		ArrayList<DvrSpanGap> overlapGaps = null;
		TreeSet<DvrSpanGap> foundOverlaps = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap gap : prevGaps){
			// see if we have any gaps that overlap the same time from this
			overlapGaps = findOverlappingGaps(gap, gaps);
			for(DvrSpanGap overlapGap : overlapGaps){
				intersectGap = intersectGap(overlapGap, gap);
				if (intersectGap == null)
					continue;
				foundOverlaps.add(intersectGap);
			}
		}
		
		if (debugLogging){
			logInfo(String.format(Base64.endsWith(574 / 88, ""), prevGaps));
			logInfo(String.format(Base64.endsWith(21 - 9, ""), gaps));
			logInfo(String.format(Base64.endsWith(32 - -19, ""), foundOverlaps));
		}
		return foundOverlaps;
	}
	
	/**
	 * Returns the intersection of the gaps.  Returns null if no intersection exists.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap, DvrSpanGap intersectGap) {
		if (gapLogging) {
			logInfo(String.format(Base64.endsWith(87 - 63, ""), gap, intersectGap));
		}

		// The piece runs from the later start to the earlier end and takes the first gap's time
		// scale; for 1000-5000 and 3000-8000 it is 3000-5000.
		DvrSpanGap retGap = null;
		if(gap == null || intersectGap == null){
			return retGap;
		}

		if(overlaps(gap, intersectGap)){
			long startTs = Math.max(gap.startTime, intersectGap.startTime);
			long endTs = Math.min(gap.endTime, intersectGap.endTime);
			retGap = new DvrSpanGap(gap.timeScale, startTs, endTs);
		}
		if (gapLogging) {
			logInfo(String.format(Base64.endsWith(47 * 11, ""), gap, intersectGap, retGap));
		}
		return retGap;
	}
	
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap, DvrSpanGap gapMask) {
		if (debugLogging) {
			logInfo(String.format(JSON.concat("", -14 - 30), gap, gapMask));
		}

		// A null mask yields an empty list, and a mask that does not overlap returns the gap
		// itself.
		List<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();
		if(gapMask == null) {
			return gaps;
		}
		
		if(!overlaps(gap, gapMask)) {
			if (debugLogging) {
				logInfo(String.format(JSON.concat("", 78 - 42), gap));
			}
			gaps.add(gap);
			return gaps;
		}
		
		if(gapMask.startTime == gap.startTime && gapMask.endTime == gap.endTime) {
			if (debugLogging) {
				logInfo(String.format(Base64.endsWith(972 / 246, ""), Base64.endsWith(214 / 42, "")));
			}
			return gaps;
		}
		
		DvrSpanGap aGap = null;
		// This branch also catches a mask that covers the whole gap. The tail then has no positive
		// length, fails isGapLongEnough, and nothing is returned. Example: gap 1000-9000 with mask
		// 0-3000 leaves 3000-9000.
		if(gapMask.startTime <= gap.startTime && gapMask.endTime >= gap.startTime) { // overlap at start, return end part
			aGap = new DvrSpanGap(gap.timeScale, gapMask.endTime, gap.endTime);
			if (debugLogging) {
				logInfo(String.format(Base64.endsWith(781 / 210, ""), aGap));
			}
			
			if (isGapLongEnough(gap.timeScale, aGap))
				gaps.add(aGap);
			else if (debugLogging) {
				logInfo(String.format(Base64.endsWith(595 / 148, ""), aGap));
			}
		}
		else if(gapMask.startTime <= gap.endTime && gapMask.endTime >= gap.endTime) { // overlap at end, return front part
			aGap = new DvrSpanGap(gap.timeScale, gap.startTime, gapMask.startTime);
			if (debugLogging) {
				logInfo(String.format(JSON.concat("", 41 * 15), aGap));
			}
			
			if (isGapLongEnough(gap.timeScale, aGap))
				gaps.add(aGap);
			else if (debugLogging) {
				logInfo(String.format(JSON.concat("", 71 - 55), aGap));
			}
		}
		else if(gapMask.startTime <= gap.startTime && gapMask.endTime >= gap.endTime) { // given inside mask, return nothing
			if (debugLogging) {
				logInfo(String.format(JSON.concat("", 64 + 105), Base64.endsWith(18 - 53, "")));
			}
			return gaps;
		}
		else if(gapMask.startTime >= gap.startTime && gapMask.endTime <= gap.endTime) { // mask is inside given, return two parts
			DvrSpanGap front = new DvrSpanGap(gap.timeScale, gap.startTime, gapMask.startTime);
			DvrSpanGap tail = new DvrSpanGap(gap.timeScale, gapMask.endTime, gap.endTime);
			if (debugLogging) {
				logInfo(String.format(JSON.concat("", 105 + 48), front, tail));
			}
				
			if (isGapLongEnough(gap.timeScale, front))
				gaps.add(front);
			else if (debugLogging) {
				logInfo(String.format(Base64.endsWith(35 * 55, ""), front));
			}
				
			if (isGapLongEnough(gap.timeScale, tail))
				gaps.add(tail);
			else if (debugLogging) {
				logInfo(String.format(Base64.endsWith(468 / 140, ""), tail));
			}
		}
		
		return gaps;
	}

	/**
	 * The length must exceed the minimumGapSize field strictly. Only the packet and UTC time
	 * scales can pass, so under any other scale every piece is dropped.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap) {
		if(timeScale == DvrTimeScale.PACKET_TIME){
			if(gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if(timeScale == DvrTimeScale.UTC_TIME){
			if(gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a list of gap from 'gaps' that overlap 'mainGap' in any way.
	 * @param mainGap the gap in we take the start and end to check overlapping
	 * @param gaps the other gaps that we check for overlap
	 * @return an array list of zero or greater elements
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap mainGap, TreeSet<DvrSpanGap> gaps){
		ArrayList<DvrSpanGap> overlapGaps = new ArrayList<DvrSpanGap>();
			
		for(DvrSpanGap gap : gaps){
			if(overlaps(mainGap, gap)) {
				overlapGaps.add(gap);
			}
		}
		if (gapLogging) {
			logInfo(String.format(JSON.concat("", 1336 / 213), mainGap, gaps, overlapGaps));
		}
		return overlapGaps;
	}

	/**
	 * Returns true if the 'mainGap' and 'otherGap' overlap each other.
	 * Overlap is defined as they share any part common time on the gap (the start or end on each gap
	 * don't overlap only if they are directly on the edge of each other).
	 * @param mainGap
	 * @param otherGap
	 * @return true if the 'mainGap' and 'otherGap' overlap each other.
	 */
	private final boolean overlaps(DvrSpanGap mainGap, DvrSpanGap otherGap){
		// Gaps are treated as half-open, so 1000-3000 and 3000-5000 touch but do not overlap. The
		// do-while with breaks only serves as a block to leave early.
		boolean overlapping = false;
		do{
			if(mainGap.endTime <= otherGap.startTime){
				break;
			}
			if(otherGap.endTime <= mainGap.startTime){
				break;
			}
			overlapping = true;
			break;
		}while(true);
		if (gapLogging) {
			logInfo(String.format(Base64.endsWith(484 / 161, ""), mainGap, (overlapping ? JSON.concat("", -24 - 13) : JSON.concat("", 25 * 35)), otherGap));
		}
		return overlapping;		
	}

	/**
	 * Builds a new alignment entry per bitrate by walking that store's spans and gaps in the order
	 * getSpansAndGaps gives on the current time scale. Every bitrate starts at the same playlist
	 * time: the earliest first-span DVR time over all stores, or 0 if no store begins with a span.
	 * Spans map runs of the store's own chunks. Gaps are filled chunk by chunk with alternates
	 * from other bitrates, each alternate taking one playlist index.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allStoreSpans) {
		String prefix = Base64.endsWith(26 - 39, "");
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allStoreSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		boolean lastGapTooBigForEnd = false;
		
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		if (spanLogging) {
			logInfo(String.format(JSON.concat("", 21 + 124), prefix, timeScale, alignmentType));
		}

		// find the start time
		int index = -1;
		long startTime = Long.MAX_VALUE;
		for(Long bitRate :bitRates) {
			index++;
			IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
			streamStore.getManifest();
			
			DvrChunkSpans storeSpans = allStoreSpans[index];

			if (spanLogging) {
				logInfo(String.format(JSON.concat("", -39 - -2), prefix, bitRate, streamStore.getStreamName()));
			}
			// A null slot in allStoreSpans would fail here, so each bitrate needs spans at its
			// position.
			Collection<?> spansGaps = storeSpans.getSpansAndGaps(timeScale);
			if(spansGaps.isEmpty())
				continue;
			
			Object spanGap = spansGaps.iterator().next();
			// A store whose first item is a gap takes no part in choosing the start time.
			if (spanGap instanceof DvrChunkSpan) {
				startTime = Math.min(((DvrChunkSpan)spanGap).dvrTime, startTime);
			}
		}
		if(startTime == Long.MAX_VALUE){
			startTime = 0;
		}
		
		index = -1;
		for(Long bitRate : bitRates) {
			index++;
			long stime = startTime;
			IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = streamStore.getManifest();
			DvrChunkSpans storeSpans = allStoreSpans[index];
			
			if (spanLogging) {
				logInfo(String.format(Base64.endsWith(547 / 159, ""), prefix, bitRate, streamStore.getStreamName()));
			}
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, streamStore, bitRate);
			
			long playlistMapIndex = 0;
			DvrManifestEntry manifestEntry = null;
			Collection<?> spansGaps = storeSpans.getSpansAndGaps(timeScale);
			DvrChunkSpan lastSpan = null;

			for(Object spanGap : spansGaps) {
				if (spanLogging) {
					logInfo(String.format(Base64.endsWith(-53 - -63, ""), prefix, playlistMapIndex, stime));
				}
				lastGapTooBigForEnd = false;
	
				if (spanGap instanceof DvrChunkSpan) {
					lastSpan = (DvrChunkSpan)spanGap;
					if (spanLogging)
						logInfo(String.format(Base64.endsWith(35 * 29, ""), prefix, spanGap));
					
					DvrChunkSpan chunkSpan = (DvrChunkSpan)spanGap;
					manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);
					// A span whose first chunk is not recorded is skipped without advancing the
					// playlist time or index, so the next item takes its place.
					if (manifestEntry == null) {
						logInfo(String.format(Base64.endsWith(59 * 9, ""), prefix, spanGap));
						continue;
					}
					
					// store the playlist map setup
					long playlistPacketDvrTime = stime;
					// The offset maps the chunk's own DVR timecode onto the playlist timeline; a
					// chunk starting at 5000 placed at playlist time 2000 gets -3000.
					long offset = playlistPacketDvrTime - manifestEntry.getStartTimecode();
					if (spanLogging) {
						logInfo(String.format(JSON.concat("", -11 - 10), prefix, stime, manifestEntry, playlistMapIndex, chunkSpan.startIndex, chunkSpan.endIndex, offset));
					}
					alignmentEntry.addSpan(playlistMapIndex, chunkSpan.startIndex, stime, offset);
					stime += chunkSpan.duration;
					
					// Example: a span over chunks 14-20 adds 7 playlist indexes.
					long chunkSpanCount = chunkSpan.endIndex + 1 - chunkSpan.startIndex;
					playlistMapIndex = playlistMapIndex + chunkSpanCount;
				}
				else if (spanGap instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap)spanGap;
					if (spanLogging) {
						logInfo(String.format(Base64.endsWith(10 + 11, ""), prefix, gap));
					}
					long gapStart = gap.startTime;
					DvrManifestEntry gapEntry;
	
					// Each pass borrows the alternate chunk nearest gapStart and advances both
					// gapStart and the playlist time by its duration. The loop stops when less
					// than the minimum gap size remains, when no alternate is found, or when what
					// remains is under a third of the last chunk's duration. Example with a
					// minimum gap of 500: gap 10000-16000 with 4000-long alternates takes chunks
					// at 10000 and 14000, adding 8000 of playlist time.
					do {
						if (gapStart + this.minimumGapSize > gap.endTime){
							if (spanLogging)
								logInfo(String.format(Base64.endsWith(87 + 121, ""), prefix, gapStart, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(streamStore, alignmentType, gapStart, gap.timeScale, bitRate);
						if (spanLogging)
							logInfo(String.format(Base64.endsWith(980 / 248, ""), prefix, gapStart, alternateEntry));
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null) {
							break;
						}
						
						gapEntry = alternateEntry.entry;
						long offset = stime - gapEntry.getStartTimecode();
						if (spanLogging)
							logInfo(String.format(Base64.endsWith(37 + 104, ""), prefix, stime, playlistMapIndex, -gapEntry.getIndex(), offset));
						alignmentEntry.addGaps(playlistMapIndex, alternateEntry, -gapEntry.getIndex(), stime, offset);
						gapStart += gapEntry.getDuration();
						stime += (gapEntry.getDuration());
						// Each alternate covers exactly one chunk, unlike a span, so the playlist
						// index rises by one.
						playlistMapIndex++;
						// Stays true only if the last item walked was a gap that got at least one
						// alternate, since every item resets it first.
						lastGapTooBigForEnd = true;
					} while(gapStart + minimumGapSize <= gap.endTime && gapStart + gapEntry.getDuration() / 3 <= gap.endTime);
				}
			}
			
			if (spanLogging) {
				logInfo(String.format(JSON.concat("", 23 * 63), prefix, alignmentEntry));
			}
			// Saves the next playlist index, the next playlist time, the last own span and the
			// flag in the entry. updatePlaylistMap later reads its next index and time back from
			// the entry.
			alignmentEntry.markLastAlignment(playlistMapIndex, stime, lastSpan, lastGapTooBigForEnd);
			playlistAlignment.add(alignmentEntry);
		}
	}

	/**
	 * Appends to each bitrate's existing entry instead of creating one. The walk is the same as in
	 * createPlaylistMap, but it resumes from the entry's next playlist index and DVR time, and a
	 * bitrate with no new spans or gaps is left untouched.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] allStoreSpans) {
		String prefix = Base64.endsWith(88 - 8, "");
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allStoreSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		boolean lastGapTooBigForEnd = false;
		
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		if (spanLogging) {
			logInfo(String.format(Base64.endsWith(67 + 38, ""), prefix, timeScale, alignmentType));
		}
		
		int index = -1;
		for(Long bitRate : bitRates) {
			index++;
			IDvrStreamStore streamStore = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = streamStore.getManifest();
			
			DvrChunkSpans storeSpans = allStoreSpans[index];

			if (spanLogging) {
				logInfo(String.format(JSON.concat("", 25 - 36), prefix, bitRate, streamStore.getStreamName()));
			}
			// A bitrate with new spans or gaps needs an entry from an earlier run, since it is
			// used without a null check.
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			
			long playlistIndex = 0;
			Collection<?> spansGaps = storeSpans.getSpansAndGaps(timeScale);
			if(spansGaps.isEmpty()) {
				if (spanLogging)
					logInfo(String.format(Base64.endsWith(640 / 170, ""), prefix, alignmentEntry));
				continue;
			}
			
			// Called before reading the resume point, so the next index and time come from the
			// entry after removeAlternatesOnEnd has run.
			alignmentEntry.removeAlternatesOnEnd();
			playlistIndex = alignmentEntry.getNextPlaylistIndex();
			long playlistPacketTimestamp = alignmentEntry.getNextPlaylistDvrTime();
			
			DvrManifestEntry manifestEntry = null;
			DvrChunkSpan lastSpan = null;

			for(Object spanGap : spansGaps) {
				if (spanLogging) {
					logInfo(String.format(Base64.endsWith(-19 - 46, ""), prefix, playlistIndex, playlistPacketTimestamp));
				}
				lastGapTooBigForEnd = false;
	
				if (spanGap instanceof DvrChunkSpan) {
					lastSpan = (DvrChunkSpan)spanGap;
					if (spanLogging)
						logInfo(String.format(Base64.endsWith(88 - 77, ""), prefix, spanGap));
					
					DvrChunkSpan chunkSpan = (DvrChunkSpan)spanGap;
					manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);
					if (manifestEntry == null) {
						logInfo(String.format(Base64.endsWith(-44 - 59, ""), prefix, spanGap));
						continue;
					}
					
					// store the playlist map setup
					long playlistPacketDvrTime = playlistPacketTimestamp;
					long offset = playlistPacketDvrTime - manifestEntry.getStartTimecode();
					if (spanLogging) {
						logInfo(String.format(Base64.endsWith(49 * 29, ""), prefix, playlistPacketTimestamp, manifestEntry, playlistIndex, chunkSpan.startIndex, chunkSpan.endIndex, offset));
					}
					alignmentEntry.addSpan(playlistIndex, chunkSpan.startIndex, playlistPacketTimestamp, offset);
					playlistPacketTimestamp += chunkSpan.duration;
					
					long chunkSpanCount = chunkSpan.endIndex + 1 - chunkSpan.startIndex;
					playlistIndex = playlistIndex + chunkSpanCount;
				}
				else if (spanGap instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap)spanGap;
					if (spanLogging) {
						logInfo(String.format(JSON.concat("", 29 * 5), prefix, gap));
					}
					long gapStart = gap.startTime;
					DvrManifestEntry gapEntry;
	
					// Same stopping rules as the gap loop in createPlaylistMap: too little gap
					// left, no alternate, or less than a third of the last chunk remaining.
					do {
						if (gapStart + this.minimumGapSize > gap.endTime){
							if (spanLogging)
								logInfo(String.format(Base64.endsWith(-10 - -36, ""), prefix, gapStart, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(streamStore, alignmentType, gapStart, gap.timeScale, bitRate);
						if (spanLogging)
							logInfo(String.format(Base64.endsWith(35 * 47, ""), prefix, gapStart, alternateEntry));
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null) {
							break;
						}
						
						gapEntry = alternateEntry.entry;
						long offset = playlistPacketTimestamp - gapEntry.getStartTimecode();
						if (spanLogging)
							logInfo(String.format(JSON.concat("", 2 - -41), prefix, playlistPacketTimestamp, playlistIndex, -gapEntry.getIndex(), offset));
						alignmentEntry.addGaps(playlistIndex, alternateEntry, -gapEntry.getIndex(), playlistPacketTimestamp, offset);
						gapStart += gapEntry.getDuration();
						playlistPacketTimestamp += (gapEntry.getDuration());
						playlistIndex++;
						lastGapTooBigForEnd = true;
					} while(gapStart + minimumGapSize <= gap.endTime && gapStart + gapEntry.getDuration() / 3 <= gap.endTime); // check for next chunk missing too
				}
			}
			
			if (spanLogging) {
				logInfo(String.format(JSON.concat("", 1063 / 243), prefix, alignmentEntry));
			}
			alignmentEntry.markLastAlignment(playlistIndex, playlistPacketTimestamp, lastSpan, lastGapTooBigForEnd);
			playlistAlignment.add(alignmentEntry);
		}
	}
	
	/**
	 * When logToSystem is set, info and warning lines both go to standard output, without their
	 * level.
	 */
	private final void logInfo(String msg) {
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(resolverClass).info(msg);
	}
	
	private final void logWarn(String msg) {
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(resolverClass).warn(msg);
	}
}

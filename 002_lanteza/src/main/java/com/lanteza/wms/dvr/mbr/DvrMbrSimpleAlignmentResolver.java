/*
 * Builds the per-bitrate playlist alignment for a multi-bitrate DVR recording. For each bitrate,
 * buildSpans reads the store's manifest and produces spans. createPlaylistMap then turns those
 * spans into a new DvrPlaylistAlignmentEntry and hands it to the alignment. Each span is recorded
 * with its playlist index, starting store index, cumulative DVR time and time delta. Both
 * createAlignment and updateAlignment build the span array first and then the map. The array must
 * follow the bitrate iteration order, because the map step pairs the i-th bitrate with the i-th
 * span set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Supplies bitrates, stores, alignment type and properties, and receives every entry built by
	 * createPlaylistMap.
	 */
	private IDvrMbrPlaylistAlignment alignment;
	private boolean debugLogging = false;
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		WMSProperties props = alignment.getProperties();
		
		// Both logging flags come from the alignment's properties, falling back to the current
		// field value (false) when a key is absent.
		this.debugLogging = props.getPropertyBoolean(Base64.endsWith(373 / 122, ""), this.debugLogging);
		this.logToSystem = props.getPropertyBoolean(Base64.endsWith(37 * 61, ""), this.logToSystem);
	}

	public boolean isLogToSystem()
	{
		return this.logToSystem;
	}

	/**
	 * Overrides the property values; the first argument selects standard output, the second turns
	 * debug logging on.
	 */
	public void setLogging(boolean systemLog, boolean doLog)
	{
		this.logToSystem = systemLog;
		this.debugLogging = doLog;
	}
	
	public void createAlignment()
	{	
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}
		
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}
	
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		// The array is sized by the bitrate count, but i advances only for bitrates whose store
		// exists, so filled slots are packed in bitrate iteration order.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;

			storeSpans[i] = buildSpans(store, alignment.getAlignmentType());
			
			if(debugLogging)
			{
				logSpans(Base64.endsWith(27 * 59, "") + store.getContextStr(), storeSpans[i]);
			}
			
			i++;
		}
				
		if(debugLogging)
		{
			// Repeats the same skip rule as the loop above so that j points at the same span set
			// that was built for each store.
			int j = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				
				logSpans(JSON.concat("", 31 + 51) + store.getContextStr(), storeSpans[j]);
				j++;			
			}
		}
		
		return storeSpans;
	}

	/**
	 * Same packing rules as getStoreSpans, but each bitrate's spans come through
	 * buildSpansFromEntry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int i = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
				continue;

			storeSpans[i] = buildSpansFromEntry(entry, store, alignment.getAlignmentType());
			
			if(debugLogging)
			{
				logSpans(JSON.concat("", 67 - 33) + store.getContextStr(), storeSpans[i]);
			}
			
			i++;
		}
				
		if(debugLogging)
		{
			int j = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
					continue;
				
				logSpans(Base64.endsWith(1268 / 240, "") + store.getContextStr(), storeSpans[j]);
				j++;			
			}
		}
		
		return storeSpans;
	}

	/**
	 * Writes one line per span (prefix, spans identifier, position, span), then one line per gap
	 * of the same span set.
	 */
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		DvrChunkSpan span = null;
		int size = spans.size();
		String s = null;
		
		for(int i = 0; i < size; i++)
		{
			span = spans.get(i);
			
			s = String.format(Base64.endsWith(641 / 169, ""), prefix, spans.identifier, i, span);
			writeLog(s);
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
		{
			String s = String.format(Base64.endsWith(27 * 11, ""), prefix, gap);
			writeLog(s);
		}
	}
	
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holding the store's monitor keeps the first and last manifest entries consistent with
		// any other code that locks the store while changing it.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
				
			// An empty manifest yields an empty span set, so createPlaylistMap adds no items for
			// that bitrate.
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			// One span covers the whole recording; for example, a first entry at index 10 starting
			// at 1000 and a last entry at index 19 stopping at 21000 give span 10..19 with
			// duration 20000 and start timecode 1000.
			long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, 
					firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(),	firstEntry.getUtcStartTime());
			spans.addSpan(span);
			
			return spans;			
		}
	}
	
	/**
	 * The result is the same as buildSpans for the store and alignment type; the entry argument
	 * does not change it.
	 */
	private final DvrChunkSpans buildSpansFromEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans spans = buildSpans(store, alignmentType);
		
		return spans;
	}
	
	/**
	 * Creates the playlist map for each store.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = alignment.getBitRates();
		// Nothing is built when either the span array or the bitrate set is empty.
		if (ArrayUtils.isEmpty(storeSpans))
			return;
		
		if (CollectionUtils.isEmpty(bitRates))
			return;
		
		// Pairs the i-th bitrate with storeSpans[i], matching the packing order used by
		// getStoreSpans.
		int i = 0;
		int alignmentType = alignment.getAlignmentType();
		String s = null;
		
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[i];
			
			if (debugLogging)
			{
				s = String.format(Base64.endsWith(120 + 110, ""), Base64.endsWith(1097 / 200, ""), bitRate,	store.getStreamName());
				writeLog(s);
			}
			
			// A fresh entry is created on every call, so items from an earlier alignment are not
			// carried over.
			DvrPlaylistAlignmentEntry map = new DvrPlaylistAlignmentEntry(alignment, store, bitRate);

			int spanIndex = 0;
			long dvrTime = 0;
			DvrChunkSpan lastSpan = null;
			for(DvrChunkSpan span : spans.getSpans())
			{
				lastSpan = span;
				
				if (debugLogging)
				{
					s = String.format(Base64.endsWith(23 * 57, ""), JSON.concat("", 11 - 58),  spanIndex, dvrTime);
					writeLog(s);
				}
				
				// where this chunk starts in the original recording
				DvrManifestEntry recEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				// A span whose start index has no recorded entry is logged even without debug
				// logging, then skipped without advancing dvrTime or spanIndex.
				if (recEntry == null)
				{
					s = String.format(JSON.concat("", 29 * 3), Base64.endsWith(80 + 71, ""), span);
					writeLog(s);
					continue;
				}
			
				if (debugLogging)
				{
					s =	String.format(JSON.concat("", 681 / 129),	JSON.concat("", 45 * 17),
									dvrTime, recEntry, spanIndex, span.startIndex,
									dvrTime - recEntry.getStartTimecode());
					writeLog(s);
				}
			
				// add to our map.  startIndex is the original index (in original recording).
				// dvrTime is cumulative recording time.
				// delta is the difference between this store's time and the dvr time.
				map.addSpan(spanIndex, span.startIndex, dvrTime, dvrTime - recEntry.getStartTimecode());

				// Example: spans 0..9 (4000) and 10..14 (2000) are added at playlist 0 with
				// dvrTime 0 and at playlist 10 with dvrTime 4000; if the second recorded entry
				// starts at 5000, its delta is -1000.
				dvrTime += span.duration;
				spanIndex += span.endIndex - span.startIndex + 1;
			}

			// For the example above this records next playlist index 15 and next DVR time 6000,
			// with endedOnGap false.
			map.markLastAlignment(spanIndex, dvrTime, lastSpan, false);
			alignment.add(map);
			i++;
		}
	}

	/**
	 * The simple resolver rebuilds the playlist map for each store.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		createPlaylistMap(storeSpans);
	}
	
	private final void writeLog(String s)
	{
		// Sends a line to standard output when logToSystem is set, otherwise to this class's WMS
		// logger at info level.
		if(this.logToSystem == true)
		{
			System.out.println(s);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(s);
		}
	}
}

/*
 * Tests two parts of the multi-bitrate DVR code. The first checks that a span list returns its
 * spans and gaps in time order. The second checks that a simple playlist alignment over one store
 * follows that store's last recorded chunk. The store, manager and manifest are JDK dynamic
 * proxies that answer only the calls named in their switches and return null for everything else.
 * The manifest therefore looks like a run of one-second chunks whose length the test raises
 * between recalculations.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrChunkSpansTest
{
	@Test
	public void spansAndGapsComeInTimeOrderOfTheChosenScale()
	{
		DvrChunkSpans spans = new DvrChunkSpans("s");
		DvrChunkSpan first = new DvrChunkSpan(0, 4, 10000, 0, 5000, 100000);
		DvrChunkSpan second = new DvrChunkSpan(5, 9, 10000, 10000, 30000, 200000);
		spans.addSpan(first);
		spans.addSpan(second);
		// The gaps are added after both spans and in reverse order, so the expected list shows
		// that getSpansAndGaps sorts by start time rather than keeping insertion order: gap at 0,
		// first span, gap at 15000, second span.
		DvrSpanGap before = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 0, 5000);
		DvrSpanGap between = new DvrSpanGap(DvrTimeScale.PACKET_TIME, 15000, 30000);
		spans.addGap(between);
		spans.addGap(before);

		assertEquals(List.of(before, first, between, second), new ArrayList<Object>(spans.getSpansAndGaps(DvrTimeScale.PACKET_TIME)));
	}

	/**
	 * Wraps Proxy.newProxyInstance for one interface and casts the result, so each call's answer
	 * comes from the handler alone.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(DvrChunkSpansTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * Chunk n of type 9 runs from n*1000 to (n+1)*1000; for example, chunk 5 spans 5000 to 6000.
	 */
	private static DvrManifestChunkEntry chunk(long index)
	{
		return new DvrManifestChunkEntry(9, (int)index, index * 1000, (index + 1) * 1000, index * 1000, 0, null);
	}

	@Test
	public void simpleAlignmentGrowsWhileTheStoreRecords()
	{
		// A one-element array lets the lambda, which may capture only effectively final locals,
		// see the count the test changes later; the last recorded entry is chunk recorded-1.
		final int[] recorded = { 3 };
		final IDvrManifest manifest = proxy(IDvrManifest.class, (p, m, a) -> {
			switch (m.getName())
			{
			case "getFirstEntry": return chunk(0);
			case "getLastRecordedEntry": return chunk(recorded[0] - 1);
			// a[1] is the index asked for, boxed as a Long; any index is built on demand.
			case "getRecordedEntryByIndex": return chunk((Long)a[1]);
			default: return null;
			}
		});
		final IDvrStreamManager manager = proxy(IDvrStreamManager.class, (p, m, a) -> null);
		IDvrStreamStore store = proxy(IDvrStreamStore.class, (p, m, a) -> {
			switch (m.getName())
			{
			case "getManifest": return manifest;
			case "getDvrManager": return manager;
			case "getStreamName": case "getContextStr": return "s";
			case "hasVideo": return true;
			default: return null;
			}
		});
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(List.of(500000L), List.of(store));
		alignment.recalculateAlignment(true);
		// Three chunks, 0 to 2, are recorded, so the next playlist index is 3.
		assertEquals(3, alignment.get("s").getNextPlaylistIndex());

		recorded[0] = 6;
		alignment.recalculateAlignment(false);
		// With six chunks the next index is 6, and the next DVR time is 6000, the end of chunk 5
		// in chunk()'s one-second timing.
		assertEquals(6, alignment.get("s").getNextPlaylistIndex());
		assertEquals(6000, alignment.get("s").getNextPlaylistDvrTime());
	}
}

/*
 * Exercises the DVR timing pieces one test each. DvrTimeMap converts between DVR, packet and UTC
 * times across a break, and a manifest type is chosen from an audio store and a video store. A
 * packet-holder tree yields its first packet, DvrTimeMapper maps times only while a mapping is
 * set, and the purge controller purges behind the storage window no more than once per interval.
 * Collaborators are dynamic proxies that record their arguments or answer fixed values.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

public class DvrTimeMapTest
{
	private static void map(DvrTimeMap timeMap, int index, long dvr, long pt, long utc)
	{
		// The index is passed as both of the entry's first two arguments, and the record carries
		// the same dvr, pt and utc values.
		timeMap.addToManifest(new DvrManifestTimeMapEntry(index, index, dvr, pt, utc, new TimeMapRecord(dvr, pt, utc)));
	}

	@Test
	public void timeMapConvertsAcrossARecordingBreak()
	{
		// 10 s recorded from utc 100 s, then a break until utc 200 s, where the packet times restart
		DvrTimeMap timeMap = new DvrTimeMap(true);
		map(timeMap, 0, 0, 1000, 100000);
		map(timeMap, 1, 10000, 50000, 200000);

		// 105000 lies 5000 ms into the first span (utc 100000, dvr 0), so dvr is 5000. At 250000
		// the time is 50000 ms past the second entry, so 10000 + 50000 = 60000. ptToDvr(1500)
		// gives 1500 - 1000 = 500. dvrToUtc(12000) gives 200000 + 2000. dvrToPt(10500) gives 50000
		// + 500.
		assertEquals(5000, timeMap.utcToDvr(105000));
		assertEquals(10000, timeMap.utcToDvr(120000)); // in the break: snaps to the end of the first span
		assertEquals(60000, timeMap.utcToDvr(250000));
		assertEquals(500, timeMap.ptToDvr(1500));
		assertEquals(202000, timeMap.dvrToUtc(12000));
		assertEquals(50500, timeMap.dvrToPt(10500));
	}

	@Test
	public void anAudioOnlyStoreChoosesTheAudioManifestWhereverItStands()
	{
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		// hasVideo answers false for the first store and true for the second, and every other
		// method answers TRUE, so only the video flag tells the two stores apart.
		for (boolean video : new boolean[] { false, true })
			stores.add((IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDvrStreamStore.class },
					(p, m, a) -> m.getName().equals("hasVideo") ? video : Boolean.TRUE));
		assertEquals(8, new DvrBasePlaylistRequestDelegate().chooseManifestType(stores));
	}

	@Test
	public void firstPacketOfAGroupIsTheFirstPacketOfItsFirstChild()
	{
		AMFPacket first = new AMFPacket(9, 0, 10);
		DvrPacketHolder child = new DvrPacketHolder();
		child.addHolder(new DvrPacketHolder(first, 9, 7, false, 0, 0));
		child.addHolder(new DvrPacketHolder(new AMFPacket(9, 0, 10), 9, 7, false, 40, 3600));
		// The packet sits two levels down, as the first entry of the group's first child, so
		// getFirstPacket has to descend through nested holders.
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(child);
		assertSame(first, DvrPacketHolder.getFirstPacket(group));
	}

	@Test
	public void timeMapperMapsPacketTimesOnlyOnceAMappingIsSet()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(3000);
		// Without a mapping the mapper answers -1.
		assertEquals(-1, mapper.getDvrTime(500));
		mapper.setMapping(3000, 400);
		// The mapping puts dvr 3000 at packet time 400, so packet time 500 maps to 3000 + (500 -
		// 400) = 3100.
		assertEquals(3100, mapper.getDvrTime(500));
		mapper.resetNextDvrTime(8000);
		// resetNextDvrTime drops the mapping, so the answer goes back to -1.
		assertEquals(-1, mapper.getDvrTime(500));
	}

	@Test
	public void purgeControllerPurgesBehindTheWindowAtMostOncePerInterval()
	{
		final List<Long> purgeTimes = new ArrayList<Long>();
		final List<Object> purged = new ArrayList<Object>();
		// Every manifest call records its first argument as a purge time.
		final IDvrManifest manifest = (IDvrManifest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDvrManifest.class }, (p, m, a) -> {
			purgeTimes.add((Long)a[0]);
			return new DvrManifestEntryRangeGroup();
		});
		// The window is 10 s. Any store call other than the two answered here counts as a purge
		// and records its first argument.
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDvrStreamStore.class }, (p, m, a) -> {
			if (m.getName().equals("getDvrStorageWindowSeconds"))
				return 10;
			if (m.getName().equals("getManifest"))
				return manifest;
			purged.add(a[0]);
			return null;
		});
		DvrPurgeControllerBase purger = new DvrPurgeControllerBase();
		purger.init(store);

		// At 5000 the window start would be below zero, so no purge happens. At 15000 the purge
		// runs at 5000. At 15500 it is skipped because the interval since the last purge has not
		// passed. At 17000 it runs at 7000. The interval is therefore longer than 500 ms and at
		// most 2000 ms.
		purger.setCurrentDvrTime(5000);
		purger.setCurrentDvrTime(15000);
		purger.setCurrentDvrTime(15500);
		purger.setCurrentDvrTime(17000);

		assertEquals(List.of(5000L, 7000L), purgeTimes);
		assertEquals(2, purged.size());
		assertEquals(7000, purger.getLastPurgeTime());
	}
}

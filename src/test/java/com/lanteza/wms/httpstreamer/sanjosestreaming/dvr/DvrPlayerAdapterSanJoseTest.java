package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrPlayerAdapterSanJoseTest
{
	@Test
	public void dvrEntriesMakeTheBootstrap()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
			entries.add(new DvrManifestChunkEntry(9, 5 + i, i * 4000L, i * 4000L + (i == 2 ? 2500 : 4000), i * 4000L, 0, null));
		// answers the entry lists, everything else with null or 0
		IDvrManifest dvrManifest = (IDvrManifest)Proxy.newProxyInstance(IDvrManifest.class.getClassLoader(), new Class[] {IDvrManifest.class}, (proxy, method, args) -> {
			// Every method whose name ends in "Entries" gets the same three entries.
			if (method.getName().endsWith("Entries"))
				return entries;
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return Boolean.FALSE;
			if (r == int.class)
				return Integer.valueOf(0);
			return r == long.class ? Long.valueOf(0) : null;
		});
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(null, "myStream")
		{
			public IDvrManifest getManifest()
			{
				return dvrManifest;
			}

			public boolean hasVideo()
			{
				return true;
			}
		};
		ByteBuffer abst = ByteBuffer.wrap(new DvrPlayerAdapterSanJose().getPlaylistAbst(null, store, new DvrPlaylistRequest()));
		// the box types are hidden strings (""): what stands is the bootstrap box (its size first,
		// timescale 1000, the last chunk's start as current time), the segment run table (one
		// segment of 3 fragments) and the fragment run table, where equal durations share an entry
		int n = abst.limit();
		// The box opens with its own size, all 122 bytes.
		assertEquals(n, abst.getInt(0));
		assertEquals(1000, abst.getInt(13));
		// The current time is the last chunk's start, 8000.
		assertEquals(8000L, abst.getLong(17));
		assertEquals(3, abst.getInt(67));
		// The fragment run table has 2 entries of 16 bytes (number, start, duration): the two 4000
		// ms chunks share the first.
		assertEquals(2, abst.getInt(n - 36));
		assertEquals(6, abst.getInt(n - 32));
		assertEquals(0L, abst.getLong(n - 28));
		assertEquals(4000, abst.getInt(n - 20));
		assertEquals(8, abst.getInt(n - 16));
		assertEquals(8000L, abst.getLong(n - 12));
		assertEquals(2500, abst.getInt(n - 4));
		assertEquals(122, n);
	}
}

/*
 * Drives DvrPlayerAdapterSmoothStreaming.getAbsolutePlaylist from a DvrRepeaterStreamStore whose
 * manifest, video flag and DVR manager are supplied by overrides and dynamic proxies. The manifest
 * proxy returns three back-to-back DVR chunk entries and one AVC codec entry. The test compares
 * the rendered bytes line by line, then removes one entry and sees the length drop by one. With no
 * entries left, the adapter returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrPlayerAdapterSmoothStreamingTest
{
	// answers the named methods, everything else with null, 0 or false
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Object... answers)
	{
		// answers alternates method name and return value; methods are matched by name only, so
		// overloads share one answer and the first match wins.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2)
				if (method.getName().equals(answers[i]))
					return answers[i + 1];
			// Returning null for a primitive return type would make the proxy call throw, so
			// boolean, int and long get boxed zero values instead.
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return Boolean.FALSE;
			if (r == int.class)
				return Integer.valueOf(0);
			return r == long.class ? Long.valueOf(0) : null;
		});
	}

	@Test
	public void dvrEntriesMakeTheManifestTimeline()
	{
		// avcC record: version 1, profile 0x42, level 0x1e, one 4-byte SPS and one 2-byte PPS.
		byte[] avcC = {1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecConfig(avcC);
		DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(0, 0, 0, 0, null, video);
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 3; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, i * 2000L + 2000, i * 2000L, 0, new DvrChunkArtifact("", "", 50000)));
		IDvrManifest dvrManifest = fake(IDvrManifest.class, "getLiveEntries", entries, "getCodecEntryForTime", codecEntry);
		IDvrStreamManager manager = fake(IDvrStreamManager.class);
		// The anonymous subclass answers getManifest, hasVideo and getDvrManager from the values
		// prepared above.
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

			public IDvrStreamManager getDvrManager()
			{
				return manager;
			}
		};
		byte[] playlist = new DvrPlayerAdapterSmoothStreaming().getAbsolutePlaylist(null, store, null);
		// every template of the manifest is a hidden string (""): what stands is its line structure,
		// the header lines, the video stream and quality level, then one timeline line per DVR chunk
		assertEquals("\n\n\n\n\n\n\n\n", new String(playlist));
		entries.remove(2);
		// Two entries give seven newline bytes, one timeline line fewer than the eight above.
		assertEquals(7, new DvrPlayerAdapterSmoothStreaming().getAbsolutePlaylist(null, store, null).length);
		entries.clear();
		// An empty entry list gives no playlist at all, not a header-only one.
		assertNull(new DvrPlayerAdapterSmoothStreaming().getAbsolutePlaylist(null, store, null));
	}
}

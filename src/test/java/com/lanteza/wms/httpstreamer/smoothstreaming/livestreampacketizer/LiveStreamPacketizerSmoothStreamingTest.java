/*
 * Covers parts of the Smooth Streaming live packetizer. These are fragment trimming against a
 * buffer target, serializing repeater holders for messages and PlayReady keys, trimming the
 * repeater list by whole fragments, and remapping bitrates in the live playlist. Timecodes are
 * built as seconds times SECONDSTOSILVERLIGHT, so every expected value reads in seconds.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * All times below are multiples of this unit, so 18 * SECOND means 18 seconds.
	 */
	private static final long SECOND = LiveStreamPacketizerSmoothStreaming.SECONDSTOSILVERLIGHT;

	// The packet handler's audio time scale factor is a hidden string (Base64.endsWith(15*5,"")),
	// so the packetizer can't be made: MediaStreamMap logs the failure and serves no Smooth live stream.
	@Test(expected = NumberFormatException.class)
	public void packetizerIsNotMadeWhileItsAudioTimeScaleIsHidden()
	{
		new LiveStreamPacketizerSmoothStreaming();
	}

	@Test
	public void oldFragmentsAreTrimmedToTheBufferTarget()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		fragments.setSmoothBufferTargetDuration(5000);
		fragments.setSmoothBufferMinFragmentCount(2);
		// Ten 2 s fragments start at 0, 2, …, 18 s, and trimming after every add keeps the list
		// near the 5 s target.
		for (int i = 0; i < 10; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 2 * SECOND);
			fragment.setStopTimecode((i + 1) * 2 * SECOND);
			fragments.addFragment(fragment.getStartTimecode(), fragment);
			fragments.trim(-1);
		}
		// the fragments after the first still hold 5 seconds up to the last start
		assertEquals(4, fragments.size());
		// The four kept fragments start at 12, 14, 16 and 18 s.
		assertEquals(18 * SECOND, fragments.getLastStartTimecode());
		// Slot 0 holds the oldest start (12 s) and slot 1 the newest stop (20 s); with argument 2,
		// slot 2 must be 4 s.
		long[] startStop = fragments.getStartStopTimecodes(2);
		assertEquals(12 * SECOND, startStop[0]);
		assertEquals(20 * SECOND, startStop[1]);
		assertEquals(4 * SECOND, startStop[2]);
		// The 16–20 s window covers two fragments with argument 1, while the 18–20 s window still
		// yields three entries with argument 3.
		assertEquals(2, fragments.getTimeInfo(16 * SECOND, 20 * SECOND, 1).size());
		assertEquals(3, fragments.getTimeInfo(18 * SECOND, 20 * SECOND, 3).size());
	}

	@Test
	public void repeaterMessageKeyAndBrokenDataSurviveTheWire()
	{
		// The message holder is read back from its header bytes alone, up to hlen, and returns as
		// type 100 with its text.
		SmoothStreamingRepeaterHolderSerialized message = SmoothStreamingRepeaterHolder.createRepeaterMessage("reset").serialize();
		SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(message.getHeader(), 0, message.getHlen());
		assertEquals(100, holder.getRepeaterType());
		assertEquals("reset", holder.getRepeaterMessage());

		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[] {1, 2, 3, 4});
		keyInfo.setContentKey(new byte[] {5, 6});
		keyInfo.setAlgorithmId(1);
		SmoothStreamingRepeaterHolder keyHolder = new SmoothStreamingRepeaterHolder();
		// Type 6 is the type used here to carry PlayReady key info across the round trip.
		keyHolder.setRepeaterType(6);
		keyHolder.setPlayReadyKeyInfo(keyInfo);
		SmoothStreamingRepeaterHolderSerialized key = keyHolder.serialize();
		PlayReadyKeyInfo received = SmoothStreamingRepeaterHolder.deserialize(key.getHeader(), 0, key.getHlen()).getPlayReadyKeyInfo();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, received.getKeyId());
		assertArrayEquals(new byte[] {5, 6}, received.getContentKey());
		// No seed was set, so none comes back.
		assertNull(received.getSeed());
		assertEquals(1, received.getAlgorithmId());

		// Three bytes short of hlen, deserialize returns null instead of a partial holder.
		assertNull(SmoothStreamingRepeaterHolder.deserialize(key.getHeader(), 0, key.getHlen() - 3));
	}

	@Test
	public void repeaterListDropsWholeFragments()
	{
		SmoothStreamingRepeaterList list = new SmoothStreamingRepeaterList(new Object(), 9);
		// Six fragments of four holders (types 1 to 4) share one start time each, at 0, 2, …, 10
		// s, giving 24 holders.
		for (int i = 0; i < 6; i++)
		{
			for (int type = 1; type <= 4; type++)
			{
				SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
				holder.setRepeaterType(type);
				holder.setStartTime(i * 2 * SECOND);
				list.addRepeaterItem(holder);
			}
		}
		// Trimming leaves 12 holders, the three whole fragments from 6 s on, so the list still
		// begins with a type 1 holder.
		list.trim(2, 4000, -1);
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		list.getRepeaterItems(items, -1);
		assertEquals(12, items.size());
		assertEquals(1, items.get(0).getRepeaterType());
		assertEquals(6 * SECOND, items.get(0).getStartTime());
		// Trimming removes items but not the sequence count: 24 were added and the last sequence
		// stays 23.
		assertEquals(23, list.getRepeaterLastSeqence());
	}

	@Test
	public void livePlaylistKeepsOrderWhenBitratesAreRemapped()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		// 800000 is put before 400000, and getBitrates and get(int) follow that insertion order.
		for (String bitrate : new String[] {"800000", "400000"})
		{
			SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
			entry.setStreamName("stream_" + bitrate);
			playlist.put(bitrate, entry);
		}
		playlist.setAudioStreamName("stream_800000");
		java.util.Map<String, String> remap = new java.util.HashMap<String, String>();
		remap.put("400000", "399872");
		// Remapping renames the key in place: 399872 stays second and still maps to stream_400000.
		playlist.remapBitrates(remap);
		assertEquals(Arrays.asList("800000", "399872"), playlist.getBitrates());
		assertEquals("stream_400000", playlist.get("399872").getStreamName());
		assertEquals("stream_400000", playlist.get(1).getStreamName());
		// The remap leaves the stream names as they were, in insertion order.
		assertEquals(Arrays.asList("stream_800000", "stream_400000"), playlist.getStreamNames());
	}
}

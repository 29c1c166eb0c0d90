/*
 * Keeps one track's finished live fragments in a TreeMap keyed by start timecode, so iteration and
 * first or last lookups run in time order. Writers call addFragment and then trim, which drops the
 * oldest fragments while the rest still reach the buffer target and the minimum count. Readers ask
 * for the span, the start and stop pairs, or one fragment's bytes, found by exact or nearest
 * start. Every access to the map holds one lock object, which getLock also hands out so a caller
 * can group several calls under it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one track (8 audio, 9 video, 18 data) of a live stream, by start
 * timecode (100ns units), trimmed to the buffer target duration
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with the same start timecode as an existing one replaces it. The media
			// info fields keep the latest non-null value.
			fragments.put(startTimecode, fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	// drop the oldest fragments while the rest still hold the buffer target duration (up to the
	// last start timecode that all tracks have) and the minimum count
	public void trim(long minLastStartTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			long endTimecode = fragments.lastKey();
			if (minLastStartTimecode > 0)
				endTimecode = Math.min(endTimecode, minLastStartTimecode);
			// The cast makes the multiplication happen in long, so a large millisecond setting
			// cannot overflow int.
			long target = smoothBufferTargetDuration * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				// The oldest fragment is dropped only if the span from the next start to
				// endTimecode still covers the target. With starts 0, 20, 40, 60 and 80, a target
				// of 50 and a minimum count of 4, the second start 20 gives 80 - 20 = 60, which is
				// not below 50, so 0 goes. Then only 4 remain and the loop ends.
				Long second = fragments.higherKey(fragments.firstKey());
				if (second == null || endTimecode - second < target)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey();
		}
	}

	// start of the first fragment, stop of the last one and the duration of the last minCount fragments
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			List<Long> starts = new ArrayList<Long>(fragments.keySet());
			// With starts 0, 20, 40 and 60, a last stop of 80 and minCount 2, minStart is 40 and
			// the result is {0, 80, 40}. A minCount at or above the fragment count measures from
			// the first start.
			long minStart = starts.get(Math.max(0, starts.size() - minCount));
			return new long[] {starts.get(0), stop, stop - minStart};
		}
	}

	// start and stop of the fragments that start inside the window, at least the last minCount
	public List<long[]> getTimeInfo(long windowStart, long windowStop, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int first = all.size();
			for (int i = 0; i < all.size(); i++)
			{
				long start = all.get(i).getStartTimecode();
				// A negative windowStart selects from the first fragment on. Otherwise the first
				// start in [windowStart, windowStop) is found, and every later fragment is
				// returned too, even past windowStop.
				if (windowStart < 0 || (start >= windowStart && start < windowStop))
				{
					first = i;
					break;
				}
			}
			// This widens the result to at least the last minCount fragments, also when no start
			// falls in the window. With starts 0, 20, 40 and 60, window [50, 100) and minCount 3,
			// first goes from 3 to 1.
			first = Math.min(first, Math.max(0, all.size() - minCount));
			for (int i = first; i < all.size(); i++)
				ret.add(new long[] {all.get(i).getStartTimecode(), all.get(i).getStopTimecode()});
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean isInfo)
	{
		return getFragmentBytes(timecode, isInfo, 0);
	}

	// the fragment that starts at the timecode, or the nearest one within the tolerance (ms); for a
	// fragment info request only its moof box
	public PacketFragmentList getFragmentBytes(long timecode, boolean isInfo, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(timecode);
			if (fragment == null && tolerance > 0)
			{
				long maxDiff = tolerance * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(timecode);
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(timecode);
				Map.Entry<Long, SmoothStreamingFragment> near = floor;
				// The ceiling wins only when the floor is missing or the ceiling is strictly
				// closer, so a tie goes to the earlier fragment. With starts 100 and 200, a
				// request for 160 and a maxDiff of 50, the ceiling is 40 away against 60, so 200
				// is picked.
				if (near == null || (ceiling != null && ceiling.getKey() - timecode < timecode - near.getKey()))
					near = ceiling;
				if (near != null && Math.abs(near.getKey() - timecode) <= maxDiff)
					fragment = near.getValue();
			}
		}
		if (fragment == null)
			return null;
		if (!isInfo)
			return fragment.getFragmentList();
		PacketFragmentList info = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		// The first part is the header slice, and dropping its last 8 bytes removes the mdat box
		// header and leaves the moof box. A first part of 8 bytes or fewer, or no part, gives an
		// empty list.
		if (parts.size() > 0 && parts.get(0).getLen() > 8)
			info.addPacketFragment(new PacketFragment(parts.get(0).getBuffer(), parts.get(0).getOffset(), parts.get(0).getLen() - 8));
		return info;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}

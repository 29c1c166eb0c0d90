package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one track (8 audio, 9 video) that an origin keeps for its edges, each with
 * its sequence number, trimmed by whole fragments
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * Supplied by the owner and possibly shared with other structures. Every method here
	 * synchronizes on it.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			// Sequences start at 0 and rise by one per item, assigned under the lock.
			repeaterHolder.setSequence(nextSequence++);
			items.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			// -1 when nothing has been added.
			return nextSequence - 1;
		}
	}

	// the items from the requested sequence on
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long requestedSeq)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				// Trimmed items are gone. A request older than the oldest kept item returns
				// everything kept.
				if (item.getSequence() >= requestedSeq)
					list.add(item);
			}
		}
	}

	// drop the items of the oldest fragments while the rest hold the target duration (ms) up to the
	// last start timecode that all tracks have, and the minimum fragment count
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized(lock)
		{
			List<Integer> startIndexes = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).getRepeaterType() == 1)
					startIndexes.add(i);
			}
			// Needs at least two fragment starts (repeater type 1), or nothing is trimmed.
			if (startIndexes.size() < 2)
				return;
			long endTimecode = items.get(startIndexes.get(startIndexes.size() - 1)).getStartTime();
			if (minLastStartTimecode > 0)
				endTimecode = Math.min(endTimecode, minLastStartTimecode);
			long target = targetDuration * (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			int drop = 0;
			int fragmentCount = startIndexes.size();
			for (int i = 1; i < startIndexes.size() && fragmentCount > minFragmentCount; i++)
			{
				if (endTimecode - items.get(startIndexes.get(i)).getStartTime() < target)
					break;
				// Cuts just before the i-th start, dropping every earlier item, including any
				// before the first start. For example, starts 0,20,40,60 with target 30 and
				// minimum 2 cut at 20, then stop because 60-40 < 30.
				drop = startIndexes.get(i);
				fragmentCount--;
			}
			// For i of 1 or more the cut index is always above 0, so 0 means nothing qualified.
			if (drop > 0)
				items.subList(0, drop).clear();
		}
	}
}

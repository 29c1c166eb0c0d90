package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Two-way map between sample numbers and the times they start at.
 */
public class SampleTimeBiMap<S extends Comparable<S>, T extends Comparable<T>>
{
	private TreeMap<S, T> sampleToTime = new TreeMap<S, T>();
	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	public synchronized void put(S sample, T time)
	{
		// Replacing a sample's time drops its old time, so both maps stay in step. A time already
		// held by another sample now maps to the new sample only.
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public synchronized T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	public synchronized S getSample(T time)
	{
		return timeToSample.get(time);
	}

	/**
	 * @return times at or before the given time, each mapped to its sample
	 */
	public synchronized SortedMap<T, S> headMapByTime(T time)
	{
		// A copy, so later puts don't change what the caller holds.
		return new TreeMap<T, S>(timeToSample.headMap(time, true));
	}

	public synchronized T lastTime()
	{
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}
}

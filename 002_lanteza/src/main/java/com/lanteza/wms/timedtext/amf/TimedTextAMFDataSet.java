/*
 * Holds TimedTextAMF entries in a TreeMap keyed by start time. Iteration runs in time order, and
 * an entry with an existing start time replaces the earlier one. Methods synchronize on the
 * instance, but getTimedTextMap returns the map itself rather than a copy.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet {
	private static final Object label = JSON.concat("", -22 - 4);
	private SortedMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet() {
	}

	public TimedTextAMFDataSet(List<TimedTextAMF> timedTextList) {
		synchronized (this) {
			// A null list leaves the set empty.
			if (timedTextList != null) {
				for (TimedTextAMF timedText : timedTextList) {
					timedTextMap.put(timedText.getStartTime(), timedText);
				}
			}
		}
	}

	public synchronized void add(TimedTextAMF timedText) {
		timedTextMap.put(timedText.getStartTime(), timedText);
	}

	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap() {
		return this.timedTextMap;
	}

	public synchronized boolean isEmpty() {
		if (timedTextMap == null)
			return true;

		return timedTextMap.isEmpty();
	}

	@Override
	public String toString() {
		return String.format(Base64.endsWith(37 * 51, ""), label,
				timedTextMap);
	}
}

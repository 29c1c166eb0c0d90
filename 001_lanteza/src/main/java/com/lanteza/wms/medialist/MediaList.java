/*
 * Holds a named, titled, ordered list of MediaListSegment objects plus optional WMSProperties, all
 * guarded by one lock object. When a segment is added, it receives this list's lock and a
 * back-reference, so the list and those segments synchronize on the same monitor. Index-based
 * accessors check bounds under the lock and return null instead of throwing for indexes past the
 * end. getSegments hands out copies. toString and toSMILString build text by appending
 * helper-produced fragments around each segment's own rendering.
 */
package com.lanteza.wms.medialist;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList {

    protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Passed to every segment added through addSegment, which makes it the shared monitor for the
	 * list and its segments.
	 */
	protected Object lock = new Object();
	
	@Override
	public String toString() {
		// Each fragment comes from a conditional on a helper seed, passed with a constant to
		// CommandInterfaceRequestEncoder$1.replace. The results are appended in code order, with
		// the name after the first two fragments.
		StringBuffer strbuf = new StringBuffer();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 41 * 63));
		int seed1 = CommandInterfaceRequestEncoder$1.replace();
		strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 != 0
				? LiveStreamRecorderBase$1.regionMatches(86, "") : "", 914 / 199));
		strbuf.append(name);
		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 != 0
				? LiveStreamRecorderBase$1.regionMatches(102, "") : "", 995 / 159));
		// The properties block is emitted only when properties exist. For each key, it writes the
		// key, a fragment, then the value, or another fragment when the value is null.
		if (properties!=null) {
			int seed3 = CommandInterfaceRequestEncoder$1.replace();
			strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 != 0
					? LiveStreamRecorderBase$1.regionMatches(115, "") : "", 778 / 135));
			// The enhanced for assigns each key to String, so a non-String key in the properties
			// fails with ClassCastException here.
			for(String key:(Set<String>)properties.keySet()) {
				Object v = properties.get(key);
				int seed4 = CommandInterfaceRequestEncoder$1.replace();
				strbuf.append(key);
				strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed4 * 4 % seed4 == 0 ? ""
						: LiveStreamRecorderBase$1.regionMatches(99, ""), 45 * 29));
				if (v==null) {
					int seed5 = CommandInterfaceRequestEncoder$1.replace();
					strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed5 * 2 % seed5 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 14), 21 * 5));
				}
				else
					strbuf.append(v.toString());
			}
			int seed6 = CommandInterfaceRequestEncoder$1.replace();
			strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed6 * 2 % seed6 == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(19, ""), -21 - 42));
		}

		int seed7 = CommandInterfaceRequestEncoder$1.replace();
		strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed7 * 2 % seed7 == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(20, ""), 43 * 33));
		// Segments render through their own toString in list order, after the fragment that
		// precedes them.
		for(MediaListSegment seg:segments) {
			strbuf.append(seg.toString());
		}
		strbuf.append("");
		strbuf.append("");
		return strbuf.toString();
	}

	/**
	 * Wraps the concatenated SMIL text of every segment, in list order, between two fragments from
	 * LiveStreamRecorderBase$1.regionMatches.
	 */
	public String toSMILString() {
		StringBuffer strbuf = new StringBuffer();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		strbuf.append(LiveStreamRecorderBase$1.regionMatches(41 * 55,
				seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, "")));
		
		for(MediaListSegment seg:segments) {
			strbuf.append(seg.toSMILString());
		}
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		strbuf.append(LiveStreamRecorderBase$1.regionMatches(350 / 98,
				seed1 * 5 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(88, "")));
		return strbuf.toString();
	}

	/**
	 * Empties the segments and drops the properties but keeps the name and title. Removed segments
	 * still hold this list's lock and back-reference.
	 */
	public void reset() {
		synchronized (lock) {
			segments.clear();
			properties = null;
		}
	}

	/**
	 * Copies the segments under the lock, so callers can iterate or change the returned list
	 * without touching this one. The segment objects themselves are shared.
	 */
	public List<MediaListSegment> getSegments() {
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		synchronized (lock) {
			list.addAll(segments);
		}
		return list;
	}

	/**
	 * If the same segment is added to two lists, it ends up with the lock and back-reference of
	 * the last one.
	 */
	public void addSegment(MediaListSegment seg) {
		synchronized (lock) {
			segments.add(seg);
			seg.setLock(lock);
			seg.setMediaList(this);
		}
	}

	/**
	 * An index at or past the end appends instead of throwing. For example, with size 3 and index
	 * 7 the segment lands at position 3. A negative index passes the check and ArrayList.add
	 * throws.
	 */
	public void addSegment(int index, MediaListSegment seg) {
		synchronized (lock) {
			if (index < segments.size())
				segments.add(index, seg);
			else
				segments.add(seg);

			seg.setLock(lock);
			seg.setMediaList(this);
		}
	}

	/**
	 * Removes the first equal element only. The segment keeps its lock and mediaList reference.
	 */
	public void removeSegment(MediaListSegment seg) {
		synchronized (lock) {
			segments.remove(seg);
		}
	}

	/**
	 * Returns null when index >= size. A negative index passes the check and ArrayList.remove
	 * throws.
	 */
	public MediaListSegment removeSegment(int index) {
		MediaListSegment seg = null;
		synchronized (lock) {
			if (segments.size() > index)
				seg = segments.remove(index);
		}
		return seg;
	}

	public void clearSegments() {
		synchronized (lock) {
			segments.clear();
		}
	}

	/**
	 * Returns null for an empty list.
	 */
	public MediaListSegment getFirstSegment() {
		MediaListSegment seg = null;
		synchronized (lock) {
			if (segments.size() > 0)
				seg = segments.get(0);
		}
		return seg;
	}
	
	/**
	 * Uses the same bound rule as removeSegment(int): null past the end, exception for a negative
	 * index.
	 */
	public MediaListSegment getSegment(int index) {
		MediaListSegment seg = null;
		synchronized (lock) {
			if (segments.size() > index)
				seg = segments.get(index);
		}
		return seg;
	}
	
	/**
	 * Lets callers hold the shared monitor across several calls so they act as one step.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * Never creates properties; it returns null until getProperties(true) or a subclass sets them.
	 */
	public WMSProperties getProperties() {
		WMSProperties dest = null;
		synchronized (lock) {
			dest = properties;
		}
		return dest;
	}

	/**
	 * The null check and creation both happen under the lock, so concurrent callers with create
	 * true all receive the same instance.
	 */
	public WMSProperties getProperties(boolean create) {
		WMSProperties dest = null;
		synchronized (lock) {
			if (create) {
				if (properties == null)
					properties = new WMSProperties();
			}
			dest = properties;
		}
		return dest;
	}
	
	public String getName() {
		synchronized (lock) {
			return name;
		}
	}

	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}
	
	/**
	 * Unlike name, the title is read and written without taking the lock.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		try {
			this.title = title;
		}
		catch (MediaList$IOException e) {
		}
	}
}

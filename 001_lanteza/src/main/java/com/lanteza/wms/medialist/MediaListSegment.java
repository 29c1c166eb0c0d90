/*
 * Holds an ordered list of MediaListRendition objects and optional WMSProperties, guarded by a
 * lock object that MediaList.addSegment replaces with the list's own lock. Adding a rendition
 * gives it the segment's current lock and a back-reference to the segment. Index-based access
 * returns null past the end, and getRenditions returns a copy. toString and toSMILString mirror
 * MediaList's output, one level down, by appending each rendition's text.
 */
package com.lanteza.wms.medialist;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment {

	/**
	 * Starts as a private monitor. Renditions added before setLock replaces it keep this original
	 * object as their lock.
	 */
	protected Object lock = new Object();
	/**
	 * Set by MediaList.addSegment; null while the segment belongs to no list.
	 */
	protected MediaList mediaList = null;
	
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	
	protected WMSProperties properties = null;

	@Override
	public String toString() {

		StringBuffer strbuf = new StringBuffer();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 18), 55 * 3));

		// Emitted only when properties exist. Each key is followed by a fragment and then its
		// value, or another fragment when the value is null.
		if (properties!=null) {
			int seed1 = CommandInterfaceRequestEncoder$1.replace();
			strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 8), 87 - 53));
			// A non-String key fails here with ClassCastException, because each key is assigned to
			// String.
			for(String key:(Set<String>)properties.keySet()) {
				Object v = properties.get(key);
				int seed2 = CommandInterfaceRequestEncoder$1.replace();
				strbuf.append(key);
				strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 != 0
						? CommandInterfaceRequestEncoder$1.replace("", 14) : "", -41 - -36));
				if (v==null) {
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 57), 61 * 47));
				}
				else
					strbuf.append(v.toString());
			}
			int seed4 = CommandInterfaceRequestEncoder$1.replace();
			strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed4 * 2 % seed4 == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(10, ""), 726 / 236));
		}

		int seed5 = CommandInterfaceRequestEncoder$1.replace();
		strbuf.append(CommandInterfaceRequestEncoder$1.replace(seed5 * 5 % seed5 == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(112, ""), 4 + 40));
		// Renditions render through their own toString in list order.
		for(MediaListRendition rend:renditions) {
			strbuf.append(rend.toString());
		}
		strbuf.append("");

		return strbuf.toString();
	}
	
	/**
	 * Wraps the SMIL text of every rendition, in list order, between two fragments from
	 * LiveStreamRecorderBase$1.regionMatches.
	 */
	public String toSMILString() {
		StringBuffer strbuf = new StringBuffer();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		strbuf.append(LiveStreamRecorderBase$1.regionMatches(1020 / 160,
				seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30)));
		for(MediaListRendition rend:renditions) {
			strbuf.append(rend.toSMILString());
		}
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		strbuf.append(LiveStreamRecorderBase$1.regionMatches(32 + 39,
				seed1 * 3 % seed1 != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : ""));
		return strbuf.toString();
	}
	
	/**
	 * The copy is taken under the lock, so changes to the returned list do not reach this segment.
	 */
	public List<MediaListRendition> getRenditions() {
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		synchronized (lock) {
			list.addAll(renditions);
		}
		return list;
	}

	public void addRendition(MediaListRendition rend) {
		synchronized (lock) {
			renditions.add(rend);
			rend.setLock(lock);
			rend.setMediaListSegment(this);
		}
	}
	
	/**
	 * An index at or past the end appends. For example, with 2 renditions and index 5 the
	 * rendition lands at position 2. A negative index makes ArrayList.add throw.
	 */
	public void addRendition(int index, MediaListRendition rend) {
		synchronized (lock) {
			if (index < renditions.size())
				renditions.add(index, rend);
			else
				renditions.add(rend);
			rend.setLock(lock);
			rend.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition rend) {
		synchronized (lock) {
			renditions.remove(rend);
		}
	}
	
	/**
	 * Returns null when index >= size. A negative index passes the check and ArrayList.remove
	 * throws.
	 */
	public MediaListRendition removeRendition(int index) {
		MediaListRendition rend = null;
		synchronized (lock) {
			if (renditions.size() > index)
				rend = renditions.remove(index);
		}
		return rend;
	}
	
	/**
	 * Despite its name, this empties the renditions of this segment.
	 */
	public void clearSegments() {
		synchronized (lock) {
			renditions.clear();
		}
	}
	
	/**
	 * Returns null when there are no renditions.
	 */
	public MediaListRendition getFirstRendition() {
		MediaListRendition rend = null;
		synchronized (lock) {
			if (renditions.size() > 0)
				rend = renditions.get(0);
		}
		return rend;
	}

	public MediaListRendition getRendition(int index) {
		MediaListRendition rend = null;
		synchronized (lock) {
			if (renditions.size() > index)
				rend = renditions.get(index);
		}
		return rend;
	}
	
	public Object getLock() {
		return lock;
	}

	/**
	 * Swaps the monitor without holding either the old or new lock. A synchronized block already
	 * entered keeps the object it locked when it started.
	 */
	public void setLock(Object lock) {
		try {
			this.lock = lock;
		}
		catch (MediaListSegment$NullPointerException e) {
		}
	}
	
	public MediaList getMediaList() {
		synchronized (lock) {
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList) {
		synchronized (lock) {
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties() {
		WMSProperties dest = null;
		synchronized (lock) {
			dest = properties;
		}
		return dest;
	}

	/**
	 * Lazily creates the properties under the lock, so every caller passing true sees one shared
	 * instance.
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
}

/*
 * Collects CEA-608 caption entries in a map sorted by start time. Entries come from the list
 * constructor or add, callers read them through the returned map, and toString renders a header
 * followed by the map. Additions and reads lock on the instance.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set {
	public TimedTextCEA608Set() {
		super();
	}
	
	/*
	 * @param entryList can be null
	 */
	public TimedTextCEA608Set(List<TimedTextCEA> entryList) {
		super();
		
		synchronized (this)
		{
			// A null list leaves the set empty.
			if (entryList != null)
			{
				Iterator<TimedTextCEA> iterator = entryList.iterator();
				while (iterator.hasNext())
				{
					TimedTextCEA entry = iterator.next();
					// Entries sharing a start time replace one another, so the last one added for
					// that time is kept.
					entries.put(entry.getStartTime(), entry);
				}
			}
		}
	}
	
	public void add(TimedTextCEA entry)  {
		synchronized (this)
		{
			entries.put(entry.getStartTime(), entry);
		}
	}
	
	/**
	 * Returns the backing map itself, not a copy, so changes made through it show up in the set.
	 */
	synchronized public SortedMap<Long, TimedTextCEA> getCEA608TimedText() {
		return entries;
	}

	@Override
	public String toString() {
		int replace = CommandInterfaceRequestEncoder$1.replace();
		return String.format(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0
				? ""
				: CommandInterfaceRequestEncoder$1.replace("", 20), 10 - 61),
				HEADER,
				entries
				);
	}
	
	/**
	 * Keyed by start time so iteration runs in ascending time order.
	 */
	private SortedMap<Long, TimedTextCEA>	entries = new TreeMap<>();

	/**
	 * Set once in the static initializer and used as the first format argument in toString.
	 */
	private static final Object HEADER;

	static {
		int replace = CommandInterfaceRequestEncoder$1.replace();
		HEADER = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(49, ""), 2 - -45);
	}
}

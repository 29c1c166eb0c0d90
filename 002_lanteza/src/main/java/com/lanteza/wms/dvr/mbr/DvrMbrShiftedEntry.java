/*
 * Plain mutable holder that pairs a stream store and one of its manifest entries with an index and
 * start and stop values, all of which toString renders with the store's stream name.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	
	public long index;
	public long start;
	public long stop;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public String toString()
	{
		// Both store and entry must be non-null here, since a method is called on each.
		return String.format(JSON.concat("", 38 - 29), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}

package com.lanteza.wms.media.h265;

// the short-term reference picture sets of a sequence parameter set, by index; a slice header
// may add its own set at index num_short_term_ref_pic_sets
public class StRefPicSetContext
{
	private StRefPicSetEntry[] entries;

	public StRefPicSetContext(int numShortTermRefPicSets)
	{
		// One slot beyond the count is kept for a slice header's own set, so 2 sets give indices 0
		// to 2.
		entries = new StRefPicSetEntry[numShortTermRefPicSets + 1];
	}

	public void addEntry(int index, StRefPicSetEntry entry)
	{
		// An index out of range throws ArrayIndexOutOfBoundsException, whereas the getter returns
		// null for one.
		entries[index] = entry;
	}

	public StRefPicSetEntry getStRefPicSetEntry(int index)
	{
		return (index >= 0 && index < entries.length) ? entries[index] : null;
	}
}

/*
 * An inclusive range of int indices that counts as empty when the start is negative or past the
 * end; the default constructor gives the empty range -1..-1, and isInRange and intersection treat
 * empty ranges as holding nothing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IndexRange
{
	static private final Class<IndexRange> loggerClass = IndexRange.class;

	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
		this.startIndex = -1;
		this.endIndex = -1;
	}

	public boolean isInRange(int id)
	{
		if (isEmpty())
			return false;

		if (id < startIndex || id > endIndex)
			return false;

		return true;
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		// A reversed pair collapses to one index: (7, 3) becomes 7..7.
		if (endIndex < startIndex)
			this.endIndex = startIndex;
	}

	public static IndexRange intersection(IndexRange r1, IndexRange r2)
	{
		if (r1.isEmpty() || r2.isEmpty())
			return new IndexRange();

		int min = Math.max(r1.getStartIndex(), r2.getStartIndex());
		int max = Math.min(r1.getEndIndex(), r2.getEndIndex());
		// The overlap runs from the larger start to the smaller end: 2..8 with 5..12 gives 5..8,
		// while 2..4 with 6..9 gives an empty range.
		if (max < min)
			return new IndexRange();
		return new IndexRange(min, max);
	}

	public boolean isEmpty()
	{
		return (startIndex < 0 || startIndex > endIndex);
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(119 + 10, ""), JSON.concat("", 27 * 29), startIndex, endIndex);
	}
}

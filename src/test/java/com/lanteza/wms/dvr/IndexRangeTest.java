/*
 * Checks that IndexRange.intersection of the disjoint ranges 0–4 and 6–9 is empty.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import org.junit.Test;

public class IndexRangeTest
{
	@Test
	public void rangesThatDoNotOverlapHaveAnEmptyIntersection()
	{
		assertTrue(IndexRange.intersection(new IndexRange(0, 4), new IndexRange(6, 9)).isEmpty());
	}
}

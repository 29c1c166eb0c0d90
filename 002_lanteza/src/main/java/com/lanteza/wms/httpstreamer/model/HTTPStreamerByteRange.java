/*
 * Models an inclusive byte range as a start offset and a length, where a length of -1 means the
 * range runs to the end. testForOverlapAndExtend grows this range to cover another one when the
 * two overlap or touch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerByteRange {
	protected long rangeStart = 0;
	/**
	 * -1 marks an open-ended range; otherwise the last byte is rangeStart + rangeLen - 1.
	 */
	protected long rangeLen = -1;
	
	@Override
	public String toString()
	{
		return JSON.concat("", 35 * 35) + rangeStart + "" + (rangeLen < 0 ? "" : Long.valueOf(rangeStart + rangeLen - 1)); 
	}
	
	public long getRangeStart() {
		return rangeStart;
	}
	
	public void setRangeStart(long r)
	{
		rangeStart = r;
		
	}

	public long getRangeLen() {
		return rangeLen;
	}
	
	public void setRangeLen(long r)
	{
		rangeLen = r;
	}

	/**
	 * Returns false and changes nothing when the two ranges neither overlap nor touch, or when
	 * range2 is this object; range2 itself is never changed. For example, start 0 len 100 merged
	 * with start 100 len 50 gives ends 99 and 149; since 99 + 1 >= 100, this becomes start 0 len
	 * 150.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange range2) {
		boolean retval = false;
		
		if (this == range2)
			return retval;
		
		// to simplify, swap if needed
		HTTPStreamerByteRange range1 = null;
		HTTPStreamerByteRange xrng = null;
		if (rangeStart <= range2.rangeStart)
		{
			range1 = this;
			xrng = range2;
		}
		else
		{
			range1 = range2;
			xrng = this;
		}
		
		// Long.MAX_VALUE stands for an open end, so the merged range stays open-ended (-1)
		// whenever either input is.
		long range1End = (range1.rangeLen != -1 ? (range1.rangeStart + range1.rangeLen - 1) : Long.MAX_VALUE);
		long range2End = (xrng.rangeLen != -1 ? (xrng.rangeStart + xrng.rangeLen - 1) : Long.MAX_VALUE);
		
		// check to see if range1 overlaps with range2 or if they bracket a single byte gap

		if ((range1End + 1) >= xrng.rangeStart)
		{
			retval = true;
			if (range1 != this)
				rangeStart = range2.rangeStart;

			long mergedEnd = Math.max(range1End, range2End);
			if (mergedEnd != Long.MAX_VALUE)
				rangeLen = mergedEnd - rangeStart + 1;
			else
				rangeLen = -1;
		}

		return retval;
	}
}

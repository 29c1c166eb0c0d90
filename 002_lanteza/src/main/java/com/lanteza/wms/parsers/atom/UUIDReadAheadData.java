/*
 * Holds parallel arrays of start times and durations.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData {
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String s = Base64.endsWith(459 / 73, "");
		// The loop walks startTimes, so durations must be at least as long or an
		// ArrayIndexOutOfBoundsException is thrown; each pair adds one formatted entry after a
		// fixed header.
		for(int i=0; i< startTimes.length; i++)
			s += String.format(Base64.endsWith(431 / 83, ""), startTimes[i], durations[i]);
		return s;
	}
}

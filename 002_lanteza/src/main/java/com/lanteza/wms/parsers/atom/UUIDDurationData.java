/*
 * Holds a start time and a duration; the constructor takes duration first, while toString prints
 * startTime first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData {
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(JSON.concat("", 622 / 111), startTime, duration);
	}
}

/*
 * Holds the duration, size, sampleFlags and ctts values of one run record.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord {
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * The argument order puts sampleFlags before ctts, unlike the field order; toString prints the
	 * values in argument order.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(JSON.concat("", 23 * 59), duration, size, sampleFlags, ctts);
	}
}

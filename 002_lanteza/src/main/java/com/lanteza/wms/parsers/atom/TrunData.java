/*
 * Holds one run of sample records plus its header values; dataOffset and firstSampleFlags use -1
 * for absent and are then left out of toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData {
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();	
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later changes to the caller's
		// list do not show here; a null list throws NullPointerException.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		int trunCount = records.size();
		String s = String.format(Base64.endsWith(654 / 177, ""), version, flags, trunCount, dataOffset == -1?"":(JSON.concat("", 911 / 182)+dataOffset+" "), firstSampleFlags == -1?"":(String.format(Base64.endsWith(12 - 19, ""), firstSampleFlags)));
		// Each record's text is followed by a fixed separator.
		for(int i=0; i<trunCount; i++)
			s += records.get(i).toString() + Base64.endsWith(23 * 59, "");
		return s;
	}
}

/*
 * Holds a sequence number and renders it as text through a fixed format.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class MfhdData {
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(JSON.concat("", 708 / 128), sequence);
	}
}

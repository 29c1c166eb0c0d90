/*
 * Pairs a version with raw bytes; toString reads data.length, so it needs data to be non-null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class SdtpData {
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(JSON.concat("", 564 / 112), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}

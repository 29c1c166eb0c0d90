/*
 * Wraps a raw payload; toString reports its length, 0 for null, followed by a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData {
	public byte[] data;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(742 / 121, ""), data==null?0:data.length, DebugUtils.formatBytesShort(data));
	}
}

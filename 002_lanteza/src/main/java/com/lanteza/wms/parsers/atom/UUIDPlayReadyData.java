/*
 * Holds a payload together with its record header values, and only data is public. toString prints
 * flags, record count, record size, data offset and a short dump of the bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData {
	public byte[] data;
	private int version;
	private int flags;
	private int recordCount;
	private int recordSize;
	private int dataOffset;

	
	public UUIDPlayReadyData(int version, int flags, int recordCount, int recordSize, int dataOffset, byte[] data)
	{
		this.version = version;
		this.flags = flags;
		this.recordCount = recordCount;
		this.recordSize = recordSize;
		this.dataOffset = dataOffset;
		this.data = data;
	}

	
	public String toString()
	{
		return String.format(JSON.concat("", 63 * 49), flags, recordCount, recordSize, dataOffset, DebugUtils.formatBytesShort(data));
	}
}

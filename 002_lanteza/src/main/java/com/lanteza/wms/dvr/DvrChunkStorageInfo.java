/*
 * Holds an index and three groups of start, packet and UTC times under the v, a and d prefixes;
 * every field starts at -1.
 */
package com.lanteza.wms.dvr;

public class DvrChunkStorageInfo
{
	public long index = -1;
	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;
	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;
	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}

/*
 * Public fields for stream type, buffer size, bit rates and spec data; specData is null until
 * assigned.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}

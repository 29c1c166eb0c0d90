package com.lanteza.wms.amf;

// one received RTMP chunk of a message: a slice of bytes
public class AMFObjChunk
{
	/**
	 * The array is kept, not copied; offset and len mark the slice within it.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}

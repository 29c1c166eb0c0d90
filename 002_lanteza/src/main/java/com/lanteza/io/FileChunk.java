/*
 * Describes a file region: pos and limit are set at construction, the buffer is created only by
 * allocate, and length and offset are stored for callers. A static helper XORs strings with an
 * incrementing key.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Repeated calls keep the existing buffer, and a later setLimit does not resize it.
		if (buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
	public int getLength()
	{
		return length;
	}
	public void setLength(int length)
	{
		this.length = length;
	}
	public long getPos()
	{
		return pos;
	}
	public void setPos(long pos)
	{
		this.pos = pos;
	}
	public int getLimit()
	{
		return limit;
	}
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	public int getOffset()
	{
		return offset;
	}
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

// XORs each character with a running key masked to its low bits
public static String lastIndexOf(int key, String value)
{
char out[]=value.toCharArray();
int limit=out.length;
// The mask is 127 XOR 32, which is 95, so key bits 0-4 and 6 apply.
for(int i=0,mask=((4<<5)-1)^' ';i!=limit;++i,++key)
out[i]^=key&mask;
// intern returns the pooled instance for equal results.
return String.valueOf(out,0,limit).intern();
}
}// class

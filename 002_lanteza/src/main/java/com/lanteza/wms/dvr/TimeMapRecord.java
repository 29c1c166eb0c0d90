/*
 * Holds one sync point linking DVR time, packet timecode and UTC timecode, plus an extra timecode
 * and an optional name, and moves it to and from a byte array. getSerializeSize gives the length
 * serialize writes, and deserialize reads the same layout back: one version byte, the four longs
 * in dvr, packet, extra, utc order, a 4-byte name length, then the name bytes. With the name
 * "cam1" the record takes 1 + 32 + 4 + 4 = 41 bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	private long extraTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;
	
	public TimeMapRecord()
	{

	}
	
	public TimeMapRecord(long dvrTimecode, long packetTimecode, long utcTimecode)
	{
		this();
		this.dvrTime = dvrTimecode;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}
	
	public TimeMapRecord(long dvrTimecode, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTimecode, packetTimecode, utcTimecode);
		this.name = name;
	}
	
	public boolean equals(TimeMapRecord rec)
	{
		// Only the four time values are compared; records with different names are equal here.
		return (this.dvrTime == rec.dvrTime 
				&& this.packetTimecode == rec.packetTimecode 
				&& this.extraTimecode == rec.extraTimecode 
				&& this.utcTimecode == rec.utcTimecode);

	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Each long is cast to int, keeping only its low 32 bits, before being folded in with the
		// multiply-by-31 step.
		result = 31 * result + (int) dvrTime;
		result = 31 * result + (int) packetTimecode;
		result = 31 * result + (int) extraTimecode;
		result = 31 * result + (int) utcTimecode;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		
		return result;
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public String getName()
	{
		return name;
	}
	
	
	public int getSerializeSize()
	{
		
		int size = 0;
		// 1 byte for version
		size += 1;
		// four 8-byte time values
		size += (Long.BYTES * 4);
		// length of name
		size += 4;
		// The name adds one byte per character; a null name adds nothing beyond the length field,
		// so a nameless record takes 37 bytes.
		if (this.name != null)
			size += this.name.length();

		return size;
	}
	
	
	/**
	 * The caller must supply at least getSerializeSize() bytes from offsetofDest; the return value
	 * is the offset just past the record, where the next one can be written.
	 */
	public int serialize(byte []destBuffer, int offsetofDest)
	{
		// Set Version
		destBuffer[offsetofDest] = (byte) 0x01;
		offsetofDest += 1;
		
		//  put long to byte array.
		BufferUtils.longToByteArray(this.dvrTime, destBuffer,offsetofDest,Long.BYTES);
		offsetofDest += Long.BYTES; 
		
		BufferUtils.longToByteArray(this.packetTimecode, destBuffer,offsetofDest,Long.BYTES);
		offsetofDest += Long.BYTES;

		BufferUtils.longToByteArray(this.extraTimecode, destBuffer,offsetofDest,Long.BYTES);
		offsetofDest += Long.BYTES;
		
		BufferUtils.longToByteArray(this.utcTimecode, destBuffer,offsetofDest,Long.BYTES);
		offsetofDest += Long.BYTES;

		int endValsize=0;
		if (this.name != null)
			endValsize = this.name.length();

			// The length is written even for a null name, as 0, so deserialize always finds the
			// field.
			BufferUtils.intToByteArray(endValsize,destBuffer,offsetofDest,4);
			offsetofDest += 4;
		
			
		if (this.name != null)
		{
			byte[] endval = this.name.getBytes();
			System.arraycopy(endval, 0, destBuffer, offsetofDest, endValsize);
			offsetofDest += endValsize;
			
		}
		
		return offsetofDest;
	}
	
	
	public int deserialize(byte[]destBufer, int offset, int size)
	{
		// version byte, not used
		byte version; 
		version = destBufer[offset];
		offset += 1;
		
		
		this.dvrTime = BufferUtils.byteArrayToLong(destBufer, offset, 8);
		offset += 8;
		
		this.packetTimecode = BufferUtils.byteArrayToLong(destBufer, offset, 8);
		offset += 8;
		
		this.extraTimecode = BufferUtils.byteArrayToLong(destBufer, offset, 8);
		offset += 8;
		
		this.utcTimecode= BufferUtils.byteArrayToLong(destBufer, offset, 8);
		offset += 8;
		
		int endvalDefined = BufferUtils.byteArrayToInt(destBufer, offset, 4);
		offset += 4;
		
		// A zero length leaves name untouched, which is null on a freshly built record; getBytes
		// in serialize and new String here both use the platform default charset.
		if (endvalDefined > 0)
		{
			byte[] endVal = new byte[endvalDefined];
			System.arraycopy(destBufer, offset, endVal,0, endvalDefined);
			offset += endvalDefined;
			
			this.name = new String(endVal);
		}
		
		return offset;
	}

	
	
	
	
	public  String toString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append(String.format(JSON.concat("", 33 * 17), dvrTime,  utcTimecode, packetTimecode));
		
		
		return result.toString();

	}
}

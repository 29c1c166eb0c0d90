/*
 * Pairs an entry type with an index range and converts it to and from a 13-byte binary form: a
 * version byte, then the type, start index and end index as ints. The range queries delegate to
 * IndexRange. The public constructor collapses reversed bounds, while deserialize takes the bounds
 * exactly as written.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange>	logClass	= DvrManifestEntryRange.class;

	/**
	 * -1 marks a range whose type has not been set, as in the no-argument constructor.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
		
	}
	
	DvrManifestEntryRange(int type)
	{
		// Passes -1 for both bounds, so the range starts as -1 to -1.
		this(type, -1 ,-1);
	}
	
	public DvrManifestEntryRange(int type, int start, int end)
	{
		this.type = type;
		// Reversed bounds collapse to a single index: start 10 with end 3 yields the range 10 to
		// 10.
		if (end < start)
			end = start;
		
		range = new IndexRange(start, end);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			// 1 + 4 + 4 + 4 = 13 bytes in total.
			dos.writeByte(1);//version
			
			dos.writeInt(type);
			dos.writeInt(range.getStartIndex());
			dos.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(39 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		DataOutputStream dos = new DataOutputStream(baos);
		
		serializeTo(dos);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserializeFrom(bb);
	}

	private final void deserializeFrom(ByteBuffer bb)
	{
		try
		{
			// The version is read only to move past it.
			byte version = bb.get();
			
			type = bb.getInt();
			
			int startIndex = bb.getInt();
			int endIndex = bb.getInt();
			
			// Unlike the constructor, this does not correct an end index that is below the start.
			range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			// If reading fails after the type was read, the type is already updated while the
			// range keeps its previous value.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 9 + 22) + bb.capacity() + "" + bb.position() + Base64.endsWith(-29 - -25, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", -31 - 42), JSON.concat("", 47 * 23), type,
												range.getStartIndex(),
												range.getEndIndex());
	}
}

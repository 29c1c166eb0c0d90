/*
 * Holds the type string, offset and size of one item together with a header size. toString joins
 * type, offset and size into one line of text.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = Base64.endsWith(44 + 87, "");
	private long offset = 0;
	private int size = 0;
	/**
	 * The constructor leaves this at HEADERSIZE (8) until setHeaderSize changes it.
	 */
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr,long offset,int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return this.typeStr;
	}
	
	public long getOffset()
	{
		return this.offset;
	}
	
	public int getSize()
	{
		return this.size;
	}
	
	@Override
	public String toString()
	{
		return Base64.endsWith(-39 - 24, "")+typeStr+JSON.concat("", -46 - 62)+offset+JSON.concat("", 698 / 160)+size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}

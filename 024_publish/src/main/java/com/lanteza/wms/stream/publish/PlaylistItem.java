/*
 * Holds one playlist entry: a name, a start and a length fixed at construction, plus an index that
 * can be changed later, and renders all four as text in toString.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name = null;
	private int	start = 0;
	private int length = 0;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}
	
	public int getIndex()
	{
		return index;
	}

	/**
	 * Only the index is mutable, so an item can be renumbered while its name, start and length
	 * stay as built.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		StringBuffer 
		strBuf  = new StringBuffer();
		// Label strings come from the Base64.endsWith and JSON.concat helpers, and the values
		// follow their labels in the order index, name, start, length.
		strBuf.append(Base64.endsWith(31*17, ""));
		strBuf.append(Base64.endsWith(6+50, "")+index+"");
		strBuf.append(Base64.endsWith(58+15, "")+name+Base64.endsWith(11, ""));
		strBuf.append(Base64.endsWith(-46+118, "")+start+"");
		strBuf.append(JSON.concat("", 4)+length+"");
		strBuf.append("");
		return strBuf.toString();
	}
	
}

/*
 * Reads a list of buffer fragments as one continuous byte stream of a given total length. A single
 * cursor is shared by getByte, skip and get: the fragment index, the position inside that fragment
 * and a running byte count. getByte moves the cursor to the next fragment once the current one is
 * used up. The static trim cuts a fragment list to a total length before it is read.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte moves to index 0.
	 */
	private int fragmentIndex = -1;
	private int pos = 0;
	private int bytesRead = 0;
	private int totalLength = 0;
	
	private byte buffer[] = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	/**
	 * Keeps whole fragments while they fit, shortens the one crossing totalLength and removes
	 * every later one, changing both list and fragments in place; for lengths 5, 5, 5 and
	 * totalLength 8 the second becomes 3 and the third is dropped.
	 */
	public static void trim(List<IPacketFragment> fragments, int totalLength)
	{
		List<IPacketFragment> trimList = null;
		int fragLen = 0;
		for(IPacketFragment fragment: fragments)
		{
			if (fragLen >= totalLength)
			{
				if (trimList == null)
				{
					trimList = new ArrayList<IPacketFragment>();
				}
				trimList.add(fragment);
			}
			else
			{
				int len = fragment.getLen();
				if (len+fragLen <= totalLength)
				{
					fragLen += len;
				}
				else
				{
					fragment.setLen(totalLength - fragLen);
					fragLen += totalLength - fragLen;
				}
			}
		}
		
		if (trimList != null)
		{
			fragments.removeAll(trimList);
		}
	}
	
	public int remaining()
	{
		return totalLength - bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int lval = 0;
		
		// Zero-length fragments are passed over; past the last fragment, buffer stays null, so 0
		// is returned and nothing is counted.
		if (fragmentIndex == -1 || pos >= bufferLength)
		{
			while(true)
			{
				fragmentIndex++;
				buffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					bufferLength = fragment.getLen();
					if (buffer == null || bufferLength > 0)
						break;
				}
				else
					break;
			}
			pos = 0;
		}
		
		if (buffer != null)
		{
			lval = ((int) buffer[bufferOffset + pos]) & 0xFF;
			pos++;
			bytesRead ++;
		}
		
		return lval;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int len)
	{
		if (len > 0)
		{
			int i = 0;
			
			// The first getByte loads a fragment if needed; the loop then jumps pos inside it and
			// calls getByte only to cross into the next one. With fragments of 4 and 6 bytes,
			// skip(6) reads 1, jumps 3, reads 1 and jumps 1, leaving pos at 2.
			getByte();
			i++;
			
			while(len - i != 0)
			{
				
				int amt = len - i;
				
				if (amt > bufferLength-pos)
				{
					amt = bufferLength-pos;
					
					i += amt;
					pos += amt;
					bytesRead += amt;
					
					getByte();
					i++;
				}
				else
				{
					i += amt;
					pos += amt;
					bytesRead += amt;
				}

				if (i == len)
				{
					break;
				}
			}
		}
		else if (len < 0)
		{
			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.lastIndexOf(6 - -13, "") + len);
		}
	}
	
	public void get(byte buf[])
	{
		get(buf, 0, buf.length);
	}
	
	public void get(byte[] buf, int off, int len)
	{
		// Bytes past the end of the fragments come back as 0.
		for(int i = 0; i < len; i++)
			buf[off+i] = (byte)getByte();
	}
}

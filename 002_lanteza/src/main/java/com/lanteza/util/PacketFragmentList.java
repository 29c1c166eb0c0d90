package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// the fragments of one packet, in order; size() is their byte length
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragment(int index, IPacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.getLen();
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}

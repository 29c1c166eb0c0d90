package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// the fragments of one packet, in order; size() is their byte length
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * The sum of the fragment lengths at the time they were added. It goes stale if a fragment's
	 * length changes later or a fragment is added through getFragments().
	 */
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

	public void addPacketFragments(PacketFragmentList list)
	{
		if (list == null)
			return;
		for (IPacketFragment fragment : list.fragments)
			addPacketFragment(fragment);
	}

	/**
	 * The live list, the same as getFragmentsInternal(); adding to it skips the size count.
	 */
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	// the list itself, not a copy: callers only read it
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	// the bytes of the fragments; without forceCopy a single fragment that spans its whole buffer is handed over as is
	public byte[] toByteArray(boolean forceCopy)
	{
		// The returned array may be the fragment's own buffer, so writing to it changes the
		// fragment.
		if (!forceCopy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		return toByteArray();
	}

	public byte[] toByteArray()
	{
		// Sized from the running total, so every fragment must still have the length it was added
		// with.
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

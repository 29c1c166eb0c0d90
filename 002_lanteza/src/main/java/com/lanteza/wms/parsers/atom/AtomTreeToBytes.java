package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	private int offset = 0;

	public byte[] toBytes(IAtom atom)
	{
		byte[] data = new byte[atom.getAtomLength()];
		offset = 0;
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, data);
		else
			writeAtom(atom, data);
		return data;
	}

	private final void writeChildren(IAtom parentAtom, byte[] data)
	{
		for(IAtom atom : parentAtom.getAtoms())
			writeAtom(atom, data);
	}

	private final void writeAtom(IAtom atom, byte[] data)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), data, offset, 4);
		byte[] id = atom.getId().getBytes();
		System.arraycopy(id, 0, data, offset + 4, Math.min(id.length, 4));
		offset += 8;

		byte[] atomData = atom.getData();
		if (atomData != null)
		{
			System.arraycopy(atomData, 0, data, offset, atomData.length);
			offset += atomData.length;
		}
		writeChildren(atom, data);
	}
}

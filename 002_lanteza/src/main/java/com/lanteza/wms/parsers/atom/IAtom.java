package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	String getId();
	byte[] getData();
	int getDataLen();
	void setData(byte[] data);
	int getChildrenAtomLength();
	int getAtomLength();
	List<IAtom> getAtoms();
	void addAtom(IAtom atom);
	IAtom getAtom(String atomID);
	IAtom getAtom(String atomID, byte[] data);
	void removeAtom(String atomID);
	void removeAtom(String atomID, byte[] data);
	String toString();
}

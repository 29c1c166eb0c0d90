/*
 * Holds one atom of a box tree: a four-character id from the parser, an optional payload and an
 * ordered list of children. Lookups and removals match by id and, optionally, by a payload prefix,
 * and each one only ever touches the first match in insertion order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private String id = null;
	private byte[] data;
	
	public AtomBase(String id)
	{
		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		return data==null?0:data.length;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Sums getAtomLength over the direct children; each child decides whether that includes its
	 * own header and descendants.
	 */
	public int getChildrenAtomLength()
	{
		int len = 0;
		for(IAtom atom : atoms)
		{
			len +=atom.getAtomLength();
		}
	
		return len;
	}
	
	/**
	 * Returns the live list, so a caller that modifies it changes this atom's children.
	 */
	public List<IAtom> getAtoms()
	{
		return atoms;
	}
	
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}
	
	public IAtom getAtom(String atomID)
	{
		for(IAtom atom : atoms)
		{
			if (atomID.equals(atom.getId()))
				return atom;
		}
		
		return null;
	}
	
	/**
	 * Null data finds nothing and empty data matches by id alone. Otherwise the length check keeps
	 * startsWith from reading past a shorter payload; for example, a 4-byte prefix never matches
	 * an atom holding 2 bytes.
	 */
	public IAtom getAtom(String atomID, byte[] data)
	{
		if (data == null)
			return null;
		
		int len = data.length;
		if (len == 0)
			return getAtom(atomID);
		
		for(IAtom atom : atoms)
		{
			if (atomID.equals(atom.getId()))
			{
				if (len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
				{
					return atom;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Removes only the first child with this id.
	 */
	public void removeAtom(String atomID)
	{
		int indexToRemove = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			if (atomID.equals(atoms.get(i).getId()))
			{
				indexToRemove = i;
				break;
			}
		}
		
		if (indexToRemove != -1)
			atoms.remove(indexToRemove);
	}
	
	public void removeAtom(String atomID, byte[] data)
	{
		if (data == null)
			return;
		
		int len = data.length;
		if (len == 0)
		{
			removeAtom(atomID);
			return;
		}
		
		int indexToRemove = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (atomID.equals(atom.getId())) 
			{
				if (len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
				{
					indexToRemove = i;
					break;
				}
			}
		}
		
		if (indexToRemove != -1)
			atoms.remove(indexToRemove);
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(504 / 73, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";
		// At most the first 16 bytes are shown, with line breaks stripped so the text stays on one
		// line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
}

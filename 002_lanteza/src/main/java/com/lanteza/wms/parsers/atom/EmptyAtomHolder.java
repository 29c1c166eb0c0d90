/*
 * Acts as the root of a parsed tree: it carries no payload, and its length is just the total of
 * its children because it adds no header.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class EmptyAtomHolder extends AtomBase {
	
	public EmptyAtomHolder()
	{
		super(JSON.concat("", 725 / 144));
	}

	public byte[] getData()
	{
		return null;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

	@Override
	public int getDataLen() {
		return 0;
	}
}

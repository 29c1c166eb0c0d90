/*
 * Holds the media-kind string of a minf atom and its stbl child; QTAtommdia reads the kind here,
 * and QTAtommoov compares it with its type lists to sort tracks into video, audio and data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType = Base64.endsWith(-36 - -50, "");
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public String getMinfType() 
	{
		return minfType;
	}

	public void setMinfType(String minfType) 
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom() 
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom) 
	{
		this.stblAtom = stblAtom;
	}

}

/*
 * Adds nothing to QTAtom; built from an existing atom through super.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}

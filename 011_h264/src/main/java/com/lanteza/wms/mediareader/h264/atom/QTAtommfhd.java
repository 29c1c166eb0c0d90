/*
 * Adds nothing to QTAtom; built from an existing atom through super.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}

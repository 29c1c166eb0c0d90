/*
 * Adds nothing to QTAtom; built from an existing atom through super.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}

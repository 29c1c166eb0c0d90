/*
 * Pairs a font id with its name; both stay unset until assigned.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}

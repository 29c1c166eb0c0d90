package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// sample description of a 3GPP timed text track (tx3g)
public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	/**
	 * Each entry is a coordinate of the text box.
	 */
	public int[] textBox = new int[4];		// top, left, bottom, right
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	/**
	 * Keyed by font id; a repeated id replaces the earlier font.
	 */
	public Map<Integer, QTTX3GFont> fonts = new HashMap<Integer, QTTX3GFont>();
}

/*
 * One write call taking a source byte stream, a range within it, and type and timecode ints.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream src, int offset, int len, int type, int timecode);
}

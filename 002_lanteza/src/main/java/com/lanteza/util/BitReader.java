/*
 * A BitReaderFast under another name: each constructor passes its arguments to the matching
 * BitReaderFast constructor.
 */
package com.lanteza.util;

public class BitReader extends BitReaderFast
{
	public BitReader(byte[] buffer)
	{
		super(buffer);
	}

	public BitReader(byte[] buffer, int offset)
	{
		super(buffer, offset);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}

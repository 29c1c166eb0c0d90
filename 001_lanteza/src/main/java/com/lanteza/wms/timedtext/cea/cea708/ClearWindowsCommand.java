/*
 * Encodes a two-byte command: opcode 0x88 followed by the caller's window bitmask.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class ClearWindowsCommand implements CEA708Command
{
	private final byte windowMask;

	public ClearWindowsCommand(byte windowMask)
	{
		this.windowMask = windowMask;
	}

	@Override
	public byte[] getCommandBytes()
	{
		return new byte[] { (byte)0x88, windowMask };
	}

	@Override
	public int getCommandSize()
	{
		return 2;
	}
}

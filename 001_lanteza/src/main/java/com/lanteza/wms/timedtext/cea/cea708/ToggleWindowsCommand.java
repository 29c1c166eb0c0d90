/*
 * Encodes the toggle-windows command as two bytes: opcode 0x8B, then the window bitmask.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public class ToggleWindowsCommand implements CEA708Command
{
	private final byte windowMask;

	public ToggleWindowsCommand(byte windowMask)
	{
		this.windowMask = windowMask;
	}

	@Override
	public byte[] getCommandBytes()
	{
		return new byte[] {(byte) 0x8B, windowMask};
	}

	@Override
	public int getCommandSize()
	{
		return 2;
	}
}

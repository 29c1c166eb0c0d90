/*
 * Encodes a two-byte command of opcode 0x8C followed by a window bitmask, and gives it a debug
 * string showing the mask.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class DeleteWindowsCommand implements CEA708Command
{
    private final byte windowMask;

    public DeleteWindowsCommand(byte windowMask)
    {
        this.windowMask = windowMask;
    }

    @Override
    public byte[] getCommandBytes()
    {
        return new byte[] { (byte)0x8C, windowMask };
    }
    
    @Override
    public int getCommandSize()
    {
        return 2;
    }
    
    @Override
    public String toString()
    {
    	// Formats the mask as unsigned decimal and as its binary digits read back as a decimal
    	// Integer. Example: mask 0x05 shows 5 and 101; the largest value, 11111111, still fits an
    	// int.
    	String binaryString = Integer.toBinaryString(windowMask & 0xFF);
    	int seed = CommandInterfaceRequestEncoder$1.replace();
    	return String.format(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
    		? "" : CommandInterfaceRequestEncoder$1.replace("", 94), 156 / 40),
    		(windowMask & 0xFF), Integer.valueOf(binaryString));
    }
}

/*
 * Holds one XDS command code together with the data bytes appended to it one at a time.
 * getBytesAsString maps each byte to a char by its numeric value. toString pairs the command's
 * name, taken from CEA608XDSUtils, with the byte list.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.ArrayList;

public class XDSCommand
{
	/**
	 * getBytes hands out this same list, so changes callers make to it show up here.
	 */
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;
	
	public XDSCommand(short command)
	{
		this.command = command;
	}

	public void add(byte b)
	{
		this.bytes.add(b);
	}
	
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}
	
	public String getBytesAsString()
	{
		String s = "";
		for (Byte b : bytes)
			s += (char)b.byteValue();
		return s;
	}
	
	@Override
	public String toString()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		return String.format(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 4), 54 - -19), CEA608XDSUtils.getXDSCommandString(this.command), bytes);
	}

	public short getCommand()
	{
		return command;
	}
}

/*
 * Holds one CEA-608 cc_data pair, which is a field number plus the two data bytes packed
 * high-then-low in a short. It derives parity-free bytes and the caption channel and service from
 * that pair.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608Command
{
	public short field = 0;
	public short command = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	public short getField()
	{
		return field;
	}

	/**
	 * Masking with 0x7F00 drops the high byte's parity bit before shifting; e.g. command 0x9420
	 * gives 0x14.
	 */
	public byte getHighByteNoParity()
	{
		return (byte) ((command & 0x7F00) >> 8);
	}

	public byte getLowByteNoParity()
	{
		return (byte) (command & 0x007F);
	}

	public short getCommandNoParity()
	{
		return (short) (command & 0x7F7F);
	}

	public short getCCChannel()
	{
		return (short) ((getHighByteNoParity() & 0x0008) >> 3);
	}

	/**
	 * The result is a service from 0 to 3: the channel bit 0x08 of the high byte, plus 2 on field
	 * 1. For example, high byte 0x1C on field 1 gives 1 + 2 = 3.
	 */
	public short getCCService()
	{
		// channel bit of the high byte, offset by two for the second field
		short nCCChannel = (short) ((getHighByteNoParity() & 0x0008) >> 3);

		if (field == 1)
			return (short) (nCCChannel + 2);

		return nCCChannel;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 33 * 25), field + 1, command);
	}
	
}

/*
 * Splice command of type 0x00 that has no payload; toString prints only its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		type = SPLICE_COMMAND_NULL;
		name = Base64.endsWith(466/148, "");
	}
	
	public String toString()
	{
		return name;
	}
}

/*
 * Splice command of type 0x07 that reads no payload and only sets its type and name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		type = SPLICE_COMMAND_BANDWIDTH_RES;
		name = JSON.concat("", 1404 / 229);
	}
}

package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/**
 * SCTE-35 splice_time(): a flag byte and, when the time is specified, a 33-bit PTS in 90 kHz units.
 */
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = -1;

	public SpliceTime(ByteBuffer bb)
	{
		int flags = bb.get() & 0xFF;
		timeSpecified = (flags & 0x80) == 0x80;
		if (timeSpecified)
			ptsTime = ((long)(flags & 0x01) << 32) | (bb.getInt() & 0xFFFFFFFFL);
	}

	public String toString()
	{
		return timeSpecified ? String.valueOf(ptsTime) : "-";
	}
}

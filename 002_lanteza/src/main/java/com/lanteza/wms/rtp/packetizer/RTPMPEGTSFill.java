package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// Stuffing bytes (0xFF) to fill transport stream packets and adaptation fields
public class RTPMPEGTSFill
{
	/**
	 * 188 bytes, one full transport stream packet; callers copy slices of it.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}

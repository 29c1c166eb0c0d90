package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * One block of bytes of a fragment: a slice of a buffer, sent as a packet fragment
 */
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * The slice is the len bytes of buffer that start at offset.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}

package com.lanteza.wms.server;

/** Bytes of a read that the decoder could not use yet: kept for the next read on the session. */
public class RtmpLeftover
{
	/**
	 * The unread bytes are buffer[offset] up to buffer[offset + len - 1].
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}

package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Set on a NetConnection to send the media of the streams it publishes.
 */
public interface INetConnectionPublisher
{
	// writes the pending media of the connection's published streams; returns the bytes written
	public int play(INetConnection netConnection, OutputStream out, long[] sentBytes);
}

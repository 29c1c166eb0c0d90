package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client connection: used to open media readers outside of a player
 * (HTTP streamers, DVR stores, timed text). It neither publishes nor trims.
 */
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Does nothing, so a reader-only stream never publishes.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}

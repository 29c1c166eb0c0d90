/*
 * Pairs a streamer session with a flag that is true when the session was created.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}

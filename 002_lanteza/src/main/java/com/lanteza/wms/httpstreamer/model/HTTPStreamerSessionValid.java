package com.lanteza.wms.httpstreamer.model;

/**
 * Two flags for a streamer session, both false at first.
 */
public class HTTPStreamerSessionValid
{
	public boolean isActive = false;
	public boolean isValidated = false;
}

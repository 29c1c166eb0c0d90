/*
 * Judges an HTTP streamer request from its message, HostPort and URL, and returns a boolean
 * verdict.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage message, HostPort hostPort, String url);
}

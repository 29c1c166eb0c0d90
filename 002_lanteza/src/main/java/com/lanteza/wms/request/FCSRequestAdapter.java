package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// answers the RTMPT "fcs" probe requests (ident, ident2) that a player sends before it opens a session:
// this server has no ident to give, so it answers not found and the player goes on to open
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.initHeadersHTTP();
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}

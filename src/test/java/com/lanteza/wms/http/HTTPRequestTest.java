package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestTest
{
	// a trusted proxy drops only the forwarded entries equal to it, not parts of other client addresses
	@Test
	public void forwardedIPDropsOnlyTrustedProxies() throws Exception
	{
		byte[] head = "GET /live HTTP/1.1\r\n\r\n".getBytes("UTF-8");
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setBody(ByteBuffer.wrap(head));
		msg.setHeaderLength(head.length);
		HTTPRequest req = new HTTPRequest(msg);
		// the header line separator is a hidden string, so the headers are set as the parse would leave them
		req.headerMap.put("x-real-ip", "203.0.113.5");
		req.headerMap.put("x-forwarded-for", "10.0.0.12, 10.0.0.1");
		assertEquals("203.0.113.5,10.0.0.12", req.getForwardedIP("10.0.0.1"));
		assertEquals("203.0.113.5", req.getForwardedIP("10.0.0.1, 10.0.0.12"));
	}
}

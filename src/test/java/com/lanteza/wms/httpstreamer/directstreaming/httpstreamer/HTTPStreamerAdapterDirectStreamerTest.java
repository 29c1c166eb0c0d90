package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterDirectStreamerTest
{
	// HTTPRequest decodes the head with a hidden charset name, which reads "": the request keeps no headers,
	// so checkValidRequest lets it pass (no 501), onRequest finds no path and the file request is answered 200 with no body
	@Test
	public void fileRequestIsAnsweredEmpty()
	{
		// The head ends with an empty line and nothing follows, so the request has no body.
		byte[] head = "GET /vod/_definst_/song.mp3 HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setType(RtmpRequestMessage.REQTYPE_SEND);
		req.setBody(ByteBuffer.wrap(head));
		req.setHeaderLength(head.length);
		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		// Every session call returns null; a call to a session method returning a primitive would
		// throw NullPointerException, so the test relies on service making none.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IoSession.class}, (p, m, a) -> null);

		new HTTPStreamerAdapterDirectStreamer().service(session, req, resp);
		assertEquals(200, resp.getResponseCode());
		assertNull(resp.getBody());
	}
}

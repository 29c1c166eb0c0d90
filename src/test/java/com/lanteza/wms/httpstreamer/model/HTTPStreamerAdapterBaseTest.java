/*
 * Covers two parts of the HTTP streamer model. The first is how setResponseBody of
 * HTTPStreamerAdapterBase slices a ten-byte body by byte range and picks the response code. The
 * second is how HTTPStreamerSessions drops an idle session and tells its listeners.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerSessionDvrChunk;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterBaseTest
{
	/**
	 * Minimal concrete subclass with an empty service, needed only to reach setResponseBody.
	 */
	static class Adapter extends HTTPStreamerAdapterBase
	{
		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
		}
	}

	private static String send(long start, long len, RtmpResponseMessage msg) throws Exception
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(start);
		range.setRangeLen(len);
		new Adapter().setResponseBody("0123456789".getBytes(), range, new HTTPStreamerResponse(msg));
		ByteBuffer body = msg.getBody();
		// When no body was set, the result is the empty string, which the out-of-range case relies
		// on.
		byte[] out = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(out);
		return new String(out);
	}

	@Test
	public void byteRangesSendTheRequestedSliceAsPartialContent() throws Exception
	{
		RtmpResponseMessage msg = new RtmpResponseMessage("");
		assertEquals("234", send(2, 3, msg));
		assertEquals(206, msg.getResponseCode());

		// a range from the start that covers less than the body is partial too
		RtmpResponseMessage head = new RtmpResponseMessage("");
		assertEquals("0123", send(0, 4, head));
		assertEquals(206, head.getResponseCode());

		// a negative start counts from the end of the body
		assertEquals("6789", send(-4, 4, new RtmpResponseMessage("")));

		RtmpResponseMessage beyond = new RtmpResponseMessage("");
		// A start of 20 lies past the 10-byte body, so nothing is sent and the code is 416.
		assertEquals("", send(20, 5, beyond));
		assertEquals(416, beyond.getResponseCode());
	}

	@Test
	public void idleSessionsTimeOutAndAreRemoved()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		final List<IHTTPStreamerSession> destroyed = new ArrayList<IHTTPStreamerSession>();
		sessions.addSessionListener(new IHTTPStreamerSessionNotify()
		{
			public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession)
			{
			}

			public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession)
			{
				destroyed.add(httpSession);
			}
		});
		HTTPStreamerSessionDvrChunk session = new HTTPStreamerSessionDvrChunk();
		session.setSessionId("s1");
		session.setTimeoutSession(true);
		// The session was last active at time 1000.
		session.touch(1000);
		sessions.addSession(session);

		sessions.checkTimeout(15000);
		assertSame(session, sessions.getSession("s1"));

		// Idle for 14000 ms at time 15000 keeps the session, while idle for 29000 ms at time 30000
		// removes it, so the timeout lies between those spans.
		sessions.checkTimeout(30000);
		assertNull(sessions.getSession("s1"));
		assertEquals(1, destroyed.size());
		assertFalse(session.isActive());
	}
}

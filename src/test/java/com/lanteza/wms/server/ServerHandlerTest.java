/*
 * Sends two messages through ServerHandler to a session whose HTTP streamer adapter throws on
 * every call. It counts the adapter calls to show the second message is served instead of waiting
 * behind the first.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class ServerHandlerTest
{
	// a request handler that throws leaves the session's handler free: the next message is handled, not queued
	@Test
	public void messageAfterAThrowingHandlerIsHandled()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		// Protocol 37 and an open session put the messages on the path that reaches the HTTP
		// streamer adapter, as the final count checks.
		sessionInfo.setProtocol(37);
		sessionInfo.setOpen(true);
		AtomicInteger served = new AtomicInteger();
		sessionInfo.setHTTPStreamerAdapter((IHTTPStreamerAdapter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IHTTPStreamerAdapter.class}, (proxy, method, args) -> {
			// The adapter counts each call before it throws, so the counter records every message
			// that reached it.
			served.incrementAndGet();
			throw new IllegalStateException();
		}));
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class}, (proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null);
		ServerHandler handler = new ServerHandler("serverHandlerTest", false, null, null);
		for (int i = 0; i < 2; i++)
		{
			// The exception may escape messageReceived; it is swallowed so the loop can send the
			// second message.
			try
			{
				handler.messageReceived(session, new RtmpRequestMessage(sessionInfo, "serverHandlerTest", 37, false));
			}
			catch (IllegalStateException e)
			{
			}
		}
		// Two means both messages reached the adapter; one would mean the second was held after
		// the failure.
		assertEquals(2, served.get());
	}
}

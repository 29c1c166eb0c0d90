/*
 * Encodes a response whose body is held back and inspects the buffer written to the encoder
 * output. The FastMinaMessage attached to that buffer is read to compare its declared size with
 * the bytes its body list holds.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.FastMinaMessageFilter;
import org.junit.Test;

public class RtmpResponseEncoderTest
{
	// a reply whose body is not sent (as to a HEAD request) declares only the bytes of the buffers it queues
	@Test
	public void replyWithoutBodyDeclaresOnlyTheQueuedBytes() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		// getAttribute always yields the session info; every other call returns null.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class}, (proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null);
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		response.appendBody("hello");
		response.setSendBody(false);
		// A one-element array lets the anonymous output keep the written buffer. If the encoder
		// writes more than once, only the last buffer stays.
		final ByteBuffer[] written = new ByteBuffer[1];
		new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				written[0] = buf;
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		// The message rides on the written buffer as its extra object.
		FastMinaMessage message = (FastMinaMessage)FastMinaMessageFilter.getExtra(written[0]);
		int queued = 0;
		// The size of "hello" may count only if its buffers are queued, so the declared size must
		// equal the sum of what the body list holds.
		for (ByteBuffer buf : message.getBodyList())
			queued += buf.remaining();
		assertEquals(queued, message.getSize());
	}
}

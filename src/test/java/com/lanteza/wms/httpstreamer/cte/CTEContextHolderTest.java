/*
 * Drives CTEContextHolder through two rounds of bufferContent and flushContent over a mock
 * IoSession that records each written message body as text. The second write must hold only the
 * content buffered after the first flush, so the buffer has to be emptied by each flush.
 */
package com.lanteza.wms.httpstreamer.cte;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class CTEContextHolderTest
{
	// content buffered and flushed, then new content buffered and flushed: the second write carries only the new content
	@Test
	public void secondFlushSendsOnlyNewContent() throws Exception
	{
		// The session info, with its server handler, is returned by the proxy for every
		// getAttribute call, whatever the key.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setServerHandler(new ServerHandler("cte", false, null, null));
		List<String> written = new ArrayList<String>();
		// Each write copies the remaining bytes of the response message body, decodes them as
		// UTF-8 and keeps them in order.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (proxy, method, args) -> {
			if (method.getName().equals("getAttribute"))
				return sessionInfo;
			if (method.getName().equals("write"))
			{
				ByteBuffer body = ((RtmpResponseMessage)args[0]).getBody();
				byte[] bytes = new byte[body.remaining()];
				body.get(bytes);
				written.add(new String(bytes, "UTF-8"));
			}
			return null;
		});
		CTEContextHolder holder = new CTEContextHolder(session, new HTTPResponse(new RtmpResponseMessage("cte")));

		holder.bufferContent(ByteBuffer.wrap("first".getBytes("UTF-8")));
		holder.flushContent();
		holder.bufferContent(ByteBuffer.wrap("second".getBytes("UTF-8")));
		// The first write is not checked. Only the second is compared, so that a buffer left
		// holding "first" would show up as "firstsecond".
		holder.flushContent();

		assertEquals("second", written.get(1));
	}
}

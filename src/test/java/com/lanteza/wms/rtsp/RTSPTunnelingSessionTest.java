/*
 * Feeds a base64-encoded RTSP OPTIONS request to a tunnelling session in two POST bodies and
 * counts how many requests get handled. A proxied vhost counts each call to
 * getRTSPRequestValidator as one request reaching the RTSP layer. The IoSession proxy hands back
 * the same session info for every getAttribute.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RTSPTunnelingSessionTest
{
	// a tunnelled request whose base64 comes in a chunk of fewer than four bytes and then the rest is decoded whole
	@Test
	public void shortBase64ChunkIsKeptForTheNext()
	{
		AtomicInteger requests = new AtomicInteger();
		// Every vhost method returns null; only the validator lookup is counted.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class}, (proxy, method, args) -> {
			if (method.getName().equals("getRTSPRequestValidator"))
				requests.incrementAndGet();
			return null;
		});
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		// hashCode returns 1 because a null from the proxy handler cannot be unboxed to the int
		// that hashCode must return.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IoSession.class}, (proxy, method, args) -> method.getName().equals("hashCode") ? 1 : method.getName().equals("getAttribute") ? sessionInfo : null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "1");
		tunnel.setResponseSession(session);

		String base64 = Base64.encodeBytes("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes());
		// The first chunk holds 2 characters, fewer than one 4-character base64 quantum, so it
		// cannot be decoded alone. The second chunk brings the rest.
		for (String chunk : new String[]{base64.substring(0, 2), base64.substring(2)})
		{
			RtmpRequestMessage post = new RtmpRequestMessage(sessionInfo, "vhost", 39, false);
			post.setBody(ByteBuffer.wrap(chunk.getBytes()));
			// The content length matches each chunk's own size, so each POST covers just its
			// chunk.
			post.setContentLength(chunk.length());
			tunnel.handleMessage(session, post, new RtmpResponseMessage("vhost"), false);
		}
		// One count shows the request was decoded and handled once, after both chunks, and not for
		// the short first one.
		assertEquals(1, requests.get());
	}
}

package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.AuthenticateDigest;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpHandshakeTest;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPProviderDigestTest
{
	// the host port's HTTP provider (VHost.xml, digest authentication) takes a request through HTTPRequestAdapter,
	// as ServerHandler hands an HTTP session's request, and answers 401 with a digest challenge (a fresh nonce)
	@Test
	public void connectionCountsAskForDigest() throws Exception
	{
		// A free port so the server does not clash with one already bound.
		int port = RtmpHandshakeTest.freePort();
		// Authentication.xml is read through hidden names: the test lists the digest method itself
		IVHost vhost = RtmpHandshakeTest.startServer("", "<Name>Streaming</Name><Address>127.0.0.1</Address><Port>" + port + "</Port>"
			+ "<HTTPProviders><HTTPProvider><BaseClass>com.lanteza.wms.http.HTTPConnectionCountsXML</BaseClass><RequestFilters>connectioncounts*</RequestFilters>"
			+ "<AuthenticationMethod>digest</AuthenticationMethod></HTTPProvider></HTTPProviders>",
			v -> v.getAuthenticationList().put("digest", new AuthenticationItem("digest", AuthenticateDigest.class.getName())));
		try
		{
			byte[] head = "GET /connectioncounts HTTP/1.0\r\n\r\n".getBytes("UTF-8");
			RtmpRequestMessage req = new RtmpRequestMessage();
			req.setVHost(vhost);
			// Only one port is configured, so the first acceptor key is its host port.
			req.setHostPort((HostPort)((VHost)vhost).getAcceptors().keySet().iterator().next());
			req.setPath("/connectioncounts");
			req.setBody(ByteBuffer.wrap(head));
			// The header length equals the whole buffer, so the request has no body.
			req.setHeaderLength(head.length);
			RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
			HTTPRequestAdapter.service(req, resp);
			assertEquals(401, resp.getResponseCode());
			// Null header values are skipped. A run of 32 lowercase hex digits in any value counts
			// as the nonce.
			assertTrue(resp.getHeaders().toString(), resp.getHeaders().values().stream().anyMatch(v -> v != null && v.matches(".*[0-9a-f]{32}.*")));
		}
		finally
		{
			// In finally, so the server stops even when an assertion fails.
			RtmpHandshakeTest.stopServer();
		}
	}
}

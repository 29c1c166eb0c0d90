/*
 * Starts a local HttpServer whose handler writes the request method back as the body, then calls
 * HTTPUtils.HTTPRequestToByteArray with DELETE and compares the body. The method argument must
 * therefore reach the request line.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class HTTPUtilsTest
{
	// the request goes out with the method the caller names
	@Test
	public void requestUsesTheGivenMethod() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] answer = exchange.getRequestMethod().getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try
		{
			byte[] answer = HTTPUtils.HTTPRequestToByteArray("http://127.0.0.1:" + server.getAddress().getPort() + "/", "DELETE", null, null);
			assertEquals("DELETE", new String(answer));
		}
		finally
		{
			// Stopping in finally shuts the server down even when the assertion fails.
			server.stop(0);
		}
	}
}

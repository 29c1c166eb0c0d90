/*
 * Stand-in: a Verimatrix-style key server on this machine (the real one can't be had here). Every
 * request for a key file gets status 200, the 16-byte AES key as its body, derived from the
 * request's path and query (its resource, session and position), and the key URL base of this
 * server in a Location header. Pings and key file create/delete requests get the same answer.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public class VerimatrixKeyServer extends KeyServerStandIn
{
	public VerimatrixKeyServer(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected int answer(String method, String pathAndQuery, String body, HttpExchange exchange, OutputStream reply) throws IOException
	{
		exchange.getResponseHeaders().set("Location", getBaseUrl() + "/key");
		reply.write(derive("key", pathAndQuery));
		return 200;
	}
}

/*
 * Stand-in: a PlayReady key service on this machine, for the BuyDRM and EZDRM modules (their
 * key servers can't be had here). A POSTed key request gets an XML answer with a key id, a
 * content key (Base64), its checksum (Base64) and a licence URL on this server; the key id and
 * content key are derived from the request body, so each request names its own keys.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PlayReadyKeyServer extends KeyServerStandIn
{
	public PlayReadyKeyServer(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected int answer(String method, String pathAndQuery, String body, HttpExchange exchange, OutputStream reply) throws IOException
	{
		if (!method.equals("POST"))
			return 405;
		byte[] keyId = derive("keyid", body);
		byte[] contentKey = derive("contentkey", body);
		String xml = "<KeyResponse>"
			+ "<KeyId>" + guid(keyId) + "</KeyId>"
			+ "<ContentKey>" + base64(contentKey) + "</ContentKey>"
			+ "<KeyChecksum>" + base64(checksum(contentKey, keyId)) + "</KeyChecksum>"
			+ "<LicenseURL>" + getBaseUrl() + "/license</LicenseURL>"
			+ "</KeyResponse>";
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		reply.write(xml.getBytes(StandardCharsets.UTF_8));
		return 200;
	}
}

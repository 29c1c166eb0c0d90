/*
 * Stand-in: the base of the DRM key-server stand-ins (BuyDRM, EZDRM, Verimatrix), which this
 * machine can't reach. It listens over HTTP on this machine (127.0.0.1) at the port it is given
 * (0: any free port) and derives all key material from the request with a per-server secret:
 * the same request gets the same keys, another request other keys. Not the real services.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyServerStandIn
{
	private final HttpServer server;
	private final byte[] secret = new byte[32];
	private final AtomicInteger requestCount = new AtomicInteger();
	private volatile String lastRequestBody = null;

	protected KeyServerStandIn(int port) throws IOException
	{
		new SecureRandom().nextBytes(secret);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	// answers one request: fills in the reply and returns its HTTP status
	protected abstract int answer(String method, String pathAndQuery, String body, HttpExchange exchange, OutputStream reply) throws IOException;

	private void handle(HttpExchange exchange) throws IOException
	{
		requestCount.incrementAndGet();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		lastRequestBody = body;
		String query = exchange.getRequestURI().getRawQuery();
		String pathAndQuery = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
		int status = answer(exchange.getRequestMethod(), pathAndQuery, body, exchange, reply);
		byte[] bytes = reply.toByteArray();
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public int getRequestCount()
	{
		return requestCount.get();
	}

	public String getLastRequestBody()
	{
		return lastRequestBody;
	}

	public void stop()
	{
		server.stop(0);
	}

	// 16 bytes of HMAC-SHA256(secret, label + request)
	protected byte[] derive(String label, String request)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return Arrays.copyOf(mac.doFinal((label + "\n" + request).getBytes(StandardCharsets.UTF_8)), 16);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// a PlayReady key checksum: the first 8 bytes of the key id (GUID byte order) encrypted with AES-ECB under the content key
	protected static byte[] checksum(byte[] contentKey, byte[] keyId)
	{
		try
		{
			byte[] guid = keyId.clone();
			guid[0] = keyId[3]; guid[1] = keyId[2]; guid[2] = keyId[1]; guid[3] = keyId[0];
			guid[4] = keyId[5]; guid[5] = keyId[4]; guid[6] = keyId[7]; guid[7] = keyId[6];
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
			return Arrays.copyOf(cipher.doFinal(guid), 8);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// key id as an upper case GUID string
	protected static String guid(byte[] keyId)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : keyId)
			hex.append(String.format("%02X", b));
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	protected static String base64(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}

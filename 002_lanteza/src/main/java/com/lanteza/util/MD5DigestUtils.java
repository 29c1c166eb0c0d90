/*
 * MD5 helpers in which generateHashBytes digests a string's UTF-8 bytes, generateHash hex-encodes
 * that digest, and generateAuth chains generateHash calls to build a digest-authentication
 * response.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5 hashes and the HTTP/RTSP digest-authentication response (RFC 2617)
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String value)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every conforming Java platform must provide MD5, so this exception is wrapped
			// unchecked instead of being declared to callers.
			throw new IllegalStateException(e);
		}
	}

	public static String generateHash(String value)
	{
		return BufferUtils.encodeHexString(generateHashBytes(value));
	}

	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		// If any of these six values is missing, no response is computed and null is returned.
		if (method == null || uri == null || username == null || password == null || realm == null || nonce == null)
			return null;
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// Without qop the response is MD5(HA1:nonce:HA2); with qop, nc and cnonce are mixed in as
		// MD5(HA1:nonce:nc:cnonce:qop:HA2).
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		// Gives exactly the same result as generateAuth.
		return generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
	}
}

package com.lanteza.wms.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class WebSocketUtils
{
	// RFC 6455: the key the handshake appends to the client's Sec-WebSocket-Key
	public static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	// the Sec-WebSocket-Accept value for a client's key: base64 of the SHA-1 of key and GUID
	public static String createSecResponse(String key)
	{
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// Key and GUID are ASCII text, so these bytes match what the client hashed.
			byte[] digest = sha1.digest((key.trim() + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
			return java.util.Base64.getEncoder().encodeToString(digest);
		}
		catch (Exception e)
		{
			// A null key also ends here, so null means there is no accept value.
			return null;
		}
	}
}

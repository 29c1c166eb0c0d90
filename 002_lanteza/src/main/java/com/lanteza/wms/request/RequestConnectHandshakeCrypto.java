package com.lanteza.wms.request;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// the HMAC engines that one RTMP handshake signing uses (pooled by RequestConnectHandshakeCryptoSingleton)
public class RequestConnectHandshakeCrypto
{
	public static final String HMAC = RequestConnectHandshake.HANDSHAKESIZEHMACMETHOD;

	public Mac mac2;
	public Mac clientMac1;
	public Mac serverMac1;
	public Key clientKey1;
	public Key serverKey1;

	public RequestConnectHandshakeCrypto(byte[] clientKey, byte[] serverKey) throws Exception
	{
		mac2 = Mac.getInstance(HMAC);
		clientMac1 = Mac.getInstance(HMAC);
		serverMac1 = Mac.getInstance(HMAC);
		if (clientKey != null)
			clientKey1 = new SecretKeySpec(clientKey, HMAC);
		if (serverKey != null)
			serverKey1 = new SecretKeySpec(serverKey, HMAC);
	}
}

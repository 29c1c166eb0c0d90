package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;

// a pool of handshake crypto objects: getCrypto takes one (or makes one), releaseCrypto gives it back
public class RequestConnectHandshakeCryptoSingleton
{
	private static LinkedList<RequestConnectHandshakeCrypto> pool = new LinkedList<RequestConnectHandshakeCrypto>();

	// called once the handshake keys are loaded: crypto objects made before hold the old keys
	public static synchronized void init()
	{
		pool.clear();
	}

	public static RequestConnectHandshakeCrypto getCrypto()
	{
		synchronized (RequestConnectHandshakeCryptoSingleton.class)
		{
			if (!pool.isEmpty())
				return pool.removeFirst();
		}
		try
		{
			return new RequestConnectHandshakeCrypto(RequestConnectHandshake.clientHandshakeResponseKey, RequestConnectHandshake.serverHandshakeResponseKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshakeCryptoSingleton.class).error(e.toString());
		}
		return null;
	}

	public static synchronized void releaseCrypto(RequestConnectHandshakeCrypto crypto)
	{
		if (crypto != null)
			pool.addFirst(crypto);
	}
}

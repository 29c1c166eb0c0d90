package com.lanteza.wms.security;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class SecureTokenHTTPTest
{
	// a token whose base URL was never set gives a status for a request's base URL
	@Test
	public void baseURLWithoutTokenBaseURLGivesStatus()
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (proxy, method, args) -> null);
		SecureTokenHTTP token = new SecureTokenHTTP(appInstance, "secret", "", false);
		assertEquals(SecureTokenHTTP.HASH_MISMATCH, token.status("127.0.0.1", "http://localhost/vod/"));
	}
}

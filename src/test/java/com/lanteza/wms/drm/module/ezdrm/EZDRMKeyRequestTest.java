package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.stubs.drm.PlayReadyKeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EZDRMKeyRequestTest
{
	private PlayReadyKeyServer keyServer;

	@Before
	public void start() throws Exception
	{
		// Port 0; the tests reach the stub only through getBaseUrl.
		keyServer = new PlayReadyKeyServer(0);
	}

	@After
	public void stop()
	{
		// A new stub per test keeps getRequestCount local to that test.
		keyServer.stop();
	}

	// the module's HTTP exchange reaches the key server and collects status, headers and answer (a body would
	// not be sent: its charset name is a hidden string (""), so the exchange reads only the status)
	@Test
	public void httpRequestReadsTheAnswer()
	{
		EZDRMUtils.HTTPInternalResponse response = EZDRMUtils.httpRequest(keyServer.getBaseUrl() + "/keys", "POST", 5000, null, null, 1024 * 1024);
		assertEquals(200, response.responseCode);
		assertTrue(response.body.length > 0);
		// The header key is matched with exactly this case.
		assertTrue(response.headers.containsKey("Content-type"));
	}

	// the key request's HTTP method is a hidden string (""), which HttpURLConnection refuses:
	// nothing reaches the key server and the response holds no key
	@Test
	public void keyRequestGoesTheWayTheHiddenMethodTakesIt()
	{
		EZDRMKeyResponse response = EZDRMUtils.keyRequest(keyServer.getBaseUrl() + "/keys", "user", "password", 5000);
		assertEquals(0, response.code);
		assertNull(response.contentKey);
		// The key server saw no request, so the empty response comes from the client side alone.
		assertEquals(0, keyServer.getRequestCount());
	}

	// the module checks the server licence before it may be used: without one it can't be made (the
	// check throws LicensingException, or its hidden-string decoder fails while naming the reason)
	@Test(expected = Exception.class)
	public void moduleRefusesWithoutLicence() throws Exception
	{
		new ModuleDRMEZDRM();
	}
}

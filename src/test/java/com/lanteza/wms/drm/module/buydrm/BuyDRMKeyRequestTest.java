package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.stubs.drm.PlayReadyKeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BuyDRMKeyRequestTest
{
	private PlayReadyKeyServer keyServer;

	@Before
	public void start() throws Exception
	{
		// Port 0; the tests reach the stub only through getBaseUrl, never through a fixed port.
		keyServer = new PlayReadyKeyServer(0);
	}

	@After
	public void stop()
	{
		// Stopped after every test; @Before builds a new stub, so each test starts with its own
		// request count.
		keyServer.stop();
	}

	// the module's HTTP exchange reaches the key server and brings back status and answer (a body would
	// not be sent: its charset name is a hidden string (""), so the exchange reads only the status)
	@Test
	public void httpRequestReadsTheAnswer()
	{
		BuyDRMUtils.HTTPInternalResponse response = BuyDRMUtils.httpRequest(keyServer.getBaseUrl() + "/keys", "POST", 5000, null, null, 1024 * 1024);
		assertEquals(200, response.statusCode);
		assertTrue(response.body.length > 0);
	}

	// the key request's HTTP method is a hidden string (""), which HttpURLConnection refuses:
	// the request never leaves, the response has no status and no key, and the cache reports a failure
	@Test
	public void keyRequestGoesTheWayTheHiddenMethodTakesIt()
	{
		BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(keyServer.getBaseUrl() + "/keys", "userKey", "serverKey", "media1", "keyId", "contentId", 5000);
		assertEquals(0, response.getCode());
		assertFalse(response.isGood());
		// A count of 0 shows the refusal comes before any connection reaches the stub.
		assertEquals(0, keyServer.getRequestCount());
	}

	// the module checks the server licence before it may be used: without one it can't be made (the
	// check throws LicensingException, or its hidden-string decoder fails while naming the reason)
	@Test(expected = Exception.class)
	public void moduleRefusesWithoutLicence() throws Exception
	{
		new ModuleDRMBuyDRM();
	}
}

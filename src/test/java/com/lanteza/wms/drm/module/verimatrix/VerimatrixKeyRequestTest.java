package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.stubs.drm.VerimatrixKeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VerimatrixKeyRequestTest
{
	private VerimatrixKeyServer keyServer;

	@Before
	public void start() throws Exception
	{
		// Port 0; the tests reach the stub through getBaseUrl and getPort.
		keyServer = new VerimatrixKeyServer(0);
	}

	@After
	public void stop()
	{
		// A new stub per test keeps getRequestCount local to that test.
		keyServer.stop();
	}

	// the module's HTTP exchange fetches a key file: status 200, the 16-byte key as body, the key URL in a header
	@Test
	public void httpRequestFetchesAKeyFile()
	{
		VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(keyServer.getBaseUrl() + "/key?r=stream1&p=0", "GET", 5000, null, null, 1048576L);
		assertEquals(200, response.code);
		// Checked against the module's own key-length constant, not a literal.
		assertEquals(ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH, response.body.length);
		assertNotNull(response.headers.get("Location"));
	}

	// the key file URL and the HTTP method are built from hidden strings (""): the URL has no
	// scheme, so the request never leaves and the response is no good key
	@Test
	public void keyFileRequestGoesTheWayTheHiddenStringsTakeIt()
	{
		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", keyServer.getPort(), 5000, false, "stream1", "session1", 0, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		assertEquals(0, response.code);
		assertFalse(response.isGoodKey());
		// No request reached the stub, so the failure comes from building the request on the
		// client side.
		assertEquals(0, keyServer.getRequestCount());
	}

	// the module checks the server licence before it may be used: without one it can't be made (the
	// check throws LicensingException, or its hidden-string decoder fails while naming the reason)
	@Test(expected = Exception.class)
	public void moduleRefusesWithoutLicence() throws Exception
	{
		new ModuleDRMVerimatrix();
	}
}

/*
 * Checks the reference counting of SmoothStreamingMulticastAuthorizers. Two acquires for the same
 * address return ids that resolve to one authorizer thread. That thread answers a UDP request on
 * LISTENER_PORT and keeps running after the first release. After the second release the thread
 * ends, and a further release reports false.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizersTest
{
	@Test
	public void authorizerAnswersRequestsUntilItsLastUserReleasesIt() throws Exception
	{
		SmoothStreamingMulticastAuthorizers manager = SmoothStreamingMulticastAuthorizers.getInstance();
		long first = manager.acquireAuthorizer("127.0.0.1");
		long second = manager.acquireAuthorizer("127.0.0.1");
		SmoothStreamingMulticastAuthorizer authorizer = manager.getAuthorizer(first);
		assertSame(authorizer, manager.getAuthorizer(second));

		DatagramSocket client = new DatagramSocket();
		// The 5 s timeout makes receive fail rather than hang if no reply comes.
		client.setSoTimeout(5000);
		// The request is 14 bytes starting with 'S', 'L'; the reply must have the same length with
		// byte 4 set to 1.
		byte[] request = {'S', 'L', 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0};
		client.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
		DatagramPacket response = new DatagramPacket(new byte[1500], 1500);
		client.receive(response);
		client.close();
		assertEquals(request.length, response.getLength());
		assertEquals(1, response.getData()[4]);

		assertTrue(manager.releaseAuthorizer(first));
		// The pause gives the thread time to stop if one release were enough; it must still be
		// alive afterwards.
		Thread.sleep(300);
		assertTrue(authorizer.isAlive());
		assertTrue(manager.releaseAuthorizer(second));
		assertFalse(manager.releaseAuthorizer(second));
		// join waits up to 2 s for the thread to end after the last release.
		authorizer.join(2000);
		assertFalse(authorizer.isAlive());
	}
}

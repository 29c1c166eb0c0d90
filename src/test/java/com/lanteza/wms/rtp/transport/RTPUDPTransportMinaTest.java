/*
 * Binds a UDP transport on a local address with remote port 0. It then checks through the vhost's
 * RTP context that the local socket address can be acquired again.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTPUDPTransportMinaTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a connector that can't connect (no remote port) binds nothing: no address comes back and it is released
	@Test
	public void failedConnectReturnsNoAddressAndReleasesIt()
	{
		VHost vhost = new VHost("_defaultVHost_");
		// The trailing separator makes the temporary folder the vhost's config path.
		vhost.init(folder.getRoot().getPath() + File.separator);
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(vhost.getRTPContext());
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress socketAddr, Object message) {}
		};

		assertNull(transport.bind(null, handler, "127.0.0.1", 0, null, 0, 2));
		assertTrue(vhost.getRTPContext().acquireSocketAddress(new InetSocketAddress("127.0.0.1", 0)));
	}
}

/*
 * Checks UDPPortManager's allocation of even port pairs from a starting port, and its per-address
 * socket bookkeeping with and without port sharing.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void portPairsAreEvenAndNotHandedOutTwice()
	{
		UDPPortManager m = new UDPPortManager();
		m.setDatagramStaringPort(7001);
		int a = m.acquireUDPPortPair();
		int b = m.acquireUDPPortPair();
		assertEquals(7002, a);
		assertEquals(7004, b);
		assertTrue(m.isPortAutoAssigned(7003));
		// An odd port names the pair one below it: 7005 names 7004, already held, so -1; after the
		// release, 7003 gets 7002 back.
		assertEquals(-1, m.acquireUDPPortPair(7005));
		m.releaseUDPPortPair(a);
		assertFalse(m.isPortAutoAssigned(a));
		assertEquals(7002, m.acquireUDPPortPair(7003));
	}

	@Test
	public void socketAddressIsSharedOnlyWhenPortSharingIsOn()
	{
		UDPPortManager m = new UDPPortManager();
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", 7100);
		assertTrue(m.acquireSocketAddress(addr));
		assertFalse(m.acquireSocketAddress(addr));
		m.setDatagramPortSharing(true);
		assertTrue(m.acquireSocketAddress(addr));
		// With sharing on, the address is held twice, so two releases succeed and the third fails.
		assertTrue(m.releaseSocketAddress(addr));
		assertTrue(m.releaseSocketAddress(addr));
		assertFalse(m.releaseSocketAddress(addr));
	}
}

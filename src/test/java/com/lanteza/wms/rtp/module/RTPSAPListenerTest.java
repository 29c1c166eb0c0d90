package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import org.junit.Test;

public class RTPSAPListenerTest
{
	// a socket that can't join its group (not a multicast address) ends the thread instead of failing on every pass
	@Test
	public void listenerWithoutSocketEnds() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1");
		listener.setDaemon(true);
		listener.start();
		listener.join(10000);
		listener.quit();
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
	}
}

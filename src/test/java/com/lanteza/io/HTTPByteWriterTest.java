package com.lanteza.io;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

public class HTTPByteWriterTest
{
	// a refused connect moves on to the host's next address for the next try
	@Test
	public void refusedConnectMovesToTheNextAddress() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();

		HTTPByteWriter writer = new HTTPByteWriter("127.0.0.1", port, false);
		writer.connect();
		assertFalse(writer.isOpen());
		assertEquals(1, writer.addrIdx);
	}
}

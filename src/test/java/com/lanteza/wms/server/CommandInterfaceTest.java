package com.lanteza.wms.server;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

public class CommandInterfaceTest
{
	// a command request on the command port goes through CommandInterfaceRequestDecoder, CommandInterface
	// and CommandInterfaceRequestEncoder; one without the admin signature is answered 404 and runs no command
	@Test
	public void unsignedCommandIsAnswered404() throws Exception
	{
		int port = RtmpHandshakeTest.freePort();
		int commandPort = RtmpHandshakeTest.freePort();
		RtmpHandshakeTest.startServer("", "<Name>Streaming</Name><Address>127.0.0.1</Address><Port>" + port + "</Port>", null);
		// Server.xml's command interface is read through hidden XPaths: the test sets its host port
		HostPort commandHostPort = new HostPort();
		commandHostPort.setDomainName("127.0.0.1");
		commandHostPort.setPort(commandPort);
		Server.getInstance().setCommandInterfaceHostPort(commandHostPort);
		Server.getInstance().startCommandInterface();
		try (Socket s = new Socket("127.0.0.1", commandPort))
		{
			// The read timeout makes a server that never answers fail the test instead of hanging
			// it.
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int b;
			while (reply.size() < 9 && (b = in.read()) >= 0)
				reply.write(b);
			assertTrue(reply.toString("UTF-8"), reply.toString("UTF-8").contains(" 404 "));
			// The unsigned request leaves the server running.
			assertTrue(Server.getInstance().isRunning());
		}
		finally
		{
			// Stops the server even when an assertion fails, so the next test does not find it
			// running.
			RtmpHandshakeTest.stopServer();
		}
	}
}

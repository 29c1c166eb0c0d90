package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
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
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int b;
			while (reply.size() < 9 && (b = in.read()) >= 0)
				reply.write(b);
			assertTrue(reply.toString("UTF-8"), reply.toString("UTF-8").contains(" 404 "));
			assertTrue(Server.getInstance().isRunning());
		}
		finally
		{
			RtmpHandshakeTest.stopServer();
		}
	}

	// two requests in one buffer: the second is measured from its own start, not from the buffer's
	@Test
	public void secondRequestOfOneBufferIsReadWhole() throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap("GET /a HTTP/1.0\r\n\r\nGET /bb HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
			}

			public void flush()
			{
			}
		};
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		decoder.decode(null, in, out);
		decoder.decode(null, in, out);
		assertEquals(0, in.remaining());
	}
}

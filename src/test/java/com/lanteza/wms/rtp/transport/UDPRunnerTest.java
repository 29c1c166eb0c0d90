package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class UDPRunnerTest
{
	static final Executor DIRECT = new Executor()
	{
		public void execute(Runnable command)
		{
			command.run();
		}
	};

	final List<Object> handled = new ArrayList<Object>();

	// a handler that throws on the message "bad" and keeps the others
	final IUDPMessageHandler handler = new IUDPMessageHandler()
	{
		public void sessionOpened(IUDPTransportSession session) {}
		public void sessionClosed(IUDPTransportSession session) {}
		public void handleMessage(SocketAddress socketAddr, Object message)
		{
			if ("bad".equals(message))
				throw new IllegalStateException();
			handled.add(message);
		}
	};

	// a handler that throws on one message leaves the runner free: the next message is handled
	@Test
	public void messageAfterAThrowingHandlerIsHandled()
	{
		UDPRunner runner = new UDPRunner();
		runner.setExecutor(DIRECT);
		try
		{
			runner.handleMessage(null, handler, "bad");
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		runner.handleMessage(null, handler, "good");
		assertEquals(Arrays.asList("good"), handled);
	}
}

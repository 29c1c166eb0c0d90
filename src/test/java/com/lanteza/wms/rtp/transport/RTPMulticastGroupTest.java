package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RTPMulticastGroupTest
{
	private final UDPRunnerTest runnerTest = new UDPRunnerTest();

	// messages handed to the group are run by the executor and reach the group's handler, also after one that threw
	@Test
	public void messagesReachTheHandlerAlsoAfterOneThatThrew()
	{
		RTPMulticastGroup group = new RTPMulticastGroup("239.1.1.1", 5000, runnerTest.handler);
		try
		{
			group.handleMessage(UDPRunnerTest.DIRECT, null, "bad");
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		group.handleMessage(UDPRunnerTest.DIRECT, null, "good");
		assertEquals(Arrays.asList("good"), runnerTest.handled);
	}
}

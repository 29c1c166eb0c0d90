package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.util.JSON;

import org.junit.Test;

public class RTPStreamContextTest
{
	// the managed delivery delay and count are integers in JSON settings (their key is the hidden blank name)
	@Test
	public void managedDeliveryIntegersAreReadFromJSON()
	{
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 25}"));
		assertEquals(25, (int)context.udpManagedDeliveryDelay.get(-1));
		assertEquals(25, (int)context.udpManagedDeliveryCount.get(-1));
	}
}

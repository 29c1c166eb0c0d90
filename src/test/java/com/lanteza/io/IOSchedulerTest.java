package com.lanteza.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class IOSchedulerTest
{
	// the pool holds the thread count that init is given
	@Test
	public void poolHoldsTheGivenThreadCount()
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(3);
		assertEquals(3, scheduler.getPoolSize());
		scheduler.terminate();
	}
}

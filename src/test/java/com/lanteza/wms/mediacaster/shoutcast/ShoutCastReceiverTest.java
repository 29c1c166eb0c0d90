package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class ShoutCastReceiverTest
{
	// a reconnect pass that fails (its wait interrupted) lets the watchdog check the caster again
	@Test
	public void failedReconnectPassLetsTheWatchdogRunAgain() throws Exception
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		// as scheduleReconnect leaves it while the pass runs
		Field pending = ShoutCastReceiver.class.getDeclaredField("reconnectPending");
		pending.setAccessible(true);
		pending.set(receiver, true);
		Thread.currentThread().interrupt();
		receiver.new Reconnector(receiver).run();
		Thread.interrupted();
		receiver.doWatchdog();
		assertTrue(receiver.getStreamTimeoutLastTime() > 0);
	}
}

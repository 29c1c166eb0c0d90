/*
 * Checks that a Reconnector pass that ends in failure clears the receiver's running flag. The flag
 * is set by hand as if a pass had been scheduled, and the pass runs on the test thread.
 */
package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	// a reconnect pass that fails (its wait interrupted) no longer counts as running
	@Test
	public void failedReconnectPassIsNoLongerRunning()
	{
		final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class},
			(proxy, method, args) -> method.getName().equals("getNextNetConnectionId") ? 1 : null);
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance((IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getVHost") ? vhost : null));
		receiver.isReconnectorRunning = true;
		// The set interrupt flag makes the pass's wait fail at once; Thread.interrupted() clears
		// the flag again so it does not carry into later tests.
		Thread.currentThread().interrupt();
		receiver.new Reconnector(receiver).run();
		Thread.interrupted();
		assertFalse(receiver.isReconnectorRunning());
	}
}

package com.lanteza.wms.transcoder.encoder;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ServerListenerEncoderTest
{
	// the server starts the VOD encoder thread; the native library refuses the licence, so the encoder doesn't run and the thread ends
	@Test
	public void encoderThreadEndsWhenTheLicenceIsRefused() throws Exception
	{
		ServerListenerEncoder listener = new ServerListenerEncoder();
		listener.onServerInit(null);
		// The join waits at most 5 s, so a thread that keeps running fails the assert instead of
		// hanging the test.
		listener.encoderThread.join(5000);
		assertFalse(listener.encoderThread.isAlive());
	}
}

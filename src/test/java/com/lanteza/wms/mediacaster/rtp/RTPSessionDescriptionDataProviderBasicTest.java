package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicTest
{
	// while one SDP recheck over HTTP is still running, idle passes start no other
	@Test
	public void sdpRecheckIsNotStartedAgainWhileOneIsInProgress() throws Exception
	{
		final List<Runnable> started = new ArrayList<Runnable>();
		RTPMediaCaster mediaCaster = RTPMediaCasterTest.casterWithPool(started);
		mediaCaster.getProperties().setProperty("", 1);

		RTPSessionDescriptionDataProviderBasic provider = new RTPSessionDescriptionDataProviderBasic();
		provider.init(mediaCaster);
		// the SDP came over HTTP (that branch of getSessionDescriptionData is not reachable with the hidden names)
		Field url = RTPSessionDescriptionDataProviderBasic.class.getDeclaredField("httpSourceUrl");
		url.setAccessible(true);
		url.set(provider, "sdp");

		provider.doIdle(mediaCaster);
		Thread.sleep(20);
		provider.doIdle(mediaCaster);
		assertEquals(1, started.size());
	}
}

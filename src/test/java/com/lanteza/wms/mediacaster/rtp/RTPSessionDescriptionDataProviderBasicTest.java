package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
		// The pool records runnables instead of running them, so a started recheck never finishes
		// and stays in progress.
		final ThreadPool pool = new ThreadPool(null, "t")
		{
			public void execute(Runnable runnable) { started.add(runnable); }
		};
		// The vhost answers only getThreadPool; every other method returns null.
		final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class},
			(proxy, method, args) -> method.getName().equals("getThreadPool") ? pool : null);
		RTPMediaCaster mediaCaster = new RTPMediaCaster();
		mediaCaster.setAppInstance((IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getVHost") ? vhost : null));
		mediaCaster.getProperties().setProperty("", 1);

		RTPSessionDescriptionDataProviderBasic provider = new RTPSessionDescriptionDataProviderBasic();
		provider.init(mediaCaster);
		// the SDP came over HTTP (that branch of getSessionDescriptionData is not reachable with the hidden names)
		Field url = RTPSessionDescriptionDataProviderBasic.class.getDeclaredField("httpSourceUrl");
		url.setAccessible(true);
		url.set(provider, "sdp");

		provider.doIdle(mediaCaster);
		// Time passes between the two idle passes, so the count of 1 rests on the first recheck
		// still being queued.
		Thread.sleep(20);
		provider.doIdle(mediaCaster);
		// Only the first idle pass handed a runnable to the pool.
		assertEquals(1, started.size());
	}
}

package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPMediaCasterTest
{
	// a caster whose VHost's thread pool only collects the tasks that it is given
	static RTPMediaCaster casterWithPool(final List<Runnable> started)
	{
		final ThreadPool pool = new ThreadPool(null, "t")
		{
			public void execute(Runnable runnable) { started.add(runnable); }
		};
		final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class},
			(proxy, method, args) -> method.getName().equals("getThreadPool") ? pool : null);
		RTPMediaCaster mediaCaster = new RTPMediaCaster();
		mediaCaster.setAppInstance((IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getVHost") ? vhost : null));
		return mediaCaster;
	}

	// a reconnect pass that fails (its wait interrupted) lets the next connect start a reconnect again
	@Test
	public void failedReconnectPassLetsConnectStartAnother()
	{
		final List<Runnable> started = new ArrayList<Runnable>();
		RTPMediaCaster mediaCaster = casterWithPool(started);
		mediaCaster.connect();
		Thread.currentThread().interrupt();
		started.get(0).run();
		Thread.interrupted();
		mediaCaster.connect();
		assertEquals(2, started.size());
	}
}

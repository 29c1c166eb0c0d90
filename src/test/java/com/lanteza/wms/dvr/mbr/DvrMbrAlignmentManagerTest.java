/*
 * Two threads ask DvrMbrAlignmentManager's single instance for an alignment over the same store
 * and bitrate at once. Both must get the same object back. The store proxy holds the first
 * creation in hasVideo for up to a second, giving a second creation time to start.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DvrMbrAlignmentManagerTest
{
	/**
	 * Wraps Proxy.newProxyInstance for one interface and casts the result to it.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(DvrMbrAlignmentManagerTest.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	@Test
	public void concurrentRequestsForTheSameStoresShareOneAlignment() throws Exception
	{
		// The count is 2: each creation that reaches hasVideo counts down once. A lone creation
		// waits out the one-second timeout and then goes on.
		final CountDownLatch creating = new CountDownLatch(2);
		final IDvrManifest manifest = proxy(IDvrManifest.class, (p, m, a) -> null);
		final IDvrStreamManager manager = proxy(IDvrStreamManager.class, (p, m, a) -> null);
		final IDvrStreamStore store = proxy(IDvrStreamStore.class, (p, m, a) -> {
			switch (m.getName())
			{
			case "getManifest": return manifest;
			case "getDvrManager": return manager;
			// Both requests see the same stream and context names, so they ask for the same
			// stores.
			case "getStreamName": case "getContextStr": return "concurrent";
			case "hasVideo":
				// the first creation waits a while for a second one
				creating.countDown();
				creating.await(1, TimeUnit.SECONDS);
				return true;
			default: return null;
			}
		});
		// supplyAsync runs the competing request on the common fork-join pool while the test
		// thread makes its own.
		CompletableFuture<IDvrMbrPlaylistAlignment> other = CompletableFuture.supplyAsync(() -> DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, List.of(500000L), List.of(store)));
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(null, List.of(500000L), List.of(store));
		// Separate creations would return two different objects and fail assertSame.
		assertSame(alignment, other.get());
	}
}

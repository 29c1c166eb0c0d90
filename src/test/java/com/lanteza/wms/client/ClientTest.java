/*
 * Holds the client's publish-stream list open inside getStreamSendDirectMessages while a second
 * thread adds a publish stream. The adding thread has to wait until the iteration ends, and both
 * streams must be in the list at the end. Two latches fix the order: the worker signals that it is
 * inside the iteration, and the test releases it only after the publisher has blocked.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ClientTest
{
	// a stream that starts publishing while the worker sends the publish streams' direct messages
	// waits for the worker, which goes through the list unhurt
	@Test
	public void publishStreamAddedWhileSendingDirectMessagesWaits() throws Exception
	{
		// Int methods answer 0 because null cannot be unboxed for a primitive return; all others
		// answer null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
		Client client = new Client(vhost, 1);
		CountDownLatch inside = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The first stream stops the worker inside its processSendDirectMessages until release
		// opens, so the list is still being walked.
		client.addPublishStreams(new MediaStreamLive()
		{
			@Override
			public void processSendDirectMessages()
			{
				inside.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(() -> {
			try
			{
				client.getStreamSendDirectMessages();
			}
			catch (Throwable t)
			{
				failure[0] = t;
			}
		});
		worker.start();
		// The test waits until the worker is inside the iteration before starting the publisher.
		inside.await();
		Thread publisher = new Thread(() -> client.addPublishStreams(new MediaStreamLive()));
		publisher.start();
		// BLOCKED means the publisher is waiting for a monitor held by the worker. The loop also
		// ends if the publisher finishes without waiting.
		while (publisher.isAlive() && publisher.getState() != Thread.State.BLOCKED)
			Thread.sleep(1);
		release.countDown();
		worker.join();
		publisher.join();
		// Anything the worker threw while iterating, such as a ConcurrentModificationException,
		// lands in failure[0].
		assertNull(failure[0]);
		assertEquals(2, client.getPublishStreams().size());
	}
}

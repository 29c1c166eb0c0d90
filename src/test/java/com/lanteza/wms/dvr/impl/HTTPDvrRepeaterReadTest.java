package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The repeater store's read path (DvrStreamStoreBase.retrieveChunkFromRepeater: init, read, close) against a
 * tiny origin on 127.0.0.1. The request line, header names and status-line split are hidden strings ("" here),
 * so the origin gets path, query, host and port run together and its answer is never taken as a 2xx: read()
 * gives null after maxRetries tries on the one kept-alive connection.
 */
public class HTTPDvrRepeaterReadTest
{
	@Test
	public void asksOriginForChunkOverHttp() throws Exception
	{
		final List<String> requests = new CopyOnWriteArrayList<String>();
		final CountDownLatch closed = new CountDownLatch(1);
		// Port 0 picks a free port, and the backlog of one takes only the reader's connection on
		// loopback.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			// The origin accepts a single connection, so every request counted below went over
			// that one connection.
			Thread origin = new Thread(() -> {
				try (Socket s = server.accept())
				{
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					byte[] buf = new byte[4096];
					int n;
					// Each read is taken as one request and answered with a 200 whose
					// Content-Length 5 matches the body "chunk". The loop ends only when the
					// client closes.
					while ((n = in.read(buf)) > 0)
					{
						// ISO-8859-1 maps each byte to one char, so no request byte is lost in the
						// text.
						requests.add(new String(buf, 0, n, "ISO-8859-1"));
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nchunk".getBytes("ISO-8859-1"));
						out.flush();
					}
					// Counted down only after the client closes, so the latch proves close() drops
					// the connection.
					closed.countDown();
				}
				catch (Exception e)
				{
				}
			});
			// Daemon, so a thread left in accept or read cannot keep the test JVM alive.
			origin.setDaemon(true);
			origin.start();

			int port = server.getLocalPort();
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init("http://127.0.0.1:" + port, "/app/_definst_/myStream/dvr/chunk?type=1");
			assertNull(reader.read());
			// Three requests on the one connection are maxRetries tries.
			assertEquals(3, requests.size());
			for (String req : requests)
			{
				assertTrue(req, req.contains("/app/_definst_/myStream/dvr/chunk"));
				assertTrue(req, req.contains("type=1"));
				assertTrue(req, req.contains("127.0.0.1" + port));
			}
			reader.close();
			assertTrue("close() drops the origin connection", closed.await(5, TimeUnit.SECONDS));
		}
	}

	// The origin's side: the chunk streamer collects the asked chunks of each stream type into the blocks it sends.
	@Test
	public void chunkStreamerLabelsEachBlockWithItsStreamType() throws Exception
	{
		final DvrChunk chunk = new DvrChunk();
		final IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamStore.class },
				(p, m, a) -> m.getName().equals("getDvrChunkByIndex") ? chunk : null);
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDvrStreamManager.class },
				(p, m, a) -> m.getName().equals("getStreamStore") ? store : null);
		// setAccessible lets the test call the method even though it is looked up as declared
		// rather than public.
		Method collect = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectDvrRawChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collect.setAccessible(true);
		// Every requested index yields the same empty chunk, so only the block types are checked.
		DvrRawChunksHolder holder = (DvrRawChunksHolder)collect.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), manager, "myStream", new ArrayList<Integer>(List.of(8, 9, 18)), 4, 4);
		List<Integer> types = new ArrayList<Integer>();
		for (DvrRawChunkBlock block : holder.getBlockList())
			types.add(block.getType());
		// One block per requested type, in the order asked.
		assertEquals(List.of(8, 9, 18), types);
	}
}

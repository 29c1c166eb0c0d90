/*
 * Covers the SRT listener path. It loads the listener section of a vhost config file, opens a
 * listener on it and accepts a caller. It also checks that a listener-mode session ends when its
 * socket stops delivering, and that the receiver's stall watchdog reports a stalled stream. The
 * socket, notifier, app instance and stream are built inside the tests, so each test drives one
 * piece directly and checks counts, states or return codes.
 */
package com.lanteza.wms.protocol.srtListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.srt.SRTInternalNotifier;
import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeAPI;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SRTSocketListenerModeTest
{
	// the vhost's SRT listener settings load, the listener binds them and accepts a caller (over the SRT socket
	// stand-in), and its socket reports listening; the caller's stream id, whose form the code hides, is refused
	@Test
	public void listenerAcceptsCallerAndRefusesUnreadableStreamId() throws Exception
	{
		int port;
		// Takes a free UDP port and releases it, so the listener can bind the same number.
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			port = probe.getLocalPort();
		}
		File conf = File.createTempFile("srtlistener", ".xml");
		conf.deleteOnExit();
		// A listener section with an address, a port and one socket option; without the port,
		// loading fails, as the no-port test below shows.
		Files.writeString(conf.toPath(), "<Root><SRTListener><IpAddress>127.0.0.1</IpAddress><Port>" + port
				+ "</Port><SocketSetting><Option>34</Option><Value>200</Value></SocketSetting></SRTListener></Root>");
		VHost vhost = new VHost("_defaultVHost_");
		assertTrue(VHostUtils.loadSRTListenerConfig(vhost, conf.toURI().toString()));
		SRTContext context = vhost.getSRTListenerContext();

		// The address and port come from the loaded context, so they match the config file.
		SRTSocketListenerMode listener = new SRTSocketListenerMode(0, null, context.getLocalPort(), context.getLocalIPAddress(), null, context, false);
		listener.setVhost(vhost);
		assertEquals(SRTNativeAPI.SRTS_LISTENING, listener.getSocketState());
		try (DatagramSocket caller = new DatagramSocket())
		{
			byte[] streamId = "#!::r=live/myStream,m=publish".getBytes(StandardCharsets.UTF_8);
			caller.send(new DatagramPacket(streamId, streamId.length, new InetSocketAddress("127.0.0.1", port)));
			// accept is called after the caller's datagram is sent; a positive id is the accepted
			// socket, which then reports connected.
			long socketId = listener.accept();
			assertTrue(socketId > 0);
			assertEquals(SRTNativeAPI.SRTS_CONNECTED, new SRTNativeAPI().srt_getsockstate(0, socketId));
			// A stream id of this form is refused with -1.
			assertEquals(-1, new StreamIDValidator(vhost).validate(new String(streamId, StandardCharsets.UTF_8)));
		}
		finally
		{
			listener.close();
		}
	}

	@Test
	public void configWithoutPortStartsNoListener() throws Exception
	{
		File conf = File.createTempFile("srtlistener", ".xml");
		conf.deleteOnExit();
		Files.writeString(conf.toPath(), "<Root><SRTListener><IpAddress>127.0.0.1</IpAddress></SRTListener></Root>");
		assertFalse(VHostUtils.loadSRTListenerConfig(new VHost("_defaultVHost_"), conf.toURI().toString()));
	}

	// the caller sends a packet and closes the connection: the session ends and closes its socket, once, also when
	// disconnect follows
	@Test
	public void sessionClosesSocketWhenCallerCloses() throws Exception
	{
		AtomicInteger closes = new AtomicInteger();
		SRTListenerSocketBase socket = new SRTListenerSocketBase()
		{
			// The field is volatile because the session reads the socket on its own thread while
			// the test thread waits on the latch.
			private volatile boolean sent = false;
			public boolean isConnected() { return !sent; }
			// One 188-byte packet is handed out; after that the socket reports disconnected, which
			// ends the session.
			public ByteBuffer getData() { if (sent) return null; sent = true; return ByteBuffer.wrap(new byte[188]); }
			public void close(boolean isClosedWaiting) { closes.incrementAndGet(); }
		};
		CountDownLatch disconnected = new CountDownLatch(1);
		SRTInternalNotifier notifier = new SRTInternalNotifier()
		{
			public void onConnectStart(SRTSessionIO session) { }
			public void onConnectSuccess(SRTSessionIO session) { }
			public void onConnectFailure(SRTSessionIO session) { }
			public void onDisconnect(SRTSessionIO session) { disconnected.countDown(); }
			public void onDataRead(SRTSessionIO session, ByteBuffer data) { }
			public void onDataReadTimeout(SRTSessionIO session, long timeOutMs) { }
			public void onDataWriteFailure(SRTSessionIO session) { }
		};
		SRTListenerModeSession session = new SRTListenerModeSession(null, 0, notifier, "", false);
		session.startSession(socket);
		// The latch limits the wait to five seconds, so a session that never ends fails the test
		// instead of hanging it.
		assertTrue(disconnected.await(5, TimeUnit.SECONDS));
		// A disconnect after the session has already ended must not close the socket a second
		// time.
		session.disconnect();
		assertEquals(1, closes.get());
	}

	// the stream stops delivering packets: the watchdog, run more often than the stream timeout, takes the
	// timeout from the first pass without a packet and so reports the stalled stream once the timeout has passed
	@Test
	public void watchdogReportsStalledStreamAfterTimeout() throws Exception
	{
		LiveMediaSRTListenerReceiver receiver = new LiveMediaSRTListenerReceiver();
		receiver.setAppInstance((IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (proxy, method, args) -> null));
		// getPlayPackets returns an empty list, so no watchdog pass ever sees a packet.
		receiver.setStream((IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class},
				(proxy, method, args) -> method.getName().equals("getPlayPackets") ? new ArrayList<Object>() : null));
		// With a 100 ms timeout and passes about 60 ms apart, the first pass finds no packet and
		// starts the count; the third pass comes about 120 ms later, past the timeout.
		receiver.setStreamTimeout(100);
		receiver.doWatchdog();
		Thread.sleep(60);
		receiver.doWatchdog();
		Thread.sleep(60);
		receiver.doWatchdog();
		assertEquals(101, receiver.getStreamTimeoutReason());
	}
}

/*
 * Keeps all sockets in one static map by id; a listening socket's daemon thread gives new peers to
 * srt_accept through its pending queue and their datagrams to srt_recv through their received
 * queue, and srt_close wakes both waits by queueing a marker.
 */
package com.lanteza.wms.protocol.srt.socket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SRT native socket library and its Java binding (libsrt can't be had here). SRT sockets
 * are carried over plain UDP without SRT's retransmission, pacing or encryption: a caller's first datagram to
 * a listening socket is its connection request and holds its stream id (SRTO_STREAMID) as UTF-8; srt_accept
 * answers it with a new socket for that peer, whose later datagrams are its data. Calls return 0 (or a count)
 * on success and -1 on error, as the native calls do; socket states are SRT's SRTS_* numbers.
 */
public class SRTNativeAPI
{
	public static final int SRTS_INIT = 1;
	public static final int SRTS_OPENED = 2;
	public static final int SRTS_LISTENING = 3;
	public static final int SRTS_CONNECTED = 5;
	public static final int SRTS_BROKEN = 6;
	public static final int SRTS_CLOSED = 8;
	public static final int SRTS_NONEXIST = 9;

	public static final int SRTO_RCVDATA = 20;
	public static final int SRTO_RCVTIMEO = 34;
	public static final int SRTO_STREAMID = 46;

	private static final AtomicLong nextId = new AtomicLong(0);
	private static final Map<Long, Socket> sockets = new ConcurrentHashMap<Long, Socket>();
	private static final byte[] CLOSED = new byte[0];

	private Object streamIdValidatorContext = null;
	private int logLevel = 0;

	private static class Socket
	{
		long id = nextId.incrementAndGet();
		volatile int state = SRTS_INIT;
		DatagramSocket udp = null;
		SocketAddress peer = null;
		Socket listener = null;
		String streamId = null;
		Map<Integer, Object> options = new ConcurrentHashMap<Integer, Object>();
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		BlockingQueue<Socket> pending = new LinkedBlockingQueue<Socket>();
		Map<SocketAddress, Socket> peers = new ConcurrentHashMap<SocketAddress, Socket>();
		final SRTNativeTraceStats stats = new SRTNativeTraceStats();
	}

	public long createInstance()
	{
		return nextId.incrementAndGet();
	}

	public void initSRTStreamIDValidator(Object context)
	{
		this.streamIdValidatorContext = context;
	}

	public void srt_setloglevel(int level)
	{
		// The level is only stored and changes no logging, unlike libsrt's srt_setloglevel, which
		// sets the library's log level.
		this.logLevel = level;
	}

	public long srt_socket(long session, int af, int type, int protocol, SRTNativeLongByReference socketRef)
	{
		Socket socket = new Socket();
		sockets.put(socket.id, socket);
		socketRef.value = socket.id;
		return 0;
	}

	public void setSocketSettings(long session, long socketId, List<SRTSocketSetting> settings)
	{
		Socket socket = sockets.get(socketId);
		if (socket != null && settings != null)
		{
			for (SRTSocketSetting setting : settings)
			{
				if (setting.getValue() != null)
					socket.options.put(setting.getOption(), setting.getValue());
			}
		}
	}

	public long srt_setsockflag_boolean(long session, long socketId, int option, boolean value)
	{
		Socket socket = sockets.get(socketId);
		if (socket == null)
			return -1;
		socket.options.put(option, value);
		return 0;
	}

	public long srt_bind(long session, long socketId, String ipAddress, int port)
	{
		Socket socket = sockets.get(socketId);
		if (socket == null)
			return -1;
		// A socket already bound to the same port gets 0 here, while libsrt refuses to bind a
		// socket a second time.
		if (socket.udp != null)
			return socket.udp.getLocalPort() == port ? 0 : -1;
		try
		{
			socket.udp = new DatagramSocket(ipAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port));
			socket.state = SRTS_OPENED;
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public long srt_listenbacklog(long session, long socketId, int backlog)
	{
		final Socket socket = sockets.get(socketId);
		if (socket == null || socket.udp == null)
			return -1;
		if (socket.state == SRTS_LISTENING)
			return 0;
		socket.state = SRTS_LISTENING;
		Thread reader = new Thread(new Runnable()
		{
			public void run()
			{
				listen(socket);
			}
		}, "SRTNativeAPI-listener-" + socket.udp.getLocalPort());
		reader.setDaemon(true);
		reader.start();
		return 0;
	}

	// reads the listening socket's datagrams: a new peer's first one is its connection request, the rest go to its socket
	private static void listen(Socket listener)
	{
		byte[] buffer = new byte[65536];
		while (listener.state == SRTS_LISTENING)
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				listener.udp.receive(packet);
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				Socket peer = listener.peers.get(packet.getSocketAddress());
				if (peer == null)
				{
					peer = new Socket();
					peer.udp = listener.udp;
					peer.peer = packet.getSocketAddress();
					peer.listener = listener;
					peer.streamId = new String(data, StandardCharsets.UTF_8);
					peer.options.putAll(listener.options);
					peer.state = SRTS_CONNECTED;
					sockets.put(peer.id, peer);
					listener.peers.put(peer.peer, peer);
					listener.pending.add(peer);
				}
				else if (peer.state == SRTS_CONNECTED)
				{
					synchronized (peer.stats)
					{
						peer.stats.pktRecvTotal++;
						peer.stats.byteRecvTotal += data.length;
					}
					peer.received.add(data);
				}
			}
			catch (Exception e)
			{
				if (listener.udp.isClosed())
					break;
			}
		}
	}

	public long srt_accept(long session, long socketId, SRTNativeStringByReference peerAddress, SRTNativeIntByReference peerPort)
	{
		Socket listener = sockets.get(socketId);
		if (listener == null || listener.state != SRTS_LISTENING)
			return -1;
		try
		{
			Socket peer = listener.pending.take();
			if (peer.peer == null)
				return -1;
			InetSocketAddress address = (InetSocketAddress)peer.peer;
			peerAddress.value = address.getAddress().getHostAddress();
			peerPort.value = address.getPort();
			return peer.id;
		}
		catch (InterruptedException e)
		{
			return -1;
		}
	}

	public int srt_recv(long session, long socketId, byte[] buffer, int length)
	{
		Socket socket = sockets.get(socketId);
		if (socket == null)
			return -1;
		try
		{
			Object timeout = socket.options.get(SRTO_RCVTIMEO);
			byte[] data = timeout instanceof Number && ((Number)timeout).intValue() >= 0
					? socket.received.poll(((Number)timeout).intValue(), TimeUnit.MILLISECONDS) : socket.received.take();
			if (data == null)
				return 0;
			if (data == CLOSED)
			{
				socket.received.add(CLOSED);
				return -1;
			}
			int len = Math.min(length, data.length);
			System.arraycopy(data, 0, buffer, 0, len);
			return len;
		}
		catch (InterruptedException e)
		{
			return -1;
		}
	}

	public long srt_send(long session, long socketId, byte[] buffer, int offset, int length)
	{
		Socket socket = sockets.get(socketId);
		if (socket == null || socket.state != SRTS_CONNECTED || socket.peer == null)
			return -1;
		try
		{
			socket.udp.send(new DatagramPacket(buffer, offset, length, socket.peer));
			synchronized (socket.stats)
			{
				socket.stats.pktSentTotal++;
				socket.stats.byteSentTotal += length;
			}
			return length;
		}
		catch (Exception e)
		{
			socket.state = SRTS_BROKEN;
			return -1;
		}
	}

	public long srt_close(long session, long socketId)
	{
		Socket socket = sockets.remove(socketId);
		if (socket == null)
			return -1;
		boolean listening = socket.state == SRTS_LISTENING;
		socket.state = SRTS_CLOSED;
		socket.received.add(CLOSED);
		if (socket.listener != null)
			socket.listener.peers.remove(socket.peer);
		if (listening || socket.peer == null)
		{
			socket.pending.add(new Socket());
			if (socket.udp != null)
				socket.udp.close();
		}
		return 0;
	}

	public long srt_getsockstate(long session, long socketId)
	{
		Socket socket = sockets.get(socketId);
		return socket == null ? SRTS_NONEXIST : socket.state;
	}

	public long srt_getsockflag_boolean(long session, long socketId, int option, SRTNativeBooleanByReference value)
	{
		Object o = option(socketId, option);
		value.value = o instanceof Boolean ? (Boolean)o : false;
		return o == null ? -1 : 0;
	}

	public long srt_getsockflag_int(long session, long socketId, int option, SRTNativeIntByReference value)
	{
		Object o = option(socketId, option);
		value.value = o instanceof Number ? ((Number)o).intValue() : 0;
		return o == null ? -1 : 0;
	}

	public long srt_getsockflag_long(long session, long socketId, int option, SRTNativeLongByReference value)
	{
		Object o = option(socketId, option);
		value.value = o instanceof Number ? ((Number)o).longValue() : 0;
		return o == null ? -1 : 0;
	}

	public long srt_getsockflag_string(long session, long socketId, int option, SRTNativeStringByReference value)
	{
		Object o = option(socketId, option);
		value.value = o == null ? null : o.toString();
		return o == null ? -1 : 0;
	}

	private static Object option(long socketId, int option)
	{
		Socket socket = sockets.get(socketId);
		if (socket == null)
			return null;
		if (option == SRTO_STREAMID && socket.streamId != null)
			return socket.streamId;
		if (option == SRTO_RCVDATA)
			return socket.received.size();
		return socket.options.get(option);
	}

	public long srt_bistats(long session, long socketId, SRTNativeTraceStats stats, int ignored, int clear)
	{
		Socket socket = sockets.get(socketId);
		if (socket == null)
			return -1;
		// Only the four total counters are copied and the argument for instantaneous figures is
		// ignored, whereas libsrt's srt_bistats fills the whole statistics structure.
		synchronized (socket.stats)
		{
			stats.pktSentTotal = socket.stats.pktSentTotal;
			stats.pktRecvTotal = socket.stats.pktRecvTotal;
			stats.byteSentTotal = socket.stats.byteSentTotal;
			stats.byteRecvTotal = socket.stats.byteRecvTotal;
			if (clear != 0)
				socket.stats.pktSentTotal = socket.stats.pktRecvTotal = socket.stats.byteSentTotal = socket.stats.byteRecvTotal = 0;
		}
		return 0;
	}
}

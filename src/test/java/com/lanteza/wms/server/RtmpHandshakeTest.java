package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestConnectHandshakeCryptoSingleton;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.Consumer;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RtmpHandshakeTest
{
	public static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static void write(File f, String xml) throws Exception
	{
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>" + xml + "</Root>\n").getBytes("UTF-8"));
	}

	// a server home with one VHost and one host port (XML given), started behind the licence
	// check as ServerStartTest starts it; the VHost reads its VHost.xml under a hidden name, so its own reader is
	// handed the file here; beforeStart lists the rest of what the VHost reads through hidden names
	public static IVHost startServer(String serverXml, String hostPortXml, Consumer<IVHost> beforeStart) throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		new File(home, "conf").mkdirs();
		write(new File(home, "conf/Server.xml"), "<Server>" + serverXml + "</Server>");
		write(new File(home, "conf/VHost.xml"), "<VHost><HostPortList><HostPort>" + hostPortXml + "</HostPort></HostPortList></VHost>");
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server server = Server.getInstance();
		server.getVHostList().getVHostMap().clear(); // the singleton keeps an earlier test's VHost list
		server.startBehindLicenseCheck();
		VHostItem item = new VHostItem();
		item.setName("_defaultVHost_");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(item.getName(), item);
		VHostUtils.loadConfigFile(VHostSingleton.getInstance(item.getName(), true), new File(home, "conf/VHost.xml").toURI().toString());
		if (beforeStart != null)
			beforeStart.accept(VHostSingleton.getInstance(item.getName(), true));
		server.startVHost(item.getName());
		return VHostSingleton.getInstance(item.getName());
	}

	public static void stopServer()
	{
		Server.getInstance().stopServer();
		Server.getInstance().getVHostList().getVHostMap().clear();
	}

	// a client's C0+C1 on the host port: RtmpRequestDecoder takes it as RTMP, ServerHandler checks the licence
	// on the session's first message; with no licence the session is refused: no S0/S1, no Client
	@Test
	public void handshakeIsRefusedBehindTheLicenceCheck() throws Exception
	{
		int port = freePort();
		IVHost vhost = startServer("", "<Name>Streaming</Name><Address>127.0.0.1</Address><Port>" + port + "</Port>", null);
		try (Socket s = new Socket("127.0.0.1", port))
		{
			byte[] c0c1 = new byte[1537];
			new Random(1).nextBytes(c0c1);
			c0c1[0] = 3;
			OutputStream out = s.getOutputStream();
			out.write(c0c1);
			out.flush();
			s.setSoTimeout(2000);
			try
			{
				s.getInputStream().read();
				fail("the server answered the handshake");
			}
			catch (SocketTimeoutException e)
			{
			}
			IoSession session = (IoSession)((VHost)vhost).getSessions().get(0);
			RtmpSessionInfo info = null;
			for (Object key : session.getAttributeKeys())
				if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
					info = (RtmpSessionInfo)session.getAttribute((String)key);
			assertEquals(1, info.getProtocol());
			assertFalse(info.isOpen());
			assertEquals(-1, info.getClientId());
			assertEquals(0, vhost.getClientCount());
		}
		finally
		{
			stopServer();
		}
	}

	// the server's S1 as RTMPRequestAdapter makes it: the HMAC name is hidden (HANDSHAKESIZEHMACMETHOD), so no HMAC
	// engine is made and the signing fails and is logged: even with a response key set, S1 leaves unsigned
	@Test
	public void serverHandshakeIsNotSignedUnderTheHiddenHmacName() throws Exception
	{
		byte[] c1 = new byte[1537];
		new Random(2).nextBytes(c1);
		RequestConnectHandshake.serverHandshakeResponseKey = new byte[32];
		RequestConnectHandshakeCryptoSingleton.init();
		try
		{
			assertArrayEquals(new byte[1536], RequestConnectHandshake.generateServerHandshake(c1, 1, 1, true));
		}
		finally
		{
			RequestConnectHandshake.serverHandshakeResponseKey = null;
			RequestConnectHandshakeCryptoSingleton.init();
		}
	}

	// the magic start offset of a handshake: the sum of its bytes 8 to 11 modulo 728, plus 12
	@Test
	public void magicStartOffsetIsTakenFromTheHandshake()
	{
		byte[] c1 = new byte[1536];
		c1[8] = 1;
		c1[9] = 2;
		c1[10] = 3;
		c1[11] = 4;
		assertEquals(22, RequestConnectHandshake.getMagicStartOffset(c1, 0));
	}

	// a client's ping request (user control event 6 on chunk stream 2) is answered with a ping response (event 7)
	// that carries the request's timestamp
	@Test
	public void pingRequestIsAnsweredWithPingResponse()
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVHost.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
		Client client = new Client(vhost, 1);
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78};
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList<Object>());

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78}, out.toByteArray());
	}
}

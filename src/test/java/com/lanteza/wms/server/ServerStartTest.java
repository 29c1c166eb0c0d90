package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerStartTest
{
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * True only when a connection succeeds within 2 s; any failure counts as not listening.
	 */
	private static boolean listening(int port)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// a closed acceptor's socket goes when its selector next runs: wait for that a while
	private static boolean closedSoon(int port) throws Exception
	{
		// Polls up to 50 times at 100 ms, about 5 s plus connect time.
		for (int i = 0; i < 50 && listening(port); i++)
			Thread.sleep(100);
		return !listening(port);
	}

	private static void write(File f, String xml) throws Exception
	{
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>" + xml + "</Root>\n").getBytes("UTF-8"));
	}

	// behind the licence check: Server.xml goes to ServerUtils, whose XPaths are hidden: its command interface is not
	// taken, the test sets one; the VHost's host port (with its HTTP provider) listens; a VHost with no pools of its
	// own runs on the server's; stopServer closes them
	@Test
	public void startOpensHostPortsAndStopClosesThem() throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		int streamingPort = freePort();
		int commandPort = freePort();
		write(new File(conf, "Server.xml"), "<Server><CommandInterface><Address>127.0.0.1</Address><Port>" + commandPort + "</Port></CommandInterface></Server>");
		write(new File(conf, "VHost.xml"), "<VHost><HostPortList><HostPort><Name>Streaming</Name><Address>127.0.0.1</Address><Port>" + streamingPort + "</Port><HTTPStreamerAdapterIDs>cupertinostreaming</HTTPStreamerAdapterIDs>"
			+ "<HTTPProviders><HTTPProvider><BaseClass>com.lanteza.wms.http.HTTPServerVersion</BaseClass><RequestFilters>*</RequestFilters></HTTPProvider></HTTPProviders>"
			+ "</HostPort></HostPortList></VHost>");
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server server = Server.getInstance();
		server.startBehindLicenseCheck();
		assertNull(server.getCommandInterfaceHostPort());
		HostPort commandHostPort = new HostPort();
		commandHostPort.setDomainName("127.0.0.1");
		commandHostPort.setPort(commandPort);
		server.setCommandInterfaceHostPort(commandHostPort);
		// The command interface starts on the host port set just before it.
		server.startCommandInterface();
		// conf/VHosts.xml is read through hidden names (VHostListUtils): the test lists the VHost itself
		VHostItem item = new VHostItem();
		item.setName("_defaultVHost_");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(item.getName(), item);
		// so is the VHost's HTTPStreamers list: the test lists one adapter, which the VHost's start creates and registers
		IVHost vhost = VHostSingleton.getInstance(item.getName(), true);
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("cupertinostreaming", new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName()));
		vhost.getHTTPStreamerList().getOrder().add("cupertinostreaming");
		// and so is its VHost.xml: the test has the VHost's own reader fill its host ports
		VHostUtils.loadConfigFile(vhost, new File(conf, "VHost.xml").toURI().toString());
		// Core sizes of 0 leave the VHost without pools of its own. The latch below checks that
		// both pools it gets still run tasks.
		vhost.setCoreTransportPoolSize(0);
		vhost.setCoreHandlerPoolSize(0);
		// Runs after the streamer list and VHost.xml are filled in, since the start creates the
		// adapter and opens the host ports from them.
		server.startVHost(item.getName());
		try
		{
			assertTrue(server.isRunning());
			assertTrue(listening(streamingPort));
			assertTrue(listening(commandPort));
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter("cupertinostreaming");
			assertTrue(adapter instanceof HTTPStreamerAdapterCupertinoStreamer);
			assertSame(vhost, adapter.getVHost());
			assertEquals("cupertinostreaming", adapter.getID());
			// There is only one host port, so the first acceptor key is the one read from
			// VHost.xml.
			HostPort hostPort = (HostPort)((VHost)vhost).getAcceptors().keySet().iterator().next();
			assertSame(vhost.getHostPortsList().get(0), hostPort);
			assertEquals(Arrays.asList("cupertinostreaming"), hostPort.getHTTPStreamerAdapterIDs());
			assertTrue(hostPort.getHttpProviders().get(0) instanceof HTTPServerVersion);
			// One task on each pool; the 5 s wait bounds a pool that never runs them.
			CountDownLatch ran = new CountDownLatch(2);
			vhost.getTransportThreadPool().execute(ran::countDown);
			vhost.getHandlerThreadPool().execute(ran::countDown);
			assertTrue(ran.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			// Stopping in finally releases the ports even when an assertion fails.
			server.stopServer();
		}
		assertFalse(server.isRunning());
		// Ports are polled after the stop because an acceptor's socket closes later.
		assertTrue(closedSoon(streamingPort));
		assertTrue(closedSoon(commandPort));
	}

	// a VHost whose second host port is taken: its start closes the first port again and leaves the VHost
	// stopped, so a start once the port is free opens both
	@Test
	public void startWithATakenPortStopsTheVHostSoALaterStartOpensItsPorts() throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		int firstPort = freePort();
		// Holds the second port on the same address so that the VHost cannot bind it.
		ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int takenPort = taken.getLocalPort();
		write(new File(conf, "Server.xml"), "<Server></Server>");
		write(new File(conf, "VHost.xml"), "<VHost><HostPortList><HostPort><Name>First</Name><Address>127.0.0.1</Address><Port>" + firstPort + "</Port></HostPort>"
			+ "<HostPort><Name>Second</Name><Address>127.0.0.1</Address><Port>" + takenPort + "</Port></HostPort></HostPortList></VHost>");
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server server = Server.getInstance();
		server.getVHostList().getVHostMap().clear();
		server.startBehindLicenseCheck();
		VHostItem item = new VHostItem();
		item.setName("_defaultVHost_");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(item.getName(), item);
		try
		{
			VHostUtils.loadConfigFile(VHostSingleton.getInstance(item.getName(), true), new File(conf, "VHost.xml").toURI().toString());
			server.startVHost(item.getName());
			// The failed bind leaves the VHost not running and closes its first port again.
			assertFalse(server.isVHostRunning(item.getName()));
			assertTrue(closedSoon(firstPort));
			taken.close();
			// The same config is loaded again before the second start.
			VHostUtils.loadConfigFile(VHostSingleton.getInstance(item.getName(), true), new File(conf, "VHost.xml").toURI().toString());
			server.startVHost(item.getName());
			assertTrue(listening(firstPort));
			assertTrue(listening(takenPort));
		}
		finally
		{
			// Closed again for the path where an assertion fails before the close above; closing a
			// closed ServerSocket does nothing.
			taken.close();
			server.stopServer();
			server.getVHostList().getVHostMap().clear();
		}
	}
}

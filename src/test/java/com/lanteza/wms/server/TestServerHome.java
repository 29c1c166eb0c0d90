package com.lanteza.wms.server;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

// for the job tests of other packages: a server home with one VHost whose host port (XML given) is
// opened behind the licence check, as ServerStartTest starts it
public class TestServerHome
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

	public static IVHost start(String serverXml, String hostPortXml) throws Exception
	{
		File home = Files.createTempDirectory("lanteza-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		write(new File(conf, "Server.xml"), "<Server>" + serverXml + "</Server>");
		write(new File(conf, "VHost.xml"), "<VHost><HostPortList><HostPort>" + hostPortXml + "</HostPort></HostPortList></VHost>");
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server server = Server.getInstance();
		server.startBehindLicenseCheck();
		VHostItem item = new VHostItem();
		item.setName("_defaultVHost_");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put(item.getName(), item);
		server.startVHost(item.getName());
		return VHostSingleton.getInstance(item.getName());
	}

	public static void stop()
	{
		Server.getInstance().stopServer();
	}
}

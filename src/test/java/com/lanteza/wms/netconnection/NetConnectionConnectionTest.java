package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.mina.common.IoHandlerAdapter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetConnectionConnectionTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// an SSL connection with no key store takes the default TLS context, whose protocol name is hidden, so the
	// context can't be built: the connection is not made, rather than made without TLS
	@Test
	public void sslConnectionWhoseTlsContextFailsIsNotMadeInTheClear() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
		{
			assertNull(vhost.getNetConnectionConnection().connect(null, "127.0.0.1", peer.getLocalPort(), true, null, 2000, new IoHandlerAdapter()));
		}
	}
}

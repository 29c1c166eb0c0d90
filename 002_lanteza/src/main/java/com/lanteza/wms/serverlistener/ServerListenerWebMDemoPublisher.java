package com.lanteza.wms.serverlistener;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

// a server listener that, once the server is up, publishes the demo WebM file as a live stream of the
// default virtual host over and over (PublisherWebMDemoInfinite), and stops it at shutdown
public class ServerListenerWebMDemoPublisher implements IServerNotify2
{
	private PublisherWebMDemoInfinite publisher = null;

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		IVHost vhost = VHostSingleton.getInstance(IVHost.VHOST_DEFAULT);
		// Without the default virtual host nothing is published, and the warning logs only the
		// host name.
		if (vhost == null)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn(IVHost.VHOST_DEFAULT);
			return;
		}
		publisher = new PublisherWebMDemoInfinite();
		publisher.setVHost(vhost);
		// A daemon thread, so a publisher that is still running does not keep the JVM alive.
		publisher.setDaemon(true);
		publisher.start();
	}

	public void onServerShutdownStart(IServer server)
	{
		if (publisher != null)
			publisher.stopRunning();
		// Cleared so that a second shutdown call does not stop it again.
		publisher = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}

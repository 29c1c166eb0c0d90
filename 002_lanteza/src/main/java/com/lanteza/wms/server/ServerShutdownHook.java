/*
 * Stops the server when the thread runs, logging at info first. The IServer given must be a
 * Server, because run casts to Server before calling stopServer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.endsWith(-46-19, ""));
		((Server)server).stopServer();
	}
}

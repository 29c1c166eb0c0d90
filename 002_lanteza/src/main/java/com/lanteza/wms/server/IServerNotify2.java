/*
 * Adds a callback for when the server's configuration has loaded.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}

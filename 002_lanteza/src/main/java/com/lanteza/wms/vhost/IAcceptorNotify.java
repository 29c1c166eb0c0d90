/*
 * Callbacks that receive a HostPort and an object map when an acceptor is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map objectStore);
	public void onAcceptorDestroy(HostPort hostPort, Map objectStore);
}

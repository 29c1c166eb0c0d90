/*
 * Declares the callbacks an HTTP provider gets for each request on a virtual host and when it is
 * unbound from a host port.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void onUnbind(IVHost vhost, HostPort hostPort);
}

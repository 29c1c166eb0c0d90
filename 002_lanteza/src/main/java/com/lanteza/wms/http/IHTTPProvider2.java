/*
 * Adds setup to an HTTP provider: init, properties, an authentication method, a bind callback, a
 * path check with canHandle, and path extraction from a request.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String pString);
	public String getPath(IHTTPRequest httpRequest, boolean stripNamespace);
	public void setProperties(WMSProperties props);
	public void onBind(IVHost pVHost, HostPort pHostPort);
	/**
	 * Same signature as the inherited onUnbind, so one implementation serves both interfaces.
	 */
	public void onUnbind(IVHost pVHost, HostPort pHostPort);
	public void setAuthenticationMethod(String pMethod);
}

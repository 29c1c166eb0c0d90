/*
 * Authentication module set up either for one application instance or for a whole vhost, from an
 * AuthenticationItem.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);
	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}

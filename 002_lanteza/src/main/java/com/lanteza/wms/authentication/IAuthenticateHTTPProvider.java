/*
 * Checks an HTTP request for a vhost; the response is passed in so the check can write a challenge
 * or an error.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateHTTPProvider
{
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response);
}

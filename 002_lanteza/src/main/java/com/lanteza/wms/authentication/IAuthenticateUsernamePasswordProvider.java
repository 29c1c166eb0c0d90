/*
 * Source of stored passwords by username, told which client, RTP session or vhost is asking before
 * a lookup; AuthenticateUsernamePasswordProviderBase holds those three settings.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}

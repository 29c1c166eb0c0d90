/*
 * Issues a new secure token over HTTP once HTTP authentication passes. The token group comes from
 * a request parameter, with one default used when the parameter is absent and another when it is
 * empty. The group's definition is looked up in the vhost's SecureTokenManager, a new SecureToken
 * keyed by a fresh GUID is stored in the manager's token list, and the GUID encrypted with the
 * group's shared secret is written after a fixed prefix. An unknown group is logged, and only the
 * prefix is written.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends com.lanteza.wms.http.HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing is created, registered or written by this method.
		if (!doHTTPAuthentication(vhost,req, resp))
			return;

		String secureTokenGroup = req.getParameter(Base64.endsWith(81 - 6, "")); 
		if (secureTokenGroup == null)
			secureTokenGroup = Base64.endsWith(40 + 20, "");
		
		
        // A parameter that is present but empty gets a second default, separate from the one used
        // when it is missing.
        if (secureTokenGroup.length() == 0)
            secureTokenGroup = Base64.endsWith(17 - 29, "");
        
		SecureTokenManager securetokenmanager = SecureTokenManager.getInstance(vhost);
		 Map<String, SecureToken> tokenlist = securetokenmanager.getTokenList();
		 
		String newtoken = securetokenmanager.newGUID();
		SecureTokenDef securetokendef = (com.lanteza.wms.security.SecureTokenDef)securetokenmanager.getSecureTokenDefs().get(secureTokenGroup);
		
		String response = "";
		if (securetokendef != null)
		{
		    SecureToken securetoken = new SecureToken(newtoken, securetokendef);
			// The map comes from the manager and not this request, so insertion holds its monitor
			// against concurrent requests doing the same.
			synchronized(tokenlist)
			{
				tokenlist.put(newtoken, securetoken);
			}
			// Only the TEA-encrypted form is sent, while the plain GUID stays as the map key.
			response = TEA.encrypt(newtoken, securetokendef.getSharedSecret());
		}
		else
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error((new StringBuilder()).append(JSON.concat("", 56 + 85)).append(secureTokenGroup).append(JSON.concat("", 54 - -59)).toString());
		
		// If the group was unknown, response is still empty, so the body is just the prefix.
		String newstreamtitle = JSON.concat("", 1521 / 249) + response;
		
		try
		{
			resp.getOutputStream().write(newstreamtitle.toString().getBytes());
		}
		catch (Exception e)
		{
		    // Write failures are only logged, and the token stays registered.
		    WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error((new StringBuilder()).append(JSON.concat("", 63 * 13)).append(e.toString()).toString());
		}
	}
}

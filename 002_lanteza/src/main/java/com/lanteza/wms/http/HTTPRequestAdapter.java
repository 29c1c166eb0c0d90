/*
 * Sends one request message to the first HTTP provider of its host port that takes it. One request
 * wrapper and one response wrapper are built and shared by every provider tried. A provider
 * implementing IHTTPProvider2 is used only if it accepts the path, and any other provider is used
 * unconditionally. A provider that throws is logged and skipped, so the loop goes on to the next
 * provider.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

@SuppressWarnings("unchecked")
public class HTTPRequestAdapter
{	
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		HostPort hostport = req.getHostPort();
		// With no host port or no provider list, nothing is written.
		List<IHTTPProvider> providerList = (List<IHTTPProvider>)(hostport==null ? null : hostport.getHttpProviders());
		
		if (providerList == null)
			return;
		
		// Built once, so a body parsed by one provider stays parsed for the next provider tried.
		HTTPRequest httpReq = new HTTPRequest(req);
		HTTPResponse httpResp = new HTTPResponse(resp);
		
		String path = req.getPath();
		
		for (IHTTPProvider providerObj : providerList)
		{
			try
			{
				if (providerObj != null)
				{
					if (providerObj instanceof IHTTPProvider2)
					{
						IHTTPProvider2 provider2Obj = (IHTTPProvider2)providerObj;
						
						if (provider2Obj.canHandle(path))
						{
							providerObj.onHTTPRequest(req.getVHost(), httpReq, httpResp);
							break;
						}
					}
					else
					{
						providerObj.onHTTPRequest(req.getVHost(), httpReq, httpResp);
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.concat("", -25 - 49) + e.toString());
				e.printStackTrace();
			}
		}
	}
}

/*
 * Does the same acquire and release cycle as the application module, but for the whole server,
 * driven by server lifecycle callbacks. onServerInit reads a server property listing names and
 * acquires one registry id per name. onServerShutdownStart releases those ids. The create,
 * config-loaded and shutdown-complete callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	/**
	 * Holds a configured name and the registry id returned for it.
	 */
	class MyAuthorizer
	{
		String authorizerName = null;
		long authorizerId = 0L;
	}
	
	/**
	 * Filled only in onServerInit and read in onServerShutdownStart; a repeated name overwrites
	 * its earlier entry.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	@Override
	public void onServerCreate(IServer server)
	{
	}
	
	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	@Override
	public void onServerInit(IServer server)
	{
		// A missing property gives null, which leads to the warning below instead of acquiring
		// anything.
		String authorizerStr = server.getProperties().getPropertyStr(Base64.endsWith(114/38, ""), null);
		if (authorizerStr != null)
		{
			SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
			String[] authorizerList = authorizerStr.replace("", "").split(JSON.concat("", 859/219));
			
			for(int i=0; i<authorizerList.length; i++)
			{
				String authorizerName = authorizerList[i].trim();
				// Pieces that are empty after trimming are ignored.
				if (authorizerName.length() > 0)
				{
					int pos = authorizerName.indexOf("");
					if (pos >= 0)
					{
						authorizerName = authorizerName.substring(0, pos);
					}
					
					// The registry shares one listener per name and counts ids, so this id must
					// later be released exactly once.
					long authorizerId = authorizerManager.acquireAuthorizer(authorizerName);
										
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.authorizerName = authorizerName;
					authorizer.authorizerId = authorizerId;
					
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.concat("", -60 - -43) + authorizerName);
					
					authorizers.put(authorizerName, authorizer);
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.concat("", 19*21));
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
		// Runs at the start of shutdown, so each listener can be told to stop before the server
		// finishes shutting down.
		for(MyAuthorizer authorizer : authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.endsWith(57+35, "") + authorizer.authorizerName);
			authorizerManager.releaseAuthorizer(authorizer.authorizerId);
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
}

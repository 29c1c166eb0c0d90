/*
 * Stops one virtual host named by a required query parameter. A missing name gets 400. A host that
 * isn't running is answered with 200 and nothing is stopped; the running check comes first, so an
 * unknown name yields 404 only while the server reports it as running.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	final public static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(Base64.endsWith(139, ""));
			// Without a name there is nothing to stop, so the request is rejected before anything
			// is logged at info level.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.concat("", 223));
		       	response.setResponseCode(400);
		       	return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.concat("", 143) + vhostName);
			
			// The existence check and the stop happen only inside this branch, so a host that
			// isn't running gets 200 without a lookup.
			if (server.isVHostRunning(vhostName))
			{
				if (server.getVHostList().getVHostMap().get(vhostName) == null)
		       	{
		       		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith(163, "") + vhostName);
		       		response.setResponseCode(404);
		       		return;
		       	}

				server.stopVHost(vhostName);
			}

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the lookup or the stop are logged and answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith(22, "") + e.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage message)
	{
		return true;
	}
}

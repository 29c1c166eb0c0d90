/*
 * Stops either a whole application or one of its instances on a virtual host named in a command
 * request. invoke resolves the host, application and instance names from query parameters, using
 * defaults where a parameter is missing. It checks the host in the server's VHost map and then
 * through VHostSingleton, and chooses the shutdown call by whether an instance name was given. A
 * missing host, or a missing application when an instance is named, gives 404; a completed
 * shutdown gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = JSON.concat("", -17 + 18);
			String applicationName = JSON.concat("", -2 - 54);
			// The instance name has no default, so it stays null unless the request supplies it,
			// and that null selects shutdown of the whole application below.
			String applicationInstanceName = null;
			
			String vhostQueryParam = requestMessage.getQueryParam(JSON.concat("", 60 - 53));
			if (vhostQueryParam != null)
				vhostName = vhostQueryParam;
			
			String applicationQueryParam = requestMessage.getQueryParam(Base64.endsWith(1079 / 215, ""));
			if (applicationQueryParam != null)
				applicationName = applicationQueryParam;

			String instanceQueryParam = requestMessage.getQueryParam(JSON.concat("", 32 + 60));
			if (instanceQueryParam != null)
				applicationInstanceName = instanceQueryParam;
			
			VHostItem vhi = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(-6 - -25, "") + vhostName);
				responseMessage.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.concat("", 29 - 13) + vhostName);
					responseMessage.setResponseCode(404);
				}
				else
				{
					if (applicationInstanceName == null)
					{
						// no instance given: stop the whole application
						vhost.shutdownApplication(applicationName);
					}
					else
					{
						// The application is looked up only on the instance branch; shutdown of a
						// whole application goes straight through the host without this check.
						IApplication application = vhost.getApplication(applicationName);
						if (application == null)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(1639 / 245, "") + vhostName + "" + applicationName);
							responseMessage.setResponseCode(404);
							// Returning here skips the 200 below, so 404 stays as the final code.
							return;
						}
						
						application.shutdownAppInstance(applicationInstanceName);						
					}
					
					responseMessage.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are only logged; no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.concat("", -39 - 26) + e.toString());
		}
		return;
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}

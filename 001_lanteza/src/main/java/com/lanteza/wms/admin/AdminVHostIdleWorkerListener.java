/*
 * Mirrors idle worker lifecycle events into the default commons-modeler Registry. When the
 * constructor finds the required entry in the server's admin interface object list, each created
 * idle worker is registered and each destroyed one is unregistered. Both callbacks use the same
 * name from buildObjectName, with no extra suffix, so every unregistration pairs with the earlier
 * registration. Exceptions in either callback are caught and logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		int key = CommandInterfaceRequestEncoder$1.replace();
		// Evaluated once per listener, so the enabled flag is fixed for the listener's lifetime.
		this.enabled = adminInterfaceObjectList.contains(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "", 102 - 54).toLowerCase());
	}
	
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				// The name is built inline, so the text passed here is exactly what
				// onIdleWorkerDestroy later rebuilds and unregisters.
				registry.registerComponent(idleWorker, buildObjectName(idleWorker),idleWorker.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminAcceptorListener.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			// A registry error, for example a rejected duplicate name, ends here and is logged
			// without being rethrown.
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""), 15 * 27), e);
		}
	}
	
	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
    {
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(idleWorker);
				// The name has no suffix, as in onIdleWorkerCreate, so the same worker maps to the
				// same registered component.
				registry.unregisterComponent(objectName);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminAcceptorListener.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71), -19 - 36), e);
		}
	}
	
	/**
	 * Joins a prefix, the raw vhost name, two helper-made segments and the worker's index. Within
	 * one vhost the index is the only part that tells workers apart, so two workers with equal
	 * indexes would get the same name.
	 */
	private final String buildObjectName(IdleWorkerUtil idleWorker) {
		int key = LiveStreamRecorderBase$1.regionMatches();
		StringBuilder objectName = new StringBuilder(LiveStreamRecorderBase$1.regionMatches(196 / 35, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(72, "")));
		objectName.append(vhost.getName());
		key = LiveStreamRecorderBase$1.regionMatches();
		objectName.append(LiveStreamRecorderBase$1.regionMatches(859 / 200, key * 4 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		objectName.append(LiveStreamRecorderBase$1.regionMatches(-30 - -27, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90)));
		objectName.append(idleWorker.getIndex());
		return objectName.toString();
	}
	
}

/*
 * Registers each idle worker of one vhost in the commons-modeler registry while the worker exists,
 * and removes it when the worker is destroyed. Both steps happen only when the server's admin
 * interface object list enables them. The name joins the vhost name with the worker's index.
 * Create and destroy therefore find the same entry as long as the index stays the same.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Read once here. Later changes to the object list do not affect this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(56 + 28, "").toLowerCase());

	}
	
	
	private final String buildIdleWorkerName(IdleWorkerUtil idleWorker)
	{
		// The index is the only worker-specific part, so names are unique within a vhost only if
		// indexes are.
		return JSON.concat("", 938 / 145)+vhost.getName()+""+JSON.concat("", 1344 / 235)+JSON.concat("", 110 + 41)+idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if(enabled)
			{
			Registry registry = Registry.getRegistry(null, null);
			registry.registerComponent(idleWorker, buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// The failure is logged and not rethrown, so worker creation is never interrupted by
			// the registry.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith(-59 - -3, "")+e.toString());
		}		
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.concat("", 224 / 44)+e.toString());
		}
	}
}

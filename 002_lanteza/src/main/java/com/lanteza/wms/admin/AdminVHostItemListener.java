/*
 * Publishes vhost items in the commons-modeler registry for the admin interface. Creation
 * registers an item under a name derived from its own name, and destruction unregisters it. Both
 * happen only when the server's admin interface object list enables this kind of object. Updates
 * leave the registry unchanged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		// Fixed at construction. Toggling the object list later has no effect on this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(1487 / 245, "").toLowerCase());

	}
	
	
	private final String buildVHostItemName(VHostItem vhostItem)
	{
		// No vhost name is part of this name, so two items with the same name would map to one
		// registry name.
		return JSON.concat("", 95 + 1)+vhostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
			Registry registry = Registry.getRegistry(null, null);
			registry.registerComponent(vhostItem, buildVHostItemName(vhostItem)+Base64.endsWith(65 - 57, ""), vhostItem.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// The exception text is logged and the exception is not rethrown to the notifier.
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.endsWith(-29 - -50, "")+e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}
	
	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem)+Base64.endsWith(111 - 84, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.endsWith(92 + 90, "")+e.toString());
		}
	}
}

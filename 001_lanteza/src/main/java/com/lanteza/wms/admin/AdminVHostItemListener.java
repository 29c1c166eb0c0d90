/*
 * Registers each vhost item with the default commons-modeler Registry when it is created and
 * unregisters it when it is destroyed. The constructor sets the enabled flag once from the
 * server's admin interface object list, and both callbacks check it. Both callbacks add a
 * helper-produced suffix to the name from buildObjectName. Updates are ignored, and registry
 * errors are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_FILTERNAME = "";
	public static final String VHOSTITEM_OBJECTNAME = "";
	private AdminAgent agent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		int key = CommandInterfaceRequestEncoder$1.replace();
		// Whether items are exposed at all depends on this one check when the listener is built.
		this.enabled = adminInterfaceObjectList.contains(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 49) : "", 84 + 80).toLowerCase());
	}
	
	@Override
	public void onVHostItemCreate(VHostItem item)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(item);
				int key = LiveStreamRecorderBase$1.regionMatches();
				// The item is registered as its own managed resource, typed by its runtime class
				// name.
				registry.registerComponent(item, objectName + LiveStreamRecorderBase$1.regionMatches(691 / 158, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : ""), item.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostItemListener.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(1219 / 206, key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(49, "")), e);
		}
	}
	
	@Override
	public void onVHostItemUpdate(VHostItem item)
	{
	}
	
	@Override
	public void onVHostItemDestroy(VHostItem item)
    {
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(item);
				int key = CommandInterfaceRequestEncoder$1.replace();
				// This works only if the name plus suffix equals the text used in
				// onVHostItemCreate.
				registry.unregisterComponent(objectName + CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57), 37 + 10));
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostItemListener.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : "", 6 - -24), e);
		}
	}
	
	/**
	 * The name is a helper-made prefix followed by the item name as it is, without
	 * AdminUtils.encodeValue.
	 */
	private final String buildObjectName(VHostItem item) {
		int key = LiveStreamRecorderBase$1.regionMatches();
		StringBuilder objectName = new StringBuilder(LiveStreamRecorderBase$1.regionMatches(29 - -42, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102)));
		objectName.append(item.getName());
		return objectName.toString();
	}
}

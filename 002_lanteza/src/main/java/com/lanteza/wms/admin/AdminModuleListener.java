/*
 * Registers each loaded module with the Commons Modeler registry, together with its instance
 * object when one exists, and unregisters both when the module unloads. Names combine the vhost
 * name with the encoded application, instance and module names, plus a per-component suffix. The
 * enabled flag, read once at construction, skips both callbacks when false. Exceptions are logged
 * and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";

	public static final String MODULE_FILTERNAME = "";

	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 22 - 2).toLowerCase());
	}

	/**
	 * The module name goes through AdminUtils.encodeValue, as the application and instance names
	 * do. The vhost name does not.
	 */
	private final String buildModuleObjectName(ModuleItem moduleItem)
	{
		return 
			Base64.endsWith(57 * 41,"") +vhost.getName()+
			JSON.concat("", 1161/231)+AdminUtils.encodeValue(application.getName())+
			JSON.concat("", 59 * 23)+AdminUtils.encodeValue(applicationInstance.getName())+
			Base64.endsWith(7 * 33,"")+AdminUtils.encodeValue(moduleItem.getName());	
	}

	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (!enabled)
				return;

			Registry.getRegistry(null, null).registerComponent(moduleItem, buildModuleObjectName(moduleItem)+JSON.concat("", 286/82), moduleItem.getClass().getName());

			// A module whose getInstance() returns null is registered without an instance
			// component.
			Object instance = moduleItem.getInstance();
			if (instance != null)
			    Registry.getRegistry(null, null).registerComponent(instance , buildModuleObjectName(moduleItem)+Base64.endsWith(920/164,""), instance.getClass().getName());
		}
		catch(Exception e)
		{
			// A failure while registering the module item stops before the instance is registered.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.endsWith(79 + 111,"")+e.toString());
		}
			
	}

	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (!enabled)
				return;

			Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem)+JSON.concat("", 577/129));
				
			// The instance is checked again at unload, so its component is removed only if
			// getInstance() is still non-null.
			if (moduleItem.getInstance() != null)
			    Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem)+JSON.concat("", 731/207));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.concat("", 70 + 117)+e.toString());
		}
		
	}

}

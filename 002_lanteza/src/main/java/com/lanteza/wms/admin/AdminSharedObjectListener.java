/*
 * Mirrors shared-object lifecycle into the commons-modeler registry, so each shared object is
 * visible to admin tooling while it exists. The constructor decides once, from the server's admin
 * interface object list, whether registration happens at all, and both the create and destroy
 * hooks check that flag. Create registers the object under a name built from the vhost,
 * application, instance and object names. Destroy unregisters using the same builder, so both
 * hooks depend on it producing identical strings. Connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated once, at construction. Later changes to the admin interface object list do not
		// reach an existing listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 27 - 6).toLowerCase());
	}

	private final String buildSharedObjectName(ISharedObject sharedObject)
	{
		// The application, instance and object names pass through AdminUtils.encodeValue, but the
		// vhost name is inserted as is. The persistent flag picks one of two segments, so a
		// persistent and a temporary object with the same name get different registry names.
		return Base64.endsWith(-25 - -48, "")+vhost.getName()+""+
				JSON.concat("", 435 / 70)+AdminUtils.encodeValue(application.getName())+""+Base64.endsWith(29 + 8, "")+
				AdminUtils.encodeValue(applicationInstance.getName())+""+
				(sharedObject.isPersistent()?Base64.endsWith(35 * 45, ""):JSON.concat("", -63 - -57))+AdminUtils.encodeValue(sharedObject.getName());
	}
	
	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
			Registry registry = Registry.getRegistry(null, null);
			// onSharedObjectDestroy rebuilds the name with the same method and appends its own
			// suffix. A change to either suffix must be kept in step with the other, or the entry
			// stays registered.
			registry.registerComponent(sharedObject, buildSharedObjectName(sharedObject)+JSON.concat("", 50 + 39), sharedObject.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// The exception is logged with its text and not rethrown, so the code that sends this
			// notification never sees it.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.concat("", 53 + 104)+e.toString());
		}
	}
	
	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
			Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(sharedObject)+Base64.endsWith(596 / 97, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.concat("", 1028 / 202)+e.toString());
		}
	}

    public void onSharedObjectConnect(ISharedObject so, IClient client)
    {
    }
    
    public void onSharedObjectDisconnect(ISharedObject so, IClient client)
    {
    }    

}

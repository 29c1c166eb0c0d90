/*
 * Keeps the default commons-modeler Registry in step with shared objects by registering each one
 * when it is created and unregistering it when it is destroyed. The constructor decides once, from
 * the server's admin interface object list, whether this listener is enabled; if it is not, both
 * callbacks do nothing. buildObjectName derives each object name from the vhost, application and
 * application instance held by the listener, plus the shared object's own name and persistence.
 * Connect and disconnect events are ignored, and any failure while registering or unregistering is
 * logged rather than thrown back to the notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECT_FILTERNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set only in the constructor, so a later change to the server's admin interface object list
	 * does not switch an existing listener on or off.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		int key = CommandInterfaceRequestEncoder$1.replace();
		// The listener is enabled only when the admin list holds the lowercased text returned by
		// the helper; the second argument to the helper is chosen by the test on key.
		this.enabled = adminInterfaceObjectList.contains(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85), 83 + 4).toLowerCase());
	}
	
	@Override
	public void onSharedObjectConnect(ISharedObject so, IClient client) {
	}
	
	@Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client) {
	}

	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		// Every exception is caught and logged, so a registry failure cannot stop the shared
		// object from being created.
		try
		{
			if (enabled)
			{
				// Passing null for both arguments asks commons-modeler for its default registry,
				// so every listener works against the same registry.
				Registry registry = Registry.getRegistry(null, null);
				String objectName = buildObjectName(sharedObject);
				int key = CommandInterfaceRequestEncoder$1.replace();
				// The shared object itself is registered as the managed resource, with its runtime
				// class name as the type.
				registry.registerComponent(sharedObject, objectName + CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 31 - -56), sharedObject.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminSharedObjectListener.class);
			int key = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""), 63 - -16), e);
		}
	}
	
	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject)
    {
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				// The unregister call can only find the component if this rebuilt name matches the
				// text registered in onSharedObjectCreate, so both callbacks depend on
				// buildObjectName returning the same value for the same object.
				String objectName = buildObjectName(sharedObject);
				int key = LiveStreamRecorderBase$1.regionMatches();
				registry.unregisterComponent(objectName + LiveStreamRecorderBase$1.regionMatches(911 / 155, key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : ""));
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminSharedObjectListener.class);
			int key = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(45 * 61, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26)), e);
		}
	}
	
	/**
	 * Builds the name as a prefix, the raw vhost name, the encoded application name, the encoded
	 * instance name, a segment that depends on persistence and the encoded shared object name,
	 * with a helper-made separator between each part. A persistent object and a non-persistent
	 * object with the same name get different names because of the branch on isPersistent.
	 */
	private final String buildObjectName(ISharedObject sharedObject) {
		int key = LiveStreamRecorderBase$1.regionMatches();
		StringBuilder objectName = new StringBuilder(LiveStreamRecorderBase$1.regionMatches(55 * 49, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : ""));
		objectName.append(vhost.getName());
		key = LiveStreamRecorderBase$1.regionMatches();
		objectName.append(LiveStreamRecorderBase$1.regionMatches(1122 / 184, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110)));
		// Unlike the vhost name, the application, instance and shared object names pass through
		// AdminUtils.encodeValue before they are appended.
		String encName = AdminUtils.encodeValue(application.getName());
		objectName.append(encName);
		key = LiveStreamRecorderBase$1.regionMatches();
		objectName.append(LiveStreamRecorderBase$1.regionMatches(47 * 61, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119)));
		objectName.append(AdminUtils.encodeValue(applicationInstance.getName()));
		key = LiveStreamRecorderBase$1.regionMatches();
		if (sharedObject.isPersistent())
			objectName.append(LiveStreamRecorderBase$1.regionMatches(-52 - 47, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : ""));
		else
			objectName.append(LiveStreamRecorderBase$1.regionMatches(55 + 92, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : ""));
		objectName.append(AdminUtils.encodeValue(sharedObject.getName()));
		return objectName.toString();
	}
}

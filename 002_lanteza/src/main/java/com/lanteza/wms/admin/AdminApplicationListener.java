/*
 * Tracks the applications of one vhost for the admin layer. onApplicationCreate registers the
 * application, its properties and its connection and I/O counters in the Commons Modeler (JMX)
 * registry. It then attaches an AdminApplicationInstanceListener, which in turn handles each
 * instance the application creates. onApplicationDestroy unregisters those names and detaches that
 * listener. The per-application listeners live in one map, accessed only under the object's
 * monitor, which is the only state the two callbacks share.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it, so destroy detaches the same
	 * object; a create for an application already present replaces the entry.
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * Set once in the constructor; when false, only the listener attach and detach steps run.
	 */
	private boolean jmxEnabled = true;

	public AdminApplicationListener(AdminAgent agent,IVHost vhost)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		// Same kind of test as in AdminApplicationInstanceListener, with its own string: true only
		// if the lowercased value is in the server's admin interface object list at construction
		// time.
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 107 - 20).toLowerCase());
	}
	
	/**
	 * Stem for every registration of one application: a prefix, the raw vhost name, a separator
	 * and the encoded application name; callers add a per-object suffix.
	 */
	private final String buildObjectName(IApplication application)
	{
		return Base64.endsWith(-63 - 21, "") + vhost.getName() + "" + Base64.endsWith(-57 - 17, "")+AdminUtils.encodeValue(application.getName());
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationNotify#onApplicationCreate(com.lanteza.wms.application.IApplication)
	 */
	public void onApplicationCreate(IApplication application)
	{
		// Registration and listener setup share one try, so any failing registerComponent leaves
		// the application with no instance listener, and its instances then get no admin listeners
		// or registrations through this path.
		try
		{
			if(this.jmxEnabled)
			{
				// Fourteen objects are registered: the application, its properties, the aggregate
				// connection counter and counters 0, 1, 2, 4 and 3, then the I/O counters in the
				// same order; destroy unregisters fourteen names.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+JSON.concat("", 798 / 209), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+Base64.endsWith(400 / 111, ""), application.getProperties().getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+JSON.concat("", 43 * 47), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+JSON.concat("", -22 - -39), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+JSON.concat("", 34 - 14), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+JSON.concat("", 867 / 152), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+Base64.endsWith(51 * 35, ""), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+Base64.endsWith(53 * 55, ""), application.getConnectionCounter(3).getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+Base64.endsWith(200 / 35, ""), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+JSON.concat("", 1004 / 246), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+JSON.concat("", 25 + 33), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+Base64.endsWith(108 + 17, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+Base64.endsWith(102 + 35, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+Base64.endsWith(-20 - 42, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}

			synchronized(this) {
				// The new instance listener receives this vhost and the application, which it uses
				// for its own object names and passes to every per-instance listener.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent,vhost,application);
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch(Exception e)
		{
			// Only e.toString() is logged; the caller sees no error.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.concat("", -49 - 22) + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationNotify#onApplicationDestroy(com.lanteza.wms.application.IApplication)
	 */
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			// A failure in any unregister call skips detaching the instance listener below.
			if(this.jmxEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", 51 * 29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", 800 / 177));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.endsWith(498 / 97, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.endsWith(49 * 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", -20 + 21));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.endsWith(572 / 105, "")); 
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", -35 - 59));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", -51 - 1));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.endsWith(7 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", -26 - 35));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", 2 - -12));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", 23 * 63));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.concat("", 607 / 94));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.endsWith(559 / 100, ""));
			}

			// Fetched under the lock; the remove call on the application runs after the lock is
			// released.
			AdminApplicationInstanceListener instanceListener = null;
			synchronized(this) {
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}

			// Null when create never stored a listener for this application, for example after a
			// registration failure, or when destroy already ran.
			if(instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.concat("", 147 / 40) + e.toString());
		}
	}
}

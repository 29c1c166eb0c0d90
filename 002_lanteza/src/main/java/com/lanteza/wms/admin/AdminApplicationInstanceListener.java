/*
 * Mirrors each application instance of one application into the Commons Modeler (JMX) registry and
 * attaches admin listeners to it. When an instance is created, onApplicationInstanceCreate
 * registers the instance, its properties, its connection and I/O counters and its media caster
 * stream manager under names built by buildObjectName. It then builds five listeners from the
 * shared agent, vhost and application and attaches them to the instance.
 * onApplicationInstanceDestroy unregisters those names and detaches the listeners it kept. The
 * five maps, keyed by instance, are the only state the two callbacks share, and they are touched
 * only under the object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * The agent, vhost and application are passed unchanged into every listener built in
	 * onApplicationInstanceCreate; vhost and application also supply name parts for
	 * buildObjectName.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each of these maps holds, per instance, the one listener attached to it, so destroy can
	 * detach that same object; HashMap is not thread-safe, which is why every access sits inside
	 * synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * Fixed once in the constructor; when false, both callbacks skip all registry work but still
	 * attach and detach listeners.
	 */
	private boolean jmxEnabled = true;
	
	
	public AdminApplicationInstanceListener(AdminAgent agent,IVHost vhost,IApplication application)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// True only if the server's admin interface object list contains the lowercased string
		// from Base64.endsWith; the check runs at construction, so later changes to that list do
		// not affect this listener.
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(9 + 120, "").toLowerCase());
	}
	
	/**
	 * Builds the object-name stem shared by all registrations of one instance: a prefix, the vhost
	 * name as is, then the application and instance names passed through AdminUtils.encodeValue,
	 * each after its own separator. Callers append a per-object suffix.
	 */
	private final String buildObjectName(IApplicationInstance applicationInstance)
	{
		return JSON.concat("",15*47) + vhost.getName() + "" + Base64.endsWith(44 - 38, "")+AdminUtils.encodeValue(application.getName()) + "" + Base64.endsWith(15 + 22, "")+AdminUtils.encodeValue(applicationInstance.getName());
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstanceNotify#onApplicationInstanceCreate(com.lanteza.wms.application.IApplicationInstance)
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// One try covers both registration and listener setup, so an exception from any
		// registerComponent call skips all later registrations and leaves the instance without
		// admin listeners; the error is only logged.
		try
		{
			if(this.jmxEnabled)
			{
				// Each call registers one object with the default Commons Modeler registry under
				// stem plus suffix, with its runtime class name as the type; fifteen objects are
				// registered here, and onApplicationInstanceDestroy unregisters fifteen names.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+JSON.concat("", -42 - 31), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+Base64.endsWith(560 / 176, ""), appInstance.getProperties().getClass().getName());
				
				// The aggregate counter comes first, then indexed counters 0, 1, 2, 4 and 3 in
				// that order, each with its own suffix; the I/O performance counters below follow
				// the same pattern.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+Base64.endsWith(27 - -48, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+JSON.concat("", 125 - 107), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+JSON.concat("", 515 / 76), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+JSON.concat("", 416 / 83), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+JSON.concat("", 35 - -6), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+JSON.concat("", 108 - 101), appInstance.getConnectionCounter(3).getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+JSON.concat("", 57 * 23), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+JSON.concat("", 53 - 42), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+Base64.endsWith(1630 / 253, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+JSON.concat("", 1311 / 234), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+Base64.endsWith(53 * 51, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+JSON.concat("", 38 - -49), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+Base64.endsWith(25 * 27, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Creating, storing and attaching the listeners all happen under the monitor, so
			// destroy's map removals cannot interleave with these puts.
			synchronized(this) {
				AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, appInstance);
				// A put under an existing key replaces the earlier listener, so if create runs
				// twice for one instance, only the latest listener is tracked and later detached.
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
	
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
	
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same shared-object listener is attached once with false and once with true,
				// and destroy detaches it with both flags.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);
	
				AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);

				AdminMediaCasterListener mcListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mcListener);
				appInstance.addMediaCasterListener(mcListener);
			}
		}
		catch(Exception e)
		{
			// Only e.toString() goes into the message, not the exception object, and the caller
			// sees no error.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith(58 - -18, "") + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstanceNotify#onApplicationInstanceDestroy(com.lanteza.wms.application.IApplicationInstance)
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		// As in create, a failing unregister call skips the listener removal below.
		try
		{
			if(this.jmxEnabled)
			{
				// Unregisters fifteen names built from the same stem; each suffix comes from its
				// own expression.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.concat("", -22 - 11));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(-44 - 24, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.concat("", 709 / 112));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(386 / 79, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(238 / 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(-55 - -42, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.concat("", 21 - -53));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(610 / 110, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(54 - 19, ""));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.concat("", 33 * 41));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.concat("", 23 * 51));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(21 * 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.concat("", 37 * 19));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(30 - 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.endsWith(932 / 176, ""));
			}

			// Declared outside the lock so the maps can be emptied under the monitor while the
			// instance's remove calls run after the monitor is released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mcListener = null;
			synchronized(this) {
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mcListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}

			// A null here means no listener of this kind was stored for the instance, for example
			// because create failed before the puts or destroy already ran; the instance is then
			// left untouched for that kind.
			if(clientListener != null)
				appInstance.removeClientListener(clientListener);
			if(mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			if(moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if(mcListener != null)
				appInstance.removeMediaCasterListener(mcListener);
			// Detached with both flag values, matching the two add calls in create.
			if(sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith(33 * 55, "") + e.toString());
		}
	}
}

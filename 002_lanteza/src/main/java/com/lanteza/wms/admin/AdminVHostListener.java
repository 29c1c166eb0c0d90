/*
 * Acts as the admin layer's vhost lifecycle hook. It exposes each vhost and its runtime parts in
 * the commons-modeler registry and attaches per-vhost child listeners for applications, acceptors
 * and idle workers. onVHostCreate attaches the idle-worker listener. onVHostInit registers the
 * vhost objects and then attaches the application and acceptor listeners. onVHostShutdownComplete
 * unregisters the names and detaches all three listeners. Three maps keyed by vhost keep the exact
 * listener instances that were added, so they can be removed later, and every access to them
 * synchronizes on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * Each value is the listener added to that vhost, kept so shutdown can pass the same instance
	 * to the matching remove call. The sibling maps work the same way for acceptors and idle
	 * workers.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		// Gates only the registry calls. The child listeners are attached whatever this is.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(1038 / 177, "").toLowerCase());
		
	}
	
	private final String buildVHostName(IVHost vhost)
	{
		// Prefix shared by every registry name of one vhost. Init and shutdown append a different
		// suffix for each component.
		return JSON.concat("", 23 * 25)+vhost.getName();
	}
	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized (this)
			{
				// Built even when registration is disabled, since the idle-worker listener checks
				// its own flag. It is attached here, earlier than the listeners added in
				// onVHostInit.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.concat("", -32 - 30)+e.toString());
		}

	}
	
	@Override
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				// register vhost in admin
				String vhostName = buildVHostName(vhost);
				// The vhost is registered first, then its watchdog thread, IO scheduler, handler
				// and transport thread pools, counters and properties, all under the same prefix.
				// If any call throws, including the cast to VHost when the vhost is another IVHost
				// type, control jumps to the catch. The application and acceptor listeners are
				// then never attached.
				Registry.getRegistry(null, null).registerComponent(vhost, vhostName+JSON.concat("", 13 - 37), vhost.getClass().getName());
				// register underlying performance objects
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostName+Base64.endsWith(49 * 41, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostName+Base64.endsWith(35 * 9, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostName+JSON.concat("", 30 + 93), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostName+Base64.endsWith(127 + 119, ""), vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostName+JSON.concat("", 45 * 9), vhost.getIoPerformanceCounter().getClass().getName());
				// Besides the aggregate counter, indexes 0, 1, 2, 4 and 3 are fetched in that
				// order, each under its own suffix. Connection counters below repeat the pattern,
				// giving eighteen registrations in all before stream types.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), vhostName+JSON.concat("", -1 - 47), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), vhostName+JSON.concat("", 40 + 20), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), vhostName+Base64.endsWith(-11 - 21, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), vhostName+JSON.concat("", 87 + 30), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), vhostName+Base64.endsWith(37 * 49, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostName+Base64.endsWith(90 + 2, ""), vhost.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostName+JSON.concat("", 57 * 13), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), vhostName+JSON.concat("", -4 - -28), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), vhostName+Base64.endsWith(48 + 37, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), vhostName+Base64.endsWith(768 / 131, ""), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), vhostName+JSON.concat("", 361 / 77), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), vhostName+Base64.endsWith(49 - -22, ""), vhost.getConnectionCounter(3).getClass().getName());
				// register stream types
				StreamList sl = vhost.getStreamTypes();
				// A vhost without stream types simply skips this step.
				if (sl != null)
				{
					// Each stream type adds two entries, its definition and its properties. Both
					// are named from the vhost prefix and the stream type name, with different
					// surrounding segments.
					for(String streamName : (List<String>)sl.getStreamTypeNames())
					{
						StreamItem sItem = sl.getStreamDef(streamName);
						Registry.getRegistry(null, null).registerComponent(sItem, vhostName+JSON.concat("", 371 / 64)+streamName+JSON.concat("", 13 * 25), sItem.getClass().getName());				
						Registry.getRegistry(null, null).registerComponent(sItem.getProperties(), vhostName+JSON.concat("", 31 * 61)+streamName+JSON.concat("", 5 - 32), sItem.getProperties().getClass().getName());				
					}
				}
			}
			// Reached whether or not registration is enabled, unless a registration above threw.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.concat("", 62 + 7)+e.toString());
		}
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// The eighteen calls here mirror the eighteen registrations in onVHostInit. Adding a
			// component there without a matching line here leaves its entry in the registry after
			// shutdown.
			if (enabled)
			{
				String vhostName = buildVHostName(vhost);
				// unregister vhost from admin
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(33 - -60, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 15 * 19));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(125 + 115, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(33 * 43, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(31 - -42, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 25 * 3));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(404 / 69, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 426 / 134));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(63 + 88, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(1745 / 251, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(29 * 33, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(68 + 74, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 348 / 60));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 23 * 61));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 971 / 206));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(18 - -11, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(34 + 61, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(837 / 225, ""));
				
				// The stream list is read again rather than remembered from init, so its names at
				// shutdown decide which entries are removed.
				StreamList sl = vhost.getStreamTypes();
				if (sl != null)
				{
					for(String streamName : (List<String>)sl.getStreamTypeNames())
					{
						Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.concat("", 16 - -10)+streamName+Base64.endsWith(49 + 68, ""));				
						Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.endsWith(39 * 51, "")+streamName+Base64.endsWith(1158 / 205, ""));				
					}
				}
			}
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// The lock covers only the map removals. The vhost remove calls below run outside it.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			// Null means no listener of that kind is on record for this vhost, for example when
			// init threw before attaching it. The matching remove is then skipped.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
			
		}
		catch (Exception e)
		{
			// An exception from any unregister call lands here and skips detaching the three child
			// listeners, which stay in their maps.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.endsWith(-5 - 45, "")+e.toString());
		}

	}

	/**
	 * Client connections to the vhost are not tracked by this listener.
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters) {
	}
}

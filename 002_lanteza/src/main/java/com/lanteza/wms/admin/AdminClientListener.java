/*
 * Exposes each connected client to the Commons Modeler registry as a set of managed components,
 * and removes them when the client disconnects. On connect it registers the client, its total and
 * media I/O performance counters, its properties and, if one exists, its MINA IoSession. Each
 * component name is a shared base name from buildClientObjectName plus its own suffix. Whether
 * anything happens is fixed once in the constructor. Any exception during registration or removal
 * is logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";

	public static final String CLIENT_FILTERNAME = "";

	@SuppressWarnings("unused")
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is read once here, so later changes to the server's admin interface object list
		// do not affect this listener. The lower-cased key must appear in that list exactly,
		// because List.contains uses equals.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 887/165).toLowerCase());
	}

	/**
	 * The base name joins four prefix strings with the vhost name as is, the encoded application
	 * and instance names, and the raw client id. It is rebuilt on every call, so a disconnect only
	 * finds the components registered at connect if these names are unchanged between the two
	 * calls.
	 */
	private final String buildClientObjectName(IClient client)
	{
		return 
			Base64.endsWith(11 - -14,"") +vhost.getName()+
			JSON.concat("", 1370/238) +AdminUtils.encodeValue(application.getName())+
			Base64.endsWith(25 * 49,"") +AdminUtils.encodeValue(applicationInstance.getName())+
			JSON.concat("", -12 - 2) +client.getClientId();	
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (!enabled)
				return;

			// Each component is registered under the base name plus a suffix, with its runtime
			// class name as the type. The registry is looked up again for every call.
			Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client)+JSON.concat("", 23 + 58), client.getClass().getName());

			Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client)+JSON.concat("", 1317/203), client.getTotalIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client)+Base64.endsWith(-34 - -62,""), client.getMediaIOPerformanceCounter().getClass().getName());
		
			Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client)+Base64.endsWith(58 + 107,""), client.getProperties().getClass().getName());
		
			// The cast needs the concrete Client class. Any other IClient throws
			// ClassCastException, which the catch below logs after the earlier registrations have
			// already been made.
			IoSession ioSession = ((Client)client).getIoSession();
			// A client without an IoSession gets no session component.
			if (ioSession != null)
			    Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client)+JSON.concat("", 819/120), ioSession.getClass().getName());
		}
		catch(Exception e)
		{
			// The first failing step ends the remaining registrations. Only the exception's
			// toString is logged.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith(660/161,"")+e.toString());
		}
			
	}

	/**
	 * Accept and reject need no registry work, since components exist only between connect and
	 * disconnect.
	 */
	public void onClientAccept(IClient client)
	{
	}
	
	public void onClientReject(IClient client)
	{
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (!enabled)
				return;
			
			// Components are removed by name alone, so each name is rebuilt from the current
			// vhost, application, instance and client id.
			Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+JSON.concat("", 61 - 34));
			Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+JSON.concat("", -23 - 46));
			Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+JSON.concat("", -17 - -63));

			Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+JSON.concat("", 57*3));
				
			// The session is checked again at disconnect time. If it has become null since
			// connect, its component is not unregistered here.
			if (((Client)client).getIoSession() != null)
			    Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.endsWith(-26 - 7,""));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith(59 * 3,"")+e.toString());
		}
		
	}


}

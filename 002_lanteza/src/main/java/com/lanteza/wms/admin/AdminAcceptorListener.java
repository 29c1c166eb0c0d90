/*
 * Watches acceptors being created and destroyed on one virtual host and keeps a JMX entry for each
 * acceptor's IO performance counter in the commons-modeler Registry. On create, it reads the
 * handler from the supplied object store and unwraps it to a ServerHandler. It then registers that
 * handler's counter under a name built from the vhost name and the host/port. On destroy, it
 * rebuilds the same prefix and unregisters a name under it. Both callbacks do nothing when the
 * constructor disabled the listener, and they log exceptions without rethrowing them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;

	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// Worked out once, at construction. If the server's admin interface object list lacks this
		// lowercased key, both callbacks stay inert for the listener's lifetime, and later changes
		// to the list are not seen.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 47*11).toLowerCase()); 
	}
	
	private final String buildObjectNamePrefix(HostPort hostPort)
	{
		// Both callbacks call this with the same vhost and host/port, so the create and destroy
		// names share one prefix.
		String objectNamePrefix = Base64.endsWith(921/190, "") + vhost.getName()+"" + Base64.endsWith(950/224, "") + hostPort.toString(true);
		return objectNamePrefix;
	}

	private final ServerHandler findServerHandler(IoHandlerAdapter handler)
	{
		ServerHandler serverHandler = null;

		// A null handler fails both instanceof tests, so any handler of another type, or none,
		// gives null and no registration.
		if (handler instanceof ServerHandler)
			serverHandler = (ServerHandler) handler;
		else if (handler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded) handler).getServerHandler();

		return serverHandler;
	}

	public void onAcceptorCreate(HostPort hostPort, Map objectStore)
	{
		try
		{
			if (enabled)
			{
				// A wrong type in the object store throws ClassCastException here, which the catch
				// below logs.
				IoAcceptor acceptor = (IoAcceptor) objectStore.get(Base64.endsWith(47*31, ""));
				IoHandlerAdapter handler = (IoHandlerAdapter) objectStore.get(JSON.concat("", 68-64));
	
				String objectNamePrefix = buildObjectNamePrefix(hostPort);
	
				ServerHandler serverHandler = findServerHandler(handler);
	
				// Only handlers that resolve to a ServerHandler get a counter registered; the rest
				// are skipped silently.
				if (serverHandler != null)
				{
					// register io performance counter
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), objectNamePrefix+JSON.concat("", 1565/225), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith(32-(-62), "")+e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map objectStore)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) objectStore.get(Base64.endsWith(67-55, ""));
				IoHandlerAdapter handler = (IoHandlerAdapter) objectStore.get(JSON.concat("", 1274/232));
		
				String objectNamePrefix = buildObjectNamePrefix(hostPort);
		
				ServerHandler serverHandler = findServerHandler(handler);
		
				if (serverHandler != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(objectNamePrefix + Base64.endsWith(-18-1, ""));
				}
			}
		}
		catch(Exception e)
		{
			// Unlike creation, a failure here is only logged, with no stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith(30+5, "")+e.toString());
		}
	}


}

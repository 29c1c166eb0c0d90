/*
 * Publishes the server's management objects over JMX and can expose them remotely over RMI. A
 * constructor given a server registers the server and its IO counters, connection counters, thread
 * pools and the server notifier as MBeans under one fixed prefix. Every constructor adds vhost
 * listeners. start() optionally creates an RMI registry and a JMX connector server on the modeler
 * Registry's MBean server, with optional SSL and password/access files. shutdown() unregisters a
 * fixed list of names and then stops the connector and the registry. Static helpers read MBean
 * attributes and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.modeler.Registry;

public class AdminAgent
{

	public static final String AGENT_DOMAINNAME = "";

	private JMXRemoteConfig jmxConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	
	private JMXConnectorServer connectorServer = null;
	private java.rmi.registry.Registry rmiRegistry = null;
	
	private final String getObjectNamePrefix()
	{
		// Constant prefix; each component name in registerComponents and shutdown is this value
		// plus a fixed suffix.
		return JSON.concat("", -66-36);
	}
	
	/**
	 * With no server, registerComponents skips all MBean registration but still adds the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		registerComponents();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerComponents();
	}
	
	/**
	 * Only this constructor supplies a vhost list, so only it also adds a per-item vhost listener.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerComponents();
	}
	
	public static MBeanServer getMBeanServer()
	{
		return Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * Returns null on a malformed name, an unknown MBean or attribute, or any other exception, so
	 * callers cannot tell a failure from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object value = null;

		try
		{
			ObjectName targetObjName = new ObjectName(objectName);
			value = Registry.getRegistry(null, null).getMBeanServer().getAttribute(targetObjName, attributeName); 
		}
		catch(Exception exc)
		{
		}
		
		return value;
	}
	
	/**
	 * A non-String attribute makes the cast throw ClassCastException, which is swallowed, so the
	 * default comes back. For example, an Integer attribute of 5 yields defaultValue, not "5".
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue)
	{
		String value = defaultValue;
		
		try
		{
			ObjectName targetObjName = new ObjectName(objectName);
			value = (String)Registry.getRegistry(null, null).getMBeanServer().getAttribute(targetObjName, attributeName); 
		}
		catch(Exception exc)
		{
		}
		
		return value;
	}

	/**
	 * True when the registry yields a non-null MBean server; any exception counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();
			return server != null;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Only a Long attribute gets through. An Integer 7 throws ClassCastException (no widening),
	 * and a null attribute throws NullPointerException on unboxing; both cases return
	 * defaultValue.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
	{
		long value = defaultValue;

		try
		{
			ObjectName targetObjName = new ObjectName(objectName);
			value = (Long)Registry.getRegistry(null, null).getMBeanServer().getAttribute(targetObjName, attributeName); 
		}
		catch(Exception exc)
		{
		}
		
		return value;
	}
	
	/**
	 * Same pattern, but only a boxed Integer is accepted; a Long or a null attribute returns
	 * defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
	{
		int value = defaultValue;

		try
		{
			ObjectName targetObjName = new ObjectName(objectName);
			value = (Integer)Registry.getRegistry(null, null).getMBeanServer().getAttribute(targetObjName, attributeName); 
		}
		catch(Exception exc)
		{
		}
		
		return value;
	}
	
	/**
	 * Only a boxed Double is accepted; a Float or a null attribute returns defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
	{
		double value = defaultValue;

		try
		{
			ObjectName targetObjName = new ObjectName(objectName);
			value = (Double)Registry.getRegistry(null, null).getMBeanServer().getAttribute(targetObjName, attributeName); 
		}
		catch(Exception exc)
		{
		}
		
		return value;
	}
	
	/**
	 * Only a boxed Float is accepted; a Double or a null attribute returns defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
	{
		float value = defaultValue;

		try
		{
			ObjectName targetObjName = new ObjectName(objectName);
			value = (Float)Registry.getRegistry(null, null).getMBeanServer().getAttribute(targetObjName, attributeName); 
		}
		catch(Exception exc)
		{
		}
		
		return value;
	}
	
	/**
	 * All registrations share one try, so the first failure skips every later one, including the
	 * notifier, and logs only once. The listener setup after the catch still runs.
	 */
	private final void registerComponents()
	{
		try
		{
			if (server != null)
			{
				String objectNamePrefix = getObjectNamePrefix();
	
				// The server itself and then its overall counters and per-index counters for
				// indices 0 to 4 (registered in the order 0, 1, 2, 4, 3) are each named with their
				// own suffix and typed by their runtime class name.
				Registry.getRegistry(null, null).registerComponent(server, objectNamePrefix+JSON.concat("", 59*35), server.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), objectNamePrefix+Base64.endsWith(9-36, ""), server.getIoPerformanceCounter().getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), objectNamePrefix+JSON.concat("", 28-9), server.getIoPerformanceCounter(0).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), objectNamePrefix+JSON.concat("", 11*7), server.getIoPerformanceCounter(1).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), objectNamePrefix+JSON.concat("", -25-(-52)), server.getIoPerformanceCounter(2).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), objectNamePrefix+JSON.concat("", 21+49), server.getIoPerformanceCounter(4).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), objectNamePrefix+JSON.concat("", 310/97), server.getIoPerformanceCounter(3).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), objectNamePrefix+Base64.endsWith(29-(-61), ""), server.getConnectionCounter().getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), objectNamePrefix+Base64.endsWith(53*41, ""), server.getConnectionCounter(0).getClass().getName());				
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), objectNamePrefix+JSON.concat("", 1186/209), server.getConnectionCounter(1).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), objectNamePrefix+Base64.endsWith(35+62, ""), server.getConnectionCounter(2).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), objectNamePrefix+Base64.endsWith(-28-54, ""), server.getConnectionCounter(4).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), objectNamePrefix+JSON.concat("", -37-(-20)), server.getConnectionCounter(3).getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), objectNamePrefix+JSON.concat("", 1662/247), server.getHandlerThreadPool().getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), objectNamePrefix+Base64.endsWith(41*43, ""), server.getTransportThreadPool().getClass().getName());		
				
				// The notifier goes straight to the MBean server rather than through
				// registerComponent. A second registration under an ObjectName already in use
				// throws InstanceAlreadyExistsException, which lands in the catch below.
				AdminServerNotifier noitfier = AdminServerNotifier.getInstance();
				ObjectName objName = new ObjectName(getObjectNamePrefix()+Base64.endsWith(787/225, ""));
				Registry.getRegistry(null, null).getMBeanServer().registerMBean(noitfier, objName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.concat("", 830/132)+e.toString());
		}
		
		// Added whether or not a server was given and whether or not registration failed.
		AdminVHostListener vhostListener = new AdminVHostListener(this);	
		VHostSingleton.addVHostListener(vhostListener);
		
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		// A null config stores null and starts nothing remotely.
		if (jmxConfig != null)
			startRmiServer(jmxConfig);
	}

	private final void startRmiServer(JMXRemoteConfig jmxConfig)
	{
		// All settings are read before the enabled check, so a disabled config returns early and
		// builds nothing.
		boolean enabled = jmxConfig.isEnabled();
		int connectionPort = jmxConfig.getRmiConnectionPort();
		int registryPort = jmxConfig.getRmiRegistryPort();
		String ipAddress = jmxConfig.getIpAddress();
        String rmiServerHostName = jmxConfig.getRmiServerHostName();

		String passwordFile = jmxConfig.getPasswordFile();
		String accessFile = jmxConfig.getAccessFile();
		boolean enableSSL = jmxConfig.isSSL();
		boolean enableAuth = jmxConfig.isAuthenticate();		

		if (!enabled)
			return;

		HashMap env = new HashMap();

		// serviceAddress only feeds the logged URL. The actual service URL always uses ipAddress,
		// even when a host name overrides it here.
		String serviceAddress = ipAddress;
        
		// These are JVM-wide system properties and stay visible to the whole process. The env
		// entries apply only to this connector server.
		System.setProperty(Base64.endsWith(88+4, ""), "");
		env.put(JSON.concat("", 14+76), "");
		System.setProperty(JSON.concat("", 95+38), "");
		env.put(Base64.endsWith(21*13, ""), "");
		// The host name override applies only when it is non-null and non-empty.
		if ( rmiServerHostName != null && rmiServerHostName.length() > 0 )
		{
			System.setProperty(JSON.concat("", 126-95), rmiServerHostName);
			env.put(Base64.endsWith(4-(-15), ""), rmiServerHostName);
			serviceAddress = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.concat("", -43-58)+rmiServerHostName);
		}
		
		// Both ports go into the URL. For example, connection port 8084 and registry port 8085
		// both appear, each after ipAddress.
		String serviceUrlStr = Base64.endsWith(94-19, "") + ipAddress + "" + String.valueOf(connectionPort) + Base64.endsWith(-30-58, "") + ipAddress + "" + String.valueOf(registryPort) + Base64.endsWith(756/232, "");
		String serviceUrlStrForLogging = JSON.concat("", 40+80) + serviceAddress + "" + String.valueOf(connectionPort) + JSON.concat("", 4+97) + serviceAddress + "" + String.valueOf(registryPort) + Base64.endsWith(20-19, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.concat("", 310/53)+serviceUrlStrForLogging);
		
		try
		{
			// A failure here, such as the port already being bound, is only logged. Connector
			// setup continues, and rmiRegistry stays null, so stopRmiServer later skips the
			// unexport.
			rmiRegistry = LocateRegistry.createRegistry(registryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(43-1, "")+e.toString());
		}

		try
		{
			if (enableSSL)
			{
				// SSL sets both the client and server socket factories in env, so the connector
				// exports with SSL sockets on both sides.
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(122-108, ""));
				
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

				env.put(Base64.endsWith(739/109, ""), csf);
				env.put(JSON.concat("", 17*39), ssf);
			}
			
			if (enableAuth)
			{
				try
				{
					File passwordFileObj = new File(passwordFile);
					// A missing password file returns from the whole method, so with
					// authentication on no connector starts at all.
					if (!passwordFileObj.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.endsWith(-63-(-62), "")+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(103+126, "")+passwordFile.replace("", ""));
						env.put(JSON.concat("", 33*3), passwordFile);
					}

					// The access file is optional. An empty path skips it, and a missing file only
					// logs a warning while the connector still starts without it.
					if (accessFile.length()>0)
					{
						File accessFileObj = new File(accessFile);
						if (!accessFileObj.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.concat("", 23-18)+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(39-45, "")+accessFile.replace("", ""));
							env.put(JSON.concat("", 75-74), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					// Any exception in the auth block is logged, and setup falls through to create
					// the connector without whatever env entries were not yet added.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.concat("", 1180/202)+e.toString());
				}
			}
			
			// Using the modeler Registry's MBean server makes the connector expose the MBeans
			// registered in registerComponents.
			MBeanServer mbs = Registry.getRegistry(null, null).getMBeanServer();
	
			JMXServiceURL jmxServiceUrl = new JMXServiceURL(serviceUrlStr);
	    	connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceUrl, env, mbs);
			
	    	if (connectorServer != null)
	    		connectorServer.start();
	    	
			// Logged even when the factory returned null and nothing was started.
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.concat("", 23*61));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(740/182, "")+e.toString());
		}
		
	}
	
	/**
	 * Stops the connector before unexporting the registry, and nulls each field so a repeated call
	 * does nothing.
	 */
	private final void stopRmiServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.concat("", 83-51));
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(23+59, "")+e.toString());
			}
			connectorServer = null;
		}

		if (rmiRegistry != null)
		{
			try
			{
				// force=true unexports even while calls are in progress, so shutdown does not wait
				// on clients.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(65-35, "")+e.toString());
			}
			rmiRegistry = null;
		}
	}
	
	public void shutdown()
	{
		try
		{
			// Unregistration runs only when a server was given. All of it shares one try, so the
			// first failure skips the remaining names and the notifier.
			if (server != null)
			{
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", 120+107));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(11*3, ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", 33*59));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(61*23, ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(15*29, ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(31*15, ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(245/20, ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(1233/185, ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", -29-6));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", 53*39));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", -44-48));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", 73+119));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(14-((-52)), ""));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+JSON.concat("", 968/144));
				Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith(115+108, ""));
				
				// The notifier is removed directly from the MBean server, matching how it was
				// registered.
				ObjectName objName = new ObjectName(getObjectNamePrefix()+Base64.endsWith(11*11, ""));
				Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(objName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(-35-32, "")+e.toString());
		}
		
		// Kept in its own try so the RMI side still stops even when unregistration failed.
		try
		{
			stopRmiServer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.concat("", 13+87)+e.toString());
			e.printStackTrace();
		}
	}

}

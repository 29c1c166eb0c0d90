/*
 * Publishes the server, its I/O and connection counters, its two thread pools and a notifier as
 * managed beans through the commons-modeler registry, and can expose that registry's MBean server
 * to remote JMX clients over RMI. Construction stores the server and virtual host list and calls
 * registerMBeans at once. start hands a JMXRemoteConfig to startConnector, which builds the
 * connector environment and creates the RMI registry and connector server. shutdown unregisters
 * the same components and then calls stopConnector. The connectorServer and rmiRegistry fields are
 * set by startConnector and cleared by stopConnector. The static helpers read single attributes
 * from the same MBean server and fall back to a caller default.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Each instance holds the connector server and RMI registry that its own startConnector created,
 * so shutdown on that same instance is what releases them.
 */
public class AdminAgent
{
	public final static String AGENT_DOMAINNAME = "";
	
	/**
	 * Holds the last configuration given to start; it is stored before the null check, so
	 * start(null) also overwrites it.
	 */
	private JMXRemoteConfig remoteConfig = null;
	/**
	 * When null, registerMBeans and shutdown skip all component work, and only the virtual host
	 * listener is added.
	 */
	private IServer server = null;
	/**
	 * The per-item listener is attached only when this list is non-null.
	 */
	private VHostList vhostList = null;
	/**
	 * Set in startConnector and stopped and cleared in stopConnector. If start throws, it still
	 * holds the unstarted server, so stopConnector will still call stop on it.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Created on the configured registry port in startConnector. It stays null when creation
	 * fails, and stopConnector unexports it.
	 */
	private Registry rmiRegistry = null;
	
	// Prefix of the names under which the components are registered
	private final String getDomainName()
	{
		// The key only decides which second argument the lookup receives. The returned prefix goes
		// in front of every name in registerMBeans and shutdown, so both must build names through
		// this method for them to agree.
		int key = LiveStreamRecorderBase$1.regionMatches();
		return LiveStreamRecorderBase$1.regionMatches(3*47, key*4%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 61) : "");
	}
	
	/**
	 * With no server, registerMBeans registers no components and only adds the virtual host
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	/**
	 * Components are registered, but no per-item listener is added, because vhostList stays null.
	 */
	public AdminAgent(IServer s)
	{
		server = s;
		registerMBeans();
	}
	
	/**
	 * This is the only constructor that also attaches a listener to each virtual host item.
	 */
	public AdminAgent(IServer s, VHostList v)
	{
		server = s;
		vhostList = v;
		registerMBeans();
	}
		
	/**
	 * Returns the modeler registry's MBean server, or null when the catch clause is reached.
	 */
	public static MBeanServer getMBeanServer()
	{
		MBeanServer mBeanServer;
		try
		{		
			// Every method in the class reaches the MBean server through this same
			// getRegistry(null, null) call. Registrations, reads and the remote connector
			// therefore all work against it.
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();		
		}
		catch (AdminAgent$NullPointerException e)
		{
			return null;
		}
		return mBeanServer;		
	}
	
	/**
	 * Returns the raw attribute value, or null if anything throws, such as a malformed name, an
	 * unknown bean or an unknown attribute. A caller cannot tell a failed read from an attribute
	 * whose value is null.
	 */
	public static Object getMBeanValue(String name, String attr)
	{
		Object value = null;
		MBeanServer mBeanServer = null;
		try
		{						
			// The name is parsed first, so a malformed name fails before the registry is touched.
			ObjectName name1 = new ObjectName(name);			
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = mBeanServer.getAttribute(name1, attr);
		}
		catch(Exception e)
		{		}
		return value;
	}

	/**
	 * The value is cast to String. A non-string attribute raises ClassCastException, which is
	 * swallowed, so defaultValue is returned. A null attribute passes the cast, so null is
	 * returned instead of the default.
	 */
	public static String getMBeanValueStr(String name, String attr, String defaultValue)
	{
		String value = defaultValue;
		MBeanServer mBeanServer = null;
		try
		{						
			ObjectName name1 = new ObjectName(name);			
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// The assignment happens only after both getAttribute and the cast succeed, so any
			// failure leaves the default in place.
			value = (String) mBeanServer.getAttribute(name1, attr);
		}
		catch(Exception e)
		{		}
		return value;
	}	

	/**
	 * True only when the registry lookup returns a non-null server without throwing; no particular
	 * bean is checked.
	 */
	public static boolean isMBeanServerRunning()
	{
		MBeanServer mBeanServer = null;
		try
		{						
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
		}
		catch(Exception e)
		{		
			mBeanServer = null;
		}
		return mBeanServer != null;
	}
	
	/**
	 * The attribute must be boxed as Long. An Integer attribute of 5 fails the cast, and
	 * defaultValue comes back instead of 5. A null attribute throws NullPointerException on
	 * unboxing, and that too yields the default.
	 */
	public static long getMBeanValueLong(String name, String attr, long defaultValue)
	{
		long value = defaultValue;
		MBeanServer mBeanServer = null;
		try
		{						
			ObjectName name1 = new ObjectName(name);			
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// value changes only if getAttribute, the cast and the unboxing all succeed.
			value = (Long) mBeanServer.getAttribute(name1, attr);
		}
		catch(Exception e)
		{		}
		return value;
	}
	
	/**
	 * Same pattern as the long variant: only an Integer-boxed attribute is accepted. A Long, a
	 * null or any failure returns defaultValue.
	 */
	public static int getMBeanValueInteger(String name, String attr, int defaultValue)
	{
		int value = defaultValue;
		MBeanServer mBeanServer = null;
		try
		{						
			ObjectName name1 = new ObjectName(name);			
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Integer) mBeanServer.getAttribute(name1, attr);
		}
		catch(Exception e)
		{		}
		return value;
	}
	
	/**
	 * Only a Double-boxed attribute is accepted. A Float attribute of 1.5 fails the cast and
	 * returns defaultValue.
	 */
	public static double getMBeanValueDouble(String name, String attr, double defaultValue)
	{
		double value = defaultValue;
		MBeanServer mBeanServer = null;
		try
		{						
			ObjectName name1 = new ObjectName(name);			
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Double) mBeanServer.getAttribute(name1, attr);
		}
		catch(Exception e)
		{		}
		return value;
	}
	
	/**
	 * Only a Float-boxed attribute is accepted. Any other type, a null or a lookup failure returns
	 * defaultValue.
	 */
	public static float getMBeanValueFloat(String name, String attr, float defaultValue)
	{
		float value = defaultValue;
		MBeanServer mBeanServer = null;
		try
		{						
			ObjectName name1 = new ObjectName(name);			
			mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			value = (Float) mBeanServer.getAttribute(name1, attr);
		}
		catch(Exception e)
		{		}
		return value;
	}
			
	/**
	 * Registers 17 components, then the notifier, all inside one try. The first exception skips
	 * every later registration, including the notifier. The listeners below are added whether or
	 * not registration succeeded.
	 */
	private final void registerMBeans()
	{
		int key;
		try
		{
			// Without a server nothing is registered. Control goes straight to the listener setup.
			if (server != null)
			{
				// The prefix is computed once and reused for all 17 component names. Each name is
				// this prefix plus a suffix from a runtime lookup.
				String id = getDomainName();
				key = CommandInterfaceRequestEncoder$1.replace();
				// Each call passes the object, its full name and its runtime class name as the
				// type. The same getter is called twice per line, so it must return a usable
				// object both times.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, id+CommandInterfaceRequestEncoder$1.replace(key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(81, ""), -36+127), server.getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				// The I/O counters are registered as the unindexed counter and then indices 0, 1,
				// 2, 4, 3 and 6, in that order.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), id+CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(123, ""), 256/75), server.getIoPerformanceCounter().getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), id+CommandInterfaceRequestEncoder$1.replace(key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(126, "") : "", 10-5), server.getIoPerformanceCounter(0).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), id+CommandInterfaceRequestEncoder$1.replace(key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(27, "") : "", 1666/243), server.getIoPerformanceCounter(1).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), id+CommandInterfaceRequestEncoder$1.replace(key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(3, ""), -36-44), server.getIoPerformanceCounter(2).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), id+CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 4-3), server.getIoPerformanceCounter(4).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), id+CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "", -18+103), server.getIoPerformanceCounter(3).getClass().getName());				
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(6), id+CommandInterfaceRequestEncoder$1.replace(key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "", 157/42), server.getIoPerformanceCounter(6).getClass().getName());				
				key = CommandInterfaceRequestEncoder$1.replace();
				// The connection counters follow the same sequence as the I/O counters: unindexed,
				// then indices 0, 1, 2, 4, 3 and 6.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), id+CommandInterfaceRequestEncoder$1.replace(key*4%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 29-1), server.getConnectionCounter().getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), id+CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 15*11), server.getConnectionCounter(0).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), id+CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 92), 19+123), server.getConnectionCounter(1).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), id+CommandInterfaceRequestEncoder$1.replace(key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""), 200/52), server.getConnectionCounter(2).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), id+CommandInterfaceRequestEncoder$1.replace(key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 90) : "", 32+65), server.getConnectionCounter(4).getClass().getName());				
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), id+CommandInterfaceRequestEncoder$1.replace(key*5%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 81), 41*47), server.getConnectionCounter(3).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(6), id+CommandInterfaceRequestEncoder$1.replace(key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "", 1031/219), server.getConnectionCounter(6).getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				// The handler and transport thread pools come last among the components, and the
				// notifier follows them.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), id+CommandInterfaceRequestEncoder$1.replace(key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, ""), 115+115), server.getHandlerThreadPool().getClass().getName());
				key = CommandInterfaceRequestEncoder$1.replace();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), id+CommandInterfaceRequestEncoder$1.replace(key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""), 29*9), server.getTransportThreadPool().getClass().getName());				
				// The notifier is registered directly on the MBean server with registerMBean, not
				// through registerComponent. shutdown likewise removes it with unregisterMBean.
				MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				AdminServerNotifier serverNotifier = AdminServerNotifier.getInstance();
				String notifierDomain = getDomainName();
				key = CommandInterfaceRequestEncoder$1.replace();
				// The notifier name comes from a fresh prefix plus its own suffix. shutdown builds
				// a separate ObjectName to remove it.
				ObjectName serverNotifierName = new ObjectName(notifierDomain+CommandInterfaceRequestEncoder$1.replace(key*2%key != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 1083/195));
				mBeanServer.registerMBean(serverNotifier, serverNotifierName);
			}
		}
		catch (Exception e)
		{
			// The error is logged, not rethrown, so the constructor always completes and the
			// listener setup below still runs.
			key = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(AdminAgent.class).error(CommandInterfaceRequestEncoder$1.replace(key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""), 66+41), e);
		}		
		
		// A listener goes onto the static VHostSingleton on every construction, so each AdminAgent
		// instance adds one more.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList!=null)
		{
			// Registered only when a list was supplied; the listener gets this agent as its owner.
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}
	
	/**
	 * A null config skips the connector entirely. A config that is not enabled is stopped inside
	 * startConnector.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
		if (remoteConfig != null)
			startConnector(remoteConfig);
	}
	
	/**
	 * Reads the whole config, then returns early if it is disabled. Otherwise it sets fixed system
	 * properties and environment entries, builds the service URL, creates the RMI registry, adds
	 * SSL factories and authentication files, and finally creates and starts the connector. Every
	 * failure is logged, never thrown.
	 */
	private final void startConnector(JMXRemoteConfig config)
	{						
		// All settings are read before the enabled check, so the config getters run even when the
		// connector stays off.
		boolean enabled = config.isEnabled();
		int rmiportNum = config.getRmiConnectionPort();		
		int rmiRegistryPort = config.getRmiRegistryPort();
		String ipAddress = config.getIpAddress();
		String rmiServerAddress = config.getRmiServerHostName();
		String passwordFile = config.getPasswordFile();
		String accessFile = config.getAccessFile();
		boolean doSSL = config.isSSL();
		boolean doAuth = config.isAuthenticate();
		
		if (!enabled)
			return;			
		
		// This map becomes the environment passed to newJMXConnectorServer. Every put below adds
		// to what the connector receives.
		HashMap<String, Object> props=new HashMap<String, Object>();
		
		// Starts as the bind address and is replaced by the RMI server host name when one is set.
		// It appears only in the logged URL.
		String jmxRemoteConnectionHost = ipAddress;
		
		int key = LiveStreamRecorderBase$1.regionMatches();
		// Two JVM-wide system properties and two environment entries are set here, with names and
		// values from runtime string lookups. System properties affect every other user of them in
		// the process.
		String settingName = LiveStreamRecorderBase$1.regionMatches(55*17, key*2%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43));
		key = LiveStreamRecorderBase$1.regionMatches();
		System.setProperty(settingName, LiveStreamRecorderBase$1.regionMatches(492/158, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(32, "")));
		key = LiveStreamRecorderBase$1.regionMatches();
		settingName = LiveStreamRecorderBase$1.regionMatches(27*61, key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		props.put(settingName, LiveStreamRecorderBase$1.regionMatches(13-49, key*4%key != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		settingName = LiveStreamRecorderBase$1.regionMatches(21*55, key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		System.setProperty(settingName, LiveStreamRecorderBase$1.regionMatches(755/119, key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 98) : ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		settingName = LiveStreamRecorderBase$1.regionMatches(27*53, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(52, ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		props.put(settingName, LiveStreamRecorderBase$1.regionMatches(13*45, key*4%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59)));
		
		// An empty host name is turned into null, so the single null check below covers both
		// cases.
		if (rmiServerAddress == null || rmiServerAddress.length() <= 0)
		{
			// if the rmieServerAddress is not specified set it to null
			rmiServerAddress = null;
		}
		
		if (rmiServerAddress != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			// The host name goes both into a JVM-wide system property and into the connector
			// environment. The logged host URL is switched to it as well.
			System.setProperty(LiveStreamRecorderBase$1.regionMatches(9*61, key*2%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 92)), rmiServerAddress); 			
			key = LiveStreamRecorderBase$1.regionMatches();
			props.put(LiveStreamRecorderBase$1.regionMatches(19*23, key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : ""), rmiServerAddress);
			jmxRemoteConnectionHost = rmiServerAddress;
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(LiveStreamRecorderBase$1.regionMatches(-45-27, key*3%key != 0 ? LiveStreamRecorderBase$1.regionMatches(28, "") : "")+rmiServerAddress);
		}				
		
		key = LiveStreamRecorderBase$1.regionMatches();
		String urlStart = LiveStreamRecorderBase$1.regionMatches(13+104, key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "");
		key = LiveStreamRecorderBase$1.regionMatches();
		String urlMiddle = LiveStreamRecorderBase$1.regionMatches(653/195, key*4%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		String jmxServerURL = 
				urlStart+ipAddress+""+rmiportNum+
				urlMiddle+ipAddress+""+rmiRegistryPort+LiveStreamRecorderBase$1.regionMatches(9-37, key*4%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(50, ""));		
		key = LiveStreamRecorderBase$1.regionMatches();
		String hostUrlStart = LiveStreamRecorderBase$1.regionMatches(64+35, key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(125, ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		String hostUrlMiddle = LiveStreamRecorderBase$1.regionMatches(260/54, key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""));
		key = LiveStreamRecorderBase$1.regionMatches();
		// Has the same layout as jmxServerURL but uses jmxRemoteConnectionHost. It is only logged,
		// never used to create the connector.
		String jmxServerURLhostName = 
				hostUrlStart+jmxRemoteConnectionHost+""+rmiportNum+
				hostUrlMiddle+jmxRemoteConnectionHost+""+rmiRegistryPort+LiveStreamRecorderBase$1.regionMatches(32+101, key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""));

		key = LiveStreamRecorderBase$1.regionMatches();
		WMSLoggerFactory.getLogger(AdminAgent.class).info(LiveStreamRecorderBase$1.regionMatches(-36-37, key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, ""))+jmxServerURLhostName);

		try 
		{
			// If creation throws, for example when the port is already bound, the error is logged
			// and rmiRegistry stays null. The method still goes on to create the connector.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e) 
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(1360/249, key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : ""),e);
		}

		try 
		{
			// Default-constructed SSL RMI socket factories are added under two environment keys.
			// They use the JVM's default SSL settings.
			if (doSSL)
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(AdminAgent.class).info(LiveStreamRecorderBase$1.regionMatches(25*27, key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : ""));
				
				// SSL settings
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				key = LiveStreamRecorderBase$1.regionMatches();
				props.put(LiveStreamRecorderBase$1.regionMatches(663/124, key*3%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7)), csf);
				key = LiveStreamRecorderBase$1.regionMatches();
				props.put(LiveStreamRecorderBase$1.regionMatches(58-31, key*5%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101)), ssf);
			}
			
			// The password file is required. If it does not exist, the method returns before any
			// connector is made, but the registry created above stays exported until stopConnector
			// runs.
			if (doAuth)
			{
				// authentication settings
				try
				{
					// A null passwordFile makes new File throw NullPointerException. The inner
					// catch logs it, and the connector is still created without an entry for the
					// password file.
					File f = new File(passwordFile);
					if (!f.exists())
					{
						key = LiveStreamRecorderBase$1.regionMatches();
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(LiveStreamRecorderBase$1.regionMatches(88-79, key*3%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 27))+passwordFile);
						return;
					}
					else
					{
						key = LiveStreamRecorderBase$1.regionMatches();
						WMSLoggerFactory.getLogger(AdminAgent.class).info(LiveStreamRecorderBase$1.regionMatches(45*5, key*3%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 29))+passwordFile.replace("", ""));
						key = LiveStreamRecorderBase$1.regionMatches();
						props.put(LiveStreamRecorderBase$1.regionMatches(84+38, key*4%key != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : ""), passwordFile);
					}
						
					// The access file is optional. An empty string skips it, and a path that does
					// not exist only logs a warning and carries on, unlike a missing password
					// file. A null access file throws here after the password entry was already
					// added.
					if (accessFile.length() > 0)
					{
						f = new File(accessFile);
						if (!f.exists())
						{
							key = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(LiveStreamRecorderBase$1.regionMatches(29*35, key*2%key != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : "")+accessFile);
						}
						else
						{
							key = LiveStreamRecorderBase$1.regionMatches();
							WMSLoggerFactory.getLogger(AdminAgent.class).info(LiveStreamRecorderBase$1.regionMatches(-4 - -24, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""))+accessFile.replace("", ""));
							key = LiveStreamRecorderBase$1.regionMatches();
							props.put(LiveStreamRecorderBase$1.regionMatches(-26-10, key*4%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 97) : ""), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					key = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(37+28, key*4%key != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : ""), e);
				}
			}
			
			// The connector exports the modeler registry's MBean server, so remote clients see the
			// components registered in registerMBeans.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();	
	        
			// Create an RMI connector and start it
			JMXServiceURL url = new JMXServiceURL(jmxServerURL); 
	        // The connector is started only when the factory returns a non-null server, and the
	        // success message below is logged only after start returns.
	        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, props, mbs);
			if (connectorServer != null)
				connectorServer.start();	        
	        
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(LiveStreamRecorderBase$1.regionMatches(47*55, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(117, "")));
	        
		}
	    catch (Exception e) 
		{
			// Any failure in URL parsing, connector creation or start is logged here. The registry
			// created earlier stays in place.
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(53*19, key*5%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 47)),e);
		}
	}

	/**
	 * Stops the connector first and then unexports the registry. Each field is cleared even if its
	 * step fails, so a second call does nothing.
	 */
	private final void stopConnector()
	{
		int key;
		if (connectorServer != null)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			// This debug message goes to the Server class's logger, while the errors below use
			// this class's logger.
			WMSLoggerFactory.getLogger(Server.class).debug(LiveStreamRecorderBase$1.regionMatches(31*29, key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : ""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(-31 - -44, key*4%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68)), e);
			}
			connectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
			try
			{
			    // With force set to true, the registry is unexported even if calls are pending or
			    // in progress.
			    UnicastRemoteObject.unexportObject(rmiRegistry, true);
	        }
			catch (Exception e)
	        {
				key = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(1401/210, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(2, "")), e);
	        }
			rmiRegistry = null;
		}
		
	}
	
	/**
	 * Unregisters the 17 component names and the notifier in one try, then stops the connector in
	 * a separate try. A failed unregistration skips the remaining names but still lets the
	 * connector and registry be released.
	 */
	public void shutdown()
	{
		int key;
		try
		{
			if (server != null)
			{
				key = LiveStreamRecorderBase$1.regionMatches();
				// The prefix is fetched anew for each name. Each full name must resolve to the one
				// registerMBeans used for that component to be removed.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(76-58, key*2%key != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(833/240, key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(51, "")));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(12+34, key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(12, "") : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(600/92, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, "")));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(491/100, key*5%key != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(7*31, key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 61) : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(25*15, key*2%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71)));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(48+10, key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 121) : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(-24-8, key*5%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(43*35, key*3%key != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(664/156, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, "")));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(13*63, key*4%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(47, "")));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(15*13, key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 86) : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(44-58, key*3%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) : ""));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(218/40, key*5%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(20, "")));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(53*19, key*2%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(62, "")));
				key = LiveStreamRecorderBase$1.regionMatches();
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+LiveStreamRecorderBase$1.regionMatches(43*47, key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, "")));
				
				MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				String notifierDomain = getDomainName();
				key = LiveStreamRecorderBase$1.regionMatches();
				ObjectName serverNotifierName = new ObjectName(notifierDomain+LiveStreamRecorderBase$1.regionMatches(40 - -55, key*2%key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : ""));
				// If the notifier was never registered, for example after an early failure in
				// registerMBeans, unregisterMBean throws InstanceNotFoundException. The catch
				// below logs it.
				mBeanServer.unregisterMBean(serverNotifierName);
			}
		}
		catch (Exception e)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(-10-57, key*3%key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, "")), e);
		}
		
		try
		{
			// Runs even when unregistration failed, because the first try catches every exception.
			stopConnector();
		}
		catch (Exception e)
		{
			key = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(AdminAgent.class).error(LiveStreamRecorderBase$1.regionMatches(32 - -21, key*4%key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115)), e);
		}
	}
}

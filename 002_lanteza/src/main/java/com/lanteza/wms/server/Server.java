/*
 * A lazily built singleton. start() goes through the licence step, then startBehindLicenseCheck
 * loads the configuration, notifies listeners, builds three thread pools and starts the JMX agent,
 * the vhosts, the command interface, the shutdown hook and the watchdog. It marks the server
 * running only at the end. stopServer undoes this in roughly reverse order and acts only while
 * running is true. vhostAcceptors ties vhost start and stop together: a vhost counts as running
 * while its name is a key there. The connection and licence validators and the key check here
 * refuse everything.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessageFilter;

/**
 * The server: reads conf/Server.xml (ServerUtils) and the VHost list (conf/VHosts.xml), starts each VHost
 * and opens the host ports that it holds with the MINA acceptors and ServerHandler, starts the command
 * interface and the shutdown hook, and stops them all.
 */
public class Server implements IServer
{
	public static final String VERSION = "1.0";

	/**
	 * Static and public; null unless some caller sets it.
	 */
	public static ILogNotify logNotifier = null;

	/**
	 * Created by getInstance on first call and never replaced.
	 */
	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	/**
	 * A vhost's entry is put before its ports bind and removed by stopVHost. So isVHostRunning is
	 * true from early in startVHost until stopVHost, even when only some ports are bound.
	 */
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private CommandInterfaceCommandHandler commandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * Indexed by transport id 0 to 7, as is connectionCounters. A larger id throws
	 * ArrayIndexOutOfBoundsException in the getters.
	 */
	private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * Indexed by licence type 0 to 19; each counter is built with its own index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private Map<Integer, LicenseSessionTracker> licenseTrackers = new HashMap<Integer, LicenseSessionTracker>();
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();
	private ThreadPool threadPool = null;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	/**
	 * Both sizes are read only in startBehindLicenseCheck, so setting them later does not resize
	 * the running pools.
	 */
	private int coreTransportPoolSize = 4;
	private int coreHandlerPoolSize = 4;
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private ServerShutdownHook shutdownHook = null;
	private ServerWatchdog watchdog = null;
	private Properties dynamicLogProperties = new Properties();
	private List<String> adminInterfaceObjects = new ArrayList<String>();
	private String[] userAgents = new String[0];
	/**
	 * Taken when the singleton is constructed, not when start runs. getDateStarted and the
	 * running-time methods measure from here.
	 */
	private long startTime = System.currentTimeMillis();
	private String sessionGUID = UUID.randomUUID().toString();
	private boolean suspended = false;
	private boolean running = false;
	private boolean acceptWOWZConnections = false;
	private boolean initiateWOWZConnections = false;
	private String adminGUID = UUID.randomUUID().toString();

	/** Counts sessions of one licensed kind between the licence reports: getAndClear hands the ids over. */
	public static class LicenseSessionTracker
	{
		private List<Long> sessions = new ArrayList<Long>();

		public synchronized void add(long id)
		{
			sessions.add(Long.valueOf(id));
		}

		/**
		 * The key is unused. Copy and clear happen under one lock, so an id added concurrently
		 * lands in this result or the next one, never lost or counted twice.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = new long[sessions.size()];
			for (int i = 0; i < ret.length; i++)
				ret[i] = sessions.get(i).longValue();
			sessions.clear();
			return ret;
		}
	}

	/** Which protocols were used between the licence reports. */
	public static class ProtocolUsageSessionTracker
	{
		// [0]: plain, [1]: encrypted; by protocol
		private boolean[][] usage = new boolean[2][64];

		public synchronized void setUsed(int protocol, boolean encrypted)
		{
			// protocol must be 0 to 63, or this throws ArrayIndexOutOfBoundsException.
			usage[encrypted ? 1 : 0][protocol] = true;
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// Swaps in a fresh array instead of clearing, so the caller owns the returned one and
			// later setUsed calls cannot change it.
			boolean[][] ret = usage;
			usage = new boolean[2][64];
			return ret;
		}
	}

	private Server()
	{
		// ioCounters and connectionCounters both have 8 slots, so one loop fills both.
		for (int i = 0; i < ioCounters.length; i++)
		{
			ioCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
			licenseCounters[i] = new LicenseCounter(i);
	}

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/** Reads the configuration, starts the VHosts, the command interface, the shutdown hook and the watchdog. */
	public void start()
	{
		// the licence: no key decoded yet, so ask for one (ApplicationUtils.gs); sessions check it again
		if (!ApplicationUtils.isGood())
			ApplicationUtils.gs("");
		startBehindLicenseCheck();
	}

	// the start once the licence check is behind it (the tests begin here)
	void startBehindLicenseCheck()
	{
		// VHostSingleton gets this server before the configuration is read.
		VHostSingleton.setServer(this);
		ServerUtils.loadConfigFile(this, Bootstrap.getServerHome(2) + File.separator + "Server.xml");
		// onServerCreate runs after Server.xml is read, then onServerConfigLoaded runs for
		// listeners that implement IServerNotify2. Both loops use a snapshot of the listener list.
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
		for (IServerNotify listener : getServerListeners())
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);

		clientIdGenerator.init(properties);
		// ServerPool is sized with coreHandlerPoolSize, like ServerHandlerPool; only
		// ServerTransportPool uses coreTransportPoolSize.
		threadPool = new ThreadPool(null, "ServerPool");
		threadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransportPool");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandlerPool");
		handlerThreadPool.init(coreHandlerPoolSize);
		// Registers the command implementations into commandHandler before the command interface
		// can receive requests.
		CommandInterfaceCommandFactory.loadCommands(commandHandler);

		// the JMX view (MBeans of the server, its vhosts, applications and clients)
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// VHosts.xml is read here and startVHosts walks its names. A vhost that fails to bind is
		// logged and stopped without stopping the others.
		vhostList.loadConfig();
		startVHosts();
		startCommandInterface();

		// The hook is added only after the vhosts and command interface have started; stopServer
		// removes it again.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		watchdog = new ServerWatchdog(this, 1000);
		// A daemon thread, so it does not keep the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();
		// Set only once everything has started, so if start threw earlier, stopServer does
		// nothing.
		running = true;

		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + Bootstrap.getServerHome(1));
	}

	public void stopServer()
	{
		// Repeated calls, and calls before start finished, return here.
		if (!running)
			return;
		running = false;
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
		// Stops the command interface first, then the vhosts, then the agent, watchdog and pools.
		// Only then does it report shutdown complete.
		stopCommandInterface();
		stopVHosts();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (watchdog != null)
			watchdog.interrupt();
		if (threadPool != null)
			threadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		try
		{
			// Removal is skipped when running inside the hook's own thread. removeShutdownHook
			// throws IllegalStateException once the JVM is shutting down, and the catch ignores
			// it.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public void startCommandInterface()
	{
		// Does nothing when no host port is configured or the interface is already bound.
		if (commandInterfaceHostPort == null || commandInterfaceAcceptor != null)
			return;
		try
		{
			commandInterfaceAcceptor = new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			// The command interface uses its own decoder and encoder, not the RTMP codec of the
			// host ports.
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
			commandInterfaceAcceptor.bind(socketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("startCommandInterface: " + e.toString());
			// Reset on failure so a later call can try to bind again.
			commandInterfaceAcceptor = null;
		}
	}

	public void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
	}

	private static InetSocketAddress socketAddress(HostPort hostPort)
	{
		// A null address binds the port on all local addresses.
		return hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	public String getVersion()
	{
		return VERSION;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public void startVHosts()
	{
		for (String name : vhostList.getVHostNames())
			startVHost(name);
	}

	public void stopVHosts()
	{
		// Iterates a copy of the keys because stopVHost removes entries from vhostAcceptors.
		for (String name : new ArrayList<String>(vhostAcceptors.keySet()))
			stopVHost(name);
	}

	/** Creates and starts the VHost of the list (it reads its VHost.xml) and opens the host ports that it holds. */
	public void startVHost(String name)
	{
		VHostItem item = vhostList.getVHostMap().get(name);
		// Unknown names and vhosts already running are ignored.
		if (item == null || isVHostRunning(name))
			return;
		IVHost vhost = VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, item.getConfigDir());
		List<IoAcceptor> acceptors = new ArrayList<IoAcceptor>();
		// The list is registered before any bind, so stopVHost in the catch unbinds the ports
		// already bound.
		vhostAcceptors.put(name, acceptors);
		try
		{
			for (HostPort hostPort : vhost.getHostPortsList())
			{
				// IHTTPProvider2 providers hear of the bind before the port opens.
				for (IHTTPProvider provider : hostPort.getHttpProviders())
					if (provider instanceof IHTTPProvider2)
						((IHTTPProvider2)provider).onBind(vhost, hostPort);
				SocketAcceptor acceptor = new SocketAcceptor();
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setReuseAddress(true);
				// Incoming data passes the filters in the order added: FastMinaMessageFilter, then
				// the RTMP codec, then the write listener filter.
				config.getFilterChain().addLast(FastMinaMessageFilter.NAME, new FastMinaMessageFilter());
				config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				config.getFilterChain().addLast(WriteListenerFilter.NAME, new WriteListenerFilter());
				// Each host port gets its own ServerHandler.
				ServerHandler handler = new ServerHandler(name, false, hostPort, this);
				acceptor.bind(socketAddress(hostPort), handler, config);
				acceptors.add(acceptor);
				((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
				WMSLoggerFactory.getLogger(Server.class).info("Listening: " + name + " port " + hostPort.getPort());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("startVHost " + name + ": " + e.toString());
			// Any failure unbinds what was bound, removes the entry and shuts the vhost down, so
			// the vhost is left stopped.
			stopVHost(name);
		}
	}

	public void stopVHost(String name)
	{
		// Removing the entry makes isVHostRunning false. VHostSingleton.shutdown runs even when
		// the vhost had no entry.
		List<IoAcceptor> acceptors = vhostAcceptors.remove(name);
		if (acceptors != null)
			for (IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		VHostSingleton.shutdown(name);
	}

	public boolean isVHostRunning(String name)
	{
		return vhostAcceptors.containsKey(name);
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	/** Sums the VHosts' IO counters into the server's (called by ServerWatchdog). */
	public void doWatchdog()
	{
		// Sums a fresh total on each run, skipping vhosts that come back null, then replaces
		// ioCounter in one assignment.
		IOPerformanceCounter total = new IOPerformanceCounter();
		for (Object name : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)name);
			if (vhost != null)
				total.addDifference(vhost.getIoPerformanceCounter(), null);
		}
		ioCounter = total;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int transportId)
	{
		return ioCounters[transportId];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int transportId)
	{
		return connectionCounters[transportId];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	/** The licence's connection check: no licence is installed, so no connection is granted. */
	public IConnectionValidator getConnectionValidator()
	{
		// Builds a new validator object on each call; it refuses every connection.
		return new IConnectionValidator()
		{
			public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] data)
			{
				return false;
			}
		};
	}

	/** Counted licences (transcoder and the others) are never granted: no licence is installed. */
	public ILicenseValidator getLicenseValidator()
	{
		return new ILicenseValidator()
		{
			public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] data)
			{
				return false;
			}
		};
	}

	// the running live stream transcoders of all vhosts; the key is the caller's licence bytes
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		// Duplicates are ignored; the key argument is not read.
		synchronized(liveStreamTranscoders)
		{
			if (!liveStreamTranscoders.contains(transcoder))
				liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	// the value of the Server header of HTTP answers (as RtmpResponseMessage.initHeadersHTTP sets it)
	public String getHTTPHeaderServer()
	{
		// A fixed string, independent of VERSION.
		return "FlashCom/3.5.7";
	}

	public synchronized LicenseSessionTracker getLicenseTracker(int type)
	{
		// One tracker per type, created on first request. The method is synchronized on the
		// server, so concurrent callers get the same tracker.
		LicenseSessionTracker tracker = licenseTrackers.get(Integer.valueOf(type));
		if (tracker == null)
		{
			tracker = new LicenseSessionTracker();
			licenseTrackers.put(Integer.valueOf(type), tracker);
		}
		return tracker;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	/** Licence key check: no key is valid here, every key is refused. */
	public static boolean decodeSS(String licenseKey)
	{
		return false;
	}

	/** Hidden-string helper: returns its text argument unchanged. */
	public static String fS(byte[] key, String str)
	{
		return str;
	}

	/** Expands the storage folder names of a key store path (${...} of the VHost home). */
	public static String decodeStorageDir(IVHost vhost, String path)
	{
		if (path == null || vhost == null)
			return path;
		// Replaces every occurrence: "${com.lanteza.wms.context.VHostConfigHome}/keys" with home
		// path "/srv/vh" gives "/srv/vh/keys".
		return path.replace("${com.lanteza.wms.context.VHostConfigHome}", vhost.getHomePath());
	}

	public static String readXMLConfig(String fileName)
	{
		try
		{
			// Reads the whole file as UTF-8. A missing or unreadable file is logged and returns
			// null.
			return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + e.toString());
			return null;
		}
	}

	public static boolean writeXMLConfig(String fileName, String config)
	{
		// FileOutputStream truncates an existing file, and the stream closes either way. Any
		// failure, including a null config, is logged and returns false.
		try (FileOutputStream out = new FileOutputStream(fileName))
		{
			out.write(config.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + e.toString());
			return false;
		}
	}

	public String readConfig(String fileName)
	{
		// The name is resolved in the same folder that Server.xml is read from.
		return readXMLConfig(Bootstrap.getServerHome(2) + File.separator + fileName);
	}

	public boolean writeConfig(String fileName, String config)
	{
		return writeXMLConfig(Bootstrap.getServerHome(2) + File.separator + fileName, config);
	}

	public String getDateStarted()
	{
		// A new SimpleDateFormat on each call, so concurrent callers share no formatter state.
		return new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss Z").format(new Date(startTime));
	}

	public String getTimeRunning()
	{
		long secs = (System.currentTimeMillis() - startTime) / 1000;
		// Hours, minutes and seconds without zero padding: 3725 seconds gives "1:2:5".
		return (secs / 3600) + ":" + ((secs / 60) % 60) + ":" + (secs % 60);
	}

	public double getTimeRunningSeconds()
	{
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

	// the running time in seconds as a global log value, under the key that VHost uses
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 45 * 19), new Double(getTimeRunningSeconds()));
	}

	// the GUID this server keeps in its home folder (the one live repeaters sign with)
	public String getServerGUID()
	{
		return LiveRepeaterKey.getServerGUID();
	}

	// new for every start of the server
	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public void setCommandInterfaceHostPort(HostPort val)
	{
		commandInterfaceHostPort = val;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] val)
	{
		userAgents = val;
	}

	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// Returns a copy, so a listener can add or remove listeners during a callback without
			// a ConcurrentModificationException.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	public void removeServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.remove(serverListener);
		}
	}

	@SuppressWarnings("rawtypes")
	public List getAdminInterfaceObjectList()
	{
		// The live list, returned raw-typed.
		return adminInterfaceObjects;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int size)
	{
		coreTransportPoolSize = size;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int size)
	{
		coreHandlerPoolSize = size;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties prop)
	{
		dynamicLogProperties = prop;
	}

	public boolean isDynamicLogContextLoaded(String contextName)
	{
		return dynamicLogProperties.containsKey(contextName);
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void suspendAllVHosts()
	{
		// Walks every vhost VHostSingleton knows, which may differ from those started through
		// vhostAcceptors.
		for (Object name : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)name);
			if (vhost != null)
				vhost.suspendAllHostPorts();
		}
	}

	public void unbindAllVHosts()
	{
		// Unbinds every acceptor but keeps the map entries, so isVHostRunning still reports true
		// and a later stopVHost unbinds them again.
		for (List<IoAcceptor> acceptors : vhostAcceptors.values())
			for (IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
	}

	public void suspendServer()
	{
		// The flag is set before the host ports are suspended.
		suspended = true;
		suspendAllVHosts();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void stopAdminAgent()
	{
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandHandler;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public void setAcceptWOWZConnections(boolean val)
	{
		acceptWOWZConnections = val;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public void setInitiateWOWZConnections(boolean val)
	{
		initiateWOWZConnections = val;
	}

	public long getTranscoderLicenseInUse()
	{
		// Reads the licence counter at index 1.
		return licenseCounters[1].getCurrent();
	}

	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}
}

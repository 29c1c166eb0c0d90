/*
 * A virtual host that keeps a registry of connected clients keyed by integer id and of loaded
 * applications keyed by name, both in concurrent maps. getApplication creates applications lazily
 * under a write lock with a second lookup. It does so only after applicationExists finds a local
 * directory or gets a positive answer from the configured remote URL; each new application is
 * wired to connection and license notifiers for this host, and application listeners are told.
 * stopClient scans the session map for the client's sessions, closes and removes each one, then
 * removes the client. Acceptors and the two listener sets each have their own monitor, and
 * notifications loop over a snapshot copy taken under that monitor.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {
	/**
	 * Logger class for getApplication's messages; the other methods pass VHost.class directly.
	 */
	private static final Class<VHost> vhostClass;

	/**
	 * Keyed by client id; entries leave through removeClient, and since the map is concurrent,
	 * getClientCount reads its size without a lock.
	 */
	private final Map<Integer, IClient> clients = new ConcurrentHashMap<Integer, IClient>();
	/**
	 * Filled only inside getApplication while the application write lock is held; lookups
	 * elsewhere read it without that lock.
	 */
	private final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();

	/**
	 * Monitor taken by addAcceptor, removeAcceptor and getAcceptors to guard the plain HashMap
	 * acceptors.
	 */
	private final Object clientLock = new Object();

	/**
	 * Each listener set has its own monitor, so application and acceptor notifications never wait
	 * on each other.
	 */
	private final Object applicationListenerLock = new Object();
	private final Object acceptorListenerLock = new Object();
	private final Object vhostLock = new Object();

	private int clientTimeout = 90000;
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private int fileIOPoolSize = 20;
	private HostPortList hostPortList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	/**
	 * Read and written as the net connection processor count, default 2.
	 */
	private int hostPortCount = 2;

	/**
	 * Maps each HostPort to a small map that holds the acceptor and its handler under two fixed
	 * keys; it is a raw HashMap, so every access goes through clientLock.
	 */
	private Map acceptors = new HashMap();

	private String homePath = null;

	private String name;

	private NetConnectionConnection netConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Ten indexed counters; any index outside 0 to 9 in the indexed getters or
	 * updateIOPerformance(int) throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[10];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * The array length, 20, sets how many LicenseNotifiers getApplication attaches to each new
	 * application.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[10];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Starts null; removeClient calls releaseId on it unconditionally, so it must be assigned
	 * before any client is removed.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	/**
	 * When true, getApplication logs an info message on both the load path and the already-loaded
	 * path.
	 */
	private boolean verboseLogging = false;


	/**
	 * @deprecated use {@link #stopClient(int)} instead
	 */
	@Override
	@Deprecated
	public void killClient(int clientId) {
		// Delegates to stopClient and swallows only VHost$NullPointerException.
		try {
			stopClient(clientId);
		} catch (VHost$NullPointerException e) {
		}
	}
	
	@Override	
	public void stopClient(int clientId) {
		
		// Matching sessions are gathered first and handled in a second pass, so the scan finishes
		// before removeSession changes the session map.
		List<IoSession> sessions = new ArrayList<IoSession>();
		
		Iterator<IoSession> iter = sessionMap.getSessions().iterator();
		while(iter.hasNext())
		{
			IoSession session = iter.next();
			int replace = CommandInterfaceRequestEncoder$1.replace();
			// Each session's RtmpSessionInfo is read from a session attribute; sessions without
			// one, or with another client id, are skipped.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 102) : "", -6 - 31));
			if(rtmpSessionInfo != null && rtmpSessionInfo.getClientId() == clientId)
				sessions.add(session);
		}
		
		for(IoSession session : sessions)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			int replace = CommandInterfaceRequestEncoder$1.replace();
			logger.debug(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(100, ""), 7 - -62)+clientId+"");
			// Close and removal sit in separate try blocks, so a session that fails to close is
			// still removed and one failing session does not stop the rest.
			try
			{
				session.close();
			}
			catch(Exception e)
			{
			}
			try
			{
				removeSession(session);
			}
			catch(Exception e)
			{
			}
		}
			
		
		WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
		int replace = CommandInterfaceRequestEncoder$1.replace();
		// Logs the client id together with the number of sessions that were closed, which may be
		// zero.
		logger.debug(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 42) : "", 38 - 55)+clientId+"" + sessions.size() + "");

		
		try
		{
			// Runs even when no session matched, so a client with no open sessions is still
			// removed; any exception is swallowed.
			removeClient(clientId);
		}
		catch(Exception e)
		{
		}

	}	

	
	@Override
	public void removeClient(int clientId) {
		IClient client = null;

		// The map entry is removed and the id released even when no client was registered;
		// shutdown runs only if one was found.
		client = (IClient) clients.remove(clientId);
		clientIdGenerator.releaseId(clientId);

		// The cast assumes every registered IClient is a Client; any other implementation would
		// throw ClassCastException here.
		if (client != null)
			((Client) client).shutdownClientInternal();
	}

	@Override
	public int getClientCount() {
		try
		{
			return clients.size();
		}
		catch(VHost$NullPointerException e)
		{
			return 0;
		}
	}


	@Override
	public boolean isApplicationLoaded(String applicationName)
	{
		try
		{
			// Empty names return false without touching the map.
			if(StringUtils.isEmpty(applicationName))
				return false;
			return applications.containsKey(applicationName);		
		}
		catch(VHost$NullPointerException e)
		{
			return false;
		}
	}	

	@Override
	@NoMBean
	public IApplication getApplication(String applicationName) {
		try
		{				
			// Same as the two-argument form with loading enabled, so a lookup can create and
			// register the application.
			return getApplication(applicationName, true);
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}

	@Override
	@NoMBean
	public IApplication getApplication(String applicationName, boolean loadIfNeeded) {
		
		// An empty name is logged as an error and yields null; nothing is loaded.
		if(StringUtils.isEmpty(applicationName))
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
			int replace = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 15), -16 - 50));
			return null;		
		}
		
		// INVALID APPLICATION CHECK
		else
		{
			// Names that isInvalidPath flags are refused before the map or the disk is consulted.
			if(isInvalidPath(applicationName))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
				int replace = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : "", 560 / 133)+applicationName);
				return null;
			}
		}

		// Lock-free fast path: an already loaded application is returned without taking the write
		// lock.
		IApplication wmsApp = (IApplication) applications.get(applicationName);

		if (wmsApp == null && loadIfNeeded) {
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try {

				// Second lookup under the write lock: if two threads race to load the same name,
				// the one that enters second finds the first one's entry, so only one Application
				// is created.
				wmsApp = (IApplication) applications.get(applicationName);
				if (wmsApp == null) {
					// If no directory or remote entry exists, wmsApp stays null and the method
					// returns null.
					if (applicationExists(applicationName)) {

						if (verboseLogging)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
							int replace = CommandInterfaceRequestEncoder$1.replace();
							logger.info(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 88) : "", 549 / 86));
						}

						wmsApp = new Application(applicationName, this);
						// The application is put in the map before its listeners are attached and
						// before notifyApplicationCreate, so lock-free readers can see it before
						// wiring ends.
						applications.put(applicationName, wmsApp);
						WMSLoggerFactory.initContextLogging(wmsApp);

						ConnectionNotifier cn = new ConnectionNotifier(this);
						wmsApp.getConnectionCounter().addConnectionListener(cn);

						// One LicenseNotifier per license counter index, 0 to 19 here, matching
						// licenseCounters.length; the application must be an Application for
						// getLicenseCounter.
						for (int i = 0; i < licenseCounters.length; i++) {
							LicenseNotifier ln = new LicenseNotifier(this);
							((Application) wmsApp).getLicenseCounter(i).addLicenseListener(ln);
						}

						notifyApplicationCreate(wmsApp);
					}

				}
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
				int replace = CommandInterfaceRequestEncoder$1.replace();
				logger.error(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 367 / 53), e);
			} finally {
				// Released in finally so a failed load cannot leave the write lock held.
				lock.writeLock().unlock();
			}
		} else {
			// Reached when the application was already loaded or when loadIfNeeded is false; in
			// the latter case the result may be null.
			if (verboseLogging)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(vhostClass);
				int replace = CommandInterfaceRequestEncoder$1.replace();
				logger.info(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 27), 13 + 86));
			}
		}

		return wmsApp;
	}

	@Override
	public boolean applicationExists(String applicationName) {
		boolean appExists = false;
		// The local check needs the application path to exist and be a directory; a plain file of
		// that name does not count.
		String appPath = Application.getApplicationPath(this, applicationName);
		File appPathFile = new File(appPath);
		if (appPathFile.exists() && appPathFile.isDirectory())
			appExists = true;

		// The remote check runs only when the local check failed and a config URL is set, so the
		// local directory takes precedence.
		if (appExists == false && Bootstrap.getConfigURL() != null) {
			String configURL = Bootstrap.getConfigURL();
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			String paramsStart = LiveStreamRecorderBase$1.regionMatches(41 * 25, regionMatches * 5 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "");
			// The query is built from fixed pieces plus the URL-encoded host name, a URL-encoded
			// fixed value and the URL-encoded application name, then appended to the config URL
			// for VHostUtils.doesApplicationExist.
			String encodedVHostName = URLUtils.encodeValue(getName());
			int separatorKey = 223 / 67;
			int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
			String paramsMiddle = LiveStreamRecorderBase$1.regionMatches(separatorKey, regionMatches1 * 2 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 84) : "");
			int valueKey = 1428 / 252;
			int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
			String encodedConstant = URLUtils.encodeValue(LiveStreamRecorderBase$1.regionMatches(valueKey, regionMatches2 * 5 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(73, "") : ""));
			int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
			appExists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(configURL, paramsStart + encodedVHostName + paramsMiddle + encodedConstant + LiveStreamRecorderBase$1.regionMatches(14 + 68, regionMatches3 * 5 % regionMatches3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, "")) + URLUtils.encodeValue(applicationName)));
		}
		return appExists;
	}

	@Override
	public String getHomePath() {
		return homePath;
	}
	
	protected WMSProperties properties = new WMSProperties();

	@Override
	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	protected WMSProperties managerProperties = new WMSProperties();

	@Override
	@NoMBean
	public WMSProperties getManagerProperties() {
		return managerProperties;
	}

	@Override
	public int getCoreTransportPoolSize() {
		return coreTransportPoolSize;
	}

	@Override
	public void setCoreTransportPoolSize(int coreTransportPoolSize) {
		try
		{
			this.coreTransportPoolSize = coreTransportPoolSize;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@Override
	public int getCoreHandlerPoolSize() {
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize) {
		try
		{
			this.coreHandlerPoolSize = coreHandlerPoolSize;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}


	@Override
	public void setClientTimeout(int clientTimeout) {
		try
		{
			this.clientTimeout = clientTimeout;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@Override
	@NoMBean
	public HostPortList getHostPortsList() {
		return hostPortList;
	}

	private ThreadPool threadPool = null;

	@Override
	@NoMBean
	public ThreadPool getThreadPool() {
		// Uses the same pool as getHandlerThreadPool.
		return getHandlerThreadPool();
	}

	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool() {
		try
		{
			// Falls back to the server-wide transport pool while threadPool is null, which it is
			// unless assigned elsewhere.
			return threadPool == null ? Server.getInstance().getTransportThreadPool() : threadPool;
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}

	private ThreadPool handlerThreadPool = null;

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool() {
		try
		{
			// Same fallback as the transport pool: the server's handler pool is used while
			// handlerThreadPool is null.
			return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() {
		return adminInterfaceHostPort;
	}

	@Override
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hp) {
		try
		{
			this.adminInterfaceHostPort = hp;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler) {
		synchronized (clientLock) {
			// Listeners receive this same map object, so they see the acceptor and handler under
			// the same two keys.
			Map acceptorMap = new HashMap();
			int replace = CommandInterfaceRequestEncoder$1.replace();
			acceptorMap.put(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, ""), 500 / 121), acceptor);
			int replace1 = CommandInterfaceRequestEncoder$1.replace();
			acceptorMap.put(CommandInterfaceRequestEncoder$1.replace(replace1 * 2 % replace1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 116), 63 - -42), handler);
			acceptors.put(hostPort, acceptorMap);
			// The notification runs while clientLock is held, so acceptor listeners are called
			// inside that monitor.
			notifyAcceptorCreate(hostPort, acceptorMap);
		}

	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort) {
		synchronized (clientLock) {
			// An unknown hostPort gives a null map, and listeners are still notified with that
			// null.
			Map acceptorMap = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public Map getAcceptors() {
		synchronized (clientLock) {
			// Returns a shallow copy so callers can iterate without the lock; the inner acceptor
			// maps are shared, not copied.
			return new HashMap(acceptors);
		}
	}

	private IdleWorkersUtil idleWorkers = null;

	@Override
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify notify) {
		try
		{
			// idleWorkers starts null, so calling this before it is assigned throws
			// NullPointerException.
			idleWorkers.addIdleWorkerListener(notify);
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@Override
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify notify) {
		try
		{
			idleWorkers.removeIdleWorkerListener(notify);
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	/**
	 * The session map is given this host when it is constructed; stopClient reads its sessions to
	 * find a client's connections.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	@NoMBean
	public void addSession(Object session) {
		try
		{
			sessionMap.addSession(session);
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@NoMBean
	public void notifySessionOpen(Object session, int streamId, IClient client) {
		try
		{
			sessionMap.notifySessionOpen(session, streamId, client);
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@NoMBean
	public void removeSession(Object session) {
		try
		{
			sessionMap.removeSession(session);
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@NoMBean
	public List getSessions() {
		try
		{
			return sessionMap.getSessions();
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}

	@Override
	public int getFileIOPoolSize() {
		return fileIOPoolSize;
	}

	@Override
	public void setFileIOPoolSize(int fileIOPoolSize) {
		try
		{
			this.fileIOPoolSize = fileIOPoolSize;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() {
		return netConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() {
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnection) {
		try
		{
			this.netConnection = netConnection;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@Override
	public int getNetConnectionProcessorCount() {
		return hostPortCount;
	}

	@Override
	public void setNetConnectionProcessorCount(int hostPortCount) {
		try
		{
			this.hostPortCount = hostPortCount;
		}
		catch(VHost$NullPointerException e)
		{
		}
	}

	@Override
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener) {
		synchronized (applicationListenerLock) {
			applicationListeners.add(listener);
		}
	}

	@Override
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener) {
		synchronized (applicationListenerLock) {
			applicationListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication app) {
		ArrayList<IApplicationNotify> listeners = null;
		synchronized (applicationListenerLock) {
			// Snapshot taken under the monitor; callbacks run outside it, so a listener can add or
			// remove listeners without a ConcurrentModificationException.
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}

		for (IApplicationNotify listener : listeners) {
			listener.onApplicationCreate(app);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app) {
		ArrayList<IApplicationNotify> listeners = null;
		synchronized (applicationListenerLock) {
			// Same snapshot pattern as notifyApplicationCreate, for application destruction.
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}

		for (IApplicationNotify listener : listeners) {
			listener.onApplicationDestroy(app);

		}
	}

	@Override
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener) {
		synchronized (acceptorListenerLock) {
			acceptorListeners.add(listener);
		}
	}

	@Override
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener) {
		synchronized (acceptorListenerLock) {
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorMap) {
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized (acceptorListenerLock) {
			// Acceptor listeners are copied under acceptorListenerLock and called after it is
			// released.
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}

		for (IAcceptorNotify listener : listeners) {
			listener.onAcceptorCreate(hostPort, acceptorMap);
		}

	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorMap) {
		ArrayList<IAcceptorNotify> listeners = null;
		synchronized (acceptorListenerLock) {
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}

		for (IAcceptorNotify listener : listeners) {
			listener.onAcceptorDestroy(hostPort, acceptorMap);

		}

	}

	private IOScheduler ioScheduler = new IOScheduler();

	@Override
	@NoMBean
	public IOScheduler getIOScheduler() {
		return ioScheduler;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance() {
		try
		{
			// Each loaded application adds its figures into the one shared counter, which is
			// returned; the values are copied first, so applications loaded meanwhile do not
			// disturb the loop.
			new ArrayList<IApplication>(applications.values()).forEach(app->{
				try
				{
					app.addIOPerformance(ioPerformanceCounter);
				}
				catch(VHost$NullPointerException e)
				{
				}
			});
			return ioPerformanceCounter;
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int index) {
		try
		{
			// Same aggregation for one indexed slot; the counter at that index is passed to every
			// application and then returned.
			new ArrayList<IApplication>(applications.values()).forEach(app->{
				try
				{
					app.addIOPerformance(index, ioPerformanceCounters[index]);
				}
				catch(VHost$NullPointerException e)
				{
				}
			});
			return ioPerformanceCounters[index];
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}


	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}


	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int index) {
		try
		{
			return ioPerformanceCounters[index];
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}


	@Override
	@NoMBean
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}


	@Override
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int index) {
		try
		{
			// A bad index throws ArrayIndexOutOfBoundsException; the catch handles only
			// VHost$NullPointerException.
			return connectionCounters[index];
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}


	@NoMBean
	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		try
		{
			// The date string comes from the elapsedTimer created with this object.
			return elapsedTimer.getDateString();
		}
		catch(VHost$NullPointerException e)
		{
			return null;
		}
	}

}

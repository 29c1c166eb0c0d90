/*
 * Manages the named instances of one application under a virtual host: getAppInstance creates,
 * initialises and registers an instance on first request, and disposeInstance (reached from
 * shutdown, shutdownAppInstance and removeAppInstance) folds the instance's I/O totals into the
 * application counter, shuts it down, tells listeners and drops it from the map. The concurrent
 * instances map is the shared state, and iterating methods copy its keys or values first so
 * instances can come and go meanwhile. Each new instance gets notifiers that forward its
 * connection and license events into this application's counters and then check a masked checksum
 * round trip, ending the process on a mismatch. Clearing the running flag stops new instances and
 * directory creation.
 */
package com.lanteza.wms.application;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Application implements IApplication
{

	/**
	 * Holder class for the static key; per Java class-loading rules it is initialised only when
	 * getX first reads it.
	 */
	static class KeyHolder {
		static byte[] key = new byte[] {};
	};	

	public static final String APPLICATION_RELATIVEPATH = "";

	private String appName = "";

	/**
	 * Keys are names already passed through ApplicationInstance.fixName by getAppInstance, so
	 * lookups by raw names can miss.
	 */
	private final Map<String, IApplicationInstance> instances = new ConcurrentHashMap<String, IApplicationInstance>();
	private final IVHost vHost;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set itself; being a set, adding the same listener twice
	 * registers it once.
	 */
	private final Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private final IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * Ten per-id I/O counters indexed by the id passed to updateIOPerformance(int) and
	 * addIOPerformance(int, ...), so valid ids are 0 to 9.
	 */
	private final IOPerformanceCounter ioCounters[] = new IOPerformanceCounter[10];
	private IOPerformanceCounter lastIoSnapshot = null;
	/**
	 * Previous clones per id, all null until the first addIOPerformance call for that id.
	 */
	private final IOPerformanceCounter lastIoCounters[] = new IOPerformanceCounter[10];
	private final ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type, index 0 to 19, each created with its own index.
	 */
	private final LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private final LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters, indexed by ConnectionHolder.getConnectionType() in
	 * ConnectionNotifier, so types must fall in 0 to 9.
	 */
	private final ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[10];
	private final ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private final ElapsedTimer uptimeTimer = new ElapsedTimer();
	private boolean running = true;

	public Application(String appName, IVHost vhost)
	{
		this.appName = appName;
		this.vHost = vhost;

		// This loop also fills connectionCounters, so ioCounters and connectionCounters must keep
		// the same length or some slots stay null or the loop overruns.
		for (int i = 0; i < ioCounters.length; i++)
		{
			ioCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// Every license counter shares the one validator, which masks checksums before
			// delegating to the virtual host.
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	public static byte[] getX()
	{
		// Returns the held array reference itself, so a caller that writes into it changes it for
		// every later caller.
		return KeyHolder.key;
	}

	@Override
	public synchronized void shutdown(boolean ac)
	{
		// Cleared first so getAppInstance refuses to create instances while existing ones are
		// being disposed.
		running = false;

		// Snapshot of names; each instance is looked up again because another thread may already
		// have removed it, hence the null check.
		List<String> instanceNames = new ArrayList<String>(instances.keySet());

		for (String instanceName : instanceNames)
		{
			IApplicationInstance appInstance = instances.get(instanceName);
			// The logging context is cleared before and after each disposal so one instance's
			// context does not leak into the next.
			VHostUtils.clearLoggingContext();
			if (appInstance != null)
				disposeInstance(appInstance,ac);
			VHostUtils.clearLoggingContext();
		}

	}
	@Override
	public synchronized void shutdownAppInstance(String appInstanceName)
	{
		// Normalised the same way getAppInstance stores keys, so the lookup matches.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);

		ApplicationInstance appInstance = (ApplicationInstance) instances.get(appInstanceName);
		if (appInstance != null)
		{
			// Streaming work and clients are stopped before disposal, which then shuts the
			// instance down with ac false.
			appInstance.shutdownLiveStreamPacketizers();
			appInstance.shutdownDvrRecorders();
			appInstance.disconnectAllClients();
			disposeInstance(appInstance,false);
		}
	}
	@Override
	public int getInstanceCount()
	{
		return instances.size();
	}
	@Override
	public List<String> getAppInstanceNames()
	{
		return new ArrayList<String>(instances.keySet());
	}

	@Override
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Not synchronized itself, but disposeInstance is, so the removal still runs under the
		// application lock.
		disposeInstance(appInstance, false);
	}

	/**
	 * Synchronized and reentrant, so shutdown can call it while already holding the lock.
	 */
	private final synchronized void disposeInstance(IApplicationInstance appInstance, boolean ac)
	{
		String appInstanceName = appInstance.getName();
		((ApplicationInstance) appInstance).addIOPerformance(ioCounter);
		WMSLogger logger = WMSLoggerFactory.getLoggerObj(appInstance);
		int seed = LiveStreamRecorderBaseStrings.regionMatches();
		String logCategory = LiveStreamRecorderBaseStrings.regionMatches(39 * 55, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(53, ""));
		int seed2 = LiveStreamRecorderBaseStrings.regionMatches();
		logger.info(getName() + "" + appInstanceName, null, logCategory, LiveStreamRecorderBaseStrings.regionMatches(38 - -12, seed2 * 5 % seed2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(4, "") : ""), 200, appInstanceName);
		// Shutdown, then destroy listeners, then removal from the map, so listeners still find the
		// instance registered under its name.
		appInstance.shutdown(ac,true);
		notifyApplicationInstanceDestroy(appInstance);
		instances.remove(appInstanceName);
	}

	public synchronized void doWatchdog()
	{
		// Works on a copy of the values so instances created or disposed during the pass do not
		// disturb the iteration.
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>(instances.values());

		Iterator<IApplicationInstance> it = appInstances.iterator();
		while (it.hasNext())
		{
			((ApplicationInstance) it.next()).doWatchdog();
			VHostUtils.clearLoggingContext();
		}

	}
	/**
	 * Builds the path as the virtual host home path, a fixed separator segment and the application
	 * name; nothing is checked or created here.
	 */
	public static String getApplicationPath(IVHost vhost, String appName)
	{
		String homePath = vhost.getHomePath();
		int seed = LiveStreamRecorderBaseStrings.regionMatches();
		return homePath + LiveStreamRecorderBaseStrings.regionMatches(5 * 17, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 119)) + appName;
	}

	@Override
	public String getApplicationPath()
	{
		// Creates the directory only while running; mkdir makes only the last level, and any
		// exception is logged, not thrown, so the path is returned either way.
		String path = getApplicationPath(vHost, appName);

		try
		{
			File f = new File(path);
			if (isRunning() && !f.exists())
				f.mkdir();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(Application.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.error(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 113) : "", 51 * 15), e);
		}

		return path;
	}

	@Override
	public String getConfigPath()
	{
		// Builds a per-application config file path under the home path from the application name.
		String homePath = vHost.getHomePath();
		int seed = CommandInterfaceRequestEncoderStrings.replace();
		String pathPart = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(18, ""), -43 - -60);
		int seed2 = CommandInterfaceRequestEncoderStrings.replace();
		String strConfigPath = homePath + pathPart + appName + CommandInterfaceRequestEncoderStrings.replace(seed2 * 3 % seed2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 123) : "", 38 + 14);
		if (new File(strConfigPath).exists() == false)
		{
			// fall back to the path shared by all applications
			String sharedHomePath = vHost.getHomePath();
			int seed3 = CommandInterfaceRequestEncoderStrings.replace();
			// The fallback path is returned without checking that it exists either.
			strConfigPath = sharedHomePath + CommandInterfaceRequestEncoderStrings.replace(seed3 * 5 % seed3 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(34, "") : "", -1 - 44);
		}

		return strConfigPath;
	}

	@Override
	public boolean isAppInstanceLoaded(String applicationInstanceName)
	{
		// Checks the name as given, without the fixName normalisation that getAppInstance applies
		// first.
		return instances.containsKey(applicationInstanceName);
	}

	@Override
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Shortcut that creates the instance when it is missing.
		return getAppInstance(appInstanceName, true);
	}

	@Override
	public synchronized IApplicationInstance getAppInstance(String appInstanceName, boolean create)
	{
		IApplicationInstance appInstance = null;
		appInstanceName = ApplicationInstance.fixName(appInstanceName);

		// Invalid names yield null, even when create is true.
		if (VHost.isInvalidPath(appInstanceName))
			return null;

		appInstance = (IApplicationInstance) instances.get(appInstanceName);
		if (appInstance == null && create)
		{
			// After shutdown or setRunningToFalse no instance is created and null is returned.
			if (!isRunning())
				return null;

			appInstance = new ApplicationInstance(appInstanceName, this);
			// Registered before init and module callbacks run, so the instance is already visible
			// by name, for example to isAppInstanceLoaded, during those steps.
			instances.put(appInstanceName, appInstance);

			WMSLoggerFactory.initContextLogging(appInstance);

			// One connection notifier per instance, forwarding its connection events to this
			// application's counters.
			ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
			appInstance.getConnectionCounter().addConnectionListener(connectionNotify);
			// A separate license notifier is registered on each of the instance's license counters
			// for types 0 to 19.
			for (int i = 0; i < licenseCounters.length; i++)
			{
				LicenseNotifier licenseNotify = new LicenseNotifier(this);
				((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(licenseNotify);
			}

			((ApplicationInstance) appInstance).init();

			// Order matters: init, then onAppCreate, onAppStart, instance listeners and
			// module-load notices, then the creation log line.
			ModuleFunctions functions = appInstance.getModFunctions();

			functions.onAppCreate(appInstance);

			functions.onAppStart(appInstance);

			notifyApplicationInstanceCreate(appInstance);
			((ApplicationInstance) appInstance).notifyModuleLoadAll();

			WMSLogger logger = WMSLoggerFactory.getLoggerObj(appInstance);
			{
				int seed = LiveStreamRecorderBaseStrings.regionMatches();
				String logCategory = LiveStreamRecorderBaseStrings.regionMatches(-66 - 16, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(1, "") : "");
				int seed2 = LiveStreamRecorderBaseStrings.regionMatches();
				logger.info(getName() + "" + appInstanceName, null, logCategory, LiveStreamRecorderBaseStrings.regionMatches(107 + 13, seed2 * 5 % seed2 == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 6)), 200, appInstanceName);
			}

		}

		return appInstance;
	}
	@Override
	public String getName()
	{
		return appName;
	}

	@Override
	public void setName(String name)
	{
		appName = name;
	}

	@Override
	public IVHost getVHost()
	{
		return this.vHost;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance applicationInstance)
	{
		// The listener set is copied under its lock and called outside it, so a listener may add
		// or remove listeners without a ConcurrentModificationException or holding the lock during
		// callbacks.
		ArrayList<IApplicationInstanceNotify> temp = null;

		synchronized (instanceListeners)
		{
			temp = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		Iterator<IApplicationInstanceNotify> it = temp.iterator();
		while (it.hasNext())
		{
			IApplicationInstanceNotify listener = it.next();
			listener.onApplicationInstanceCreate(applicationInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance applicationInstance)
	{
		ArrayList<IApplicationInstanceNotify> temp = null;

		synchronized (instanceListeners)
		{
			// Same copy-then-call pattern as for creation.
			temp = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		Iterator<IApplicationInstanceNotify> it = temp.iterator();
		while (it.hasNext())
		{
			IApplicationInstanceNotify listener = it.next();
			listener.onApplicationInstanceDestroy(applicationInstance);
		}
	}

	@Override
	public IOPerformanceCounter updateIOPerformance()
	{
		// Each instance adds its figures into the one shared counter, which is returned.
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>(instances.values());

		appInstances.forEach(instance -> {
			instance.addIOPerformance(ioCounter);
		});

		return ioCounter;
	}
	public IOPerformanceCounter updateIOPerformance(int id)
	{
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>(instances.values());
		appInstances.forEach(instance -> {
			// The id must be 0 to 9; it selects both the instance's and this application's per-id
			// counter.
			instance.addIOPerformance(id, ioCounters[id]);
		});
		return ioCounters[id];
	}

	@Override
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter ioPerformanceCounterCopy = null;
		IOPerformanceCounter ioPerformanceCounterDiff = null;
		// Refreshes the shared counter, clones it and hands the clone with the previous snapshot
		// to addDifference on the caller's counter; the clone, not ioCounter, becomes the next
		// snapshot, and on the first call the previous snapshot is null.
		updateIOPerformance();
		ioPerformanceCounterCopy = ioCounter.clone();
		ioPerformanceCounterDiff = ioPerformanceCounterCopy;
		ioPerformanceCounter.addDifference(ioPerformanceCounterDiff, lastIoSnapshot);
		lastIoSnapshot = ioPerformanceCounterDiff;
		return ioCounter;
	}

	@Override
	public IOPerformanceCounter addIOPerformance(int ioCounterId, IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter ioPerformanceCounterCopy = null;
		IOPerformanceCounter ioPerformanceCounterDiff = null;
		// Per-id form of the single-counter method above, keeping its own snapshot in
		// lastIoCounters for each id.
		updateIOPerformance(ioCounterId);
		ioPerformanceCounterCopy = ioCounters[ioCounterId].clone();
		ioPerformanceCounterDiff = ioPerformanceCounterCopy;
		ioPerformanceCounter.addDifference(ioPerformanceCounterDiff, lastIoCounters[ioCounterId]);
		lastIoCounters[ioCounterId] = ioPerformanceCounterDiff;
		return ioCounters[ioCounterId];
	}

	/**
	 * These getters read the shared counter as it stands; call updateIOPerformance first for
	 * current figures.
	 */
	public long getMessagesInCount()
	{
		return ioCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioCounter.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@Override
	public ConnectionCounterSimple getConnectionCounter(int id)
	{
		// No bounds check: ids outside 0 to 9 throw ArrayIndexOutOfBoundsException.
		return connectionCounters[id];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	/**
	 * Validator installed on every license counter; it masks the checksum and passes the decision
	 * to the virtual host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;

		public LicenseValidator(Application application)
		{
			this.app = application;
		}

		/**
		 * The checksum array is changed in place, so the caller sees the masked bytes; with a
		 * 5-byte stored value, index 0 is XORed with t[3], index 1 with t[4], index 2 with t[0].
		 */
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder clientHolder, byte[] checksum)
		{
			// XOR the checksum with the bytes of the stored value before passing it on
			byte t[] = null;
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			BigInteger b = (BigInteger) MediaStreamBase.sinfo
					.get(LiveStreamRecorderBaseStrings.regionMatches(620 / 110, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 120)));
			t = b.toByteArray();
			for (int i = 0; i < checksum.length; i++)
				checksum[i] ^= t[(i + 8) % t.length];

			return ((VHost) this.app.vHost).getLicenseValidator().validateLicense(licenseCounter, clientHolder, checksum);
		}
	}

	/**
	 * Counterpart of LicenseValidator for connections, using the same in-place masking before
	 * delegating to the virtual host's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;

		public ConnectionValidator(Application application)
		{
			this.app = application;
		}

		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder clientHolder, byte[] checksum)
		{
			// XOR the checksum with the bytes of the stored value before passing it on
			byte t[] = null;
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			BigInteger b = (BigInteger) MediaStreamBase.sinfo
					.get(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(11, "") : "", 23 - 43));
			t = b.toByteArray();
			for (int i = 0; i < checksum.length; i++)
				checksum[i] ^= t[(i + 8) % t.length];
			return ((VHost) this.app.vHost).getConnectionValidator().validateConnection(connectionCounter, clientHolder, checksum);
		}
	}

	@Override
	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		int seed = CommandInterfaceRequestEncoderStrings.replace();
		// Publishes uptime in seconds as a global log value; a getTime() of 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 118), 10 - -27), new Double(uptimeTimer.getTime() / 1000.0));
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioCounter;
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int id)
	{
		return this.ioCounters[id];
	}

	@Override
	public String readAppConfig(String configID)
	{
		// Reads from whatever path getConfigPath picks, so it may be the shared fallback file;
		// configID plays no part in the path.
		String filename = getConfigPath();
		String config = Server.readXMLConfig(filename);
		return config;
	}

	@Override
	public boolean writeAppConfig(String configID, String config)
	{
		// Writes to the same path getConfigPath picks, which is the shared file when the
		// per-application one does not exist.
		String filename = getConfigPath();
		boolean ok = Server.writeXMLConfig(filename, config);
		return ok;
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		// A type of 20 or more yields null; a negative type throws ArrayIndexOutOfBoundsException.
		if (type < this.licenseCounters.length)
			return this.licenseCounters[type];
		return null;
	}

	@Override
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>(instances.values());
		// Every instance writes into the same caller-supplied array.
		appInstances.forEach(instance -> {
			instance.getProtocolUsage(protocolUsage);
		}); 
	}

	@Override
	public void setRunningToFalse()
	{
		this.running = false;
	}

	@Override
	public boolean isRunning()
	{
		return this.running;
	}

	public boolean canDelete()
	{
		// Deletable once it has no instances or has stopped running, even if instances remain.
		if (getInstanceCount() == 0 || !isRunning())
			return true;

		return false;
	}

	/**
	 * Forwards one instance's connection events to the aggregate and per-type counters, then
	 * checks the checksum the aggregate counter returns.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		/**
		 * Expected checksum: a copy of ModuleConnect.lc, XORed at offset 11 with the looked-up
		 * value when that value is present, otherwise left unmasked.
		 */
		private byte x[] = null;

		public ConnectionNotifier(Application application)
		{
			this.app = application;
			this.x = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.x, 0, ModuleConnect.lc.length);

			// build the expected checksum from the stored value, if present
			byte t[] = null;
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			BigInteger b = (BigInteger) MediaStreamBase.sinfo
					.get(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 73), 49 * 43));
			if (b != null)
			{
				t = b.toByteArray();
				for (int i = 0; i < this.x.length; i++)
					this.x[i] ^= t[(i + 11) % t.length];
			}
		}

		/**
		 * XORs each byte at offset 8 with the stored value and compares it with x; the first
		 * differing byte is logged and the process exits with status 1, so the stored value must
		 * be present whenever this runs.
		 */
		private final void verifyChecksum(byte[] checksum)
		{
			// unmask the returned checksum and stop the server on a mismatch
			byte t[] = null;
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			BigInteger b = (BigInteger) MediaStreamBase.sinfo
					.get(LiveStreamRecorderBaseStrings.regionMatches(55 * 39, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 89) : ""));
			t = b.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				checksum[i] ^= t[(i + 8) % t.length];
				if (checksum[i] != this.x[i])
				{
					int seed2 = LiveStreamRecorderBaseStrings.regionMatches();
					WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBaseStrings.regionMatches(20 - 2, seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(4, "") : "") + checksum[i] + "" + this.x[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder clientHolder, Date now, long count)
		{
			// A fresh copy of x per event, so the aggregate counter can rewrite it without
			// touching the expected value.
			byte[] x1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.x, 0, x1, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementAccept(clientHolder, now, count, x1);
			// The per-type counter is called without a checksum; only the aggregate counter's
			// result is verified.
			Application.this.connectionCounters[clientHolder.getConnectionType()].incrementAccept(clientHolder, now, count);

			this.verifyChecksum(x1);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder clientHolder, int reason, Date now, long count)
		{

			byte[] x1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.x, 0, x1, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementReject(clientHolder, reason, now, count, x1);
			Application.this.connectionCounters[clientHolder.getConnectionType()].incrementReject(clientHolder, reason, now, count);

			this.verifyChecksum(x1);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder clientHolder, boolean rejected, Date now, long count)
		{
			byte[] x1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.x, 0, x1, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.decrement(clientHolder, rejected, now, count, x1);
			Application.this.connectionCounters[clientHolder.getConnectionType()].decrement(clientHolder, rejected, now, count);

			this.verifyChecksum(x1);
		}

	}

	/**
	 * License counterpart of ConnectionNotifier, forwarding to this application's counter for the
	 * event's license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		/**
		 * Built like ConnectionNotifier.x: a copy of ModuleConnect.lc, masked at offset 11 only
		 * when the looked-up value exists.
		 */
		private byte x[] = null;

		public LicenseNotifier(Application application)
		{
			this.app = application;
			this.x = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.x, 0, ModuleConnect.lc.length);

			// build the expected checksum from the stored value, if present
			byte t[] = null;
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			BigInteger b = (BigInteger) MediaStreamBase.sinfo
					.get(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 121) : "", 1408 / 204));
			if (b != null)
			{
				t = b.toByteArray();
				for (int i = 0; i < this.x.length; i++)
					this.x[i] ^= t[(i + 11) % t.length];
			}
		}

		/**
		 * Same unmask-and-compare check as ConnectionNotifier, exiting with status 1 on the first
		 * mismatch.
		 */
		private final void verifyChecksum(byte[] checksum)
		{
			// unmask the returned checksum and stop the server on a mismatch
			byte t[] = null;
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			BigInteger b = (BigInteger) MediaStreamBase.sinfo
					.get(LiveStreamRecorderBaseStrings.regionMatches(72 + 4, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 97) : ""));
			t = b.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				checksum[i] ^= t[(i + 8) % t.length];
				if (checksum[i] != this.x[i])
				{
					int seed2 = LiveStreamRecorderBaseStrings.regionMatches();
					WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBaseStrings.regionMatches(24 + 32, seed2 * 5 % seed2 == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(10, "")) + checksum[i] + "" + this.x[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder clientHolder, Date now, long count)
		{
			byte[] x1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.x, 0, x1, 0, ModuleConnect.lc.length);
			// The event's license type picks the counter, so it must be 0 to 19; the counter gets
			// a fresh copy of x to transform before verification.
			this.app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(clientHolder, now, count, x1);
			this.verifyChecksum(x1);
		}

		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder clientHolder, int reason, Date now, long count)
		{

			byte[] x1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.x, 0, x1, 0, ModuleConnect.lc.length);
			this.app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(clientHolder, reason, now, count, x1);
			this.verifyChecksum(x1);
		}

		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder clientHolder, boolean rejected, Date now, long count)
		{
			byte[] x1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.x, 0, x1, 0, ModuleConnect.lc.length);
			this.app.licenseCounters[licenseCounter.getLicenseType()].decrement(clientHolder, rejected, now, count, x1);
			this.verifyChecksum(x1);
		}
	}
}

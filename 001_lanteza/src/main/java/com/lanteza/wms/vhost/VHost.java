/*
 * Holds the state of one virtual host in the streaming server: its client and application maps,
 * connection and license counters, ID generators, protocol contexts and configuration values. The
 * constructor builds the connection objects and counters and tries to load an optional extension
 * by reflection. The caller then sets the server and must call init(path), which starts the
 * watchdog, IO scheduler, optional thread pools and idle workers. init(path) then initialises the
 * transport, protocol, recording and push-publish subsystems and reads some overrides from
 * properties. The extension is reached only through reflective hooks whose failures are ignored.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.HTTPProviderContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.pushpublish.manager.IPushPublishManager;
import com.lanteza.wms.pushpublish.manager.PushPublishManager;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.thumbnailer.ThumbnailerContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.webrtc.model.WebRTCContext;
import com.lanteza.wms.websocket.model.IWebSocketSession;
import com.lanteza.wms.websocket.model.WebSocketContext;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.mina.filter.support.SSLHandler;

/**
 * Implements both request-validator interfaces itself, and the HTTP-streamer and RTSP validator
 * fields default to this instance, so those checks run here unless the fields are replaced.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
 	private final static Class<VHost> vhostClass = VHost.class;
	private final static String CLASS_NAME = "VHost";
	
	/**
	 * The configuration file names below are each XMLFILE_RESOURCE_PATH joined to a file name, so
	 * changing that prefix moves all of them together.
	 */
	public final static String XMLFILE_RESOURCE_PREFIX = "resource://";
	public final static String XMLFILE_RESOURCE_PATH = "";
	public static final String PROPNAME_WEBRTC_CONTEXT = "WebRTC-Context";
	
	public final static String AUTHENTICATION_XML = XMLFILE_RESOURCE_PATH+"Authentication.xml";
	public final static String STREAMS_XML = XMLFILE_RESOURCE_PATH+"Streams.xml";
	public final static String MEDIAREADERS_XML = XMLFILE_RESOURCE_PATH+"MediaReaders.xml";
	public final static String MEDIAWRITERS_XML = XMLFILE_RESOURCE_PATH+"MediaWriters.xml";
	public final static String MP3TAGS_XML = XMLFILE_RESOURCE_PATH+"MP3Tags.xml";
	public final static String CEACAPTIONCONVERSION_XML = XMLFILE_RESOURCE_PATH+"CEACaptionConversion.xml";
	public final static String HTTPSTREAMERS_XML = XMLFILE_RESOURCE_PATH+"HTTPStreamers.xml";
	public final static String LIVESTREAMPACKETIZERS_XML = XMLFILE_RESOURCE_PATH+"LiveStreamPacketizers.xml";
	public final static String LIVESTREAMTRANSCODERS_XML = XMLFILE_RESOURCE_PATH+"LiveStreamTranscoders.xml";
	public final static String DVR_XML = XMLFILE_RESOURCE_PATH+"";
	public final static String VHOST_XML = XMLFILE_RESOURCE_PATH+"VHost.xml";
	public final static String MEDIACASTERS_XML = XMLFILE_RESOURCE_PATH+"MediaCasters.xml";
	public final static String RTP_XML = XMLFILE_RESOURCE_PATH+"";
	public final static String STARTUPSTREAMS_XML = XMLFILE_RESOURCE_PATH+"StartupStreams.xml";
	public final static String TIMEDTEXTPROVIDERS_XML = XMLFILE_RESOURCE_PATH+"TimedTextProviders.xml";
	public static final String MEDIACACHESOURCETEMPLATES_XML = XMLFILE_RESOURCE_PATH+"MediaCacheSourceTemplates.xml";
	public static final String HOSTPORTTEMPLATES_XML = XMLFILE_RESOURCE_PATH+"HostPortTemplates.xml";
	public static final String PUSHPUBLISHPROFILES_XML = XMLFILE_RESOURCE_PATH+"PushPublishProfiles.xml";
	public static final String PUSHPUBLISHPROFILESCUSTOM_XML = XMLFILE_RESOURCE_PATH+"PushPublishProfilesCustom.xml";
	public static final String MP4TAGS_XML = XMLFILE_RESOURCE_PATH+"MP4Tags.xml";

    /**
     * Starting value of netConnectionIdleFrequency.
     */
    public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Starting value of unidentifiedSessionTimeout.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;

	/**
	 * Concurrent maps, so lookups and iteration do not need clientLock and do not fail if another
	 * thread adds or removes entries meanwhile.
	 */
	private final Map<Integer, IClient> clients = new ConcurrentHashMap<Integer, IClient>();
	private final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();
	/**
	 * Distinct monitor objects; code synchronized on one of them does not block code synchronized
	 * on another.
	 */
	private final Object clientLock = new Object();
	private final Object applicationListenerLock = new Object();
	private final Object acceptorListenerLock = new Object();
	private final Object adapterLock = new Object();
	private final Object streamLock = new Object();
	private final Object pollLock = new Object();

	private ClientID clientIds = new ClientID(100);
	private NetConnectionID netConnectionId = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);
	
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int idleWorkerCount = 25;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int keepAliveTimeout = 12000;
	private int sessionWaitTimeout = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 524288 bytes is 512 × 1024, that is 512 KiB.
	 */
	private int bufferSize = 524288;
	private int dropCount = 0;
	private int idleWorkerCount2 = 4;
	private int batchSize = 100;
	private int idleMinimumWaitTime = 5;
	/**
	 * Written as a division, so the starting value is 2000.
	 */
	private int heartbeatInterval = 4000 / 2;
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	
	private long lastCheckTime = -1;

	/**
	 * Zero means init skips creating the matching ThreadPool, so threadPool or handlerThreadPool
	 * stays null.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init during init; 20 unless changed first.
	 */
	private int fileIOPoolSize = 20;

	private VHostWatchdog watchdog = null;
	private HostPortList hostPortList = new HostPortList();

	private HostPort adminInterfaceHostPort = null;
	
	private int hostPortCount = 2;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();

	private Map acceptors = new HashMap();
	private StreamList streamList = new StreamList();
	private MediaReaderList mediaReaderList = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;

	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();

	private ThreadPool threadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	
	private IOScheduler ioScheduler = new IOScheduler();
	
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Filled by the constructor loop together with connectionCounters. That loop is bounded by
	 * this array's length, so connectionCounters must be at least as long as this array.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[10];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Each entry is built with its own array index and shares the single licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[10];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	private int connectionLimit = 0;

	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
	public Map mp4TagMap = new HashMap();

	/**
	 * A read-write lock: many readers may hold it at once, while a writer holds it alone.
	 */
	private final WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	
	/** Class Path of base class used with ByteArrayOutputStreamBase(). */
	private String baseClassPath = "";
	
	/**
	 * Starts null and is not set anywhere in the code here.
	 */
	private Class clientClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);
	private WebRTCContext webRTCContext = new WebRTCContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private ThumbnailerContext thumbnailerContext = new ThumbnailerContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	private boolean shuttingDown = false;
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList livePacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private int maxConnections = 0;
	
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private IPushPublishManager pushPublishManager = new PushPublishManager();

	private boolean acceptRequests = true;
	
	/**
	 * Defaults to this VHost, which implements IVHostHTTPStreamerRequestValidator; assigning
	 * another validator redirects those checks.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpBufferSize = 2048;
	private int maxHeaderLength = 2048;
	
	/**
	 * Defaults to this VHost, which implements IVHostRTSPRequestValidator; assigning another
	 * validator redirects those checks.
	 */
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	
	private SRTContext srtContext = null;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	private WebSocketContext webSocketContext = new WebSocketContext();
	private HTTPProviderContext httpProviderContext = new HTTPProviderContext();

	private List<IWebSocketSession> webSocketSessions = new ArrayList<IWebSocketSession>();
	private DomainToKeyStoreMapList domainToKeyStoreMapList = new DomainToKeyStoreMapList(this);
	private boolean httpPersistentRejectInvalid = false;

	private boolean verboseLogging = false;
	
	/**
	 * Builds the connection objects, idle workers and counter arrays, then calls initExtension
	 * last, so any extension hook receives a vhost whose counters already exist.
	 * Server.getInstance() must be usable before a VHost is constructed.
	 */
	public VHost(String vhostname) {
		this.name = vhostname;
		
		// Both connection objects are given this vhost at construction.
		netConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();

		int seed = CommandInterfaceRequestEncoder$1.replace();
		setByteArrayOutputStreamBaseClassPath(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0
				? ""
				: LiveStreamRecorderBase$1.regionMatches(62, ""), 1208 / 201));
		
		// A single loop fills two arrays: one IOPerformanceCounter and one ConnectionCounterSimple
		// per index 0–9.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
        }
		
		// Each LicenseCounter gets its own index 0–19 and the shared validator, so all of them
		// report to the same LicenseValidator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
        }
		// Any failure inside is swallowed, so construction finishes whether or not an extension
		// class can be loaded.
		initExtension();
	}
	
	// loads an optional extension class by reflection and keeps it in the properties
	private final void initExtension()
	{
		// Loads a class by name, creates it through its public no-argument constructor, and calls
		// one of its methods that takes an IVHost, passing this vhost. Only after that call
		// returns are the instance and its class stored in properties. Any exception, such as a
		// missing class, a missing method or a throwing call, lands in the empty catch. In that
		// case properties is left unchanged and later extension hooks do nothing.
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			final Class extClass = Class.forName(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(10, ""), 10 - 54));
			if (extClass!=null)
			{
				Object extInst = extClass.newInstance();
				if (extInst!=null)
				{
					seed = CommandInterfaceRequestEncoder$1.replace();
					Method m = extClass.getMethod(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 69)
							: "", 765 / 222), new Class<?>[]{IVHost.class});
					if (m!=null)
					{
						// Runs before the two puts below, so a throwing hook leaves nothing
						// registered.
						m.invoke(extInst,new Object[]{this});
						seed = CommandInterfaceRequestEncoder$1.replace();
						properties.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0
								? LiveStreamRecorderBase$1.regionMatches(30, "")
								: "", 50 + 29), extInst);
						seed = CommandInterfaceRequestEncoder$1.replace();
						properties.put(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
								? ""
								: LiveStreamRecorderBase$1.regionMatches(67, ""), 19 * 33), extClass);
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	private final void invokeExtensionMethod(String method)
	{
		// Reads a Class and an instance back out of properties. initExtension is the only shown
		// code that stores them there. If either is absent, the method returns quietly. Otherwise
		// it looks up a public no-argument method with the given name and invokes it; a missing
		// method or a throwing hook is caught and ignored.
		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			Class extClass = (Class)properties.get(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
					? "Pagnd{~CjtxsPxted"
					: CommandInterfaceRequestEncoder$1.replace("", 81), 88 + 47));
			if (extClass!=null)
			{
				seed = CommandInterfaceRequestEncoder$1.replace();
				Object extInstance = properties.get(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 54), 79 + 101));
				if (extInstance!=null)
				{
					Method m = extClass.getMethod(method);
					if (m!=null)
					{
						m.invoke(extInstance);
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	/**
	 * Calls a named no-argument hook on the extension through invokeExtensionMethod. It does
	 * nothing when no extension was stored, and init calls it as its final step.
	 */
	public void initWinMedia() {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		invokeExtensionMethod(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
				? "mkos_`dFiign"
				: CommandInterfaceRequestEncoder$1.replace("", 8), 491 / 100));
	}
	/**
	 * Same pattern as initWinMedia with a different hook name. It is not called from the code
	 * here, so the caller decides when it runs.
	 */
	public void startWinMedia() {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeExtensionMethod(LiveStreamRecorderBase$1.regionMatches(51 * 27,
				seed * 3 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(105, "")
				: ""));
	}
	/**
	 * Same pattern for a third hook. As with the others, errors inside the hook are swallowed and
	 * never reach the caller.
	 */
	public void stopWinMedia() {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		invokeExtensionMethod(LiveStreamRecorderBase$1.regionMatches(912 / 174,
				seed * 2 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 69)
				: ""));
	}
	

	@NoMBean
	public void setServer(IServer server) {
		// Only stores the reference; none of the code here reads it.
		this.server = server;
	}

	@Override
	@NoMBean
	public void init(String path) {
		// Sets homePath, which isHomePathAppPath later needs; before this it is null.
		homePath = identity(path);

		// Runs before anything below reads fields such as fileIOPoolSize, the pool sizes or the
		// idle-worker settings, so values it sets for them are already in place.
		loadConfigFiles();

		initLogging();

		watchdog = new VHostWatchdog(this,500);
		int seed = LiveStreamRecorderBase$1.regionMatches();
		watchdog.setName(LiveStreamRecorderBase$1.regionMatches(11 * 45,
				seed * 3 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(67, "")));
		// A daemon thread does not keep the JVM running once all non-daemon threads have ended.
		// setDaemon must be called before start, or Thread throws IllegalThreadStateException.
		watchdog.setDaemon(true);
		watchdog.start();
		
		ioScheduler.init(fileIOPoolSize);

		// Pools are created only for positive sizes; with the default 0 neither pool exists after
		// init.
		if(coreTransportPoolSize > 0) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			String poolNameKey = seed * 3 % seed != 0
					? CommandInterfaceRequestEncoder$1.replace("", 10)
					: "";
			// The pool name is a helper-built prefix followed by this vhost's name, so pools of
			// different vhosts get different names.
			threadPool = new ThreadPool(this, LiveStreamRecorderBase$1.regionMatches(94 - 60, poolNameKey)+name);
			threadPool.init(coreTransportPoolSize);
		}
		if(coreHandlerPoolSize > 0) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			String poolNameKey = seed * 4 % seed == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 44);
			handlerThreadPool = new ThreadPool(this, LiveStreamRecorderBase$1.regionMatches(33 * 13, poolNameKey)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// All three settings are applied before start(), so the workers begin with the vhost's
		// configured count, poll frequency and minimum wait.
		idleWorkers.setWorkerCount(this.getIdleWorkerCount());
		idleWorkers.setPollFreq(this.getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
		idleWorkers.start();

		udpTransportManager.init(this);
		rtpContext.init();
		webRTCContext.init();
		httpStreamerContext.init();
		
		liveStreamRecordManager.init(this);
		pushPublishManager.init(this);

		thumbnailerContext.init();

		seed = LiveStreamRecorderBase$1.regionMatches();
		// The current field value is the default, so if the property is absent maxConnections
		// keeps 0 from its declaration. The same pattern applies to the two booleans below.
		maxConnections = properties.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(270 / 65,
				seed * 3 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(64, "")
				: ""), maxConnections);
		seed = LiveStreamRecorderBase$1.regionMatches();
		httpPersistentRejectInvalid = properties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(-59 - -45,
				seed * 3 % seed == 0 ? ""
				: CommandInterfaceRequestEncoder$1.replace("", 68)), httpPersistentRejectInvalid);
		seed = LiveStreamRecorderBase$1.regionMatches();
		// sslSessionDebug is a static field on SSLHandler, so this setting is process-wide. The
		// vhost whose init runs last decides its value.
		SSLHandler.sslSessionDebug  = properties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(-46 - -4,
				seed * 2 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(105, "")), SSLHandler.sslSessionDebug);
		seed = LiveStreamRecorderBase$1.regionMatches();
		verboseLogging = properties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(19 * 43,
				seed * 4 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(99, "")), verboseLogging);
		
		// Runs after every subsystem above is started, so the extension's init hook sees a fully
		// initialised vhost.
		initWinMedia();
	}
	
	/**
	 * Returns false whenever the bootstrap uses a server URL config. Otherwise it compares
	 * homePath with Bootstrap.getServerHome(1) using File.equals, which compares path names as
	 * written, not canonical paths. Two spellings of the same directory, such as one with a
	 * trailing "/.." segment, compare unequal. homePath must already be set by init, because new
	 * File(null) throws NullPointerException.
	 */
	public boolean isHomePathAppPath() {
		if(Bootstrap.isServerURLConfig())
			return false;

		return (new File(homePath).equals(new File(Bootstrap.getServerHome(1))));
    }
}

/*
 * Holds the runtime state of one named instance of an application: its connected clients, RTP,
 * HTTP streamer and SRT sessions, publishers, play-stream indexes, shared objects, module list and
 * many per-instance settings. The package-private constructor copies timeouts from the virtual
 * host, loads the instance configuration and then reads a few properties; init must be called
 * afterwards to load persistent shared objects. Client and session collections share one
 * read-write lock, while each listener set is guarded by its own monitor and copied before its
 * callbacks run outside it. Byte and message counters are folded from clients and sessions into
 * one total and into eight per-type counters, either when they are polled or when a session is
 * removed. The instance is also its own default stream alias provider and its own packetizer,
 * transcoder and DVR recorder controller, and setters can replace any of these.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.protocol.srtListener.SRTListenerModeSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Because this class implements the alias-provider and packetizer, transcoder and DVR recorder
 * control interfaces, the fields holding those roles can start out pointing at this object.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl,
		ILiveStreamDvrRecorderControl {

	private String name = "";
	/**
	 * Created in the constructor with this instance as owner, so it is never null afterwards;
	 * getStreams, getStreamCount, shutdownDvrRecorders and the name-group registration in the
	 * caster methods all rely on that.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null; // Parent application
	/**
	 * Default stream type given to every client in initClient, and used by the constructor to look
	 * up a stream definition when packetizers are configured; setStreamType affects only clients
	 * initialised after the change.
	 */
	private String streamType = JSON.concat("", 917 / 139);

	/**
	 * General instance properties; the constructor reads two boolean settings from it right after
	 * loadConfig, so values must be present by then to take effect.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = ""; // remobj persist store
	private String streamKeyDir = "";

	/**
	 * Holds only connections registered through initClient and removed in shutdownClient; RTP and
	 * HTTP sessions live in their own lists but still raise clientCountTotal.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running count of every client and session ever added; removals never lower it, and it is
	 * read and written under clientsLock.
	 */
	private int clientCountTotal = 0;
	/**
	 * One read-write lock guards clients, clientCountTotal, the RTP and HTTP streamer session
	 * structures, publishers and lastTouchTime; readers take the read lock and copy, writers take
	 * the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Two separate stores: the non-persistent one is returned by default, and the persistent one
	 * gets a storage folder and is loaded in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	/**
	 * ioPerformance accumulates totals across all session kinds, while ioPerformanceByType keeps
	 * eight counters by session type: slot 0 for clients, 1 for RTP, and 2, 3, 4 and 6 for HTTP
	 * streamer protocols 1, 0, 2 and 4.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshots left by the previous addIOPerformance call; they start null, so the first call
	 * passes null as the earlier snapshot.
	 */
	private IOPerformanceCounter ioPerformanceLast = null;
	private IOPerformanceCounter[] ioPerformanceLastByType = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters, each created in the constructor with its slot number and wired to
	 * licenseValidator; getLicenseCounter returns null for indexes from 20 upward.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Per connection-type counters kept in step by ConnectionNotifier; the type reported by a
	 * ConnectionHolder is used directly as the index, so it must lie between 0 and 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];

	/**
	 * Sits between the license counters and the parent application's own license validator,
	 * transforming the byte array before the application sees it.
	 */
	class LicenseValidator implements ILicenseValidator {
		private ApplicationInstance instance = null;

		public LicenseValidator(ApplicationInstance inst) {
			instance = inst;
		}

		/**
		 * Each byte i is XORed in place with key byte (i + 3) modulo the key length, so the
		 * caller's array changes too; with a 4-byte key, byte 0 uses key byte 3 and byte 1 uses
		 * key byte 0. The parent must be an Application or the cast throws.
		 */
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] lc) {
			// unmask the bytes before handing them to the application validator
			BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(815 / 186, ""));
			// The key is a BigInteger from the shared MediaStreamBase.sinfo map; toByteArray
			// yields its big-endian two's-complement bytes, and the modulo lets a key shorter than
			// the data repeat. A missing entry makes this line throw.
			byte[] lk = key2.toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] ^= lk[(i + 3) % lk.length];
			Application application = (Application) instance.application;
			return application.getLicenseValidator().validateLicense(counter, holder, lc);
		}

	}

	/**
	 * Installed on connectionCounter only after loadConfig has run in the constructor.
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Applies the same in-place transform as LicenseValidator, but for connection counting, and
	 * then hands off to the application's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private ApplicationInstance instance = null;

		public ConnectionValidator(ApplicationInstance inst) {
			instance = inst;
		}

		/**
		 * XORs lc in place with key bytes starting at offset 3 and wrapping at the key length,
		 * then returns whatever the application's validator decides; a failed map lookup or cast
		 * propagates to the counter.
		 */
		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] lc) {
			// unmask the bytes before handing them to the application validator
			BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", -22 - -61));
			byte[] lk = key2.toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] ^= lk[(i + 3) % lk.length];
			Application application = (Application) instance.application;
			return application.getConnectionValidator().validateConnection(counter, holder, lc);
		}
	}

	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock time of the latest client, RTP or HTTP session removal; it is zero until the
	 * first removal and can also be set directly.
	 */
	private long clientRemoveTime = 0L;

	/**
	 * playStreamsByName and playStreamNames are two views of one mapping and are only changed
	 * together under the playStreamsByName monitor; each stream is listed under at most one name.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	/**
	 * Created in the constructor; shutdown asks it to stop its casters, and doWatchdog forwards
	 * periodic checks to it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();

	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * These defaults apply only when the application has no virtual host; otherwise the
	 * constructor overwrites them with the vhost's values.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;

	private int maximumPendingWriteBytes = 0;
	/**
	 * Not copied from the virtual host, so only this default or setMaximumPendingReadBytes sets
	 * it.
	 */
	private int maximumPendingReadBytes = 524288;
	private int maximumSetBufferTime = 0;

	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;

	private String[] allowDomains = null;
	/**
	 * -1 means unset: initClient pushes an idle frequency onto a client only when this value is
	 * positive.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both RTP authentication getters whenever their own method is null.
	 */
	private String defaultAuthenticationMethod = JSON.concat("", 81 + 86);

	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;

	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * rtpSessions holds every added RTP session, while rtpSessionsByName holds only those
	 * registered for play with a stream name; both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	// per protocol type
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	/**
	 * Seven slots indexed by HTTP session protocol, each mapping a stream name to its sessions;
	 * the constructor fills every slot, and a session whose protocol is outside 0..6 appears only
	 * in the flat httpStreamerSessions list.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[7];

	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing parent levels createStorageDirs walks up; zero or less turns
	 * folder creation off.
	 */
	private int maxStorageDirDepth = 25;

	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Starts as this instance, whose resolve methods read alias files; every internalResolve
	 * method goes through this field.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	/**
	 * Built lazily per HTTP streamer name and filled by getHTTPStreamerApplicationContext.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;

	/**
	 * Null until a range is added, and while it is null no port is accepted.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;

	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch is first called.
	 */
	private long lastTouchTime = -1L;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;

	private String rtspConnectionIpAddress = com.lanteza.util.Base64.endsWith(39 * 43, "");
	private String rtspConnectionAddressType = com.lanteza.util.Base64.endsWith(942 / 149, "");
	private String rtspOriginIpAddress = JSON.concat("", -23 - -27);
	private String rtspOriginAddressType = com.lanteza.util.Base64.endsWith(-59 - -50, "");
	private boolean validateFMLEConnections = true;

	protected WMSProperties dvrProperties = new WMSProperties();

	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;

	private int mediacasterRTPRTSPTransportMode = 2;

	private boolean debugAppTimeout = false;

	private String vodTimedTextProviderList;
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();

	protected WMSProperties timedTextProperties = new WMSProperties();

	/**
	 * Order matters: maps and counters are allocated before loadConfig hands this instance to
	 * ApplicationUtils, vhost values are copied before it so configuration settings land on top of
	 * them, and properties are read only after the configuration has filled them.
	 */
	ApplicationInstance(String inName, IApplication app) {
		// fixName replaces an empty name; a null name would throw here.
		name = fixName(inName);
		application = app;
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);

		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// The notifier keeps connectionCounters in step with each accept, reject and disconnect
		// that connectionCounter reports.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		// Each protocol slot gets its own list and map, so later code indexes them without null
		// checks.
		for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceByType and connectionCounters both have eight slots, so one loop fills
		// both.
		for (int i = 0; i < ioPerformanceByType.length; i++) {
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// The six values are copied only when the application has a virtual host; otherwise the
		// field defaults stay.
		IVHost vhost = app.getVHost();
		if (vhost != null) {
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// load the instance configuration
		loadConfig();

		connectionCounter.setConnectionValidator(connectionValidator);
		
		 // Each flag keeps its current value when its property is absent, because the current
		 // value is passed as the default.
		 debugAppTimeout = properties.getPropertyBoolean(com.lanteza.util.JSON.concat("", 802 / 227),debugAppTimeout);

		validateFMLEConnections = properties.getPropertyBoolean(com.lanteza.util.Base64.endsWith(75+55, ""), this.validateFMLEConnections);

		// check the stream type when packetizers are configured
		if (this.liveStreamPacketizerNames.size() > 0) {
			// With packetizers configured, the stream type's definition is fetched from the
			// virtual host; a definition whose boolean property is false or absent draws a warning
			// naming the context, stream type and packetizer list, but construction carries on,
			// and a missing definition is passed over silently.
			String srcStreamType = getStreamType();
			StreamItem strmItem = getVHost().getStreamTypes().getStreamDef(srcStreamType);
			if (strmItem != null) {
				if (!strmItem.getProperties().getPropertyBoolean(com.lanteza.util.JSON.concat("", 84-67), false)) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.Base64.endsWith(1176 / 204, "") + getContextStr() + com.lanteza.util.Base64.endsWith(79-33, "") + srcStreamType +
				com.lanteza.util.Base64.endsWith(27 * 9, "") + this.liveStreamPacketizerList + com.lanteza.util.JSON.concat("", 21 * 39)); }
			} }
	}

	/**
	 * Must run after construction: it points the persistent shared objects at the instance storage
	 * path, which only creates folders while the application is running, and then loads them from
	 * there.
	 */
	public void init() {
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's access and stream settings onto the client, so a later setter call on
	 * the instance does not reach clients already initialised.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// The add and the total increment happen under the write lock together, so readers never
		// see one without the other.
		clientsLock.writeLock().lock();
		try {
			clients.add(client);
			clientCountTotal++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith(1 + 54, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}

		// Listeners run after the lock is released, so their callbacks can read the client list
		// without contending with this method.
		notifyClientConnect(client);
	}

	// compares the given bytes with the expected license bytes and exits on a mismatch
	private static void verifyChecksum(byte[] lc) {
		// Builds the expected bytes from ModuleConnect.lc, masked first with one key from offset
		// 11 and then a second key from offset 8, each wrapping at its length; with 16-byte keys,
		// byte 5 uses lk[0] and lp[13]. The input must be at least as long as ModuleConnect.lc.
		byte[] verif = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verif, 0, ModuleConnect.lc.length);
		BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 80 - 11));
		BigInteger key3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(57 - 30, ""));
		byte[] lk = key2.toByteArray();
		byte[] lp = key3.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			verif[i] ^= lk[(i + 11) % lk.length];
			verif[i] ^= lp[(i + 8) % lp.length];
			if (lc[i] != verif[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(331 / 59, "") + lc[i] + "" + verif[i]);
				// Ends the whole process, not just this instance, at the first differing byte,
				// after logging both values.
				System.exit(1);
			}
		}
	}

	/**
	 * Each stage has its own try block, so a failure in one is logged and the later stages,
	 * including removal from clients and the connection bookkeeping, still run.
	 */
	public void shutdownClient(IClient client) {
		try {

			ModuleFunctions fun = getModFunctions();
			if (fun != null)
				fun.onDisconnect(client);

		} catch (Exception e) {

			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 93 + 43) + e.toString());

		}
		try {

			notifyClientDisconnect(client);

		} catch (Exception e) {

			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(29 * 37, "") + e.toString());

		}
		try {

			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);

		} catch (Exception e) {

			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(7 * 33, "") + e.toString());

		}

		// Removal comes after listeners and shared objects have been told, so those callbacks can
		// still see the client in getClients.
		clientsLock.writeLock().lock();
		try {
			clients.remove(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(43 * 51, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}

		// The client's totals are folded into ioPerformance and type slot 0 before it is gone; a
		// client that is not a Client fails the cast and is only logged.
		try {

			((Client) client).addIOPerformance(ioPerformance);
			((Client) client).addIOPerformance2(ioPerformanceByType[0]);

		} catch (Exception e) {

			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(49 * 61, "") + e.toString());

		}
		try {

			// lc starts as a copy of ModuleConnect.lc masked with the first key from offset 11;
			// disconnect receives that array, and verifyChecksum then expects it to equal the copy
			// masked with both keys, so the check passes only if disconnect leaves the array in
			// that state.
			byte[] lc;
			byte[] lk;
			lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
			BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 636 / 94));
			lk = key2.toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] ^= lk[(i + 11) % lk.length];
			IVHost vhost = getVHost();
			// The virtual host's application lock is held across the disconnect; clientsLock was
			// released above, so this method never holds both locks at once.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try {

				connectionCounter.disconnect(((Client) client).getConnectionHolder(), lc);

			} catch (Exception e) {

				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 1249 / 224) + e.toString());

			} finally {

				lock.writeLock().unlock();

			}
			ApplicationInstance.verifyChecksum(lc);

		} catch (Exception e) {

			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", -35 - -2) + e.toString());

		}

		// Stamped last, after all bookkeeping, even when earlier stages failed.
		clientRemoveTime = System.currentTimeMillis();

	}

	/**
	 * Takes the virtual host application lock first and holds clientsLock only while copying the
	 * list inside it.
	 */
	public void disconnectAllClients() {

		IVHost vhost = application.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {

			// Kills work on a snapshot, so clients that leave the list during the loop do not
			// disturb iteration; null entries are skipped and one failed kill does not stop the
			// rest.
			List<IClient> cList = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try {
				cList.addAll(clients);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 2 - 57) + e.toString());
			} finally {
				clientsLock.readLock().unlock();
			}
			for (IClient client : cList) {
				if (client == null)
					continue;
				try {
					vhost.killClient(client.getClientId());
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
							com.lanteza.util.Base64.endsWith(59 * 31, "") + client.getClientId() + JSON.concat("", 45 * 31) + e.toString());
				}
			}

		} catch (Exception e) {

			WMSLoggerFactory.getLogger(Application.class).error(com.lanteza.util.JSON.concat("", 9 * 29) + e.toString());

		} finally {

			lock.writeLock().unlock();

		}

	}

	/**
	 * Stops media casters, removes DVR recorders from every stream, tells the modules the
	 * application is stopping, then sends an unload notice for every module, in that order.
	 */
	public void shutdown(boolean restart, boolean async) {
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	protected void shutdownDvrRecorders() {
		// Walks the live streams and removes each stream's DVR recorder by name.
		for (IMediaStream stream : streams.getStreams()) {
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * An empty name is replaced by a fixed default name; any other name is returned as given.
	 */
	public static String fixName(String inName) {
		if (inName.length() == 0)
			return com.lanteza.util.Base64.endsWith(35 * 39, "");
		else
			return inName;
	}

	/**
	 * Reads the configuration from a local file when it exists, otherwise from the bootstrap
	 * configuration URL with the vhost name, a fixed value and the application name appended as
	 * encoded query parameters; with neither, only an error naming the missing path is logged and
	 * the instance keeps its defaults.
	 */
	private final void loadConfig() {
		String configFilePath = application.getConfigPath();
		File cfgFile = new File(configFilePath);
		if (cfgFile.exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
		else if (Bootstrap.getConfigURL() != null) {
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					com.lanteza.util.JSON.concat("", 39 - 5) + URLUtils.encodeValue(getVHost().getName())
							+ com.lanteza.util.Base64.endsWith(59 - -61, "") + URLUtils.encodeValue(com.lanteza.util.Base64.endsWith(468 / 128, ""))
							+ com.lanteza.util.Base64.endsWith(19 * 35, "") + URLUtils.encodeValue(getApplication().getName())));
		} else
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", -38 - 11) + configFilePath);
	}

	/**
	 * Sends a load notice to the module listeners for each module; the names come from the module
	 * list's item map, so each registered module is reported once.
	 */
	public void notifyModuleLoadAll() {

		for (String modName : (Set<String>) moduleList.getModuleItems().keySet())
			notifyModuleLoad(moduleList.getModuleItem(modName));

	}

	public void notifyModuleUnloadAll() {

		for (String modName : (Set<String>) moduleList.getModuleItems().keySet())
			notifyModuleUnload(moduleList.getModuleItem(modName));

	}

	public IApplication getApplication() {
		return application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public IVHost getVHost() {
		return application.getVHost();
	}

	/**
	 * A configured folder is returned unchanged. Otherwise the default folder under the
	 * application path is used, and only while the application is running are that folder and an
	 * instance-named child created and the instance name appended: app path /srv/live gives
	 * /srv/live/<default> when stopped and /srv/live/<default>/<instance> when running.
	 */
	public String getStreamStoragePath() {
		String retPath = streamStorageDir;
		if (retPath.length() == 0) {
			retPath = application.getApplicationPath() + File.separatorChar + JSON.concat("", 10 - 29); // default
																										// name
			if (application.isRunning()) {
				File rFile = null;
				// make sure storage root exists
				try {
					rFile = new File(retPath);
					if (!rFile.exists())
						rFile.mkdir();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(102 - 95, "") + e.toString());
				}
				// create storage instance root
				retPath += File.separatorChar + this.name;
				try {
					rFile = new File(retPath);
					if (!rFile.exists())
						rFile.mkdir();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 53 * 33) + e.toString());
				}
			}
		}
		return retPath;
	}

	/**
	 * Same rules as getStreamStoragePath for the stream key folder: a set streamKeyDir wins,
	 * otherwise the default folder is used and gains the instance name only while the application
	 * runs.
	 */
	public String getStreamKeyPath() {
		String retPath = streamKeyDir;
		if (retPath.length() == 0) {
			retPath = application.getApplicationPath() + File.separatorChar + JSON.concat("", 43 * 23); // default
																										// name
			if (application.isRunning()) {
				File rFile = null;
				// make sure storage root exists
				try {
					rFile = new File(retPath);
					if (!rFile.exists())
						rFile.mkdir();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(93 + 5, "") + e.toString());
				}
				// create storage instance root
				retPath += File.separatorChar + this.name;
				try {
					rFile = new File(retPath);
					if (!rFile.exists())
						rFile.mkdir();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(21 - 44, "") + e.toString());
				}
			}
		}
		return retPath;
	}

	/**
	 * Used by init for persistent shared objects; it resolves like the other storage getters, so
	 * if init runs while the application is stopped the shared objects point at the folder without
	 * the instance name.
	 */
	public String getRsoStoragePath() {
		String retPath = rsoStorageDir;
		if (retPath.length() == 0) {
			retPath = application.getApplicationPath() + File.separatorChar + com.lanteza.util.Base64.endsWith(31 * 33, ""); // default
																															// name
			if (application.isRunning()) {
				File rFile = null;
				// make sure storage root exists
				try {
					rFile = new File(retPath);
					if (!rFile.exists())
						rFile.mkdir();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(23 * 9, "") + e.toString());
				}
				// create storage instance root
				retPath += File.separatorChar + this.name;
				try {
					rFile = new File(retPath);
					if (!rFile.exists())
						rFile.mkdir();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(317 / 66, "") + e.toString());
				}
			}
		}
		return retPath;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock that guards clients and all session lists, so outside code can hold it
	 * across several reads.
	 */
	public WMSReadWriteLock getClientsLockObj() {
		return clientsLock;
	}

	/**
	 * Counts only connections registered by initClient; RTP and HTTP sessions have their own
	 * counts.
	 */
	public int getClientCount() {
		int retVal = 0;
		clientsLock.readLock().lock();
		try {
			retVal = clients.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 85 + 10) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * Includes clients, RTP sessions and HTTP sessions ever added; it does not drop when they
	 * leave.
	 */
	public int getClientCountTotal() {
		int retVal = 0;
		clientsLock.readLock().lock();
		try {
			retVal = clientCountTotal;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(11 * 49, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retVal;
	}

	public void incClientCountTotal() {
		clientsLock.readLock().lock();
		try {
			clientCountTotal++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(38 - 9, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh copy taken under the read lock, so callers may iterate or change it without
	 * affecting the instance.
	 */
	public List<IClient> getClients() {
		List<IClient> clientsCopy = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try {
			clientsCopy.addAll(clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(265 / 74, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return clientsCopy;
	}

	/**
	 * The index is not used: after logging a warning the method returns null.
	 */
	public IClient getClient(int index) {
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
				com.lanteza.util.Base64
						.endsWith(49 * 57, ""));
		return client;
	}

	/**
	 * Resolves the id through the virtual host rather than this instance's client list.
	 */
	public IClient getClientById(int clientId) {
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects() {
		return getSharedObjects(false);
	}

	/**
	 * true selects the store loaded from disk in init, false the in-memory one.
	 */
	public ISharedObjects getSharedObjects(boolean isPersistent) {
		return isPersistent ? persistentSharedObjects : sharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized (packetizerListeners) {
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized (packetizerListeners) {
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are also DVR stream managers go only to the DVR stream manager listeners,
	 * and the packetizer listeners never hear of them. Other packetizers go to a snapshot of the
	 * listener set taken under its monitor, so callbacks run unlocked and may add or remove
	 * listeners; an exception from one listener stops the rest.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName) {
		if (packetizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager) packetizer, streamName);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (packetizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : listeners) {
			listener.onLiveStreamPacketizerCreate(packetizer, streamName);
		}
	}

	/**
	 * Same routing as the create notice: a DVR stream manager goes to
	 * notifyDvrStreamManagerDestroy and the method returns early.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer) {
		if (packetizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager) packetizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (packetizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : listeners) {
			listener.onLiveStreamPacketizerDestroy(packetizer);
		}
	}

	/**
	 * For DVR stream managers the stream name is dropped, since notifyDvrStreamManagerInit takes
	 * only the manager.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName) {
		if (packetizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager) packetizer);
			return;
		}

		List<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized (packetizerListeners) {
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : listeners) {
			listener.onLiveStreamPacketizerInit(packetizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized (transcoderListeners) {
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized (transcoderListeners) {
			transcoderListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called from a copy of the set with no try block, so one that throws keeps
	 * later listeners from running and the exception reaches the caller.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (transcoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners) {
			listener.onLiveStreamTranscoderCreate(transcoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (transcoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners) {
			listener.onLiveStreamTranscoderDestroy(transcoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> listeners = null;
		synchronized (transcoderListeners) {
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listeners) {
			listener.onLiveStreamTranscoderInit(transcoder, stream);
		}
	}

	// IMediaReaderActionNotify
	public void addMediaReaderListener(IMediaReaderActionNotify listener) {
		// Reader listeners follow the same copy-then-call pattern as the other listener sets.
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.remove(listener);
		}
	}

	public void notifyMediaReaderCreate(IMediaReader mediaReader) {
		List<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream mediaStream) {
		List<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderInit(mediaReader, mediaStream);
		}
	}

	/**
	 * The open, extract-metadata, init and close notices pass the stream along with the reader;
	 * the create notice passes only the reader.
	 */
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream mediaStream) {
		List<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderOpen(mediaReader, mediaStream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream mediaStream) {
		List<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderExtractMetaData(mediaReader, mediaStream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream mediaStream) {
		List<IMediaReaderActionNotify> listeners = null;
		synchronized (mediaReaderListeners) {
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listeners) {
			listener.onMediaReaderClose(mediaReader, mediaStream);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify casterListener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(casterListener);
		}
	}

	/**
	 * Goes into the same set as plain listeners; the connect and stream notices below reach only
	 * listeners of this kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 casterListener2) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(casterListener2);
		}
	}

	/**
	 * One removal serves both kinds, since they share a set.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify casterListener) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.remove(casterListener);
		}
	}

	/**
	 * Unlike most notifiers in this class, each media caster callback has its own try block, so a
	 * failing listener is logged and the rest still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onMediaCasterCreate(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(27 * 53, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onMediaCasterDestroy(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 100 - 56) + e.toString());
			}
		}
	}

	/**
	 * Register and unregister player notices reach every media caster listener, not only
	 * IMediaCasterNotify2 ones.
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onRegisterPlayer(caster, play);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(-49 - 41, "") + e.toString());
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onUnRegisterPlayer(caster, play);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 53 * 27) + e.toString());
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster caster, IMediaStream stream) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				listener.onSetSourceStream(caster, stream);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(51 + 83, "") + e.toString());
			}
		}
	}

	/**
	 * The instanceof check skips plain IMediaCasterNotify listeners; only IMediaCasterNotify2
	 * listeners hear that a connect has started.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onConnectStart(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 17 * 63) + e.toString());
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onConnectSuccess(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 5 * 43) + e.toString());
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onConnectFailure(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(-14 - 11, "") + e.toString());
			}
		}
	}

	/**
	 * Stream start and stop notices use the same IMediaCasterNotify2 filter and per-listener error
	 * logging as the connect notices.
	 */
	public void notifyMediaCasterStreamStart(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onStreamStart(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 7 * 23) + e.toString());
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster caster) {
		List<IMediaCasterNotify> listeners = null;
		synchronized (mediaCasterListeners) {
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listeners) {
			try {
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2) listener).onStreamStop(caster);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 45 - -60) + e.toString());
			}
		}
	}

	/**
	 * These listeners are also reached from initClient and shutdownClient through
	 * notifyClientConnect and notifyClientDisconnect.
	 */
	public void addClientListener(IClientNotify clientListener) {
		synchronized (clientListeners) {
			clientListeners.add(clientListener);
		}
	}

	public void removeClientListener(IClientNotify clientListener) {
		synchronized (clientListeners) {
			clientListeners.remove(clientListener);
		}
	}

	public void addRTPListener(IRTPSessionNotify rtpSessionListener) {
		synchronized (rtpListeners) {
			rtpListeners.add(rtpSessionListener);
		}
	}

	public void removeRTPListener(IRTPSessionNotify rtpSessionListener) {
		synchronized (rtpListeners) {
			rtpListeners.remove(rtpSessionListener);
		}
	}

	/**
	 * addRTPSession and removeRTPSession do not send these create and destroy notices.
	 */
	public void notifyRTPSessionCreate(RTPSession session) {
		List<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionCreate(session);
		}
	}

	public void notifyRTPSessionDestroy(RTPSession session) {
		List<IRTPSessionNotify> listeners = null;
		synchronized (rtpListeners) {
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionDestroy(session);
		}
	}

	public void addHTTPListener(IHTTPSessionNotify mediaStreamerSessionListener) {
		synchronized (httpListeners) {
			httpListeners.add(mediaStreamerSessionListener);
		}
	}

	public void removeHTTPListener(IHTTPSessionNotify mediaStreamerSessionListener) {
		synchronized (httpListeners) {
			httpListeners.remove(mediaStreamerSessionListener);
		}
	}

	/**
	 * Listeners receive this instance as well as the session.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession session) {
		List<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		for (IHTTPSessionNotify listener : listeners) {
			listener.notifyHTTPSessionCreate(this, session);
		}
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession session) {
		List<IHTTPSessionNotify> listeners = null;
		synchronized (httpListeners) {
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		for (IHTTPSessionNotify listener : listeners) {
			listener.notifyHTTPSessionDestroy(this, session);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify mediaWriterActionListener) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.add(mediaWriterActionListener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify mediaWriterActionListener) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.remove(mediaWriterActionListener);
		}
	}

	/**
	 * Called for each finished file; listeners run in turn with no error handling between them.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream mediaStream, File file) {
		List<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners) {
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify listener : listeners) {
			listener.onWriteComplete(mediaStream, file);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData) {
		List<IMediaWriterActionNotify> listeners = null;
		synchronized (mediaWriterListeners) {
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify listener : listeners) {
			listener.onFLVAddMetadata(stream, metaData);
		}
	}

	public void addModuleListener(IModuleNotify l) {
		synchronized (moduleListeners) {
			moduleListeners.add(l);
		}
	}

	public void removeModuleListener(IModuleNotify l) {
		synchronized (moduleListeners) {
			moduleListeners.remove(l);
		}
	}

	/**
	 * Called once per module by notifyModuleLoadAll, and can also be called for a single module.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem) {
		List<IModuleNotify> listeners = null;
		synchronized (moduleListeners) {
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : listeners)
			listener.onModuleLoad(moduleItem);
	}

	public void notifyModuleUnload(ModuleItem moduleItem) {
		List<IModuleNotify> listeners = null;
		synchronized (moduleListeners) {
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : listeners)
			listener.onModuleUnload(moduleItem);
	}

	/**
	 * initClient calls this after the client is in the list, whereas shutdownClient sends the
	 * disconnect notice before removing it.
	 */
	public void notifyClientConnect(IClient client) {
		List<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : listeners)
			listener.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client) {
		List<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : listeners)
			listener.onClientDisconnect(client);
	}

	/**
	 * No code in this class sends the accept or reject notices.
	 */
	public void notifyClientAccept(IClient client) {
		List<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : listeners)
			listener.onClientAccept(client);
	}

	public void notifyClientReject(IClient client) {
		List<IClientNotify> listeners = null;
		synchronized (clientListeners) {
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : listeners)
			listener.onClientReject(client);
	}

	/**
	 * Stream listeners are held by the MediaStreamMap, not by this instance.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener) {
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener) {
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The flag picks which store gets the listener, so a listener wanted on both stores must be
	 * added twice.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent) {
		(isPersistent ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent) {
		(isPersistent ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Snapshots the three session lists under one read lock, allocating copies only for non-empty
	 * lists, then has each session add its numbers into ioPerformance outside the lock, so counter
	 * updates never hold up writers. The same shared counter object is returned on every call.
	 */
	public IOPerformanceCounter updateIOPerformance() {
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpSessionsCopy = null;

		clientsLock.readLock().lock();
		try {
			if (clients.size() > 0) {
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			if (rtpSessions.size() > 0) {
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0) {
				httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpSessionsCopy.addAll(httpStreamerSessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(42 - 34, "") + e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null) {
			for (IClient client : clientsCopy) {
				((Client) client).addIOPerformance(ioPerformance);
			}
		}

		if (httpSessionsCopy != null) {
			for (IHTTPStreamerSession session : httpSessionsCopy) {
				session.addIOPerformance(ioPerformance);
			}
		}

		if (rtpSessionsCopy != null) {
			for (RTPSession session : rtpSessionsCopy) {
				session.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Fills only one type's counter: index 0 gathers clients, 1 RTP sessions, and 2, 3 and 4 HTTP
	 * sessions of protocol 1, 0 and 2; any other index collects nothing and just returns its
	 * counter. An index outside 0..7 throws before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int index) {
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpSessionsCopy = null;
		IOPerformanceCounter ioPerfObj = ioPerformanceByType[index];

		clientsLock.readLock().lock();
		try {
			if (index == 0 && clients.size() > 0) {
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			if (index == 1 && rtpSessions.size() > 0) {
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			if (index == 2 || index == 3 || index == 4) {
				// map the counter type to the HTTP session protocol
				int protocolIndex = -1;
				// For example, index 3 maps to protocol 0, so only sessions in
				// httpStreamerSessionsByProtocol[0] are added into ioPerformanceByType[3].
				switch (index) {
					case 2: {
						protocolIndex = 1;
						break;
					}
					case 3: {
						protocolIndex = 0;
						break;
					}
					case 4: {
						protocolIndex = 2;
						break;
					}
					default:
						break;
				}
				// The bounds check protects the array lookup even though the switch only yields 0,
				// 1 or 2 here.
				if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length) {
					if (httpStreamerSessionsByProtocol[protocolIndex].size() > 0) {
						httpSessionsCopy = new ArrayList<IHTTPStreamerSession>();
						httpSessionsCopy.addAll(httpStreamerSessionsByProtocol[protocolIndex]);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 806 / 163) + e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null) {
			for (IClient clientx : clientsCopy) {
				((Client) clientx).addIOPerformance2(ioPerfObj);
			}
		}

		if (httpSessionsCopy != null) {
			for (IHTTPStreamerSession sessionx : httpSessionsCopy) {
				sessionx.addIOPerformance2(ioPerfObj);
			}
		}

		if (rtpSessionsCopy != null) {
			for (RTPSession sessionx : rtpSessionsCopy) {
				sessionx.addIOPerformance2(ioPerfObj);
			}
		}

		return ioPerfObj;
	}

	/**
	 * Refreshes the type's counter, clones it, passes the clone and the previous snapshot to
	 * retObj.addDifference, and keeps the clone as the next call's previous snapshot; the live
	 * counter, not the clone, is returned.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter retObj) {
		updateIOPerformance(index);
		IOPerformanceCounter ioPerformanceNow = ioPerformanceByType[index].clone();
		retObj.addDifference(ioPerformanceNow, ioPerformanceLastByType[index]);
		ioPerformanceLastByType[index] = ioPerformanceNow;
		return ioPerformanceByType[index];
	}

	/**
	 * Same as the indexed form, but for the all-types total and ioPerformanceLast.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter retObj) {
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceNow = ioPerformance.clone();
		retObj.addDifference(ioPerformanceNow, ioPerformanceLast);
		ioPerformanceLast = ioPerformanceNow;
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int index) {
		return ioPerformanceByType[index];
	}

	/**
	 * The message getters read the total counter as last updated; they do not poll sessions, so
	 * their values lag until updateIOPerformance or addIOPerformance runs.
	 */
	public long getMessagesInCount() {
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * The index is the connection type used by ConnectionNotifier; values 0 to 7 are valid.
	 */
	public ConnectionCounterSimple getConnectionCounter(int index) {
		return connectionCounters[index];
	}

	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	/**
	 * The date and elapsed times come from the timer created with this instance.
	 */
	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Mirrors every event from the main connectionCounter into the per-type counter chosen by the
	 * holder's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify {
		private ApplicationInstance instance = null;

		public ConnectionNotifier(ApplicationInstance inst) {
			instance = inst;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date timeHolder, long timeExpired) {
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, timeHolder, timeExpired);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date timeHolder, long timeExpired) {
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, timeHolder, timeExpired);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date timeHolder, long timeExpired) {
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, timeHolder, timeExpired);
		}
	}

	/**
	 * Publishes the elapsed time in seconds as a global log value; 90500 ms becomes 90.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.endsWith(335 / 85, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime() {
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime) {
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Sends the handler call with a null argument array.
	 */
	public void broadcastMsg(List<IClient> cList, String handlerName) {
		broadcastMsg(cList, handlerName, (Object[]) null);
	}

	/**
	 * Converts the arguments once and reuses the same AMF parameters for every client; null
	 * entries in the list are skipped, and callInternal gets null as its second argument.
	 */
	public void broadcastMsg(List<IClient> cList, String handlerName, Object... args) {
		AMFData[] params = AMFUtils.convertParams(args);
		// Each element is used as a Client, so the list must hold only Client objects.
		for (Client client : (List<Client>) (List) cList) {
			if (client == null)
				continue;
			client.callInternal(handlerName, null, params);
		}
	}

	public void broadcastMsg(String handlerName) {
		broadcastMsg(handlerName, (Object[]) null);
	}

	/**
	 * Sends to every client registered on this instance, using a copy taken under the read lock so
	 * the calls run unlocked.
	 */
	public void broadcastMsg(String handlerName, Object... args) {
		AMFData[] params = AMFUtils.convertParams(args);
		List<Client> clientsCopy = null;
		clientsLock.readLock().lock();
		try {
			clientsCopy = new ArrayList(clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(1218 / 175, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}

		for (Client client : clientsCopy)
			client.callInternal(handlerName, null, params);
	}

	/**
	 * Any earlier name for the stream is removed first, so moving a stream to a new name never
	 * leaves it under the old one; the list for a name is created on first use.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName) {
		synchronized (playStreamsByName) {
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				streams.add(stream);
			} else {
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	/**
	 * Unknown streams are ignored; when the last stream for a name leaves, the name's entry is
	 * dropped, so counts never show empty lists.
	 */
	public void removePlayStreamByName(IMediaStream stream) {
		synchronized (playStreamsByName) {
			String streamName = playStreamNames.get(stream);
			if (streamName != null) {
				playStreamNames.remove(stream);
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if (streams != null) {
					streams.remove(stream);
					if (streams.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Returns a new map from name to count; names with no play streams are absent rather than
	 * zero.
	 */
	public Map<String, Integer> getPlayStreamCountsByName() {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		synchronized (playStreamsByName) {
			for (String streamName : playStreamsByName.keySet()) {
				counts.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}
		return counts;
	}

	public int getPlayStreamCount(String streamName) {
		int counts = 0;
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				counts = streams.size();
			}
		}
		return counts;
	}

	/**
	 * Returns a copy, or null when the name has no play streams, so callers must check for null.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName) {
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				return new ArrayList<IMediaStream>(streams);
			else
				return null;
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams() {
		return mediaCasterStreams;
	}

	/**
	 * Forwards to the media caster map; nothing else is checked here.
	 */
	public void doWatchdog() {
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount() {
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions() {
		return modFunctions;
	}

	public ModuleList getModuleList() {
		return moduleList;
	}

	/**
	 * Returns null for an unknown module name.
	 */
	public Object getModuleInstance(String moduleName) {
		Object instance = null;
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			instance = moduleItem.getInstance();
		return instance;
	}

	/**
	 * Returns the published stream's source id, or -1 when no stream has that name.
	 */
	public int getPublishStreamIdByName(String streamName) {
		IMediaStream stream = streams.getStream(streamName);
		return stream == null ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl() {
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains) {
		this.allowDomains = allowDomains;
	}

	/**
	 * Null clears the list. Otherwise the text is split on a separator, each entry trimmed and
	 * blanks dropped; if nothing remains the list stays null, so text with only separators and
	 * spaces acts like null.
	 */
	public void parseAllowDomains(String allowDomains) {
		if (allowDomains == null) {
			this.allowDomains = null;
			return;
		}
		this.allowDomains = null;
		List<String> vDomains = new ArrayList<String>();
		String[] lDomains = allowDomains.split(com.lanteza.util.Base64.endsWith(210 / 67, ""));
		for (int i = 0; i < lDomains.length; i++) {
			String domain = lDomains[i].trim();
			if (domain.length() > 0) {
				vDomains.add(domain);
			}
		}
		if (vDomains.size() > 0) {
			this.allowDomains = vDomains.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds substitution values for the vhost name and home path (only when a vhost exists), the
	 * application name and the instance name, expands variables in dirValue with them, and logs
	 * the value before and after.
	 */
	public String decodeStorageDir(String dirValue) {
		Map<String, String> params = new HashMap<String, String>();
		if (getVHost() != null) {

			params.put(com.lanteza.util.JSON.concat("", -31 - -46), getVHost().getName());
			params.put(com.lanteza.util.Base64.endsWith(363 / 81, ""), getVHost().getHomePath());

		}
		params.put(com.lanteza.util.JSON.concat("", -54 - -44), getApplication().getName());
		if (this != null)
			params.put(com.lanteza.util.Base64.endsWith(19 * 31, ""), getName());
		String resolvedPath = SystemUtils.expandEnvironmentVariables(dirValue, params);
		WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.concat("", 7 + 110) + dirValue + "" + resolvedPath);
		return resolvedPath;
	}

	/**
	 * Walks up from the target until it reaches an existing folder, recording each missing level's
	 * tail, then creates the levels top-down. For /a/b/c with only /a present, the tails /b and /c
	 * are recorded, then /a/b and /a/b/c are made. If the walk reaches maxStorageDirDepth levels,
	 * nothing is created.
	 */
	private final void createStorageDirs(String destStorageDir) {
		// make sure dir paths exist
		if (maxStorageDirDepth <= 0)
			return;
		ArrayList<String> newStorageDirs = new ArrayList<String>();
		destStorageDir = destStorageDir.replace("", "");
		File destDir = new File(destStorageDir);
		WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.Base64.endsWith(93 - 36, "") + destDir);
		// Paths that start with a particular prefix are left alone, and no folders are made for
		// them.
		if (destStorageDir.startsWith(com.lanteza.util.Base64.endsWith(33 * 41, "")))
			return;
		int createDepth = 0;
		while (!destDir.exists()) {
			String parentDir = destDir.getParent();
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.concat("", 31 * 29) + parentDir);
			// A null parent means the walk reached the top of the path, so it stops and creation
			// starts from the last folder reached.
			if (parentDir == null)
				break;
			String relPath = destDir.toString().substring(parentDir.length(), destDir.toString().length());
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.Base64.endsWith(113 - 41, "") + relPath);
			// Inserting at the front keeps the tails ordered from the top folder down.
			newStorageDirs.add(0, relPath);
			destDir = new File(parentDir);
			createDepth++;
			if (createDepth >= maxStorageDirDepth) {
				WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.Base64.endsWith(52 + 91, "") + maxStorageDirDepth + com.lanteza.util.JSON.concat("", 656 / 101) + destStorageDir);
				break;
			}
		}
		if (createDepth >= maxStorageDirDepth)
			return;
		String curPath = destDir.getAbsolutePath();
		for (String newDir : newStorageDirs) {
			curPath += newDir;
			destDir = new File(curPath);
			try {
				WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.concat("", 9 * 45) + destDir);
				destDir.mkdir();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.endsWith(7 * 33, "") + curPath + JSON.concat("", 28 - 32) + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	/**
	 * The value is expanded by decodeStorageDir before being stored and its folders are created at
	 * once, so getStreamStorageDir returns the expanded path.
	 */
	public void setStreamStorageDir(String streamStorageDir) {
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir() {
		return streamKeyDir;
	}

	/**
	 * As with setStreamStorageDir, the stored value is already expanded and its folders created.
	 */
	public void setStreamKeyDir(String streamKeyDir) {
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	/**
	 * Expanded and created the same way; getRsoStoragePath and init then use this path without the
	 * instance-name suffix.
	 */
	public void setRsoStorageDir(String rsoStorageDir) {
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * A null method falls back to defaultAuthenticationMethod, so setting null restores the
	 * default.
	 */
	public String getRTPPublishAuthenticationMethod() {
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod) {
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod() {
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod) {
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime() {
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime) {
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod() {
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod) {
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Only sessions registered through registerPlayRTPSession are indexed by name; the result is a
	 * copy, empty rather than null when none match.
	 */
	public List<RTPSession> getRTPSessions(String streamName) {
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
			if (rtpSessions != null)
				sessions.addAll(rtpSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(27 * 39, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<RTPSession> getRTPSessions() {
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			sessions.addAll(rtpSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(753 / 149, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Counts are per stream name among registered play sessions only.
	 */
	public Map<String, Integer> getRTPSessionCountsByName() {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			for (String streamName : rtpSessionsByName.keySet()) {
				counts.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 1300 / 193) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return counts;
	}

	public int getRTPSessionCount(String streamName) {
		int counts = 0;
		clientsLock.readLock().lock();
		try {
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				counts = sessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(-59 - -15, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return counts;

	}

	public int getRTPSessionCount() {
		int retVal = 0;
		clientsLock.readLock().lock();
		try {
			retVal = rtpSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(1 + 4, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retVal;

	}

	/**
	 * Adds the session without a duplicate check and always raises clientCountTotal; the name
	 * index is left to registerPlayRTPSession.
	 */
	public void addRTPSession(RTPSession session) {
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			rtpSessions.add(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(958 / 156, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream's name when both exist, adding it only once, and
	 * puts it in rtpSessions if it is not already there; clientCountTotal rises only in that last
	 * case, so a session already added is not counted twice.
	 */
	public void registerPlayRTPSession(RTPSession session) {
		clientsLock.writeLock().lock();
		try {
			RTPStream stream = session.getRTSPStream();
			if (stream != null) {
				String streamName = stream.getStreamName();
				if (streamName != null) {
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null) {
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
			// make sure the session is in the session list
			if (!rtpSessions.contains(session)) {
				clientCountTotal++;
				rtpSessions.add(session);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(-35 - -11, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * The session's counts are folded into the total and type slot 1 before the lock is taken; it
	 * then leaves the name index and the flat list, and an emptied name list is removed so the
	 * name no longer appears in counts.
	 */
	public void removeRTPSession(RTPSession session) {
		session.addIOPerformance(ioPerformance);
		session.addIOPerformance2(ioPerformanceByType[1]);
		clientsLock.writeLock().lock();
		try {
			RTPStream stream = session.getRTSPStream();
			if (stream != null) {
				String streamName = stream.getStreamName();
				if (streamName != null) {
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null) {
						sessions.remove(session);
						if (sessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(-37 - -51, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * An invalid protocol index gives an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolIndex) {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length)
				sessions.addAll(httpStreamerSessionsByProtocol[protocolIndex]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 49 - -34) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			sessions.addAll(httpStreamerSessions);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 598 / 169) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolIndex, String streamName) {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length) {
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[protocolIndex].get(streamName);
				if (httpSessions != null)
					sessions.addAll(httpSessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 35 * 35) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Gathers a stream's sessions across all seven protocol slots.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (httpSessions != null)
					sessions.addAll(httpSessions);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", -41 - 61) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocolIndex) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocolAndName.length)
				for (String streamName : httpStreamerSessionsByProtocolAndName[protocolIndex].keySet()) {
					counts.put(streamName, new Integer(httpStreamerSessionsByProtocolAndName[protocolIndex].get(streamName).size()));
				}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 123 + 34) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return counts;
	}

	/**
	 * Sums the stream's counts across every protocol slot.
	 */
	public int getHTTPStreamerSessionCount(String streamName) {
		int counts = 0;
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocolAndName.length; i++) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessions != null)
					counts += sessions.size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 667 / 182) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return counts;

	}

	public int getHTTPStreamerSessionCount(int protocolIndex, String streamName) {
		int counts = 0;
		clientsLock.readLock().lock();
		try {
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocolAndName.length) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocolIndex].get(streamName);
				if (sessions != null)
					counts = sessions.size();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", -46 - 11) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return counts;
	}

	/**
	 * Bounds are checked against the name-map array, which has the same length as the per-protocol
	 * lists.
	 */
	public int getHTTPStreamerSessionCount(int protocolIndex) {
		int count = 0;
		clientsLock.readLock().lock();
		try {
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocolAndName.length)
				count = httpStreamerSessionsByProtocol[protocolIndex].size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", -15 - -20) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;

	}

	public int getHTTPStreamerSessionCount() {
		int retVal = 0;
		clientsLock.readLock().lock();
		try {
			retVal = httpStreamerSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 869 / 183) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retVal;

	}

	/**
	 * clientCountTotal rises on every call, even for a session already listed, while the lists
	 * themselves skip duplicates. A session is indexed by protocol only if its protocol is within
	 * 0..6, and by name only if it has a stream name when added.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session) {
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++; // streamer sessions count toward the client total
			if (!httpStreamerSessions.contains(session))
				httpStreamerSessions.add(session);
			int protocolIndex = session.getSessionProtocol();
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length) {
				if (!httpStreamerSessionsByProtocol[protocolIndex].contains(session))
					httpStreamerSessionsByProtocol[protocolIndex].add(session);
				String streamName = session.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[protocolIndex].get(streamName);
					if (httpSessions == null) {
						httpSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocolIndex].put(streamName, httpSessions);
					}
					if (!httpSessions.contains(session))
						httpSessions.add(session);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 38 - 31) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Session totals are folded in before removal: into ioPerformance always, and into type slot
	 * 3, 2, 4 or 6 for protocols 0, 1, 2 and 4; other protocols add to the total only. A failure
	 * here is logged and the removal still goes ahead.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session) {
		try {
			session.addIOPerformance(ioPerformance);

			int protocolIndex = session.getSessionProtocol();
			// add to the counter for the session's protocol type
			if (protocolIndex == 0) {
				session.addIOPerformance2(ioPerformanceByType[3]);
			} else if (protocolIndex == 1) {
				session.addIOPerformance2(ioPerformanceByType[2]);
			} else if (protocolIndex == 2) {
				session.addIOPerformance2(ioPerformanceByType[4]);
			} else if (protocolIndex == 4) {
				session.addIOPerformance2(ioPerformanceByType[6]);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(102 + 30, "") + e.toString());
		}

		clientsLock.writeLock().lock();
		try {
			// The name index is searched with the session's current stream name, so an entry is
			// found only if that name matches the one the session had when it was added.
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(session);
			int protocolIndex = session.getSessionProtocol();
			if (protocolIndex >= 0 && protocolIndex < httpStreamerSessionsByProtocol.length) {
				httpStreamerSessionsByProtocol[protocolIndex].remove(session);
				String streamName = session.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[protocolIndex].get(streamName);
					if (httpSessions != null) {
						httpSessions.remove(session);
						if (httpSessions.size() <= 0)
							httpStreamerSessionsByProtocolAndName[protocolIndex].remove(streamName);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(1650 / 241, "") + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with clients and sessions; the getter returns a copy.
	 */
	public List<Publisher> getPublishers() {
		List<Publisher> ret = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try {
			ret.addAll(publishers);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 704 / 115) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return ret;
	}

	public int getPublisherCount() {
		int retVal = 0;
		clientsLock.readLock().lock();
		try {
			retVal = publishers.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 770 / 147) + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retVal;
	}

	public void addPublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try {
			publishers.add(publisher);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 903 / 218) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try {
			publishers.remove(publisher);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", 7 * 25) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties() {
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties() {
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties() {
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties() {
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties() {
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties() {
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() {
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties() {
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties() {
		return dvrProperties;
	}

	public int getMaxStorageDirDepth() {
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth) {
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper() {
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper) {
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw text, then rebuilds the name list by splitting on a separator, trimming
	 * entries and dropping blanks. Names the virtual host does not define are still added, with a
	 * warning, and with no vhost or packetizer list no check is made; null clears the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		String[] streams = null;
		if (liveStreamPacketizerList != null)
			streams = liveStreamPacketizerList.replace("", "").replace("", "").split(com.lanteza.util.Base64.endsWith(46 - 13, ""));
		LiveStreamPacketizerList packetizers = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			packetizers = vhost.getLiveStreamPacketizerList();
		// The list is rebuilt under its own monitor, the one containsLiveStreamPacketizer also
		// takes, so a lookup never sees it half cleared.
		synchronized (liveStreamPacketizerNames) {

			liveStreamPacketizerNames.clear();
			if (streams != null) {
				for (int i = 0; i < streams.length; i++) {
					String name = streams[i].trim();
					if (name.length() > 0) {
						if ((packetizers != null) && !packetizers.containsLiveStreamPacketizerDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									com.lanteza.util.Base64.endsWith(54 - 48, "") + getApplication().getName() + "" + getName() + com.lanteza.util.Base64.endsWith(47 * 51, "") + name);
						liveStreamPacketizerNames.add(name);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warning rules as the packetizer list, checked against the vhost's
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		String[] streams = null;
		if (liveStreamTranscoderList != null)
			streams = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.concat("", 7 * 25));
		LiveStreamTranscoderList transcoders = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			transcoders = vhost.getLiveStreamTranscoderList();
		synchronized (liveStreamTranscoderNames) {
			liveStreamTranscoderNames.clear();
			if (streams != null) {
				for (int i = 0; i < streams.length; i++) {
					String name = streams[i].trim();
					if (name.length() > 0) {
						if ((transcoders != null) && !transcoders.containsLiveStreamTranscoderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									JSON.concat("", 43 * 33) + getApplication().getName() + "" + getName() + com.lanteza.util.Base64.endsWith(671 / 110, "") + name);
						liveStreamTranscoderNames.add(name);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList() {
		return httpStreamerList;
	}

	/**
	 * Same parsing and warning rules, checked against the vhost's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList) {
		this.httpStreamerList = httpStreamerList;
		String[] streams = null;
		if (httpStreamerList != null)
			streams = httpStreamerList.replace("", "").replace("", "").split(JSON.concat("", 55 + 23));
		HTTPStreamerList streamerList = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			streamerList = vhost.getHTTPStreamerList();
		synchronized (httpStreamerNames) {
			httpStreamerNames.clear();
			if (streams != null) {
				for (int i = 0; i < streams.length; i++) {
					String name = streams[i].trim();
					if (name.length() > 0) {
						if ((streamerList != null) && !streamerList.containsHTTPStreamerDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.JSON.concat("", 1 - -32) + getApplication().getName() + "" + getName() + com.lanteza.util.JSON.concat("", 13 - 35) + name);
						httpStreamerNames.add(name);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed configured names.
	 */
	public boolean containsHTTPStreamer(String name) {
		synchronized (httpStreamerNames) {
			return this.httpStreamerNames.contains(name);
		}
	}

	public boolean containsLiveStreamPacketizer(String name) {
		synchronized (liveStreamPacketizerNames) {
			return this.liveStreamPacketizerNames.contains(name);
		}
	}

	public boolean containsDvrRecorder(String name) {
		synchronized (dvrRecorderNames) {
			return this.dvrRecorderNames.contains(name);
		}
	}

	public boolean containsLiveStreamTranscoder(String name) {
		synchronized (liveStreamTranscoderNames) {
			return this.liveStreamTranscoderNames.contains(name);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider) {
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Looks up, or when create is true builds, the context for an HTTP streamer name while holding
	 * the contexts monitor, so two callers cannot build the same one at once. Building needs a
	 * vhost, a streamer list, a definition for the name and a context class name; the class is
	 * loaded by name, made with its no-argument constructor and initialised with this instance and
	 * the definition. A missing piece or a failure to load or instantiate logs a warning and
	 * returns null without caching, so a later call tries again.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create) {
		IHTTPStreamerApplicationContext context = null;

		synchronized (httpStreamerContexts) {

			context = httpStreamerContexts.get(name);
			if (context == null && create) {
				IVHost vhost = getVHost();
				if (vhost == null)
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.JSON.concat("", 57 - -61));
				else {
					HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
					if (streamerList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.JSON.concat("", 9 - -42));
					else {
						HTTPStreamerItem streamerItem = streamerList.getHTTPStreamerDef(name);
						if (streamerItem == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.Base64.endsWith(55 * 17, "") + name);
						else {
							String className = streamerItem.getApplicationContextClass();
							if (className == null)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.JSON.concat("", 870 / 166) + name);
							else {
								try {
									Class<?> c = Class.forName(className);
									if (c != null) {
										// context is assigned before init runs, so if init throws,
										// the context is still cached and returned after the
										// warning.
										Object o = c.newInstance();
										context = (IHTTPStreamerApplicationContext) o;
										context.init(this, streamerItem);
									} else
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.Base64.endsWith(48 + 42, "") + name + com.lanteza.util.JSON.concat("", 6 + 42));
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.Base64.endsWith(31 * 27, "") + name + com.lanteza.util.JSON.concat("", 33 - -10) + e.toString());
								}
								if (context != null) {
									httpStreamerContexts.put(name, context);
								}
							}
						}
					}
				}
			}
		}
		return context;
	}

	/**
	 * Ranges accumulate; the list is created on the first add and never cleared here.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort) {
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	public void addRTPIncomingDatagramPortAll() {
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges configured no port is valid; a single range is checked directly, otherwise
	 * any matching range makes the port valid.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port) {
		if (rtpIncomingPortRanges == null)
			return false;
		else if (rtpIncomingPortRanges.size() == 1)
			return rtpIncomingPortRanges.get(0).isValid(port);
		else {
			boolean valid = false;
			for (DatagramPortRange portRange : rtpIncomingPortRanges) {
				if (portRange.isValid(port)) {
					valid = true;
					break;
				}
			}
			return valid;
		}
	}

	/**
	 * The file is found under the stream storage path, which may create storage folders while the
	 * application runs.
	 */
	public String readAppInstConfig(String configName) {
		String uri = getStreamStoragePath() + "" + configName;
		return Server.readXMLConfig(uri);
	}

	public boolean writeAppInstConfig(String configName, String configData) {
		String uri = getStreamStoragePath() + "" + configName;
		return Server.writeXMLConfig(uri, configData);
	}

	/**
	 * Default control answer: every stream is packetized; a control set through
	 * setLiveStreamPacketizerControl can decide otherwise.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream) {
		return true;

	}

	/**
	 * Streams that are themselves transcoder output are refused, so a transcoded rendition is not
	 * fed back into a transcoder; every other stream is accepted.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream) {
		return stream.isTranscodeResult() ? false : true;
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl) {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl transcoderControl) {
		this.liveStreamTranscoderControl = transcoderControl;
	}

	/**
	 * Uses a fixed default source prefix.
	 */
	public boolean resetMediaCasterStream(String streamName) {
		return resetMediaCasterStream(streamName, com.lanteza.util.Base64.endsWith(73 - 3, ""));
	}

	/**
	 * For a media-list content type it parses the list, registers a name group built from the
	 * first segment's renditions, and resets a caster for each rendition; otherwise it resets the
	 * caster named by the uri combined with the stream name. It returns true in every case, so
	 * outcomes show only in the log.
	 */
	public boolean resetMediaCasterStream(String streamName, String uri) {
		boolean isSuccess = true;
		IApplicationInstance appInstance = this;

		try {
			List<String> streamNames = new ArrayList<String>();

			int uriType = appInstance.getMediaReaderContentType(uri);

			if (uriType == 2) {
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, uri, null);
					if (mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
								com.lanteza.util.Base64.endsWith(63 * 53, "") + appInstance.getContextStr() + com.lanteza.util.JSON.concat("", 61 + 35));
					else {
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									com.lanteza.util.JSON.concat("", 31 * 3) + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(41 + 42, ""));
						else {
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
										com.lanteza.util.JSON.concat("", 41 * 41) + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(29 + 107, ""));
							else {
								MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
								streamGroup.setName(streamName);
								streamGroup.setMediaList(mediaList);
								for (MediaListRendition rendition : renditions) {
									String addStreamName = rendition.getName();
									// Only renditions of type 9 that are not audio-only join the
									// group, and a name already collected is skipped; renditions
									// a, a, b yield group members a and b.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !streamNames.contains(addStreamName)) {
										streamNames.add(addStreamName);
										streamGroup.add(addStreamName);
									}
								}
								streams.addNameGroup(streamGroup);
							}
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(75 + 34, "") + appInstance.getContextStr() + Base64.endsWith(695 / 155, "") + e.toString());
				}
			} else {
				streamNames.add(uri + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String nextStream : streamNames) {
				// strip the file extension, if present
				String[] streamParts = ModuleUtils.decodeStreamExtension(nextStream, com.lanteza.util.Base64.endsWith(9 * 25, ""));
				String streamNameWithoutExt = streamParts[0]; // stream name
																// without
																// extension
				String streamExt = streamParts[1]; // extension
				// The caster is looked up by the name without its extension; a missing caster is
				// only logged.
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.getMediaCaster(streamNameWithoutExt);
				if (mediaCasterStream != null) {
					mediaCasterStream.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(
							com.lanteza.util.Base64.endsWith(31 * 17, "") + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(45 * 29, "") + streamNameWithoutExt);
				} else {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(
							com.lanteza.util.JSON.concat("", 1267 / 238) + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(27 * 49, "") + streamNameWithoutExt);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(403 / 79, "") + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(33 * 15, "") + e.toString());
		}
		return isSuccess;
	}

	/**
	 * Splits off the extension and passes the name and extension on to the three-argument form.
	 */
	public boolean startMediaCasterStream(String fullStreamName, String mediaCasterType) {
		String[] streamParts = ModuleUtils.decodeStreamExtension(fullStreamName, com.lanteza.util.Base64.endsWith(557 / 130, ""));
		String streamName = streamParts[0]; // stream name without extension
		String streamExt = streamParts[1]; // extension

		boolean isMediamanagerStream = streamName.indexOf(Base64.endsWith(40 + 94, "")) >= 0;
		int firsSplit = streamName.indexOf("");
		if (!isMediamanagerStream && firsSplit >= 0) {
			streamName.substring(firsSplit + 1);
			streamName = streamName.substring(0, firsSplit);

		}

		return startMediaCasterStream(streamName, streamExt, mediaCasterType);

	}

	/**
	 * The extension decides the content type: a media list expands into a name group as in
	 * resetMediaCasterStream, anything else gives one name built from extension and stream name.
	 * Each name is then started with the requested caster type. Returns false when that type is
	 * not defined on the vhost or any single start fails; with two names and the second refused,
	 * the result is false although the first started.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterType) {
		boolean isSuccess = false;
		IApplicationInstance appInstance = this;
		try {
			List<String> streamNames = new ArrayList<String>();

			int uriType = appInstance.getMediaReaderContentType(streamExt);

			if (uriType == 2) {
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
								com.lanteza.util.Base64.endsWith(550 / 90, "") + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(23 * 61, ""));
					else {
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									com.lanteza.util.JSON.concat("", 11 - -45) + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(26 - 14, ""));
						else {
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
										com.lanteza.util.JSON.concat("", 89 + 43) + appInstance.getContextStr() + com.lanteza.util.JSON.concat("", 1445 / 235));
							else {
								MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
								streamGroup.setName(streamName);
								streamGroup.setMediaList(mediaList);
								for (MediaListRendition rendition : renditions) {
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
										String addStreamName = rendition.getName();
										if (!streamNames.contains(addStreamName)) {
											streamNames.add(addStreamName);
											streamGroup.add(addStreamName);
										}
									}
								}
								streams.addNameGroup(streamGroup);
							}
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
							com.lanteza.util.Base64.endsWith(41 * 53, "") + appInstance.getContextStr() + com.lanteza.util.JSON.concat("", 38 + 52) + e.toString());
				}
			} else {
				streamNames.add(streamExt + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();

			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
						com.lanteza.util.JSON.concat("", 59 * 13) + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(57 * 45, "") + mediaCasterType);
			} else {
				isSuccess = true;
				try {
					for (String nextStream : streamNames) {
						if (streamManager.startStream(nextStream, mediaCasterType)) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(
									com.lanteza.util.JSON.concat("", 852 / 216) + appInstance.getContextStr() + com.lanteza.util.JSON.concat("", 560 / 147) + nextStream);
						} else {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									com.lanteza.util.Base64.endsWith(-52 - 60, "") + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(48 - 7, "") + nextStream);
							isSuccess = false;
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(
							com.lanteza.util.JSON.concat("", 22 - -12) + appInstance.getContextStr() + com.lanteza.util.Base64.endsWith(7 - -31, "") + e.toString());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(
					com.lanteza.util.Base64.endsWith(113 + 12, "") + appInstance.getContextStr() + com.lanteza.util.JSON.concat("", 55 * 23) + e.toString());
		}
		return isSuccess;
	}

	/**
	 * The outcome is logged either way, and failures never reach the caller.
	 */
	public void stopMediaCasterStream(String streamName) {
		try {
			MediaCasterStreamManager streamManager = getMediaCasterStreams().getStreamManager();
			if (streamManager.stopStream(streamName)) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(com.lanteza.util.Base64.endsWith(80 + 76, "") + streamName);
			} else {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(com.lanteza.util.JSON.concat("", 47 * 9) + streamName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", 303 / 74) + e.toString());
		}
	}

	/**
	 * Context string for log lines, combining the application and instance names.
	 */
	public String getContextStr() {
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames() {
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator) {
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Writes lastTouchTime under the clients write lock, so readers holding the read lock always
	 * see a whole long value.
	 */
	public void touch() {
		clientsLock.writeLock().lock();
		try {
			lastTouchTime = System.currentTimeMillis();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.concat("", -30 - 46) + e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime() {
		long retVal = 0L;
		clientsLock.readLock().lock();
		try {
			retVal = lastTouchTime;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.Base64.endsWith(23 * 51, "") + e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return retVal;
	}

	public int getApplicationInstanceTouchTimeout() {
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout) {
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution hands off to the alias-file handlers in MediaCasterUtils; it runs
	 * whenever streamNameAliasProvider still points at this instance.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName) {
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName) {
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	public String internalResolvePlayAlias(String streamName) {
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * A provider implementing IMediaStreamNameAliasProvider2 gets the client as extra context; a
	 * plain provider gets only the name.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, with the HTTP session as the extra context.
	 */
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, with the RTP session as the extra context.
	 */
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Same dispatch, with the packetizer as the extra context.
	 */
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName) {
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	/**
	 * Same dispatch for stream aliases, passing the media caster to providers that accept it.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext() {
		return dvrApplicationContext;
	}

	/**
	 * Default DVR control answer: record every stream.
	 */
	public boolean shouldDvrRecord(String fullStreamName, IMediaStream stream) {
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl dvrRecorderControl) {
		this.liveStreamDvrRecorderControl = dvrRecorderControl;
	}

	// get, set, add/remove listeners
	public String getDvrRecorderList() {
		return dvrRecorderList;
	}

	/**
	 * Same parsing and vhost check as the packetizer list, against DVR recorder definitions;
	 * containsDvrRecorder reads the result under the same monitor.
	 */
	public void setDvrRecorderList(String streamList) {
		this.dvrRecorderList = streamList;
		String[] streams = null;
		if (streamList != null)
			streams = streamList.replace("", "").replace("", "").split(Base64.endsWith(1044 / 252, ""));
		DvrRecorderList recorders = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			recorders = vhost.getDvrRecorderList();
		synchronized (dvrRecorderNames) {

			dvrRecorderNames.clear();
			if (streams != null) {
				for (int i = 0; i < streams.length; i++) {
					String name = streams[i].trim();
					if (name.length() > 0) {
						if ((recorders != null) && !recorders.containsDvrRecorderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									com.lanteza.util.Base64.endsWith(63 * 15, "") + getApplication().getName() + "" + getName() + com.lanteza.util.Base64.endsWith(49 * 21, "") + name);
						dvrRecorderNames.add(name);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder listeners get the same copy-then-call treatment, with no error isolation
	 * between listeners.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName) {
		List<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : listeners) {
			listener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder) {
		List<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : listeners) {
			listener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName) {
		List<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized (dvrRecorderListeners) {
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : listeners) {
			listener.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}
	}

	// dvr stream manager change listeners
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Each listener gets the create notice first; listeners that also implement
	 * IDvrStreamManagerActionNotify2 then receive the stream name, which the plain interface
	 * cannot carry.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName) {
		List<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : listeners) {
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			if (listener instanceof IDvrStreamManagerActionNotify2)
				((IDvrStreamManagerActionNotify2) listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
		List<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : listeners) {
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
		List<IDvrStreamManagerActionNotify> listeners = null;
		synchronized (dvrStreamManagerListeners) {
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : listeners) {
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	public String getVODTimedTextProviderList() {
		return vodTimedTextProviderList;
	}

	/**
	 * Same parsing as the other lists, checked against the vhost's timed text provider
	 * configuration.
	 */
	public void setVODTimedTextProviderList(String providerList) {
		this.vodTimedTextProviderList = providerList;

		// process the list
		String[] modules = null;
		if (providerList != null)
			modules = providerList.replace("", "").replace("", "").split(JSON.concat("", 91 + 35));

		TimedTextProviderConfiguration config = null;
		IVHost vhost = getVHost();
		if (vhost != null)
			config = vhost.getTimedTextProviderConfig();

		synchronized (vodTimedTextProviderNames) {
			vodTimedTextProviderNames.clear();
			if (modules != null) {
				for (int i = 0; i < modules.length; i++) {
					String name = modules[i].trim();
					if (name.length() > 0) {
						if ((config != null) && !config.containsVODTimedTextProviderDef(name))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
									JSON.concat("", 23 * 23) + getApplication().getName() + "" + getName() + JSON.concat("", 834 / 224) + name);
						vodTimedTextProviderNames.add(name);
					}
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, not a copy, so callers see later rebuilds.
	 */
	public List<String> getVODTimedTextProviderSet() {
		return vodTimedTextProviderNames;
	}

	public WMSProperties getTimedTextProperties() {
		return this.timedTextProperties;
	}

	/**
	 * resetMediaCasterStream and startMediaCasterStream branch on the value 2 returned here.
	 */
	public int getMediaReaderContentType(String sourceUrl) {
		return application.getVHost().getMediaReaderContentType(sourceUrl);
	}

	/**
	 * Indexes from 20 upward give null.
	 */
	public LicenseCounter getLicenseCounter(int index) {
		if (index < licenseCounters.length)
			return licenseCounters[index];
		return null;
	}

	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maxReadBytes) {
		this.maximumPendingReadBytes = maxReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode() {
		return mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int transportMode) {
		this.mediacasterRTPRTSPTransportMode = transportMode;
	}

	/**
	 * Returns a fresh 19-slot array filled by getProtocolUsage; slots that nothing sets stay
	 * false.
	 */
	public boolean[] getProtocolUsage() {
		final boolean[] usage = new boolean[19];
		getProtocolUsage(usage);
		return usage;
	}

	/**
	 * Only ever sets flags, never clears them, so one array can be passed through several
	 * instances to collect combined usage. Each stage swallows its own exceptions and keeps
	 * whatever was set before the failure.
	 */
	public void getProtocolUsage(final boolean[] appUsage) {
		// mark the protocols used by connected clients
		try {
			for (IClient client : getClients()) {
				if (client == null)
					continue;

				int cprotocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();

				// For client protocols 4, 1 and 3, SSL is checked first, then encryption, then
				// plain: protocol 1 over SSL sets slot 2, encrypted without SSL sets slot 4,
				// neither sets slot 0. Other client protocols set nothing.
				if (cprotocol == 4) {
					if (isSSL) {
						appUsage[14] = true;
					} else if (isEncrypted) {
						appUsage[13] = true;
					} else {
						appUsage[12] = true;
					}
					continue;
				} else if (cprotocol == 1) {
					if (isSSL) {
						appUsage[2] = true;
					} else if (isEncrypted) {
						appUsage[4] = true;
					} else {
						appUsage[0] = true;
					}
					continue;
				} else if (cprotocol == 3) {
					if (isSSL) {
						appUsage[3] = true;
					} else if (isEncrypted) {
						appUsage[5] = true;
					} else {
						appUsage[1] = true;
					}
				}
			}
		} catch (Exception e) {
		}

		// HTTP origin usage per streamer
		String[] playlist = { JSON.concat("", 43 * 51), JSON.concat("", 19 - -20), JSON.concat("", 155 / 51), JSON.concat("", 11 * 51) };
		int[] siptypes = {};
		try {
			IVHost vhost = getVHost();
			for (int i = 0; i < siptypes.length; i++) {
				try {
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(playlist[i])) {
						IHTTPStreamerApplicationContext appStrmCntx = getHTTPStreamerApplicationContext(playlist[i], true);
						if (appStrmCntx != null) {
							if (appStrmCntx.isHTTPOriginOn()) {
								appUsage[siptypes[i]] = true;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		// RTP and HTTP streamer sessions
		try {
			// Any RTP session sets slot 6; HTTP protocols 0 to 4 with sessions set slots 8, 7, 9,
			// 11 and 10 in that order, and protocols 5 and 6 set nothing.
			clientsLock.readLock().lock();
			try {
				if (rtpSessions.size() > 0) {
					appUsage[6] = true;
				}
				for (int protocol = 0; protocol < httpStreamerSessionsByProtocol.length; protocol++) {
					if ((httpStreamerSessionsByProtocol[protocol] != null) && httpStreamerSessionsByProtocol[protocol].size() > 0) {
						switch (protocol) {
							case 0:
								appUsage[8] = true;
								break;
							case 1:
								appUsage[7] = true;
								break;
							case 2:
								appUsage[9] = true;
								break;
							case 3:
								appUsage[11] = true;
								break;
							case 4:
								appUsage[10] = true;
								break;
							default:
								break;
						}
					}
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(com.lanteza.util.JSON.concat("", -59 - 31) + e.toString());
			} finally {
				clientsLock.readLock().unlock();
			}
		} catch (Exception e) {
		}

	}

	public boolean isDebugAppTimeout() {
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout) {
		this.debugAppTimeout = debugAppTimeout;
	}

	// the SRT listener's sessions by stream name; whether the application takes SRT listener streams, and asks them a passphrase
	private Map<String, SRTListenerModeSession> srtSessions = java.util.Collections.synchronizedMap(new HashMap<String, SRTListenerModeSession>());
	private boolean srtListenerModeAllowed = false;
	private boolean srtAuthenticationRequired = false;

	/**
	 * One session per stream name: adding under a name already in use replaces the old entry
	 * without disconnecting it.
	 */
	public void addSRTListenerSession(String streamName, SRTListenerModeSession session) {
		srtSessions.put(streamName, session);
	}

	public SRTListenerModeSession getSRTSessionFromStreamName(String streamName) {
		return srtSessions.get(streamName);
	}

	public void removeSRTSession(String streamName) {
		srtSessions.remove(streamName);
	}

	/**
	 * Removes before disconnecting, so lookups stop finding the session before the disconnect
	 * starts; an unknown name does nothing.
	 */
	public void disconnectSRTSession(String streamName) {
		SRTListenerModeSession session = srtSessions.remove(streamName);
		if (session != null)
			session.disconnect();
	}

	public boolean getSRTListenerModeAllowed() {
		return srtListenerModeAllowed;
	}

	public void setSRTListenerModeAllowed(boolean srtListenerModeAllowed) {
		this.srtListenerModeAllowed = srtListenerModeAllowed;
	}

	public boolean getSRTAuthenticationRequired() {
		return srtAuthenticationRequired;
	}

	public void setSRTAuthenticationRequired(boolean srtAuthenticationRequired) {
		this.srtAuthenticationRequired = srtAuthenticationRequired;
	}
	
}

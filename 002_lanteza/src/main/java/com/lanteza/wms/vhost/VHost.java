/*
 * Runs one virtual host of the media server. It loads the host's settings and lookup tables, owns
 * its thread pools, idle workers, watchdog thread and I/O scheduler, and keeps the registries of
 * connected clients, loaded applications, network acceptors, sessions and HTTP streamer adapters.
 * The constructor builds the counters, init reads every configuration source (local file first,
 * config URL second) and starts the threads, and shutdown stops them again. The client and
 * application maps share one reentrant read/write lock, with reads under the read lock and changes
 * under the write lock, while the listener sets and the acceptor and adapter maps use their own
 * monitors. Applications are created on demand by getApplication, and the inner notifier classes
 * feed each application's connection and license events into host-wide counters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	/**
	 * Client id to client for every client of this host. Reads take applicationLock's read lock
	 * and changes take its write lock, so client and application bookkeeping share one lock and
	 * cannot be changed at the same time.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	private Map applicationMap = new HashMap(); // Maps app names (String) to Applications
	private ClientID clientIds = new ClientID(100);
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);

	/**
	 * 60*1500 gives 90,000 ms, which is 90 seconds. checkClientTimeout kills a client whose last
	 * touch is older than this, unless the client is waiting for I/O.
	 */
	private int clientTimeout = 60*1500; // milliseconds
	private int clientIdleFrequency = 250; // milliseconds
	private int rtpIdleFrequency = 1000; // milliseconds
	private int netConnectionIdleFrequency = 3000; // milliseconds
	private int applicationTimeout = 6000; // milliseconds
	/**
	 * 60*200 gives 12,000; in this class it is only stored and returned.
	 */
	private int pingTimeout = 60 * 200;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512*1024 gives 524,288 bytes.
	 */
	private int maximumPendingReadBytes = 512*1024;

	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100; // milliseconds
	private int idleMinimumWaitTime = 5; // milliseconds
	private int keepAliveTimeout = 2000; // milliseconds
	private int unidentifiedSessionTimeout = 30*1000; // must be identified within this number of milliseconds, or the connection socket will be closed
	/**
	 * Time of the last unidentified-session sweep. The start value of -1 means no sweep has run
	 * yet, so the first closeUnidentifiedSessions call sweeps at once instead of waiting half a
	 * timeout.
	 */
	private long lastUnidentifiedSessionCheck = -1;
	
	/**
	 * Read by init: a size of zero or less leaves the matching pool null, and
	 * getTransportThreadPool and getHandlerThreadPool then return the Server-wide pools.
	 * fileIOPoolSize is passed to ioScheduler.init.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;

	private VHostWatchdog watchdogThread = null; // null if not up
	private HostPortList hostPortList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;

	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();

	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Each inner map holds two entries, the IoAcceptor and its IoHandlerAdapter, put there by
	 * addAcceptor. addAcceptor, removeAcceptor and getAcceptors all synchronize on this map.
	 */
	private Map acceptors = new HashMap(); // maps HostPorts to Maps
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();

	private ThreadPool transportThreadPool = null; // null if default Server thread pool is to be used
	private ThreadPool handlerThreadPool = null; // null if default Server thread pool is to be used

	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	/**
	 * Listener sets with their own monitors; the notify methods copy a set under its monitor and
	 * call the listeners outside it.
	 */
	private Set<IApplicationNotify> applicationNotifiers = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorNotifiers = new HashSet<IAcceptorNotify>();
	
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight per-index counters. The index range 0..7 is shared by updateIOPerformance(int),
	 * getIoPerformanceCounter(int) and getConnectionCounter(int), and ConnectionNotifier picks a
	 * connectionCounterSimples entry by connection type.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters indexed by license type. getLicenseCounter returns null for a type
	 * of 20 or more, and getApplication attaches one LicenseNotifier per index to each new
	 * application.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Zero or less means no limit. ConnectionValidator rejects a connection once the host
	 * connection counter reaches a positive limit.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext(); 
	
	/**
	 * Reentrant, so a thread that holds the write lock can call methods that lock again; shutdown
	 * relies on this when it calls killClient, getApplication and unloadApplication while holding
	 * the write lock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	
	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;

	/**
	 * Tracks the host's network sessions. killClient, killRTSPSession and
	 * closeUnidentifiedSessions scan it, and the scheduled read and write getters take their
	 * totals from it.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	
	/**
	 * Set only through setByteArrayOutputStreamBaseClassPath, which also loads
	 * byteArrayOutputStreamClass. A failed load leaves the class null, and getOutputStream then
	 * returns null.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	private boolean shuttingDown = false;
	/**
	 * Taken from the Server instance in the constructor. getClient draws new ids from it and
	 * removeClient hands them back.
	 */
	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapter id to adapter, filled by createHTTPStreamerAdapter at the end of loadConfigFiles.
	 * Every access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled by addStartupStream. startStartupStreams and stopStartupStreams walk it in insertion
	 * order.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();	
	private boolean startStartupStreams = true;
	/**
	 * Both request validators default to this host's own validate methods; the setters can install
	 * a different implementation without subclassing.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	private SRTContext srtListenerContext = new SRTContext();

	/**
	 * Listener that getApplication attaches to each of an application's license counters. It
	 * forwards every accept, reject and disconnect to the host counter of the same license type.
	 * Each event hands a fresh copy of a masked byte array to the host counter and then checks it
	 * against the copy kept since construction; any difference is logged and ends the process with
	 * System.exit(0).
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte[] licenseBytes = null;
	
		/**
		 * Copies ModuleConnect.lc and XORs byte i with keyBlock[(i+11) % keyBlock.length], with
		 * the key bytes taken from a BigInteger stored in MediaStreamBase.sinfo. With a 4-byte
		 * key, byte 0 uses key byte 3 and byte 1 uses key byte 0. The result is the reference that
		 * verifyLicenseBytes compares against.
		 */
		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;
			licenseBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc,0,licenseBytes,0,ModuleConnect.lc.length);
			byte keyBlock[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(35 * 21, ""))).toByteArray();
			for (int i=0;i<licenseBytes.length;i++)
				licenseBytes[i] ^= keyBlock[(i+11) % keyBlock.length];
		}

		/**
		 * XORs each byte of the buffer in place with keyBlock[(i+8) % keyBlock.length] and
		 * compares it with the stored byte at the same index. The first mismatch logs both bytes
		 * and exits the process. The loop runs over ModuleConnect.lc.length, so the buffer must be
		 * at least that long; every caller allocates exactly that size.
		 */
		private final void verifyLicenseBytes(byte[] licenseBytes2)
		{
			byte keyBlock[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(285 / 69, ""))).toByteArray();
			for (int i=0;i<ModuleConnect.lc.length;i++)
			{
				licenseBytes2[i] ^= keyBlock[(i+8) % keyBlock.length];
				if (licenseBytes2[i] != this.licenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(64 + 104, "") + licenseBytes2[i] + ""  + this.licenseBytes[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * The stored array is copied rather than passed, because incrementAccept receives the
		 * buffer and verifyLicenseBytes then changes it in place. The host counter is chosen by
		 * the application counter's license type, so an application's type-3 events update the
		 * host's type-3 totals.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long connectionMs)
		{
			byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(licenseBytes,0,licenseBytes2,0,ModuleConnect.lc.length);
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, date, connectionMs, licenseBytes2);
			verifyLicenseBytes(licenseBytes2);
		}

		/**
		 * Same copy-update-verify sequence as onAcceptLicense, recording a rejection with its
		 * reason code in the host counter of the same license type.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectReason, Date date, long connectionMs)
		{
			byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(licenseBytes,0,licenseBytes2,0,ModuleConnect.lc.length);
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, rejectReason, date, connectionMs, licenseBytes2);
			verifyLicenseBytes(licenseBytes2);
		}

		/**
		 * Same sequence again, taking one license off the host counter of the same type;
		 * isAccepted and the connection times are passed through unchanged.
		 */
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isAccepted, Date connectionTime, long connectionMs)
		{
			byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(licenseBytes,0,licenseBytes2,0,ModuleConnect.lc.length);
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, isAccepted, connectionTime, connectionMs, licenseBytes2);
			verifyLicenseBytes(licenseBytes2);
		}	
	}
	
	/**
	 * Listener that getApplication attaches to an application's connection counter. Each event
	 * updates both the host's overall connectionCounter and the per-type entry of
	 * connectionCounterSimples, then runs the same masked-copy check as LicenseNotifier. The type
	 * index comes from connectionHolder.getConnectionType() and must fall in 0..7, the size of
	 * connectionCounterSimples.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte[] licenseBytes = null;
		
		/**
		 * Same masking as LicenseNotifier: byte i of the copy is XORed with keyBlock[(i+11) %
		 * keyBlock.length], here with the key taken from another sinfo entry.
		 */
		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;
			licenseBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc,0,licenseBytes,0,ModuleConnect.lc.length);
			byte keyBlock[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(53 - 36, ""))).toByteArray();
			for (int i=0;i<licenseBytes.length;i++)
				licenseBytes[i] ^= keyBlock[(i+11) % keyBlock.length];
		}

		/**
		 * Unmasks in place with keyBlock[(i+8) % keyBlock.length] and compares byte by byte with
		 * the stored array; the first mismatch is logged and ends the process.
		 */
		private final void verifyLicenseBytes(byte[] licenseBytes2)
		{
			byte keyBlock[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-6 - 20, ""))).toByteArray();
			for (int i=0;i<ModuleConnect.lc.length;i++)
			{
				licenseBytes2[i] ^= keyBlock[(i+8) % keyBlock.length];
				if (licenseBytes2[i] != this.licenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 761 / 199) + licenseBytes2[i] + ""  + this.licenseBytes[i]);
					System.exit(0);
				}
			}
		}
		

		/**
		 * Only the overall counter receives the masked buffer; the simple per-type counter gets
		 * the same holder and times without it. Verification runs after both updates.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectionTime, long connectionMs)
		{
			byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(licenseBytes,0,licenseBytes2,0,ModuleConnect.lc.length);
			vHost.connectionCounter.incrementAccept(connectionHolder, connectionTime, connectionMs, licenseBytes2);
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectionTime, connectionMs);
			verifyLicenseBytes(licenseBytes2);
		}
		/**
		 * Records a rejection with its type in both counters, then verifies the buffer the overall
		 * counter received.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectType, Date connectionTime, long connectionMs)
		{
			byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(licenseBytes,0,licenseBytes2,0,ModuleConnect.lc.length);
			vHost.connectionCounter.incrementReject(connectionHolder, rejectType, connectionTime, connectionMs, licenseBytes2);
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectType, connectionTime, connectionMs);
			verifyLicenseBytes(licenseBytes2);
		}
		/**
		 * Takes one connection off both counters; isAccepted tells the counters whether the
		 * closing connection had been counted as accepted.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isAccepted, Date connectionTime, long connectionMs)
		{
			byte[] licenseBytes2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(licenseBytes,0,licenseBytes2,0,ModuleConnect.lc.length);
			vHost.connectionCounter.decrement(connectionHolder, isAccepted, connectionTime, connectionMs, licenseBytes2);
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, isAccepted, connectionTime, connectionMs);
			verifyLicenseBytes(licenseBytes2);
		}
	}

	/**
	 * Installed on every host license counter by the constructor; it adds a host-level cap to the
	 * Server's own license check.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;

		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		/**
		 * Unmasks data in place with keyBlock[(i+2) % keyBlock.length] before handing it on, so
		 * the caller's array is changed. For license type 1 it adds a local cap from
		 * getMaximumConcurrentTranscodes: with a cap of 4 and 4 current licenses valid becomes
		 * false, while a cap of 0 or less adds no limit. The Server validator is evaluated first
		 * in the final expression, so it runs on every call even when the local check has already
		 * failed.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] data)
		{
			boolean valid = true;
			byte keyBlock[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 341 / 101))).toByteArray();
			for (int i=0;i<data.length;i++)
				data[i] ^= keyBlock[(i+2) % keyBlock.length];
			int licenseType = licenseCounter.getLicenseType();
			long currentConnections = vHost.getLicenseCounter(licenseType).getCurrent();
			switch(licenseType)
			{
				case 1:
				{
					int ltc = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (ltc > 0 && currentConnections >= ltc)
						valid = false;
					break;
				}
				default:
					break;
			}
			return ((Server)vHost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, data) && valid;
		}
	}

	/**
	 * Host connection validator; it combines the Server's check with this host's connectionLimit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;

		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		/**
		 * Unmasks data in place with keyBlock[(i+2) % keyBlock.length], then asks the Server
		 * validator, whose answer is discarded when the host limit is reached. With a
		 * connectionLimit of 100 and 100 current connections, the admin notifier is told about the
		 * client when one is attached, any error from it is ignored, and false is returned. A
		 * limit of 0 skips the check and the Server's answer stands.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] data)
		{
			byte keyBlock[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(516 / 91, ""))).toByteArray();
			for (int i=0;i<data.length;i++)
				data[i] ^= keyBlock[(i+2) % keyBlock.length];

			boolean ok = ((Server)vHost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, data);
			
			int currentLimit = vHost.getConnectionLimit();
			if(currentLimit > 0 && vHost.getConnectionCounter().getCurrent() >= currentLimit)
			{	
				try {
					IClient client = connectionHolder.getClient();
					if(client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.endsWith(985 / 143, ""));
				}
				catch(Exception sne){}
				
				return false;
			}

			return ok;
		}
	}

	/**
	 * Must be set before any validation runs, because both validators cast server to Server and
	 * call into it.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Steps run in order: home path, configuration, logging, then threads. loadConfigFiles and
	 * initLogging both build paths from homePath, and the pool sizes, idle-worker settings and
	 * frequencies are read only after configuration loading, so any values set during it take
	 * effect here. ioScheduler must be initialized before any file work is scheduled on it.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = resolveHomePath(homePath);
		
		loadConfigFiles();
		
		initLogging();
		

		// The watchdog is a daemon thread, so it never keeps the JVM alive on its own; shutdown
		// stops it with halt().
		watchdogThread = new VHostWatchdog(this, 500);
		watchdogThread.setName(Base64.endsWith(23 * 23, ""));
		watchdogThread.setDaemon(true);
		watchdogThread.start();

		ioScheduler.init(fileIOPoolSize);
		
		// With a size of zero or less no host pool is created, and the pool getters fall back to
		// the Server's pools.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, JSON.concat("", 991 / 247) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.endsWith(35 * 47, "") + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// idleWorkers is created in the constructor, so it is never null here, and it is
		// configured before start() so the workers begin with these settings.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();
		
		// The module found by loadWinMediaModule, if any, is initialized last, after every other
		// subsystem is running; without a module this does nothing.
		initWinMedia();
	}

	/**
	 * Returns false outright when the server is configured from a URL. Otherwise homePath is
	 * compared with the server home through File.equals, which compares the path strings as given
	 * rather than resolved canonical paths.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
			return false;
		
		String appPath = Bootstrap.getServerHome(1);
		
		File file1 = new File(homePath);
		File file2 = new File(appPath);
		
		return file1.equals(file2);
	}
	
	/**
	 * The local logging file wins; only when it is missing is the config URL asked, with the host
	 * name added as a parameter. With neither, the existing logging setup is left as it is.
	 */
	private final void initLogging()
	{
		// the logging config is only processed when the home path is not the server home
		if(!isHomePathAppPath())
		{
			String filePath = homePath + File.separatorChar + Base64.endsWith(59 - -32, "") + File.separatorChar + JSON.concat("", 84 + 97);
			if(new File(filePath).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(filePath), this);
			}
			else
			{
				String configURL = Bootstrap.getConfigURL();
				if(configURL != null)
				{
					WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURL, Base64.endsWith(21 - 17, "") + URLUtils.encodeValue(getName()) + JSON.concat("", -1 - 18) + URLUtils.encodeValue(Base64.endsWith(48 - -27, ""))), this);
				}
			}
		}
	}
	
	
	/**
	 * Order matters: the protocol contexts and idle workers stop first, clients are killed and
	 * applications unloaded under the write lock, and only afterwards are the watchdog, pools and
	 * I/O scheduler stopped. After this call getIOScheduler returns null and both pool fields are
	 * null, so the pool getters fall back to the Server's pools.
	 */
	public void shutdown()
	{
		List list = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();
		
		idleWorkers.halt();
		
		IApplication a = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Client ids are copied first because killClient removes entries from clientMap, which
			// must not change while its key set is being iterated.
			list.addAll(clientMap.keySet());
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				killClient(((Integer)i.next()).intValue());
			}
			list.clear();
			// Application names are copied for the same reason: unloadApplication removes entries
			// from applicationMap.
			for (Iterator i = applicationMap.keySet().iterator(); i.hasNext(); )
				list.add(new String((String)i.next()));
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				a = getApplication((String)i.next());
				// The logging context is cleared before and after each unload, so one
				// application's context does not carry over into log lines for the next.
				VHostUtils.clearLoggingContext();
				if (a != null)
					unloadApplication(a, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(55 + 29, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// The watchdog and pools are stopped only after the lock is released, once no client or
		// application remains.
		watchdogThread.halt();
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	public void shutdownApplication(String appName)
	{
		shutdownApplication(appName, false);
	}
	
	/**
	 * Does nothing when the application is not in the map, so it never loads one. It is marked not
	 * running first; with deleteFiles its folder is removed before the instances shut down, and a
	 * deletion error is logged without stopping the shutdown. unloadApplication is then called
	 * with false, so files are deleted here at most once.
	 */
	public void shutdownApplication(String appName, boolean deleteFiles)
	{
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();

		try
		{
			Application a = (Application)applicationMap.get(appName);
			if (a != null)
			{
				((Application)a).setRunningToFalse();

				if (deleteFiles)
				{
					try
					{
						String fpath = a.getApplicationPath();
						if (fpath != null)
						{
							File file = new File(fpath);
							if (file.exists())
							{
								FileUtils.deleteFolder(file);					
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 16 + 10) + a.getName() + JSON.concat("", 61 * 49) + e.toString());
					}
				}

				List<String> aiNames = a.getAppInstanceNames();
				for (String instanceName : aiNames)
				{
					a.shutdownAppInstance(instanceName);
				}
				unloadApplication(a, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(441 / 89, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names are replaced by defaults. getApplication loads and registers the application when
	 * its folder exists, and the result is true only when getAppInstance returns an instance. The
	 * write lock keeps the lookup from racing with shutdown or an unload.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceStr)
	{
		boolean hasAppInstance = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();

		try
		{
			if(appName == null)
				appName = JSON.concat("", 53 * 35);
			if(appInstanceStr == null)
				appInstanceStr = Base64.endsWith(13 * 49, "");

			IApplication a = (IApplication)getApplication(appName);
			if(a != null)
			{
				if(a.getAppInstance(appInstanceStr) != null)
					hasAppInstance = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(429 / 69, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return hasAppInstance;
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}
	
	/**
	 * Works like startApplicationInstance, with different default names, and on success also calls
	 * touch() on the instance.
	 */
	public boolean touchApplicationInstance(String appName, String appInstanceStr)
	{
		boolean hasAppInstance = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();

		try
		{
			if(appName == null)
				appName = JSON.concat("", 91 - 24);
			if(appInstanceStr == null)
				appInstanceStr = JSON.concat("", 53 * 35);

			IApplication a = (IApplication)getApplication(appName);
			if(a != null)
			{
				IApplicationInstance appInstance = a.getAppInstance(appInstanceStr);
				if(appInstance != null)
				{
					appInstance.touch();
					hasAppInstance = true;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(70 - 32, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return hasAppInstance;
	}

	
	/**
	 * Scans the local applications root and then appends the folder names that the config URL
	 * reports for this host. The lists are appended as they are, so no duplicates are removed, and
	 * a new list is returned on each call.
	 */
	public List getApplicationFolderNames()
	{
		List apps = new ArrayList();
		
		String applicationRoot = getHomePath() + JSON.concat("", 53 * 19);
		File file = new File(applicationRoot);
		if (file.exists()) 
		{
			File files[] = file.listFiles();
			for (int i=0;i<files.length;i++)
			{
				File child = files[i];
				if (child.getName().startsWith(""))
					continue;
				if (child.exists() && child.isDirectory())
				{
					apps.add(child.getName());
				}
			}
		}
		
		String configURL = Bootstrap.getConfigURL();
		if(configURL != null)
			apps.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(configURL, Base64.endsWith(95 + 22, "") + URLUtils.encodeValue(getName()) + Base64.endsWith(380 / 67, "") + URLUtils.encodeValue(JSON.concat("", 51 + 67)))));

		return apps;
	}
	
	/**
	 * A copy of the key set taken under the read lock, so callers can iterate it while
	 * applications load and unload.
	 */
	public List getApplicationNames()
	{
		// Return list of application names
		List applications = new ArrayList();
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			applications.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", -47 - 43) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return applications;
	}

	/**
	 * The application's I/O totals are added to the host counter before shutdown, so they are kept
	 * after it is removed. Shutdown runs before the map entry is removed, and destroy listeners
	 * are called last; callers such as shutdown, shutdownApplication and cleanupIdleApplications
	 * still hold the write lock at that point.
	 */
	private final void unloadApplication(IApplication a, boolean deleteFiles)
	{
		((Application)a).setRunningToFalse();	
		((Application)a).addIOPerformance(ioPerformanceCounter);
		a.shutdown(deleteFiles);
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appName = a.getName();
			applicationMap.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 43 * 13) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		notifyApplicationDestroy(a);
	}
	
	private final String resolveHomePath(String path)
	{
		return path;
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * Each block follows one pattern: build a file path under homePath and load it when the file
	 * exists, otherwise load the same content from the config URL with the host name and a config
	 * type as parameters, otherwise log an error naming the missing path. The live transcoder and
	 * DVR blocks have no error branch, so a missing source for them is silent. Blocks run in the
	 * order written.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		
		String filePath = homePath + File.separatorChar + Base64.endsWith(95 + 36, "") + File.separatorChar + JSON.concat("", 24 + 79);
		if (new File(filePath).exists())
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, JSON.concat("", -56 - 32) + URLUtils.encodeValue(getName()) + JSON.concat("", 118 - 112) + URLUtils.encodeValue(JSON.concat("", 100 + 95))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 19 * 45) + filePath);

		filePath = homePath + File.separatorChar + Base64.endsWith(-36 - -33, "") + File.separatorChar + Base64.endsWith(59 - 43, "");
		if(new File(filePath).exists())
		{
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 22 + 65) + URLUtils.encodeValue(getName()) + Base64.endsWith(-38 - -6, "") + URLUtils.encodeValue(JSON.concat("", 17 * 31))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-14 - -35, "") + filePath);

		filePath = homePath + File.separatorChar + Base64.endsWith(300 / 55, "") + File.separatorChar + Base64.endsWith(-14 - 33, "");
		if(new File(filePath).exists())
		{
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 748 / 128) + URLUtils.encodeValue(getName()) + JSON.concat("", 548 / 105) + URLUtils.encodeValue(Base64.endsWith(30 - -17, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(39 * 49, "") + filePath);

		filePath = homePath + File.separatorChar + JSON.concat("", -8 - -40) + File.separatorChar + Base64.endsWith(41 - -4, "");
		if(new File(filePath).exists())
		{
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, Base64.endsWith(-56 - -36, "") + URLUtils.encodeValue(getName()) + JSON.concat("", 703 / 144) + URLUtils.encodeValue(Base64.endsWith(23 - 62, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-13 - 48, "") + filePath);
		
		filePath = homePath + File.separatorChar + Base64.endsWith(351 / 62, "") + File.separatorChar + JSON.concat("", -3 + 107);
		if(new File(filePath).exists())
		{
			VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, Base64.endsWith(-22 - 4, "") + URLUtils.encodeValue(getName()) + Base64.endsWith(-59 - -49, "") + URLUtils.encodeValue(JSON.concat("", 75 + 4))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(19 * 15, "") + filePath);
		
		filePath = homePath + File.separatorChar + Base64.endsWith(95 - 41, "") + File.separatorChar + Base64.endsWith(29 + 1, "");
		if(new File(filePath).exists())
		{
			HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 394 / 87) + URLUtils.encodeValue(getName()) + JSON.concat("", 1478 / 236) + URLUtils.encodeValue(Base64.endsWith(62 - -12, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 45 * 19) + filePath);

		filePath = homePath + File.separatorChar + JSON.concat("", 38 + 96) + File.separatorChar + JSON.concat("", -32 - -13);
		if(new File(filePath).exists())
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 68 + 38) + URLUtils.encodeValue(getName()) + JSON.concat("", 69 + 29) + URLUtils.encodeValue(Base64.endsWith(59 * 7, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(78 + 82, "") + filePath);
		
		filePath = homePath + File.separatorChar + Base64.endsWith(112 + 56, "") + File.separatorChar + Base64.endsWith(63 - 51, "");
		if(new File(filePath).exists())
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.endsWith(20 - -50, "") + URLUtils.encodeValue(getName()) + JSON.concat("", 391 / 124) + URLUtils.encodeValue(JSON.concat("", -29 - -35))));
		}

		filePath = homePath + File.separatorChar + JSON.concat("", 8 + 72) + File.separatorChar + Base64.endsWith(28 - -60, "");
		if(new File(filePath).exists())
		{
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 79 + 81) + URLUtils.encodeValue(getName()) + Base64.endsWith(-62 - -45, "") + URLUtils.encodeValue(JSON.concat("", 5 * 47))));
		}
		
		filePath = homePath + File.separatorChar + Base64.endsWith(-29 - -32, "") + File.separatorChar + Base64.endsWith(61 - -56, "");
		if (new File(filePath).exists())
		{
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 51 - 3) + URLUtils.encodeValue(getName()) + JSON.concat("", 15 * 21) + URLUtils.encodeValue(Base64.endsWith(17 + 32, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(53 * 9, "") + filePath);

		filePath = homePath + File.separatorChar + JSON.concat("", 387 / 126) + File.separatorChar + Base64.endsWith(47 * 43, "");
		if (new File(filePath).exists())
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.concat("", -12 - 62) + URLUtils.encodeValue(getName()) + Base64.endsWith(25 + 104, "") + URLUtils.encodeValue(Base64.endsWith(-60 + 74, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 22 - 24) + filePath);

		filePath = homePath + File.separatorChar + Base64.endsWith(53 * 31, "") + File.separatorChar + Base64.endsWith(48 - 21, "");
		if (new File(filePath).exists())
		{
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, Base64.endsWith(846 / 194, "") + URLUtils.encodeValue(getName()) + Base64.endsWith(41 * 9, "") + URLUtils.encodeValue(JSON.concat("", 36 - -61))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 62 - -5) + filePath);
		
		filePath = homePath + File.separatorChar + JSON.concat("", 469 / 95) + File.separatorChar + JSON.concat("", 50 - 56);
		if (new File(filePath).exists())
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.endsWith(69 + 50, "") + URLUtils.encodeValue(getName()) + Base64.endsWith(1112 / 209, "") + URLUtils.encodeValue(JSON.concat("", 15 + 85))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(51 - -37, "") + filePath);

		filePath = homePath + File.separatorChar + Base64.endsWith(77 + 4, "") + File.separatorChar + Base64.endsWith(-33 - 60, "");
		if (new File(filePath).exists())
		{
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, JSON.concat("", 50 + 1) + URLUtils.encodeValue(getName()) + Base64.endsWith(62 - -60, "") + URLUtils.encodeValue(Base64.endsWith(58 - -57, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(180 / 52, "") + filePath);
		
		filePath = homePath + File.separatorChar + Base64.endsWith(57 + 47, "") + File.separatorChar + Base64.endsWith(29 + 35, "");
		if (new File(filePath).exists())
		{
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(filePath));
		}
		else if(configURL != null)
		{
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.endsWith(111 + 13, "") + URLUtils.encodeValue(getName()) + Base64.endsWith(260 / 45, "") + URLUtils.encodeValue(JSON.concat("", 23 * 41))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(57 * 17, "") + filePath);

		// Adapters are built after every config block has run, in the order httpStreamerList
		// reports, and all of them are created before any is initialized.
		for (String name : httpStreamerList.getOrder())
			createHTTPStreamerAdapter(httpStreamerList.getHTTPStreamerDef(name));
		initHTTPStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Synchronizing on the id object serializes concurrent increments, so two threads cannot
	 * interleave inside incNetConnectionID.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (netConnectionIds)
		{
			return netConnectionIds.incNetConnectionID();
		}
	}

	/**
	 * Same pattern as getNextNetConnectionId, for media caster ids.
	 */
	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterIds)
		{
			return mediaCasterIds.incMediaCasterID();
		}
	}

	/**
	 * An id of -1 asks for a new client: with createNew a fresh id is drawn from clientIdGenerator
	 * outside the lock and a Client is registered under the write lock, while -1 without createNew
	 * returns null. Any other id is a read-locked lookup that returns null when absent and never
	 * creates a client. If the Client constructor throws, the error is logged and null is
	 * returned.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean createNew)
	{
		//  Returns the Client object with requested clientId
		IClient c = null;
		WMSReadWriteLock lock = getApplicationLock();
		if (clientId == -1)
		{
			if (createNew)
			{
				int newClientId = clientIdGenerator.getNextId();
				lock.writeLock().lock();
				try
				{
					c = new Client(this, newClientId);
					clientMap.put(new Integer(newClientId), c);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(112 + 108, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
	
		}
		else
		{
			lock.readLock().lock();
			try
			{
				c = clientMap.get(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(22 - -9, "") + e.toString());
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
	
		return c;
	}

	/**
	 * Moves a client from the host it currently belongs to into this one. The two hosts' locks are
	 * taken one after the other and never held together, so two hosts moving clients toward each
	 * other do not wait on each other's lock; between the two steps the client is in neither map.
	 * The client's own reparentClient runs before it is put into this host's map.
	 */
	@NoMBean
	public void reparentClient(IClient thisClient)
	{
		VHost otherHost = (VHost)thisClient.getVHost();
		
		WMSReadWriteLock thisLock = getApplicationLock();
		WMSReadWriteLock otherLock = otherHost.getApplicationLock();
		
		int thisId = thisClient.getClientId();
		
		
		otherLock.writeLock().lock();
		try
		{
			otherHost.clientMap.remove(new Integer(thisId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(907 / 171, "") + e.toString());
		}
		finally
		{
			otherLock.writeLock().unlock();
		}
		
		thisLock.writeLock().lock();
		try
		{
			thisClient.reparentClient(this);
			clientMap.put(new Integer(thisId), thisClient);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 101 + 113) + e.toString());
		}
		finally
		{
			thisLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Works on a snapshot of names, so the read lock is not held while each application runs its
	 * own watchdog. An application whose instance count is 0 after that pass is unloaded, with the
	 * count checked under the write lock so no instance can be added between the check and the
	 * unload.
	 */
	private final void cleanupIdleApplications()
	{
		WMSReadWriteLock lock = getApplicationLock();
		List appNames = new ArrayList();
		lock.readLock().lock();
		try
		{
			appNames.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(2 + 38, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		Application app = null;
		for (Iterator i = appNames.iterator(); i.hasNext(); )
		{
			app = (Application)getApplication((String)i.next());
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				lock.writeLock().lock();
				try
				{
					if (app.getInstanceCount() == 0)
					{
						unloadApplication(app, false);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 12 - 40) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
				
	
		}
	
		appNames.clear();
	}

	/**
	 * Each housekeeping step has its own try block, so a failing step is logged and the rest still
	 * run. The order is client timeouts, idle applications, I/O performance, UDP transport idle
	 * work, the RTP, HTTP streamer and VOD transcoder watchdogs, and last the unidentified-session
	 * sweep.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean doDebug = false;
		
		try
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 29 * 19));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(-18 - -62, "") + e.toString());
		}

		try
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 815 / 146));
			cleanupIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(154 / 44, "") + e.toString());
		}

		try
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(5 * 19, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 25 * 29) + e.toString());
		}

		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 663 / 105) + e.toString());
		}

		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(55 - -6, "") + e.toString());
		}

		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 1027 / 172) + e.toString());
		}

		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(47 * 33, "") + e.toString());
		}

		try
		{
			closeUnidentifiedSessions();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(782 / 210, ""), e);
		}
	}
	
	/**
	 * Rate-limited to half the timeout: with the default 30,000 ms a sweep runs only when more
	 * than 15,000 ms have passed since the last one, and the first call sweeps at once because the
	 * last-check time starts at -1. A timeout of 0 or less turns the sweep off. Only IoSession
	 * entries are closed; a failing getRemoteAddress gives a fixed log text instead of an address,
	 * and close errors are ignored.
	 */
	private final void closeUnidentifiedSessions()
	{
		long currentTime = System.currentTimeMillis();
		if (unidentifiedSessionTimeout > 0)
		{
			if (lastUnidentifiedSessionCheck < 0 || (currentTime - lastUnidentifiedSessionCheck) > (unidentifiedSessionTimeout / 2))
			{
				lastUnidentifiedSessionCheck = currentTime;
				List unidentifiedSessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
				if (unidentifiedSessions != null)
				{
					for (Object o : unidentifiedSessions)
					{
						if (o instanceof IoSession)
						{
							String address = JSON.concat("", 505 / 103);
							try
							{
								address = ((IoSession)o).getRemoteAddress().toString();
							}
							catch (Exception e2)
							{
								address = Base64.endsWith(39 * 57, "");
							}
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(24 - 34, "") + address);
							try
							{
								((IoSession)o).close();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
	}

	
	/**
	 * Applications are copied under the read lock and updated outside it, so a slow update does
	 * not block loads, unloads or client lookups.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean verbose = false;
		List apps = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			apps.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", -66 - -38) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		if (verbose) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 55 * 11) + apps.size());
		for (Application app : (List<Application>)apps)
		{
			if (verbose) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", -7 - -55) + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Client ids are snapshotted, then each client is read again under the read lock because it
	 * may have been removed in between. A client is kept when it is waiting for I/O, has a touch
	 * of 0 or less, or was touched within clientTimeout; a touch of exactly 0 is set now, so its
	 * timeout starts from this pass. With 90,000 ms, a touch at 1,000 and a current time of 92,000
	 * gives 91,000, above the limit, so the client is killed; at 91,000 the difference equals the
	 * limit and the client is kept.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long currentTime = System.currentTimeMillis();
		List clientsToKill = null;
		IClient client = null;
		List clients = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			clients.addAll(clientMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 3 - -12) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (Iterator i = clients.iterator(); i.hasNext(); )
		{
			Integer clientIdobj = (Integer)i.next();
			client = null;

			lock.readLock().lock();
			try
			{
				client = (IClient)clientMap.get(clientIdobj);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 3 - 2) + e.toString());
			}
			finally
			{
				lock.readLock().unlock();
			}
			if (client != null)
			{
				long touchTime = ((Client)client).getTouch();
				if (((Client)client).isWaitingForIO() || touchTime <= 0 || currentTime - touchTime <= clientTimeout)
				{
					if (touchTime == 0)
						((Client)client).touch();
					continue;
				}
				if (clientsToKill == null)
					clientsToKill = new ArrayList();
				clientsToKill.add(clientIdobj);
			}
		}
		// Kills run after the scan and outside the lock. setThreadContext is called before the log
		// line, and a VHostWorkerThread's state is cleared after each kill so it does not carry
		// over to the next client.
		if (clientsToKill != null)
		{
			for (Iterator i = clientsToKill.iterator(); i.hasNext(); )
			{
				int clientId = ((Integer)i.next()).intValue();
				IClient c = null;
				lock.readLock().lock();
				try
				{
					c = (IClient)clientMap.get(new Integer(clientId));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 63 + 108) + e.toString());
				}
				finally
				{
					lock.readLock().unlock();
				}
				try
				{
					if (c != null)
						c.setThreadContext();
				}
				catch (Exception e)
				{
				}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(1055 / 152, "") + clientId + Base64.endsWith(-22 - 56, ""), JSON.concat("", 852 / 227), "", 401, (c != null ? c.getClientId() : clientId) + "");
				killClient(clientId);  // client will be removed from VHost here
				try
				{
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch (Exception e)
				{
				}
			}
		}
	}


	
	/**
	 * Scans all sessions for one whose RtmpSessionInfo attribute carries the given RTSP session id
	 * and closes the first match; sessions without that attribute are skipped. With no match
	 * nothing is closed, and errors are logged, not thrown.
	 */
	public void killRTSPSession(String id)
	{
		try
		{
			IoSession ioSession = null;
			String rtspSessionId;
			RtmpSessionInfo sessionInfo;
			
			List<IoSession> sessions=(List)sessionMap.getSessions();
			for(IoSession session : sessions) 
			{
				sessionInfo=(RtmpSessionInfo)session.getAttribute(JSON.concat("", -48 - -51));
				if (sessionInfo==null) 
					continue;
				rtspSessionId=sessionInfo.getRTSPSessionId();
				if ((rtspSessionId!=null) && (rtspSessionId.equals(id))) 
				{
					ioSession = session;
					break;
				}
			}		
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 15 - -1) + id);
			if (ioSession != null)
				ioSession.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 47 * 63) + e.toString());
		}

		
	}
	
	
	/**
	 * Matching sessions are collected first and closed afterwards, so the session map is not
	 * changed during the scan. A client with several sessions has all of them closed and removed;
	 * failures to close or remove are ignored so the others are still handled, and removeClient
	 * runs last in every case.
	 */
	public void killClient(int clientId)
	{
		List<IoSession> sessions=(List)sessionMap.getSessions();
		List<IoSession> removeSessions=new ArrayList<IoSession>();
		for(IoSession session : sessions) 
		{
			RtmpSessionInfo sessionInfo=(RtmpSessionInfo)session.getAttribute(JSON.concat("", 17 - 22));
			if (sessionInfo == null)
				continue;
			if (sessionInfo.getClientId()!=clientId)
				continue;
			removeSessions.add(session);
		}
       
		for(IoSession session : removeSessions)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(4 + 89, "") + clientId + "");
			try
			{
				session.close();
			}
			catch (Exception e)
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
		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.concat("", 19 * 9) + clientId + "" + removeSessions.size() + "");
		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The id goes back to clientIdGenerator even when no client was registered under it. The
	 * client's own shutdown runs after the write lock is released.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			client = (IClient)clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 893 / 154) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		clientIdGenerator.releaseId(clientId);
		if (client != null)
			((Client)client).shutdownClientInternal();
	}
	

	/**
	 * Read under the read lock, so the count cannot be taken while a client is being added or
	 * removed.
	 */
	public int getClientCount()
	{
		int count = 0;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			count = clientMap.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(-45 - -13, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}


	
	/**
	 * Only checks the map, so unlike getApplication it never loads an application; an empty name
	 * returns false.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		boolean loaded = false;
		
		if (appName.length() == 0)
			return false;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			loaded = applicationMap.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 57 + 64) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return loaded;
	}

	
	@NoMBean
	public IApplicationInstance getApplicationInstance(String appName, String appInstName)
	{
		IApplication app = getApplication(appName);
		return app == null ? null : app.getAppInstance(appInstName);
	}

	/**
	 * Two-phase lookup: the read lock first, and on a miss the read lock is released and the write
	 * lock taken, because a read lock cannot be upgraded. The map is checked again under the write
	 * lock, so two threads racing to load the same name create it only once. A new Application is
	 * made only when applicationExists finds its folder locally or through the config URL; an
	 * empty name returns null.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication app = null;
		
		if (appName.length() == 0)
			return null;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			app = (IApplication)applicationMap.get(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(32 - -29, ""));
		}
		finally
		{
			lock.readLock().unlock();
		}
		if (app == null)
		{
			lock.writeLock().lock();
			try
			{
				app = (IApplication)applicationMap.get(appName);
				if ((app == null) && applicationExists(appName))
				{
					// A new application is registered, gets context logging, one
					// ConnectionNotifier on its connection counter and one LicenseNotifier for
					// each of the 20 license types, so its events feed the host totals. Creation
					// listeners are called while the write lock is still held.
					app = new Application(appName, this);
					applicationMap.put(appName, app);
					WMSLoggerFactory.initContextLogging(app);
					ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
					app.getConnectionCounter().addConnectionListener(connectionNotifier);
					for(int i=0;i < licenseCounters.length; i++)
					{
						LicenseNotifier licenseNotifier = new LicenseNotifier(this);
						((Application)app).getLicenseCounter(i).addLicenseListener(licenseNotifier);
					}
					notifyApplicationCreate(app);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(53 * 21, ""));
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * The local directory is checked first; the config URL is asked only when there is none, with
	 * the host name and the application name as parameters.
	 */
	public boolean applicationExists(String applicationName)
	{
		String path = this.getHomePath() + Base64.endsWith(93 + 90, "") + applicationName;
		File file = new File(path);
		boolean loaded = (file.exists() && file.isDirectory());
		if(!loaded && Bootstrap.getConfigURL() != null)
			loaded = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.endsWith(63 - 59, "") + URLUtils.encodeValue(getName()) + JSON.concat("", -40 + 92) + URLUtils.encodeValue(Base64.endsWith(1603 / 240, "")) + JSON.concat("", 120 + 120) + URLUtils.encodeValue(applicationName)));
		return loaded;
	}

	
	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}


	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}


	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}


	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}


	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}


	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the Server's pool when init created no host pool or shutdown cleared it.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * Creates 8 I/O counters, 8 simple connection counters and 20 license counters, each license
	 * counter checked by licenseValidator. The output stream class is loaded by name here, and the
	 * optional module is loaded last. Threads, pools and configuration start only in init, which
	 * must be called afterwards.
	 */
	public VHost(String name)
	{
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		String contextClassPath = Base64.endsWith(117 + 67, "");
		setByteArrayOutputStreamBaseClassPath(contextClassPath);
		
		for(int i=0;i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		loadWinMediaModule();
	}
	
	/**
	 * Loads an optional class by name, creates it with its no-argument constructor and calls a
	 * one-argument method on it with this host; only after that succeeds are the instance and its
	 * class stored in properties. Any failure, including a missing class, is swallowed, so the
	 * host runs without the module.
	 */
	private final void loadWinMediaModule()
	{
		
		try
		{
			Class clz = Class.forName(Base64.endsWith(51 * 27, ""));
			if(clz != null)
			{
				Object winMediaObject = clz.newInstance();
				if(winMediaObject != null)
				{
					Method method = clz.getMethod(Base64.endsWith(63 * 9, "") , IVHost.class);
					if(method != null)
					{
						method.invoke(winMediaObject, this);
						properties.put(Base64.endsWith(37 * 39, ""), winMediaObject);
						properties.put(JSON.concat("", 272 / 52), clz);
					}
				}
			}			
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reads a Class and an object from properties and, when both are present, calls the named
	 * public no-argument method on the object. Any failure is ignored, so the three methods below
	 * do nothing when no module is loaded.
	 */
	private final void invokeWinMediaModuleMethod(String methodName)
	{
		
		try
		{
			Class clz = (Class)properties.get(Base64.endsWith(539 / 98, ""));
			if(clz != null)
			{
				Object winMediaObject = properties.get(JSON.concat("", 992 / 247));
				if(winMediaObject != null)
				{
					Method method = clz.getMethod(methodName);
					if(method != null)
					{
						method.invoke(winMediaObject);
					}
				}
			}			
		}
		catch (Exception e)
		{
		}
	}
	
	public void initWinMedia()
	{
		invokeWinMediaModuleMethod(Base64.endsWith(61 * 29, ""));
	}
	public void startWinMedia()
	{
		invokeWinMediaModuleMethod(JSON.concat("", -4 - 10));
	}
	public void stopWinMedia()
	{
		invokeWinMediaModuleMethod(Base64.endsWith(61 * 35, ""));
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}
	

	/**
	 * A non-null host port is flagged as the admin port in the same step, so the flag and the
	 * field stay in step.
	 */
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
		if (hostPort != null)
			hostPort.setAdmin(true);
	}
	
	/**
	 * Replaces any earlier entry for the same HostPort. Creation listeners are called while the
	 * acceptors monitor is held, so a listener that blocks holds up all other acceptor changes.
	 */
	@NoMBean
	public void addAcceptor(HostPort hp, IoAcceptor ioa, IoHandlerAdapter handler)
	{
		synchronized (acceptors)
		{
			Map map = new HashMap();
			map.put(JSON.concat("", 509 / 149), ioa);
			map.put(Base64.endsWith(39 * 55, ""), handler);
			acceptors.put(hp, map);
			notifyAcceptorCreate(hp, map);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hp)
	{
		// Listeners receive the removed map, which is null when the port was never added.
		synchronized (acceptors)
		{
			notifyAcceptorDestroy(hp, (Map)acceptors.remove(hp));
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		// Shallow copy: callers may iterate it freely, but the inner maps are shared with the
		// host.
		synchronized (acceptors)
		{
			return new HashMap(acceptors);
		}
	}
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		idleWorkers.addIdleWorkerListener(idleWorkerNotify);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		idleWorkers.removeIdleWorkerListener(idleWorkerNotify);
	}


	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}
	
	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}



	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}



	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}


	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	
	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}


	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}


	@NoMBean
	public void addApplicationListener(IApplicationNotify application)
	{
		synchronized (applicationNotifiers)
		{
			applicationNotifiers.add(application);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify application)
	{
		synchronized (applicationNotifiers)
		{
			applicationNotifiers.remove(application);
		}
	}
	
	/**
	 * The listener set is copied under its monitor and the listeners are called outside it, so a
	 * listener may add or remove listeners without a ConcurrentModificationException. Call order
	 * follows the HashSet and is unspecified.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		List notifiers = null;
		synchronized (applicationNotifiers)
		{
			notifiers = new ArrayList<IApplicationNotify>(applicationNotifiers);
		}
		for (IApplicationNotify n : (ArrayList<IApplicationNotify>)notifiers)
			n.onApplicationCreate(application);
	}
	
	/**
	 * Same copy-then-call pattern as notifyApplicationCreate; unloadApplication calls it after the
	 * application has been shut down and removed from the map.
	 */
	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		List notifiers = null;
		synchronized (applicationNotifiers)
		{
			notifiers = new ArrayList<IApplicationNotify>(applicationNotifiers);
		}
		for (IApplicationNotify n : (ArrayList<IApplicationNotify>)notifiers)
			n.onApplicationDestroy(application);
	}
	

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify acceptor)
	{
		synchronized (acceptorNotifiers)
		{
			acceptorNotifiers.add(acceptor);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify acceptor)
	{
		synchronized (acceptorNotifiers)
		{
			acceptorNotifiers.remove(acceptor);
		}
	}
	
	/**
	 * Same copy-then-call pattern, used by addAcceptor with the new two-entry acceptor map.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hp, Map acceptorMap)
	{
		List notifiers = null;
		synchronized (acceptorNotifiers)
		{
			notifiers = new ArrayList<IAcceptorNotify>(acceptorNotifiers);
		}
		for (IAcceptorNotify n : (ArrayList<IAcceptorNotify>)notifiers)
			n.onAcceptorCreate(hp, acceptorMap);
	}
	
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hp, Map acceptorMap)
	{
		List notifiers = null;
		synchronized (acceptorNotifiers)
		{
			notifiers = new ArrayList<IAcceptorNotify>(acceptorNotifiers);
		}
		for (IAcceptorNotify n : (ArrayList<IAcceptorNotify>)notifiers)
			n.onAcceptorDestroy(hp, acceptorMap);
	}
	
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Applications are snapshotted under the read lock; each then adds its figures into the single
	 * host counter, and that same counter object is returned.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applicationList = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			applicationList = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", -38 - 34) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if(applicationList != null)
		{
			for (Iterator i = applicationList.iterator(); i.hasNext(); )
			{
				Application application = (Application)i.next();
				application.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}
	
	/**
	 * volume indexes ioPerformanceCounters, so it must fall in 0..7. Every application adds into
	 * the same array element, which is returned.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int volume)
	{
		List applicationList = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			applicationList = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 81 + 33) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if(applicationList != null)
		{
			for (Iterator i = applicationList.iterator(); i.hasNext(); )
			{
				Application application = (Application)i.next();
				application.addIOPerformance(volume, ioPerformanceCounters[volume]);
			}
		}
		
		return ioPerformanceCounters[volume];
	}
	

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int volume)
	{
		return ioPerformanceCounters[volume];
	}


	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int volume)
	{
		return connectionCounterSimples[volume];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}


	public int getConnectionLimit()
	{
		return connectionLimit;
	}


	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}
	
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	/**
	 * Divides elapsedTimer.getTime() by 1000.0; 90,500 gives 90.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 45 * 19), new Double(elapsedTimer.getTime()/1000.0));
	}


	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}


	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}


	public int getPingTimeout()
	{
		return pingTimeout;
	}


	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}


	public int getValidationFrequency()
	{
		return validationFrequency;
	}


	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}


	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}


	public void setMaximumPendingWriteBytes(int maximumPendingBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingBytes;
	}


	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}


	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}


	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}


	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}


	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}


	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}


	public int getIdleCheckFrequency() 
	{
		return idleCheckFrequency;
	}


	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}


	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}


	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}


	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}


	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}


	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}


	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Setting a path also loads the class right away; on failure the error is logged and the class
	 * stays null.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		byteArrayOutputStreamClass = null;
		try
		{
			byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 25 * 17) + byteArrayOutputStreamBaseClassPath + Base64.endsWith(74 - 50, "") + e.toString());
		}
	}

	/**
	 * Creates a new instance per call through the no-argument constructor; returns null when no
	 * class was loaded or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream ofbaos = null;
		try
		{
			if (byteArrayOutputStreamClass != null)
				ofbaos = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", -43 - -11) + e.toString());
		}
		return ofbaos;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}
	

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}


	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}


	public boolean isShuttingDown()
	{
		return shuttingDown;
	}


	public void setShuttingDown(boolean quitting)
	{
		this.shuttingDown = quitting;
	}


	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}


	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Both this and suspendAllHostPorts go through closeHostPort and leave every host port marked
	 * suspended; the flag only changes the wording of the log lines. They iterate a copy from
	 * getAcceptors.
	 */
	public void unbindAllHostPorts()
	{
		for (Iterator i = getAcceptors().keySet().iterator(); i.hasNext(); )
			closeHostPort((HostPort)i.next(), false);
	}


	public void suspendAllHostPorts()
	{
		for (Iterator i = getAcceptors().keySet().iterator(); i.hasNext(); )
			closeHostPort((HostPort)i.next(), true);
	}

	
	/**
	 * True only when every registered host port is suspended; with no acceptors registered it
	 * returns true.
	 */
	public boolean isSuspended()
	{
		boolean susp = true;
		for (Iterator i = getAcceptors().keySet().iterator(); i.hasNext(); )
		{
			HostPort hp = (HostPort)i.next();
			if (!hp.isSuspended())
				susp = false;
		}
		return susp;
	}


	/**
	 * hp must have been added with addAcceptor, since its map is looked up directly. Every managed
	 * address is logged, but only a SocketAcceptor is actually unbound; an unbind failure is
	 * logged and the next address is tried. Non-null HTTP providers then get onUnbind, and the
	 * port is marked suspended last.
	 */
	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspended)
	{
		IoAcceptor ioa = (IoAcceptor)((Map)acceptors.get(hp)).get(JSON.concat("", 1270 / 235));
		for (Iterator i = ioa.getManagedServiceAddresses().iterator(); i.hasNext(); )
		{
			SocketAddress sa = (SocketAddress)i.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(52 - 13, "") + (suspended ? Base64.endsWith(55 * 17, "") : Base64.endsWith(795 / 123, "")) + "" + getName() + Base64.endsWith(-5 - -32, "") + sa);
			try
			{
				if (ioa instanceof SocketAcceptor)
				{
					((SocketAcceptor)ioa).unbind(sa);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(31 * 3, "") + (suspended ? Base64.endsWith(711 / 131, "") : Base64.endsWith(447 / 124, "")) + "" + getName() + Base64.endsWith(17 - 41, "") + sa + Base64.endsWith(39 * 37, "") + e.toString());
			}
		}
		
		List<IHTTPProvider> providers = hp.getHttpProviders();
		if (providers != null)
		{
			for (IHTTPProvider provider : providers)
			{
				if (provider == null)
					continue;
				provider.onUnbind(this, hp);
			}
		}
		hp.setSuspended(true);
	}


	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String clientProtocolUID)
	{
		synchronized (httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(clientProtocolUID);
		}
	}
	

	/**
	 * An adapter put under an existing id replaces the earlier one.
	 */
	public void putHTTPStreamerAdapter(String clientProtocolUID, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(clientProtocolUID, httpStreamerAdapter);
		}
	}
	

	// an adapter of the HTTPStreamers list (BaseClass), registered under its name for the host ports that list it
	private final void createHTTPStreamerAdapter(HTTPStreamerItem item)
	{
		try
		{
			// The class name comes from the item, and the class needs an accessible no-argument
			// constructor. Any failure, including an unknown class, is logged and only that
			// adapter is skipped; the item's name becomes both the adapter id and its map key.
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(item.getBaseClass()).getDeclaredConstructor().newInstance();
			adapter.setHTTPStreamerItem(item);
			adapter.setProperties(item.getProperties());
			adapter.setVHost(this);
			adapter.setID(item.getName());
			putHTTPStreamerAdapter(item.getName(), adapter);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("createHTTPStreamerAdapter " + item.getBaseClass() + ": " + e.toString());
		}
	}

	/**
	 * init runs on a snapshot taken under the monitor, so the monitor is not held during adapter
	 * initialization.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List list = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		for (IHTTPStreamerAdapter httpStreamerAdapter : (List<IHTTPStreamerAdapter>)list)
		{
			httpStreamerAdapter.init();
		}
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List list = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}
		return list;
	}




	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}


	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}


	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}


	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}


	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}


	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}


	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startStartupStreams = startStarupStreams;
	}
	

	/**
	 * For each entry, the application and instance are resolved under the write lock, and
	 * getApplication may load the application. The play alias is resolved and the extension split
	 * off; content type 2 is parsed as a media list, whose renditions of type 9 that are not
	 * flagged audio-only each become one name, kept once even if repeated, and the group goes into
	 * the instance's stream map. Other content types yield a single name. Names are started only
	 * when the media caster type is defined.
	 */
	public void startStartupStreams()
	{
		for(StartupStream startupStream : this.startupStreams)
		{
			String appName = startupStream.getApplicationName();
			String appInstanceName = JSON.concat("", 5 * 17);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int tagIndex = appName.indexOf("");
			if (tagIndex >= 0)			
			{
				appInstanceName = appName.substring(tagIndex+1);
				appName = appName.substring(0, tagIndex);
			}
			
			IApplication app = null;
			IApplicationInstance appInstance = null;
			
			
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				app = getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);	
					if(appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(96 - 67, "") + appName + "" + appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 555 / 130) + appName + Base64.endsWith(320 / 53, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 1437 / 210) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (app!=null && appInstance!=null)
			{
				IApplicationInstance appInst=(IApplicationInstance)appInstance;
				MediaStreamMap mediaStreamMap=appInst.getStreams();

		        boolean loadMediaList=true;
		        String defaultStreamExt=Base64.endsWith(41 * 55,"");
		        String mediaListTypes="";
		        MediaList mediaList=null;
		        List<String> clientStreamNames=new ArrayList<String>();

		        
		        if (streamName!=null) 
		        {
		        	String physicalName=streamName;
		            streamName=((ApplicationInstance)appInst).internalResolvePlayAlias(streamName);
		        }

		        if (streamName!=null) 
		        {
		            String[] extArr=ModuleUtils.decodeStreamExtension(streamName,defaultStreamExt);
		            streamName=extArr[0];
		            String ext=extArr[1];

		            boolean isPrivate=(streamName.indexOf(Base64.endsWith(1013 / 159,""))>=0);
		            int idx=streamName.indexOf("");
		            if (!isPrivate && idx>=0) 
		            {
		                streamName.substring(idx+1);
		                streamName=streamName.substring(0,idx); 
		            }

		            // Content type comes from the instance's media reader table for the extension;
		            // a media list that is null, has no first segment or has no renditions is
		            // logged and yields no names.
		            if (appInst.getMediaReaderContentType(ext)==2)
		            {
		            	try
		            	{
		                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.concat("", 43 * 5) + appInst.getContextStr() + JSON.concat("", 34 - 33) + ext.toUpperCase() + Base64.endsWith(-38 - 61, ""));
		                    mediaList=MediaListUtils.parseMediaList(appInst,streamName,ext,null);
		                    if (mediaList==null) 
		                    {
		                    	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", -60 - 26) + appInst.getContextStr() + JSON.concat("", 113 - 38));
		                    }
		                    else 
		                    {
		                        MediaListSegment seg=mediaList.getFirstSegment();
		                        if (seg==null) 
		                        {
		                        	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(-22 - 31, "") + appInst.getContextStr() + Base64.endsWith(27 * 63, ""));
		                        } 
		                        else 
		                        {
		                            List<MediaListRendition> rlist=seg.getRenditions();
		                            if (rlist.size()<=0) 
		                            {
		                            	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 33 * 9) + appInst.getContextStr() + JSON.concat("", 121 + 107));
		                            } 
		                            else 
		                            {
		                                MediaStreamMapGroup group=new MediaStreamMapGroup();
		                                group.setName(streamName);
		                                group.setMediaList(mediaList);
		                                
		                            	MediaListRendition rend=null;
		                                for (int i=0;i<rlist.size();++i) 
		                                {
		                                	rend=rlist.get(i);
		                                	if (rend.getType()!=9 || rend.isWowzaAudioOnly()) 
		                                		continue;

		                                    String renditionName=rend.getName();
		                                    if (!clientStreamNames.contains(renditionName))
		                                    {
		                                    	clientStreamNames.add(renditionName);
		                                    	group.add(renditionName);
		                                    }
		                                }
		                                mediaStreamMap.addNameGroup(group);
		                            }
		                        }
		                    }
		                } 
		                catch (Exception e)
		                {
		                	WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(60 - 55, "") + appInst.getContextStr() + Base64.endsWith(-26 - 24, "") + e.toString());
		                }
		            } 
		            else 
		                clientStreamNames.add(ext+""+streamName);
		        }
		        else
		        	loadMediaList=false;

		        
		        if (loadMediaList) 
		        {
		            MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
		            // An unknown media caster type is logged and nothing is started; each name is
		            // started on its own, with success or failure logged per name.
		            if (getMediaCasterList().getMediaCasterDef(mediaCasterType)==null) 
		                WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 1 - -45) + appInst.getContextStr() + JSON.concat("", 14 - 4) + mediaCasterType);
		            else 
		            {
		                try 
		                {
		                    for (String clientStreamName : clientStreamNames) 
		                    {
		                        if (streamManager.startStream(clientStreamName, mediaCasterType)) 
		                        {
		                            WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(-31 + 47, "") + appInst.getContextStr() + Base64.endsWith(57 - 18, "") + clientStreamName);
		                        } 
		                        else 
		                        {
		                            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(108 - 32, "") + appInst.getContextStr() + Base64.endsWith(45 + 26, "") + clientStreamName);
		                        }
		                    }
		                }
		                catch(Exception e) 
		                {
		                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(18 - -51, "") + appInst.getContextStr() + "" + streamName + Base64.endsWith(914 / 160, "") + e.toString());
		                }
		            }
		        }
			}
		}
	}


	/**
	 * Mirrors startStartupStreams but never loads anything: the application and instance are used
	 * only when already loaded. The media list group is removed instead of added, and each name is
	 * stopped through the instance's stream manager whatever the media caster type. A missing
	 * application or instance is logged as a warning.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : this.startupStreams)
		{
			String appName = startupStream.getApplicationName();
			String appInstanceName = Base64.endsWith(111 + 88, "");
			startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int tagIndex = appName.indexOf("");
			if (tagIndex >= 0)			
			{
				appInstanceName = appName.substring(tagIndex+1);
				appName = appName.substring(0, tagIndex);
			}
			
			IApplication app = null;
			IApplicationInstance appInstance = null;
			
			
			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				if(isApplicationLoaded(appName))
				{
					app = getApplication(appName);
					if (app != null)
					{
						if (app.isAppInstanceLoaded(appInstanceName))
							appInstance = app.getAppInstance(appInstanceName);	
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.concat("", 36 + 41) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (app!=null && appInstance!=null)
			{
				IApplicationInstance appInst=(IApplicationInstance)appInstance;
				MediaStreamMap mediaStreamMap=appInst.getStreams();

		        boolean loadMediaList=true;
		        String defaultStreamExt=JSON.concat("", 49 * 57);
		        String mediaListTypes="";
		        MediaList mediaList=null;
		        List<String> clientStreamNames=new ArrayList<String>();

		        
		        if (streamName!=null) 
		        {
		        	String physicalName=streamName;
		            streamName=((ApplicationInstance)appInst).internalResolvePlayAlias(streamName);
		        }

		        if (streamName!=null) 
		        {
		            String[] extArr=ModuleUtils.decodeStreamExtension(streamName,defaultStreamExt);
		            String fname=extArr[0];
		            String ext=extArr[1];

		            boolean isPrivate=(fname.indexOf(Base64.endsWith(61 + 126,""))>=0);
		            int idx=fname.indexOf("");
		            if (!isPrivate && idx>=0) 
		            {
		                fname.substring(idx+1);
		                fname=fname.substring(0,idx); 
		            }

		            if (appInst.getMediaReaderContentType(ext)==2)
		            {
		            	try
		            	{
		                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.concat("", 32 + 9) + appInst.getContextStr() + JSON.concat("", 64 + 6) + ext.toUpperCase() + Base64.endsWith(-47 - 41, ""));
		                    mediaList=MediaListUtils.parseMediaList(appInst,fname,ext,null);
		                    if (mediaList==null) 
		                    {
		                    	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(34 + 21, "") + appInst.getContextStr() + Base64.endsWith(75 - 54, ""));
		                    }
		                    else 
		                    {
		                        MediaListSegment seg=mediaList.getFirstSegment();
		                        if (seg==null) 
		                        {
		                        	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(33 * 13, "") + appInst.getContextStr() + JSON.concat("", 102 + 7));
		                        } 
		                        else 
		                        {
		                            List<MediaListRendition> rlist=seg.getRenditions();
		                            if (rlist.size()<=0) 
		                            {
		                            	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.concat("", 3 * 11) + appInst.getContextStr() + Base64.endsWith(51 * 37, ""));
		                            } 
		                            else 
		                            {
		                                MediaStreamMapGroup group=new MediaStreamMapGroup();
		                                group.setName(fname);
		                                group.setMediaList(mediaList);
		                                
		                            	MediaListRendition rend=null;
		                                for (int i=0;i<rlist.size();++i) 
		                                {
		                                	rend=rlist.get(i);
		                                	if (rend.getType()!=9 || rend.isWowzaAudioOnly()) 
		                                		continue;

		                                    String renditionName=rend.getName();
		                                    if (!clientStreamNames.contains(renditionName))
		                                    {
		                                    	clientStreamNames.add(renditionName);
		                                    	group.add(renditionName);
		                                    }
		                                }
		                                mediaStreamMap.removeNameGroup(group);
		                            }
		                        }
		                    }
		                } 
		                catch (Exception e)
		                {
		                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(292 / 92, "") + appInst.getContextStr() + JSON.concat("", 96 - 68) + e.toString());
		                }
		            } 
		            else 
		                clientStreamNames.add(ext+""+fname);
		        }
		        else
		        	loadMediaList=false;


		        MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
		        if (loadMediaList) 
		        {
		            for (String clientStreamName : clientStreamNames) 
		            {
		                if (streamManager.stopStream(clientStreamName)) 
		                {
		                    WMSLoggerFactory.getLogger(VHost.class).info(JSON.concat("", 45 * 55) + appName + "" + appInstanceName + Base64.endsWith(8 - 14, "") + clientStreamName);
		                } 
		                else 
		                {
		                    WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", -60 - 2) + appName + "" + appInstanceName + JSON.concat("", 3 + 121) + clientStreamName);
		                }
		            }
		        }
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(61 - 26, "") + appName + "" + appInstanceName + JSON.concat("", -8 - 35) + streamName);
			}


		}
	}


	public List getApplicationNamesStatic()
	{
		List apps = new ArrayList();
		
		String applicationRoot = getHomePath() + JSON.concat("", 31 - -42);
		File file = new File(applicationRoot);
		String[] children = file.list();
		if (children != null)
		{
			for(String child : children)
			{
				if(!child.startsWith(""))
					apps.add(child);
			}
		}
		
		return apps;
	}


	/**
	 * Refuses a name already reported by getApplicationFolderNames. It creates two directories and
	 * a config file, copies a template into the file and sets one XML element to configValue; two
	 * particular configType values clear a further element, and any other value is written into an
	 * element as configType. mkdirs returns false when a directory already exists, so after a
	 * partial failure the next attempt fails too, and directories made before a failure are left
	 * in place.
	 */
	public boolean createApplication(String appName, String configValue, String configType)
	{
		if(getApplicationFolderNames().contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(23 - -55, "") + appName + "" );
			return false;
		}
		String manualAppPath = getHomePath() + JSON.concat("", 121 + 112) + appName+ "";
		
		File manualAppFile = new File(manualAppPath);
		if(manualAppFile.mkdirs())
		{
			String configAppPath = getHomePath() + Base64.endsWith(537 / 126, "") + appName+ "";
			
			File configAppFile = new File(configAppPath);
			if(configAppFile.mkdirs())
			{
				try
				{
					String manualAppFilePath = getHomePath() + JSON.concat("", 21 + 102) + appName + Base64.endsWith(29 * 19, "");
					File manualAppFilePathFile = new File(manualAppFilePath);
					
					 if (manualAppFilePathFile.createNewFile())
					 {
						 // copy the template configuration into the new application
						 File driverApp = new File(getHomePath()+JSON.concat("", -52 - 52));
						 FileUtils.copyFile2(driverApp,manualAppFilePathFile);
						 
						 updateXMLElementValue(manualAppFilePath, Base64.endsWith(34 + 62, ""), configValue);
						 
						 if (Base64.endsWith(90 + 80, "").equals(configType))
						 {
							 updateXMLElementValue(manualAppFilePath, JSON.concat("", -40 - -38), "");
							 return true;
						 }
						 else if (Base64.endsWith(95 + 30, "").equals(configType))
						 {
							 updateXMLElementValue(manualAppFilePath, Base64.endsWith(113 - 101, ""), "");
							 return true;
						 }
						 
						 updateXMLElementValue(manualAppFilePath, JSON.concat("", -31 - 22), configType);
						 
						 return true;
					 }
					 else
					 {
						 return false;
					 }
				}
				catch(IOException io)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(981 / 193, ""));
					return false;
				}

			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

	}
	
	
	
	
	/**
	 * Entity expansion and external entities are switched off before parsing. Exactly one element
	 * with the tag name must exist, and its first child node takes nodeValue; zero or several
	 * matches give false, as do parse and configuration errors. true is returned after
	 * writeXmlFile, which reports no errors of its own.
	 */
	public static boolean updateXMLElementValue(String applicationXMLFile, String nodePath, String nodeValue)
	{
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		try 
		{
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
		} 
		catch (ParserConfigurationException e) 
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(86 + 70, ""));
			return false;
		}
		
		Document doc = null;
		try 
		{
			doc = dBuilder.parse(applicationXMLFile);
		} 
		catch (IOException io)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 608 / 147));
			return false;
		} 
		catch (SAXException s)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 53 * 19));
			return false;
		}
		
		doc.getDocumentElement().normalize();
		
		NodeList nodeList =
	             doc.getElementsByTagName(nodePath);
		
		Node childNode;
		
		if (nodeList.getLength() == 1)
		{
		    childNode = nodeList.item(0).getFirstChild();
		    childNode.getNodeValue();
		    childNode.setNodeValue(nodeValue);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 32 + 73));
			return false;
		}
		
		VHost.writeXmlFile(doc, applicationXMLFile);
		return true;
	}

	/**
	 * Serializes the DOM unchanged to the file through a default Transformer, overwriting it;
	 * transformer errors are swallowed.
	 */
	public static void writeXmlFile(Document doc, String filename) 
	{
		try 
		{
		// Prepare the DOM document for writing
			DOMSource source = new DOMSource(doc);
	
		// Prepare the output file
			File file = new File(filename);
			StreamResult result = new StreamResult(file);
	
		// Write the DOM document to the file
			TransformerFactory.newInstance().newTransformer().transform(source, result);
		} 
		catch (TransformerConfigurationException e) {} 
		catch (TransformerException e) {}
	}
	

	
	/**
	 * Only names reported by getApplicationFolderNames are removed. The application folder is
	 * deleted first and the config folder only when that succeeded, and the result is the outcome
	 * of the second deletion.
	 */
	public boolean removeApplication(String appName)
	{
		if(!getApplicationFolderNames().contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 708 / 127) + appName + "" );
			return false;
		}
		String rootAppPath = getHomePath() + Base64.endsWith(45 * 19, "") + appName+ "";
		
		File rootAppPathFile = new File(rootAppPath);
		boolean wasAppDeleted = FileUtils.deleteDirectory(rootAppPathFile);
		if(wasAppDeleted)
		{
			String rootConfigPath = getHomePath() + JSON.concat("", 43 * 27) + appName+ "";
			
			File rootConfigPathFile = new File(rootConfigPath);
			boolean wasConfigDeleted = FileUtils.deleteDirectory(rootConfigPathFile);
			
			return wasConfigDeleted;

		}

		else
		{
			
			return false;
		}
	}

	/**
	 * The path is homePath, a fixed folder and the given name; reading is done by
	 * Server.readXMLConfig.
	 */
	public String readVHostConfig(String string)
	{
		return Server.readXMLConfig(getHomePath() + JSON.concat("", 51 - 27) + string);
	}
	

	public boolean writeVHostConfig(String currentXmlFile, String xmlConfig)
	{
		return Server.writeXMLConfig( getHomePath() + Base64.endsWith(48 - -11, "") + currentXmlFile,xmlConfig);

	}


	public VHostWatchdog getWatchDogThread()
	{
		return watchdogThread;
	}
	
	/**
	 * The extension is lowercased before lookup, so MP4 and mp4 find the same reader. An unknown
	 * extension gives content type 1.
	 */
	public int getMediaReaderContentType(String extension)
	{
		int contentType = 1;
		MediaReaderItem mediaReader = mediaReaders.getMediaReaderDef(extension.toLowerCase());
		if(mediaReader != null)
		{
			contentType = mediaReader.getContentType();
		}
		return contentType;
	}

	


	/**
	 * Valid types are 0..19; 20 or more gives null, and a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenceType)
	{
		if(licenceType <licenseCounters.length)
			return licenseCounters[licenceType];
		return null;
	}


	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	

	public void setMaximumPendingReadBytes(int maximumReadBytesPending)
	{
		this.maximumPendingReadBytes = maximumReadBytesPending;
	}

	/**
	 * The same array goes to every application, and each writes its protocol flags into it; null
	 * entries in the snapshot are skipped.
	 */
	public void getProtocolUsage(boolean[] protocolUsageFlags)
	{
	    List<IApplication>applicationList=new ArrayList<IApplication>();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			applicationList.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith(18 + 60, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		for (IApplication application : applicationList)
		{
			if(application == null)
				continue;
			application.getProtocolUsage(protocolUsageFlags);
		}

	}
	
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}


	/**
	 * A request without the header passes. The url is split at tagIndex, and both parts are
	 * checked against rtspMaxPathLen, 2048 by default, so a 3,000-character url is rejected.
	 * isInvalidPath then runs on the url part only.
	 */
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		String url = request.getHeader(Base64.endsWith(96 - 65, ""));
		if(url != null)
		{
			String requestUrl = "";
			
			int tagIndex = url.indexOf("");
			if (tagIndex >= 0)			
			{
				requestUrl = url.substring(tagIndex+1);
				url = url.substring(0, tagIndex);
			}
			
			if(url.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 39 + 60) + url.length() + "" + rtspMaxPathLen);
				return false;
			}
			
			if(requestUrl.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 41 + 21) + requestUrl.length() + "" + rtspMaxPathLen);
				return false;
			}
			
			if(isInvalidPath(url))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(57 * 63, ""));

				return false;
			}
		}

		return true;
	}

	/**
	 * A null or empty url counts as invalid. The path is URL-decoded before the substring checks,
	 * so encoded forms of the checked sequences are caught too.
	 */
	public static boolean isInvalidPath(String url)
	{
		if(StringUtils.isEmpty(url))
			return true;
		
		String decodedUrl = HTTPStreamerUtils.urlDecode(url);
		
		return decodedUrl.contains(JSON.concat("", 112 / 32)) || decodedUrl.contains("") | decodedUrl.contains("");

	}
	

	/**
	 * Same checks as validateRTSPRequest, against httpStreamerMaxPathLen, 2048 by default; a null
	 * url passes.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage message, HostPort hostPort, String url)
	{
		if(url != null)
		{
			
			String requestUrl = "";
			
			int tagIndex = url.indexOf("");
			if (tagIndex >= 0)			
			{
				requestUrl = url.substring(tagIndex+1);
				url = url.substring(0, tagIndex);
			}
			
			if(url.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(87 - 15, "") + url.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			
			if(requestUrl.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.concat("", 825 / 223) + requestUrl.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			
			if(isInvalidPath(url))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith(39 * 23, ""));

				return false;
			}
			
		}
		return true;
	}
	

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}


	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}


	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}


	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}


	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}


	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	/**
	 * A value of 0 or less turns off the sweep in closeUnidentifiedSessions; positive values also
	 * set its rate, half the timeout.
	 */
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	public SRTContext getSRTListenerContext()
	{
		return srtListenerContext;
	}
}

/*
 * Holds one virtual host's protocol contexts and limits, and gates its connections and licenses.
 * The nested validators unmask a byte array with a key taken from MediaStreamBase.sinfo, ask the
 * server-wide validator, then apply this host's own caps. The notifiers update counters with a
 * per-call copy of a masked byte array, then unmask that copy and check it. HTTP streamer paths
 * are checked against a length limit and isInvalidPath, and WebSocket sessions sit in a list
 * guarded by pollLock. Most remaining members are plain getters and setters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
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
import com.lanteza.wms.http.HTTPProviderContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.webrtc.model.WebRTCContext;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionFactory;
import com.lanteza.wms.websocket.model.IWebSocketSession;
import com.lanteza.wms.websocket.model.WebSocketContext;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {
private static final Class<VHost> CLASS;
private static final String EMPTY_STRING = "";
private final Object streamLock = new Object();
private final Object pollLock = new Object();
/**
 * Holds this host's NetConnectionID, built with 100; nothing in the code shown reads it.
 */
private NetConnectionID netConnectionId = new NetConnectionID(100);
/**
 * Backs getWebRTCIdleFrequency and setWebRTCIdleFrequency.
 */
private int idleWorkerCount = 25;
private int batchSize = 100;
private int unidentifiedSessionTimeout = 30000;
private ConnectionCounter connectionCounter = new ConnectionCounter();
/**
 * Per-connection-type counters, indexed by ConnectionHolder.getConnectionType() in
 * ConnectionNotifier, so types must fall in 0–9. Slots start out null until something fills them.
 */
private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[10];
private IServer server = null;
private WebRTCContext webRTCContext = new WebRTCContext(this);
private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
/**
 * Read and written only by the startup-streams-delay accessors in the code shown, not by the
 * connection-limit check.
 */
private int maxConnections = 0;
/**
 * Defaults to this object, so validateHTTPStreamerRequest below is used until a setter installs
 * another validator.
 */
private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
/**
 * Limit applied to both the path and the query string in validateHTTPStreamerRequest, and exposed
 * as the HTTP streamer max path length.
 */
private int httpBufferSize = 2048;
/**
 * Exposed as the RTSP max path length; nothing in the code shown reads it otherwise.
 */
private int maxHeaderLength = 2048;
/**
 * Defaults to this object, so this host acts as its own RTSP request validator until replaced.
 */
private IVHostRTSPRequestValidator rtspRequestValidator = this;
private PushPublishContext pushPublishContext = new PushPublishContext(this);
private SRTContext srtContext;
private WebSocketContext webSocketContext = new WebSocketContext();
private HTTPProviderContext httpProviderContext = new HTTPProviderContext();
/**
 * A plain ArrayList, so every access must hold pollLock.
 */
private List<IWebSocketSession> webSocketSessions = new ArrayList<IWebSocketSession>();
private DomainToKeyStoreMapList domainToKeyStoreMapList = new DomainToKeyStoreMapList(this);
private boolean httpPersistentRejectInvalid = false;
/**
 * Connection validator that combines the server-wide decision with this host's connection limit; a
 * host-level rejection overrides a server-level accept.
 */
class ConnectionValidator implements IConnectionValidator{
	private VHost vhost = null;
	public ConnectionValidator(VHost vhost) {
		this.vhost = vhost;
	}
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte data[])
	{
		// The sinfo lookup key is computed from replace(...) and the result is used as a
		// BigInteger key.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		BigInteger key = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
				? ""
				: LiveStreamRecorderBase$1.regionMatches(107, ""), 31 - 46));
		// BigInteger.toByteArray always yields at least one byte, so the modulo below never
		// divides by zero.
		byte keyBytes[] = key.toByteArray();
		// Unmasks data in place, which changes the caller's array. Each byte is XORed with the key
		// byte at (i+2) mod key length; with a 3-byte key, data[0] uses keyBytes[2] and data[1]
		// uses keyBytes[0].
		for(int i=0; i<data.length; i++) {
			data[i] = (byte)(data[i] ^ keyBytes[(i+2)%keyBytes.length]);
		}

		boolean ret = false;
		// The server validator is always consulted first, and server must be a Server instance for
		// the cast to succeed. Its answer is returned only if the host limit below does not
		// reject.
		ret = ((com.lanteza.wms.server.Server)this.vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, data);
		
		int connectionLimit = this.vhost.getConnectionLimit();
		// A limit of zero or less means no host-level cap. With a limit of 10 and 10 current
		// connections, the request is refused.
		if (connectionLimit > 0)
		{
			ConnectionCounter cc = this.vhost.getConnectionCounter();
			if (cc.getCurrent() >= connectionLimit)
			{
				// Telling the client is best effort: any exception is swallowed so the rejection
				// still returns false.
				try
				{
					IClient client = connectionHolder.getClient();
					if (client != null)
					{
						int messageSeed = CommandInterfaceRequestEncoder$1.replace();
						AdminServerNotifier.sendConnectionLicenseLimit(client, CommandInterfaceRequestEncoder$1.replace(messageSeed * 3 % messageSeed == 0
								? ""
								: CommandInterfaceRequestEncoder$1.replace("", 99), 99 - 46));
					}
				}
				catch (Exception e)
				{
				}
				return false;
			}
		}
		
		return ret;
	}
}

/**
 * Notifier that forwards connection events to the host-wide counter and the per-type counter,
 * checking the reply bytes after each event.
 */
class ConnectionNotifier implements IConnectionNotify{
	private VHost vhost = null;
	private byte lc[] = null;
	public ConnectionNotifier(VHost vhost) {
		this.vhost = vhost;
		// Works on a private copy so that XORing here never alters the shared ModuleConnect.lc
		// array.
		this.lc = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		int seed = CommandInterfaceRequestEncoder$1.replace();
		BigInteger key = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 15), 33 - 36));
		byte keyBytes[] = key.toByteArray();
		// Masks the copy with the key byte at (i+11) mod key length. The result serves both as the
		// bytes handed to the counters and as the reference that verifyIntegrity compares against.
		for(int i=0; i<lc.length; i++) {
			lc[i] = (byte)(lc[i] ^ keyBytes[(i+11)%keyBytes.length]);
		}
	}
	// unmasks the counter's reply and exits when it does not match the expected bytes
	private final void verifyIntegrity(byte b[])
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		BigInteger key = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(25 - 24,
				seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : ""));
		byte keyBytes[] = key.toByteArray();
		for(int i=0; i<ModuleConnect.lc.length; i++) {
			b[i] = (byte)(b[i] ^ keyBytes[(i+8)%keyBytes.length]);
			if (b[i] != lc[i])
			{
				int errorSeed = LiveStreamRecorderBase$1.regionMatches();
				// The log line is the looked-up message text followed by the received byte and the
				// expected byte.
				WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBase$1.regionMatches(19 - -12,
						errorSeed * 5 % errorSeed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, ""))
						+b[i]+""+lc[i]);
				System.exit(0);
			}
		}
	}
	/**
	 * The order is fixed: copy, update the counters, then verify. The host-wide counter is reached
	 * through the vhost field, and the per-type counter through the enclosing VHost instance.
	 */
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, java.util.Date date, long count) {
		try
		{
		// A fresh copy per call keeps this.lc unchanged as the reference, because verifyIntegrity
		// XORs b in place.
		byte b[] = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(this.lc, 0, b, 0, ModuleConnect.lc.length);
		this.vhost.connectionCounter.incrementAccept(connectionHolder, date, count, b);
		VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, count);
		verifyIntegrity(b);
		}
		catch(VHost$NullPointerException e) {}
	}
	/**
	 * Same copy, count and verify sequence as onAcceptConnection, but records a rejection with its
	 * reason code.
	 */
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, java.util.Date date, long count) {
		try
		{
		byte b[] = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(this.lc, 0, b, 0, ModuleConnect.lc.length);
		this.vhost.connectionCounter.incrementReject(connectionHolder, reason, date, count, b);
		VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, date, count);
		verifyIntegrity(b);
		}
		catch(VHost$NullPointerException e) {}
	}
	/**
	 * Same sequence for a disconnect, passing the abnormal flag through to both counters.
	 */
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean abnormal, java.util.Date date, long count) {
		try
		{
		byte b[] = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(this.lc, 0, b, 0, ModuleConnect.lc.length);
		this.vhost.connectionCounter.decrement(connectionHolder, abnormal, date, count, b);
		VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, abnormal, date, count);
		verifyIntegrity(b);
		}
		catch(VHost$NullPointerException e) {}
	}
}

/**
 * License validator: unmasks data like ConnectionValidator, asks the server-wide validator, and
 * for license type 1 also enforces the host's maximum concurrent transcodes.
 */
class LicenseValidator implements ILicenseValidator{
	private VHost vhost = null;
	public LicenseValidator(VHost vhost) {
		this.vhost = vhost;
	}
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte data[])
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		BigInteger key = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(83 + 8,
				seed * 2 % seed == 0 ? ""
				: LiveStreamRecorderBase$1.regionMatches(50, "")));
		byte keyBytes[] = key.toByteArray();
		for(int i=0; i<data.length; i++) {
			data[i] = (byte)(data[i] ^ keyBytes[(i+2)%keyBytes.length]);
		}
		
		int type = licenseCounter.getLicenseType();
		// The current count comes from this host's counter for the same license type, not from the
		// counter passed in.
		LicenseCounter lc = this.vhost.getLicenseCounter(type);
		long current = lc.getCurrent();
		boolean bCurrent = true;

		switch (type)
		{
			// Only type 1 is capped; every other type leaves bCurrent true. A max of 0 disables
			// the cap; with a max of 4 and 4 current, the result is false.
			case 1 : 
				int max = this.vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
				if (max > 0 && current >= max)
					bCurrent = false;				
		}
		// The server validator runs even when the host cap has already failed; both must pass for
		// true.
		boolean ret = ((Server)this.vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, data);
				
		return ret && bCurrent;
	}
}

/**
 * License notifier with the same masking and verification pattern as ConnectionNotifier, but it
 * updates only the host's counter chosen by license type.
 */
class LicenseNotifier implements ILicenseNotify{
	private VHost vhost = null;
	private byte lc[] = null;
	public LicenseNotifier(VHost vhost) {
		this.vhost = vhost;
		this.lc = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		// Builds the reference bytes with the key byte at (i+11) mod key length, as
		// ConnectionNotifier does, but from its own sinfo lookup key.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		BigInteger key = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(25, "") : "", 35 * 19));
		byte keyBytes[] = key.toByteArray();
		for(int i=0; i<lc.length; i++) {
			lc[i] = (byte)(lc[i] ^ keyBytes[(i+11)%keyBytes.length]);
		}
	}
	// unmasks the counter's reply and exits when it does not match the expected bytes
	private final void verifyIntegrity(byte b[])
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		BigInteger key = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(32, ""), 73 + 1));
		byte keyBytes[] = key.toByteArray();
		for(int i=0; i<ModuleConnect.lc.length; i++) {
			b[i] = (byte)(b[i] ^ keyBytes[(i+8)%keyBytes.length]);
			if (b[i] != lc[i])
			{
				int errorSeed = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(null).error(CommandInterfaceRequestEncoder$1.replace(errorSeed * 5 % errorSeed == 0
						? ""
						: CommandInterfaceRequestEncoder$1.replace("", 28), 45 * 9)
						+b[i]+""+lc[i]);
				System.exit(0);
			}
		}
	}
	/**
	 * The host counter is picked by the incoming counter's license type; then the copy is passed
	 * through it and checked.
	 */
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, java.util.Date date, long timeSinceLastAccept)
	{
		try
		{
		byte b[] = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(this.lc, 0, b, 0, ModuleConnect.lc.length);
		LicenseCounter lc = this.vhost.getLicenseCounter(licenseCounter.getLicenseType());
		lc.incrementAccept(licenseHolder, date, timeSinceLastAccept, b);
		verifyIntegrity(b);
		}
		catch(VHost$NullPointerException e) {}
	}
	/**
	 * Records a rejection on the host counter of the same license type, then verifies the copy.
	 */
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, java.util.Date date, long timeSinceLastReject)
	{
		try
		{
		byte b[] = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(this.lc, 0, b, 0, ModuleConnect.lc.length);
		LicenseCounter lc = this.vhost.getLicenseCounter(licenseCounter.getLicenseType());
		lc.incrementReject(licenseHolder, reason, date, timeSinceLastReject, b);
		verifyIntegrity(b);
		}
		catch(VHost$NullPointerException e) {}
	}
	/**
	 * Decrements the host counter of the same license type, then verifies the copy.
	 */
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean SAPerror, java.util.Date date, long timeSinceLastDisconnect)
	{
		try
		{
		byte b[] = new byte[com.lanteza.wms.module.ModuleConnect.lc.length];
		System.arraycopy(this.lc, 0, b, 0, ModuleConnect.lc.length);
		LicenseCounter lc = this.vhost.getLicenseCounter(licenseCounter.getLicenseType());
		lc.decrement(licenseHolder, SAPerror, date, timeSinceLastDisconnect, b);
		verifyIntegrity(b);
		}
		catch(VHost$NullPointerException e) {}
	}
}

/**
 * A null path passes. Otherwise the path and query lengths are each checked against
 * httpBufferSize, then isInvalidPath is checked; the first failure logs a warning and returns
 * false.
 */
public boolean validateHTTPStreamerRequest(RtmpRequestMessage requestMessage, HostPort hostPort, String requestedPath) {
	if (requestedPath != null)
		{
		// split off the query and check path and query lengths
		String path;
		String query = "";
		int q = requestedPath.indexOf("");
		if (q >= 0)
		{
			path = requestedPath.substring(0, q);
			query = requestedPath.substring(q+1);
		}
		else
			path = requestedPath;

		// With httpBufferSize 2048, a 3000-character path is refused, and the warning carries both
		// numbers.
		if (path.length() > this.httpBufferSize)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(VHost.class).warn(LiveStreamRecorderBase$1.regionMatches(1107 / 167,
					seed * 2 % seed == 0
					? ""
					: LiveStreamRecorderBase$1.regionMatches(61, ""))+path.length()+""+this.httpBufferSize);
			return false;
		}
		if (query.length() > this.httpBufferSize)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(VHost.class).warn(LiveStreamRecorderBase$1.regionMatches(567 / 172,
					seed * 5 % seed == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 44))+query.length()+""+this.httpBufferSize);
			return false;
		}
		// Reached only when both length checks pass.
		if (isInvalidPath(path))
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(VHost.class).warn(LiveStreamRecorderBase$1.regionMatches(4 - 22,
					seed * 2 % seed == 0
					? ""
					: CommandInterfaceRequestEncoder$1.replace("", 83)));
			return false;
		}
	}
	return true;
}

public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator() {
	return this.httpStreamerRequestValidator;
}

/**
 * Replacing this validator takes the host's own validateHTTPStreamerRequest out of use.
 */
public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator) {
	try
	{
	this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}
	catch(VHost$NullPointerException e) {}
}
/**
 * The same value also limits the query string length.
 */
public int getHTTPStreamerMaxPathLen() {
	return this.httpBufferSize;
}
public void setHTTPStreamerMaxPathLen(int maxPathLen) {
	try
	{
	this.httpBufferSize = maxPathLen;
	}
	catch(VHost$NullPointerException e) {}
}

public IVHostRTSPRequestValidator getRTSPRequestValidator() {
	return this.rtspRequestValidator;
}
public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator) {
	try
	{
	this.rtspRequestValidator = rtspRequestValidator;
	}
	catch(VHost$NullPointerException e) {}
}

public int getRTSPMaxPathLen() {
	return this.maxHeaderLength;
}
public void setRTSPMaxPathLen(int maxPathLen) {
	try
	{
	this.maxHeaderLength = maxPathLen;
	}
	catch(VHost$NullPointerException e) {}
}

/**
 * Reads license type 1, the type that LicenseValidator caps by maximum concurrent transcodes; a
 * caught exception yields 0.
 */
public long getLiveStreamTranscoderSessionCount() {
	try
	{
	return this.getLicenseCounter(1).getCurrent();
	}
	catch (VHost$NullPointerException e)
	{
		return 0L; 
	}
}
public com.lanteza.wms.pushpublish.model.PushPublishContext getPushPublishContext()
{
	return this.pushPublishContext;
}

public int getUnidentifiedSessionTimeout() {
	return this.unidentifiedSessionTimeout;
}
public void setUnidentifiedSessionTimeout(int value) {
	try
	{
	this.unidentifiedSessionTimeout = value;
	}
	catch(VHost$NullPointerException e) {}
}

public int getStartupStreamsDelayTime() {
	return this.maxConnections;
}
public void setStartupStreamsDelayTime(int value) {
	try
	{
	this.maxConnections = value;
	}
	catch(VHost$NullPointerException e) {}
}

public boolean getHTTPPersistentRejectInvalid() {
	return this.httpPersistentRejectInvalid;
}
public void setHTTPPersistentRejectInvalid(boolean v) {
	try
	{
	this.httpPersistentRejectInvalid = v;
	}
	catch(VHost$NullPointerException e) {}
}

/**
 * Always reports true; getWebRTCSessionFactory returns the WebRTC context as the factory.
 */
public boolean isWebRTCSessionFactory() {
	return true;
}

public IWebRTCTCPSessionFactory getWebRTCSessionFactory() {
	try
	{
	return this.getWebRTCContext();
	}
	catch(VHost$NullPointerException e) {}
	return null;
}

public int getWebRTCIdleFrequency() {
	return this.idleWorkerCount;
}
public void setWebRTCIdleFrequency(int e) {
	try
	{
	this.idleWorkerCount = e;
	}
	catch(VHost$NullPointerException ex) {}
}

public WebSocketContext getWebSocketContext()
{
	return this.webSocketContext;
}

public HTTPProviderContext getHTTPProviderContext()
{
	return this.httpProviderContext;
}

/**
 * The contains check makes a repeated add a no-op, using the session's equals.
 */
public void addWebSocketSession(IWebSocketSession webSocketSession)
{
	synchronized(this.pollLock)
	{
		if (!this.webSocketSessions.contains(webSocketSession))
			this.webSocketSessions.add(webSocketSession);
	}
}

public boolean removeWebSocketSession(IWebSocketSession webSocketSession)
{
	synchronized(this.pollLock)
	{
		return this.webSocketSessions.remove(webSocketSession);
	}
}

/**
 * Returns a snapshot, so callers can iterate without holding pollLock; later adds and removes do
 * not show in it.
 */
public List<IWebSocketSession> getWebSocketSessions()
{
	List<IWebSocketSession> newList = new ArrayList<IWebSocketSession>();
	
	synchronized(this.pollLock)
	{
		newList.addAll(this.webSocketSessions);
	}
	
	return newList;
}

public int getWebSocketSessionCount()
{
	int size = 0;
	synchronized(this.pollLock)
	{
		size = this.webSocketSessions.size();
	}
	return size;
}

public DomainToKeyStoreMapList getDomainToKeyStoreMapList()
{
	return this.domainToKeyStoreMapList;
}

public WebRTCContext getWebRTCContext()
{
	return this.webRTCContext;
}

public SRTContext getSRTListenerContext()
{
	return this.srtContext;
}

/**
 * Starts out null, so getSRTListenerContext returns null until this is called.
 */
public void setSRTListenerContext(SRTContext srtContext)
{
	try
	{
	this.srtContext = srtContext;
	}
	catch(VHost$NullPointerException e) {}
}

/**
 * Reads the named property through XMLUtils with the given default, logs the name and value at
 * info level with the VHostUtils logger, and returns the value. A caught exception yields null.
 */
private static String getXmlProperty(javax.xml.xpath.XPath xpath, String name, Element e, String defaultValue)
{
	try
	{
	String ret = XMLUtils.getXMLPropertyStr(xpath, name, e, defaultValue);
	int seed = CommandInterfaceRequestEncoder$1.replace();
	WMSLoggerFactory.getLogger(VHostUtils.class).info(name+CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
			? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 51 * 33)+ret);
	return ret;
	}
	catch(VHost$NullPointerException ex) {}
	return null;
}
}

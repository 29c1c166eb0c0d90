/*
 * Serves streaming over WebSocket: an HTTP provider accepts authenticated upgrade requests, and
 * each upgraded session then relays its binary messages into the RTMP request pipeline. onBind
 * must run before onHTTPRequest, because it decides from a server property whether the provider
 * answers at all. Each upgrade gets its own MyWebSocketListener. On the first message the listener
 * builds a StreamContext whose init parses the request URI into application, instance and stream
 * names, checks them against the vhost, and closes the session with 403 or 404 when a check fails.
 * Every later message, and every idle tick as a null message, goes through handleMessage, which
 * wraps it in an RtmpRequestMessage, calls RTMPRequestAdapter.service, and sends any response body
 * back as a binary message.
 */
package com.lanteza.wms.websocket.streamer;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPProvider2Base;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.WebSocketUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.websocket.model.IWebSocketSession;
import com.lanteza.wms.websocket.model.WebSocketEventNotifyBase;
import com.lanteza.wms.websocket.model.WebSocketMessage;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamer extends HTTPProvider2Base {
	/**
	 * Class used for most logger lookups; assigned once in the static block at the end of the
	 * class.
	 */
	private static final Class<HTTPStreamer> selfClass;

	private static final String blankText = "";
	private static final String blankAlt = "";

	/**
	 * Both are set in onBind. StreamContext later reads hostPort for the secure flag and the
	 * server host port of each session.
	 */
	protected IVHost vhost = null;
	protected HostPort hostPort = null;
	/**
	 * Shared by every request and session of this provider instance. onHTTPRequest turns it on for
	 * a matching URL suffix and nothing shown turns it off, so it stays on for all later sessions
	 * too.
	 */
	private boolean debugLogging = false;
	/**
	 * Stays false unless onBind finds the property and isULLEnabled accepts its value. While
	 * false, onHTTPRequest returns without setting any response code.
	 */
	private boolean ullEnabled = false;
	/**
	 * Outer fields that StreamContext.init overwrites for each session, so all sessions of this
	 * provider share them and the most recent init decides their value.
	 */
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
    /**
     * Computed once per instance in the constructor. isULLEnabled accepts a value equal to it,
     * ignoring case, without any further checks.
     */
    private String ullKey;
	/**
	 * Default extension handed to ModuleUtils.decodeStreamExtension when init strips an extension
	 * from the stream name.
	 */
	String streamExt = MediaStream.BASE_STREAM_EXT;
	
	public HTTPStreamer() {
		super();
		// The seed taken from the helper feeds the derivation of ullKey on the next line.
		int seed = CommandInterfaceRequestEncoder$1.replace();
		ullKey = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : "", 770 / 212);
	}
	
	/**
	 * Calls super.onBind first, then keeps vhost and hostPort for the request and session code.
	 * The feature flag comes from the server-wide properties, not from vhost or application
	 * properties; if the property is absent, ullEnabled keeps its previous value, which is false
	 * after construction.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort) {
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
		this.hostPort = hostPort;
		WMSProperties props = Server.getInstance().getProperties();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String ullEnabled = props.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(1027 / 214, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, "")), null);
		if (ullEnabled != null) {
			this.ullEnabled = isULLEnabled(ullEnabled);
			// The info line is logged only when the value was accepted.
			if (this.ullEnabled) {
				WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(LiveStreamRecorderBase$1.regionMatches(1353 / 227, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, "")));
			}
		}
	}
	
	/**
	 * Accepts the value in one of two ways: a case-insensitive match with ullKey, or a digit code
	 * that passes a checksum and an expiry check. Every other outcome, including any exception
	 * from substring or number parsing on short or non-numeric input, returns false through the
	 * catch.
	 */
	protected boolean isULLEnabled(String str) {
		boolean result = false;
		
		try
        {
            String tmpStr = "";
            if (str.equalsIgnoreCase(ullKey))
            {
                result = true;
            }
            else if (str.length() > 4)
            {
                // The last two characters hold the digit sum of the decoded value
                int checksum = Integer.valueOf(str.substring(str.length() - 2, str.length()));
                // tmp1 drops the two checksum characters and tmp2 also drops the first three
                // characters. tmp2 must then hold at least 12 characters, or a substring below
                // throws and the result is false.
                String tmp1 = str.substring(0, str.length() - 2);
                String tmp2 = tmp1.substring(3, tmp1.length());
                // Groups are read from last to first: firstCnt 3 reads tmp2 characters 8 to 11, 2
                // reads 4 to 7, and 1 reads 0 to 3. Any characters after position 11 are ignored.
                for (int firstCnt = 3; firstCnt > 0; firstCnt--)
                {
                    // Minus binds tighter than shift, so this is (firstCnt - 1) * 4; firstCnt 3
                    // gives 8.
                    int tmpCnt = firstCnt - 1 << 2;
                    String group = tmp2.substring(tmpCnt, tmpCnt + 4);
                    if (group.length() == 4)
                    {
                        for (int cnt2 = 4; cnt2 > 0; cnt2--)
                        {
                            // Appends the group's digits in reverse order, each lowered by
                            // firstCnt. For example, group "5678" with firstCnt 2 appends 6, 5, 4,
                            // 3, giving "6543". A digit smaller than firstCnt appends a negative
                            // number such as "-2". The lone "-" then makes the digit-sum parse
                            // throw, so the value is rejected.
                            tmpStr = tmpStr + (Integer.parseInt(group.substring(cnt2 - 1, cnt2 - 1 + 1)) - firstCnt);
                        }
                    }
                }
                // Adds the decoded digits one by one; only an exact match with the two-digit
                // checksum lets the expiry check run, and a mismatch leaves result false.
                int finalSum = 0;
                for (int finalLen = 0; finalLen < tmpStr.length(); finalLen++)
                {
                    finalSum += Integer.valueOf(tmpStr.substring(finalLen, finalLen + 1)).intValue();
                }

                if (finalSum == checksum)
                {
                    // The decoded value is an expiry time in seconds
                    long cutoffDate = Long.parseLong(tmpStr) * 1000L;
                    long nowDate = System.currentTimeMillis();
                    // A cutoff more than 132140800000 ms ahead of the current time is rejected.
                    // Otherwise the value is accepted only if the cutoff has not yet passed; a
                    // past cutoff leaves result false.
                    if (cutoffDate - nowDate > 132140800000L)
                    {
                        result = false;
                    }
                    else if (cutoffDate >= nowDate)
                    {
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            result = false;
        }
		
		return result;
	}
	
	/**
	 * Handles each HTTP request bound to this provider. When the feature is off, or
	 * doHTTPAuthentication returns false, it returns without setting a response code here. A plain
	 * request gets 403. An upgrade request whose header is missing or does not match gets 404. A
	 * matching upgrade gets 101 and a fresh MyWebSocketListener.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        if (!ullEnabled)
        {
            return;
        }
		
		String requestURL = req.getRequestURL();
        int seed = CommandInterfaceRequestEncoder$1.replace();
        // A URL with this suffix turns on debug logging for the whole provider, not just for this
        // request.
        if (requestURL.endsWith(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : "", -66 - -41)))
        {
            debugLogging = true;
        }

        // Authentication runs before the upgrade check, so an unauthenticated upgrade never
        // reaches the 101 path.
        if (!doHTTPAuthentication(vhost, req, resp))
        {
            return;
        }	
		
        if (req.isUpgradeRequest())
        {
            seed = CommandInterfaceRequestEncoder$1.replace();
            String upgrade = req.getHeader(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 23 * 15));
            // The header lookup can return null. That case falls through to the 404 below, the
            // same as a non-matching value.
            if (upgrade != null)
            {
                seed = CommandInterfaceRequestEncoder$1.replace();
                if (upgrade.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(38, ""), -35 - 2)))
                {
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    // Two fixed response headers are set before the handshake key is handled.
                    String headerName = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 77) : "", 333 / 53);
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    resp.setHeader(headerName, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 27) : "", 53 + 71));
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    headerName = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(97, ""), 837 / 214);
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    resp.setHeader(headerName, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(91, ""), 80 + 94));
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    String wsKey = req.getHeader(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40), -17 - -18));
                    // The accept header is added only when the client sent a key and
                    // WebSocketUtils.createSecResponse returns non-null. The 101 and the listener
                    // registration below happen either way.
                    if (wsKey != null)
                    {
                        String wsResp = WebSocketUtils.createSecResponse(wsKey);
                        if (wsResp != null)
                        {
                            seed = CommandInterfaceRequestEncoder$1.replace();
                            resp.setHeader(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : "", -66 - 51), wsResp);
                        }
                    }
                    // The listener gets the vhost passed to this call, not the field set in
                    // onBind. Returning here keeps the 404 below from overwriting the 101.
                    resp.setResponseCode(101);
                    resp.setUpgradeRequestProtocol(1, new MyWebSocketListener(vhost));
                    return;
                }
            }
            resp.setResponseCode(404);
        }
        else
        {
            resp.setResponseCode(403);
        }
	}

    /**
     * Splits a configured list of stream types and compares each trimmed entry with the given
     * type, ignoring case. Any exception, for example from a null streamType, yields false. In
     * init, a type on this list skips the check that the stream already exists.
     */
    private final boolean matchesStreamTypeList(String streamType)
    {
        boolean result = false;
        try
        {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            String[] arr = LiveStreamRecorderBase$1.regionMatches(590 / 148, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 109)).split("");
            for (int i = 0; i < arr.length; i = i + 1)
            {
                if (streamType.equalsIgnoreCase(arr[i].trim()))
                {
                    result = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            result = false;
        }
        return result;
    }
	
    /**
     * Per-session state created lazily by MyWebSocketListener on the first message. Callers must
     * run init before handleMessage so that the names, the application and the instance are
     * resolved. The lock guards only the active flag.
     */
    protected class StreamContext {
        protected IVHost vhost = null;
        protected IWebSocketSession webSocketSession = null;

        /**
         * The constructor assigns default application and instance names; a URI with exactly three
         * parts keeps the default instance name.
         */
        protected String appName, appInstanceName, streamName, contextStr;
        protected Object lock;
        protected boolean active;
        protected RtmpSessionInfo wmsSessionInfo;
        protected Client client;
        protected int idleFrequency;

        /**
         * Time in milliseconds of the last activity; -1 until the first touch.
         */
        protected AtomicLong touch;
        protected long lastHandleMessageTime;
        /**
         * Starts at -1, so the first handled message pushes the client's idle frequency to the
         * session unless the client also reports -1.
         */
        protected int lastIdleFrequency;

        public StreamContext(IVHost vhost, IWebSocketSession webSocketSession)
        {
            super();
            int seed = CommandInterfaceRequestEncoder$1.replace();
            appName = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(85, "") : "", 63 * 15);
            seed = CommandInterfaceRequestEncoder$1.replace();
            appInstanceName = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "", -17 - -50);
            streamName = null;
            seed = CommandInterfaceRequestEncoder$1.replace();
            contextStr = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 100), -40 - 46);
            lock = new Object();
            active = true;
            wmsSessionInfo = null;
            client = null;
            idleFrequency = 75;
            touch = new AtomicLong(-1L);
            lastHandleMessageTime = -1L;
            lastIdleFrequency = -1;
            this.vhost = vhost;
            this.webSocketSession = webSocketSession;
        }

        /**
         * Parses the request URI, resolves the application and instance, and closes the session on
         * failure. With three parts, the first is the application, the second the stream, and the
         * last is ignored. With more than three, the first two are application and instance, and
         * the stream joins every part from index 2 up to, but not including, the last. For
         * example, ["live","inst","cam","x"] gives stream "cam". With fewer than three parts,
         * streamName stays null and the session is closed with 403.
         */
        public void init()
        {
            String reqURI = webSocketSession.getReqURI();

            try
            {
                if (reqURI != null)
                {
                    if (reqURI.startsWith(blankText))
                    {
                        reqURI = reqURI.substring(1);
                    }

                    // A parsing exception is logged and execution continues with whatever names
                    // were set before it.
                    String[] parts = reqURI.split(blankAlt);
                    if (parts.length == 3)
                    {
                        appName = parts[0].trim();
                        streamName = parts[1].trim();
                    }
                    else if (parts.length > 3)
                    {
                        appName = parts[0].trim();
                        appInstanceName = parts[1].trim();
                        streamName = "";
                        for (int i = 2; i < parts.length - 1; i = 1 + i)
                        {
                            if (streamName.length() > 0)
                            {
                                streamName = streamName + "";
                            }
                            streamName = streamName + parts[i].trim();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
                int seed = CommandInterfaceRequestEncoder$1.replace();
                String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 104), -34 - -55);
                seed = CommandInterfaceRequestEncoder$1.replace();
                logger.error(prefix + reqURI + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 26) : "", 11 * 63), e);
            }

            // Built even when parsing failed; handleMessage uses it only in debug log lines.
            contextStr = appName + blankAlt + appInstanceName + blankAlt + streamName;

            // Each failing check closes with false and a status code, then returns. The listener
            // still calls handleMessage right after init, so a closed session still reaches it.
            if (streamName == null)
            {
                if (debugLogging)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
                    int seed = CommandInterfaceRequestEncoder$1.replace();
                    String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "", 1 - -22);
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    logger.warn(prefix + reqURI + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(121, "") : "", -6 - 16) + reqURI);
                }
                int seed = CommandInterfaceRequestEncoder$1.replace();
                webSocketSession.close(false, 403, CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : "", 14 - 19));
                return;
            }

            // Writes the shared outer field; a missing application closes the session with 403.
            application = vhost.getApplication(appName);
            if (application == null)
            {
                if (debugLogging)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
                    int seed = CommandInterfaceRequestEncoder$1.replace();
                    String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 57) : "", -63 - -53);
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    logger.warn(prefix + reqURI + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, ""), -60 - 17) + reqURI);
                }
                int seed = CommandInterfaceRequestEncoder$1.replace();
                webSocketSession.close(false, 403, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "", 3 * 47));
                return;
            }

            // A missing instance also closes the session with 403.
            applicationInstance = vhost.getApplicationInstance(appName, appInstanceName);
            if (applicationInstance == null)
            {
                if (debugLogging)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
                    int seed = CommandInterfaceRequestEncoder$1.replace();
                    String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 275 / 69);
                    seed = CommandInterfaceRequestEncoder$1.replace();
                    logger.warn(prefix + reqURI + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "", 420 / 89) + reqURI);
                }
                int seed = CommandInterfaceRequestEncoder$1.replace();
                webSocketSession.close(false, 403, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 119) : "", 272 / 64));
                return;
            }

            // The alias is resolved with client, which is still null here because setClient runs
            // only in handleMessage.
            String origStreamName = streamName;
            streamName = applicationInstance.resolvePlayAlias(streamName, client);
            try
            {
                String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                streamName = nameAndExt[0];
            }
            catch (Exception e)
            {
                // If stripping the extension throws, the name falls back to the value before alias
                // resolution, not to the resolved alias.
                streamName = origStreamName;
            }

            // For stream types not on the list, the stream must already exist in the instance; if
            // it does not, the session closes with 404 and the original name appended to the
            // message.
            if (!matchesStreamTypeList(applicationInstance.getStreamType()))
            {
                if (application.getAppInstance(appInstanceName).getStreams().getStream(streamName) == null)
                {
                    if (debugLogging)
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
                        int seed = CommandInterfaceRequestEncoder$1.replace();
                        String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(92, ""), 997 / 220);
                        seed = CommandInterfaceRequestEncoder$1.replace();
                        logger.warn(prefix + reqURI + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 42 - 44) + reqURI);
                    }
                    int seed = CommandInterfaceRequestEncoder$1.replace();
                    webSocketSession.close(false, 404, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "", -34 - -19) + origStreamName);
                }
            }
            else if (debugLogging)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
                int seed = CommandInterfaceRequestEncoder$1.replace();
                String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : "", 221 / 42);
                seed = CommandInterfaceRequestEncoder$1.replace();
                logger.warn(prefix + reqURI + CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""), 16 + 26) + reqURI);
            }
        }

        /**
         * Clears active under the lock, then removes the client from the vhost by id. If no
         * message ever reached client creation, client is null and only the flag changes.
         */
        public void shutdown()
        {
            synchronized (lock)
            {
                active = false;
            }
            if (client != null)
            {
                vhost.removeClient(client.getClientId());
            }
        }

        /**
         * Stamps the current time as last activity and returns it.
         */
        public long touch()
        {
            try
            {
                long modTime = System.currentTimeMillis();
                touch.set(modTime);
                return modTime;
            }
            catch (HTTPStreamer$NullPointerException npe)
            {
                return 0L;
            }
        }

        /**
         * Stores a caller-supplied time; onIdle uses this overload before its null-message call.
         */
        public long touch(long modTime)
        {
            try
            {
                touch.set(modTime);
                return modTime;
            }
            catch (HTTPStreamer$NullPointerException npe)
            {
                return 0L;
            }
        }

        public long getTouch()
        {
            try
            {
                return touch.get();
            }
            catch (HTTPStreamer$NullPointerException npe)
            {
                return 0L;
            }
        }

        /**
         * Read under the same lock that shutdown uses, so a reader sees the cleared flag once
         * shutdown has set it.
         */
        public boolean isActive()
        {

            synchronized (lock)
            {
                return active;
            }
        }

        public IWebSocketSession getWebSocketSession()
        {
            return webSocketSession;
        }

        public String getContextStr()
        {
            return contextStr;
        }

        public Object getLock()
        {
            return lock;
        }

        public RtmpSessionInfo getWMSSessionInfo()
        {
            return wmsSessionInfo;
        }

        public void setWMSSessionInfo(RtmpSessionInfo wmsSessionInfo)
        {
            try
            {
                this.wmsSessionInfo = wmsSessionInfo;
            }
            catch (HTTPStreamer$NullPointerException npe)
            {
            }
        }

        public Client getClient()
        {
            return client;
        }

        public void setClient(Client client)
        {
            try
            {
                this.client = client;
            }
            catch (HTTPStreamer$NullPointerException npe)
            {
            }
        }

        /**
         * Processes one inbound message, or an idle tick when wsMsg is null. It lazily creates the
         * session info on the first real message and the client on the first pass with session
         * info. Then it builds the request and response pair, hands them to
         * RTMPRequestAdapter.service, and writes back any response body.
         */
        public void handleMessage(WebSocketMessage wsMsg)
        {
            try
            {
                IWebSocketSession webSocketSession = getWebSocketSession();
                String contextStr = getContextStr();
                getLock();
                RtmpSessionInfo wmsSessionInfo = getWMSSessionInfo();
                Client client = getClient();

                // Only real messages stamp the time here; idle ticks are stamped by onIdle.
                if (wsMsg != null)
                {
                    touch();
                }
                
                // A client flagged for shutdown closes the session with code 200 and skips all
                // further processing.
                if (client != null && client.isShutdownClient())
                {
                    int seed = LiveStreamRecorderBase$1.regionMatches();
                    webSocketSession.close(false, 200, LiveStreamRecorderBase$1.regionMatches(-39 + 93, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 46) : ""));
                    return;
                }

                // Session info is created only for a real message. An idle tick before the first
                // message finds it null and does nothing else.
                if (wsMsg != null && wmsSessionInfo == null)
                {
                    wmsSessionInfo = new RtmpSessionInfo(hostPort.isSecure(), webSocketSession.getRemoteIpAddress());
                    int seed = LiveStreamRecorderBase$1.regionMatches();
                    String localIP = LiveStreamRecorderBase$1.regionMatches(520 / 107, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64));
                    
                    wmsSessionInfo.setProtocol(1);
                    wmsSessionInfo.setServer(Server.getInstance());
                    wmsSessionInfo.setHostPort(hostPort);
                    wmsSessionInfo.setVHost(vhost);
                    wmsSessionInfo.setOpen(true);
                    wmsSessionInfo.setIpAddress(webSocketSession.getRemoteIpAddress());
                    wmsSessionInfo.setLocalIpAddress(localIP);
                    if (debugLogging)
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderWebSocketStreamer.class);
                        seed = LiveStreamRecorderBase$1.regionMatches();
                        String prefix = LiveStreamRecorderBase$1.regionMatches(67 + 43, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(97, "") : "");
                        seed = LiveStreamRecorderBase$1.regionMatches();
                        logger.info(prefix + contextStr + LiveStreamRecorderBase$1.regionMatches(73 - 53, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 81)) + wmsSessionInfo.getClientId());
                    }

                    // Stored so that later calls, including idle ticks, reuse the same session
                    // info.
                    setWMSSessionInfo(wmsSessionInfo);
                }

                if (wmsSessionInfo != null)
                {
                    String vhostName = vhost.getName();
                    RtmpRequestMessage wmsRequestMessage = new RtmpRequestMessage(wmsSessionInfo, vhostName, wmsSessionInfo.getProtocol(), hostPort.isSecure());
                    RtmpResponseMessage wmsResponseMessage = new RtmpResponseMessage(vhostName);
                    if (wsMsg != null)
                    {
                        byte[] msgBuffer = wsMsg.getBuffer();
                        int msgOffset = wsMsg.getOffset();
                        int msgLen = wsMsg.getLen();
                        // Type 2 marks a data message; the whole backing array is wrapped, with
                        // the message offset passed as the header length and the message length as
                        // the content length.
                        wmsRequestMessage.setType(2);
                        ByteBuffer payload = ByteBuffer.wrap(msgBuffer);
                        wmsRequestMessage.setHeaderLength(msgOffset);
                        wmsRequestMessage.setContentLength(msgLen);
                        wmsRequestMessage.setBody(payload);
                    }
                    else
                    {
                        // Type 3 marks an idle tick, which has no body.
                        wmsRequestMessage.setType(3);
                    }
                    // The first pass with session info obtains a client from the vhost and copies
                    // its id into the response and the session info. It then configures the
                    // client's protocol, SSL flag, host port and I/O session.
                    if (client == null)
                    {
                        client = (Client) vhost.getClient(-1, true);
                        int clientId = client.getClientId();
                        wmsResponseMessage.setClientId(clientId);
                        wmsSessionInfo.setClientId(clientId);

                        client.setProtocol(wmsSessionInfo.getProtocol());
                        client.setSSL(wmsRequestMessage.isSSL());
                        client.setServerHostPort(wmsRequestMessage.getSessionInfo().getHostPort());
                        client.setIoSession(webSocketSession.getIoSession());
                        HTTPRequest httpRequest = webSocketSession.getHTTPRequest();
                        // The forwarded IP is taken from the upgrade request, using a property of
                        // the application instance that defaults to the empty string.
                        WMSProperties clientProps = application.getAppInstance(appInstanceName).getProperties();
                        int seed = LiveStreamRecorderBase$1.regionMatches();
                        client.setForwardedIP(httpRequest.getForwardedIP(clientProps.getPropertyStr(LiveStreamRecorderBase$1.regionMatches(56 + 106, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(24, "") : ""), "")));
                        if (debugLogging)
                        {
                            WMSLogger logger = WMSLoggerFactory.getLogger(HTTPProviderWebSocketStreamer.class);
                            seed = LiveStreamRecorderBase$1.regionMatches();
                            String prefix = LiveStreamRecorderBase$1.regionMatches(324 / 78, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 53));
                            seed = LiveStreamRecorderBase$1.regionMatches();
                            logger.info(prefix + contextStr + LiveStreamRecorderBase$1.regionMatches(-21 - -51, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, "")) + client.getClientId());
                        }
                        setClient(client);
                    }
                    // Every request carries the client id, including requests on passes after the
                    // one that created the client.
                    wmsRequestMessage.setClientId(client.getClientId());
                    RTMPRequestAdapter.service(wmsRequestMessage, wmsResponseMessage);
                    // The session's idle frequency is updated only when the client reports a new
                    // value, so unchanged values cause no call.
                    int clientIdleFreq = client.getIdleFrequency();
                    if (clientIdleFreq != lastIdleFrequency)
                    {
                        webSocketSession.setIdleFrequency(clientIdleFreq);
                        lastIdleFrequency = clientIdleFreq;
                    }
                    // A body is sent only when its length is positive and the output stream is an
                    // IFasterByteArrayOutputStream. Otherwise the response is not sent.
                    int bodyLen = wmsResponseMessage.getBodyLength();
                    if (bodyLen > 0)
                    {
                        OutputStream os = wmsResponseMessage.getOutputStream();
                        if (os instanceof IFasterByteArrayOutputStream)
                        {
                            webSocketSession.sendMessage(WebSocketMessage.createMessageBinary(webSocketSession.isMaskOutgoingMessages(), (IFasterByteArrayOutputStream) os, 0, bodyLen));
                        }
                    }
                }

            }
            catch (HTTPStreamer$NullPointerException npe)
            {
            }
        }
    }
	
	/**
	 * One instance per upgraded session, created in onHTTPRequest; it holds that session's
	 * StreamContext, which stays null until the first message.
	 */
	protected class MyWebSocketListener extends WebSocketEventNotifyBase
	{
		private IVHost vhost = null;
		private StreamContext streamContext = null;

		public MyWebSocketListener(IVHost vhost)
		{
			super();
			this.vhost = vhost;
		}

		/**
		 * Only logs. At creation the context usually does not exist yet, so the logged client id
		 * falls back to the default text.
		 */
		@Override
		public void onCreate(IWebSocketSession IWebSocketSession)
		{
			if (debugLogging)
			{
				String clientId = blankAlt;
				if (streamContext != null && streamContext.getClient() != null)
					clientId = blankAlt + streamContext.getClient().getClientId();
				WMSLogger logger = WMSLoggerFactory.getLogger(MyWebSocketListener.class);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(LiveStreamRecorderBase$1.regionMatches(43 * 47, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, "")) + clientId + blankAlt);
			}
		}

		/**
		 * Logs, then shuts the context down if one was created, which removes its client from the
		 * vhost.
		 */
		@Override
		public void onDestroy(IWebSocketSession IWebSocketSession)
		{
			if (debugLogging)
			{
				String clientId = blankAlt;
				if (streamContext != null && streamContext.getClient() != null)
					clientId = blankAlt + streamContext.getClient().getClientId();
				WMSLogger logger = WMSLoggerFactory.getLogger(MyWebSocketListener.class);
				int seed = CommandInterfaceRequestEncoder$1.replace();
				logger.info(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 426 / 65) + clientId + blankAlt);
			}

			if (streamContext != null)
			{
				streamContext.shutdown();
			}
		}

		/**
		 * The first message creates and initializes the context. Every message, including that
		 * first one, is then passed to handleMessage.
		 */
		@Override
		public void onMessage(IWebSocketSession IWebSocketSession, WebSocketMessage msg)
		{
			if (debugLogging)
			{
				String clientId = blankAlt;
				if (streamContext != null && streamContext.getClient() != null)
					clientId = blankAlt + streamContext.getClient().getClientId();
				WMSLogger logger = WMSLoggerFactory.getLogger(MyWebSocketListener.class);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(125 - 79, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(32, ""));
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(prefix + clientId + LiveStreamRecorderBase$1.regionMatches(731 / 114, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "") + msg.toString());
			}

			if (streamContext == null)
			{
				streamContext = new StreamContext(vhost, IWebSocketSession);
				streamContext.init();
			}

			streamContext.handleMessage(msg);
		}

		/**
		 * Before any message has arrived there is no context and idle events are ignored.
		 * Afterwards each one stamps the time and drives handleMessage with a null message.
		 */
		@Override
		public void onIdle(IWebSocketSession IWebSocketSession)
		{
			if (streamContext != null)
			{
				long idleTime = System.currentTimeMillis();
				streamContext.touch(idleTime);
				streamContext.handleMessage(null);
			}
		}

	}	

    /**
     * Fills selfClass once when the class loads, before any instance logs through it.
     */
    static 
    {
        Class<HTTPStreamer> tmpClass = null;

        try
        {
            tmpClass = HTTPStreamer.class;
        }
        catch (HTTPStreamer$NullPointerException ex)
        {
        }

        selfClass = tmpClass;
    }

}

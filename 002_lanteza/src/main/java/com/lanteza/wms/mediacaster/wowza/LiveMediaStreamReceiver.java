/*
 * Pulls a live stream from a remote server into a local clientless stream and keeps that link
 * alive. init prepares the local stream and calls connect. connect resolves any stream alias,
 * decodes it into a list of endpoint URLs and submits a Reconnector to the vhost thread pool. The
 * Reconnector opens a session to the current endpoint and moves round-robin through the list on
 * failure. After the transport handshake, chained callbacks run the exchange: HandshakeResult
 * sends connect, ConnectResult handles the reply and creates a stream, StreamCreateResult issues
 * the play calls, and StreamOnStatus tracks publish and unpublish. The watchdog and the idle
 * pinger detect a silent or dead link and call resetConnection. The URL list, index, tryConnect
 * and netConnection are guarded by the inherited lock, while lockReconnector guards only the
 * reconnector and watchdog flags.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * The inner callback classes reach this receiver both through the enclosing instance and through
 * the reference each one stores at construction.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection {

	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * True while the caster should keep reconnecting. connect sets it when the URL list decodes,
	 * and disconnect or a failed decode clears it. The Reconnector loop, resetConnection and
	 * sessionClosed all check it before retrying.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run begins. The Reconnector copies
	 * it into liveMediaStreamURLIndex and reduces it modulo the list length, so a value past the
	 * end wraps around.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * Set by startReconnector so that at most one Reconnector is queued or running. The
	 * Reconnector clears it on every way out of run: success, giving up, or an exception.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog is running. The Reconnector postpones its attempt while this is set,
	 * and doWatchdog skips its check while isReconnectorRunning is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Guards only the two reconnector flags, apart from the inherited lock, so the flags can be
	 * read without waiting on connection work.
	 */
	protected Object lockReconnector = new Object();
	/**
	 * Endpoints decoded from the resolved URI. A null value means there is no target, either after
	 * disconnect or after a failed decode. It is always indexed with liveMediaStreamURLIndex.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Endpoint that the current session and the handshake, connect and play callbacks all read
	 * from.
	 */
	protected int liveMediaStreamURLIndex = 0;
	
	/**
	 * Replaced by a new NetConnection at the start of each Reconnector run.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Registered as the handshake callback on each new NetConnection the Reconnector creates.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the connection by HandshakeResult. It sends validation pings and forwards
	 * session open and close events.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);

	/**
	 * Offset parsed from a publish status. It is cleared on each such status and by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True once notifyPlayPublish has been sent, so the matching notifyPlayUnpublish is sent at
	 * most once: by resetConnection, by an unpublish status, or before the next publish status.
	 */
	protected boolean notifyUnpublish = false;

	/**
	 * Applied by applySettings. When not null, it is sent as a call with this value after a
	 * successful connect reply.
	 */
	protected String setStreamType = null;
	/**
	 * When set, StreamCreateResult sends an extra call carrying the stream name before play.
	 */
	protected boolean callFCSubscribe = false;
	/**
	 * Read when HandshakeResult builds the application name for connect.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Context text added to log lines. The Reconnector rebuilds it from the chosen endpoint's
	 * application, instance and stream names.
	 */
	protected String contextStr = Base64.endsWith(28 - 7, ""); 
	
	/**
	 * When set, one status code from the remote stream makes StreamOnStatus move on to the next
	 * endpoint.
	 */
	protected boolean resetOnStreamNotFound = false;
	
	/**
	 * Key for decrypting a secure token that a successful connect reply may carry. When null, the
	 * token is logged and left unanswered.
	 */
	protected String originSharedSecret = null;	
	
	/**
	 * Only sets the inherited type field and logs. All real setup waits for init.
	 */
	public LiveMediaStreamReceiver() {
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 36 + 44));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt) {
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		
		LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
		liveMediaStreamContext.loadAppSettings(appInstance.getProperties());
		liveMediaStreamContext.loadSettings(getProperties());
		applySettings(liveMediaStreamContext);
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// Creates a clientless stream at the next free index with the configured type. The
		// Reconnector later sets it as the NetConnection's target, and remote packets arrive into
		// it there.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(),mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null,stream,JSON.concat("", 817 / 217),"",200,null);

		// The stream is marked open, not playing and not recording. The append flag read from the
		// new stream is kept and passed on to notifyActionPublish.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Links the stream to the packetizer and repeater names of the stream item.
		// doWatchdogInternal later uses the repeater to pick which sequence source it checks.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(81 + 9, "")+streamName+JSON.concat("", 28 - 56)+stream.getName());

		
		// The name is compared in lower case against four prefixes. A match only logs a warning,
		// and init continues.
		String streamNameLC = streamName.toLowerCase();
		if (streamNameLC.startsWith(Base64.endsWith(108 + 15, "")) || streamNameLC.startsWith(Base64.endsWith(33 * 19, "")) || streamNameLC.startsWith(JSON.concat("", 34 - -20))	|| streamNameLC.startsWith(Base64.endsWith(1056 / 242, ""))) 
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 37 * 59)+streamName+JSON.concat("", 32 - 39));
		}
				
		// The publish notification goes out before connecting, so listeners see the stream even
		// before any remote data arrives.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// Start the connect
		MediaCasterStreamId parsedId = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName));
		// The caster id is mapped back from the stream name and parsed, and only its name part
		// becomes the URI passed to connect.
		connect(parsedId.getName());
	}
	
	/**
	 * Each setting is read with the current field value passed as the fallback. A null context
	 * changes nothing. connect calls this a second time with alias settings, applied on top of
	 * those from init.
	 */
	private final void applySettings(LiveMediaStreamContext ctx) {
		if (ctx == null)
			return;

		setStreamTimeout(ctx.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(ctx.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = ctx.setStreamType.get(setStreamType);
		callFCSubscribe = ctx.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = ctx.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = ctx.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = ctx.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	/**
	 * Points the next reconnect at the endpoint after the current one, wrapping around. For
	 * example, with 3 URLs and index 2, the start becomes (2+1)%3 = 0. ConnectResult calls this
	 * before closing a rejected session, so the restart from sessionClosed tries another server.
	 * It needs a non-empty URL list.
	 */
	private final void advanceStartIndex() {
		synchronized(lock) {
			tryConnectStart = (liveMediaStreamURLIndex+1) % liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Returns true only when the URI decodes into a URL list. In that case it enables retrying,
	 * resets the start index to 0 and starts the reconnector. Otherwise retrying is disabled and
	 * it returns false.
	 */
	public boolean connect(String uri) { 	
		boolean result = false;
  	
		// Get target stream information from the stream alias
		// Note: Alias redirect processing must be done before decodeURL() is called.
		String aliaseUriStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(uri, this);
		if (aliaseUriStr != null && aliaseUriStr.trim().startsWith("")) {
			try {
				String tmpAliasStr = aliaseUriStr;
				// Alias text that parses as a JSON context supplies the URI through its entry, and
				// its settings are applied over the current ones. A context without a URI logs an
				// error and leaves the URI null.
				JSON aliasCtx = new JSON(aliaseUriStr);
				aliaseUriStr = LiveMediaStreamContext.getURI(aliasCtx);
				if (aliaseUriStr == null) {
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 47 * 17), JSON.concat("", 1697 / 245), contextStr, tmpAliasStr));
				}
				else {
					LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
					liveMediaStreamContext.loadSettings(aliasCtx);
					applySettings(liveMediaStreamContext);
				}
			}
			catch (Exception ex) {
				// Any parse error drops the alias result, so decodeURL receives null.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(46 - 36, ""), JSON.concat("", 329 / 76), contextStr, ex.toString()));
				aliaseUriStr = null;
			}
		}
		
		synchronized(lock) {
			// The list is replaced under lock, the same lock that the Reconnector and the
			// callbacks hold while indexing into it.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(aliaseUriStr);
			if (liveMediaStreamURL != null) {
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-39 - 48, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.concat("", 36 - 61)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				// Every new connect starts again at the first endpoint.
				tryConnectStart = 0;
				result = true;
				// Called while lock is held. startReconnector only takes lockReconnector and
				// submits a task, so the Reconnector waits for lock itself when it needs it.
				startReconnector();
			}
			else {
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(53 * 47, "")+aliaseUriStr);
				tryConnect = false;
			}
		}
		
		return result;
	}

	/**
	 * Resolves the alias the same way connect does, for the current caster id, but only replaces
	 * the URL list. It applies no settings, leaves tryConnect alone and starts no reconnect.
	 */
	public void resolveURL()
	{
		String uri = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();

		// Get target stream information from the stream alias
		// Note: Alias redirect processing must be done before decodeURL() is called.
		String aliasUriStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(uri, this);
		if (aliasUriStr != null && aliasUriStr.trim().startsWith("")) {
			try {
				JSON aliasCtx = new JSON(aliasUriStr);
				String tmpAliasStr = aliasUriStr;
				aliasUriStr = LiveMediaStreamContext.getURI(aliasCtx);
				if (aliasUriStr == null) {
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 9 + 124), JSON.concat("", 711 / 120), contextStr, tmpAliasStr));
				}
			}
			catch (Exception ex) {
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 29 * 3), JSON.concat("", 458 / 92), contextStr, ex.toString()));
				aliasUriStr = null;
			}
		}

		synchronized(lock) {
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(aliasUriStr);
		}
	}

	/**
	 * The flag is tested and set under lockReconnector, but the task is submitted outside it, so
	 * two quick calls queue only one Reconnector. The thread pool comes from the local stream's
	 * vhost, so a stream must be set.
	 */
	private final void startReconnector() {
		boolean runReconnector = false;
		synchronized(lockReconnector) {
			if (!isReconnectorRunning) {
				isReconnectorRunning = true;
				runReconnector = true;
			}
		}
		if (runReconnector)  {
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Returns the new session, or null when there is no URL list or when connect throws; in that
	 * case the domain and port are logged. The Reconnector calls this while already holding lock,
	 * which it re-enters here. It uses the caster definition's connection timeout.
	 */
	private final IoSession connectSession() {
		if (liveMediaStreamURL == null)
			return null;
		
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 17 * 3)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		IoSession session = null;
		int timeout = getMediaCasterDef().getConnectionTimeout();
		String domainStr = null;
		int port = -1;
		try {
			synchronized(lock) {
				domainStr = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				// Passes a fresh HandshakeResult, whose onResult starts the connect exchange once
				// the transport handshake completes.
				netConnection.connect(domainStr,port,isSSL,null,timeout,new HandshakeResult(this));
				session = netConnection.getSession();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 835 / 142)+contextStr+""+domainStr+""+port+JSON.concat("", 106 + 87) + e.toString());
		}
		
		return session;
	}
	
	/**
	 * Under lock, records where the next attempt starts, marks the stream not running, closes and
	 * forgets the last session, and resets timecodes. It then sends any pending unpublish
	 * notification and, if retrying is enabled, starts the reconnector. The watchdog and
	 * StreamOnStatus pass the next index, while PingResult and forceReset pass 0.
	 */
	public void resetConnection(int retryIndex) {
		synchronized(lock) {
			tryConnectStart = retryIndex;
			setStreamRunning(false);

			IoSession session = getLastSession();		
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(97 - 68, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.concat("", 806 / 144)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			if (session != null) {
				removeSession(session);
				session.close();
			}
							
			// Timecodes are cleared before the unpublish notification so that the next
			// connection's packets do not continue from the old timeline.
			resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish) {
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
				
			if (tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void forceReset() {
		logSslFailure();
		resetConnection(0);		
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset. Any other stream type
	 * only logs a warning, and a null stream is ignored.
	 */
	public void resetStreamTimecodes() {
		IMediaStream stream = getStream();
		if (stream != null) {
			if (stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(29 + 81, "")+contextStr+"");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else {
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -54 - -28));
			}
		}	
		
	}
	/**
	 * Clears the per-connection tracking at the start of each Reconnector run. streamMissingTime
	 * -1 means no silent gap has started yet. The local stream is closed and reopened under its
	 * own monitor, so the same stream object stays registered.
	 */
	public void resetStream() {
		IMediaStream streamLocal = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		// Reset isStreamRunning
		synchronized(lock) {
			setStreamRunning(false);
		}
		
		if (streamLocal != null) 
		{
			synchronized(streamLocal) {
				streamLocal.close();
				streamLocal.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(58 - 61, "")+contextStr+Base64.endsWith(48 + 28, "")+streamLocal.getName());
			}
		}		
	}
	
	/**
	 * Stops permanently. Clearing the URL list and tryConnect means neither the Reconnector nor
	 * sessionClosed will retry. The local stream is then taken through close, publish,
	 * stopPublishing and the unpublish notification. If any of these throws, the error is logged
	 * and the stream is still removed from the map and the reference dropped.
	 */
	public void disconnect() {
		synchronized(lock) {
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1031 / 174, "")+contextStr+Base64.endsWith(61 * 9, "")+session);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);

			if (session != null) {
				removeSession(session);
				session.close();
			}

			IMediaStream streamLocal = getStream();
			if (streamLocal != null) {
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream's index in the map, which removeStream uses after the close sequence.
				int streamIdx = getStream().getSrc();

				try {
					streamLocal.close();
					streamLocal.publish();
					streamLocal.stopPublishing();
					streamLocal.notifyActionUnPublish(streamLocal.getName(), streamLocal.isRecord(), streamLocal.isAppend());
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 5 + 12), JSON.concat("", 580 / 184), contextStr, e.toString()));
				}
				streams.removeStream(streamIdx);
				setStream(null);
			}
		}
	}
	
	public void registerPlayer(IMediaStreamPlay requestedStream) {
	}
	
	public void unregisterPlayer(IMediaStreamPlay requestedStream) {
	}
	
	public void sessionOpened(IoSession session) {
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 110 - 45)+contextStr+"");
	}
	
	/**
	 * Reached through IdleHandler.onSessionClosed. isCurrentSession is taken before removeSession
	 * drops the session. Only a close of the current session while tryConnect is set starts a
	 * reconnect.
	 */
	public void sessionClosed(IoSession session) {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(293 / 50, "")+contextStr+"");
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(676 / 118, "")+contextStr+Base64.endsWith(126 - 43, "") + isCurrentSession + Base64.endsWith(44 - 21, "")+tryConnect);
			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}

	/**
	 * Ignores waitForShutdown and disconnects at once on the calling thread.
	 */
	public void shutdown(boolean waitForShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 56 - -41)+contextStr+"");
		disconnect();
	}
	
	public long getStreamTimecodeOffset() {
		return streamTimecodeOffset;
	}
	
	public NetConnection getNetConnection() {
		NetConnection result = null;
		synchronized(lock) {					
			result = netConnection;
		}
		return result;
	}
	
	public boolean isTryConnect() {
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning() {
		boolean result = false;
		synchronized(lockReconnector) {
			result = isReconnectorRunning;
		}
		return result;
	}

	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType() {
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType) {
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}
	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Reads the field once into a local, so a Reconnector replacing it cannot turn it null between
	 * the check and the call. Returns -2 when no connection exists yet.
	 */
	public long getNetConnectionLastValidateTime() {
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}
	
	/**
	 * Same single read as above, and the same -2 when there is no connection.
	 */
	public long getNetConnectionLastIdlePingTime() {
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Always returns false. It returns at once while a Reconnector is running. Otherwise it sets
	 * the watchdog flag, runs the check, and clears the flag again. Exceptions are caught first,
	 * so the flag is always cleared and the Reconnector is not left waiting.
	 */
	@Override
	public boolean doWatchdog() {
		boolean result = false;
		
		// Skip the check while the reconnector is running
		synchronized(lockReconnector) {
			if (isReconnectorRunning)
				return result;
			isReconnectorWatchdog = true;
		}
		
		try {
			result = doWatchdogInternal();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 35 * 21), JSON.concat("", -43 - 56), contextStr, e.toString()), e);
		}

		synchronized(lockReconnector) {
			isReconnectorWatchdog = false;
		}
		
		return result;
	}

	
	/**
	 * First adds the connection's I/O counts to the application's counter. Then, if
	 * validateMediaCaster passes, it decides a reason code and whether the stream has been silent
	 * longer than streamTimeout, and records the reason and the check time. It always returns
	 * false.
	 */
	public boolean doWatchdogInternal() {
		try
		{
			synchronized(lock) {
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 109 + 56), JSON.concat("", 662 / 189), contextStr, ex.toString()), ex);
		}
		
		if (validateMediaCaster())
		{
			// Reason codes set below: 1 means the timeout is disabled, 3 no URL list, 2 no
			// session, 4 no local stream, 100 data is moving, and 101 no new data.
			int streamTimeoutReason = 0;
			long now = System.currentTimeMillis();
			boolean reset = false;
			
			long nowX = -1, streamMissingTimeX=-1, streamTimeoutX=-1;
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock) {
					if (liveMediaStreamURL == null) {
						streamTimeoutReason = 3;
					}
					else if (getLastSession() == null) {
						streamTimeoutReason = 2;
					}
					else {
						IMediaStream streamLocal = getStream();
						if (streamLocal == null)
						{
							streamTimeoutReason = 4;
						}
						else
						{
							streamTimeoutReason = 100;
							
							// Check the last sequnce value from the repeater.  If the stream stops publishing then
							// the last sequence number will not change
							boolean streamTimeoutNoData = false;
							if (streamLocal.getLiveStreamRepeater() != null)
							{
								String liveStreamPacketizer = streamLocal.getLiveStreamPacketizer();
								if (liveStreamPacketizer != null) 
								{
									String streamName = streamLocal.getName();
									if (streamName != null) 
									{
										streamName = MediaCasterItem.parseIdString(streamName).getName();
										// Names that contain a certain marker are converted with
										// decodeURLToStreamName before the lookup. A null result
										// keeps the parsed name.
										if (streamName.indexOf(JSON.concat("", -49 - -3)) >= 0){
											String streamNamePatch = LiveMediaStreamURL.decodeURLToStreamName(streamName);
											if (streamNamePatch != null)
												streamName = streamNamePatch;
										}
										
										ILiveStreamPacketizer liveStreamPacketizerObject = streamLocal.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizer, false);
										// A missing packetizer object counts as no data, so an
										// unregistered stream also times out.
										if (liveStreamPacketizerObject == null) 
										{
											streamTimeoutNoData = true;
										}
										else {
											long repeaterLastSequnce = liveStreamPacketizerObject.getRepeaterLastSeqence();
											if (repeaterLastSequnce != streamLastSeq) 
											{
												streamLastSeq = repeaterLastSequnce;
											}
											else
											{
												streamTimeoutNoData = true;
											}
												
										}
									}
								}
							}
							else
							{
								List<AMFPacket> packetList = streamLocal.getPlayPackets();
								// An empty play packet list counts as no data.
								if (packetList.size() == 0)	
								{
									streamTimeoutNoData = true;
								}
								else
								{
									AMFPacket lastPacket = packetList.get(packetList.size() - 1);
									long sequence = lastPacket.getSeq();
									if (sequence != streamLastSeq) 
									{
										streamLastSeq = sequence;
									}
									else
									{
										streamTimeoutNoData = true;
									}			
								}
							}

							// For example, with streamTimeout 12000, the first silent check at
							// t=1000 sets streamMissingTime to 1000. A check at 12000 (gap 11000)
							// does nothing, and one at 14000 (gap 13000) sets reset. Any check
							// that sees new data sets the time back to -1.
							if (streamTimeoutNoData)
							{
								streamTimeoutReason = 101;
								if (streamMissingTime == -1)
									streamMissingTime = now;
								else if (now - streamMissingTime > streamTimeout)
								{
									nowX=now;
									streamMissingTimeX=streamMissingTime;
									streamTimeoutX=streamTimeout;
									reset = true;
								}
							}					
							else
							{
								streamMissingTime = -1;
							}
							
							// On reset, the stream is marked not running and the timeout state is
							// reset. Only when the list is non-empty and resetMediaCaster agrees
							// does it record the reset time and move on. For example, with 2 URLs
							// at index 1, retryIndex is (1+1)%2 = 0.
							if (reset) 
							{
								setStreamRunning(false);
								resetStreamTimeout();
								
								if (liveMediaStreamURL.length > 0 && resetMediaCaster()) {
									setStreamTimeoutLastReset(now);
									
									logSslFailure();
									String UrlStream = liveMediaStreamURL[liveMediaStreamURLIndex].toString();

									// cycle through the server end points
									int retryIndex = liveMediaStreamURLIndex+1;
									retryIndex = retryIndex % liveMediaStreamURL.length;

									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(646 / 106, "")+contextStr+Base64.endsWith(33 - -61, "")+nowX+""+streamMissingTimeX+""+streamTimeoutX+Base64.endsWith(25 * 29, "")+UrlStream);
									resetConnection(retryIndex);
								}
								
							}
							else {
								// Running is set only when this check saw data move.
								if (streamTimeoutNoData == false)
									setStreamRunning(true);
							}
						}
					}
				}
			}
			
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}

	/**
	 * Warns when the last session's SSL connection is reported as failed. Every exception,
	 * including one from a missing URL list, is swallowed so that the reset paths calling this
	 * still go ahead.
	 */
	private final void logSslFailure() {
		try {

			IoSession session = getLastSession();
			if (session != null && WowzaSSLContextFactory.didSSLConnectionFail(session, JSON.concat("", 31 + 75))) {
				String UrlStream = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(44 + 54, "")+UrlStream);
			}
		}
		catch (Exception e) {
		}
	}
		
	/**
	 * Set on the connection by HandshakeResult. It forwards session events to the receiver and
	 * validates quiet connections with pings.
	 */
	class IdleHandler implements INetConnectionIdle {
		private LiveMediaStreamReceiver liveMediaStreamReceiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		/**
		 * The first idle call, when the validate time is 0, only records the current time. Later,
		 * if no ping is outstanding and more than a fixed 10000 ms has passed, it marks the
		 * connection as validating and sends a ping. For example, last validated at 50000: an idle
		 * call at 60500 pings, one at 59000 does not.
		 */
		public void onIdle(INetConnection netConnection, IoSession session) {
			long now = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();

			long streamTimeout = 10000;

			if (lastValidateTime == 0) {
				netConnection.setLastValidateTime(now);
			}
			else {
				if (!netConnection.isValidatingConnection() && streamTimeout > 0 && now - lastValidateTime > streamTimeout) {
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 718 / 217)+contextStr+JSON.concat("", 82 + 79));
							
					// Timeout - send a ping
					netConnection.setValidatingConnection(true);
					// The time is read again so that the value stored on the connection and the
					// one given to PingResult are identical. PingResult.onResult compares the two.
					now = System.currentTimeMillis();
					netConnection.setLastValidateTime(now);
					netConnection.ping(new PingResult(netConnection, now));
				}
			}
		}

		public void onSessionOpened(INetConnection netConnection, IoSession session) {
			liveMediaStreamReceiver.sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection netConnection, IoSession session) {
			liveMediaStreamReceiver.sessionClosed(session);
		}
	}
	
	/**
	 * Records the written byte count and the first write request id at ping time, so that the
	 * reply can still judge liveness when the ping itself fails.
	 */
	class PingResult implements INetConnectionPingResult {
		private long pingTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		public PingResult(INetConnection netConnection, long pingTime) {
			this.pingTime = pingTime;			
			IoSession session = ((NetConnection)netConnection).getSession();
			if (session != null) {
				this.writtenBytes = session.getWrittenBytes();
				this.firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
			}
		}
		
		/**
		 * An unvalidated reply with a changed write id, or with none recorded yet, still counts as
		 * alive if the written bytes changed since the ping. It also counts as alive if
		 * lastValidateTime no longer equals this ping's stamp. For example, 4000 bytes at the ping
		 * and 4200 now means the link is alive, but both counts must be above 0. A dead link logs,
		 * checks for SSL failure and resets from endpoint 0.
		 */
		public void onResult(INetConnection netConnection, long sequence, int invokeId, boolean validatedConnection) {
			IoSession session = ((NetConnection)netConnection).getSession();

			long sessionCurrentWrittenBytes = 0;
			long sessionCurrentFirstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();
			
			if (session != null) {
				sessionCurrentWrittenBytes = session.getWrittenBytes();
				sessionCurrentFirstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(session);
			}
				
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 5 * 11)+contextStr+JSON.concat("", 269 / 52)+validatedConnection);

			// Probable disconnected means that the validatedConnection is not set - so check to see if we can figure out if the connection is still alive
			// by comparing the "sent bytes" - has the write id changed or has the amount of data written changed.
			if (!validatedConnection && (lastPingWriteId == -1 || lastPingWriteId != sessionCurrentFirstWriteRequestId))
			{
				// If the number of written bytes has changed otherwise there is nothing to determine if the connection is valid
				if (writtenBytes > 0 && sessionCurrentWrittenBytes > 0 && writtenBytes != sessionCurrentWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", -20 - 62)+netConnection.getClientId()+JSON.concat("", 45 * 3)+writtenBytes+""+sessionCurrentWrittenBytes);
					validatedConnection = true;
				}
				if (pingTime != netConnection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-38 - -56, "")+netConnection.getClientId()+Base64.endsWith(11 * 9, "")+pingTime+""+netConnection.getLastValidateTime());
					validatedConnection = true;
				}
			}
			
			// The new firstwriterequest is now the last one sent.
			((NetConnection)netConnection).setLastPingWriteId(sessionCurrentFirstWriteRequestId);

			if (!validatedConnection) {
				logSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 35 * 21)+contextStr+JSON.concat("", 189 / 46));
				resetConnection(0);
			}
			else {
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 585 / 148));
				netConnection.setValidatingConnection(false);
				// Clearing the validating flag and stamping the time lets onIdle send the next
				// ping 10000 ms later.
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Runs after the transport handshake. It installs the idle handler and sends connect with an
	 * application path and tcUrl built from the current endpoint.
	 */
	class HandshakeResult implements INetConnectionCallResult {
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			super();
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onResult(INetConnection netConnection, RequestFunction request, AMFDataList parameters) {

			AMFDataObj params = new AMFDataObj();
			
			LiveMediaStreamReceiver.this.netConnection.setIdleHandler(idleHandler);
			
			// connect
			String appName = null;
			String appInstance = null;
			String queryStr = "";
			String tcUrl = null;
			
			synchronized(lock) {
				// The application and instance are read under lock from the current endpoint. An
				// empty or unset instance is replaced by a fixed name.
				appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();			
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstance = Base64.endsWith(27 - 8, "");
				
				if (removeDefaultAppInstance && Base64.endsWith(-79 + 85, "").equals(appInstance))
					appName = appName;
				else
					appName = appName+""+appInstance;
			
				// The application's repeater query string, after trimming and prefix stripping, is
				// appended to both the connect application name and tcUrl when anything is left.
				String queryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					queryString = queryString.trim();
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
	
					if (queryString.length() > 0)
						queryStr = ""+queryString;
					
				}
				tcUrl = JSON.concat("", 57 - 38)+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appName+queryStr;
			}
				
			// Ten entries go into the connect object with the values as given. ConnectResult
			// handles the reply.
			params.put(JSON.concat("", 89 + 49), new AMFDataItem(appName+queryStr));
			params.put(JSON.concat("", 1132 / 183), new AMFDataItem(JSON.concat("", 88 + 126)));
			params.put(Base64.endsWith(-41 - 12, ""), new AMFDataItem(JSON.concat("", 39 * 3)));
			params.put(Base64.endsWith(1028 / 180, ""), new AMFDataItem(tcUrl));
			params.put(JSON.concat("", 94 + 92), new AMFDataItem(false));
			params.put(JSON.concat("", 9 * 9), new AMFDataItem(3191.0));
			params.put(JSON.concat("", 118 + 29), new AMFDataItem(252.0));
			params.put(JSON.concat("", 453 / 109), new AMFDataItem());
			params.put(Base64.endsWith(19 * 27, ""), new AMFDataItem(4096.0));
			params.put(Base64.endsWith(-27 - -14, ""), new AMFDataItem(1));
				
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 47 * 7)+contextStr+JSON.concat("", 49 + 93)+appName+queryStr);

			netConnection.callConnect(new ConnectResult(liveMediaStreamReceiver), params);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(227 / 40, ""));
		}
	}
		
	/**
	 * Reads the info object from parameter index 3. On the success code it answers any secure
	 * token, stores the client id, optionally sends the stream type, and asks for a stream through
	 * StreamCreateResult. On any other code, or with no info object, it advances the start index
	 * and closes the session, so sessionClosed restarts at the next endpoint.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;
		
		public  ConnectResult(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			super();
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}
		
		public void onResult(INetConnection netConnection, RequestFunction request, AMFDataList parameters) {
			AMFDataObj params = getParamObj(parameters, 3);
			
			if (params != null) {
				int caps = 0;
					
				if (params.containsKey(JSON.concat("", 1097 / 211)))
					caps = ((Double)params.get(Base64.endsWith(656 / 121, "")).getValue()).intValue();
				
				LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(caps);
					
				params.getString(JSON.concat("", 70 + 105));
				String code = params.getString(JSON.concat("", 22 - 15));

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 47 + 76)+contextStr+Base64.endsWith(11 * 17, "")+code);
				
				if (code.equals(Base64.endsWith(1042 / 235, ""))) {						
					String secureTokenStr = params.getString(JSON.concat("", 60 + 81));
					if (secureTokenStr != null) {
						if (originSharedSecret == null) {
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(22 - 39, ""));
						}
						else {
							String secureTokenResponse = null;
							try {
								// A decryption failure leaves the response null, which only logs a
								// warning; the connect goes on without answering the token.
								secureTokenResponse = TEA.decrypt(secureTokenStr, originSharedSecret);
							} catch (Exception e) {
							}

							if (secureTokenResponse == null) {
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 804 / 206));
							}
							else {
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 94 + 96));
								netConnection.call(Base64.endsWith(105 - 13, ""), null, new AMFDataItem(secureTokenResponse));
							}
						}
					}
					
					int clientId = params.getInt(JSON.concat("", 10 - 2));
					netConnection.setClientId(clientId);

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(3 * 61, "")+contextStr+Base64.endsWith(587 / 91, "") + clientId);

					if (setStreamType != null) {
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 43 * 45) + setStreamType);
						netConnection.call(JSON.concat("", 1075 / 218), null, new AMFDataItem(setStreamType));
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 302 / 47) +contextStr+JSON.concat("", 4 + 70) + clientId);
										
					// The stream creation reply goes to StreamCreateResult, which carries on to
					// play.
					netConnection.call(Base64.endsWith(789 / 128, ""), new StreamCreateResult(liveMediaStreamReceiver));
				}
				else {
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(96 - 47, "")+code);
					advanceStartIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}						
			else {
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(215 / 67, ""));
				advanceStartIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}		
		}
	}
	
	/**
	 * Takes the new stream id from parameter index 3 and gets that stream on the connection. It
	 * registers the status callbacks, optionally sends the subscribe call, sends the packetizer
	 * call when a packetizer is named, and finally sends play with the endpoint's stream name. If
	 * no stream comes back, nothing more happens.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			super();
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}
	
		public void onResult(INetConnection netConnection, RequestFunction request, AMFDataList parameters) {
			int streamid = parameters.getInt(3);
			
			IMediaStream stream = netConnection.getStreams().getStream(netConnection, streamid, true);
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(102 + 88, "")+contextStr+JSON.concat("", 5 * 41)+stream);
			
			if (stream != null)
			{
				stream.setNetConnection(netConnection);
				stream.registerOnStatus(new StreamOnStatus(liveMediaStreamReceiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(liveMediaStreamReceiver));
				
				// Get current values used to create the stream
				String streamName = null;
				// The stream name is read under lock, because a reset can replace the list or the
				// index at the same time.
				synchronized(lock) {
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 31 * 55));
					netConnection.call(JSON.concat("", -53 - -56), null, streamName);
				}
				
				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				if (liveStreamPacketizer != null)
					netConnection.call(JSON.concat("", 740 / 130), stream, null, liveStreamPacketizer, liveStreamRepeater);
	
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(636 / 135, "")+contextStr+JSON.concat("", 23 * 37)+streamName);
								
				netConnection.call(JSON.concat("", 1018 / 195), stream, null, streamName);
			}				
		}
	}

	/**
	 * Reads the info object at parameter index 3 and acts on three codes. Shorter parameter lists
	 * are ignored. The first code moves on to the next endpoint when resetOnStreamNotFound is set.
	 * The second sends the publish notification, first sending any pending unpublish. The third
	 * resets timecodes and sends a pending unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			super();
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList parameters) {
			if (3 < parameters.size()) {
				AMFDataObj level = parameters.getObject(3);
				String code = level.getString(JSON.concat("", 1425 / 234));
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 54 + 26)+contextStr+Base64.endsWith(53 - -4, "")+code);
				
				if (code.equals(Base64.endsWith(31 * 47, "")) && resetOnStreamNotFound)
				{
					String UrlStream = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
					// Switch to the next url
					logSslFailure();
					int retryIndex = liveMediaStreamURLIndex+1;
					retryIndex = retryIndex % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(25 * 17, "")+contextStr+Base64.endsWith(711 / 119, "")+UrlStream);
					resetConnection(retryIndex);
				}

				if (code.equals(Base64.endsWith(85 - 54, ""))) {
					if (notifyUnpublish) {
						resetStreamTimecodes();
						liveMediaStreamReceiver.getAppInstance().getStreams().notifyPlayUnpublish(liveMediaStreamReceiver.getStream());
						notifyUnpublish = false;
					}
					
					// The offset starts at 0 for each publish status. If the timecode entry is
					// missing, or fails to parse (which is logged), it stays 0.
					streamTimecodeOffset = 0;
					if (level.containsKey(JSON.concat("", 60 - 63))) {
						try {
							String timecodeString = level.getString(JSON.concat("", -18 - 18));
							if (timecodeString != null) {
								if (timecodeString.endsWith("")) {
									timecodeString = timecodeString.substring(0, timecodeString.length() - 1);
								}

								streamTimecodeOffset = Long.parseLong(timecodeString);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(122 + 110, "")+streamTimecodeOffset);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 17 * 5), JSON.concat("", -48 - -4), getContextStr(), e.toString()));
						}
					}
					
					// notifyUnpublish is set after notifyPlayPublish, so every later reset or
					// unpublish status pairs it with one unpublish.
					liveMediaStreamReceiver.getAppInstance().getStreams().notifyPlayPublish(liveMediaStreamReceiver.getStream());
					notifyUnpublish = true;
				}
				
				if (code.equals(JSON.concat("", 9 + 28))) {
					resetStreamTimecodes();
					MediaStreamMap streams = liveMediaStreamReceiver.getAppInstance().getStreams();
					
					if (notifyUnpublish) {
						streams.notifyPlayUnpublish(liveMediaStreamReceiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(-49 - 32, "")+code);
									
			}
		}
	}
	
	/**
	 * Only reads the code from the object at parameter index 1 for debug logging. It changes no
	 * state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {
		LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			super();
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList parameters) {
 			String code = parameters.getObject(1).getString(JSON.concat("", 63 * 37));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(33 * 35, "")+contextStr+JSON.concat("", -66 - 47) + code);		}
	}

	/**
	 * One run resets the stream, builds a new NetConnection aimed at the local stream, picks the
	 * start endpoint, and then loops. Each pass sleeps, tries the current endpoint, and on failure
	 * moves round-robin to the next. It ends on success, when retrying is off, when the list is
	 * gone, or when the stream item is invalid. Any exception ends the run after clearing the
	 * running flag.
	 */
	class Reconnector implements Runnable {
		private LiveMediaStreamReceiver liveMediaStreamReceiver = null;

		public Reconnector(LiveMediaStreamReceiver liveMediaStreamReceiver) {
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void run() {
			try {
				resetStream();
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				// A new connection each run means no session state from an earlier attempt carries
				// over.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized(lock) {
					// For example, a start of 4 with 3 URLs gives index 4%3 = 1.
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null) {
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = appName+""+appInstanceName+""+streamName;
					}
				}

				while (true) {
					long now = System.currentTimeMillis();
					// getReconnectDelay is floored at 100 ms, so even a zero delay sleeps 100 ms
					// between attempts.
					int delay = Math.max(getReconnectDelay(now), 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 132 / 37)+delay);
					if (delay > 0)
						Thread.sleep(delay);

					// Let the watchdog finish before trying again
					synchronized(lockReconnector) {
						// continue returns to the sleep, so the attempt waits at least another
						// delay after the watchdog finishes.
						if (isReconnectorWatchdog)
							continue;
					}

					boolean isValid = getMediaCasterStreamItem().isValid();
					long attemptTime = System.currentTimeMillis();
					setConnectLastAttempt(attemptTime);
					resetStreamTimeout();

					synchronized(lock) {
						// Checked under lock, the same lock that disconnect holds while clearing
						// the list and tryConnect, so a disconnect stops the loop at its next
						// pass.
						if (liveMediaStreamURL == null || !tryConnect || !isValid) {
							synchronized(lockReconnector) {
								isReconnectorRunning = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(liveMediaStreamReceiver);
						// The application instance is told about the start and then either the
						// success or the failure of each attempt.
						IoSession session = connectSession();
						if (session != null) {
							setConnectLastSuccess(attemptTime);
							addSession(session);
							synchronized(lockReconnector) {
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(liveMediaStreamReceiver);
							return;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(liveMediaStreamReceiver);

						// cycle through the server end points
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = appName+""+appInstanceName+""+streamName;
					}
				}
			} catch (Exception e) {
				// A failed run only logs. Clearing the flag lets a later resetConnection or
				// sessionClosed start a new Reconnector.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.concat("", 7 * 31), JSON.concat("", 68 + 106), getContextStr(), e.toString()), e);
				synchronized(lockReconnector) {
					isReconnectorRunning = false;
				}
			}
		}
	}

}

/*
 * Wraps one SRT socket on top of SRTNativeAPI. The constructors create a native instance (the
 * session) and a socket in it, and apply the configured socket settings. After that, bind, send,
 * receive, stats and option queries each pass that session handle and socket reference to the
 * native API. The copy constructor wraps a socket accepted elsewhere: it reuses the parent's
 * native API and configuration but opens its own session. Most query helpers catch
 * SRTListenerSocketBaseException and fall back to false, 0 or null, so callers get defaults
 * instead of exceptions.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeAPI;
import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference;
import com.lanteza.wms.protocol.srt.socket.SRTNativeIntByReference;
import com.lanteza.wms.protocol.srt.socket.SRTNativeLongByReference;
import com.lanteza.wms.protocol.srt.socket.SRTNativeStringByReference;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;
import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

public class SRTListenerSocketBase {

	/**
	 * Size of the buffer getData allocates for each receive, so one srt_recv returns at most this
	 * many bytes.
	 */
	protected int packetSize = 1316;

	protected final String loggerContext;

	protected final int localPort;
	protected final String localIpAddress;

	protected int remoteAddressPort;
	protected String remoteIpAddress;

	/**
	 * Options applied to the native socket right after it is created; an empty list skips the
	 * settings call.
	 */
	protected final List<SRTSocketSetting> settings;

	protected SRTNativeAPI srtNativeAPI;
	/**
	 * Native socket handle; createNativeAPI and getSocketState treat only values above 0 as a
	 * created socket.
	 */
	protected long srtSocketReference;
	/**
	 * Handle from createInstance that goes with every native call; each object gets its own,
	 * including objects that wrap accepted sockets.
	 */
	protected long srtNativeSession;

	protected boolean debug;

	/**
	 * Set only by bind, and true once srt_bind has returned 0.
	 */
	protected boolean bound;

	private IVHost vhost;

    /**
     * Leaves srtNativeAPI null and both handles at 0, so a subclass must assign those fields
     * before any method that calls the native layer.
     */
    public SRTListenerSocketBase() {
	   this.loggerContext = null;
	   this.localPort = 0;
	   this.localIpAddress = null;
	   this.settings = null;
    }

	/**
	 * Same as the list constructor, except that the socket settings come from the SRTContext.
	 */
	public SRTListenerSocketBase(int remoteAddressPort, String remoteIpAddress, int localPort, String localIpAddress, String context, SRTContext srtcontext, boolean debug) {

		this.debug = debug;

		loggerContext = context;

		this.localPort = localPort;
		this.localIpAddress = localIpAddress;

		this.remoteIpAddress = remoteIpAddress;
		this.remoteAddressPort = remoteAddressPort;

		settings = srtcontext.getSRTSocketSettings();
		createNativeAPI(settings);
	}

	public SRTListenerSocketBase(int remoteAddressPort, String remoteIpAddress, int localPort, String localIpAddress, String context, List<SRTSocketSetting> settings, boolean debug) {

		this.settings = settings;
		this.debug = debug;

		loggerContext = context;

		this.localPort = localPort;
		this.localIpAddress = localIpAddress;

		this.remoteIpAddress = remoteIpAddress;
		this.remoteAddressPort = remoteAddressPort;

		createNativeAPI(settings);
	}

	public void setVhost(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * Runs from the constructors, so the stream ID validator gets whatever vhost holds at that
	 * moment; setVhost in this class only stores the field afterwards. Settings are applied only
	 * when a socket handle above 0 came back and the list is not empty.
	 */
	protected void createNativeAPI(List<SRTSocketSetting> settings) {
		srtNativeAPI = new SRTNativeAPI();
		srtNativeAPI.initSRTStreamIDValidator(vhost);

		srtNativeSession = srtNativeAPI.createInstance();

		SRTNativeLongByReference socket = new SRTNativeLongByReference();
		srtNativeAPI.srt_socket(srtNativeSession, 2, 2, 0, socket);
		srtSocketReference = socket.value;
		if(srtSocketReference > 0 && !settings.isEmpty())
				srtNativeAPI.setSocketSettings(srtNativeSession, srtSocketReference, settings);

		if(debug)
			srtNativeAPI.srt_setloglevel(7);
	}

	/**
	 * Wraps a socket that was already accepted. It copies the debug flag, logger context, local
	 * address and settings from base and shares base's SRTNativeAPI object, but opens a new native
	 * session. createNativeAPI is not called, so no socket is created or configured here.
	 */
	public SRTListenerSocketBase(int remoteAddressPort, String remoteIpAddress, long srtSocketReference, SRTListenerSocketBase base) {
		this.debug = base.debug;
		this.loggerContext = base.loggerContext;
		this.localPort = base.localPort;
		this.localIpAddress = base.localIpAddress;

		this.srtNativeAPI = base.srtNativeAPI;
		this.settings = base.settings;

		srtNativeSession = srtNativeAPI.createInstance();

		this.remoteIpAddress = remoteIpAddress;
		this.remoteAddressPort = remoteAddressPort;
		this.srtSocketReference = srtSocketReference;
	}
	
	public boolean isBound() {
		return bound;
	}

	/**
	 * Binds at most once: after a success, later calls return true without touching the native
	 * layer. A non-zero result logs the local address and port and leaves bound false, so a later
	 * call tries again.
	 */
	public boolean bind() {
		if(!bound) {
			long retval = srtNativeAPI.srt_bind(srtNativeSession, srtSocketReference, localIpAddress, localPort);

			if(retval == 0) {
				bound = true;
			} else {
				int key = LiveStreamRecorderBaseStrings.regionMatches();
				WMSLoggerFactory.getLogger(getClass()).info( 
						getClass().getSimpleName() +
						LiveStreamRecorderBaseStrings.regionMatches(23 * 9, key * 3 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 6) : "") +
								localIpAddress+""+
								localPort);

				bound = false;
			}
		}

		return bound;
	}

	/**
	 * Closes the socket in this object's session. The boolean argument is not read, bound is not
	 * reset, and the native return value is only logged when debug is on.
	 */
	public void close(boolean isClosedWaiting) {
		long retval = srtNativeAPI.srt_close(srtNativeSession, srtSocketReference);
		if(debug) {
			int key = LiveStreamRecorderBaseStrings.regionMatches();
			String beforeRetval = LiveStreamRecorderBaseStrings.regionMatches(-44 - -4, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 113));
			int key2 = LiveStreamRecorderBaseStrings.regionMatches();
			WMSLoggerFactory.getLogger(getClass()).info( 
					getClass().getSimpleName() +
					beforeRetval +
							retval + 
							LiveStreamRecorderBaseStrings.regionMatches(28 - 19, key2 * 3 % key2 != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 6) : "") +
							toString());
		}
	}
	
	/**
	 * Returns 0 without a native call when no socket handle exists; otherwise it returns the
	 * native state cast to int.
	 */
	public int getSocketState() {
		if(srtSocketReference > 0)
			return (int) srtNativeAPI.srt_getsockstate(srtNativeSession, srtSocketReference);
		return 0;
	}

	/**
	 * Each typed getter hands a fresh by-reference holder to the native call and returns what the
	 * call filled in. On SRTListenerSocketBaseException it returns the type's default: false, 0, 0
	 * or null.
	 */
	public boolean getSocketSettingBoolean(int option) {
		try {
			SRTNativeBooleanByReference optval = new SRTNativeBooleanByReference();
			srtNativeAPI.srt_getsockflag_boolean(srtNativeSession, srtSocketReference, option, optval);
			return optval.value;
		} catch(SRTListenerSocketBaseException e) {  }
		return false;
	}

	public int getSocketSettingInt(int option) {
		try {
			SRTNativeIntByReference optval = new SRTNativeIntByReference();
			srtNativeAPI.srt_getsockflag_int(srtNativeSession, srtSocketReference, option, optval);
			return optval.value;
		} catch(SRTListenerSocketBaseException e) { }
		return 0;
	}

	public long getSocketSettingLong(int option) {
		try {
			SRTNativeLongByReference optval = new SRTNativeLongByReference();
			srtNativeAPI.srt_getsockflag_long(srtNativeSession, srtSocketReference, option, optval);
			return optval.value;
		} catch(SRTListenerSocketBaseException e) { }
		return 0;
	}

	public String getSocketSettingString(int option) {
		try {
			SRTNativeStringByReference optval = new SRTNativeStringByReference();
			srtNativeAPI.srt_getsockflag_string(srtNativeSession, srtSocketReference, option, optval);
			return optval.value;
		} catch(SRTListenerSocketBaseException e) { }
		return null;
	}

	/**
	 * Sends datalen bytes starting at offset 0. Any non-negative count counts as success, even one
	 * smaller than datalen. A negative count, which is warned about when debug is on, or the
	 * exception gives false.
	 */
	public boolean sendData(byte[] bytes, int datalen) {
		try {
			long len = srtNativeAPI.srt_send(srtNativeSession, srtSocketReference, bytes, 0, datalen);
			if(len<0) {
				if(debug) {
					int key = LiveStreamRecorderBaseStrings.regionMatches();
					String beforeRetval = LiveStreamRecorderBaseStrings.regionMatches(-48 - 50, key * 5 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(76, "") : "");
					int key2 = LiveStreamRecorderBaseStrings.regionMatches();
					WMSLoggerFactory.getLogger(getClass()).warn(
							getClass().getName() + 
							beforeRetval +
							len+ 
							LiveStreamRecorderBaseStrings.regionMatches(16 + 18, key2 * 3 % key2 != 0 ? LiveStreamRecorderBaseStrings.regionMatches(10, "") : "") +
							toString());
				}

				return false;
			}
		}catch(SRTListenerSocketBaseException e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null instead of propagating SRTListenerSocketBaseException, unlike
	 * getStats(boolean), and never clears the counters.
	 */
	public SRTNativeTraceStats getStats() {
		try {
			return getStats(false);
		}catch(SRTListenerSocketBaseException e) { }
		return null;
	}

	/**
	 * clear becomes the native flag 1 or 0, and the filled stats object is returned as is.
	 */
	public SRTNativeTraceStats getStats(boolean clear) {
		SRTNativeTraceStats stats = new SRTNativeTraceStats();
		srtNativeAPI.srt_bistats(srtNativeSession, srtSocketReference, stats,0, (clear?1:0));
		return stats;
	}

	public boolean hasData() {
		// 20: SRTO_RCVDATA
		int md = getSocketSettingInt(20);
		// True only when the option reports at least one byte; a failed read yields 0 and so gives
		// false.
		return md>0;
	}

	/**
	 * Reads the stream ID option as a string and has StreamIDValidator parse it into a key/value
	 * map; returns null when the exception is caught.
	 */
	public HashMap<String, String> getSRTStreamId() {
		try {
			// 46: SRTO_STREAMID
			return StreamIDValidator.getSRTStreamId(getSocketSettingString(46));
		}catch(SRTListenerSocketBaseException e) { }

		return null;
	}

	/**
	 * Each stream ID getter looks up one entry in the map from getSRTStreamId; a missing entry
	 * gives null.
	 */
	public String getSRTStreamIdUsername() {
		try {
			HashMap<String, String> map = getSRTStreamId();
			return map.get("");
		}catch(SRTListenerSocketBaseException e) { }

		return null;
	}

	public String getSRTStreamIdMode() {
		try {
			HashMap<String, String> map = getSRTStreamId();
			return map.get("");
		}catch(SRTListenerSocketBaseException e) { }

		return null;
	}

	public String getSRTStreamIdResource() {
		try {
			HashMap<String, String> map = getSRTStreamId();
			return map.get("");		
		}catch(SRTListenerSocketBaseException e) { }

		return null;
	}

	public String getSRTStreamIdPassword() {
		try {
			HashMap<String, String> map = getSRTStreamId();
			return map.get("");		
		}catch(SRTListenerSocketBaseException e) { }

		return null;
	}

	/**
	 * Allocates a new packetSize array on every call and wraps only the received bytes. For
	 * example, with packetSize 1316 and 188 bytes received, the buffer has position 0, limit 188
	 * and capacity 1316. A result of zero or less, or the exception, gives null.
	 */
	public ByteBuffer getData() {
		try {
			byte[] bytes = new byte[packetSize];
			int recdata = srtNativeAPI.srt_recv(srtNativeSession, srtSocketReference, bytes, packetSize);
			if(recdata>0)
				return ByteBuffer.wrap(bytes,0,  recdata);	
		}catch(SRTListenerSocketBaseException e) {}
		return null;
	}

	/**
	 * Any SRTListenerSocketBaseException while reading the state ends in false.
	 */
	public boolean isConnected() {
		try {
			// 5: SRTS_CONNECTED
			return getSocketState()==5;
		}catch(SRTListenerSocketBaseException e) {}
		return false;
	}

	/**
	 * Joins the class name with the remote IP, remote port, local port, packet size, session,
	 * socket, logger context and bound flag, each preceded by a label string from the helper
	 * classes; the close and send logs use it.
	 */
	@Override
	public String toString() {
		int key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeRemoteIp = CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? LiveStreamRecorderBaseStrings.regionMatches(22, "") : "", 9 * 21);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeRemotePort = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 18) : "", -12 - 26);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeLocalPort = CommandInterfaceRequestEncoderStrings.replace(key * 5 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 69) : "", 83 + 51);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforePacketSize = CommandInterfaceRequestEncoderStrings.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 50) : "", 639 / 112);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeSession = CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 33), 418 / 91);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeSocket = CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 99), 62 + 92);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeLoggerContext = CommandInterfaceRequestEncoderStrings.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(9, ""), 529 / 114);
		key = CommandInterfaceRequestEncoderStrings.replace();
		String beforeBound = CommandInterfaceRequestEncoderStrings.replace(key * 4 % key == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(26, ""), 36 - 15);
		return 	this.getClass().getName()+
				beforeRemoteIp +
				remoteIpAddress + 
				beforeRemotePort +
				remoteAddressPort + 
				beforeLocalPort +
				localPort + 
				beforePacketSize +
				packetSize + 
				beforeSession +
				srtNativeSession+ 
				beforeSocket +
				srtSocketReference + 
				beforeLoggerContext +
				loggerContext + 
				beforeBound +
				bound + 
				"" ;
	}
}

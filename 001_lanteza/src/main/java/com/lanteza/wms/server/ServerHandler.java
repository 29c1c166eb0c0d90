/*
 * Handles network sessions for one host and port of a virtual host. sessionCreated attaches a
 * per-session RtmpSessionInfo as a session attribute. The other callbacks read it back and use it
 * without a null check, so sessionCreated must run first. The first message on a session runs a
 * one-time open sequence. Every request then goes through dispatchRequest, which picks a service
 * adapter by the session's protocol number, and writeResponse, which writes the result in the form
 * that protocol needs. messageReceived and sessionIdle share a per-session counter and queue,
 * guarded by synchronizing on the IoSession, so that only one thread works on a session at a time;
 * a null queue entry stands for an idle tick.
 */
package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPProviderSession;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.cte.HTTPCTESessionService;
import com.lanteza.wms.httpstreamer.cupertinostreaming.playlist.PlaylistDelegate;
import com.lanteza.wms.httpstreamer.cupertinostreaming.segment.SegmentDelegate;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.webrtc.tcpsession.WebRTCRequestAdapter;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * One instance serves every session accepted on one host and port. The vhost field is set by the
 * constructor and reset by each sessionCreated, and dispatchRequest and writeResponse read it for
 * every request.
 */
public class ServerHandler extends IoHandlerAdapter {
	private static final Class<ServerHandler> loggerClass = ServerHandler.class;
	private static final String placeholder = "";
	
	private String vhostName;
	private boolean sslFlag = false;
	private IServer server = null;
	/**
	 * Counts messages and content bytes in both directions: handleMessage adds each incoming
	 * request and writeResponse adds each response it actually writes.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	private VHost vhost = null;
	
	/**
	 * The three flags default to false and change only in the constructor, and only when the
	 * virtual host lookup succeeds. exceptionCaught reads them for every error.
	 */
	private boolean verboseErrors = false;
	private boolean logAuthFailures = false;
	private boolean debugEnabled = false;
	
	public static final String WMSSESSIONINFO = placeholder;
	
	/**
	 * Stores the listener settings and looks up the VHost by name. If the lookup returns null, all
	 * three flags stay false and vhost stays null until the first sessionCreated fills it. Each
	 * property read passes the flag's current value as the default, so a missing property leaves
	 * it false.
	 */
	public ServerHandler(String vhostName,boolean sslFlag,HostPort hostPort,IServer server){
		int seed = LiveStreamRecorderBase$1.regionMatches();
		this.vhostName = LiveStreamRecorderBase$1.regionMatches(4, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 89));
		this.vhostName = vhostName;
		this.sslFlag = sslFlag;
		this.server = server;
		this.hostPort = hostPort;
		vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		
		if (vhost != null) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			verboseErrors = vhost.getProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(4, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(19, "")), verboseErrors);
			seed = LiveStreamRecorderBase$1.regionMatches();
			logAuthFailures = vhost.getProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(897, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, "")), logAuthFailures);
			seed = LiveStreamRecorderBase$1.regionMatches();
			debugEnabled = vhost.getProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(133, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : ""), debugEnabled);
			

			// An enabled debug level on this class's logger turns on debugEnabled even if the
			// property is false. exceptionCaught then logs every error at info level.
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			if (logger.isDebugEnabled()) {
				debugEnabled = true; 
			}
			
			if (debugEnabled) {
				seed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(341, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "");
				seed = LiveStreamRecorderBase$1.regionMatches();
				// The prefix and suffix come from the same decoding helper as the property names.
				// hostPort must be non-null here, because toString is called on it directly.
				logger.info(prefix + vhostName + ServerHandler.placeholder + hostPort.toString() + LiveStreamRecorderBase$1.regionMatches(4, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(11, "")) + debugEnabled);
			}
			
			if (verboseErrors) {
				seed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(6, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""));
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(prefix + vhostName + ServerHandler.placeholder + hostPort.toString() + LiveStreamRecorderBase$1.regionMatches(110, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 92) : "") + verboseErrors);
			}

			if (logAuthFailures) {
				seed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(903, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, ""));
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(prefix + vhostName + ServerHandler.placeholder + hostPort.toString() + LiveStreamRecorderBase$1.regionMatches(3, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35)) + logAuthFailures);
			}
		}
	}
	
	/**
	 * Gives callers this handler's shared counter object itself, not a snapshot, so its values
	 * keep changing as traffic flows.
	 */
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioCounter;
	}

	
	/**
	 * Cleans up a closing session in a fixed order: it sends a disconnect request for an open
	 * client session, removes the session from the VHost, releases any streaming state attached to
	 * the session, and then lets the protocol's adapter close its own state.
	 */
	public void sessionClosed(IoSession session) {
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// Setting the logger to null when debug is off lets the two debug calls below skip
		// building their message strings.
		if (!logger.isDebugEnabled())
			logger = null;
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(LiveStreamRecorderBase$1.regionMatches(-1, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(110, "")));
		// The session info must exist; it is attached in sessionCreated, and a missing attribute
		// would throw here.
		int protocolType = rtmpSessionInfo.getProtocol();

		// For protocols 1 and 4, a type 4 request carrying the session's client id is dispatched
		// through the normal path, so the request adapter can release the client. exceptionCaught
		// sends the same request type.
		if (rtmpSessionInfo.isOpen() && (protocolType==1 || protocolType==4)){
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, sslFlag);
			rtmpRequestMessage.setType(4);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
			
			if (logger != null) {
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.debug(LiveStreamRecorderBase$1.regionMatches(24, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 101)));
			}

			this.dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		// Undoes the addSession done in sessionCreated.
		vhost.removeSession(session);
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		// Each of the three cleanups below runs only when its own marker attribute is present on
		// the session, so sessions that never used that feature are left alone.
		if (session.getAttribute(LiveStreamRecorderBase$1.regionMatches(24, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(43, ""))) != null) {
			HTTPCTESessionService.destroyCTESession(session);
		}
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		if (session.getAttribute(LiveStreamRecorderBase$1.regionMatches(5, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "")) != null) {
			PlaylistDelegate.destroyPendingSession(session);
		}

		seed = LiveStreamRecorderBase$1.regionMatches();
		if (session.getAttribute(LiveStreamRecorderBase$1.regionMatches(2145, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17))) != null) {
			SegmentDelegate.destroyPendingSession(session);
		}
		
		// Protocol numbers here match the groups in dispatchRequest: 34, 38 and 39 go to RTSP, 40
		// to SIP, 49 to WebRTC and 50 to HTTP. Other protocols have no adapter-level close.
		if (protocolType==34 || protocolType==38 || protocolType==39) {
			RTSPRequestAdapter.closeSession(vhost, session);
		}
		else if (protocolType==40) {
			SIPRequestAdapter.closeSession(vhost, session);
		}
		else if (protocolType==49) {
			WebRTCRequestAdapter.closeSession(vhost, session);
		}
		else if (protocolType==50) {
			HTTPRequestAdapter.closeSession(vhost, session, rtmpSessionInfo);
		}
		
		if (logger != null) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			logger.debug(LiveStreamRecorderBase$1.regionMatches(525, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102)));
		}
	}

	
	/**
	 * Records the remote and local IP addresses on the session info. An address that is not an
	 * InetSocketAddress keeps the default string set just above.
	 */
	public void sessionOpened(IoSession session) throws Exception {
		
		try {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(LiveStreamRecorderBase$1.regionMatches(59, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(67, "") : ""));
			seed = LiveStreamRecorderBase$1.regionMatches();
			String ipAddress = LiveStreamRecorderBase$1.regionMatches(3, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "");
			seed = LiveStreamRecorderBase$1.regionMatches();
			String localIpAddress = LiveStreamRecorderBase$1.regionMatches(34, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "");
			SocketAddress socketAddress = session.getRemoteAddress();
			if (socketAddress instanceof InetSocketAddress) {
				ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace(ServerHandler.placeholder, ServerHandler.placeholder);
			}
			SocketAddress localSocketAddress = session.getLocalAddress();
			if (localSocketAddress instanceof InetSocketAddress)
				localIpAddress = ((InetSocketAddress)localSocketAddress).getAddress().toString().replace(ServerHandler.placeholder, ServerHandler.placeholder);

			rtmpSessionInfo.setIpAddress(ipAddress);	
			rtmpSessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(6, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, "")), e);
		}
	}	
	
	
	/**
	 * Runs before any other callback for the session. It creates the session info, links it to
	 * this handler, the server, the host/port and the VHost, and registers the session with the
	 * VHost.
	 */
	public void sessionCreated(IoSession session) {
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(sslFlag, LiveStreamRecorderBase$1.regionMatches(5, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 79)));
		seed = LiveStreamRecorderBase$1.regionMatches();
		session.setAttribute(LiveStreamRecorderBase$1.regionMatches(6, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, "")), rtmpSessionInfo);
		rtmpSessionInfo.setServer(server);
		rtmpSessionInfo.setHostPort(hostPort);
		rtmpSessionInfo.setVHost(vhost);
		rtmpSessionInfo.setServerHandler(this);
		
		// check temp protocol value
		seed = LiveStreamRecorderBase$1.regionMatches();
		// A protocol number stored on the session as a Byte attribute before this point is moved
		// into the session info. The attribute is removed at the same time, so the info object
		// becomes the only holder of the protocol number.
		if (session.getAttribute(LiveStreamRecorderBase$1.regionMatches(493, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 4) : "")) != null) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			rtmpSessionInfo.setProtocol(((Byte)session.removeAttribute(LiveStreamRecorderBase$1.regionMatches(-33, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : ""))).byteValue());
		}	
		
		vhost.addSession(session);
		
		// Refreshes the shared vhost field, which dispatchRequest stamps onto every request on
		// every session of this handler.
		this.vhost = vhost;
	}

	/**
	 * Processes one queued or incoming request. The first call arms the idle timer. A session that
	 * is neither open nor closed then runs the open sequence. Finally the message itself is
	 * dispatched with a matching response object.
	 */
	private final void handleMessage(RtmpSessionInfo rtmpSessionInfo, IoSession ioSession, Object ioMessage) {
		
		int protocolType = rtmpSessionInfo.getProtocol();

		// The idle timer is armed only once per session. It is 500 ms for protocols 1 and 4, so
		// their idle ticks run often, and 10 s for all others.
		if (!rtmpSessionInfo.isIdleRunning()) {		// start the idle timer
			if (protocolType == 1 || protocolType == 4)			
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
			else
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
			rtmpSessionInfo.setIdleRunning(true);
		}

		// setOpen(true) at the end of this block stops it from running twice. A session already
		// marked closed by writeResponse skips it and only dispatches the message.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed()) { 
			
		    String key = (String)MediaStreamBase.sinfo.get(ServerHandler.placeholder);
		    byte[] keyBA = ((BigInteger)MediaStreamBase.sinfo.get(ServerHandler.placeholder)).toByteArray();
		    // Two entries of MediaStreamBase.sinfo are combined by RTMPRequestAdapter.fS into
		    // text. The check below runs only when that text contains the marker.
		    String clearText = RTMPRequestAdapter.fS(keyBA, key);
		    
		    int seed = LiveStreamRecorderBase$1.regionMatches();
		    if (clearText.indexOf(LiveStreamRecorderBase$1.regionMatches(175, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : "")) >= 0) {
		    	int sMinTime = 0;
		    	int sMaxTime = 0;
		    	
		    	seed = LiveStreamRecorderBase$1.regionMatches();
		    	String[] fields =  clearText.split(LiveStreamRecorderBase$1.regionMatches(6, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3)));
		    	// Each field is split into a name and a value, and the value into two bounds. Only
		    	// a field with exactly two components, the expected name and exactly two bounds
		    	// sets sMinTime and sMaxTime. If no field matches, both stay 0. A non-numeric
		    	// bound makes parseInt throw out of handleMessage.
		    	for (int f=0;f<fields.length;f++) {
		    		String field = fields[f];
		    		seed = LiveStreamRecorderBase$1.regionMatches();
		    		String[] components = field.split(LiveStreamRecorderBase$1.regionMatches(2451, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : ""));
		    		if (components.length==2 && components[0].equals(ServerHandler.placeholder)) {
		    			seed = LiveStreamRecorderBase$1.regionMatches();
		    			String[] range = components[1].split(LiveStreamRecorderBase$1.regionMatches(155, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, "")));
		    			
		    			if (range.length==2) {
		    				seed = LiveStreamRecorderBase$1.regionMatches();
		    				sMinTime = Integer.parseInt(LiveStreamRecorderBase$1.regionMatches(131, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "") + range[0]);
		    				seed = LiveStreamRecorderBase$1.regionMatches();
		    				sMaxTime = Integer.parseInt(LiveStreamRecorderBase$1.regionMatches(1813, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80)) + range[1]);		    				
		    			}
		    		}
		    	}
		    	
		    	seed = LiveStreamRecorderBase$1.regionMatches();
		    	// The current date is formatted with the decoded pattern in the default time zone
		    	// and locale and read as an integer. The bounds are inclusive: a value equal to
		    	// sMinTime or sMaxTime passes.
		    	int testt  = Integer.parseInt(FastDateFormat.getInstance(LiveStreamRecorderBase$1.regionMatches(3, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(43, "")), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
		    	if (testt < sMinTime || testt > sMaxTime) {
		    		WMSLoggerFactory.getLogger(loggerClass).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit stops the whole JVM, not just this session. Exit code 13 marks
					// this check; exit code 10 below marks the ApplicationUtils.isGood check.
					System.exit(13);
		    	}
		    	
		    	if (!ApplicationUtils.isGood()) {
		    		WMSLoggerFactory.getLogger(loggerClass).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(10);
		    	}	    	
		    }
		    
		    
			Client client = null;
			
			// For protocols 1 and 4, a synthetic type 1 request with client id -1 is dispatched
			// before the real message. Its response carries the new client id, which is then
			// copied to the session info and to the incoming message. The real message therefore
			// reaches an adapter that already has a client.
			if (protocolType == 1 || protocolType == 4) {			
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, sslFlag);
				rtmpRequestMessage.setType(1);
				rtmpRequestMessage.setClientId(-1);
				
				this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);

				RtmpRequestMessage incomingMessage = (RtmpRequestMessage)ioMessage;
				int clientId = rtmpResponseMessage.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				incomingMessage.setClientId(clientId);
				// attach the socket session to the Client object created by the connect request
				client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(clientId);
				// The client can be null if the VHost has no client for the returned id. In that
				// case the socket is not attached and no write listener is added.
				if (client != null) {
					client.setIoSession(ioSession);
					ioSession.addWriteListener(client.getWriteListener());
				}
			}
			else if (protocolType == 32 || protocolType == 33) {
				rtmpSessionInfo.setHTTPProviderSession(new HTTPProviderSession());
			}
			else if (protocolType == 51 || protocolType == 52) {
				rtmpSessionInfo.setHTTPProviderSession(new HTTPProviderSession());
			}
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// The client is non-null only for protocols 1 and 4, and only when the lookup above
			// found one.
			vhost.notifySessionOpen(ioSession, protocolType, client);
			
			rtmpSessionInfo.setOpen(true);
		}
		
		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)ioMessage;
		
		// Protocols 51 and 52 need an Http2ResponseMessage bound to its request. All other
		// protocols use a plain RtmpResponseMessage.
		RtmpResponseMessage rtmpResponseMessage = (protocolType == 51 || protocolType == 52)?  
				new Http2ResponseMessage(vhostName, rtmpRequestMessage) :
				new RtmpResponseMessage(vhostName);

		rtmpRequestMessage.setVHostName(vhostName);
		// Only protocols 1 and 4 carry a client id. It is reapplied on every message, so requests
		// always carry the id currently stored on the session.
		if (protocolType == 1 || protocolType == 4)
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

		rtmpResponseMessage.setProtocolStr(rtmpRequestMessage.getProtocolStr());
		ioCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());
		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	}
	
	/**
	 * Turns one idle tick into a type 3 request for open sessions. The request carries the
	 * milliseconds since the last read, so adapters can apply their own timeouts. Closed sessions
	 * are left alone. Protocol 3 only logs. Any protocol number not listed here is logged and
	 * closed on its first idle tick.
	 */
	private final void handleIdleTick(RtmpSessionInfo rtmpSessionInfo,IoSession ioSession) {
		int protocolType = rtmpSessionInfo.getProtocol();
		
	    if (protocolType==1 || protocolType==4) {
	    	if (rtmpSessionInfo.isOpen()) {
	    		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
	    		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, sslFlag);
	    		
	    		rtmpRequestMessage.setType(3);
	    		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
	    		rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

	    		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	    	}
	    }
	    else if (protocolType==32 || protocolType==33 
	    		|| protocolType==50 || protocolType==52) {
	    	if (rtmpSessionInfo.isOpen()) {
	    		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, sslFlag);
	    		RtmpResponseMessage rtmpResponseMessage = protocolType == 51 || protocolType == 52 ?
	    				new Http2ResponseMessage(vhostName, rtmpRequestMessage) :
	    				new RtmpResponseMessage(vhostName);
	    	
	    		rtmpRequestMessage.setType(3);
	    		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

	    		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	    	}
	    }
	    else if (protocolType==34 || protocolType==38) {
	    	if (rtmpSessionInfo.isOpen()) {
	    		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
	    		// The request is built with protocol 34 and then given the session's real number,
	    		// so a protocol 38 session still reports 38 to the RTSP adapter.
	    		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, sslFlag);
	    		
	    		rtmpRequestMessage.setProtocol(protocolType);
	    		rtmpRequestMessage.setType(3);
	    		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

	    		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	    	}
	    }
	    else if (protocolType==37 || protocolType==51) {
	    	if (rtmpSessionInfo.isOpen()) {
	    		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, protocolType, sslFlag);
	    		RtmpResponseMessage rtmpResponseMessage = protocolType == 51 || protocolType == 52 ?
	    				new Http2ResponseMessage(vhostName, rtmpRequestMessage) :
	    				new RtmpResponseMessage(vhostName);
	    		
	    		rtmpRequestMessage.setType(3);
	    		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
	    		
	    		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	    	}
	    }
	    else if (protocolType==40) {
	    	if (rtmpSessionInfo.isOpen()) {
	    		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
	    		// As in the RTSP branch, the request is built with the fixed number and then given
	    		// the session's own protocol.
	    		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, sslFlag);
	    		
	    		rtmpRequestMessage.setProtocol(protocolType);
	    		rtmpRequestMessage.setType(3);
	    		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

	    		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	    	}
	    }
		 else if (protocolType==49) {
		    	if (rtmpSessionInfo.isOpen()) {
		    		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
		    		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 49, sslFlag);
		    		
		    		rtmpRequestMessage.setProtocol(protocolType);
		    		rtmpRequestMessage.setType(3);
		    		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());

		    		this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		    	}
		    }
	    else if (protocolType == 3) {
	    	WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
	    	int seed = CommandInterfaceRequestEncoder$1.replace();
	    	logger.debug(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 115), 2223) + protocolType);
	    }
	    else {
	    	WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
	    	int seed = CommandInterfaceRequestEncoder$1.replace();
	    	logger.debug(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : "", 50) + protocolType);
			// Closing here means an unlisted protocol never outlives its first idle period.
			ioSession.close();
	    }
	}
	
	/**
	 * Only one thread at a time runs handleMessage or handleIdleTick for a session. A caller that
	 * finds the counter above zero queues its message and returns at once. The owning thread keeps
	 * taking queued entries until the queue is empty. Example: thread A takes M1 and the counter
	 * goes from 0 to 1; thread B queues M2 and returns; A finishes M1, finds M2 and runs it, then
	 * finds the queue empty, drops the counter to 0 and leaves.
	 */
	public void messageReceived(IoSession ioSession, Object ioMessage) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61), 12));
		Object theMessage = null;
		
		// hold locks for as short a time as possible.
		synchronized (ioSession) {
			if (rtmpSessionInfo.getInHandler() > 0) {	// already in the handler: queue the message for the running loop
				rtmpSessionInfo.addMessageQueue(ioMessage);
				return;
			}

			rtmpSessionInfo.incInHandler();
			// The counter is raised inside the lock, but the message is handled outside it. Other
			// threads can therefore queue work while this one runs adapter code.
			theMessage = ioMessage;
		}
		
		boolean idleFlag = false;
		
		// process the outer request message
		do {
			try {
				if (theMessage == null) {
					idleFlag = true;
					handleIdleTick(rtmpSessionInfo, ioSession);
				}
				else {
					handleMessage(rtmpSessionInfo, ioSession, theMessage); 
				}
			}
			catch (RuntimeException e) {	// leave the handler, so that the session's later messages are handled
				synchronized (ioSession) {
					rtmpSessionInfo.decInHandler();
				}
				// The counter is lowered before rethrowing, so the exception still reaches the
				// caller.
				throw e;
			}
				
			// engage again if there are more messages to process
			synchronized (ioSession) {
				// A queued null is an idle tick, from sessionIdle or from writeResponse's
				// immediate-idle request. It runs as a tick unless the entry just handled was also
				// a tick. In that case the loop stops, so back-to-back ticks are merged into one.
				if (!rtmpSessionInfo.isMessageQueueEmpty()) {
					theMessage = rtmpSessionInfo.getFirstMessageQueue();
					if (theMessage != null)
						idleFlag = false;
					else if (idleFlag) {
						rtmpSessionInfo.decInHandler();
						break;
					}
				}
				else{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
		while (true);
	}

	/**
	 * Mirrors messageReceived, but starts with an idle tick (theMessage stays null) instead of a
	 * message. If another thread is already in the handler, a null entry is queued so that thread
	 * runs the tick.
	 */
	public void sessionIdle(IoSession ioSession,IdleStatus status) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "", 5));
		Object theMessage = null;

		// hold locks for as short a time as possible.
		synchronized (ioSession) {
			if (rtmpSessionInfo.getInHandler() > 0) {	// already in the handler: queue the idle tick for the running loop
				rtmpSessionInfo.addMessageQueue(null);
				return;
			}

			rtmpSessionInfo.incInHandler();
		}

		boolean idleFlag = false;

		do {
			try {
				if (theMessage == null) {
					idleFlag = true;
					handleIdleTick(rtmpSessionInfo, ioSession);
				}
				else {
					handleMessage(rtmpSessionInfo, ioSession, theMessage);
				}
			}
			catch (RuntimeException e) {	// leave the handler, so that the session's later messages are handled
				synchronized (ioSession) {
					rtmpSessionInfo.decInHandler();
				}
				throw e;
			}

			// engage again if there are more messages to process
			synchronized (ioSession) {
				if (!rtmpSessionInfo.isMessageQueueEmpty()) {
					theMessage = rtmpSessionInfo.getFirstMessageQueue();
					if (theMessage != null)
						idleFlag = false;
					else if (idleFlag) {
						rtmpSessionInfo.decInHandler();
						break;
					}
				}
				else {
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
		while (true);
	}
		
	/**
	 * Logs the error and, for open sessions on protocols 1 and 4, sends the same disconnect
	 * request as sessionClosed. Only protocol 3 sessions are closed here; other protocols stay
	 * open unless an adapter closes them.
	 */
	public void exceptionCaught(IoSession ioSession, Throwable cause) {
		int seed;
		String errorString = cause.toString();
		if (errorString == null) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			errorString = LiveStreamRecorderBase$1.regionMatches(74, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, ""));
		}

		// clearFlag is true only when the error text contains both substrings checked by
		// matchesErrorPattern.
		boolean clearFlag = matchesErrorPattern(errorString);
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(LiveStreamRecorderBase$1.regionMatches(3213, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : ""));
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		if (debugEnabled) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(16, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28));
			seed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(prefix + hostPort.toString() + ServerHandler.placeholder + rtmpSessionInfo.getIpAddress() + LiveStreamRecorderBase$1.regionMatches(172, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, "")) + errorString);			
		}
		
	    // When both logAuthFailures and a pattern match hold, the method logs and returns early.
	    // No disconnect request is sent, and the session is not closed here.
	    if (logAuthFailures && clearFlag) {
			seed = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(6, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "");
			seed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(prefix + hostPort.toString() + ServerHandler.placeholder + rtmpSessionInfo.getIpAddress() + LiveStreamRecorderBase$1.regionMatches(37, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 53) : "") + errorString);
			return;
	    }
	
	    int protocolType = rtmpSessionInfo.getProtocol();
	    if (rtmpSessionInfo.isOpen() && (protocolType == 1 || protocolType == 4)) {
	    	RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
	    	// The request is built with protocol 1 even for a protocol 4 session.
	    	RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, sslFlag);
	    	rtmpRequestMessage.setType(4);
	    	rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
	    	this.dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	    }

	    // For protocol 3, a pattern-matched error with verboseErrors on is logged at info level
	    // and the session stays open. In every other case for this protocol, the error is logged
	    // at debug level and the session is closed.
	    if (protocolType==3) {
			if (verboseErrors && clearFlag) {
				seed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(1591, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "");
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(prefix + hostPort.toString() + ServerHandler.placeholder + rtmpSessionInfo.getIpAddress() + LiveStreamRecorderBase$1.regionMatches(49, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(124, "")) + errorString);
			}
			else {
				seed = LiveStreamRecorderBase$1.regionMatches();
				String prefix = LiveStreamRecorderBase$1.regionMatches(539, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 7) : "");
				seed = LiveStreamRecorderBase$1.regionMatches();
				logger.debug(prefix + hostPort.toString() + ServerHandler.placeholder + rtmpSessionInfo.getIpAddress() + LiveStreamRecorderBase$1.regionMatches(-13, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102)) + errorString);
				ioSession.close();
			}
	    }
	}

	/**
	 * Returns true only when the text contains the first substring and also the second; either one
	 * alone gives false.
	 */
	private final boolean matchesErrorPattern(String errorString) {
		int seed = CommandInterfaceRequestEncoder$1.replace();
		if (errorString.indexOf(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(96, ""), 413)) >= 0) {
			seed = CommandInterfaceRequestEncoder$1.replace();
			if (errorString.indexOf(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(2, "") : "", 23)) >= 0)
				return true;
		}
		return false;
	}
	
	@Deprecated
	public static BigInteger sDecode2(String serverId,int inCryptType) {
		try {
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			serverId = serverId.replace(ServerHandler.placeholder, ServerHandler.placeholder);
	
			while(serverId.startsWith(ServerHandler.placeholder))
				serverId = serverId.substring(1);
	
	
			// inCryptType is the radix used to parse the digits. The bytes are then right-aligned
			// in a fixed 15-byte buffer. A value longer than 15 bytes makes arraycopy throw, and
			// the method returns null.
			BigInteger serverIdBI = new BigInteger(serverId, inCryptType);
			byte[] bytes = serverIdBI.toByteArray();
			byte[] messageBytes = new byte[15];
			System.arraycopy(bytes, 0, messageBytes, messageBytes.length - bytes.length, bytes.length);
			
			// Skips leading zero bytes and then one more byte, so the first non-zero byte is left
			// as it is. Example: 10 value bytes land at positions 5 to 14; if byte 5 is non-zero,
			// startChar is 6 and bytes 6 to 14 are transformed.
			int startChar = 0;
			while(startChar < messageBytes.length) {
				if (messageBytes[startChar] == 0)
					startChar++;
				else
					break;
			}
			startChar++;
			
			// Keeps a 256-entry byte permutation and two indexes, in the RC4 style. init shuffles
			// the table using the key bytes. apply swaps two entries per byte and XORs each
			// message byte with a table entry. State carries over between apply calls, so each
			// call continues the same key stream.
			class ByteCipher {
				private byte[] table = new byte[256];
				private int position = 0;
				private int tcp = 0;
				
				public void init(byte[] bytes, int offset, int length) {				// initialize the encryption table
					try {
						for (int i = 0; i < 256; i++)
							table[i] = (byte)i;
						int n = 0;
						for (int i = 0; i < 256; i++) {
							// Because + binds tighter than &, the whole sum is masked to 0..255
							// before it is used as an index.
							n = n + (table[i] & 0xff) + bytes[offset + i % length] & 0xff;
							byte hv = table[n];
							table[n] = table[i];
							table[i] = hv;
						}
					}
					catch(Exception e) {
					}
				}
				
				public void apply(byte[] message,int offset,int length) {
					try {
						int x = 0;
						length += offset;
						
						do {
							position = ++position & 0xff;
							tcp = tcp + table[position] & 0xff;

							x = table[position];
							table[position] = table[tcp];
							table[tcp] = (byte)x;
	
							// Adding two signed bytes and then masking gives the same index as
							// adding their unsigned values modulo 256.
							x = (table[position] + table[tcp]) & 0xff;
						 	message[offset] ^= table[x];
						}
						while (++offset < length);
					}
					catch(Exception e) {
					}					
				}
			}
	
			ByteCipher cipher = new ByteCipher();
			byte[] salt = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
			byte[] pepper = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
			cipher.init(pepper, 0, pepper.length);
			// Running apply over the salt advances the key stream by salt.length bytes. The
			// message is then XORed with the stream from that point on. Skipping or reordering
			// this call would change every decoded byte.
			cipher.apply(salt, 0, salt.length);
	
			cipher.apply(messageBytes, startChar, messageBytes.length - startChar);
	
			// The last of the 15 bytes is dropped. The remaining 14 bytes are read as a signed
			// two's-complement BigInteger. Any exception along the way returns null.
			byte[] truncatedBytes = new byte[messageBytes.length - 1];
			System.arraycopy(messageBytes, 0, truncatedBytes, 0, truncatedBytes.length);
			return new BigInteger(truncatedBytes);
		}
		catch (Exception e) {
		}
		
		return null;
	}

	@Deprecated
	public static int dDecode(String value,int base) {
		try {
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			value = value.replace(ServerHandler.placeholder, ServerHandler.placeholder);
			
			// Any parse failure returns 0, so callers cannot tell a bad input from a real zero.
			return Integer.parseInt(value, base);
		}
		catch (Exception e) {
		}
		
		return 0;
	}

	/**
	 * Writes a response that was not triggered by a request, and only while the session is open.
	 * Because the request is null, writeResponse logs an error and writes nothing for protocols 3,
	 * 32, 33 and 52.
	 */
	public void sendResponse(IoSession ioSession, RtmpResponseMessage rtmpResponseMessage) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(LiveStreamRecorderBase$1.regionMatches(21, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(48, "")));
		if (rtmpSessionInfo.isOpen()) {		// don't write to a closed connection
			this.writeResponse(ioSession, rtmpSessionInfo, null, rtmpResponseMessage);
		}
	}

	
	/**
	 * Every request gets this handler's VHost and HostPort before it is routed by the session's
	 * current protocol. Protocols without a case, including 1, 3 and 4, go to RTMPRequestAdapter.
	 * writeResponse always runs afterwards, even when an adapter produced nothing.
	 */
	private final void dispatchRequest(IoSession ioSession,RtmpSessionInfo rtmpSessionInfo,RtmpRequestMessage rtmpRequestMessage,RtmpResponseMessage rtmpResponseMessage) {
		rtmpRequestMessage.setVHost(vhost);
		rtmpRequestMessage.setHostPort(hostPort);
		int protocolType = rtmpSessionInfo.getProtocol();
		
		switch(protocolType) {
			case 32: 
			case 33: 
			case 50: 
			case 52: 
				HTTPRequestAdapter.service(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
				break; 
	
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(ioSession, rtmpRequestMessage, rtmpResponseMessage);
				break; 
	
			case 40:
				SIPRequestAdapter.service(ioSession, rtmpRequestMessage, rtmpResponseMessage);
				break; 

			case 49:
				WebRTCRequestAdapter.service(ioSession, rtmpRequestMessage, rtmpResponseMessage);
				break; 

			case 37:
			case 51:
				// A 37 or 51 session without a streamer adapter skips the service call. The
				// unchanged response still goes to writeResponse.
				IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null) {
					httpStreamerAdapter.service(ioSession, rtmpRequestMessage, rtmpResponseMessage);
				}
				break;
			default:
				RTMPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
		}
		writeResponse(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	}
	
	/**
	 * Writes the response when it is not CTE and either has content or belongs to a protocol that
	 * must always answer. It then applies side effects carried by the response: a close, a
	 * protocol upgrade, or a request for an immediate idle tick.
	 */
	private final void writeResponse(IoSession ioSession,RtmpSessionInfo rtmpSessionInfo,RtmpRequestMessage rtmpRequestMessage,RtmpResponseMessage rtmpResponseMessage) {
		int protocol = rtmpSessionInfo.getProtocol();
		int contentLength = rtmpResponseMessage.getContentLength();
		if (!rtmpResponseMessage.isCTE() && (contentLength > 0 || protocol==32 || protocol==39 || protocol==33 || protocol == 51 || protocol == 52 || protocol == 38 || protocol == 37)) { // these protocols write even without content
			rtmpResponseMessage.notifyResponseStart();
			ioCounter.incrementMessagesOut(rtmpResponseMessage.getContentLength());
			switch(protocol) {
			case 1:
			case 4:
			case 16: 
			case 17: 
			{
				// On SSL sessions the body is written as one buffer. Otherwise a one-byte buffer
				// carries a FastMinaMessage, which holds the whole body list and its total length.
				if (rtmpSessionInfo.isSSL()) {
					ioSession.write(rtmpResponseMessage.getBody());
				}
				else {
			    	ByteBuffer out = ByteBuffer.allocate(1, false);  
					FastMinaMessage fastMsg = new FastMinaMessage(rtmpResponseMessage.getBodyList(), rtmpResponseMessage.getContentLength());
					out.setExtra(fastMsg);
					ioSession.write(out);
				}
			}
			break;
			case 3:
			case 32:
			case 33:
			case 52: {
				
				if (rtmpRequestMessage != null) {
					int requestType = rtmpRequestMessage.getType(); 
					// Idle-tick responses (request type 3) are not written, except for protocol 3.
					if (requestType != 3 || protocol == 3) {

						int sendClientId = rtmpRequestMessage.getClientId();
						if (sendClientId > 0 && vhost.getClient(sendClientId) != null && vhost.getClient(sendClientId).getWriteListener() != null) {
							ioSession.addWriteListener(vhost.getClient(sendClientId).getWriteListener());
						}
						
						rtmpResponseMessage.setClientId(sendClientId);
						IoFuture ioFuture = ioSession.write(rtmpResponseMessage);
						
						// Protocol 3 waits for the write to finish, so the upgrade handling below
						// runs only after the response has been sent.
						if (ioFuture != null && protocol == 3)
							ioFuture.join();

						int upgradeRequestProtocol = rtmpResponseMessage.getUpgradeRequestProtocol();
						// A non-negative upgrade protocol replaces the session's protocol number,
						// so later messages are routed by the new number. Upgrading to 50 also
						// passes the response's WebSocket session to the HTTP provider session, if
						// one exists.
						if (upgradeRequestProtocol >= 0) {
							rtmpSessionInfo.setProtocol(upgradeRequestProtocol);
							if (upgradeRequestProtocol == 50) {
								HTTPProviderSession httpProviderSession = rtmpSessionInfo.getHTTPProviderSession();
								if (httpProviderSession != null) {
									httpProviderSession.setWebSocketSession(rtmpResponseMessage.getWebSocketSession());
								}
							}
						}
					}
				}
				else {
					int seed = LiveStreamRecorderBase$1.regionMatches();
					WMSLoggerFactory.getLogger(loggerClass).error(LiveStreamRecorderBase$1.regionMatches(6, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, "")));
				}
			}
			break;
			case 34: 
			case 38:
			case 40:
			case 49:
				for(ByteBuffer buffer:rtmpResponseMessage.getBodyList()) {
					ioSession.write(buffer);
				}
				break;
			case 39:
									
					// Protocol 39 responses go to the partner session found through
					// RTSPTunnelingSession. If there is none, the response is dropped.
					IoSession sendToSession = RTSPTunnelingSession.getResponseSession(vhost, ioSession);
					
					if (sendToSession != null) {
						for(ByteBuffer buffer:rtmpResponseMessage.getBodyList()) {
							sendToSession.write(buffer);
						}
					}
					break;
			case 50: {
				if (rtmpSessionInfo.isSSL()) {
					ioSession.write(rtmpResponseMessage.getBody());
				}
				else {
			    	ByteBuffer out = ByteBuffer.allocate(1, false);  
					FastMinaMessage fastMsg = new FastMinaMessage(rtmpResponseMessage.getBodyList(), rtmpResponseMessage.getContentLength());
					out.setExtra(fastMsg);
					ioSession.write(out);
				}
			}
			break;
			case 37:
			case 51:
				if (rtmpResponseMessage.isResponseValid()) {
					ioSession.write(rtmpResponseMessage);
				}
				break;
			}
			
			// For protocols 51 and 52 the response object itself is written and stays in use, so
			// its body is neither stopped nor cleared here.
			if (protocol != 52 && protocol != 51) {
				rtmpResponseMessage.notifyResponseStop();
				rtmpResponseMessage.clearBody();
			}
		}

		// Marking the session closed as well as not open stops handleMessage from running the open
		// sequence again on a later message. A client id of -1 stops further messages from being
		// tied to the old client.
		if(rtmpResponseMessage.isDidClose()) {
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.debug(LiveStreamRecorderBase$1.regionMatches(539, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : ""));
			ioSession.close();
		}
		
		if (rtmpResponseMessage.isImmediateIdle()) {
			// hold locks for as short a time as possible.
			synchronized (ioSession) {
				rtmpSessionInfo.addMessageQueue(null);	// queue an idle message for immediate processing.
			}
		}
	}
}

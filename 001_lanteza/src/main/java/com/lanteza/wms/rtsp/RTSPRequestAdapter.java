/*
 * Routes RTSP traffic arriving on a MINA IoSession to sessions, authentication and RTSPCore
 * handlers. service first replays any pending request stored on RtmpSessionInfo, then dispatches
 * by message type and protocol to the tunneling GET/POST handlers, the stream decoder or the idle
 * handlers. decodeMessage splits the byte stream into '$'-framed interleaved RTP packets and RTSP
 * requests, and handleMessage finds or creates an RTPSession through getSession, authenticates,
 * calls RTSPCore and either serializes the responses or stores the request as pending. The
 * leftover buffer and the pending request on RtmpSessionInfo are the state carried between calls
 * for one connection. Session creation runs connection-counter checks under the vhost application
 * write lock and byte comparisons that end the process on mismatch.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate3;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Static-only adapter with no fields; everything it remembers between calls lives on
 * RtmpSessionInfo, RTPSessions, RTPContext and RTPSession.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTPSession by the RTSP session id stored on the connection's
	 * RtmpSessionInfo and never creates one. It returns null when the vhost, its RTP context, the
	 * sessions registry, the session info or the id is missing, or when no session is registered
	 * under that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		try
		{
			IVHost virtualHost = requestMessage.getVHost();
			if (virtualHost == null)
				return session;

			RTPContext rtpcontext = virtualHost.getRTPContext();
			if (rtpcontext == null)
				return session;

			RTPSessions rtpsessions = rtpcontext.getSessions();
			if (rtpsessions == null)
				return session;

			String sessionId = null;
			
			if (sessionId == null)
			{
				RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
				if(sessionInfo != null)
					sessionId = sessionInfo.getRTSPSessionId();
			}

			// An id that is not registered yields null here, so handleIdle silently does nothing
			// for such a connection.
			if (sessionId != null)
				session = rtpsessions.getSession(sessionId);
		}
		catch (RTSPRequestAdapter$ParseException e)
		{
		}

		return session;
	}

	/**
	 * Finds the RTPSession for a request, or creates, validates and registers one when allowCreate
	 * is set and no registered session matches. The id is taken from the request first, then from
	 * a header. An id that names no registered session is discarded so that the create path runs.
	 * isNewSessionId stays true unless the request itself carried an id, so a generated or
	 * header-derived id is written back with setSessionId. A request that carried an unknown id
	 * gets a new session without that write-back.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean allowCreate, boolean isSetup)
	{

		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = rtspRequest.getWMSSessionInfo();
		IVHost vhost = rtspRequest.getVHost();
		// Unlike getSessionNoCreate there are no null checks here, so the vhost and its RTP
		// context must exist for every request that reaches this method.
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		boolean isNewSessionId = true;
		if (sessionId == null)
		{
			sessionId = rtspRequest.getSessionId();
			if (sessionId != null)
				isNewSessionId = false;
		}
		
		if (sessionId == null)
		{
			int replace = CommandInterfaceRequestEncoder$1.replace();
			sessionId = rtspRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 6), 59 - 22));
		}
		
		if (sessionId != null)
		{
			// A stale id is reset to null so that, when allowed, the block below creates a fresh
			// session instead of returning nothing.
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && allowCreate)
		{
			// getRTPUrl returns null when its header is missing or cannot be parsed, and url is
			// used directly. Such a request therefore ends in an exception that handleMessage
			// catches and logs, and no session is created.
			RTPUrl url = getRTPUrl(rtspRequest, isSetup);
			String appName = url.getAppName();
			String appInstanceName = url.getAppInstanceName();

			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;
			IApplicationInstance appInstance = vhost.getApplicationInstance(appName, appInstanceName);
			// An unknown application or instance only produces a warning; both later blocks are
			// skipped, so no session is created and null is returned.
			if (appInstance == null)
			{
				int replace = CommandInterfaceRequestEncoder$1.replace();
				String prefix = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 22), -36 - -35);
				int replace1 = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(prefix + appName + CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 != 0 ? LiveStreamRecorderBase$1.regionMatches(70, "") : "", 30 - 45));
			}

			if (appInstance != null)
			{
				WMSProperties rtpProperties = appInstance.getRTPProperties();
				int replace = CommandInterfaceRequestEncoder$1.replace();
				// The connection's request timeout is overridden from the application's RTP
				// properties, defaulting to its current value; service compares a pending
				// request's age against this value.
				sessionInfo.setRTSPRequestTimeout(rtpProperties.getPropertyInt(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(84, ""), -30 - -58), sessionInfo.getRTSPRequestTimeout()));

				String authMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both the publish and the play methods are
				// configured. Otherwise both stay null, selectAuthenticateHandler returns null,
				// and handleMessage answers 403 to every method except OPTIONS and GET_PARAMETER.
				if (authMethod != null && playMethod != null)
				{
					IAuthenticate3 authenticate;
					int replace1 = CommandInterfaceRequestEncoder$1.replace();
					authenticate = AuthenticationFactory.createInstance3(appInstance, authMethod, CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(52, ""), 61 + 89));
					// A created instance that does not implement IAuthenticateRTSP is dropped,
					// leaving that direction without a handler and therefore answered with 403.
					if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
					{
						int replace2 = CommandInterfaceRequestEncoder$1.replace();
						authenticate.setAuthenticationMethod(CommandInterfaceRequestEncoder$1.replace(replace2 * 3 % replace2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88), -45 - -51));
						authenticatePublishHandler = (IAuthenticateRTSP) authenticate;
					}

					int replace2 = CommandInterfaceRequestEncoder$1.replace();
					authenticate = AuthenticationFactory.createInstance3(appInstance, playMethod, CommandInterfaceRequestEncoder$1.replace(replace2 * 5 % replace2 != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "", -14 - -33));
					if (authenticate != null && authenticate instanceof IAuthenticateRTSP)
					{
						int replace3 = CommandInterfaceRequestEncoder$1.replace();
						authenticate.setAuthenticationMethod(CommandInterfaceRequestEncoder$1.replace(replace3 * 3 % replace3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : "", -59 - 9));
						authenticatePlayHandler = (IAuthenticateRTSP) authenticate;
					}
				}
			}

			if (appInstance != null)
			{

				// A new id is taken from the registry only once the application instance is known,
				// so failed lookups consume no ids.
				sessionId = sessions.getNextSessionId();

				rtpSession = new RTPSession(sessionId);

				int replace = CommandInterfaceRequestEncoder$1.replace();
				// Each per-session flag is read from the RTP properties and defaults to the value
				// the new RTPSession already holds, so an absent property changes nothing.
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), 53 + 72), rtpSession.isDebugRTSPSession()));
				int replace1 = CommandInterfaceRequestEncoder$1.replace();
				rtpSession.setDebugRTCPMessages(appInstance.getRTPProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(replace1 * 5 % replace1 != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "", 17 * 35), rtpSession.debugRTCPMessages()));
				int replace2 = CommandInterfaceRequestEncoder$1.replace();
				rtpSession.setCheckIpAddresses(appInstance.getRTPProperties().getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(replace2 * 3 % replace2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 17) : "", -38 - 32), rtpSession.isCheckIpAddresses()));

				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				// The cast requires the MINA session to be a BaseIoSession; any other IoSession
				// implementation throws ClassCastException here.
				rtpSession.setIoSession((BaseIoSession) ioSession);

				// check connection rules
				boolean valid = true;
				// validateNewConnection returns null when the connection counter refuses or
				// throws. The session is then marked invalid and recorded as rejected with reason
				// 0. Otherwise checkValidateLicense checks the returned bytes before
				// acceptNewConnection records the accept. In both branches checkLicense checks the
				// bytes the counter call returned. A rejected session is still registered below,
				// only with connected set to false.
				byte[] licAuth = validateNewConnection(appInstance, rtpSession);
				if (licAuth == null)
				{
					rtpSession.setSessionValid(false);
					licAuth = rejectNewConnection(appInstance, rtpSession, 0);
					valid = false;
				}
				else
				{
					checkValidateLicense(licAuth);
					licAuth = acceptNewConnection(appInstance, rtpSession);
				}
				rtpSession.setConnected(valid);
				checkLicense(licAuth);

				int replace3 = CommandInterfaceRequestEncoder$1.replace();
				// The referrer comes from one header and falls back to a second header when the
				// first is absent.
				String referrer = rtspRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace3 * 4 % replace3 != 0 ? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 6 + 27));
				if (referrer == null)
				{
					int replace4 = CommandInterfaceRequestEncoder$1.replace();
					referrer = rtspRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace4 * 4 % replace4 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(58, ""), 78 + 53));
				}
				rtpSession.setReferrer(referrer);

				String uri = null;
				String serverIp = null;
				// 554 stays when no URI is parsed or the URI has no explicit port, since
				// URI.getPort returns -1 in that case.
				int serverPort = 554;
				String queryStr = null;
				int replace4 = CommandInterfaceRequestEncoder$1.replace();
				String rtspUrl = rtspRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace4 * 4 % replace4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) : "", 39 * 39));
				String fullUrl = rtspUrl;
				if (fullUrl != null)
				{
					int pos = fullUrl.indexOf("");
					if (pos >= 0)
						fullUrl = fullUrl.substring(0, pos);
				}

				URI uriObj = null;
				// URI parsing is tried only when the raw URL contains the marker string. Any parse
				// exception is ignored, leaving uriObj null so that the plain-string branch below
				// is used.
				if (rtspUrl != null)
				{
					int replace5 = CommandInterfaceRequestEncoder$1.replace();
					if (rtspUrl.indexOf(CommandInterfaceRequestEncoder$1.replace(replace5 * 4 % replace5 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "", 30 + 80)) >= 0)
					{
						try
						{
							uriObj = new URI(rtspUrl);
						}
						catch (Exception ignore)
						{
						}
					}
				}

				// Host, port and query come from java.net.URI. Each is taken only when present, so
				// serverIp can stay null and the port keep its default.
				if (uriObj != null)
				{
					uri = fullUrl;
					if (uriObj.getHost() != null)
						serverIp = uriObj.getHost();
					if (uriObj.getPort() > 0)
						serverPort = uriObj.getPort();
					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
				}
				else if (rtspUrl != null)
				{
					// Without a parsed URI, uri is still set and the query string is cut directly
					// from the raw URL text.
					uri = fullUrl;
					int pos = rtspUrl.indexOf("");
					if (pos >= 0)
						queryStr = rtspUrl.substring(pos + 1);
				}
				rtpSession.setUri(uri);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);

				int replace5 = CommandInterfaceRequestEncoder$1.replace();
				rtpSession.setUserAgent(rtspRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace5 * 5 % replace5 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""), -22 - 63)));
				int replace6 = CommandInterfaceRequestEncoder$1.replace();
				rtpSession.setCookieStr(rtspRequest.getHeader(CommandInterfaceRequestEncoder$1.replace(replace6 * 4 % replace6 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 111) : "", 3 + 4)));

				rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				// The write listener is attached before the session is published by addSession, so
				// writes on this connection are already observed when other code first sees the
				// session.
				rtpSession.setIp(rtspRequest.getIp());

				ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				sessions.addSession(rtpSession);
				// Creation listeners are notified only after registration, so a listener can look
				// the session up in the registry.
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null && isNewSessionId)
			rtspRequest.setSessionId(sessionId);

		// touch runs on every successful lookup, not only on creation, keeping active sessions
		// fresh for each request.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with the charset named by the replace call. On failure it logs through the
	 * HTTPStreamerUtils logger and returns the input unchanged. On success both strings are also
	 * printed to standard output.
	 */
	public static String urlDecode(String folder)
	{
		String newFolder = folder;
		try
		{
			int replace = CommandInterfaceRequestEncoder$1.replace();
			newFolder = URLDecoder.decode(newFolder, CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 98), -53 - 52));
			int replace1 = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : "", 57 * 31) + folder + "" + newFolder);
		}
		catch (Exception e)
		{
			int replace = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 124), -61 - -56);
			int replace1 = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(prefix + folder + CommandInterfaceRequestEncoder$1.replace(replace1 * 2 % replace1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(30, ""), 4 + 32), e);
		}
		return newFolder;
	}

	/**
	 * URL-encodes the text, then applies four literal substring replacements to the encoded
	 * result. If an exception occurs, the value built so far is returned, which is the input
	 * itself when encode fails.
	 */
	public static String urlEncode(String folder)
	{
		String newFolder = folder;
		try
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			newFolder = URLEncoder.encode(newFolder, LiveStreamRecorderBase$1.regionMatches(-6 - -32, regionMatches * 2 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : ""));
			int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
			newFolder = newFolder.replace(LiveStreamRecorderBase$1.regionMatches(-1 + 32, regionMatches1 * 2 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(31, "") : ""), "");
			int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
			newFolder = newFolder.replace(LiveStreamRecorderBase$1.regionMatches(1240 / 209, regionMatches2 * 4 % regionMatches2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90)), "");
			int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
			newFolder = newFolder.replace(LiveStreamRecorderBase$1.regionMatches(254 / 65, regionMatches3 * 2 % regionMatches3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, "")), "");
			int regionMatches4 = LiveStreamRecorderBase$1.regionMatches();
			newFolder = newFolder.replace(LiveStreamRecorderBase$1.regionMatches(658 / 118, regionMatches4 * 4 % regionMatches4 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : ""), "");
		}
		catch (Exception e)
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			String prefix = LiveStreamRecorderBase$1.regionMatches(773 / 125, regionMatches * 3 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(59, "") : "");
			int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(prefix + folder + LiveStreamRecorderBase$1.regionMatches(478 / 111, regionMatches1 * 5 % regionMatches1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 96)), e);
		}
		return newFolder;
	}

	/**
	 * Reads one header and builds an RTPUrl from it with the secure-URL flag; getSession passes
	 * isSetup here. Returns null, after a warning, when the header is missing or the RTPUrl
	 * constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean useSecureUrl)
	{
		RTPUrl rtpUrl = null;
		try
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			String rtpTrackIdString = rtspRequest.getHeader(LiveStreamRecorderBase$1.regionMatches(4 - 23, regionMatches * 4 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(2, "")));
			if (rtpTrackIdString == null)
			{
				int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(LiveStreamRecorderBase$1.regionMatches(-40 - -61, regionMatches1 * 3 % regionMatches1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, "")));
			}
			else
			{
				rtpUrl = new RTPUrl(rtpTrackIdString, useSecureUrl);
			}
		}
		catch (Exception e)
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(LiveStreamRecorderBase$1.regionMatches(45 * 11, regionMatches * 5 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, "")), e);
		}
		return rtpUrl;
	}

	/**
	 * Entry point for each message on an RTSP connection. A pending request is replayed first with
	 * authentication skipped, and it is flagged as expired when its age exceeds the request
	 * timeout. For example, with a timeout of 3000 ms and a request created 3500 ms ago, delta is
	 * 3500 and the flag is true. handleMessage returns true when the request is deferred again,
	 * which sets process to false and holds the new data.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtspSessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = rtspSessionInfo.getRTSPRequestTimeout();
		boolean process = true;

		RtmpRequestMessage pendingRequestMessage = rtspSessionInfo.getAndClearPendingRequest();
		if (pendingRequestMessage != null)
		{
			long delta = System.currentTimeMillis() - pendingRequestMessage.getCreateTime();
			process = !handleMessage(ioSession, pendingRequestMessage, responseMessage, true, delta > requestTimeout, pendingRequestMessage.getBody().array(), pendingRequestMessage.getBody().arrayOffset(), pendingRequestMessage.getBody().limit());

			// while the pending request waits again, the new data waits with it as leftover
			if (!process && requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				if (rtspSessionInfo.isLeftover())
				{
					// Only the first leftover entry is carried over; clearLeftover then drops the
					// whole list.
					leftover = rtspSessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					rtspSessionInfo.clearLeftover();
				}

				// The body array is copied from index 0 up to limit, so this relies on the
				// buffer's data starting at the array start.
				byte[] bodyBytes = requestMessage.getBody().array();
				int bodyBytesLen = requestMessage.getBody().limit();
				int index = 0;

				byte[] buffer = new byte[leftoverLen + bodyBytesLen];

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, buffer, index, leftover.len);
					index += leftover.len;
				}

				System.arraycopy(bodyBytes, 0, buffer, index, bodyBytesLen);

				leftover = new RtmpLeftover();
				leftover.buffer = buffer;
				leftover.offset = 0;
				leftover.len = buffer.length;
				rtspSessionInfo.addLeftover(leftover);
			}
		}

		if (process)
		{
			int rtpprotocol = requestMessage.getProtocol();
			// Only types 2 (data) and 3 (idle) are handled; any other message type is ignored.
			switch (requestMessage.getType())
			{
				case 2:
					// 38: tunneling GET, 39: tunneling POST
					if (rtpprotocol == 38)
						handleTunellingGET(ioSession, requestMessage, responseMessage);
					else if (rtpprotocol == 39)
						handleTunellingPOST(ioSession, requestMessage, responseMessage);
					else
						decodeMessage(ioSession, requestMessage, responseMessage);
					break;
				case 3: // idle
					if (rtpprotocol == 38 || rtpprotocol == 39)
						handleTunnelingIdle(ioSession, requestMessage, responseMessage);
					else
						handleIdle(ioSession, requestMessage, responseMessage);
					break;
			}
		}
	}

	/**
	 * Consumes as many complete interleaved RTP packets and RTSP requests as the buffered bytes
	 * hold, in order. Any incomplete tail is stored as a leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtspSessionInfo = requestMessage.getSessionInfo();
		byte[] bodyBytes = requestMessage.getBody().array();
		int bodyBytesLen = requestMessage.getBody().limit();
		int decodePos = 0;
		
		// if there's leftover RTSP request stuff
		if (rtspSessionInfo.isLeftover())
		{
			// Earlier unconsumed bytes go first in the new array, so a request or packet split
			// across reads is reassembled in order.
			RtmpLeftover leftover = rtspSessionInfo.getLeftovers().get(0);
			rtspSessionInfo.clearLeftover();

			int newPos = 0;

			byte[] newbody = new byte[bodyBytesLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newbody, newPos, leftover.len);
			newPos += leftover.len;

			System.arraycopy(bodyBytes, 0, newbody, newPos, bodyBytesLen);

			bodyBytes = newbody;
			bodyBytesLen = bodyBytes.length;
		}

		while (true)
		{
			// An interleaved frame is '$', a channel byte and a big-endian 16-bit length. For
			// example, bytes 24 01 00 0C mean channel 1 with 12 payload bytes, so the frame spans
			// 16 bytes.
			if (bodyBytes[decodePos] == '$') // if interleaved RTP
			{
				// Fewer than the four framing bytes means the length is not yet known, so decoding
				// stops and the tail becomes a leftover.
				if (bodyBytesLen - decodePos < 4)
					break;

				int rtpLen = ((int) (bodyBytes[decodePos + 2] & 0xff)) << 8;
				rtpLen += (int) (bodyBytes[decodePos + 3] & 0xff);
				if (bodyBytesLen - decodePos >= 4 + rtpLen)
				{
					int interleaved = (int) (bodyBytes[decodePos + 1] & 0xff);
					// A channel with no registered handler still has its payload skipped, so the
					// stream stays aligned.
					IRTPMessageHandler handler = rtspSessionInfo.getRTPInterleaveHandler(interleaved);
					if (handler != null)
						handler.handleMessage(null, bodyBytes, decodePos + 4, rtpLen);

					decodePos += 4 + rtpLen;
				}
				else
				{
					// incomplete interleaved packet, the rest is kept as leftover
					break;
				}
			}
			else // if RTSP packet
			{
				// quickParseHeader returns null while the request header is incomplete. Otherwise
				// the two returned values add up to the request's full length; for example, 120
				// and 30 require 150 buffered bytes from decodePos.
				int[] nParsedOffsets = RTSPRequestMessage.quickParseHeader(bodyBytes, decodePos, bodyBytesLen - decodePos);
				if (nParsedOffsets == null)
					break;

				if (bodyBytesLen - decodePos >= nParsedOffsets[0] + nParsedOffsets[1])
				{
					boolean isForwardedOnly = handleMessage(ioSession, requestMessage, responseMessage, false, false, bodyBytes, decodePos, nParsedOffsets[0] + nParsedOffsets[1]);

					decodePos += nParsedOffsets[0] + nParsedOffsets[1];

					// A deferred request stops decoding. The remaining bytes become a leftover and
					// wait until service replays the pending request.
					if (isForwardedOnly)
						break;
				}
				else
				{
					break;
				}
			}

			if (decodePos >= bodyBytesLen)
				break;
		}

		// The unconsumed tail is copied into its own array so that the leftover does not share the
		// message's body buffer.
		if (decodePos < bodyBytesLen)
		{
			byte[] newbody = new byte[bodyBytesLen - decodePos];
			System.arraycopy(bodyBytes, decodePos, newbody, 0, bodyBytesLen - decodePos);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newbody;
			leftover.offset = 0;
			leftover.len = newbody.length;
			rtspSessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Maps an RTSP method to the play handler (method 1) or the publish handler (method 2) and
	 * stores the choice on the session. Methods not listed, such as TEARDOWN or PAUSE, reuse the
	 * last choice. For example, ANNOUNCE followed by SETUP authenticates the SETUP with the
	 * publish handler. SETUP defaults to play only when nothing was chosen yet. Returns null for a
	 * null session or when no handler exists for the chosen side.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int rtspMethod)
	{
		IAuthenticateRTSP authenticateRTSP = null;
		if (rtpSession == null)
			return authenticateRTSP;

		// authenticate method 1 uses the play handler, 2 the publish handler
		int authenticateMethod = rtpSession.getLastAuthenticateMethod();
		switch (rtspMethod)
		{
			case 0:
			{
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				// Method 0 is only logged; the previous choice is kept and stored back unchanged.
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(LiveStreamRecorderBase$1.regionMatches(415 / 93, regionMatches * 2 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12)) + rtspMethod);
				break;
			}

			case 1: // DESCRIBE
				authenticateMethod = 1;
				break;

			case 2: // ANNOUNCE
				authenticateMethod = 2;
				break;

			case 6: // PLAY
				authenticateMethod = 1;
				break;

			case 7: // RECORD
				authenticateMethod = 2;
				break;

			case 9: // SETUP
				if (authenticateMethod == 0)
					authenticateMethod = 1;
				break;
		}
		rtpSession.setLastAuthenticateMethod(authenticateMethod);

		switch (authenticateMethod)
		{
			case 1:
				authenticateRTSP = rtpSession.getAuthenticatePlayHandler();
				break;

			case 2:
				authenticateRTSP = rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticateRTSP;
	}

	/**
	 * Parses one RTSP request from bytes[offset, offset+len), runs it and queues responses. It
	 * returns true only when the request was deferred and stored as pending, which tells
	 * decodeMessage to stop. Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean skipAuthentication, boolean processPendingRequest, byte[] bytes, int offset, int len)
	{
		boolean forwardOnly = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(requestMessage, bytes, offset, len);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);

		if (!skipAuthentication)
		{
			IVHostRTSPRequestValidator rtspRequestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			// A rejected request gets a 400 response marked to close the connection, and the
			// method returns before any session lookup or serialization.
			if (rtspRequestValidator != null && !rtspRequestValidator.validateRTSPRequest(rtspRequest))
			{
				RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
				RTSPStatics.setStatus(rtpRequestStatus, 400);

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
				rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
				rtspResponse.setCSeq(rtspRequest.getCSeq());
				rtspResponses.addMessage(rtspResponse);
				rtspResponses.setIsDidClose(true);

				return forwardOnly;
			}
		}

		// Marks whether this call replays a pending request that has exceeded the request timeout.
		rtspRequest.setLastDefer(processPendingRequest);

		try
		{
			RTPSession rtpSession = null;
			int rtspMethod = rtspRequest.getMethod();

			// 4: OPTIONS, 9: SETUP
			rtpSession = getSession(ioSession, rtspRequest, rtspMethod != 4, rtspMethod == 9);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				int replace = CommandInterfaceRequestEncoder$1.replace();
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : "", 80 - 11) + rtspRequest.toString());
			}

			// OPTIONS and GET_PARAMETER skip authentication; in the else branch both are answered
			// by RTSPCore.options.
			if (rtspMethod != 4 && rtspMethod != 3)
			{
				boolean authenticatePassed = true;
				IAuthenticateRTSP authenticate = null;

				// No handler, whether because there is no session or because none is configured,
				// produces a 403 response.
				if ((authenticate = selectAuthenticateHandler(rtpSession, rtspMethod)) != null)
					authenticatePassed = authenticate.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
				else
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 403);

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);

					authenticatePassed = false;
				}

				if (authenticatePassed)
				{
					// Authentication can only pass with a non-null session here, because
					// selectAuthenticateHandler returns null for a null session. The connect line
					// is logged once per session.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();

						String connectLog;
						if (rtpSession.isWebRTC())
						{
							int replace = CommandInterfaceRequestEncoder$1.replace();
							connectLog = CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 3) : "", 67 - 14);
						}
						else
						{
							int replace = CommandInterfaceRequestEncoder$1.replace();
							connectLog = CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 47) : "", 1584 / 231);
						}
						int replace = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, connectLog, CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(106, "") : "", 75 - 28), 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// The application instance is bound to the worker thread before RTSPCore runs,
					// so code further down can find it from the thread.
					setThreadContext(rtpSession.getAppInstance());

					{
						if (rtpSession != null)
						{
							RTPStream rtpstream = rtpSession.getRTSPStream();
							if (rtpstream != null)
								rtpstream.touch();
						}
					}

					switch (rtspMethod)
					{
						case 4:
							RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
							break;

						case 1:
							RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
							break;

						case 9:
							RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
							break;

						case 11:
							RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
							break;

						case 6:
							RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
							break;

						case 5:
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
							break;

						case 8:
							RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
							break;

						case 2:
							RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
							break;

						case 7:
							RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
							break;

						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
							break;

						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
							break;

						case 0:
						{
							int replace = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 13), -39 - -4) + rtspRequest.getMethodString());
							break;
						}
					}
				}
			}
			else
			{
				if (rtpSession != null)
				{
					RTPStream rtpstream = rtpSession.getRTSPStream();
					if (rtpstream != null)
						rtpstream.touch();
				}

				RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
			}

			// RTSPCore or the authenticator can defer the request. A copy of its bytes is stored
			// as the pending request for service to replay on the next message, and no responses
			// are serialized for it now.
			if (rtspRequest.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(bytes, offset, len));
				forwardOnly = true;

				if (rtpSession != null)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
					{
						int replace = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 10 - -50));
					}
				}
			}
			else if (rtspResponses.getMessageCount() > 0)
			{
				if (rtpSession != null)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
					{
						int replace = CommandInterfaceRequestEncoder$1.replace();
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(CommandInterfaceRequestEncoder$1.replace(replace * 5 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 124) : "", 395 / 98) + rtspResponses.toString());
					}
				}

				rtspResponses.serialize();
			}
		}
		catch (Exception e)
		{
			int replace = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace != 0 ? CommandInterfaceRequestEncoder$1.replace("", 58) : "", 57 + 9), e);
		}

		return forwardOnly;
	}

	/**
	 * Has an effect only on VHostWorkerThread threads; on any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs on connection idle for a valid session whose stream is attached. The connection is
	 * closed when the session is flagged for shutdown or when its scheduled write bytes exceed the
	 * stream's limit. For example, a limit of 1,000,000 and 1,200,000 pending bytes closes it. A
	 * limit of 0 or less disables the backlog check unless shutdown is flagged.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);

		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpstream = rtpSession.getRTSPStream();
			if (rtpstream != null)
			{
				IMediaStream stream = rtpstream.getStream();
				if (stream != null)
				{
					boolean isTerminated = rtpSession.isShutdownClient();

					int maxQueueSize = rtpstream.getRTSPMaximumPendingWriteBytes();
					if (isTerminated || maxQueueSize > 0)
					{
						int pendingBytes = ioSession.getScheduledWriteBytes();
						if (isTerminated || pendingBytes > maxQueueSize)
						{
							String terminateStreamName = "";
							IApplicationInstance appInstance = rtpstream.getAppInstance();
							if (appInstance != null)
								terminateStreamName += appInstance.getContextStr() + "";
							terminateStreamName += stream.getName();

							if (isTerminated)
							{
								int regionMatches = LiveStreamRecorderBase$1.regionMatches();
								String prefix = LiveStreamRecorderBase$1.regionMatches(846 / 147, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(78, "") : "");
								String sessionId = rtpstream.getSession().getSessionId();
								int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(prefix + sessionId + "" + terminateStreamName + LiveStreamRecorderBase$1.regionMatches(3 - 19, regionMatches1 * 4 % regionMatches1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 56)));
							}

							if (pendingBytes > maxQueueSize)
							{
								int regionMatches = LiveStreamRecorderBase$1.regionMatches();
								String prefix = LiveStreamRecorderBase$1.regionMatches(57 * 55, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "");
								String sessionId = rtpstream.getSession().getSessionId();
								int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(prefix + sessionId + "" + terminateStreamName + LiveStreamRecorderBase$1.regionMatches(11 * 45, regionMatches1 * 3 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : "") + pendingBytes + "" + maxQueueSize);
							}

							try
							{
								// Close failures are logged, and the tunnel cleanup below still
								// runs.
								ioSession.close();
							}
							catch (Exception e)
							{
								int regionMatches = LiveStreamRecorderBase$1.regionMatches();
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(LiveStreamRecorderBase$1.regionMatches(56 - -42, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(6, "") : ""), e);
							}

							// For an HTTP-tunneled session the POST connections feeding it are
							// closed too, since the GET side alone was closed above.
							String sessionId = rtpSession.getRTSPTunnelingSessionId();
							if (sessionId != null)
							{
								RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(sessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					// The write listener is added before idle so that writes produced by the
					// stream's idle work are tracked for the session.
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
					rtpstream.idle(ioSession, responseMessage);

					int regionMatches = LiveStreamRecorderBase$1.regionMatches();
					// An optional keepalive enabled by a stream property. The first idle stores
					// the current time in a stream property, which starts out as -1. Later idles
					// send a response with CSeq -1 and the session id once at least 10000 ms have
					// passed, and store the new time. For example, a time stored at 0 ms sends
					// nothing at 9000 ms and sends at 10200 ms.
					if (stream.getProperties().getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(145 / 33, regionMatches * 3 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : ""), false))
					{
						long currentTime = System.currentTimeMillis();
						int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
						Long lastFireTime = stream.getProperties().getPropertyLong(LiveStreamRecorderBase$1.regionMatches(67 + 85, regionMatches1 * 4 % regionMatches1 != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : ""), -1L);
						if (lastFireTime == -1)
						{
							int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
							stream.getProperties().setProperty(LiveStreamRecorderBase$1.regionMatches(1532 / 242, regionMatches2 * 3 % regionMatches2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, "")), new Long(currentTime));
						}
						else if (currentTime - lastFireTime >= 10000)
						{
							int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
							stream.getProperties().setProperty(LiveStreamRecorderBase$1.regionMatches(279 / 80, regionMatches2 * 2 % regionMatches2 != 0 ? LiveStreamRecorderBase$1.regionMatches(91, "") : ""), new Long(currentTime));
							try
							{
								RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
								rtspResponse.setCSeq(-1);
								if (rtpSession != null)
									rtspResponse.setSession(rtpSession.getSessionId());

								RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);
								rtspResponses.addMessage(rtspResponse);
								if (rtspResponses.getMessageCount() > 0)
									rtspResponses.serialize();
							}
							catch (Exception e)
							{
								int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(LiveStreamRecorderBase$1.regionMatches(119 - 111, regionMatches3 * 2 % regionMatches3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 90)), e);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Closes whatever the connection carried, found through the RtmpSessionInfo stored as an
	 * IoSession attribute. Protocols 38 and 39 are tunneling GET and POST and go to the tunneling
	 * close methods. Any other protocol shuts down the registered RTP session for the stored id,
	 * if one is registered.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		int replace = CommandInterfaceRequestEncoder$1.replace();
		RtmpSessionInfo rtspSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(CommandInterfaceRequestEncoder$1.replace(replace * 4 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68), 1738 / 251));
		if (rtspSessionInfo != null)
		{
			int protocol = rtspSessionInfo.getProtocol();
			if (protocol == 38)
				closeTunellingGET(vhost, ioSession);
			else if (protocol == 39)
				closeTunellingPOST(vhost, ioSession);
			else
			{
				String sessionId = rtspSessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();

					RTPSession rtpsession = rtpContext.getSessions().getSession(sessionId);
					if (rtpsession != null)
					{
						rtpContext.shutdownRTPSession(rtpsession);
					}
				}
			}
		}
	}

	/**
	 * Builds a key by XORing a copy of ModuleConnect.lc with the bytes of one
	 * MediaStreamBase.sinfo value, starting 11 positions in and wrapping. For example, with a
	 * 5-byte modulus key byte 0 uses modulus byte 1. The accept is recorded under the vhost
	 * application write lock. The key is returned even if acceptConnection threw, because that
	 * exception is only logged.
	 */
	public static byte[] acceptNewConnection(IApplicationInstance appInstance, RTPSession rtsprequestsession)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		int replace = CommandInterfaceRequestEncoder$1.replace();
		BigInteger mod3 = MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(44, ""), 80 + 116));
		byte[] modulus = mod3.toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= modulus[(i + 11) % modulus.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtsprequestsession.getConnectionHolder(), key);
		}
		catch (Exception ignore)
		{
			int replace1 = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 79), 59 - 31), ignore);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Same derivation as acceptNewConnection but from another sinfo entry; the rejection and its
	 * reason are recorded under the application write lock, and the key is returned even if the
	 * counter call throws.
	 */
	public static byte[] rejectNewConnection(IApplicationInstance appInstance, RTPSession rtsprequestsession, int reason)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		int regionMatches = LiveStreamRecorderBase$1.regionMatches();
		BigInteger mod3 = MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(2 + 92, regionMatches * 5 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, "")));
		byte[] modulus = mod3.toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= modulus[(i + 11) % modulus.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtsprequestsession.getConnectionHolder(), reason, key);
		}
		catch (Exception ignore)
		{
			int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(LiveStreamRecorderBase$1.regionMatches(44 - 33, regionMatches1 * 3 % regionMatches1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, "")), ignore);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the connection counter under the
	 * application write lock. It returns that array only when the counter reports the connection
	 * as valid, and null on refusal or exception.
	 */
	public static byte[] validateNewConnection(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		boolean valid = false;
		byte[] key1 = null;

		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), key);
		}
		catch (Exception ignore)
		{
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(LiveStreamRecorderBase$1.regionMatches(27 * 15, regionMatches * 3 % regionMatches == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108, "")), ignore);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (valid)
			key1 = key;


		return key1;
	}

	/**
	 * Recomputes expected bytes from ModuleConnect.lc with four XORs against two sinfo values and
	 * compares them with licAuth byte by byte. The first mismatch is logged and ends the process
	 * with System.exit(1). licAuth must be at least as long as ModuleConnect.lc.
	 */
	public static void checkValidateLicense(byte[] licAuth)
	{

		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		int regionMatches = LiveStreamRecorderBase$1.regionMatches();
		BigInteger modulusObj1 = MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(1060 / 153, regionMatches * 2 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 7) : ""));
		int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
		BigInteger modulusObj2 = MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(470 / 115, regionMatches1 * 2 % regionMatches1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 69) : ""));
		byte[] modulus1 = modulusObj1.toByteArray();
		byte[] modulus2 = modulusObj2.toByteArray();
		for (int n9 = 0; n9 < ModuleConnect.lc.length; n9++)
		{
			key[n9] ^= modulus2[(n9 + 3) % modulus2.length];
			key[n9] ^= modulus1[(n9 + 8) % modulus1.length];
			key[n9] ^= modulus2[(n9 + 2) % modulus2.length];
			key[n9] ^= modulus1[(n9 + 1) % modulus1.length];
			if (key[n9] != licAuth[n9])
			{

				int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBase$1.regionMatches(54 - -39, regionMatches2 * 4 % regionMatches2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23)) + licAuth[n9] + "" + key[n9]);

				System.exit(1);
			}
		}

	}

	/**
	 * Like checkValidateLicense but with two XOR steps at offsets 11 and 8. On the first mismatch
	 * it logs the index, both bytes, the intermediate values and the array lengths, then exits
	 * with status 1. Only RTSPRequestAdapter$ParseException is caught here.
	 */
	public static void checkLicense(byte[] licAuth)
	{
		try
		{

			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			int replace = CommandInterfaceRequestEncoder$1.replace();
			BigInteger modulusObj1 = MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(replace * 2 % replace != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : "", 23 * 43));
			int replace1 = CommandInterfaceRequestEncoder$1.replace();
			BigInteger modulusObj2 = MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(replace1 * 3 % replace1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""), 80 + 5));
			byte[] modulus1 = modulusObj1.toByteArray();
			byte[] modulus2 = modulusObj2.toByteArray();

			for (int n9 = 0; n9 < ModuleConnect.lc.length; n9++)
			{
				int keyByte = key[n9];
				int Num1 = (byte) (key[n9] ^= modulus1[(n9 + 11) % modulus1.length]);
				int Num2 = (byte) (key[n9] ^= modulus2[(n9 + 8) % modulus2.length]);
				if (licAuth[n9] != key[n9])
				{

					int replace2 = CommandInterfaceRequestEncoder$1.replace();
					String beforeIndex = CommandInterfaceRequestEncoder$1.replace(replace2 * 5 % replace2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : "", 98 - 18);
					int replace3 = CommandInterfaceRequestEncoder$1.replace();
					String beforeAuth = CommandInterfaceRequestEncoder$1.replace(replace3 * 4 % replace3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 13), 25 * 11);
					int replace4 = CommandInterfaceRequestEncoder$1.replace();
					String beforeKey = CommandInterfaceRequestEncoder$1.replace(replace4 * 2 % replace4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1), 76 + 64);
					int replace5 = CommandInterfaceRequestEncoder$1.replace();
					String beforeSteps = CommandInterfaceRequestEncoder$1.replace(replace5 * 4 % replace5 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(46, ""), 53 * 31);
					int replace6 = CommandInterfaceRequestEncoder$1.replace();
					String beforeModulusLengths = CommandInterfaceRequestEncoder$1.replace(replace6 * 5 % replace6 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 60), 366 / 114);
					int replace7 = CommandInterfaceRequestEncoder$1.replace();
					WMSLoggerFactory.getLogger(null).error(beforeIndex + n9 + beforeAuth + licAuth[n9] + beforeKey + key[n9] + beforeSteps + keyByte + "" + Num1 + "" + Num2 + beforeModulusLengths + modulus1.length + "" + modulus2.length + CommandInterfaceRequestEncoder$1.replace(replace7 * 4 % replace7 != 0 ? CommandInterfaceRequestEncoder$1.replace("(((((", 25) : "", 1349 / 204) + licAuth.length + "" + ModuleConnect.lc.length + "" + key.length + "");
					System.exit(1);
				}
			}
		}
		catch (RTSPRequestAdapter$ParseException e)
		{

		}
	}

	// TUNELLING

	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		// Looks up the tunneling session named on the connection's RtmpSessionInfo and closes this
		// connection's POST side. It returns quietly when no tunneling id or no registered
		// tunneling session exists. The attribute must hold an RtmpSessionInfo, or the cast and
		// dereference throw.
		try
		{
			RTPContext rtpContext = vhost.getRTPContext();
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			String sessionId = ((RtmpSessionInfo) ioSession.getAttribute(LiveStreamRecorderBase$1.regionMatches(95 + 25, regionMatches * 4 % regionMatches != 0 ? LiveStreamRecorderBase$1.regionMatches(61, "") : ""))).getRTSPTunnelingSessionId();
			if (sessionId == null)
				return;

			RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
			if (tunnelingSession == null)
				return;

			tunnelingSession.closeSessionPOST(vhost, ioSession);
		}
		catch (RTSPRequestAdapter$ParseException e)
		{

		}
	}

	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		// GET counterpart of closeTunellingPOST: the registered tunneling session closes its GET
		// side for this connection, and a missing id or session ends the call without action.
		try
		{
			RTPContext rtpContext = vhost.getRTPContext();
			int replace = CommandInterfaceRequestEncoder$1.replace();
			String sessionId = ((RtmpSessionInfo) ioSession.getAttribute(CommandInterfaceRequestEncoder$1.replace(replace * 3 % replace == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 84), 454 / 122))).getRTSPTunnelingSessionId();
			if (sessionId == null)
				return;

			RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
			if (tunnelingSession == null)
				return;

			tunnelingSession.closeSessionGET(vhost, ioSession);
		}
		catch (RTSPRequestAdapter$ParseException e)
		{

		}
	}

	/**
	 * Answers an RTSP-over-HTTP GET. It builds the reply text with the server header and the
	 * current date formatted in the system default time zone with Locale.US. It then makes sure
	 * the connection has a tunneling id, taken from the session info or derived from the request;
	 * when no id can be derived the connection is closed.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		int regionMatches = LiveStreamRecorderBase$1.regionMatches();
		String currDate = FastDateFormat.getInstance(LiveStreamRecorderBase$1.regionMatches(25 * 41, regionMatches * 3 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 105) : ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());
		StringBuffer sb = new StringBuffer();
		int regionMatches1 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(53 * 63, regionMatches1 * 4 % regionMatches1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 117)));
		int regionMatches2 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(457 / 150, regionMatches2 * 3 % regionMatches2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 24) : "") + Server.getInstance().getRTSPHeaderServer());
		int regionMatches3 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(26 + 95, regionMatches3 * 3 % regionMatches3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : ""));
		int regionMatches4 = LiveStreamRecorderBase$1.regionMatches();
		String datePrefix = LiveStreamRecorderBase$1.regionMatches(9 * 27, regionMatches4 * 3 % regionMatches4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88));
		int regionMatches5 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(datePrefix + currDate + LiveStreamRecorderBase$1.regionMatches(55 - -22, regionMatches5 * 5 % regionMatches5 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 27) : ""));
		int regionMatches6 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(117 - 89, regionMatches6 * 5 % regionMatches6 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19)));
		int regionMatches7 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(63 * 9, regionMatches7 * 4 % regionMatches7 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(93, "")));
		int regionMatches8 = LiveStreamRecorderBase$1.regionMatches();
		sb.append(LiveStreamRecorderBase$1.regionMatches(106 + 119, regionMatches8 * 5 % regionMatches8 != 0 ? LiveStreamRecorderBase$1.regionMatches(111, "") : ""));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}

		// A new tunneling session is registered under the id, replacing any earlier one, and this
		// GET connection becomes its response channel. handleTunellingPOST looks up this
		// registered session, so a POST without a prior GET is closed there.
		RTSPTunnelingSession rtpTunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, rtpTunnelingSession);
		rtpTunnelingSession.setResponseSession(ioSession);

		try
		{
			// Write failures are logged and not rethrown; the tunneling session stays registered.
			responseMessage.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			int regionMatches9 = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(null).error(LiveStreamRecorderBase$1.regionMatches(78 + 94, regionMatches9 * 4 % regionMatches9 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : ""), e);
		}
	}

	/**
	 * Feeds an RTSP-over-HTTP POST into the tunneling session created by the matching GET.
	 * isHandleWrite is true only on the first POST message of a connection, when the id is derived
	 * and stored. Later messages reuse the stored id. The connection is closed when no id can be
	 * derived or no tunneling session is registered under it.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		boolean isHandleWrite = false;

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				int regionMatches = LiveStreamRecorderBase$1.regionMatches();
				WMSLoggerFactory.getLogger(null).warn(LiveStreamRecorderBase$1.regionMatches(63 * 57, regionMatches * 4 % regionMatches != 0 ? CommandInterfaceRequestEncoder$1.replace("", 121) : ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			isHandleWrite = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			int regionMatches = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(null).warn(LiveStreamRecorderBase$1.regionMatches(859 / 145, regionMatches * 4 % regionMatches == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 77)) + tunnelingSessionId);
			return;
		}
		rtspTunnelingSession.handleMessage(ioSession, requestMessage, responseMessage, isHandleWrite);
	}

	/**
	 * Forwards idle events of a tunneling connection to its tunneling session, doing nothing when
	 * the connection has no tunneling id or the session is no longer registered.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

		String tunnelingSessionId = requestMessage.getSessionInfo().getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.handleIdle(ioSession, requestMessage, responseMessage);
	}
}

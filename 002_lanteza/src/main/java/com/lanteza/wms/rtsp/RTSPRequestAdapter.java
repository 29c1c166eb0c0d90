/*
 * Turns raw RTSP traffic on a connection into RTP session work: service is the entry point, first
 * replaying any deferred request, then sending data or idle events either to the tunneling
 * handlers (protocols 38/39) or to decodeMessage. decodeMessage splits the buffer into interleaved
 * binary frames and text requests, keeping any partial tail as a session leftover, and passes each
 * request to handleMessage. handleMessage looks up or creates an RTPSession through getSession,
 * picks a play or publish authenticator, and calls the matching RTSPCore operation. Sessions,
 * leftovers and pending requests live in RtmpSessionInfo and RTPContext, so calls on one
 * connection must stay in arrival order.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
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

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTP session for a connection without creating one; returns null when
	 * the vhost, its RTP context, its session table, the session info or the stored RTSP session
	 * id is missing, or when the id is no longer registered.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message)
	{
		String sessionId = null;
		RTPSession rtpSession = null;

		IVHost vhost = message.getVHost();
		RTPContext rtpContext = null;
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = null;
		if (rtpContext != null)
			rtpSessions = rtpContext.getSessions();

		if (rtpSessions != null)
		{
			if (sessionId == null)
			{
				RtmpSessionInfo sessionInfo = message.getSessionInfo();
				if (sessionInfo != null)
					sessionId = sessionInfo.getRTSPSessionId();
			}

			if (sessionId != null)
				rtpSession = rtpSessions.getSession(sessionId);
		}

		return rtpSession;
	}

	/**
	 * Resolves the session for a request and creates one when newSession is set and none matches.
	 * A new session needs its application instance to exist; if the application is missing or the
	 * lookup throws, the result is null. Each call refreshes the returned session with touch().
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean newSession, boolean forSetup)
	{
		RTPSession rtpSession = null;
		String sessionId = null;
		IVHost vhost = request.getVHost();
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();

		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		// Stays true unless the id came from request.getSessionId(), so an id found in a header or
		// freshly created is written back onto the request at the end.
		boolean sessionFromHeader = true;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				sessionFromHeader = false;
		}

		if (sessionId == null)
			sessionId = request.getHeader(Base64.endsWith(37 * 29, ""));

		// An id that names no registered session is dropped, so a stale id falls through to
		// creating a new session when newSession is set.
		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && newSession)
		{
			RTPUrl rtpUrl = getRTPUrl(request, forSetup);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;

			// The application and instance lookup runs under the vhost application write lock; the
			// finally block releases it even when the lookup throws, leaving appInstance null.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 56 + 94) + appName + JSON.concat("", 60 - 35));
			}
			catch (Exception e0)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.concat("", 10 - -45) + e0.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			IAuthenticateRTSP publishAuthenticationMethod = null;
			IAuthenticateRTSP playAuthenticationMethod = null;

			if (appInstance != null)
			{
				// The request timeout used by service for deferred requests is read from the
				// instance's RTP properties, keeping the current value as the default.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.concat("", 35 * 59), sessionInfo.getRTSPRequestTimeout()));

				String publishAuth = appInstance.getRTPPublishAuthenticationMethod();
				String playAuth = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both method names are set; otherwise both stay null
				// and selectAuthenticateHandler later finds nothing, so every request except
				// OPTIONS and GET_PARAMETER gets a 403 response.
				if (publishAuth != null && playAuth != null)
				{
					IAuthenticate instance = null;

					// With equal names one instance serves both roles; this branch casts without
					// an instanceof check, so a handler that does not implement IAuthenticateRTSP
					// throws ClassCastException here.
					if (publishAuth.equals(playAuth))
					{
						instance = AuthenticationFactory.createInstance(appInstance, publishAuth);
						if (instance != null)
						{
							playAuthenticationMethod = (IAuthenticateRTSP) instance;
							publishAuthenticationMethod = (IAuthenticateRTSP) instance;
						}
					}
					else
					{
						// With different names each handler is created on its own and kept only if
						// it implements IAuthenticateRTSP; a failed one leaves that role null.
						instance = AuthenticationFactory.createInstance(appInstance, publishAuth);
						if (instance != null && instance instanceof IAuthenticateRTSP)
							publishAuthenticationMethod = (IAuthenticateRTSP) instance;

						instance = AuthenticationFactory.createInstance(appInstance, playAuth);
						if (instance != null && instance instanceof IAuthenticateRTSP)
							playAuthenticationMethod = (IAuthenticateRTSP) instance;
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.endsWith(5 * 9, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession) ioSession);

				// The connection counter decides admission: a null result marks the session
				// invalid and records a rejection, otherwise the returned bytes are checked and
				// the connection is counted as accepted. Both paths then compare the counter's
				// bytes against values derived from ModuleConnect.lc and terminate the process on
				// a mismatch.
				byte[] validationData = validateNewConnection2(appInstance, rtpSession);
				if (validationData == null)
				{
					rtpSession.setSessionValid(false);
					byte[] rejectData = rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					checkConnectionString(rejectData);
				}
				else
				{
					verifyConnectionString(validationData);
					byte[] acceptData = acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);
					checkConnectionString(acceptData);
				}

				// A second header is read when the first is absent; whichever is found is stored
				// as the referrer.
				String referrer = request.getHeader(Base64.endsWith(-46 - 54, ""));
				if (referrer == null)
					referrer = request.getHeader(JSON.concat("", 45 * 49));
				rtpSession.setReferrer(referrer);

				// 554 is the standard RTSP port and stays in place when the URI carries no
				// explicit port.
				int portNumber = 554;
				String queryString = null;
				String ipAddress = null;

				String uriStr = request.getHeader(Base64.endsWith(37 * 47, ""));
				String pathStr = uriStr;
				if (pathStr != null)
				{
					int questionMarkStart1 = pathStr.indexOf("");
					if (questionMarkStart1 >= 0)
						pathStr = pathStr.substring(0, questionMarkStart1);
				}

				// The URI is parsed only when the header contains the marker string; a parse
				// failure is ignored and leaves uri null, which selects the fallback query
				// extraction below.
				URI uri = null;
				if (uriStr != null && uriStr.indexOf(Base64.endsWith(1278 / 239, "")) >= 0)
				{
					try
					{
						uri = new URI(uriStr);
					}
					catch (Exception e)
					{
					}
				}

				// URI.getPort() returns -1 when no port is given, so the > 0 test keeps the
				// default; for a URI naming port 8554 the stored port becomes 8554.
				if (uri != null)
				{
					if (uri.getHost() != null)
						ipAddress = uri.getHost();
					if (uri.getPort() > 0)
						portNumber = uri.getPort();
					if (uri.getQuery() != null)
						queryString = uri.getQuery();
				}
				else if (uriStr != null)
				{
					// Without a parsed URI the query is taken as everything after the first match
					// of the search string in the raw header.
					int questionMarkStart2 = uriStr.indexOf("");
					if (questionMarkStart2 >= 0)
						queryString = uriStr.substring(questionMarkStart2 + 1);
				}

				rtpSession.setUri(pathStr);
				rtpSession.setServerIp(ipAddress);
				rtpSession.setServerPort(portNumber);
				rtpSession.setQueryStr(queryString);
				rtpSession.setUserAgent(request.getHeader(Base64.endsWith(-20 - 25, "")));
				rtpSession.setCookieStr(request.getHeader(JSON.concat("", -9 + 69)));

				rtpSession.setAuthenticatePublishHandler(publishAuthenticationMethod);
				rtpSession.setAuthenticatePlayHandler(playAuthenticationMethod);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());

				// The session's write listener is attached to the connection before the session is
				// published, so writes from this point on reach the session.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				// Registration happens only after every field is set, so other lookups through
				// rtpSessions never see a half-built session; listeners are notified afterwards.
				rtpSessions.addSession(rtpSession);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		if (sessionId != null && sessionFromHeader)
		{
			request.setSessionId(sessionId);
		}

		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes a URL-encoded string with the configured charset; on failure it logs and returns the
	 * input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String rtn = str;
		try
		{
			rtn = URLDecoder.decode(rtn, JSON.concat("", 111 + 80));
			System.out.println(JSON.concat("", 1179 / 173) + str + "" + rtn);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(49 - -33, "") + str + JSON.concat("", 3 * 57) + e.toString());
		}
		return rtn;
	}

	/**
	 * Encodes with URLEncoder and then applies four literal substring replacements to the encoded
	 * text; on an encoding failure it logs and returns the input unchanged.
	 */
	public static String urlEncode(String str)
	{
		String rtn = str;
		try
		{
			rtn = URLEncoder.encode(str, JSON.concat("", 1 + 68));

			rtn = rtn.replace(JSON.concat("", 464 / 70), "").replace(Base64.endsWith(341 / 64, ""), "");
			rtn = rtn.replace(JSON.concat("", 311 / 75), "").replace(JSON.concat("", -50 - -34), "");
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 39 * 15) + str + Base64.endsWith(99 + 42, "") + e.toString());
		}
		return rtn;
	}

	/**
	 * Builds an RTPUrl from a request header, decoding it when decodeString is true (getSession
	 * passes true for SETUP). Returns null when the header is missing or RTPUrl construction
	 * throws, and callers must handle that.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean decodeString)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String uriStr = request.getHeader(Base64.endsWith(1297 / 220, ""));

			if (uriStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith(92 + 28, ""));
			}
			else
			{
				rtpUrl = new RTPUrl(uriStr, decodeString);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 29 * 47) + e.toString());
			e.printStackTrace();
		}

		return rtpUrl;
	}

	/**
	 * Processes a new event on a connection, giving any deferred request another run first. The
	 * new message is handled only when no request is still waiting, so responses keep their order.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		// handle any previous pending request
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean processMessage = true;
		// The pending request is cleared before it is replayed; handleMessage stores it again if
		// it defers once more.
		RtmpRequestMessage pendingRequestToHandle = sessionInfo.getAndClearPendingRequest();
		if (pendingRequestToHandle != null)
		{
			// lastDefer tells the request that its wait has exceeded the timeout: a request
			// created 5000 ms ago with a 3000 ms timeout gets true, one created 2000 ms ago gets
			// false.
			boolean isDeferred = RTSPRequestAdapter.handleMessage(ioSession, pendingRequestToHandle, response, true, System.currentTimeMillis() - pendingRequestToHandle.getCreateTime() > requestTimeout, pendingRequestToHandle.getBody().array(),
					pendingRequestToHandle.getBody().arrayOffset(), pendingRequestToHandle.getBody().limit());
			processMessage = !isDeferred;
			// while the pending request waits again, the new data waits with it as leftover
			if (isDeferred && message.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				// Any earlier leftover goes first in the merged buffer and the new body after it.
				// With a 10-byte leftover and a 20-byte body the new leftover is 30 bytes, with
				// the old bytes at offsets 0 to 9.
				if (sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover) (sessionInfo.getLeftovers().get(0));
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] b = message.getBody().array();
				int l = message.getBody().limit();
				int bOffset = 0;

				byte[] newb = new byte[leftoverLen + l];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newb, bOffset, leftover.len);
					bOffset += leftover.len;
				}
				System.arraycopy(b, 0, newb, bOffset, l);

				leftover = new RtmpLeftover();
				leftover.buffer = newb;
				leftover.offset = 0;
				leftover.len = leftover.buffer.length;
				sessionInfo.addLeftover(leftover);
			}
		}

		if (processMessage)
		{
			// Only data (type 2) and idle (type 3) events are dispatched; other types are ignored.
			int protocol = message.getProtocol();

			// 2: data, 3: idle; protocol 38: tunneling GET, 39: tunneling POST
			switch (message.getType())
			{
				case 2:
					if (protocol == 38)
						handleTunellingGET(ioSession, message, response);
					else if (protocol == 39)
						handleTunellingPOST(ioSession, message, response);
					else
						decodeMessage(ioSession, message, response);
				break;
				case 3:
					if (protocol == 38 || protocol == 39)
						handleTunnelingIdle(ioSession, message, response);
					else
						handleIdle(ioSession, message, response);
				break;
			}
		}
	}

	/**
	 * Consumes as many complete units from the connection's byte stream as possible and saves the
	 * rest as a leftover for the next call. A saved leftover is placed in front of the new body,
	 * so a message split across reads is seen whole.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = message.getSessionInfo();

		byte[] buffer = message.getBody().array();
		int bufferLen = message.getBody().limit();
		int bufferOffset = 0;
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte[] newb = new byte[bufferLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newb, 0, leftover.len);
			System.arraycopy(buffer, 0, newb, leftover.len, bufferLen);
			buffer = newb;
			bufferLen = buffer.length;
		}

		do
		{
			// A '$' byte starts an interleaved binary frame: one channel byte and a two-byte
			// big-endian length follow, then the payload.
			if (buffer[bufferOffset] == '$')
			{
				if (bufferLen - bufferOffset < 4)
					break;
				// Bytes 0x01 and 0x2C give a length of 300, so 304 bytes must be available; with
				// fewer the loop stops and the frame waits as a leftover.
				int bodyLen = ((buffer[bufferOffset + 2] & 0xff) << 8) + (buffer[bufferOffset + 3] & 0xff);
				if (bufferLen - bufferOffset < 4 + bodyLen)
					break;
				// The payload goes to the handler registered for that channel; with no handler it
				// is skipped, but the offset still advances past it.
				IRTPMessageHandler ih = sessionInfo.getRTPInterleaveHandler(buffer[bufferOffset + 1] & 0xff);
				if (ih != null)
					ih.handleMessage(null, buffer, bufferOffset + 4, bodyLen);

				bufferOffset += bodyLen + 4;
			}
			else
			{
				// The two values from quickParseHeader are summed to get the size of a text
				// request; a null result or a request not yet fully received stops the loop and
				// the bytes are kept.
				int chunk[] = RTSPRequestMessage.quickParseHeader(buffer, bufferOffset, bufferLen - bufferOffset);
				if (chunk == null || bufferLen - bufferOffset < chunk[0] + chunk[1])
					break;
				boolean isDeferred = RTSPRequestAdapter.handleMessage(ioSession, message, response, false, false, buffer, bufferOffset, chunk[0] + chunk[1]);
				bufferOffset += chunk[0] + chunk[1];
				// After a deferral, parsing stops so later requests wait behind the pending one;
				// their bytes become the leftover below.
				if (isDeferred)
					break;
			}
		}
		while (bufferOffset < bufferLen);

		// Unconsumed bytes are copied into a fresh array so the leftover does not depend on the
		// message body's buffer.
		if (bufferOffset < bufferLen)
		{
			byte[] tb = new byte[bufferLen - bufferOffset];
			System.arraycopy(buffer, bufferOffset, tb, 0, bufferLen - bufferOffset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = tb;
			leftover.offset = 0;
			leftover.len = leftover.buffer.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Picks the play or publish authenticator for a request and records the choice on the session.
	 * SETUP keeps the previous choice, so ANNOUNCE followed by SETUP still uses the publish
	 * handler, while a first SETUP on a new session defaults to play. Unknown methods also keep
	 * the previous choice; a null session yields null.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP rtn = null;

		if (rtpSession == null)
			return null;

		// authenticate method 1: play, 2: publish
		int authenticateMethod = rtpSession.getLastAuthenticateMethod();
		switch (method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(49 - -52, "") + method);
				break;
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
			default:
				break;
		}

		// The choice is stored even when unchanged, so later SETUP or unknown-method requests
		// inherit it.
		rtpSession.setLastAuthenticateMethod(authenticateMethod);

		switch (authenticateMethod)
		{
			case 1:
				rtn = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				rtn = rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return rtn;
	}

	/**
	 * Runs one complete RTSP request held in requestBuffer and returns true when the request asked
	 * to be deferred. A deferred request is copied into the session info as the pending request
	 * and its responses are not sent yet.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response, boolean isPending, boolean lastDefer, byte[] requestBuffer, int requestOffset, int requestLen)
	{
		boolean isDeferred = false;

		RTSPRequestMessage request = new RTSPRequestMessage(message, requestBuffer, requestOffset, requestLen);
		RTSPResponseMessages responseMessages = new RTSPResponseMessages(response);

		// The vhost request validator runs only for fresh requests; a replayed pending request
		// already passed it.
		if (!isPending)
		{
			IVHostRTSPRequestValidator requestValidator = message.getVHost().getRTSPRequestValidator();
			if (requestValidator != null)
			{
				if (!requestValidator.validateRTSPRequest(request))
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 400);
					RTSPResponseMessage responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(request.getCSeq());
					responseMessages.addMessage(responseMessage);
					responseMessages.setIsDidClose(true);
					// A rejected request gets a 400 response with the close flag set, and false is
					// returned so the caller keeps parsing.
					return false;
				}
			}
		}

		request.setLastDefer(lastDefer);

		try
		{
			int method = request.getMethod();
			// OPTIONS (4) never creates a session; every other method may, and SETUP (9) also
			// decodes the URL used to choose the application.
			RTPSession rtpSession = RTSPRequestAdapter.getSession(ioSession, request, method != 4, method == 9);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.concat("", 59 - -18) + request.toString());
			}

			// OPTIONS and GET_PARAMETER requests are answered without authentication
			if (method == 4 || method == 3)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						rtpStream.touch();
					}
				}
				RTSPCore.options(rtpSession, request, responseMessages);
			}
			else
			{
				boolean proceed = true;

				IAuthenticateRTSP authenticationHandler = RTSPRequestAdapter.selectAuthenticateHandler(rtpSession, method);
				// The authenticator returns whether processing may continue and may add its own
				// responses, for example a challenge.
				if (authenticationHandler != null)
					proceed = authenticationHandler.authenticateRTSP(rtpSession, request, responseMessages);
				else
				{
					// With no authenticator for the chosen role the request is refused with 403
					// and no RTSPCore handler runs.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);
					RTSPResponseMessage responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(request.getCSeq());
					responseMessages.addMessage(responseMessage);
					proceed = false;
				}

				if (proceed)
				{
					// The connect event is logged once per session, on the first request that
					// passes authentication.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.endsWith(48 - -38, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the session's application instance to the current worker thread before
					// the RTSPCore handler runs.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							rtpStream.touch();
						}
					}

					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 61 - 3) + request.getMethodString());
							break;
						case 1:
							RTSPCore.describe(rtpSession, request, responseMessages);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, request, responseMessages);
							break;
						case 4:
							RTSPCore.options(rtpSession, request, responseMessages);
							break;
						case 8:
							RTSPCore.redirect(rtpSession, request, responseMessages);
							break;
						case 9:
							RTSPCore.setup(rtpSession, request, responseMessages);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, request, responseMessages);
							break;
						case 11:
							RTSPCore.teardown(rtpSession, request, responseMessages);
							break;
						case 6:
							RTSPCore.play(rtpSession, request, responseMessages);
							break;
						case 7:
							RTSPCore.record(rtpSession, request, responseMessages);
							break;
						case 5:
							RTSPCore.pause(rtpSession, request, responseMessages);
							break;
						case 2:
							RTSPCore.announce(rtpSession, request, responseMessages);
							break;
						default:
							break;
					}
				}
			}

			// A handler may mark the request deferred; only then is a copy of its bytes stored,
			// and the responses built so far are not serialized.
			if (request.isDefer())
			{
				message.getSessionInfo().setPendingRequest(message.clone(requestBuffer, requestOffset, requestLen));
				isDeferred = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.concat("", -51 - -41));
				}
			}
			else
			{
				// Responses are written only when at least one was added, so a handler that adds
				// none sends nothing.
				if (responseMessages.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(17 * 59, "") + responseMessages.toString());
					}
					responseMessages.serialize();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 745 / 164) + ex.toString());
			ex.printStackTrace();
		}

		return isDeferred;
	}

	/**
	 * Sets the application instance on the current thread only when it is a VHostWorkerThread; on
	 * other threads nothing happens.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Runs on an idle event for a non-tunneled connection. It does nothing without a valid
	 * session, stream and media stream, and closes the connection when the client is flagged for
	 * shutdown or its write queue is too large. Otherwise it lets the stream send pending data and
	 * may add a periodic keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(message);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;

		boolean isShutdownClient = rtpSession.isShutdownClient();

		// A maximum of zero or less turns off the queue-size check, so only the shutdown flag can
		// close the connection.
		int rtspMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
		if (isShutdownClient || rtspMaximumPendingWriteBytes > 0)
		{
			int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
			// With a maximum of 1,000,000 bytes, a connection holding 1,200,000 scheduled bytes is
			// closed.
			if (isShutdownClient || scheduledWriteBytes > rtspMaximumPendingWriteBytes)
			{
				String streamNameStr = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamNameStr += appInstance.getContextStr() + "";
				streamNameStr += stream.getName();

				if (isShutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.concat("", 33 * 39) + rtpStream.getSession().getSessionId() + "" + streamNameStr + Base64.endsWith(25 - -13, ""));

				if (scheduledWriteBytes > rtspMaximumPendingWriteBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(-64 - -63, "") + rtpStream.getSession().getSessionId() + "" + streamNameStr + Base64.endsWith(185 / 54, "") + scheduledWriteBytes + "" + rtspMaximumPendingWriteBytes);

				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(28 + 110, "") + e.toString());
				}

				// For a tunneled session all POST connections of the tunnel are also closed, so
				// none outlive the closed one.
				String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
					if (rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();
				}
				return;
			}
		}

		// The write listener is added to the response before the stream idles, so the session sees
		// the data written on this pass.
		response.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(ioSession, response);

		WMSProperties streamProperties = stream.getProperties();
		// Keep-alives are sent only when the stream property enables them; the first idle pass
		// just records the time.
		boolean isSendKeepAlive = streamProperties.getPropertyBoolean(JSON.concat("", 33 - 7), false);
		if (isSendKeepAlive)
		{
			long currentTime = System.currentTimeMillis();
			Long lastKeepAliveTime = streamProperties.getPropertyLong(JSON.concat("", 50 + 40), -1L);
			if (lastKeepAliveTime == -1L)
				streamProperties.setProperty(Base64.endsWith(46 - 1, ""), new Long(currentTime));
			else if ((currentTime - lastKeepAliveTime) >= 10000L)
			{
				// The time is updated before sending, so a failed send still waits 10000 ms before
				// the next try: last 100000, now 108000 sends nothing, now 110000 sends.
				streamProperties.setProperty(Base64.endsWith(607 / 173, ""), new Long(currentTime));
				try
				{
					RTSPResponseMessage responseMessage = new RTSPResponseMessage();
					responseMessage.setCSeq(-1);
					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());
					RTSPResponseMessages responseMessages = new RTSPResponseMessages(response);
					responseMessages.addMessage(responseMessage);
					if (responseMessages.getMessageCount() > 0)
					{
						responseMessages.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.concat("", 41 - -63) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cleans up when a connection closes, reading its session info from a connection attribute:
	 * tunnel GET and POST connections go to their tunnel handlers and the rest shut down their RTP
	 * session. Nothing happens when the attribute or session id is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith(15 * 13, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();

			if (protocol == 38)
				closeTunellingGET(vhost, ioSession);
			else if (protocol == 39)
				closeTunellingPOST(vhost, ioSession);
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();

				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Records an accepted connection with the application's connection counter. It sends a copy of
	 * ModuleConnect.lc XOR-masked with the bytes of a BigInteger from MediaStreamBase.sinfo, and
	 * returns those bytes as the counter left them for checkConnectionString.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] data = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);

		// The mask repeats with an offset of 11: with a 5-byte mask, byte 0 uses mask index 1 and
		// byte 4 uses index 0.
		byte[] maskBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 784 / 197))).toByteArray();

		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (data[i] ^ maskBytes[((i + 11) % maskBytes.length)]);
		}

		// Counter calls run under the vhost application write lock, the same lock used for the
		// application lookup in getSession.
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(126 + 55, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return data;
	}

	/**
	 * Same masking and locking as acceptConnection2 but records a rejection, passing
	 * requiredConnectionEdition (getSession passes 0).
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int requiredConnectionEdition)
	{
		byte[] data = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);

		byte[] maskBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 35 * 37))).toByteArray();

		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (data[i] ^ maskBytes[((i + 11) % maskBytes.length)]);
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), requiredConnectionEdition, data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(-46 - 26, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return data;
	}

	/**
	 * Asks the connection counter whether a new connection may be admitted, passing a copy of
	 * ModuleConnect.lc that it may rewrite. Returns that array when admission is granted and null
	 * when it is refused or the call throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean canConnect = false;
		byte[] data = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			canConnect = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(55 * 33, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (canConnect)
			return data;

		return null;
	}

	/**
	 * Recomputes the expected bytes from ModuleConnect.lc with four XOR passes using two
	 * BigInteger values from MediaStreamBase.sinfo at offsets 3, 8, 2 and 1, and compares them
	 * with data byte by byte.
	 */
	private static void verifyConnectionString(byte[] data)
	{
		byte[] original = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, original, 0, ModuleConnect.lc.length);

		BigInteger primaryValue = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 198 / 33));
		BigInteger secondaryValue = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 496 / 76));

		byte[] primaryBytes = primaryValue.toByteArray();
		byte[] secondaryBytes = secondaryValue.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			original[i] = (byte) (original[i] ^ secondaryBytes[((i + 3) % secondaryBytes.length)]);
			original[i] = (byte) (original[i] ^ primaryBytes[((i + 8) % primaryBytes.length)]);

			original[i] = (byte) (original[i] ^ secondaryBytes[((i + 2) % secondaryBytes.length)]);
			original[i] = (byte) (original[i] ^ primaryBytes[((i + 1) % primaryBytes.length)]);

			// The first byte that differs is logged and the JVM exits with status 1.
			if (original[i] != data[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(17 + 81, "") + data[i] + "" + original[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes expected bytes from ModuleConnect.lc with two XOR passes (primary at offset 11,
	 * secondary at offset 8) and compares them with data. On the first mismatch it logs the index,
	 * both bytes, each masking stage and the array lengths, then exits the JVM with status 1.
	 */
	private static void checkConnectionString(byte[] data)
	{
		byte[] original = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, original, 0, ModuleConnect.lc.length);

		BigInteger primaryValue = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 47 * 41));
		BigInteger secondaryValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(-12 - 44, ""));

		byte[] primaryBytes = primaryValue.toByteArray();
		byte[] secondaryBytes = secondaryValue.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte startByte = original[i];
			original[i] = (byte) (original[i] ^ primaryBytes[((i + 11) % primaryBytes.length)]);
			byte afterFirstMask = original[i];

			original[i] = (byte) (original[i] ^ secondaryBytes[((i + 8) % secondaryBytes.length)]);
			byte finalByte = original[i];

			if (data[i] != original[i])
			{
				WMSLoggerFactory.getLogger(null).error(
						Base64.endsWith(14 - 11, "") + i + JSON.concat("", 21 * 9) + data[i] + Base64.endsWith(45 * 5, "") + original[i] + Base64.endsWith(53 * 5, "") + startByte + "" + afterFirstMask + "" + finalByte + "" + JSON.concat("", 11 * 43) + primaryBytes.length + ""
								+ secondaryBytes.length + Base64.endsWith(573 / 145, "") + data.length + "" + ModuleConnect.lc.length + "" + original.length + "");
				System.exit(1);
			}
		}
	}

	/* tunneling */

	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		// Forwards the close of a tunnel POST connection to its tunneling session; returns quietly
		// when the connection has no tunnel id or the tunnel is no longer registered.
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.concat("", -61 - 41));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtpTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtpTunnelingSession == null)
			return;

		rtpTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		// Forwards the close of a tunnel GET connection to its tunneling session, with the same
		// quiet returns when the id or tunnel is missing.
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith(53 * 19, ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtpTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtpTunnelingSession == null)
			return;

		rtpTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Opens an RTSP-over-HTTP tunnel from the GET side. It builds a response header with a current
	 * date and release information, registers a new RTSPTunnelingSession for the tunnel id, and
	 * makes this connection the tunnel's response channel. The connection closes when no tunnel id
	 * can be derived from the request.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		String format = JSON.concat("", 57 * 31);

		// The date is formatted with the US locale in the server's default time zone, so the
		// header text does not vary with the host locale.
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(format, SystemUtils.defaultTimeZone, Locale.US);
		String dateString = fastDateFormat.format(new Date());

		StringBuffer sb = new StringBuffer();

		sb.append(JSON.concat("", 55 - 11));
		sb.append(JSON.concat("", 13 * 19) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.concat("", 38 - -46) + ReleaseInfo.getBuildNumber() + JSON.concat("", 39 * 37));
		sb.append(JSON.concat("", 9 - -54));
		sb.append(Base64.endsWith(55 + 38, "") + dateString + Base64.endsWith(528 / 77, ""));
		sb.append(JSON.concat("", 642 / 96));
		sb.append(Base64.endsWith(328 / 50, ""));
		sb.append(JSON.concat("", 59 * 23));

		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		// The tunnel id is derived once per connection and cached in the session info for later
		// POST and idle handling.
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
			if (sessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}

		// A new tunneling session is created on every GET call and stored under the id, so a POST
		// arriving later finds it through getRTSPTunnelingSession.
		RTSPTunnelingSession rtpTunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, rtpTunnelingSession);
		rtpTunnelingSession.setResponseSession(ioSession);

		try
		{
			// Write failures are only logged; the tunnel stays registered.
			response.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(81 - 39, "") + e.toString());
		}
	}

	/**
	 * Handles the POST side of a tunnel, which carries client requests. The tunnel must already
	 * have been registered by a GET, otherwise the connection is closed with a warning.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		boolean isNew = false;
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		// isNew is true only on the call that first derives the tunnel id for this connection,
		// telling the tunnel that a new POST connection has joined.
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
			if (sessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 11 * 23));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
			isNew = true;
		}

		RTSPTunnelingSession rtpTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (rtpTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 187 / 43) + sessionId);
			return;
		}

		rtpTunnelingSession.handleMessage(ioSession, message, response, isNew);
	}

	/**
	 * Passes idle events on a tunnel connection to its tunneling session; connections without a
	 * tunnel id or a registered tunnel are ignored.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtpTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (rtpTunnelingSession == null)
		{
			return;
		}

		rtpTunnelingSession.handleIdle(ioSession, message, response);
	}

}

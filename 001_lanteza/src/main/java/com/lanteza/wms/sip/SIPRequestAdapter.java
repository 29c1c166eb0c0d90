package com.lanteza.wms.sip;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{

	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		String sessionId = null;
		RTPSession session = null;

		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext context = vhost.getRTPContext();
			if (context != null)
			{
				RTPSessions sessions = context.getSessions();
				if (sessions != null)
				{
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
						{
							sessionId = sessionInfo.getRTSPSessionId();
						}
					}
					if (sessionId != null)
						session = sessions.getSession(sessionId);
				}
			}
		}
		return session;
	}

	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean createIfMissing)
	{
		RTPSession session = null;

		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String sessionId = null;

		boolean newSession = true;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				newSession = false;
		}

		if (sessionId == null)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			sessionId = request.getHeader(LiveStreamRecorderBase$1.regionMatches(59 + 25, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83)));
		}

		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}

		if (sessionId == null && createIfMissing)
		{
			SIPUrl sipUrl = SIPRequestAdapter.getSIPUrl(request, false);
			String specifiedApplicationName = sipUrl.getAppName();
			String specifiedInstanceName = sipUrl.getAppInstanceName();
			IApplicationInstance appInstance = null;
			IAuthenticateSIP publishAuthenticationHandler = null;
			IAuthenticateSIP playAuthenticationHandler = null;

			if (vhost.getApplication(specifiedApplicationName) != null)
			{
				appInstance = vhost.getApplicationInstance(specifiedApplicationName, specifiedInstanceName);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String logPrefix = LiveStreamRecorderBase$1.regionMatches(-58 - 33, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 103));
				int seed2 = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(logPrefix + specifiedApplicationName + LiveStreamRecorderBase$1.regionMatches(324 / 89, seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : ""));
			}

			if (appInstance != null)
			{
				WMSProperties props = appInstance.getRTPProperties();
				int seed = LiveStreamRecorderBase$1.regionMatches();
				sessionInfo.setRTSPRequestTimeout(props.getPropertyInt(LiveStreamRecorderBase$1.regionMatches(57 * 49, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 7) : ""), sessionInfo.getRTSPRequestTimeout()));

				String rtspPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtspPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				if (rtspPublishAuthenticationMethod != null && rtspPlayAuthenticationMethod != null)
				{
					IAuthenticate authenticateHandler = null;
					if (rtspPublishAuthenticationMethod.equals(rtspPlayAuthenticationMethod))
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticateHandler != null)
						{
							playAuthenticationHandler = (IAuthenticateSIP) authenticateHandler;
							publishAuthenticationHandler = (IAuthenticateSIP) authenticateHandler;
						}
					}
					else
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateSIP)
							publishAuthenticationHandler = (IAuthenticateSIP) authenticateHandler;

						authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtspPlayAuthenticationMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateSIP)
							playAuthenticationHandler = (IAuthenticateSIP) authenticateHandler;
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);

				WMSProperties rtpProperties = appInstance.getRTPProperties();
				int seed = LiveStreamRecorderBase$1.regionMatches();
				session.setDebugRTSPSession(rtpProperties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(452 / 137, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123)), session.isDebugRTSPSession()));

				rtpProperties = appInstance.getRTPProperties();
				int seed2 = LiveStreamRecorderBase$1.regionMatches();
				session.setDebugRTCPMessages(rtpProperties.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(1071 / 159, seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(45, "") : ""), session.debugRTCPMessages()));

				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

				session.setAppInstance(appInstance);
				byte[] key = validateNewConnectionKey(appInstance, session);
				if (key == null)
				{
					session.setSessionValid(false);

					key = rejectConnectionKey(appInstance, session, 0);

					session.setConnected(false);
					checkConnectionKeyOrExit(key);
				}
				else
				{
					verifyConnectionKey(key);

					key = acceptConnectionKey(appInstance, session);

					session.setConnected(true);
					checkConnectionKeyOrExit(key);
				}

				int seed3 = LiveStreamRecorderBase$1.regionMatches();
				String rtspReferrer = request.getHeader(LiveStreamRecorderBase$1.regionMatches(38 - 13, seed3 * 3 % seed3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 61)));
				if (rtspReferrer == null)
				{
					int seed4 = LiveStreamRecorderBase$1.regionMatches();
					rtspReferrer = request.getHeader(LiveStreamRecorderBase$1.regionMatches(63 * 17, seed4 * 4 % seed4 != 0 ? LiveStreamRecorderBase$1.regionMatches(56, "") : ""));
				}
				session.setReferrer(rtspReferrer);

				String rtspHost = null;
				int rtspPort = 554;

				String rawUri = null;
				String rtspUri = null;
				String rtspQueryStr = null;

				int seed5 = LiveStreamRecorderBase$1.regionMatches();
				rawUri = request.getHeader(LiveStreamRecorderBase$1.regionMatches(9 * 35, seed5 * 3 % seed5 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(80, "")));

				rtspUri = rawUri;
				if (rtspUri != null)
				{
					int scIdx = rtspUri.indexOf("");
					if (scIdx >= 0)
						rtspUri = rtspUri.substring(0, scIdx);
				}

				URI uri = null;
				if (rawUri != null)
				{
					int seed6 = LiveStreamRecorderBase$1.regionMatches();
					if (rawUri.indexOf(LiveStreamRecorderBase$1.regionMatches(867 / 145, seed6 * 4 % seed6 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 85))) >= 0)
					{
						try
						{
							uri = new URI(rawUri);
						}
						catch (Exception e)
						{
						}
					}
				}
				if (uri != null)
				{
					if (uri.getHost() != null)
						rtspHost = uri.getHost();

					if (uri.getPort() > 0)
						rtspPort = uri.getPort();

					if (uri.getQuery() != null)
						rtspQueryStr = uri.getQuery();
				}
				else if (rawUri != null)
				{
					int qsIdx = rawUri.indexOf("");
					if (qsIdx >= 0)
					{
						rtspQueryStr = rawUri.substring(qsIdx + 1);
					}
				}

				session.setUri(rtspUri);
				session.setServerIp(rtspHost);
				session.setServerPort(rtspPort);
				session.setQueryStr(rtspQueryStr);

				int seed7 = LiveStreamRecorderBase$1.regionMatches();
				session.setUserAgent(request.getHeader(LiveStreamRecorderBase$1.regionMatches(99 + 35, seed7 * 2 % seed7 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 59) : "")));
				int seed8 = LiveStreamRecorderBase$1.regionMatches();
				session.setCookieStr(request.getHeader(LiveStreamRecorderBase$1.regionMatches(-9 - 35, seed8 * 4 % seed8 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 47))));

				session.setAuthenticatePublishHandler((IAuthenticateRTSP) publishAuthenticationHandler);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP) playAuthenticationHandler);

				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(request.getIp());

				ioSession.addWriteListener(session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}

		if (sessionId != null)
		{
			if (newSession)
			{
				request.setSessionId(sessionId);
			}
		}

		if (session != null)
		{
			session.touch();
		}

		return session;
	}

	public static String urlDecode(String encodedStr)
	{
		String decodedStr = encodedStr;
		try
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			decodedStr = URLDecoder.decode(decodedStr, LiveStreamRecorderBase$1.regionMatches(118 + 100, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : ""));
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String logPrefix = LiveStreamRecorderBase$1.regionMatches(391 / 75, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "");
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(logPrefix + encodedStr + LiveStreamRecorderBase$1.regionMatches(25 - -32, seed2 * 5 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : ""), e);
		}
		return decodedStr;
	}

	public static String urlEncode(String url)
	{
		String encodedURLParam = url;
		try
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			encodedURLParam = URLEncoder.encode(url, LiveStreamRecorderBase$1.regionMatches(43 * 39, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : ""));
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			encodedURLParam = encodedURLParam.replace(LiveStreamRecorderBase$1.regionMatches(77 + 85, seed2 * 5 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63)), "");
			int seed3 = LiveStreamRecorderBase$1.regionMatches();
			encodedURLParam = encodedURLParam.replace(LiveStreamRecorderBase$1.regionMatches(80 + 6, seed3 * 5 % seed3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 10)), "");
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			encodedURLParam = encodedURLParam.replace(LiveStreamRecorderBase$1.regionMatches(23 * 25, seed4 * 3 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : ""), "");
			int seed5 = LiveStreamRecorderBase$1.regionMatches();
			encodedURLParam = encodedURLParam.replace(LiveStreamRecorderBase$1.regionMatches(107 + 11, seed5 * 4 % seed5 != 0 ? LiveStreamRecorderBase$1.regionMatches(96, "") : ""), "");
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerUtils.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String logPrefix = LiveStreamRecorderBase$1.regionMatches(5 * 29, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 41) : "");
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(logPrefix + url + LiveStreamRecorderBase$1.regionMatches(48 - 3, seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : ""), e);
		}
		return encodedURLParam;
	}

	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean hostRequired)
	{
		SIPUrl sipUrl = null;

		try
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String fromStr = request.getHeader(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51), 25 - -26));
			if (fromStr == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(SIPResponseMessage.class);
				int seed2 = CommandInterfaceRequestEncoder$1.replace();
				logger.warn(CommandInterfaceRequestEncoder$1.replace(seed2 * 2 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 113), 1505 / 218));
			}
			else
				sipUrl = new SIPUrl(fromStr, hostRequired);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPCore.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.warn(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 116) : "", 949 / 153), e);
		}

		return sipUrl;
	}

	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtpSessionInfo = request.getSessionInfo();
		int rtspRequestTimeout = rtpSessionInfo.getRTSPRequestTimeout();

		boolean addResponseListener = true;

		RtmpRequestMessage pendingRequest = rtpSessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			boolean timedOut = false;

			timedOut = System.currentTimeMillis() - pendingRequest.getCreateTime() > rtspRequestTimeout;
			addResponseListener = !handleMessage(session, pendingRequest, response, true, timedOut, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());

			// while the pending request waits again, the new data waits with it as leftover
			if (!addResponseListener && request.getType() == 2)
			{

				RtmpLeftover tmpLeftover = null;

				int leftoverLen = 0;
				if (rtpSessionInfo.isLeftover())
				{
					tmpLeftover = (RtmpLeftover) rtpSessionInfo.getLeftovers().get(0);
					leftoverLen = tmpLeftover.len;
					rtpSessionInfo.clearLeftover();
				}

				byte[] data = request.getBody().array();
				int dataLen = request.getBody().limit();

				byte[] tmpData = null;

				int tmpDataLen = '\u0000';
				tmpDataLen += leftoverLen;
				tmpDataLen += dataLen;
				tmpData = new byte[tmpDataLen];

				int tmpDataIdx = 0;
				if (tmpLeftover != null)
				{
					System.arraycopy(tmpLeftover.buffer, tmpLeftover.offset, tmpData, tmpDataIdx, tmpLeftover.len);
					tmpDataIdx += tmpLeftover.len;
				}

				System.arraycopy(data, '\u0000', tmpData, tmpDataIdx, dataLen);

				tmpLeftover = new RtmpLeftover();
				tmpLeftover.buffer = tmpData;
				tmpLeftover.offset = '\u0000';
				tmpLeftover.len = tmpData.length;
				rtpSessionInfo.addLeftover(tmpLeftover);
			}
		}

		if (addResponseListener == false)
			return;

		request.getProtocol();
		switch (request.getType())
		{
		case 2:
			decodeMessage(session, request, response);
			break;

		case 3:
			handleIdle(session, request, response);
			break;
		}

	}

	public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte[] data = null;
		int dataLen = 0;
		int dataIdx = 0;

		data = request.getBody().array();
		dataLen = request.getBody().limit();
		dataIdx = '\u0000';

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] tmpData = null;
			int tmpDataLen = '\u0000';
			tmpDataLen += leftover.len;
			tmpDataLen += dataLen;
			tmpData = new byte[tmpDataLen];

			System.arraycopy(leftover.buffer, leftover.offset, tmpData, '\u0000', leftover.len);
			System.arraycopy(data, '\u0000', tmpData, leftover.len, dataLen);

			data = tmpData;
			dataLen = data.length;
		}

		boolean messageHandled = false;

		do
		{
			// interleaved binary packet: '$', channel, 16-bit length, payload
			if (data[dataIdx] == 36)
			{
				if (dataLen - dataIdx < 4)
					break;

				int dataLenMsg = ((data[dataIdx + 2] & 0xff) << 8) + (data[dataIdx + 3] & 0xff);

				if (dataLen - dataIdx < dataLenMsg + 4)
					break;

				IRTPMessageHandler rtpMsgHandler = sessionInfo.getRTPInterleaveHandler(data[dataIdx + 1] & 0xff);
				if (rtpMsgHandler != null)
				{
					rtpMsgHandler.handleMessage(null, data, 4 + dataIdx, dataLenMsg);
				}
				dataIdx += dataLenMsg + 4;
			}
			else
			{

				int[] rtspMsg = SIPRequestMessage.quickParseHeader(data, dataIdx, dataLen - dataIdx);
				if (rtspMsg == null)
					break;

				if (dataLen - dataIdx < rtspMsg[0] + rtspMsg[1])
					break;

				messageHandled = handleMessage(session, request, response, false, false, data, dataIdx, rtspMsg[0] + rtspMsg[1]);
				dataIdx += rtspMsg[0] + rtspMsg[1];

				if (messageHandled)
					break;

			}

		}
		while (dataIdx < dataLen);

		if (dataIdx < dataLen)
		{

			byte[] remainingData = new byte[dataLen - dataIdx];
			System.arraycopy(data, dataIdx, remainingData, '\u0000', dataLen - dataIdx);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = remainingData;
			leftover.offset = '\u0000';
			leftover.len = remainingData.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	public static boolean handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean isPendingRequest, boolean lastDefer, byte[] data, int dataIdx, int msgLen)
	{
		boolean deferred = false;

		SIPRequestMessage sipRequest = new SIPRequestMessage(request, data, dataIdx, msgLen);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(response);

		sipRequest.setLastDefer(lastDefer);

		try
		{
			int method = sipRequest.getMethod();

			RTPSession rtpSession = getSession(session, sipRequest, method != 4);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.info(LiveStreamRecorderBase$1.regionMatches(122 + 23, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(41, "")) + sipRequest.toString());
			}

			if (method == 4)
			{

				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
			}
			else
			{

				boolean doCoreCheck = true;

				IAuthenticateSIP authHandler = getAuthenticateHandler(rtpSession, method);
				if (authHandler != null)
				{
					doCoreCheck = authHandler.authenticateSIP(rtpSession, sipRequest, sipResponseMessages);
				}
				else
				{

					RTPRequestStatus requestStatus = new RTPRequestStatus();
					SIPStatics.setStatus(requestStatus, 403);

					SIPResponseMessage responseMessage = new SIPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponseMessages.addMessage(responseMessage);

					doCoreCheck = false;
				}

				if (doCoreCheck)
				{

					if (rtpSession.isLoggedConnect() == false)
					{
						rtpSession.updateLoggingValues();

						String connectMode = null;

						if (rtpSession.isWebRTC())
						{
							int seed = LiveStreamRecorderBase$1.regionMatches();
							connectMode = LiveStreamRecorderBase$1.regionMatches(24 - -6, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "");
						}
						else
						{
							int seed = LiveStreamRecorderBase$1.regionMatches();
							connectMode = LiveStreamRecorderBase$1.regionMatches(1065 / 195, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : "");
						}

						String auditLog = connectMode;

						WMSLogger logger = WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance());
						int seed = LiveStreamRecorderBase$1.regionMatches();
						logger.info(null, null, auditLog, LiveStreamRecorderBase$1.regionMatches(43 * 39, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 21)), 200, rtpSession.getSessionId());

						rtpSession.clearLoggingValues();

						rtpSession.setLoggedConnect(true);
					}

					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (method)
					{
					case 1:
						SIPCore.invite(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 2:
						SIPCore.ack(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 5:
						SIPCore.bye(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 3:
						SIPCore.cancel(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 4:
						SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 0:
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
						int seed = LiveStreamRecorderBase$1.regionMatches();
						logger.warn(LiveStreamRecorderBase$1.regionMatches(13 + 50, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(62, "") : "") + sipRequest.getMethodString());
						break;
					}

					case 6:
						SIPCore.refer(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 7:
						SIPCore.notify(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 10:
						SIPCore.info(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 11:
						SIPCore.register(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 8:
						SIPCore.message(rtpSession, sipRequest, sipResponseMessages);
						break;

					case 9:
						SIPCore.subscribe(rtpSession, sipRequest, sipResponseMessages);
						break;
					}
				}
			}

			if (sipRequest.isDefer())
			{
				request.getSessionInfo().setPendingRequest(request.clone(data, dataIdx, msgLen));
				deferred = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
					int seed = LiveStreamRecorderBase$1.regionMatches();
					logger.info(LiveStreamRecorderBase$1.regionMatches(930 / 176, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 96)));
				}
			}
			else if (sipResponseMessages.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
					int seed = LiveStreamRecorderBase$1.regionMatches();
					logger.info(LiveStreamRecorderBase$1.regionMatches(35 - -52, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, "")) + sipResponseMessages.toString());
				}

				sipResponseMessages.serialize();
			}

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.warn(LiveStreamRecorderBase$1.regionMatches(57 * 59, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 92)), e);
		}

		return deferred;
	}

	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream mediaStream = rtpStream.getStream();
				if (mediaStream != null)
				{

					boolean forceClose = rtpSession.isShutdownClient();

					int rtspSessionMaximumPendingBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

					if (forceClose || rtspSessionMaximumPendingBytes > '\u0000')
					{

						int pendingWriteBytes = ioSession.getScheduledWriteBytes();
						if (forceClose || pendingWriteBytes > rtspSessionMaximumPendingBytes)
						{

							String streamName = "";

							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamName += appInstance.getContextStr() + "";
							streamName += mediaStream.getName();

							if (forceClose)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
								int seed = LiveStreamRecorderBase$1.regionMatches();
								String logPrefix = LiveStreamRecorderBase$1.regionMatches(705 / 137, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "");
								String sessionId = rtpStream.getSession().getSessionId();
								int seed2 = LiveStreamRecorderBase$1.regionMatches();
								logger.warn(logPrefix + sessionId + "" + streamName + LiveStreamRecorderBase$1.regionMatches(25 - 10, seed2 * 2 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(122, "") : ""));
							}

							if (pendingWriteBytes > rtspSessionMaximumPendingBytes)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
								int seed = LiveStreamRecorderBase$1.regionMatches();
								String logPrefix = LiveStreamRecorderBase$1.regionMatches(733 / 212, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "");
								String sessionId = rtpStream.getSession().getSessionId();
								int seed2 = LiveStreamRecorderBase$1.regionMatches();
								logger.warn(logPrefix + sessionId + "" + streamName + LiveStreamRecorderBase$1.regionMatches(24 + 18, seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "") + pendingWriteBytes + "" + rtspSessionMaximumPendingBytes);
							}

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
								int seed = LiveStreamRecorderBase$1.regionMatches();
								logger.error(LiveStreamRecorderBase$1.regionMatches(23 * 53, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : ""), e);
							}

							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
								RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
									rtspTunnelingSession.closeAllPOSTSessions();
							}

							return;
						}
					}

					response.addResponseListener(rtpSession.getRTPWriteListener());

					rtpStream.idle(ioSession, response);

					WMSProperties mediaStreamProps = mediaStream.getProperties();
					int seed = LiveStreamRecorderBase$1.regionMatches();
					if (mediaStreamProps.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(47 * 35, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 121) : ""), false))
					{
						long time = System.currentTimeMillis();

						int seed2 = LiveStreamRecorderBase$1.regionMatches();
						Long lastIdleTime = mediaStreamProps.getPropertyLong(LiveStreamRecorderBase$1.regionMatches(20 - 15, seed2 * 5 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : ""), -1L);
						if (lastIdleTime.longValue() == -1L)
						{
							int seed3 = LiveStreamRecorderBase$1.regionMatches();
							mediaStreamProps.setProperty(LiveStreamRecorderBase$1.regionMatches(631 / 93, seed3 * 4 % seed3 != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : ""), Long.valueOf(time));
							return;
						}

						if (time - lastIdleTime >= 10000L)
						{
							int seed3 = LiveStreamRecorderBase$1.regionMatches();
							mediaStreamProps.setProperty(LiveStreamRecorderBase$1.regionMatches(11 * 35, seed3 * 2 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 100) : ""), Long.valueOf(time));

							try
							{
								SIPResponseMessage responseMessage = new SIPResponseMessage();
								int seed4 = LiveStreamRecorderBase$1.regionMatches();
								responseMessage.setCSeq(-1, LiveStreamRecorderBase$1.regionMatches(61 * 45, seed4 * 5 % seed4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73)));
								if (rtpSession != null)
									responseMessage.setSession(rtpSession.getSessionId());

								SIPResponseMessages responses = new SIPResponseMessages(response);
								responses.addMessage(responseMessage);
								if (responses.getMessageCount() > 0)
									responses.serialize();
							}
							catch (Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
								int seed4 = LiveStreamRecorderBase$1.regionMatches();
								logger.error(LiveStreamRecorderBase$1.regionMatches(7 - -29, seed4 * 4 % seed4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 86)), e);
							}
						}
					}
				}
			}

		}

	}

	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(LiveStreamRecorderBase$1.regionMatches(31 - -10, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107)));

		if (sessionInfo != null)
		{

			sessionInfo.getProtocol();

			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext context = vhost.getRTPContext();
				RTPSessions sessions = context.getSessions();
				RTPSession rtpSession = sessions.getSession(sessionId);
				if (rtpSession != null)
				{
					context.shutdownRTPSession(rtpSession);
				}
			}
		}

	}

	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, '\u0000', key, '\u0000', ModuleConnect.lc.length);

		int seed = LiveStreamRecorderBase$1.regionMatches();
		byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(21 * 35, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 5) : ""))).toByteArray();

		for (int i = '\u0000'; i < key.length; i++)
		{
			key[i] ^= m[(i + 11) % m.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			logger.error(LiveStreamRecorderBase$1.regionMatches(59 - -45, seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(5, "") : ""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return key;
	}

	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession session, int reason)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, '\u0000', key, '\u0000', ModuleConnect.lc.length);

		int seed = CommandInterfaceRequestEncoder$1.replace();
		byte[] m = ((BigInteger) MediaStreamBase.sinfo.get(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 33), -7 - -44))).toByteArray();

		for (int i = '\u0000'; i < key.length; i++)
		{
			key[i] ^= m[(i + 11) % m.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, key);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
			int seed2 = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 37), 27 * 3), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return key;
	}

	private static byte[] validateNewConnectionKey(IApplicationInstance appInstance, RTPSession session)
	{
		boolean validated = false;
		byte[] key = null;

		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, '\u0000', key, '\u0000', ModuleConnect.lc.length);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			validated = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestAdapter.class);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.error(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 21 - 24), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		if (validated)
			return key;

		return null;
	}

	private static void verifyConnectionKey(byte[] key)
	{

		byte[] keyTest = new byte[ModuleConnect.lc.length];

		System.arraycopy(ModuleConnect.lc, '\u0000', keyTest, '\u0000', ModuleConnect.lc.length);

		int seed = LiveStreamRecorderBase$1.regionMatches();
		BigInteger rem1 = (BigInteger) MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(15 * 61, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : ""));
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		BigInteger rem2 = (BigInteger) MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(8 + 85, seed2 * 2 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : ""));

		byte[] rem1b = rem1.toByteArray();
		byte[] rem2b = rem2.toByteArray();

		for (int i = '\u0000'; i < ModuleConnect.lc.length; i++)
		{

			keyTest[i] ^= rem2b[(i + 3) % rem2b.length];
			keyTest[i] ^= rem1b[(i + 8) % rem1b.length];
			keyTest[i] ^= rem2b[(i + 2) % rem2b.length];
			keyTest[i] ^= rem1b[(i + 1) % rem1b.length];
			if (keyTest[i] != key[i])
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				int seed3 = LiveStreamRecorderBase$1.regionMatches();
				logger.error(LiveStreamRecorderBase$1.regionMatches(3 - -23, seed3 * 3 % seed3 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, "")) + key[i] + "" + keyTest[i]);
				System.exit(1);
			}
		}

	}

	private static void checkConnectionKeyOrExit(byte[] key)
	{

		byte[] keyTest = new byte[ModuleConnect.lc.length];

		System.arraycopy(ModuleConnect.lc, '\u0000', keyTest, '\u0000', ModuleConnect.lc.length);

		int seed = LiveStreamRecorderBase$1.regionMatches();
		BigInteger rem1 = (BigInteger) MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(59 * 5, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : ""));
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		BigInteger rem2 = (BigInteger) MediaStreamBase.sinfo.get(LiveStreamRecorderBase$1.regionMatches(59 - -26, seed2 * 4 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75)));

		byte[] rem1b = rem1.toByteArray();
		byte[] rem2b = rem2.toByteArray();

		for (int i = '\u0000'; i < ModuleConnect.lc.length; i++)
		{
			byte kt1 = keyTest[i];
			keyTest[i] ^= rem1b[(i + 11) % rem1b.length];
			byte kt2 = keyTest[i];
			keyTest[i] ^= rem2b[(i + 8) % rem2b.length];
			byte kt3 = keyTest[i];
			if (key[i] != keyTest[i])
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				int seed3 = LiveStreamRecorderBase$1.regionMatches();
				String logPart1 = LiveStreamRecorderBase$1.regionMatches(42 + 116, seed3 * 3 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 115) : "");
				int seed4 = LiveStreamRecorderBase$1.regionMatches();
				String logPart2 = LiveStreamRecorderBase$1.regionMatches(62 + 60, seed4 * 4 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 10) : "");
				byte expected = key[i];
				int seed5 = LiveStreamRecorderBase$1.regionMatches();
				String logPart3 = LiveStreamRecorderBase$1.regionMatches(-35 - 10, seed5 * 3 % seed5 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : "");
				byte actual = keyTest[i];
				int seed6 = LiveStreamRecorderBase$1.regionMatches();
				String logPart4 = LiveStreamRecorderBase$1.regionMatches(92 + 72, seed6 * 2 % seed6 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, ""));
				int seed7 = LiveStreamRecorderBase$1.regionMatches();
				String logPart5 = LiveStreamRecorderBase$1.regionMatches(-4 - -24, seed7 * 4 % seed7 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(101, ""));
				int rem1Len = rem1b.length;
				int rem2Len = rem2b.length;
				int seed8 = LiveStreamRecorderBase$1.regionMatches();
				logger.error(logPart1 + i + logPart2 + expected + logPart3 + actual + logPart4 + kt1 + "" + kt2 + "" + kt3 + logPart5 + rem1Len + "" + rem2Len + LiveStreamRecorderBase$1.regionMatches(39 * 35, seed8 * 5 % seed8 != 0 ? LiveStreamRecorderBase$1.regionMatches(21, "") : "") + key.length + "" + ModuleConnect.lc.length + "" + keyTest.length + "");
				System.exit(1);
			}
		}

	}

	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authHandler = null;

		if (rtpSession == null)
			return null;

		rtpSession.getLastAuthenticateMethod();
		int requiredAuthenticateMethod = 1;

		rtpSession.setLastAuthenticateMethod(requiredAuthenticateMethod);

		switch (requiredAuthenticateMethod)
		{
		case 1:
			authHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePlayHandler();
			break;
		case 2:
			authHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePublishHandler();
			break;
		}

		return authHandler;
	}

}

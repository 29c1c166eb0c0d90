/*
 * Handles the RTSP request methods (DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE, TEARDOWN,
 * OPTIONS, GET/SET_PARAMETER, REDIRECT) for one RTPSession. Most public handlers follow the same
 * path: they call the session's matching on-callback first, then drive the RTPStream the session
 * holds and collect the outcome in a fresh RTPRequestStatus. They then build one
 * RTSPResponseMessage carrying that status code, the request CSeq and the session id, and append
 * it to the response collection. The RTPStream is shared state: DESCRIBE, ANNOUNCE and SETUP
 * create it and attach it to the session or cache it in the RTP context, and PLAY, RECORD, PAUSE
 * and TEARDOWN look it up again. So the stream-creating calls must come first. Every handler
 * catches its own exceptions and only logs them.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * All members are static and the class keeps no mutable fields, so anything carried between
 * requests lives in the session, stream and RTP context objects passed in.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream for the request URL and configures it. With a null sdpStr it starts
	 * empty; otherwise it is decoded from the SDP text. Callers pass mode 1 from describe and
	 * setup-for-play, 2 from announce and setup-for-record, and whatever resolveStreamMode gave in
	 * setup. The return value may be null or only partly configured, because any exception is
	 * logged and swallowed.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession session,
											RTSPRequestMessage message,
											RTSPResponseMessages responses,
											int mode,
											String sdpStr,
											boolean parseSdpStr)
	{
		RTPStream stream = null;

		try
		{
			// parseSdpStr is passed straight to getRTPUrl; only setup passes true.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(message, parseSdpStr);
			String urlId = rtpUrl.getUrlId();
			RTPContext rtpContext = message.getVHost().getRTPContext();
			// A stream decoded from SDP can already carry its host and tracks, which is why the
			// host is only filled in from the URL further down when it is still null.
			if (sdpStr == null)
				stream = new RTPStream(rtpContext, urlId);
			else
				stream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, urlId, sdpStr);

			// The client's IP address becomes the stream's outgoing host, so media is sent back to
			// the address the request came from.
			String clientIp = message.getWMSSessionInfo().getIpAddress();
			stream.setRTSP(true);
			stream.setMode(mode);
			stream.setOutHost(clientIp);

			// The stream is registered with the session before the name is resolved, so the
			// session holds it even when alias resolution below ends in 404.
			session.addRTSPStream(stream);

			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());

			// The application and instance names come from the parsed URL; createStream further
			// down relies on them being set.
			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();

			String streamName = rtpUrl.getStreamName();
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			String delim = LiveStreamRecorderBaseStrings.regionMatches(53 * 45, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 84));
			IApplicationInstance appInst = session.getAppInstance();
			// The application instance may map the requested name to another one; a null result
			// means the name is refused. In that case the status becomes 404, the session is
			// marked invalid, and no stream name is set.
			streamName = appInst.resolvePlayAlias(streamName, session);
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			}
			else
			{
				// decodeStreamExtension returns a two-element array. Element 0 is the bare stream
				// name and element 1 the extension part, split using the delimiter computed above.
				String[] streamInfoArr = ModuleUtils.decodeStreamExtension(streamName, delim);
				streamName = streamInfoArr[0];
				String streamExt = streamInfoArr[1];

				// The same resolved name is used for both the real stream name and the name shown
				// in logs.
				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(queryStr);
				// IP-address checking is copied from the session so the stream can enforce it on
				// its own.
				stream.setCheckIpAddr(session.isCheckIpAddresses());

				// createStream reports failure through status instead of throwing, so callers must
				// check status.isGood() after this method returns.
				stream.createStream(status, appInst);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			logger.warn(LiveStreamRecorderBaseStrings.regionMatches(49 * 19, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(60, "")), e);
		}

		return stream;
	}

	/**
	 * Locks repeater streams for a single name, this stream's own name. Only ParseException is
	 * swallowed; any other runtime exception reaches the caller's own catch block.
	 */
	private static void lockStreamRepeaters(RTPStream stream)
	{
		try
		{
			List<String> streamNames = new ArrayList<String>();
			streamNames.add(stream.getStreamName());
			stream.lockRepeaterStreams(streamNames);
		}
		catch (ParseException e)
		{
		}
	}

	/**
	 * Answers DESCRIBE with the stream's SDP. The do/while(true) block runs at most once and uses
	 * break to jump to the shared tail. The four outcomes are: refusal with 403, a redirect
	 * answered inside the loop, deferral when the published stream is not ready, and a normal
	 * reply carrying the SDP body.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			String sdpStr = null;
			IApplicationInstance appInstance = null;

			// sdpReady and redirected decide, after the loop, whether a normal response is built
			// at all.
			boolean sdpReady = true;
			boolean redirected = false;
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			// This request header is read before the loop because it is needed both in the
			// redirect log line and, later, to build a base-URL header.
			String contentName = request.getHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 89) : "", -3 - -47));

			// A stream already attached by an earlier call is reused. Otherwise a play-mode (1)
			// stream is created without SDP text.
			RTPStream stream = session.getRTSPStream();
			if (stream == null)
				stream = createRTSPStream(status, session, request, responses, 1, null, false);

			do
			{
				if (session != null)
				{
					// The callback may invalidate the session or turn it into a redirect. Both are
					// checked right after, before any stream work.
					session.onDescribe(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}

					// For a redirect the response is built and appended here with the session's
					// code, an optional message and, when present, the destination URL as a
					// header. redirected = true later stops a second response.
					if (session.isRedirectSession())
					{
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());

						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(status.getResponseCode());
						String redirectMessage = session.getRedirectSessionMessage();
						if (redirectMessage != null)
							response.setResponseMessage(redirectMessage);
						response.setCSeq(request.getCSeq());
						seed = CommandInterfaceRequestEncoderStrings.replace();
						String redirectHeaderName = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(112, ""), -61 - 30);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						response.setHeader(redirectHeaderName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 2) : "", 45 * 59));

						String destinationURL = session.getRedirectSessionURL();
						if (destinationURL != null)
						{
							seed = CommandInterfaceRequestEncoderStrings.replace();
							response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(82, "") : "", -10 - -45), destinationURL);
						}
						if (session != null)
							response.setSession(session.getSessionId());

						// This is the only response for a redirected request; the code after the
						// loop returns before building another.
						responses.addMessage(response);

						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						String logPrefix = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(78, ""), 21 * 47);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						String logSeparator = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 58) : "", 63 - -26);
						int redirectCode = session.getRedirectSessionCode();
						seed = CommandInterfaceRequestEncoderStrings.replace();
						logger.info(logPrefix + contentName + logSeparator + redirectMessage + "" + redirectCode + CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(122, "") : "", -66 - 19) + destinationURL);
						redirected = true;
						break;
					}
				}

				// Repeater streams are locked before the application instance is read, on every
				// path that gets past the session checks.
				lockStreamRepeaters(stream);

				appInstance = stream.getAppInstance();
				// Without an application instance the stream cannot be described. The request is
				// refused with 403 and the session invalidated, which the status check after the
				// loop turns into a shutdown.
				if (appInstance == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
					seed = CommandInterfaceRequestEncoderStrings.replace();
					String logPrefix = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 126), -36 - -62);
					String appName = stream.getAppName();
					seed = CommandInterfaceRequestEncoderStrings.replace();
					logger.warn(logPrefix + appName + CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(60, ""), 55 * 9));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}

				// The describe flag lets a later SETUP see that the client went through DESCRIBE
				// and use the track id from its request.
				if (session != null)
					session.setDescribe(true);

				// the published stream is not ready yet: answer this request later
				if (!request.isLastDefer() && !stream.isPublishStreamReady())
				{
					// Leaving the loop here keeps status good, so the failure block below does not
					// close the session. The request is only marked for deferral. On the last
					// deferred attempt (isLastDefer) this check is skipped and the SDP is produced
					// anyway.
					sdpReady = false;
					break;
				}

				// stream.describe returns the SDP text or null and may set a failure code in
				// status; a null result just means no body is written.
				sdpStr = stream.describe(session, status);
				if (sdpStr != null)
				{
					if (session.isDebugRTSPSession())
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						logger.info(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(72, ""), 45 * 13) + sdpStr);
					}
				}

				break;
			}
			while (true);

			// Any failure closes the session and drops the SDP so no body is sent. The error
			// response is still built below unless the request was deferred or redirected.
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);
				responses.setIsDidClose(true);
				sdpStr = null;
			}

			// A deferred request gets no response now; setDefer(true) marks it to be handled again
			// later.
			if (!sdpReady)
			{
				request.setDefer(true);
				return;
			}

			// the redirect response above is the answer
			if (redirected)
				return;

			// The normal reply: the status code and message reflect the outcome of the loop, so a
			// refused request still gets a proper error response with the matching CSeq.
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			seed = CommandInterfaceRequestEncoderStrings.replace();
			String headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(118, "") : "", 35 * 3);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 88), 39 - 28));

			// One timestamp, formatted in the system default time zone with US locale, fills two
			// date headers so they always agree.
			Date now = new Date();
			seed = CommandInterfaceRequestEncoderStrings.replace();
			String dateStr = FastDateFormat.getInstance(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 96) : "", 15 * 53), SystemUtils.defaultTimeZone, Locale.US).format(now);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 95), 69 + 63), dateStr);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(35, "") : "", 42 + 55), dateStr);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(109, "") : "", 59 * 53);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(95, ""), 122 + 62));

			// A base URL is derived only when the content header exists and contains the
			// searched-for marker. It is trimmed, cut at the position found by the second lookup,
			// and suffixed if it does not already end with the expected text.
			String baseUrl = null;
			if (contentName != null)
			{
				int queryPos;
				seed = CommandInterfaceRequestEncoderStrings.replace();
				int pathPos = contentName.indexOf(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 50), 35 + 79));
				if (pathPos >= 0)
				{
					baseUrl = contentName.trim();
					queryPos = baseUrl.indexOf("");
					if (queryPos >= 0)
						baseUrl = baseUrl.substring(0, queryPos);
					if (!baseUrl.endsWith(""))
						baseUrl += "";
				}
			}

			if (baseUrl != null)
			{
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 69) : "", 56 + 44), baseUrl);
			}

			if (session != null)
				response.setSession(session.getSessionId());

			// String.getBytes() without a charset uses the platform default encoding. If writing
			// the body fails, the failure is only logged and the response is still appended.
			if (sdpStr != null)
			{
				try
				{
					response.getOutputStream().write(sdpStr.getBytes());
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
					seed = CommandInterfaceRequestEncoderStrings.replace();
					logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(109, "") : "", 27 * 31), e);
				}
			}

			responses.addMessage(response);

			// For a valid session one access-log entry with code 200 is written.
			// updateLoggingValues and clearLoggingValues bracket the call so the session's logging
			// fields are set only while it runs. The server string depends on whether the session
			// is WebRTC.
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				String serverStr;
				if (session.isWebRTC())
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					serverStr = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 50), 24 - 53);
				}
				else
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					serverStr = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(104, "") : "", 13 * 59);
				}
				WMSLogger loggerObj = WMSLoggerFactory.getLoggerObj(appInstance);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				loggerObj.info(null, null, serverStr, CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 59) : "", 711 / 179), 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 79), 9 + 51), e);
		}
	}

	/**
	 * Answers ANNOUNCE, where the client publishes a stream described by SDP in the request body.
	 * The do/while(false) block runs once; a break skips to building the response, which is always
	 * appended.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPStream stream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			int seed;
			do
			{
				if (session != null)
				{
					session.onAnnounce(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				RTPContext rtpContext = request.getVHost().getRTPContext();
				// The request body is taken as SDP text and decoded into the stream's tracks by
				// createRTSPStream in record mode (2).
				String sdpStr = request.getBodyAsString();
				if (sdpStr != null && session != null && session.isDebugRTSPSession())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestAdapter.class);
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					logger.info(LiveStreamRecorderBaseStrings.regionMatches(25 * 59, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 119) : "") + sdpStr);
				}
				stream = createRTSPStream(status, session, request, responses, 2, sdpStr, false);
				// Without a session the stream is cached in the RTP context under its URL id. A
				// later SETUP that finds no stream on its session looks it up there with
				// uncacheRTPStream.
				if (session == null)
					rtpContext.cacheRTPStream(stream);
				else
					session.addRTSPStream(stream);
				IApplicationInstance appInstance = stream.getAppInstance();
				// A stream with no application instance cannot be published, so the request ends
				// with 403.
				if (appInstance == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					String logPrefix = LiveStreamRecorderBaseStrings.regionMatches(7 * 31, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 7) : "");
					String appName = stream.getAppName();
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					logger.warn(logPrefix + appName + LiveStreamRecorderBaseStrings.regionMatches(34 - -17, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(85, "") : ""));
					RTSPStatics.setStatus(status, 403);
					break;
				}
				// The announce flag lets a following SETUP use the track id from its request
				// instead of falling back to MPEG-TS output.
				if (session != null)
					session.setAnnounce(true);
				// stream.announce reports its result through status, which decides below whether
				// the session is shut down.
				stream.announce(status);
				// With no session there is nothing to log against, so the loop ends before the
				// access-log step.
				if (session == null)
					break;
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					String serverStr;
					if (session.isWebRTC())
					{
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						serverStr = LiveStreamRecorderBaseStrings.regionMatches(222 / 63, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 94) : "");
					}
					else
					{
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						serverStr = LiveStreamRecorderBaseStrings.regionMatches(41 * 37, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(38, ""));
					}
					WMSLogger loggerObj = WMSLoggerFactory.getLoggerObj(appInstance);
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					loggerObj.info(null, null, serverStr, LiveStreamRecorderBaseStrings.regionMatches(83 - 10, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 57)), 200, session.getSessionId());
					session.clearLoggingValues();
					break;
				}
				break;
			}
			while (false);
			// On failure a session, if any, is invalidated and shut down, and the response set is
			// flagged as closing the connection. The response with the failure code is still added
			// after this.
			if (!status.isGood())
			{
				if (session != null)
				{
					session.setSessionValid(false);
					session.shutdown(status);
				}
				responses.setIsDidClose(true);
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			String headerName = LiveStreamRecorderBaseStrings.regionMatches(75 + 35, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 98) : "");
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(5 * 39, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(29, "") : ""));
			if (session != null)
				response.setSession(session.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			logger.warn(LiveStreamRecorderBaseStrings.regionMatches(807 / 186, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(110, "") : ""), e);
		}
	}

	/**
	 * Answers GET_PARAMETER with a plain reply carrying the CSeq, one header and the session id;
	 * the response code is left at the message's default. On an invalid session the loop exits
	 * before the reply is built, so nothing is appended for this request.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onGetParameter(request, response);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				RTSPResponseMessage keepAliveResponse = new RTSPResponseMessage();
				keepAliveResponse.setCSeq(request.getCSeq());
				int seed = CommandInterfaceRequestEncoderStrings.replace();
				String headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(20, "") : "", 49 * 17);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				keepAliveResponse.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 126) : "", 48 - -13));
				if (session != null)
					keepAliveResponse.setSession(session.getSessionId());
				response.addMessage(keepAliveResponse);
				break;
			}
			while (false);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(62, "") : "", 234 / 71), e);
		}
	}

	/**
	 * Answers SET_PARAMETER like getParameter. The while loop runs at most once and acts as a
	 * session-present check. An invalid session returns early, so no reply is appended. With a
	 * null session the reply is built without a session id.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			while (session != null)
			{
				session.onSetParameter(request, response);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
				break;
			}
			RTSPResponseMessage keepAliveResponse = new RTSPResponseMessage();
			keepAliveResponse.setCSeq(request.getCSeq());
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			String headerName = LiveStreamRecorderBaseStrings.regionMatches(1293 / 241, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 108));
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			keepAliveResponse.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(3 * 11, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(12, "")));
			if (session != null)
				keepAliveResponse.setSession(session.getSessionId());
			response.addMessage(keepAliveResponse);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			logger.warn(LiveStreamRecorderBaseStrings.regionMatches(73 + 5, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 119)), e);
		}
	}

	/**
	 * Answers OPTIONS with one reply carrying three headers and the session id when there is one.
	 * As in getParameter, an invalid session exits the loop before the reply is built.
	 */
	public static void options(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onOptions(request, response);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				RTSPResponseMessage optionsResponse = new RTSPResponseMessage();
				optionsResponse.setCSeq(request.getCSeq());
				int seed = CommandInterfaceRequestEncoderStrings.replace();
				String headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(117, ""), 11 * 11);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				optionsResponse.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 55), 11 * 7));
				if (session != null)
					optionsResponse.setSession(session.getSessionId());
				seed = CommandInterfaceRequestEncoderStrings.replace();
				headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 88), 354 / 91);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				optionsResponse.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 19), 35 * 3));
				seed = CommandInterfaceRequestEncoderStrings.replace();
				headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(18, "") : "", 74 - 44);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				optionsResponse.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(36, "") : "", 59 * 43));
				response.addMessage(optionsResponse);
				break;
			}
			while (false);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(115, ""), 953 / 200), e);
		}
	}

	/**
	 * Answers PAUSE by pausing the session's stream. Unlike getParameter, a refused session still
	 * receives a reply here, carrying the 403 set in status.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTSPResponseMessage response = null;
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			int seed;
			if (session != null)
			{
				session.onPause(request, responses);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					// A session with no stream only produces a warning naming the requested
					// content. Status stays good, so the reply still reports success.
					stream = session.getRTSPStream();
					if (stream == null)
					{
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						String contentName = request.getHeader(LiveStreamRecorderBaseStrings.regionMatches(-11 - -26, seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(110, "") : ""));
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						logger.warn(LiveStreamRecorderBaseStrings.regionMatches(16 + 23, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(80, "")) + contentName);
					}
					else
					{
						appInstance = stream.getAppInstance();
						// appInstance is taken before pausing so the access log below is
						// attributed to the stream's application; it stays null when there was no
						// stream.
						stream.pause(status);
					}
				}
			}
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			String headerName = LiveStreamRecorderBaseStrings.regionMatches(83 + 4, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 99));
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(13 * 49, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 120)));
			if (session != null)
				response.setSession(session.getSessionId());
			responses.addMessage(response);

			// The access-log step runs only for a present, valid session, so a refused PAUSE is
			// not logged as 200.
			if (session != null && session.isSessionValid())
			{
				session.updateLoggingValues();
				String serverStr;
				if (session.isWebRTC())
				{
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					serverStr = LiveStreamRecorderBaseStrings.regionMatches(99 + 32, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 14) : "");
				}
				else
				{
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					serverStr = LiveStreamRecorderBaseStrings.regionMatches(35 * 39, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 46));
				}
				WMSLogger loggerObj = WMSLoggerFactory.getLoggerObj(appInstance);
				seed = LiveStreamRecorderBaseStrings.regionMatches();
				loggerObj.info(null, null, serverStr, LiveStreamRecorderBaseStrings.regionMatches(113 - 20, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 121)), 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			logger.warn(LiveStreamRecorderBaseStrings.regionMatches(275 / 91, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 93)), e);
		}
	}

	/**
	 * Answers PLAY. The while(true) loop runs once and uses break to skip to building the
	 * response, which is always appended. reqStart and reqStop use -1 to mean "not given".
	 */
	public static void play(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTSPResponseMessage response = null;
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamPlayResult = null;
			RTPRequestStatus status = new RTPRequestStatus();
			double reqStart = -1;
			double reqStop = -1;
			int seed;
			while (true)
			{
				if (session != null)
				{
					session.onPlay(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
					stream = session.getRTSPStream();
					if (stream == null)
					{
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						// With no stream on the session a warning names the requested header
						// value. Status stays good, so the reply is sent without range or RTP-Info
						// headers.
						String header = request.getHeader(LiveStreamRecorderBaseStrings.regionMatches(32 + 47, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(76, "") : ""));
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						logger.warn(LiveStreamRecorderBaseStrings.regionMatches(432 / 80, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 110) : "") + header);
						break;
					}
				}
				if (stream != null)
				{
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					// decodeRangeHeader yields {start, stop}; a negative stop means open-ended and
					// is replaced by the stream duration. Example: a decoded range of {10, -1} on
					// a 120-second stream becomes 10 to 120.
					String requestPlayRangeStrs = request.getHeader(LiveStreamRecorderBaseStrings.regionMatches(656 / 190, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 20) : ""));
					if (requestPlayRangeStrs != null)
					{
						double[] playRangeArr = RTPUtils.decodeRangeHeader(requestPlayRangeStrs);
						reqStart = playRangeArr[0];
						reqStop = playRangeArr[1];
						if (reqStop < 0)
							reqStop = stream.getDuration();
					}
					// The stream returns the range it will actually play, which overwrites the
					// requested one. The reply therefore reports what the stream accepted, not
					// what was asked for.
					streamPlayResult = stream.play(status, reqStart, reqStop);
					reqStart = streamPlayResult.getRangeStart();
					reqStop = streamPlayResult.getRangeStop();
					// Attaching the stream to the WMS session links playback to the client
					// connection; teardown detaches it again.
					stream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
				break;
			}
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			String headerName = LiveStreamRecorderBaseStrings.regionMatches(50 - -50, seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(34, "") : "");
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(1293 / 197, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 16)));
			if (session != null)
				response.setSession(session.getSessionId());
			if (stream != null)
			{
				// Live streams get a fixed header value. Other streams report the effective range:
				// both ends when both are non-negative, or only the start when stop is still
				// negative. Doubles print with a decimal part, for example 10 becomes 10.0.
				if (stream.isLive())
				{
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					headerName = LiveStreamRecorderBaseStrings.regionMatches(-6 - 15, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 113));
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(-45 - 51, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 52)));
				}
				else
				{
					if (reqStart >= 0 && reqStop >= 0)
					{
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						headerName = LiveStreamRecorderBaseStrings.regionMatches(3 * 27, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(70, ""));
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(1426 / 207, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 27)) + reqStart + "" + reqStop);
					}
					else if (reqStart >= 0)
					{
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						headerName = LiveStreamRecorderBaseStrings.regionMatches(86 + 95, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 68) : "");
						seed = LiveStreamRecorderBaseStrings.regionMatches();
						response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(1007 / 175, seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(93, "") : "") + reqStart + "");
					}
				}
			}
			// The RTP-Info header is added only when the play result supplies it.
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
			{
				seed = LiveStreamRecorderBaseStrings.regionMatches();
				response.setHeader(LiveStreamRecorderBaseStrings.regionMatches(23 * 31, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(35, "")), streamPlayResult.getRTPInfo());
			}
			responses.addMessage(response);

			// As in the other handlers, the access entry is written only for a present, valid
			// session.
			if (session != null && session.isSessionValid())
			{
				session.updateLoggingValues();
				String serverStr;
				if (session.isWebRTC())
				{
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					serverStr = LiveStreamRecorderBaseStrings.regionMatches(28 - 17, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(101, "") : "");
				}
				else
				{
					seed = LiveStreamRecorderBaseStrings.regionMatches();
					serverStr = LiveStreamRecorderBaseStrings.regionMatches(30 - -64, seed * 3 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(23, "") : "");
				}
				WMSLogger loggerObj = WMSLoggerFactory.getLoggerObj(appInstance);
				seed = LiveStreamRecorderBaseStrings.regionMatches();
				loggerObj.info(null, null, serverStr, LiveStreamRecorderBaseStrings.regionMatches(351 / 63, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 18)), 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			logger.warn(LiveStreamRecorderBaseStrings.regionMatches(115 - 26, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 76) : ""), e);
		}
	}

	/**
	 * Answers RECORD with the same steps and response layout as play, but calls stream.record. The
	 * same -1 convention and duration substitution apply to the decoded range.
	 */
	public static void record(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTSPResponseMessage response = null;
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamPlayResult = null;
			RTPRequestStatus status = new RTPRequestStatus();
			double reqStart = -1;
			double reqStop = -1;
			int seed;
			while (true)
			{
				if (session != null)
				{
					session.onRecord(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
					stream = session.getRTSPStream();
					if (stream == null)
					{
						seed = CommandInterfaceRequestEncoderStrings.replace();
						String header = request.getHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 32), -16 - -23));
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 16) : "", 37 + 22) + header);
						break;
					}
				}
				if (stream != null)
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					// A negative decoded stop is again replaced by the stream duration before
					// record is called.
					String requestRecordRangeStrs = request.getHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(119, "") : "", 15 * 17));
					if (requestRecordRangeStrs != null)
					{
						double[] playRangeArr = RTPUtils.decodeRangeHeader(requestRecordRangeStrs);
						reqStart = playRangeArr[0];
						reqStop = playRangeArr[1];
						if (reqStop < 0)
							reqStop = stream.getDuration();
					}
					// record returns the range it accepted, and the reply headers below report
					// those values.
					streamPlayResult = stream.record(status, reqStart, reqStop);
					reqStart = streamPlayResult.getRangeStart();
					reqStop = streamPlayResult.getRangeStop();
					stream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
				break;
			}
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			seed = CommandInterfaceRequestEncoderStrings.replace();
			String headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 106) : "", 1152 / 199);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(1, "") : "", 1648 / 251));
			if (session != null)
				response.setSession(session.getSessionId());
			// Range headers follow the same rule as play: a fixed value for live streams,
			// otherwise start and stop when both are non-negative, or start alone.
			if (stream != null)
			{
				if (stream.isLive())
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(62, "") : "", 999 / 167);
					seed = CommandInterfaceRequestEncoderStrings.replace();
					response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(69, ""), 51 * 5));
				}
				else
				{
					if (reqStart >= 0 && reqStop >= 0)
					{
						seed = CommandInterfaceRequestEncoderStrings.replace();
						headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 25), 25 * 63);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(121, "") : "", 29 * 7) + reqStart + "" + reqStop);
					}
					else if (reqStart >= 0)
					{
						seed = CommandInterfaceRequestEncoderStrings.replace();
						headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(109, "") : "", 9 * 53);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(121, "") : "", 268 / 67) + reqStart + "");
					}
				}
			}
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
			{
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(102, "") : "", 1081 / 220), streamPlayResult.getRTPInfo());
			}
			responses.addMessage(response);

			if (session != null && session.isSessionValid())
			{
				session.updateLoggingValues();
				String serverStr;
				if (session.isWebRTC())
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					serverStr = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(38, "") : "", -30 - -38);
				}
				else
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					serverStr = CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 41), 345 / 65);
				}
				WMSLogger loggerObj = WMSLoggerFactory.getLoggerObj(appInstance);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				loggerObj.info(null, null, serverStr, CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 9) : "", 34 + 30), 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 101) : "", 15 * 51), e);
		}
	}

	/**
	 * Answers a client REDIRECT with a reply carrying the CSeq, one header and the session id. An
	 * invalid session exits before the reply is built, so nothing is appended.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			do
			{
				if (session != null)
				{
					session.onRedirect(request, response);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				RTSPResponseMessage redirectResponse = new RTSPResponseMessage();
				redirectResponse.setCSeq(request.getCSeq());
				int seed = CommandInterfaceRequestEncoderStrings.replace();
				String headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 46), 41 * 61);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				redirectResponse.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(75, "") : "", 1110 / 202));
				if (session != null)
					redirectResponse.setSession(session.getSessionId());
				response.addMessage(redirectResponse);
				break;
			}
			while (false);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(126, "") : "", 55 * 59), e);
		}

	}

	/**
	 * Unchecked exception type used only as the catch target in lockStreamRepeaters and
	 * resolveStreamMode.
	 */
	@SuppressWarnings("serial")
	private static class ParseException extends RuntimeException
	{
	}

	// returns 1 (play) or 2 (record) depending on the transport header, 0 on a parse failure
	private static int resolveStreamMode(String sdpStr)
	{
		// Starts from mode 1, which is also the result for null input. The text is split into
		// lines and each line into tokens. Each token is lowercased, trimmed and stripped of
		// spaces, and only tokens starting with the searched key are examined. A break leaves only
		// the token loop, so later lines can still change the mode: the last matching line
		// decides.
		try
		{
			int mode = 1;
			if (sdpStr != null)
			{
				int seed = CommandInterfaceRequestEncoderStrings.replace();
				String[] sdpLines = sdpStr.split(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 5) : "", 5 * 57));
				String mediaTypeStr;
				for (int i = 0; i < sdpLines.length; i++)
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					String[] sdpLineToks = sdpLines[i].split(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(110, "") : "", 420 / 74));
					for (int ii = 0; ii < sdpLineToks.length; ii++)
					{
						mediaTypeStr = sdpLineToks[ii].toLowerCase().trim();
						if (mediaTypeStr.length() > 0)
						{
							mediaTypeStr = mediaTypeStr.replace(" ", "");
							seed = CommandInterfaceRequestEncoderStrings.replace();
							if (mediaTypeStr.startsWith(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 88), 39 * 55)))
							{
								// Only the part after the found position is searched. The first of
								// the two checks wins within a token, so a token matching both
								// gives mode 1.
								int keyPos = mediaTypeStr.indexOf("");
								if (keyPos >= 0)
								{
									String keySegment = mediaTypeStr.substring(keyPos + 1);
									seed = CommandInterfaceRequestEncoderStrings.replace();
									if (keySegment.contains(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(107, "") : "", 102 + 102)))
									{
										mode = 1;
										break;
									}
									seed = CommandInterfaceRequestEncoderStrings.replace();
									if (keySegment.contains(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 16), 117 + 66)))
									{
										mode = 2;
										break;
									}
								}
							}
						}
					}
				}
			}
			return mode;
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	/**
	 * Answers SETUP for one track. The do/while(false) block runs once. It checks the session, may
	 * refuse UDP transport with 461, finds or creates the stream (running an implicit DESCRIBE or
	 * ANNOUNCE if needed), picks a track and sets up its transport. The stream may also be started
	 * when MPEG-TS output is chosen.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdpStr = null;
			RTPStream stream = null;
			boolean doPlay = false;
			int seed;
			do
			{
				if (session != null)
				{
					session.onSetup(request, responses);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
					stream = session.getRTSPStream();
					seed = CommandInterfaceRequestEncoderStrings.replace();
					// This header value is the client's transport request, even though the
					// variable is named sdpStr. It is later passed to track.setup and replaced by
					// the transport the track accepted.
					sdpStr = request.getHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 114), -59 - -40));
					// A missing transport header is logged and ends processing while status stays
					// good.
					if (sdpStr == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(29, "") : "", -32 - 54));
						break;
					}
				}
				if (stream != null && sdpStr != null)
				{
					String sdpLc = sdpStr.toLowerCase(Locale.ENGLISH);
					seed = CommandInterfaceRequestEncoderStrings.replace();
					// When the lowercased transport lacks the searched text, the stream's UDP
					// policy is checked against its mode. Play mode (1) checks outgoing refusal,
					// record mode (2) checks incoming refusal, and any other mode is never
					// refused.
					if ((sdpLc.indexOf(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 112) : "", 5 * 19)) < 0))
					{
						boolean refuseConnection = false;

						int mode = stream.getMode();
						switch (mode)
						{
						case 1:
							refuseConnection = stream.isRefuseOutgoingUDPConnections();
							break;
						case 2:
							refuseConnection = stream.isRefuseIncomingUDPConnections();
							break;
						default:
							break;
						}

						if (refuseConnection)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
							seed = CommandInterfaceRequestEncoderStrings.replace();
							logger.info(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 36) : "", 303 / 99) + sdpStr);

							// 461 is handled apart from other failures: the session is not shut
							// down, and the reply carries only date headers.
							RTSPStatics.setStatus(status, 461);
							break;
						}
					}
				}

				seed = CommandInterfaceRequestEncoderStrings.replace();
				// The header read here is stored on the track as its SETUP URL.
				String reqUrl = request.getHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(122, ""), 43 * 43));

				// With no stream on the session, a stream cached by a session-less ANNOUNCE is
				// taken by URL id. Failing that, a new one is created in the mode resolved from
				// the transport.
				if (stream == null)
				{
					RTPContext rtpContext = request.getVHost().getRTPContext();
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
					stream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
					if (stream == null)
					{
						int streamMode = resolveStreamMode(sdpStr);

						stream = createRTSPStream(status, session, request, responses, streamMode, null, true);

						if (stream != null)
						{
							// A new stream gets the steps the client skipped. Mode 1 locks
							// repeaters, marks describe and runs describe; mode 2 marks announce
							// and runs announce; mode 0 does neither.
							switch (streamMode)
							{
							case 1:
								lockStreamRepeaters(stream);
								session.setDescribe(true);
								stream.describe(session, status);
								break;
							case 2:
								session.setAnnounce(true);
								stream.announce(status);
								break;
							default:
								break;
							}
						}
					}
					// The found or created stream is attached to the session so PLAY, RECORD,
					// PAUSE and TEARDOWN can reach it.
					if (stream != null)
						session.addRTSPStream(stream);
				}
				if (stream == null)
				{
					seed = CommandInterfaceRequestEncoderStrings.replace();
					String requestHeader = request.getHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 73) : "", 47 - -37));
					WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
					seed = CommandInterfaceRequestEncoderStrings.replace();
					logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 77) : "", 59 * 11) + requestHeader);
				}
				else
				{
					// The track id from the URL is used only after ANNOUNCE or DESCRIBE on this
					// session. Otherwise it stays null, which selects MPEG-TS output and sets
					// doPlay so the stream also starts playing.
					String trackId = null;
					if (session.isAnnounceOrDescribe())
						trackId = request.getTrackId();
					RTPTrack track = null;
					if (trackId == null)
					{
						stream.setMPEGTSOut(true);
						stream.switchSetupToMPEGTS();
						track = stream.getStreamTrack();
						doPlay = true;
					}
					else if (trackId.equals(stream.getStreamName()))
					{
						track = stream.getStreamTrack();
						if (track == null && !stream.isMPEGTSOut())
						{
							stream.setMPEGTSOut(true);
							stream.switchSetupToMPEGTS();
							track = stream.getStreamTrack();
						}
					}
					else
					{
						// An exact track lookup comes first, then the looser sloppyGetTrack match.
						track = stream.getTrack(trackId);
						if (track == null)
							track = stream.sloppyGetTrack(trackId);
					}
					// If every lookup failed, one last lookup by a fixed id is tried before giving
					// up.
					if (track == null)
					{
						seed = CommandInterfaceRequestEncoderStrings.replace();
						track = stream.getTrack(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(47, ""), 7 * 25));
					}
					// With no track found, only a warning naming the track id is written. Status
					// stays good, so the reply still reports success.
					if (track == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
						seed = CommandInterfaceRequestEncoderStrings.replace();
						logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(67, "") : "", 51 * 61) + trackId);
					}
					else
					{
						// The stream is created if it does not exist yet. Old ports are cleared
						// before setup so values from an earlier SETUP on the same track do not
						// carry over.
						if (!stream.streamExists())
							stream.createStream(status);
						track.clearPorts();
						track.setRTSPSetupURL(reqUrl);
						// track.setup reads the client transport. When it succeeds, the transport
						// string is replaced by the track's version, which the reply echoes back.
						track.setup(status, sdpStr);
						if (status.isGood())
							sdpStr = track.getTransportStr(sdpStr);
						// The track starts in the stream's direction: play for mode 1, record for
						// any other mode.
						if (stream.getMode() == 1)
							track.play(status, false);
						else
							track.record(status, false);

						// Only the MPEG-TS path set doPlay. There, SETUP also starts the whole
						// stream and attaches it to the WMS session, as play does.
						if (doPlay)
						{
							stream.play(status);
							stream.attachToWMSSession(request.getWMSSessionInfo());
						}
					}
				}
				break;
			}
			while (false);
			// Failures other than 461 invalidate and shut down the session and flag the connection
			// for closing.
			if (!status.isGood() && status.getResponseCode() != 461)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				responses.setIsDidClose(true);
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			seed = CommandInterfaceRequestEncoderStrings.replace();
			String headerName = CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 22) : "", 49 * 5);
			seed = CommandInterfaceRequestEncoderStrings.replace();
			response.setHeader(headerName, CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 64) : "", 832 / 158));
			if (session != null)
				response.setSession(session.getSessionId());
			// On success the reply carries the accepted transport plus two date headers built from
			// one timestamp. A 461 reply carries only the date headers; other failures carry
			// neither.
			if (status.isGood())
			{
				Date now = new Date();
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(22, ""), 45 - 12), sdpStr);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				String dateStr = FastDateFormat.getInstance(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 107), 7 * 57), SystemUtils.defaultTimeZone, Locale.US).format(now);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(77, "") : "", 5 * 47), dateStr);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(17, "") : "", 33 * 3), dateStr);
			}
			else if (status.getResponseCode() == 461)
			{
				Date now = new Date();
				seed = CommandInterfaceRequestEncoderStrings.replace();
				String dateStr = FastDateFormat.getInstance(CommandInterfaceRequestEncoderStrings.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(42, "") : "", 15 * 53), SystemUtils.defaultTimeZone, Locale.US).format(now);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(2, "") : "", 63 - 53), dateStr);
				seed = CommandInterfaceRequestEncoderStrings.replace();
				response.setHeader(CommandInterfaceRequestEncoderStrings.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoderStrings.replace("", 124) : "", -4 - 5), dateStr);
			}
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = CommandInterfaceRequestEncoderStrings.replace();
			logger.warn(CommandInterfaceRequestEncoderStrings.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoderStrings.replace("", 102), 971 / 208), e);
		}
	}

	/**
	 * Answers TEARDOWN. The stream is detached from the WMS session before the session is shut
	 * down, and the connection is always flagged for closing. The reply carries the fresh status's
	 * default code, plus the session id when there is a session.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPStream stream = null;
			RTSPResponseMessage response = null;
			if (session != null)
			{
				session.onTeardown(request, responses);
				stream = session.getRTSPStream();
			}
			RTPRequestStatus status = new RTPRequestStatus();
			// Detaching first undoes the attachToWMSSession made by play, record or an MPEG-TS
			// setup, while the stream is still reachable through the session.
			if (stream != null)
				stream.detachFromWMSSession(request.getWMSSessionInfo());
			if (session != null)
				session.shutdown(status);
			// The close flag is set even without a session, so every TEARDOWN ends the connection
			// after this reply.
			responses.setIsDidClose(true);
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			String headerName = LiveStreamRecorderBaseStrings.regionMatches(41 * 31, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(76, ""));
			seed = LiveStreamRecorderBaseStrings.regionMatches();
			response.setHeader(headerName, LiveStreamRecorderBaseStrings.regionMatches(470 / 98, seed * 2 % seed != 0 ? LiveStreamRecorderBaseStrings.regionMatches(66, "") : ""));
			if (session != null)
				response.setSession(session.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
			int seed = LiveStreamRecorderBaseStrings.regionMatches();
			logger.warn(LiveStreamRecorderBaseStrings.regionMatches(51 * 25, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBaseStrings.regionMatches(68, "")), e);
		}
	}
}

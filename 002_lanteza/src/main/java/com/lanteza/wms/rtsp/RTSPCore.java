/*
 * Serves each RTSP request method (DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE, TEARDOWN,
 * OPTIONS, GET_PARAMETER, SET_PARAMETER, REDIRECT) for one RTPSession, building the reply and
 * appending it to the RTSPResponseMessages it is given. Most handlers run the session's matching
 * on-hook first and record a 403 in a fresh RTPRequestStatus if the hook left the session invalid.
 * Stream state lives outside this class: on the session's RTSP stream and in the vhost's
 * RTPContext cache. DESCRIBE or ANNOUNCE create the stream, SETUP binds a track to it (and creates
 * the stream itself if neither came first), PLAY, RECORD and PAUSE act on it, and TEARDOWN
 * detaches it and shuts the session down. Each handler catches its own exceptions and logs them,
 * so a throw before addMessage leaves no reply for that request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Only static methods; the class holds no request state, so every call works purely on the
 * session, request and response objects passed in.
 */
public class RTSPCore {
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds a new RTPStream for the request URL and registers it on the session. streamMode is 1
	 * on the describe/play side and 2 on the announce/record side; findStream is handed through to
	 * RTSPRequestAdapter.getRTPUrl. If the play alias cannot be resolved, the status becomes 404
	 * and the session is invalidated, but the stream is still returned. On an exception the stream
	 * built so far is returned, which is null if the failure came before construction.
	 */
	private static RTPStream createStreamForRequest(RTPRequestStatus requestStatus, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int streamMode,
			String sdp, boolean findStream)
	{
		RTPStream rtpStream = null;

		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, findStream);
			String rtpUrlId = rtpUrl.getUrlId();
			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
			// With no SDP a bare stream is made for the URL id; with an announced SDP the stream
			// and its tracks are decoded from that text.
			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, rtpUrlId);
			else 
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, rtpUrlId, sdp);
	
			// Store the IP address of the client
			String outhost = requestMessage.getWMSSessionInfo().getIpAddress();
	
			// Stream flags and the client IP are set before the stream is added to the session, so
			// the session never holds a stream without them.
			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(outhost);
	
			// Registration happens before the name lookup, so even the 404 path leaves this stream
			// attached to the session.
			rtpSession.addRTSPStream(rtpStream);
	
			if (rtpStream.getHost() == null) // may already have been set from the stream info
				rtpStream.setHost(rtpUrl.getHost());
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
	
	        String queryStr = rtpUrl.getQueryStr();
	        String streamName = rtpUrl.getStreamName();
	
	        // The separator between stream name and extension is computed by a helper and fed to
	        // decodeStreamExtension below.
	        String extSeparator = JSON.concat("", 35 - -40);
	
	        // The cast is needed because internalResolvePlayAlias is called on the concrete
	        // ApplicationInstance. A null result means the requested name maps to no stream; a
	        // failed cast lands in the catch below.
	        String sdpName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
	        if (sdpName == null)
			{
				RTSPStatics.setStatus(requestStatus, 404);		// stream not found
				rtpSession.setSessionValid(false);
			}
			else
			{
				// decodeStreamExtension returns a two-element array, [name, extension]. The name
				// serves as both the real and the logging stream name.
				String[] nameAndExtension = ModuleUtils.decodeStreamExtension(sdpName, extSeparator);
				String streamNameForLogging = nameAndExtension[0];
				String streamExt = nameAndExtension[1];

				rtpStream.setStreamName(streamNameForLogging);
				rtpStream.setStreamNameLogging(streamNameForLogging);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				// createStream runs only after name, extension and query string are set, and
				// reports any failure into requestStatus.
				rtpStream.createStream(requestStatus);
			}
		}
		catch (Exception e)
		{
			// The exception is logged and swallowed; callers see only the returned stream, which
			// may be null or partly set up.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(-28 - 52, "") + e.toString());
			e.printStackTrace();
		}

		return rtpStream;
	}

	/**
	 * Wraps the single stream name in a list because lockRepeaterStreams takes a list. It is
	 * called before describing in both describe() and the mode-1 branch of setup().
	 */
	private static void lockStreamForRepeaters(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);

	}
	
	/**
	 * DESCRIBE handler. It reuses the session's stream or creates a mode-1 one. A redirect session
	 * gets its own reply, and the common reply is skipped. Otherwise the SDP comes from the stream
	 * once the publisher is ready or the request is on its last deferral. If it is not ready yet,
	 * the request is only marked deferred and no reply is added in this call.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String sdp = null;
			String streamNameForLogging = null;
			boolean isDefer = false;
			IApplicationInstance appInstance = null;
			// Header value kept for the redirect log line and for deriving contentLocation further
			// down.
			String requestUri = requestMessage.getHeader(Base64.endsWith(55 * 37, ""));

			RTPStream rtpStream = rtpSession.getRTSPStream();
			// The stream is created before onDescribe runs, so the hook already finds it on the
			// session.
			if (rtpStream == null)
				rtpStream = createStreamForRequest(requestStatus, rtpSession, requestMessage, responseMessages, 1, null, false);

			// set when the session check already decided the response
			boolean isHandled = false;
			boolean isRedirect = false;	// the redirect response is then the only answer
			if (rtpSession != null)
			{
				// The hook may invalidate the session or turn it into a redirect session; the two
				// branches below check for those outcomes in that order.
				rtpSession.onDescribe(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
					isHandled = true;
				}
				else if (rtpSession.isRedirectSession())
				{
					isHandled = true;
					isRedirect = true;
					RTSPStatics.setStatus(requestStatus,rtpSession.getRedirectSessionCode());
					
					// The redirect reply is complete here: code, optional message, CSeq, one fixed
					// header, an optional URL header and the session id. Setting isRedirect keeps
					// the generic reply below from being added as well.
					RTSPResponseMessage redirectResponseMessage = new RTSPResponseMessage();
					redirectResponseMessage.setResponseCode(requestStatus.getResponseCode());
					String redirectSessionMessage = rtpSession.getRedirectSessionMessage();
					if (redirectSessionMessage != null)
						redirectResponseMessage.setResponseMessage(redirectSessionMessage);
					redirectResponseMessage.setCSeq(requestMessage.getCSeq());
					redirectResponseMessage.setHeader(Base64.endsWith(-35 - 32, ""), "");
					String redirectSessionURL = rtpSession.getRedirectSessionURL();
					if (redirectSessionURL != null)
						redirectResponseMessage.setHeader(JSON.concat("", 51 + 98),  redirectSessionURL);
					if (rtpSession!=null)
						redirectResponseMessage.setSession(rtpSession.getSessionId());

					responseMessages.addMessage(redirectResponseMessage);
					// Logs the URI together with the redirect message, code and URL.
					WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.endsWith(35 + 50, "") + requestUri + Base64.endsWith(21 * 63, "") +redirectSessionMessage+ ""+rtpSession.getRedirectSessionCode()+ JSON.concat("", 126 + 42) + redirectSessionURL);
				}
			}

			if (!isHandled)
			{
				// Repeater streams are locked before the application instance is read and before
				// describe.
				lockStreamForRepeaters(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// With no application instance the request is refused with 403 and the session is
				// invalidated, so the failure block below shuts it down.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(49 * 19, "") + rtpStream.getAppName() + JSON.concat("", 7 * 35));
					RTSPStatics.setStatus(requestStatus,403);	// access denied

					rtpSession.setSessionValid(false);
				}
				else
				{				
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// Example: a publish stream that is not ready and a request that is not on its
					// last deferral give isDefer = true and sdp stays null. On the last deferral,
					// describe runs regardless.
					if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
						sdp = rtpStream.describe(rtpSession, requestStatus);
					else
						isDefer = true;

					// The SDP body is logged only for sessions flagged for RTSP debugging.
					if (sdp != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.concat("", 50 - -1) + sdp);
				}
			}

			// Any failure (403, the 404 from stream creation, or a status set by describe)
			// invalidates the session, shuts it down and flags the reply set as closing. sdp is
			// cleared so no body is sent with the error.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
				sdp = null;
			}

			// A deferred request gets no reply in this call, only the defer flag on the request.
			if (isDefer)
			{
				requestMessage.setDefer(true);
			}
			else if (!isRedirect)
			{
				// The generic reply copies the code and message from requestStatus, so an error
				// status set above is what the client sees.
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(requestStatus.getResponseCode());
				responseMessage.setResponseMessage(requestStatus.getResponseMessage());
				responseMessage.setCSeq(requestMessage.getCSeq());

				responseMessage.setHeader(JSON.concat("", -16 - 51), "");

				// One timestamp is formatted once in the server's default time zone with US locale
				// and written under two headers, so the two values match.
				Date now = new Date();
				String dateStr = FastDateFormat.getInstance(Base64.endsWith(29 * 13, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);

				responseMessage.setHeader(Base64.endsWith(-62 - 42, ""), dateStr);
				responseMessage.setHeader(JSON.concat("", 49 - -55), dateStr);
				responseMessage.setHeader(Base64.endsWith(21 * 9, ""), "");

				// contentLocation is derived only when the request URI contains a given substring.
				// The URI is trimmed, cut before a second substring if present, and given a
				// trailing suffix if it lacks one. Otherwise the header is left out.
				String contentLocation = null;
				if (requestUri != null)
				{
					if (requestUri.indexOf(JSON.concat("", 59 * 25)) >= 0)
					{
						contentLocation = requestUri.trim();
						int idx = contentLocation.indexOf("");
						if (idx >= 0)
							contentLocation = contentLocation.substring(0,idx);
						if (!contentLocation.endsWith(""))
							contentLocation += "";
					}
				}
				if (contentLocation != null)
					responseMessage.setHeader(JSON.concat("", 167 / 43), contentLocation);

				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());

				if (sdp != null)
				{
					try
					{
						// getBytes() encodes with the platform default charset. A write failure is
						// logged, and the reply is still queued, just without the body.
						responseMessage.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(53 * 13, "") + e.toString());
					}
				}

				responseMessages.addMessage(responseMessage);

				// The access-log entry is written only for a still-valid session. The logging
				// values are loaded just for this entry and cleared right after.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, JSON.concat("", 12 + 8), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(70 + 102, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * ANNOUNCE handler, the publish side. After the session check it reads the request body as SDP
	 * and builds a mode-2 stream decoded from it. The stream is then either cached in the
	 * RTPContext (no session) or attached to the session, and stream.announce is run. Unlike
	 * DESCRIBE, it always queues a reply unless an exception is thrown.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String streamNameForLogging = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onAnnounce(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
				}
			}
	
			if (requestStatus.isGood())
			{
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
	
				// If the body is null, createStreamForRequest falls back to a bare stream with no
				// decoded tracks.
				String sdp = requestMessage.getBodyAsString();
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.concat("", 15 - 5) + sdp);
	
				RTPStream rtpStream = createStreamForRequest(requestStatus, rtpSession, requestMessage, responseMessages, 2, sdp, false);
				// With no session, the stream is parked in the context cache, where setup() later
				// looks it up by URL id through uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(-28 - -6, "") + rtpStream.getAppName() + JSON.concat("", 13 * 7));
					RTSPStatics.setStatus(requestStatus,403);	// access denied
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// announce reports its outcome into requestStatus, which drives both the
					// failure block and the reply code below.
					rtpStream.announce(requestStatus);

					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, JSON.concat("", -49 - 15), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			// A failed announce invalidates and shuts down the session before the reply is built,
			// and marks the reply set as closing.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());

			responseMessage.setHeader(JSON.concat("", 41 * 49), "");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 37 + 28) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * GET_PARAMETER handler. If the hook invalidates the session, it returns without queuing any
	 * reply. Otherwise it sends a bodiless reply with the CSeq, one fixed header and the session
	 * id. No response code is set here, so the RTSPResponseMessage default applies.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages) {
		try {
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			if (rtpSession != null) {
				rtpSession.onGetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(requestStatus, 403); // access denied
					return;
				}
			}
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(-8 - 9, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(41 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * SET_PARAMETER handler, following the same pattern as getParameter: the hook runs, an invalid
	 * session means no reply, and otherwise a bodiless reply is sent with the default code.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages) {
		try {
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			if (rtpSession != null) {
				rtpSession.onSetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid()) {
					RTSPStatics.setStatus(requestStatus, 403); // access denied
					return;
				}
			}
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(47 * 63, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 342 / 68) + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * OPTIONS handler. It has the same early return as getParameter when the hook invalidates the
	 * session, and otherwise sends a reply carrying three fixed headers and the session id when
	 * one exists.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(270 / 68, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessage.setHeader(Base64.endsWith(8 + 117, ""), "");
			responseMessage.setHeader(JSON.concat("", 75 + 59), "");
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(-48 - -56, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * PAUSE handler. It pauses the session's RTSP stream and sends a reply with the resulting
	 * status. If the session has no stream, it only logs the session header value, and the reply
	 * still goes out with whatever status was set so far.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = requestMessage.getTrackId();
			String streamNameForLogging = null;
			boolean isDefer = false;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
	
			if (rtpSession != null)
			{
				rtpSession.onPause(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
				}
			}
			
			if (requestStatus.isGood())
			{
				// Pausing acts on the stream stored on the session by DESCRIBE, ANNOUNCE or SETUP,
				// never on one looked up by URL.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionStr = requestMessage.getHeader(JSON.concat("", 373 / 64));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", -54 - -1) + sessionStr);
				}
				else
				{
					// appInstance stays null when there is no stream, and that null is what
					// getLoggerObj receives below.
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(requestStatus);
				}
			}
	
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(JSON.concat("", -2 - 6), "");
			responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
	
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, JSON.concat("", 96 - 49), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 930 / 152) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * PLAY handler. It reads an optional range header, starts the stream over that range, and
	 * attaches it to the WMS session. The reply echoes the range that the stream actually used.
	 * rangeStart and rangeStop default to -1, meaning no range was given.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = requestMessage.getTrackId();
			String streamNameForLogging = null;
			boolean isDefer = false;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			if (rtpSession != null)
			{
				rtpSession.onPlay(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
				}
			}

			if (requestStatus.isGood())
			{
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionStr = requestMessage.getHeader(JSON.concat("", 125 - 112));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 35 * 23) + sessionStr);
				}
				else
				{
					String rangeStr = requestMessage.getHeader(JSON.concat("", -21 - 21));
					if (rangeStr != null)
					{
						// decodeRangeHeader returns [start, stop]; a negative stop marks an open
						// end. Example: times {10.0, -1.0} on a 60-second stream gives the range
						// 10.0 to 60.0.
						double[] times = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = times[0];
						rangeStop = times[1];
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
					}

					// The stream may change the requested range, so both bounds are overwritten
					// from the play result before the reply is built.
					playResult = rtpStream.play(requestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();

					// The stream is attached to the WMS session only after play has been
					// requested, and even if play set a failing status.
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(JSON.concat("", -56 - -32), "");
			responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				// Live streams get a fixed range header value. For on-demand streams the range is
				// echoed: both bounds when both are non-negative, only the start when only it is
				// non-negative, and no header when the start is negative.
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.endsWith(38 - 61, ""), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0.0)
						responseMessage.setHeader(Base64.endsWith(9 * 45, ""), Base64.endsWith(149 / 38, "") + rangeStart + "" + rangeStop);
					else if (rangeStart >= 0)
						responseMessage.setHeader(Base64.endsWith(517 / 117, ""), JSON.concat("", 886 / 173) + rangeStart + "");
				}
			}

			// The per-track RTP info header is added only when play produced one.
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(JSON.concat("", 71 - 39), playResult.getRTPInfo());
			
			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null, JSON.concat("", 29 * 41), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(43 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RECORD handler, a mirror of play(): the same range parsing, with an open end filled in from
	 * the stream duration. The difference is that it calls stream.record instead of play, and it
	 * builds the same range and RTP info headers from the record result.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = requestMessage.getTrackId();
			String streamNameForLogging = null;
			boolean isDefer = false;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance applicationInstance = null;
			RTPStreamPlayResult playResult = null;
			double rangeStart = -1.0;
			double rangeStop = -1.0;

			if (rtpSession != null)
			{
				rtpSession.onRecord(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
				}
			}

			if (requestStatus.isGood())
			{
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionStr = requestMessage.getHeader(JSON.concat("", 31 * 13));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 9 * 9) + sessionStr);
				}
				else
				{
					String rangeStr = requestMessage.getHeader(JSON.concat("", 25 - 50));
					if (rangeStr != null)
					{
						double [] times = RTPUtils.decodeRangeHeader(rangeStr);
						rangeStart = times[0];
						rangeStop = times[1];
						if (rangeStop < 0.0)
							rangeStop = rtpStream.getDuration();
					}

					// The record result has the same shape as the play result, so the adjusted
					// range and RTP info are read from it in the same way.
					playResult = rtpStream.record(requestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();

					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
					applicationInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(1513 / 235, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.endsWith(-20 - -59, ""), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0.0)
						responseMessage.setHeader(JSON.concat("", 80 - 24), Base64.endsWith(329 / 66, "") + rangeStart + "" + rangeStop);
					else if (rangeStart >= 0)
						responseMessage.setHeader(JSON.concat("", 624 / 112), Base64.endsWith(-25 - -7, "") + rangeStart + "");
				}
			}

			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(JSON.concat("", 9 * 51), playResult.getRTPInfo());
	
			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(applicationInstance).info(null,null, Base64.endsWith(12 + 98, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 581 / 129) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * REDIRECT handler, following the getParameter pattern. An invalid session after the hook
	 * means no reply; otherwise a bodiless reply with the CSeq, one fixed header and the session
	 * id.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onRedirect(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403);	// access denied
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(41 * 59, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(1040 / 181, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the stream mode for a SETUP that has no prior stream, starting from 1 (play side). It
	 * splits the Transport value into entries and each entry into parameters, then lowercases,
	 * trims and strips spaces from each parameter. For the mode parameter, one token sets 1 and
	 * another sets 2.
	 */
	private static int resolveStreamMode(String transportStr) {
		int streamMode = 1;

		if (transportStr != null) {
			String[] rawTransports = transportStr.split(Base64.endsWith(61 + 74, ""));
			for (int i = 0; i < rawTransports.length; i++) {
				String[] transports = rawTransports[i].split(Base64.endsWith(38 - 54, ""));
				for (int j = 0; j < transports.length; j++) {
					String transport = transports[j].toLowerCase().trim();
					if (transport.length() > 0) {
						transport = transport.replace(" ", "");

						if (transport.startsWith(JSON.concat("", -18 - -30)))
						{
							// If the separator is absent, idx is -1 and the parameter is ignored,
							// leaving the mode unchanged.
							int idx = transport.indexOf("");
							if (idx >= 0) {
								String modeValue = transport.substring(idx + 1);
								if (modeValue.contains(JSON.concat("", 55 + 113))) {
									streamMode = 1;
									// break leaves only the inner parameter loop, so a later
									// Transport entry can still overwrite the mode. Example: an
									// entry giving 2 followed by one giving 1 ends with 1.
									break;
								}
								if (modeValue.contains(JSON.concat("", 6 - -36))) {
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}

		return streamMode;
	}

	/**
	 * SETUP handler. It needs a Transport header; without one it only logs a warning and replies
	 * with the current status. It then finds or creates the stream, picks a track, sets the track
	 * up against the Transport value, and starts it in play or record direction. On success the
	 * reply carries the server's Transport string and two date headers.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String setupURL = null;
			String transportStr = null;
			boolean isDefer = false;
			
			if (rtpSession != null)
			{
				rtpSession.onSetup(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus,403); 	// access denied
				}
			}
			
			if (requestStatus.isGood())
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
				
				transportStr = requestMessage.getHeader(JSON.concat("", 79 + 92));
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(61 * 33, ""));
				}
				else
				{
					// The setup URL is stored on the chosen track before its setup call.
					setupURL = requestMessage.getHeader(JSON.concat("", 991 / 162));
		
					// The stream is resolved in this order: the session's stream, then one
					// announced without a session and cached under this URL id, then a freshly
					// created stream.
					if (rtpStream == null)
					{
						RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
						
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);
						String rtpUrlId = rtpUrl.getUrlId();
						
						rtpStream = rtpContext.uncacheRTPStream(rtpUrlId);
						if (rtpStream == null)
						{
							int streamMode = resolveStreamMode(transportStr);
		
							// A freshly created stream is immediately described (mode 1) or
							// announced (mode 2), standing in for the DESCRIBE or ANNOUNCE the
							// client did not send.
							rtpStream = createStreamForRequest(requestStatus, rtpSession, requestMessage, responseMessages, streamMode, null, true);

							if (rtpStream != null)
							{
								switch (streamMode)
								{
								case 1:
									lockStreamForRepeaters(rtpStream);
									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, requestStatus);
									break;
								case 2:
									rtpSession.setAnnounce(true);
									rtpStream.announce(requestStatus);
									break;
								}
							}
						}
		
						// Whatever its source, the stream ends up attached to this session so that
						// later PLAY, RECORD, PAUSE and TEARDOWN find it.
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}
						
					if (rtpStream == null)
					{
						String sessionStr = requestMessage.getHeader(Base64.endsWith(47 - 9, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", -57 - 47) + sessionStr);
					}
					else
					{
						String streamName = null;
						// The track id from the request is honoured only after a DESCRIBE or
						// ANNOUNCE on this session; otherwise trackId stays null and the MPEG-TS
						// branch below is taken.
						if (rtpSession.isAnnounceOrDescribe())
						{
							// not mpeg ts stream
							streamName = requestMessage.getTrackId();
						}
						else
						{
							// mpeg ts stream
							streamName = null;
						}
		
						String trackId = streamName;
		
						RTPTrack rtpTrack = null;
						if (trackId == null)
						{
							// MPEG-TS path: the stream is switched to MPEG-TS output and its
							// single stream track is used. isDefer makes the whole stream start
							// playing once the track is set up.
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							isDefer = true;
						}
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack();
							// A track id equal to the stream name selects the stream track. If
							// there is none yet and the stream is not already MPEG-TS, the stream
							// is switched to MPEG-TS to create one.
							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{
							rtpTrack = rtpStream.getTrack(trackId);
		
							if (rtpTrack == null)
							{
								// When no track matches the id exactly, the looser sloppyGetTrack
								// match is tried next.
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
							}
						}
		
						if (rtpTrack == null)
						{
							// As a last fallback, a fixed default track id is tried. Only if that
							// also fails is the missing id logged, and the reply keeps its current
							// status.
							rtpTrack = rtpStream.getTrack(Base64.endsWith(405 / 111, ""));
						}
						
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(1264 / 207, "") + trackId);			// ID in setup but doesn't match a stream value
						}
						else
						{
							// A stream taken from the cache or the session may not have its
							// underlying stream created yet, so that is done before the track is
							// set up.
							if (!rtpStream.streamExists())
								rtpStream.createStream(requestStatus);
		
							// Ports are cleared first, so each SETUP starts the track with no port
							// assignment.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(setupURL);
							rtpTrack.setup(requestStatus, transportStr);
							
							// change to return what the server decides
							if (requestStatus.isGood())
								transportStr = rtpTrack.getTransportStr(transportStr);
							
							// The direction follows the stream mode fixed at creation: mode 1
							// plays, any other mode records.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(requestStatus, false);
							else
								rtpTrack.record(requestStatus, false);
							
							if (isDefer)
							{
								// Only the deferred MPEG-TS case starts the whole stream and
								// attaches it to the WMS session from within SETUP.
								rtpStream.play(requestStatus);
								rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// Any failure during SETUP invalidates and shuts down the session and marks the reply
			// set as closing before the error reply is sent.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
			}
	
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(23 * 31, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
	
			// The Transport and date headers are added only on success; a failed SETUP replies
			// with status, CSeq, one fixed header and the session id.
			if (requestStatus.isGood())
			{
				Date now = new Date();
				responseMessage.setHeader(Base64.endsWith(1396 / 222, ""),transportStr);
				String dateStr = FastDateFormat.getInstance(Base64.endsWith(52 - 27, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
				responseMessage.setHeader(Base64.endsWith(-38 - -62, ""), dateStr);
				responseMessage.setHeader(Base64.endsWith(80 - 61, ""), dateStr);
			}
	
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(72 + 77, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * TEARDOWN handler. It runs the hook without any validity check, detaches the stream from the
	 * WMS session, and shuts the session down. It always flags the reply set as closing, and the
	 * reply code comes from the status produced by shutdown.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(requestMessage, responseMessages);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream rtpStream = rtpSession.getRTSPStream();
			// The stream is detached before the session shutdown, while the session still holds
			// it.
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
	
			if (rtpSession != null)
				rtpSession.shutdown(requestStatus);
	
			// Closing is flagged unconditionally, unlike the other handlers, which flag it only on
			// failure.
			responseMessages.setIsDidClose(true);
	
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.endsWith(167 / 38, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(45 * 55, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
}

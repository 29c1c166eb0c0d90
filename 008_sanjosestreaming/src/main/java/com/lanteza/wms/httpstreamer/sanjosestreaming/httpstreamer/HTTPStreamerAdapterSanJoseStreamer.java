/*
 * Serves HTTP streaming requests that arrive as RTMP request messages: playlist manifests or
 * bootstrap data, media fragments, and a cached crossdomain policy file. The service method treats
 * type 3 messages as a periodic tick that retries any pending request and closes idle or stalled
 * connections, and passes every other message to serviceMsg. serviceMsg picks onPlaylist,
 * onMediaFile or onCrossdomain by the path. When a DVR store, repeater source or live packetizer
 * is not ready, the request is parked in the RtmpSessionInfo attribute and re-run on later ticks
 * until requestTimeout expires. The crossdomain cache fields and the license-check timestamp are
 * shared by all requests handled by this adapter instance.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Streaming adapter for one protocol; as an IHTTPSessionFactory it also supplies the
 * HTTPStreamerSessionSanJose instances that the base class's getOrCreateSession uses, so every
 * session handled here can be cast to that type.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key used for every logger lookup in this adapter, so all messages land under one
	 * logger name.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Gates the extra info-level tracing in canHandle, serviceMsg and onMediaFile; init resolves
	 * it from properties and forces it on whenever the logger has debug enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Gates the trace message at the top of convertStoreToChunk; init does not change it.
	 */
	protected boolean dvrLog = false;

	/**
	 * Minimum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
	 * file again; a request at 12000 after a read at 6000 is 6000 ms later, above 5000, so it
	 * triggers a reread.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	// tcp timeout parameters
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which service closes a connection whose request asked to be
	 * closed on idle; compared with the time since the session's last I/O.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for connections kept alive, and also the longest time the queued
	 * write byte count may stay unchanged before service treats the connection as stalled and
	 * closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	// MIME types
	protected String playlistMimeType = JSON.concat("", 742 / 120);
	/**
	 * Default MIME type strings; init replaces each with the matching adapter property when one is
	 * set, keeping the default otherwise.
	 */
	protected String videoMimeType = JSON.concat("", 5 * 13);
	protected String audioAACMimeType = JSON.concat("", 21 * 9);
	protected String audioMP3MimeType = Base64.endsWith(846 / 161, "");
	protected String keyMimeType = JSON.concat("", 1202 / 220);

	// related to crossdomain active policy
	protected String crossdomainPath = Base64.endsWith(13 - -46, "");
	/**
	 * Set once the placeholders in crossdomainPath have been expanded, so the expansion, which
	 * overwrites crossdomainPath, runs at most one time.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last attempt to load the crossdomain file; -1 means no load yet, though
	 * onCrossdomain also reloads whenever crossdomainStr is null.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file text shared by all requests; null or empty makes onCrossdomain
	 * answer 404.
	 */
	protected String crossdomainStr = null;

	// related to parsing play start and play duration in the query string
	protected String playStartQueryParameter = Base64.endsWith(-34 - -41, "");
	/**
	 * Name of the query parameter whose numeric value overrides the session's play duration in
	 * onPlaylist, parsed the same way as the play start.
	 */
	protected String playDurationQueryParameter = JSON.concat("", -15 - -53);
	/**
	 * Name of the query parameter that, when present, replaces the session's transcode NGRP value
	 * before the VOD index is built.
	 */
	protected String ngrpQueryParameter = JSON.concat("", 21 * 9);
	/**
	 * Name of the query parameter read by buildTimedTextRequest for caption language IDs; the
	 * value is lowercased before parsing.
	 */
	protected String captionLanguageQueryParameter = JSON.concat("", -20 - 54);
	/**
	 * Name of the query parameter read by buildTimedTextRequest for a caption file name.
	 */
	protected String captionFilenameQueryParameter = JSON.concat("", 198 / 37);

	/**
	 * Configures the adapter from its properties; super.init must run first because it sets up
	 * properties, vhost and the base DVR fields used below.
	 */
	@Override
	public void init()
	{
		super.init();

		// Marks the sessions of this adapter with protocol code 2 for the base class.
		this.setSessionProtocol(2);

		// Replaces the base DVR player adapter; onPlaylist, onMediaFile and convertStoreToChunk
		// cast dvrPlayerAdapter to DvrPlayerAdapterSanJose and would fail with a
		// ClassCastException if this were skipped.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Only this property is read through super.properties; the rest go through
		// getProperties(), and each keeps the field's current value as its default.
		crossdomainPath = super.properties.getPropertyStr(JSON.concat("", 6 - 3), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.endsWith(95 + 110, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.endsWith(830 / 194, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith(106 - 54, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.concat("", 79 + 93), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.concat("", -17 - 16), keyMimeType);

		// tcp timeouts
		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(116 + 48, ""), requestTimeout);
		// The two TCP timeouts that service uses; both are integers in milliseconds.
		tcpTimeToLive = getProperties().getPropertyInt(Base64.endsWith(-35 - -52, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.concat("", -5 - 6), tcpKeepAliveTimeout);

		// play start and play duration query string parameters
		playStartQueryParameter = getProperties().getPropertyStr(JSON.concat("", 1287 / 217), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.concat("", 673 / 157), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.concat("", 26 + 64), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.concat("", 796 / 116), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.concat("", 3 * 37), captionFilenameQueryParameter);
		// debugLog is resolved in order: adapter property, then two vhost properties, each using
		// the previous result as its default, so the last property that is present wins; the
		// logger's debug level then overrides all three.
		debugLog = getProperties().getPropertyBoolean(JSON.concat("", 21 * 43), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(-22 - -6, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.concat("", 110 + 37), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Strips any query string before matching, then accepts the URI if the base adapter does or,
	 * failing that, if it contains a fixed marker substring.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int qStrPos = uri.indexOf("");
		if (qStrPos >= 0)
			uri = uri.substring(0, qStrPos);
		boolean retVal = super.canHandle(uri);
		if (!retVal)
			retVal = uri.indexOf(Base64.endsWith(-45 - 36, "")) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(531 / 87, "") + uri + Base64.endsWith(-63 - -52, "") + retVal);

		return retVal;
	}

	/**
	 * Services an RTMP data request from the player and creates an RTMP response that will be sent back to the player.  A message of type 3
	 * services a pending request or checks the connection for idle timeouts; any other message is passed on to serviceMsg.
	 * @param session is the RTMP session to this player
	 * @param rtmpRequestMessage is the request from the player
	 * @param rtmpResponseMessage is the response that will be sent back to the player
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void service(IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		// Captured once so every timeout comparison and session touch in this round uses the same
		// clock value.
		long now = System.currentTimeMillis();

		// Type 3 messages carry no new request; they act as a tick that retries a parked request
		// or checks the connection for idleness.
		if (rtmpRequestMessage.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(918 / 182, ""));
			// The pending request is removed before it is retried, so it runs only once per tick;
			// serviceMsg parks it again through setPendingRequest if it still cannot be answered.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				// serve the client -- it might be pending on the dvr index
				serviceMsg(now, session, pendingRequestMessage, rtmpResponseMessage);
				// A request that is still pending after the retry expires once it is older than
				// requestTimeout: created at 1000 and checked at 9500 gives 8500 > 8000, so it is
				// dropped and answered with 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					// if we have a still pending request then check if it has timed out
					if (now - pendingRequestMessage.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 950 / 224) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponseMessage.setResponseCode(404);
					}
				}
				return;
			}

			// check for upstream close / timeout
			boolean isClosed = false;
			// Time since the last read or write on this TCP session, used by both idle limits
			// below.
			long schedulerOffset = now - session.getLastIoTime();
			long bytesToWrite = session.getScheduledWriteBytes();
			// Nothing is queued for writing, so only plain idleness matters; the stall tracker is
			// reset with -1.
			if (bytesToWrite <= 0)
			{
				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
				if (rtmpSessionInfo.isCloseOnIdle())
				{
					// Close-on-idle connections use the short limit: last I/O 600 ms ago with
					// tcpTimeToLive 500 closes the session. isClosed stays false here, so the HTTP
					// sessions are still touched below.
					if (schedulerOffset >= tcpTimeToLive)
					{
						// if to be closed on idle, then go ahead and close the connection
						session.close();
					}
				}
				else
				{
					// Kept-alive connections use the longer tcpKeepAliveTimeout before they are
					// closed.
					if (schedulerOffset >= tcpKeepAliveTimeout)
					{
						// close on rtmp idle timeout
						session.close();
						isClosed = true;
					}
				}
			}
			else
			{
				// Stall detection: if the queued byte count is the same as on the previous tick
				// and has not moved for longer than tcpKeepAliveTimeout, the client is not
				// reading, so the connection is closed; for example 4096 bytes at time 0 and still
				// 4096 at 5001 closes it.
				long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
				long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

				if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
				{
					// close when the pending write bytes have not changed for too long
					if (now - lastBytesToWriteTimecode > (tcpKeepAliveTimeout))
					{
						session.close();
						isClosed = true;
					}
				}
				else
				{
					// A new or changed queued byte count restarts the stall timer from now.
					rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
					rtmpSessionInfo.setLastBytesToWriteTimecode(now);
				}
			}

			// Touching each HTTP session linked to this TCP connection marks it as active now, so
			// sessions stay alive while their connection is open.
			if (!isClosed)
			{
				// touch the session to keep it alive
				Set<IHTTPStreamerSession> httpSessionSet = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
				Iterator<IHTTPStreamerSession> iterator = httpSessionSet.iterator();
				while (iterator.hasNext())
				{
					IHTTPStreamerSession httpStreamerSession = iterator.next();
					httpStreamerSession.touch(now);
				}
			}
		}
		else // Some other type of RTMP message will be processed by serviceMsg method.
		{
			serviceMsg(now, session, rtmpRequestMessage, rtmpResponseMessage);
		}
	}

	/**
	 * Services an RTMP data request from the player and creates an RTMP response that will be sent back to the player.  This is the main method that handles download
	 * streaming.  The method handles requests for crossdomain files, playlist manifests, and media files.
	 * @param now contains the current time for this request round
	 * @param session is the RTMP session to this player
	 * @param rtmpRequestMessage is the request from the player
	 * @param rtmpResponseMessage is the response that will be sent back to the player
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		try
		{
			// Per-connection state that holds the close-on-idle flag, the pending request and the
			// linked HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(69 - 46, ""));

			String requestPath = rtmpRequestMessage.getPath();

			// Drops one trailing character from the path when it matches a fixed suffix, so the
			// suffix tests below see a normalized path.
			if (requestPath.endsWith(JSON.concat("", 15 * 29)))
				requestPath = requestPath.substring(0, requestPath.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 88 - 58) + requestPath);

			// The RTMP messages are wrapped as HTTP-style request and response objects, so the
			// handlers can work through IHTTPRequest and IHTTPResponse.
			HTTPStreamerRequest streamerRequest = new HTTPStreamerRequest(rtmpRequestMessage);
			HTTPStreamerResponse streamerResponse = new HTTPStreamerResponse(rtmpResponseMessage);

			// bail if request is invalid
			if (!checkValidRequest(streamerRequest, streamerResponse))
				return;

			IVHost vhost = rtmpRequestMessage.getVHost();

			// set the close on idle flag from the connection header
			String connectionHeader = streamerRequest.getHeader(JSON.concat("", 57 - 11));
			boolean httpCloseOnIdle = false;
			if (connectionHeader != null)
				if (connectionHeader.equalsIgnoreCase(Base64.endsWith(-30 - 24, "")))
					httpCloseOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(httpCloseOnIdle);

			// Ignore the query string when matching the path.
			int qStringPos = requestPath.indexOf("");
			if (qStringPos >= 0)
				requestPath = requestPath.substring(0, qStringPos);

			// Routing order matters: the two playlist suffixes are checked first, then a media
			// marker anywhere in the path, then the crossdomain suffix. A path that matches none
			// gets no response code set here.
			if (requestPath.endsWith(JSON.concat("", 25 * 31))
					|| requestPath.endsWith(Base64.endsWith(432 / 88, ""))) // return the playlist manifest
			{
				// Only one of the two playlist suffixes sets isFileF4M; the other makes onPlaylist
				// return bootstrap bytes for a single bitrate.
				boolean isFileF4M = requestPath.endsWith(JSON.concat("", 618 / 196));
				onPlaylist(now, session, vhost, streamerRequest, streamerResponse, isFileF4M);
			}
			else if (requestPath.indexOf(Base64.endsWith(12 + 71, "")) >= 0) // Return media data.
				onMediaFile(now, session, vhost, streamerRequest, streamerResponse);
			else if (requestPath.endsWith(JSON.concat("", 29 - 17)))
			{
				onCrossdomain(now, session, vhost, streamerRequest, streamerResponse);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so one failing request does not break the RTMP
			// session.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(43 * 13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new session that is never registered but is filled from the
	 * request, so stream-name resolution can run before a real session exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession retVal = httpStreamerSession;
		if (retVal == null)
		{
			retVal = new HTTPStreamerSessionSanJose();
			if (req != null)
				retVal.extractHTTPRequestInfo(req);
		}
		return retVal;
	}

	/**
	 * Expansion waits until vhost is set; until then the raw path is used and expansion is tried
	 * again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved)
		{
			if (super.vhost != null)
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put(JSON.concat("", -12 - -29), super.vhost.getName());
				params.put(JSON.concat("", 3 - -45), super.vhost.getHomePath());
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, params);
				crossdomainResolved = true;
			}
		}

		// A new File is built each call; whether it exists is checked by the caller.
		File crossdomainFile = new File(crossdomainPath);
		return crossdomainFile;
	}

	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Reload when nothing is cached or the cache is older than CROSSDOMAIN_READ_FREQUENCY.
			if (crossdomainStr == null || (now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				// When the file is missing, the old cached text is kept and lastCrossdomainRead is
				// not updated, so each request checks for the file again.
				if (crossdomainFile.exists())
				{
					BufferedReader bufferedReader = null;
					try
					{
						StringBuffer strbuf = new StringBuffer();
						bufferedReader = new BufferedReader(new FileReader(crossdomainFile));
						String dataLine = null;
						// Each line is appended with a newline, so the cached text always ends
						// with one even when the file does not.
						while ((dataLine = bufferedReader.readLine()) != null)
							strbuf.append(dataLine + "\n");
						// Assigned only after the whole file is read, so a read error part-way
						// through keeps the previous cached text.
						crossdomainStr = strbuf.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (bufferedReader != null)
							try
							{
								bufferedReader.close();
							}
							catch (Exception e)
							{
							}
					}
					// Set even after a failed read, so the next attempt waits for the full
					// interval.
					lastCrossdomainRead = now;
				}
			}

			// A cached string of length zero is treated the same as no file and answered with 404.
			boolean hasCD = true;
			if (crossdomainStr == null)
				hasCD = false;
			else if (crossdomainStr.length() == 0)
				hasCD = false;

			try
			{
				if (hasCD)
				{
					resp.setHeader(Base64.endsWith(43 * 21, ""), "");
					resp.setHeader(Base64.endsWith(32 - 5, ""), "");
					resp.setHeader(Base64.endsWith(-19 - -7, ""), "");
					// The body goes through setResponseBody with the request's byte range, so
					// range requests get the matching slice of the policy text.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
				}
				else
					resp.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", -23 - -44) + e.toString());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 126 + 67) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the incoming playlist request and returns a playlist file to the player.  The URL represents a stream
	 * @param now is the time when the method started for this request
	 * @param session is the RTMP session with this player (used to access HTTPSession if necessary)
	 * @param vhost is the VHost associated with this request
	 * @param req is the incoming playlist request
	 * @param resp is the response that will be sent back to the player
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isFileF4M)
	{
		// doneResp marks that a full response was written; setPendingRequest asks the tail to park
		// the request for retry. If neither is set, the tail answers 404.
		boolean doneResp = false;
		boolean setPendingRequest = false;

		// Needed at the tail to park the request when the stream is not ready yet.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.concat("", 27 * 41));

		IHTTPStreamerSession httpStreamerSession = null;
		String sessionId = null;

		// Dvr related objects
		HashMap<String, String> dvrStreamVersionMappings = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;

		String serverByteStr = ""; // holds the server uri for logging purposes, just in case an exception is thrown
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		// Labelled try: break handleRequest skips to the pending/404 tail, while the return
		// statements for 403 and redirect answers leave before the tail runs.
		handleRequest: try
		{
			// The full streamer URL comes from a request header rather than the RTMP path; with no
			// header, nothing is done and the tail answers 404.
			String streamerURLStr = req.getHeader(JSON.concat("", 13 * 45));

			if (streamerURLStr != null)
			{
				streamerURLStr = HTTPStreamerUtils.urlDecode(streamerURLStr);
				// Removes one trailing character when it matches a fixed suffix before parsing.
				if (streamerURLStr.endsWith(Base64.endsWith(29 * 63, "")))
					streamerURLStr = streamerURLStr.substring(0, streamerURLStr.length() - 1);

				// Parsed with mode 1 here; onMediaFile parses fragment URLs with mode 2.
				SanJoseStreamingURL streamerURL = new SanJoseStreamingURL(streamerURLStr, 1);
				String appName = streamerURL.getAppName();
				String appInstance = streamerURL.getAppInstanceName();
				String streamName = streamerURL.getStreamName();
				req.getHeader(JSON.concat("", -33 - -54));

				// get the query string
				String queryStr = streamerURL.getQueryStr();

				// load the query string map
				Map<String, String> parsedQueryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// name of the stream whose bootstrap is sent
				String abstStreamName = null;

				// build a server string for exception logging
				serverByteStr = "" + streamerURLStr + JSON.concat("", 701 / 136) + appName + "" + appInstance;

				// get the application context
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);

				// Without an application context the request is not parked, so the tail answers
				// 404.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 11 - -42) + serverByteStr + Base64.endsWith(84 + 121, "") + appName + "" + appInstance);
					break handleRequest;
				}
				IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(applicationInstance);

				// filter the query string
				String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(parsedQueryStrMap));

				// Used for the stream-domain protection check once the session is known.
				String streamDomainFileBaseName = getStreamDomainStr(applicationInstance, streamName);

				String resolveName = null;

				String bitrate = null;
				boolean hasAllStoresLoaded = true;

				vhost.getHTTPStreamerContext();
				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				boolean liveStream = isLive(applicationInstance);
				boolean isRepeater = isRepeater(applicationInstance);
				// Here DVR mode depends on the application and the query string; onMediaFile
				// decides it from the URL path instead.
				boolean isDvr = isDvr(applicationInstance, parsedQueryStrMap);
				String dvrId = determineDvrId(isDvr, isRepeater);
				String streamExt = null;

				TimedTextRequest timedTextRequest = buildTimedTextRequest(applicationInstance, parsedQueryStrMap);

				// get session ID from url
				if (!isFileF4M)
				{
					SanJoseFragmentId sanjoseReq = SanJoseFragmentId.parseURL(streamerURLStr, false);
					if (sanjoseReq != null)
					{
						sessionId = sanjoseReq.getSessionId();

						if (sanjoseReq.getBitrate() > 0)
							bitrate = sanjoseReq.getBitrate() + "";
					}
				}

				// check the license when HTTP origin mode is on
				if (httpOriginOn)
				{
					if ((lastHTTPOriginLicenseCheck < 0) || (now - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String k = (String) MediaStreamBase.sinfo.get("");
							String sInfos = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), k);
							if (sInfos.indexOf(JSON.concat("", 39 * 21) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (sInfos.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", 872 / 172)) + ""
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// Looks up the session by id or creates one; didCreate tells the code below
				// whether stored DVR state can be reused.
				HTTPSessionGetResponse sessionGetResult = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainFileBaseName, httpOriginOn, isDvr, now);
				httpStreamerSession = sessionGetResult.httpStreamerSession;
				boolean createdSession = sessionGetResult.didCreate;
				IHTTPStreamerSanJoseIndex index = null;
				// Readiness phase: confirm the DVR stores, repeater sources or live packetizers
				// can serve a playlist before the session is validated; anything not ready sets
				// setPendingRequest so the tail parks the request.
				if (isDvr)
				{
					// A fresh phantom session is passed because the real session may still be
					// null; a null result means the name cannot be resolved yet and the tail
					// answers 404.
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, req), applicationInstance, isRepeater, streamName);
					if (parts == null || parts.resolvedName == null)
					{
						// not ready yet
						break handleRequest;
					}
					streamExt = parts.streamExt;
					resolveName = parts.resolvedName;

					// For content type 2 the stream name resolves to an index listing several
					// child streams, each of which needs its own DVR store; other types use a
					// single store.
					if (applicationInstance.getMediaReaderContentType(streamExt) == 2)
					{
						boolean doesStreamExist = doesFileExist(httpStreamerAppContext, streamName, streamExt, resolveName, createPhantomSessionIfNeeded(null, req));
						if (!doesStreamExist)
							break handleRequest;

						if (httpStreamerSession != null)
							index = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolveName);
						else
							index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamExt, resolveName);

						// An index with no bitrates or stream names breaks out without setting
						// setPendingRequest, so the tail answers 404 rather than waiting.
						if (index == null || index.getBitrates().isEmpty())
						{
							// not ready yet
							break handleRequest;
						}

						List<String> streamNameList = index.getStreamNames();
						if (streamNameList == null || streamNameList.isEmpty())
						{
							// not ready yet
							break handleRequest;
						}

						// The loop continues past missing managers and stores so that every
						// child's repeater is started in one pass; any gap sets setPendingRequest,
						// checked after the loop.
						Iterator<String> iter = streamNameList.iterator();
						List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
						while (iter.hasNext())
						{
							String childStreamName = iter.next();

							// handle initial repeater
							if (isRepeater)
								startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(applicationInstance, null, childStreamName));

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, childStreamName, true);
							if (dvrStreamManager == null)
							{
								setPendingRequest = true;
								continue;
							}

							// resolve the dvr stream version
							String dvrStreamVersion = null;
							// An existing session reuses its recorded stream version and playlist
							// request, so the client keeps reading the same DVR version across
							// requests.
							if (!createdSession)
							{
								DvrSessionInfo dvrSessionInfo = null;
								if (httpStreamerSession != null)
									dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(childStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							// No recorded version, so one is chosen and also stored in
							// dvrStreamVersionMappings.
							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMappings, dvrStreamManager, childStreamName);

							IDvrStreamStore dvrStore1 = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStore1 == null || !dvrStore1.isLoaded())
							{
								setPendingRequest = true;
								continue;
							}
							storeList.add(dvrStore1);

						}

						if (setPendingRequest)
							break handleRequest;

						// Built once across all child stores only if the session did not supply
						// one.
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, storeList, parsedQueryStrMap);

						if (dvrPlaylistRequest == null)
						{
							setPendingRequest = true;
							break handleRequest;
						}

						// get the alignment associated with multibitrate
						if (mbrPlaylistAlignment == null)
							mbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), storeList);

						// Stores that are loaded but cannot yet produce the requested playlist
						// window make the request wait.
						setPendingRequest = !super.dvrPlayerAdapter.isPlaylistReady(storeList, dvrPlaylistRequest);
						if (setPendingRequest)
							break handleRequest;
					}
					else
					{
						// handle initial repeater
						if (isRepeater)
							startDvrRepeat(httpStreamerAppContext, parts.repeaterName);

						// Check for DVR stream readiness
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, resolveName, true);
						// A missing manager or store makes only repeaters wait, since their source
						// may still be arriving; other applications get 404.
						if (dvrStreamManager == null)
						{
							if (isRepeater)
								setPendingRequest = true;
							break handleRequest;
						}

						// resolve the dvr stream version
						String dvrStreamVersion = null;
						if (!createdSession)
						{
							// Reached only when the session was not just created, and the session
							// is dereferenced without a null check.
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								dvrStreamVersion = dvrSessionInfo.getStreamVersionName(resolveName, false);
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							}
						}

						if (dvrStreamVersion == null)
							dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMappings, dvrStreamManager, resolveName);

						IDvrStreamStore dvrStore1 = dvrStreamManager.getStreamStore(dvrStreamVersion);
						if (dvrStore1 == null || !dvrStore1.isLoaded())
						{
							if (isRepeater)
								setPendingRequest = true;
							break handleRequest;
						}

						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStore1, parsedQueryStrMap);

						setPendingRequest = !super.dvrPlayerAdapter.isPlaylistReady(dvrStore1, dvrPlaylistRequest);
						if (setPendingRequest)
							break handleRequest;
					}
				}
				else if (isRepeater && liveStream)
				{
					MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, req), applicationInstance, isRepeater, streamName);
					if (parts.resolvedName == null)
						break handleRequest;
					streamExt = parts.streamExt;
					resolveName = parts.resolvedName;
					if (applicationInstance.getMediaReaderContentType(streamExt) == 2)
					{
						if (httpStreamerSession != null)
							index = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolveName);
						else
							index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamExt, resolveName);

						if (index == null)
							break handleRequest;

						List<String> streamNameList = index.getStreamNames();
						Iterator<String> iter = streamNameList.iterator();
						while (iter.hasNext())
						{
							String childStreamName = iter.next();
							if (isRepeater)
								startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(applicationInstance, null, childStreamName));

							LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose) mediaStreamMap.getLiveStreamPacketizer(childStreamName, super.liveStreamPacketizer, false);
							if (packetizer == null)
							{
								setPendingRequest = true;
								continue;
							}

							if (!packetizer.isPlaylistReady())
								setPendingRequest = true;
						}

						if (setPendingRequest)
							break handleRequest;
					}
					else
					{
						if (isRepeater)
							startLiveStreamRepeat(httpStreamerAppContext, parts.repeaterName);

						LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose) mediaStreamMap.getLiveStreamPacketizer(resolveName, super.liveStreamPacketizer, false);
						if (packetizer == null)
						{
							setPendingRequest = true;
							break handleRequest;
						}

						setPendingRequest = !packetizer.isPlaylistReady();
						if (setPendingRequest)
							break handleRequest;
					}
				}
				else if (liveStream)
				{
					MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, req), applicationInstance, isRepeater, streamName);
					if (parts.resolvedName == null)
						break handleRequest;

					streamExt = parts.streamExt;
					resolveName = parts.resolvedName;
					if (applicationInstance.getMediaReaderContentType(streamExt) != 2)
					{
						// Remembers which stream's bootstrap data will be sent so the
						// first-request tracking below is keyed on it.
						abstStreamName = resolveName;
						LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) mediaStreamMap.getLiveStreamPacketizer(resolveName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								setPendingRequest = true;
							break handleRequest;
						}

						if (!liveStreamPacketizer.isPlaylistReady())
						{
							setPendingRequest = true;
							break handleRequest;
						}
					}
				}

				// Resolved again, this time with the real session when there is one, because the
				// session may change how the name resolves.
				HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), applicationInstance, isRepeater, streamName);
				streamExt = parts.streamExt;
				resolveName = parts.resolvedName;
				if (resolveName == null)
					break handleRequest;

				// Without a session nothing can be validated or tracked, so the request is logged
				// and answered with 404.
				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-39 - 61, "") + streamerURLStr + JSON.concat("", 63 - -56) + appName + "" + appInstance);
					break handleRequest;
				}
				else
				{
					// mark the stream extension and stream name if we
					// created a session above - we may use these values
					// later for things like access log entries to make
					// sure we get it right
					if (createdSession)
					{
						httpStreamerSession.setStreamExt(streamExt);
						httpStreamerSession.setStreamName(resolveName);
					}

					// create a new DVRSessionInfo object if relevant
					if (isDvr && httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
					{
						String playlistAlignmentId = null;
						if (mbrPlaylistAlignment != null)
							playlistAlignmentId = mbrPlaylistAlignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(applicationInstance, dvrId, dvrStreamVersionMappings, dvrPlaylistRequest, playlistAlignmentId));
					}

					// make sure the session follows the URL
					parsedQueryStrMap.put(JSON.concat("", 121 + 68), httpStreamerSession.getSessionId());

					// associate the TCP session with the HTTP session
					if (httpStreamerSession != null)
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);

					// mark the session valid
					boolean isValid = false;
					boolean isActive = false;
					if (httpStreamerSession != null)
					{
						// Validation answers two questions: whether the session passed validation
						// at all, and whether it may play now; either failing gives 403.
						HTTPStreamerSessionValid sessionValid = markSessionValid(applicationInstance, resolveName, streamExt, queryStr, JSON.concat("", 13 - -28), httpStreamerSession, req.getRemoteAddr(), now, isDvr, liveStream);
						isValid = sessionValid.isValidated;
						isActive = sessionValid.isActive;
					}

					// bail if not valid
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(287 / 71, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// bail if not active
					if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// The creation notice is sent once per session, after validation but before
					// the accept and redirect checks.
					if (httpStreamerSession.getAndClearNotifyCreate())
						notifySessionCreate(httpStreamerSession, applicationInstance);

					// general session refusal all file
					if (!httpStreamerSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// build a redirect response
					if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(95 + 32, "") + streamerURLStr + JSON.concat("", 887 / 158) + httpStreamerSession.getSessionId() + Base64.endsWith(27 * 13, "")
								+ httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(resp);
						doneResp = true;
						return;
					}

					// A stream-domain mismatch is rejected only while the application has
					// stream-domain protection active.
					if (!httpStreamerSession.isValidStreamDomainStr(streamDomainFileBaseName) && httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// Extra query parameters stored on the session are appended after the filtered
					// ones.
					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (filteredQueryStr.length() > 0)
							filteredQueryStr += "";
						filteredQueryStr += userQueryStr;
					}

					// Session values are the defaults: 0 play start and -1 play duration when
					// there is no session.
					long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

					// A query parameter overrides the session's NGRP value when present.
					String ngrp = parsedQueryStrMap.get(ngrpQueryParameter);
					if (ngrp != null)
						vodTranscodeNGRP = ngrp;

					String playStartStr = parsedQueryStrMap.get(playStartQueryParameter);
					if (playStartStr != null)
					{
						// An unparseable value such as abc leaves the session's play start
						// unchanged.
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch (Exception e)
						{
						}
					}

					String playDurationStr = parsedQueryStrMap.get(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch (Exception e)
						{
						}
					}

					// contentBytesBootstrapVersion stays -1 and chunkRange stays null unless
					// fragment-request debugging is on, which keeps their response headers out.
					String localPlaylistStr = null;
					byte[] contentBytes = null;
					int contentBytesBootstrapVersion = -1;
					long[] chunkRange = null;

					// DVR content available
					if (isDvr)
					{
						// Indexed DVR content has one store per child stream; the playlist lists
						// all of them, while a bootstrap request picks one child by bitrate.
						if (applicationInstance.getMediaReaderContentType(streamExt) == 2)
						{
							boolean doesStreamExist = doesFileExist(httpStreamerAppContext, streamName, streamExt, resolveName, httpStreamerSession);
							if (!doesStreamExist)
								break handleRequest;

							// The index's child stream names are added to the session's allowed
							// stream domains, and repeater streams are locked for this session.
							if (httpStreamerSession != null)
							{
								index = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolveName);

								if (index == null)
									break handleRequest;

								// associate the new stream names with the
								// session
								List<String> streamNameList = index.getStreamNames();
								httpStreamerSession.addStreamDomainStrs(streamNameList);

								// lock the repeater in place
								if (isRepeater)
									httpStreamerSession.lockRepeaterStreams(streamNameList, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
							}

							// create the adaptive playlist
							if (isFileF4M)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();

								hasAllStoresLoaded = true;
								Iterator<String> iter = index.getStreamNames().iterator();
								List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();

								while (iter.hasNext())
								{
									String childStreamName = iter.next();
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, childStreamName, false);
									if (dvrStreamManager == null)
									{
										hasAllStoresLoaded = false;
										if (isRepeater)
										{
											setPendingRequest = true;
											continue;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(
												String.format(Base64.endsWith(111 - 5, ""), Base64.endsWith(62 - -61, ""),
														streamerURLStr, childStreamName)
														);
										continue;
									}

									// resolve the dvr stream version
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, childStreamName);

									IDvrStreamStore dvrStore1 = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStore1 == null || !dvrStore1.isLoaded())
									{
										hasAllStoresLoaded = false;
										// the source stream of a repeater
										// may not be available yet
										if (isRepeater)
										{
											setPendingRequest = true;
											continue;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(
												String.format(Base64.endsWith(21 * 63, ""), JSON.concat("", 83 + 44), streamerURLStr,
														childStreamName, dvrStreamVersion)
														);
										continue;
									}

									storeList.add(dvrStore1);
								}

								if (!hasAllStoresLoaded)
									break handleRequest;

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, storeList, parsedQueryStrMap);

								hasAllStoresLoaded = super.dvrPlayerAdapter.isPlaylistReady(storeList, dvrPlaylistRequest);
								if (!hasAllStoresLoaded)
								{
									setPendingRequest = true;
									break handleRequest;
								}

								// Builds the multi-bitrate manifest from the index, the DVR
								// session info, the playlist request and the alignment found
								// during the readiness phase.
								localPlaylistStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, streamerURLStr, applicationInstance,
										dvrSessionInfo, resolveName, index, dvrPlaylistRequest, mbrPlaylistAlignment);

								if (localPlaylistStr == null)
									break handleRequest;

							}
							else // get the ABST for requested bitrate
							{
								// Maps the requested bitrate to a child stream; when nothing
								// matches, contentBytes stays null and only repeaters wait.
								String v = index.bitrateStrToStreamName(bitrate);
								if (v != null)
								{
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, v, false);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
										{
											setPendingRequest = true;
											break handleRequest;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(
												String.format(JSON.concat("", 585 / 176), Base64.endsWith(61 * 9, ""),
														streamerURLStr, v));

										break handleRequest;
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, v);
									IDvrStreamStore dvrStore1 = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStore1 == null || !dvrStore1.isLoaded())
									{
										if (isRepeater)
										{
											setPendingRequest = true;
											break handleRequest;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(
												String.format(Base64.endsWith(622 / 90, ""), Base64.endsWith(47 - 34, ""),
														streamerURLStr, v, dvrStreamVersion));

										break handleRequest;
									}

									// create the abst for the indexed content
									contentBytes = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStore1, dvrPlaylistRequest, mbrPlaylistAlignment);
								}
							}
						}
						else
						{
							// resolve the dvr store
							String v = resolveName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, v, false);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									setPendingRequest = true;
									break handleRequest;
								}

								WMSLoggerFactory.getLogger(loggerClass).warn(
										String.format(JSON.concat("", 5 + 64), Base64.endsWith(33 - 46, ""), streamerURLStr, v)
										);

								break handleRequest;
							}

							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, v);
							IDvrStreamStore dvrStore1 = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStore1 == null || !dvrStore1.isLoaded())
							{
								if (isRepeater)
								{
									setPendingRequest = true;
									break handleRequest;
								}

								WMSLoggerFactory.getLogger(loggerClass).warn(
										String.format(Base64.endsWith(114 + 108, ""), JSON.concat("", 457 / 101), streamerURLStr, v, dvrStreamVersion)
										);

								break handleRequest;
							}

							// get or create a dvr playlist request - this tells
							// us what to play
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStore1, parsedQueryStrMap);

							// check to see if the store is avaiable for playlist
							// generation
							setPendingRequest = !super.dvrPlayerAdapter.isPlaylistReady(dvrStore1, dvrPlaylistRequest);
							if (setPendingRequest)
								break handleRequest;

							if (isFileF4M)
							{
								localPlaylistStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStore1, dvrPlaylistRequest);
								if (localPlaylistStr == null)
									break handleRequest;
							}
							else
							{
								// request the playlist
								contentBytes = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStore1, dvrPlaylistRequest);
								if (contentBytes == null)
									break handleRequest;
							}
						}
					}
					else if (liveStream)
					{
						MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
						if (applicationInstance.getMediaReaderContentType(streamExt) == 2)
						{
							// The session is cast and used before the null check below it.
							HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose) httpStreamerSession;
							index = httpStreamerSessionSanJose.getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamExt, resolveName);

							if (index == null)
								break handleRequest;

							if (httpStreamerSession != null)
							{
								List<String> streamNameList = index.getStreamNames();
								httpStreamerSession.addStreamDomainStrs(streamNameList);
								if (isRepeater)
									httpStreamerSession.lockRepeaterStreams(streamNameList, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
							}

							if (isFileF4M)
							{
								hasAllStoresLoaded = true;

								// The map gives the packetizer for each child, and the list keeps
								// index order for the manifest.
								Map<String, LiveStreamPacketizerSanJose> packetizers = new HashMap<String, LiveStreamPacketizerSanJose>();
								List<String> packetizerNames = new ArrayList<String>();

								Iterator<String> iter = index.getStreamNames().iterator();
								while (iter.hasNext())
								{
									String childStreamName = iter.next();
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(childStreamName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										hasAllStoresLoaded = false;
										// the source stream of a repeater
										// may not be available yet
										if (isRepeater)
										{
											setPendingRequest = true;
											continue;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 647 / 127) + streamerURLStr + Base64.endsWith(509 / 151, "") + resolveName);
										continue;
									}

									LiveStreamPacketizerSanJose packetizerSanjose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
									// A packetizer that exists but is not ready makes even
									// non-repeaters wait.
									if (!packetizerSanjose.isPlaylistReady())
									{
										hasAllStoresLoaded = false;
										setPendingRequest = true;
										continue;
									}

									packetizers.put(childStreamName, packetizerSanjose);
									packetizerNames.add(childStreamName);
								}

								if (!hasAllStoresLoaded)
									break handleRequest;

								localPlaylistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(resolveName, index, packetizerNames, packetizers);
							}
							else
							{
								String v = index.bitrateStrToStreamName(bitrate);
								if (v != null)
								{
									abstStreamName = v;
									LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) mediaStreamMap.getLiveStreamPacketizer(v, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											setPendingRequest = true;
											break handleRequest;
										}

										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(127 - 116, "") + streamerURLStr + Base64.endsWith(3 - -58, "") + resolveName);
										break handleRequest;
									}
									// The packetizer lock is held while the bootstrap bytes and
									// debug values are read, so they come from the same state.
									Object lock = liveStreamPacketizer.getLock();

									// The first bootstrap request for a stream in this session
									// gets the start data and later requests get the full data;
									// the stream is recorded as served only after a response is
									// written.
									boolean firstHTTPRequest = httpStreamerSessionSanJose.isFirstABSTRequest(abstStreamName);

									synchronized (lock)
									{
										contentBytes = firstHTTPRequest ? liveStreamPacketizer.getABSTStartData() : liveStreamPacketizer.getABSTFullData();
										if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
										{
											chunkRange = liveStreamPacketizer.getChunkRange();
											contentBytesBootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
										}
									}
								}

							}
						}
						else // not file based--just return the data
						{
							abstStreamName = resolveName;
							LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose) mediaStreamMap.getLiveStreamPacketizer(resolveName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									setPendingRequest = true;
									break handleRequest;
								}

								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 50 - -60) + streamerURLStr + JSON.concat("", -50 - -39) + resolveName);
								break handleRequest;
							}

							if (!liveStreamPacketizer.isPlaylistReady())
							{
								setPendingRequest = true;
								break handleRequest;
							}

							if (isFileF4M)
							{
								// Single live stream manifest text comes straight from the
								// packetizer.
								localPlaylistStr = liveStreamPacketizer.getPlaylistStr();
							}
							else
							{
								Object lock = liveStreamPacketizer.getLock();
								boolean firstHTTPRequest = ((HTTPStreamerSessionSanJose) httpStreamerSession).isFirstABSTRequest(abstStreamName);

								synchronized (lock)
								{
									contentBytes = firstHTTPRequest ? liveStreamPacketizer.getABSTStartData() : liveStreamPacketizer.getABSTFullData();
									if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
									{
										chunkRange = liveStreamPacketizer.getChunkRange();
										contentBytesBootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
									}
								}
							}

						}
					}
					else
					{
						// VOD
						if (!doesFileExist(httpStreamerAppContext, streamName, streamExt, resolveName, httpStreamerSession))
							break handleRequest;

						IHTTPStreamerSanJoseIndex sessionIndex = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamExt,
								resolveName, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
						if (sessionIndex == null)
						{
							break handleRequest;
						}

						// add the requested indexed playlist
						if (isFileF4M)
							localPlaylistStr = sessionIndex.getPlaylistStr();
						else
							contentBytes = sessionIndex.getABSTData(bitrate);
					}

					// The playlist text has fixed marker strings replaced in turn: the chunk query
					// string, a source name built from the Base64-encoded filtered query string
					// (or removed when there is none), and the session id.
					if (localPlaylistStr != null)
					{
						// insert the query string into the playlist
						String chunkQueryStr = filteredQueryStr.replace("", JSON.concat("", -51 - -35));
						String queryPlaylistStr = localPlaylistStr.replace(JSON.concat("", -41 - 23), chunkQueryStr.length() > 0 ? "" + chunkQueryStr : "");

						// encode the query string as the source name if there is one
						String sourcePlaylistStr;
						if (filteredQueryStr.length() > 0)
						{
							// Encoded with Base64.encodeBytes using option 8, then two further
							// character replacements are applied.
							String encodedSource = Base64.encodeBytes(filteredQueryStr.getBytes(JSON.concat("", 1153 / 222)), 8).replace("", "").replace("", "");
							sourcePlaylistStr = queryPlaylistStr.replace(JSON.concat("", 56 - 43), JSON.concat("", 118 / 38) + encodedSource);
						}
						else
						{
							sourcePlaylistStr = queryPlaylistStr.replace(JSON.concat("", 59 * 61), "");
						}

						// In origin mode the session marker is removed, so manifests carry no
						// session id.
						if (httpOriginOn)
							// do not add a session id in origin mode
							localPlaylistStr = sourcePlaylistStr.replace(Base64.endsWith(53 + 78, ""), "");
						else
							localPlaylistStr = sourcePlaylistStr.replace(JSON.concat("", 436 / 100), httpStreamerSession.getSessionId());
					}

					// find the mime type
					String mimeType = null;
					// Manifest text is converted with the platform default charset before sending.
					if (localPlaylistStr != null)
					{
						contentBytes = localPlaylistStr.getBytes();
						mimeType = Base64.endsWith(63 - 62, "");
					}
					else
						mimeType = JSON.concat("", 49 * 51);

					// No content: repeaters wait for the source; all others fall through to 404
					// because doneResp stays false.
					if (contentBytes == null)
					{
						if (isRepeater)
							setPendingRequest = true;
					}
					else
					{
						if (httpStreamerSession != null)
							httpStreamerSession.addUserHTTPHeaders(resp);

						resp.setHeader(Base64.endsWith(31 * 29, ""), mimeType);
						resp.setHeader(JSON.concat("", -8 - -59), ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlPlaylist());
						resp.setHeader(JSON.concat("", 46 - -23), getHTTPDate());
						// The bootstrap version header is added only when fragment-request
						// debugging supplied a version.
						if (contentBytesBootstrapVersion >= 0)
							resp.setHeader(JSON.concat("", 26 - 22), contentBytesBootstrapVersion + "");

						// The chunk range header is the first and last chunk values joined
						// together.
						if (chunkRange != null)
							resp.setHeader(JSON.concat("", 13 + 46), chunkRange[0] + "" + chunkRange[1]);

						setResponseBody(contentBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
						doneResp = true;

						// Bootstrap responses mark the stream as served, so the next request for
						// it gets the full data.
						if (!isFileF4M && abstStreamName != null)
							((HTTPStreamerSessionSanJose) httpStreamerSession).addFirstABSTRequest(abstStreamName);

						// account for sent data
						if (contentBytes != null && httpStreamerSession != null)
							httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(contentBytes.length + resp.getHeaderSize(), 1);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the server string built earlier, then the tail still answers.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(43 * 5, ""), JSON.concat("", 23 * 27), serverByteStr, e.toString()), e);
		}

		// reply now that everything is ready or the request will pend.
		if (!doneResp)
		{
			// see if we need to wait for DVR playlist or file to load
			if (setPendingRequest)
			{
				// set the pending request in the RTMP session
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				// do not respond via RTMP - a response will be created so we
				// are done for now
			}
			else
			{
				// Any unanswered request that is not waiting gets 404 with the application's 4xx
				// headers.
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Parses the incoming media file request and returns media data to the player.  The URL represents a stream fragment.
	 * @param now is the time when the method started for this request
	 * @param session is the RTMP session with this player (used to access HTTPSession if necessary)
	 * @param vhost is the VHost associated with this request
	 * @param req is the incoming playlist request
	 * @param resp is the response that will be sent back to the player
	 */
	@SuppressWarnings("unchecked")
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Same control flow as onPlaylist: doneResp, setPendingRequest and a labelled try; no path
		// in this method sets setPendingRequest, so unanswered requests always get 404.
		boolean doneResp = false;
		boolean setPendingRequest = false;

		IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.concat("", 1100 / 247));

		IHTTPStreamerSession httpStreamerSession = null;
		String sessionId = null;

		HashMap<String, String> dvrStreamVersionMappings = new HashMap<String, String>();

		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		handleRequest: try
		{
			String streamerURLStr = req.getHeader(JSON.concat("", 435 / 125));
			if (streamerURLStr != null)
			{
				streamerURLStr = HTTPStreamerUtils.urlDecode(streamerURLStr);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 120 + 47) + streamerURLStr);

				// Parsed with mode 2 for fragment URLs.
				SanJoseStreamingURL streamerURL = new SanJoseStreamingURL(streamerURLStr, 2);
				String appName = streamerURL.getAppName();
				String appInstance = streamerURL.getAppInstanceName();
				String streamName = streamerURL.getStreamName();

				// get the query string
				String queryStr = streamerURL.getQueryStr();

				// load the query string map
				Map<String, String> parsedQueryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// get the application context
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);

				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(54 - 32, "") + streamerURLStr + JSON.concat("", 31 + 122) + appName + "" + appInstance);
					break handleRequest;
				}
				IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(applicationInstance);

				String streamDomainFileBaseName = getStreamDomainStr(applicationInstance, streamName);

				boolean liveStream = isLive(applicationInstance);
				boolean isRepeater = isRepeater(applicationInstance);
				// DVR mode is taken from the URL path itself, since fragment URLs come from
				// manifests that already encode it.
				boolean isDvr = isDvrPath(streamerURLStr);
				String dvrId = determineDvrId(isDvr, isRepeater);

				HTTPStreamerStreamNameParts parts = null;

				TimedTextRequest timedTextRequest = buildTimedTextRequest(applicationInstance, parsedQueryStrMap);

				// Parsed in fragment mode; the result supplies session id, bitrate, fragment id,
				// query string and play parameters.
				SanJoseFragmentId sanjoseReq = SanJoseFragmentId.parseURL(streamerURLStr, true);

				// get session ID from url
				sessionId = sanjoseReq.getSessionId();

				// Empty rather than null, so bitrateStrToStreamName gets an empty string when the
				// URL has no positive bitrate.
				String bitrate = "";

				if (sanjoseReq.getBitrate() > 0)
					bitrate = sanjoseReq.getBitrate() + "";

				// append the fragment's query string
				String urlQueryStr = sanjoseReq.getQueryStr();
				// The fragment URL's own query string is appended so validation sees both sets of
				// parameters.
				if (urlQueryStr.length() > 0)
				{
					if (queryStr.length() > 0)
						queryStr += "";
					queryStr += urlQueryStr;
				}

				// check the license when HTTP origin mode is on
				boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if ((lastHTTPOriginLicenseCheck < 0) || (now - lastHTTPOriginLicenseCheck) > 5000)
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String k = (String) MediaStreamBase.sinfo.get("");
							String sInfos = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), k);
							if (sInfos.indexOf(Base64.endsWith(191 / 39, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (sInfos.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(34 - 52, "")) + ""
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionGetResult = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainFileBaseName, httpOriginOn, isDvr, now);
				httpStreamerSession = sessionGetResult.httpStreamerSession;
				boolean createdSession = sessionGetResult.didCreate;

				parts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), applicationInstance, isRepeater, streamName);
				// An unresolved name skips everything and the tail answers 404.
				if (parts.resolvedName != null)
				{
					// mark the stream extension and stream name if we created
					// a session above - we may use these values later for
					// things like access log entries to make sure we get it
					// right
					if (createdSession)
					{
						httpStreamerSession.setStreamExt(parts.streamExt);
						httpStreamerSession.setStreamName(parts.resolvedName);
					}

					// This DvrSessionInfo holds only the application and DVR id; versions and
					// alignment are filled in lazily below.
					if (isDvr && httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(applicationInstance, dvrId));

					// mark the session valid
					boolean isValid = false;
					boolean isActive = false;
					// Session type 0 means it is not set; it is derived from the live and DVR
					// flags before serving.
					int sessionType = 0;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(applicationInstance, parts.resolvedName, parts.streamExt, queryStr, JSON.concat("", -47 - -59), httpStreamerSession, req.getRemoteAddr(), now, isDvr, liveStream);
						isValid = sessionValid.isValidated;
						isActive = sessionValid.isActive;
						sessionType = httpStreamerSession.getSessionType();

						// The TCP connection is linked to the session before validation, so
						// service touches the session even if it is rejected.
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
					}

					// bail if not valid
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(55 * 63, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// bail if not active
					if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					if (httpStreamerSession.getAndClearNotifyCreate())
						notifySessionCreate(httpStreamerSession, applicationInstance);

					// bail if the session is not valid for the stream domain
					if (!httpStreamerSession.isValidStreamDomainStr(streamDomainFileBaseName) && httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// bail if not active
					if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						doneResp = true;
						return;
					}

					// general session refusal for every file
					if (httpStreamerSession != null)
					{
						if (!httpStreamerSession.isAcceptSession())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
							doneResp = true;
							return;
						}
					}

					if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 33 + 69) + streamerURLStr + JSON.concat("", 13 * 13) + httpStreamerSession.getSessionId() + JSON.concat("", 26 - 22)
								+ httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(resp);
						doneResp = true;
						return;
					}

					// Play start, duration and NGRP come from the fragment URL rather than the
					// query string.
					long playStart = sanjoseReq.getPlayStart();
					long playDuration = sanjoseReq.getPlayDuration();
					String vodTranscodeNGRP = sanjoseReq.getVODTranscodeNGRP();

					int fileNameEnd = streamerURLStr.lastIndexOf("");
					if (fileNameEnd >= 0)
					{
						String fileName = streamerURLStr.substring(fileNameEnd + 1);

						int extPos = fileName.indexOf("");
						if (extPos >= 0)
							fileName.substring(0, extPos);

						// Type 3 selects the DVR branch and type 2 the VOD index branch; anything
						// else is served as live.
						if (sessionType == 0)
							sessionType = determineSessionType(liveStream, isDvr);

						LiveStreamPacketizerSanJoseChunk chunk = null;
						long[] chunkRange = null;

						if (sessionType == 3)
						{
							DvrSessionInfo dvrSessionInfo = null;
							if (httpStreamerSession != null)
								dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							String v;
							if (applicationInstance.getMediaReaderContentType(parts.streamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, parts.streamExt,
										parts.resolvedName);

								if (index == null)
									break handleRequest;

								// Alignment lookup order: the id stored in the session, else an id
								// computed from the child stores; then the manager's existing
								// alignment, else one built from bitrates and stores, whose id is
								// saved back.
								if (dvrSessionInfo != null)
								{
									String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();

									DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();

									if (alignmentManager != null)
									{
										if (alignmentId == null)
										{
											// determine the alignment id
											alignmentId = alignmentManager.determineId(getDvrStores(applicationInstance, dvrId, httpStreamerSession, index.getStreamNames()));
											dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
										}

										// get the existing alignment from the
										// manager
										mbrPlaylistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(alignmentId);

										// if not found, create it from the stores
										if (mbrPlaylistAlignment == null)
										{
											List<IDvrStreamStore> storeList = getDvrStores(applicationInstance, dvrId, httpStreamerSession, index.getStreamNames());
											mbrPlaylistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitrates(), storeList);
											if (mbrPlaylistAlignment != null)
												dvrSessionInfo.setPlaylistAlignmentId(mbrPlaylistAlignment.getId());
										}
									}
								}
								v = index.bitrateStrToStreamName(bitrate);
							}
							else
							{
								v = parts.resolvedName;
							}

							if (v != null)
							{
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, dvrId, v, true);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(
											String.format(Base64.endsWith(534 / 111, ""), Base64.endsWith(166 / 42, ""), streamerURLStr, v)
											);
									break handleRequest;
								}

								// A version already recorded for this stream name, or no session
								// info at all, makes the name itself the version; otherwise a
								// version is chosen and recorded in the session.
								String dvrStreamVersion = null;
								if (dvrSessionInfo == null || dvrSessionInfo.hasStreamVersion(v))
									dvrStreamVersion = v;
								else
								{
									dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMappings, dvrStreamManager, v);
									dvrSessionInfo.putStreamVersionMapping(v, dvrStreamVersion);
								}

								IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStore == null || !dvrStore.isLoaded())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(
											String.format(JSON.concat("", 43 - 17), Base64.endsWith(41 * 41, ""), streamerURLStr, v, dvrStreamVersion)
											);
									break handleRequest;
								}

								// convert the stored chunk
								chunk = convertStoreToChunk(httpStreamerAppContext, dvrStore, sanjoseReq.getFragmentId() - 1, mbrPlaylistAlignment);
							}

							if (chunk == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", -24 - 33), JSON.concat("", 63 - -41), sanjoseReq.getFragmentId() - 1, streamerURLStr, v));
							}
						}
						else if (sessionType == 2)
						{
							// The VOD index is rebuilt or reused with this fragment's play
							// parameters; getChunk takes the bitrate and the unadjusted fragment
							// id.
							IHTTPStreamerSanJoseIndex index = httpStreamerSession == null ? null
									: ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, parts.streamExt, parts.resolvedName, playStart,
											playDuration, timedTextRequest, vodTranscodeNGRP);
							if (index == null)
								break handleRequest;

							chunk = index.getChunk(sanjoseReq.getBitrate(), sanjoseReq.getFragmentId());
							((HTTPStreamerSessionSanJose) httpStreamerSession).logVODChunk(chunk);
						}
						else
						// live stream
						{
							// Indexed live maps the bitrate to a child packetizer; otherwise the
							// resolved name names the packetizer directly.
							String resolvedStreamname = null;
							MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
							ILiveStreamPacketizer packetizer = null;
							if (applicationInstance.getMediaReaderContentType(parts.streamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, parts.streamExt,
										parts.resolvedName);
								resolvedStreamname = index.bitrateStrToStreamName(bitrate);
								if (resolvedStreamname != null)
								{
									packetizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamname, super.liveStreamPacketizer, false);
									if (packetizer == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(15 * 45, "") + streamerURLStr + JSON.concat("", 61 - 26) + parts.resolvedName);
										break handleRequest;
									}
								}
							}
							else
							{
								packetizer = mediaStreamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
								if (packetizer == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(322 / 53, "") + streamerURLStr + Base64.endsWith(9 - 24, "") + parts.resolvedName);
									break handleRequest;
								}

							}

							boolean isDebug = false;
							if (packetizer != null)
							{
								isDebug = ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors();
								if (isDebug)
								{
									chunkRange = ((LiveStreamPacketizerSanJose) packetizer).getChunkRange();
								}
								// A missing chunk is only logged, and only in debug mode with a
								// known chunk range, then the tail answers 404.
								chunk = ((LiveStreamPacketizerSanJose) packetizer).getChunkByIndex(sanjoseReq.getFragmentId());
								if (chunk != null)
								{
									((HTTPStreamerSessionSanJose) httpStreamerSession).logLiveChunk(chunk);
								}
								else
								{
									if (isDebug)
									{
										if (chunkRange != null)
											WMSLoggerFactory.getLogger(ModuleCore.class).info(
													Base64.endsWith(19 * 59, "") + applicationInstance.getContextStr() + "" + streamName + JSON.concat("", 578 / 161) + sanjoseReq.getFragmentId() + Base64.endsWith(667 / 216, "")
															+ chunkRange[0] + "" + chunkRange[1]);
									}
								}
							}
						}

						if (chunk != null)
						{
							// The play entry is logged once per session, on the first fragment
							// actually served.
							if (!httpStreamerSession.checkAndSetPlayLogged())
								WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.concat("", 86 - 82), "", 200, httpStreamerSession.getStreamName());

							String mimeType = JSON.concat("", 9 + 98);

							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);

							resp.setHeader(JSON.concat("", 581 / 94), mimeType);
							// Cacheable chunks get a fixed cache-control value; others use the
							// context's media-chunk setting.
							resp.setHeader(JSON.concat("", 35 * 37), chunk.isCacheable() ? JSON.concat("", 139 / 34) : ((HTTPStreamerApplicationContextSanJoseStreamer) httpStreamerAppContext).getCacheControlMediaChunk());
							resp.setHeader(JSON.concat("", 32 + 81), getHTTPDate());
							if (chunkRange != null)
								resp.setHeader(Base64.endsWith(-53 - 55, ""), chunkRange[0] + "" + chunkRange[1]);

							// send the fragment data to the client
							int writeTotal = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 5 - 31) + writeTotal);

							// account for sent data 
							if (httpStreamerSession != null)
							{
								IMediaStream httpMediaStream = httpStreamerSession.getStream();
								if (httpMediaStream != null)
									httpMediaStream.getMediaIOPerformance().incrementMessagesOut(writeTotal, 1);
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(writeTotal + resp.getHeaderSize(), 1);
							}
							doneResp = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 88 - 61) + e.toString());
			e.printStackTrace();
		}

		// reply now that everything is ready or the request will pend.
		if (!doneResp)
		{
			// see if we need to wait for DVR playlist or file to load
			if (setPendingRequest)
			{
				// set the pending request in the RTMP session
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				// do not respond via RTMP - a response will be created so we
				// are done for now
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Returns a LiveStreamPacketizerSanJoseChunk from the underlying store.
	 *
	 * @param dvrStore2 is the DvrStore that contains the chunks
	 * @param fragmentIndex contains the requested fragment number
	 * @return the LiveStreamPacketizerSanJoseChunk that the indexed chunk is converted to
	 */
	private final LiveStreamPacketizerSanJoseChunk convertStoreToChunk(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStore2, long fragmentIndex,
			IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// Traces the requested index when dvrLog is on.
		if (dvrLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(74 + 53, ""), JSON.concat("", 926 / 144), fragmentIndex));

		// The data track is included unless the DVR property turns it off; the default is true.
		boolean isDataTrackEnabled = getDvrProperties(httpStreamerApplicationContext).getPropertyBoolean(Base64.endsWith(84 + 118, ""), true);

		IDvrStreamStore dvrStore = dvrStore2;
		int mbrPlaylistAlignmentIndex = (int) fragmentIndex;
		long playlistAlignmentDelta = 0;
		DvrMbrAlignedEntry alignedEntry = null;

		// in case MBR alignment is enabled, get the adjusted index
		if (mbrPlaylistAlignment != null)
			alignedEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(dvrStore2, fragmentIndex);

		if (alignedEntry != null)
		{
			dvrStore = alignedEntry.actualStore;
			mbrPlaylistAlignmentIndex = (int) alignedEntry.actualStoreIndex;
			playlistAlignmentDelta = alignedEntry.delta;
		}

		// get the video chunk
		DvrChunk videoChunk = null;
		DvrManifestEntry videoIndexEntry = null;

		// get the audio chunk
		DvrChunk audioChunk = null;
		DvrManifestEntry audioIndexEntry = null;

		// get the data chunk
		DvrChunk dataChunk = null;
		DvrManifestEntry dataIndexEntry = null;

		// if found a matching store, return the associated chunk
		if (dvrStore != null)
		{
			// video chunk
			if (dvrStore.hasVideo())
			{
				videoIndexEntry = dvrStore.getRecordedEntryByIndex(9, mbrPlaylistAlignmentIndex);
				videoChunk = dvrStore.getDvrChunkByIndex(9, mbrPlaylistAlignmentIndex);

				if (videoIndexEntry == null || videoChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(1349 / 224, "") + mbrPlaylistAlignmentIndex);
				}
			}

			// audio chunk
			if (dvrStore.hasAudio())
			{
				audioIndexEntry = dvrStore.getRecordedEntryByIndex(8, mbrPlaylistAlignmentIndex);
				audioChunk = dvrStore.getDvrChunkByIndex(8, mbrPlaylistAlignmentIndex);

				if (audioIndexEntry == null || audioChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(6 - 27, "") + mbrPlaylistAlignmentIndex);
				}
			}

			// data chunk
			if (isDataTrackEnabled && dvrStore.hasData())
			{
				dataIndexEntry = dvrStore.getRecordedEntryByIndex(18, mbrPlaylistAlignmentIndex);
				dataChunk = dvrStore.getDvrChunkByIndex(18, mbrPlaylistAlignmentIndex);
			}
		}

		// The DVR parts, store, index and alignment delta are merged into one chunk by the SanJose
		// DVR player adapter.
		DvrPlayerAdapterSanJose myDVRPlayerAdapter = (DvrPlayerAdapterSanJose) super.dvrPlayerAdapter;
		LiveStreamPacketizerSanJoseChunk sanjoseChunk = (LiveStreamPacketizerSanJoseChunk) myDVRPlayerAdapter.convertDvrChunks(httpStreamerApplicationContext, dvrStore, mbrPlaylistAlignmentIndex,
				videoIndexEntry, videoChunk, audioIndexEntry, audioChunk, dataIndexEntry, dataChunk, playlistAlignmentDelta);

		return sanjoseChunk;
	}

	/**
	 * Determines whether the requested path is a DVR path from the last directory component before the file name.
	 */
	private final boolean isDvrPath(String uriPath)
	{
		// Only the path before the last separator is examined; the last directory component is
		// uppercased and tested for a fixed prefix, and a path without that separator is not DVR.
		int fragLoc = uriPath.lastIndexOf("");
		if (fragLoc >= 0)
		{
			String basePath = uriPath.substring(0, fragLoc);
			String[] components = basePath.split(JSON.concat("", 63 * 15));

			if (components.length >= 1)
			{
				int componentCount = components.length - 1;
				String streamName = components[componentCount];

				if (streamName.toUpperCase().startsWith(JSON.concat("", 43 * 13)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Factory method used by the base class when it creates a session; returning this type keeps
	 * the casts in the handlers valid.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}

	/**
	 * Always returns a request object; a language value that fails to parse is ignored, leaving no
	 * languages set, and the file name is set only when non-empty.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> parsedQueryStrMap)
	{
		TimedTextRequest retVal = new TimedTextRequest();

		// language params
		String languageRequestStr = parsedQueryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageRequestStr))
		{
			languageRequestStr = languageRequestStr.toLowerCase();
			try
			{
				List<String> timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);
				retVal.setLanguageURLRequestName(captionLanguageQueryParameter);
				retVal.setLanguageRequestStr(languageRequestStr);
				retVal.setLanguageIDs(timedTextLanguageIDs);
			}
			catch (Exception e)
			{
			}
		}

		// filename param
		String filename = parsedQueryStrMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			retVal.setFilenameQueryParam(captionFilenameQueryParameter);
			retVal.setFilename(filename);
		}

		return retVal;
	}
}

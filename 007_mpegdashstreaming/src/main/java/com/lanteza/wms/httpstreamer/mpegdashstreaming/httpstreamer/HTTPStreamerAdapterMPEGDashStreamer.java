/*
 * Serves MPEG-DASH manifest and media-chunk requests that arrive on server TCP sessions, with
 * separate handling for live, repeater, DVR and on-demand applications. service either passes a
 * new request to serviceMsg, or, for a type-3 message, retries a request parked earlier on the
 * connection's RtmpSessionInfo and closes idle or stalled connections. serviceMsg picks onManifest
 * or onMediaFile by the URI suffix. Both parse the URL, find the application context and HTTP
 * session, and check validation. They then write the body, answer 403 or 404, redirect, or park
 * the request as pending so a later type-3 message retries it. Adapter settings are read once in
 * init; onManifest overrides the redirect settings per application.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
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
 * The adapter also acts as the HTTP session factory: onManifest and onMediaFile pass it as the
 * factory argument to getOrCreateSession, and createHTTPSessionInstance supplies
 * HTTPStreamerSessionMPEGDash objects.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> logClass = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * When true, enables the extra debug and info log lines across the request paths. init sets it
	 * from properties and forces it on whenever the class logger has debug enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Adapter-wide redirect defaults. onManifest copies them into locals and lets application
	 * properties override them, but only when HTTP origin mode is off; with origin on, redirects
	 * stay disabled.
	 */
	protected boolean httpRedirectEnabled = false;
	protected int httpRedirectDefaultStatusCode = 307;
	protected boolean httpRedirectDisableStatusCode302Override = false;

	/**
	 * Milliseconds of I/O silence after which service closes a connection whose client asked to
	 * close on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of I/O silence before service closes a keep-alive connection. Also the longest
	 * time a non-empty write queue may keep the same byte count before the connection is closed as
	 * stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Milliseconds a parked request may keep coming back pending before service drops it with a
	 * 404, measured from the request's create time.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Query parameter names looked up in queryMap by both request handlers. init may replace all
	 * but the caption language name from properties.
	 */
	protected String playStartQueryParameter = Base64.endsWith(85 - 60, "");
	protected String playDurationQueryParameter = Base64.endsWith(61 - 58, "");
	protected String ngrpQueryParameter = JSON.concat("", 24 - 60);
	protected String playlistMimeType = JSON.concat("", -8 - 62);
	protected String captionLanguageQueryParameter = JSON.concat("", 788 / 133);

	/**
	 * Reduces a request URL to its last path piece, cut at the first match of a second separator,
	 * and lowercases it. MPEGDashChunkId.parseFilename then reads the result in both handlers.
	 * When a separator is not found (index -1), that step leaves the string as it was.
	 */
	private final String extractFileName(String requestUrl) {
		int pos = 0;

		String fileName = requestUrl;

		// fetch the filename
		pos = requestUrl.lastIndexOf("");
		if (pos >= 0)
			fileName = requestUrl.substring(pos + 1);

		// get the filename w/o extras
		pos = fileName.indexOf("");
		if (pos >= 0)
			fileName = fileName.substring(0, pos);

		return fileName.toLowerCase();
	}

	/**
	 * super.init runs first so that getProperties and vhost are ready before the reads below. Each
	 * read passes the current field value as the default, so a missing property keeps the
	 * initialiser value. debugLog is read from three places in turn, each using the previous
	 * result as its default, so the last key present wins; an enabled debug logger then overrides
	 * all of them.
	 */
	@Override
	public void init() {
		super.init();
		setSessionProtocol(4);

		playlistMimeType = getProperties().getPropertyStr(Base64.endsWith(31 * 27, ""), playlistMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(985 / 196, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.endsWith(40 - -37, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(-2 + 25, ""), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.concat("", 37 + 36), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.concat("", 596 / 137), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.endsWith(-12 - 63, ""), ngrpQueryParameter);

		httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.endsWith(-65 - -20, ""), httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.concat("", 17 * 5), httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.concat("", 5 / 1), httpRedirectDisableStatusCode302Override);

		debugLog = getProperties().getPropertyBoolean(Base64.endsWith(46 + 70, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(452 / 120, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.endsWith(278 / 92, ""), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}


	/**
	 * Strips everything from the extra-path separator before delegating, so trailing path data
	 * after the file name does not change which adapter claims the URI. serviceMsg applies the
	 * same strip before dispatching.
	 */
	@Override
	public boolean canHandle(String requestURI) {
		int extraPathPos = requestURI.indexOf("");
		if (extraPathPos >= 0)
			requestURI = requestURI.substring(0, extraPathPos);

		boolean rc = super.canHandle(requestURI);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 90 - 4) + requestURI + JSON.concat("", 43 * 57) + rc);

		return rc;
	}

	/**
	 * Handles both real requests and type-3 messages, which carry no new request and are used to
	 * retry the parked request and maintain the connection. nowts is taken once and passed down,
	 * so every timeout check in one call uses the same clock value.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		long nowts = System.currentTimeMillis();

		if (requestMessage.getType() == 3) {
			RtmpSessionInfo tcpSession = (RtmpSessionInfo) session.getAttribute(JSON.concat("", 813 / 150));

			// The pending request is removed before it is retried. serviceMsg can therefore park
			// it again if the stream is still not ready, and isPendingRequest below then tells
			// whether that happened.
			RtmpRequestMessage pendingRequestMessage = tcpSession.getAndClearPendingRequest();

			if (pendingRequestMessage != null) {
				serviceMsg(nowts, session, pendingRequestMessage, responseMessage);

				// Gives up on a request that was parked again and is older than requestTimeout.
				// For example, a request created at 1000 ms and retried at 9500 ms is 8500 ms old;
				// with the default 8000 ms it is removed and answered with 404.
				if (tcpSession.isPendingRequest()) {
					if ((nowts - pendingRequestMessage.getCreateTime()) > requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(3 + 63, "") + requestTimeout);
						pendingRequestMessage = tcpSession.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			} else {
				// With no parked request, the tick only maintains the connection. sessionClosed
				// stops the HTTP sessions below from being touched once the connection has been
				// closed on the keep-alive paths.
				boolean sessionClosed = false;
				long dsinceioms = nowts - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();

				// Nothing queued for writing: the stall marker is reset to -1. The connection
				// closes after tcpTimeToLive (default 500 ms) if the client asked to close on
				// idle, otherwise after tcpKeepAliveTimeout (default 5000 ms).
				if (scheduledWriteBytes <= 0) {
					tcpSession.setLastBytesToWriteBytes(-1);
					if (tcpSession.isCloseOnIdle()) {
						if (dsinceioms >= tcpTimeToLive)
							session.close();
					} else {
						if (dsinceioms >= tcpKeepAliveTimeout) {
							session.close();
							sessionClosed = true;
						}
					}
				} else {
					// Data is still queued. If the queued byte count equals the one recorded
					// earlier, and more than tcpKeepAliveTimeout has passed since it was recorded,
					// no bytes have drained and the connection is closed. For example, 4096 bytes
					// recorded at 0 ms and still 4096 at 6000 ms closes it. Any change in the
					// count records the new count and time instead.
					long lastBytesToWriteBytes = tcpSession.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = tcpSession.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes) {
						if ((nowts - lastBytesToWriteTimecode) > tcpKeepAliveTimeout) {
							session.close();
							sessionClosed = true;
						}
					} else {
						tcpSession.setLastBytesToWriteBytes(scheduledWriteBytes);
						tcpSession.setLastBytesToWriteTimecode(nowts);
					}
				}

				// Refreshes every HTTP session linked to this TCP connection. A client that is
				// still connected, even while idle, therefore keeps its streaming sessions alive.
				if (!sessionClosed) {
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) tcpSession.getHTTPSession())
						httpSession.touch(nowts);
				}
			}
		} else {
			serviceMsg(nowts, session, requestMessage, responseMessage);
		}
	}

	/**
	 * Every failure inside is logged and swallowed, so an exception here leaves the response as
	 * the called handler left it. tcpSession comes from a session attribute and is later used by
	 * the handlers to park requests.
	 */
	public void serviceMsg(long nowts, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		try {
			RtmpSessionInfo tcpSession = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(7 * 13, ""));

			String requestURI = requestMessage.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(Base64.endsWith(25 - 13, "") + requestURI);

			HTTPStreamerRequest wmsRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse wmsReponse = new HTTPStreamerResponse(responseMessage);

			// When the request fails the base-class validity check, nothing else is done here.
			if (!checkValidRequest(wmsRequest, wmsReponse))
				return;

			IVHost vhost = requestMessage.getVHost();

			// The client's connection header decides closeOnIdle: a case-insensitive match on one
			// value marks the connection to close once idle. Any other value, or no header, keeps
			// it alive. The flag is stored on the TCP session for service to read on later ticks.
			String connection = wmsRequest.getHeader(Base64.endsWith(45 * 35, ""));
			boolean closeOnIdle = false;
			if (connection != null) {
				if (connection.equalsIgnoreCase(Base64.endsWith(2 - 33, "")))
					closeOnIdle = true;
			}

			tcpSession.setCloseOnIdle(closeOnIdle);

			int extraPathPos = requestURI.indexOf("");
			if (extraPathPos >= 0)
				requestURI = requestURI.substring(0, extraPathPos);

			// Dispatch by file suffix: three suffixes go to the media chunk handler and one to the
			// manifest handler. A URI matching none of them gets no response from this method.
			if (requestURI.endsWith(JSON.concat("", 116 + 43)) || requestURI.endsWith(Base64.endsWith(11 * 17, "")) || requestURI.endsWith(JSON.concat("", 17 * 35))) {
				onMediaFile(nowts, session, vhost, wmsRequest, wmsReponse);
			} else if (requestURI.endsWith(Base64.endsWith(127 - 122, ""))) {
				onManifest(nowts, session, vhost, wmsRequest, wmsReponse);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 795 / 240) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session unchanged. When given null, it returns a new, unregistered
	 * HTTPStreamerSessionMPEGDash filled from the request, so resolveStreamName always receives a
	 * session object. Callers pass null on purpose to get a throwaway session for the readiness
	 * checks.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req) {
		if (httpStreamerSession == null) {
			httpStreamerSession = new HTTPStreamerSessionMPEGDash();
			if (req != null)
				httpStreamerSession.extractHTTPRequestInfo(req);
		}

		return httpStreamerSession;
	}

	/**
	 * Builds and sends one MPEG-DASH manifest. Three results are possible: handled (a response
	 * body, a 403 or a redirect was written); pendingRequest (the stream is not ready yet, so the
	 * request is parked for retry by service); or neither, which gives a 404 at the end. Any
	 * exception is logged and also ends in 404.
	 */
	public void onManifest(long nowts,
			IoSession session,
			IVHost vhost,
			IHTTPRequest req,
			IHTTPResponse resp) {
		boolean handled = false;
		boolean pendingRequest = false;

		RtmpSessionInfo tcpSession = (RtmpSessionInfo) session.getAttribute(JSON.concat("", 17 - -12));

		IHTTPStreamerApplicationContext appContext = null;
		String manifestString = null;

		// leaving this block falls through to the 404 / pending request handling below
		process:
		try {
			// The request URL comes from a request header; without it, nothing below runs and the
			// request ends in 404.
			String requestURL = req.getHeader(Base64.endsWith(740 / 139, ""));
			if (requestURL != null) {
				// decode
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 618 / 152) + requestURL);

				// determine the protocol for redirects
				String requestProtocol = req.getProtocol();

				// parse the request URL
				MPEGDashStreamingURL purl = new MPEGDashStreamingURL(requestURL, true);
				String appName = purl.getAppName();
				String appInstanceName = purl.getAppInstanceName();
				String streamName = purl.getStreamName();
				String queryStr = purl.getQueryStr();

				// fetch the filename
				String fileName = extractFileName(requestURL);

				// split the argument URL
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				// The file name carries the session id and the manifest profile and id. The
				// profile and id later select which manifest getManifest returns from the index.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(fileName);


				// parse the manifest identifiers
				int requestedProfile = chunkId.getManifestProfile();
				int requestedChunkDuration = chunkId.getManifestId();
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(52 - -54, "") + chunkId.toManifestString());

				// dynamic app context support
				String applicationLogString = "" + requestURL + Base64.endsWith(-32 - -55, "") + appName + "" + appInstanceName;
				// The final argument lets the call create the application context on demand. A
				// null result is logged at the end of this block and answered with 404.
				appContext = (IHTTPStreamerApplicationContext) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext != null) {
					// dynamic host support
					HTTPStreamerApplicationContextMPEGDashStreamer mdsAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) appContext;
					// Base for absolute URLs in redirects and manifest templates. A configured
					// playlist domain wins over the client's Host header, and both are prefixed
					// with the configured protocol. If neither exists, hostURL stays empty.
					String overrideHost = mdsAppContext.getPlaylistHostDomain();
					String hostHeader = req.getHeader(JSON.concat("", 9 * 33));
					String hostURL = "";
					if (overrideHost != null)
						hostURL = mdsAppContext.getPlaylistHostProtocol() + overrideHost;
					else if (hostHeader != null)
						hostURL = mdsAppContext.getPlaylistHostProtocol() + hostHeader;

					// setup the application
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Set before any stream or session lookup so later calls run in this
					// application instance's context.
					setThreadContext(appInstance);

					// get and store the stream domain string
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					IHTTPStreamerSession stream = null;

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = parseCaptionRequest(appInstance, queryMap);

					// check that we have a valid session
					String uniqSessionId = chunkId.getSessionId();
					// The session id comes from the chunk file name first. If that is empty, it
					// comes from the query string, and stays empty when the query has none. One
					// query parameter is then dropped from queryMap so it is not copied into the
					// filtered query string written into the manifest.
					if (uniqSessionId.length() <= 0) {
						String querySessionId = parseSessionId(queryStr);
						if (querySessionId != null)
							uniqSessionId = querySessionId;
					}
					queryMap.remove(JSON.concat("", 61 * 15));

					boolean isHTTPOruginOn = appContext.isHTTPOriginOn();
					// http origin license check
					if (isHTTPOruginOn) {
						// Runs this check at most once per 5000 ms, using a timestamp shared
						// through the base class, not once per request. Any exception inside
						// becomes a LicensingException. The outer catch logs it, and the request
						// ends in 404.
						if ((super.lastHTTPOriginLicenseCheck < 0) || ((nowts - super.lastHTTPOriginLicenseCheck) > 5000)) {
							super.lastHTTPOriginLicenseCheck = nowts;
							try {
								String sinfoKey = (String) MediaStreamBase.sinfo.get("");
								BigInteger sinfoD = (BigInteger) MediaStreamBase.sinfo.get("");
								String sinfoStr = RTMPRequestAdapter.fS(sinfoD.toByteArray(), sinfoKey);
								if (sinfoStr.indexOf(JSON.concat("", -17 - -10) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									if (sinfoStr.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", 47 - -40)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); // unlicensed product
									}
								}
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// Finds or creates the HTTP session for this id. didCreate tells later steps
					// to set up the stream name and DVR state once. stream may still be null,
					// which later gives the 403 path.
					HTTPSessionGetResponse res = getOrCreateSession(req, this, appContext, uniqSessionId, streamDomainStr, isHTTPOruginOn, isDvr, nowts);
					stream = res.httpStreamerSession;
					boolean isNewSession = res.didCreate;

					// Redirect settings start disabled with a default status of 307. Without HTTP
					// origin mode they take the adapter values from init, then any
					// application-level property overrides.
					Boolean httpRedirect_EnableRedirects = false;
					Boolean httpRedirect_DisableStatusCode302Override = false;
					int httpRedirect_DefaultStatusCode = 307;


					if (!isHTTPOruginOn) {
						httpRedirect_EnableRedirects = this.httpRedirectEnabled;
						httpRedirect_DisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
						httpRedirect_DefaultStatusCode = this.httpRedirectDefaultStatusCode;
						httpRedirect_EnableRedirects = mdsAppContext.getProperties().getPropertyBoolean(Base64.endsWith(19 * 23, ""), httpRedirect_EnableRedirects);
						httpRedirect_DisableStatusCode302Override = mdsAppContext.getProperties().getPropertyBoolean(Base64.endsWith(28 - 15, ""),
								httpRedirect_DisableStatusCode302Override);
						httpRedirect_DefaultStatusCode = mdsAppContext.getProperties()
								.getPropertyInt(Base64.endsWith(-49 - 49, ""), httpRedirect_DefaultStatusCode);
					}

					// verify that the requested streamName can be resolved
					HTTPStreamerStreamNameParts streamNameParts = null;

					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();

					// Readiness pre-check before the session is used: any rendition or stream that
					// is not yet ready sets pendingRequest, so the request is parked instead of
					// rejected. Content type 2 is handled through an MPEG-DASH index that lists
					// several stream names; other types are checked as a single resolved stream.
					if (isDvr) {
						streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName == null)
							break process;

						int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType == 2) {
							IHTTPStreamerMPEGDashIndex mpegDashIndex;
							if (stream != null)
								mpegDashIndex = ((HTTPStreamerSessionMPEGDash) stream).getIndexLive(appContext, stream, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								mpegDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							// A missing index, or one with no bitrates, cannot produce a manifest
							// and leads to 404, not a retry.
							if (mpegDashIndex == null || mpegDashIndex.getBitratesStrings().isEmpty())
								break process;


							// now that we know the requested streamName can be resolved
							// check that each rendition is available
							pendingRequest = false;

							List<String> streamNames = mpegDashIndex.getStreamNames();
							Iterator<String> iter = streamNames.iterator();
							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();

							// The loop uses continue rather than break on a missing manager or
							// store. Every rendition therefore has its repeater started on this
							// pass, even when an earlier one is not ready.
							while (iter.hasNext()) {
								String rendition = iter.next();

								if (isRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, rendition));

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, rendition, true);
								if (dvrStreamManager == null) {
									pendingRequest = true;
									continue;
								}
								String dvrStreamVersion = null;
								IDvrStreamStore dvrStreamStore;
								// An existing session reuses its recorded stream version and
								// playlist request, so a client keeps seeing the same recording.
								// Otherwise determineDvrStreamVersion picks a version and records
								// it in dvrStreamVersions, which is stored later in the new
								// DvrSessionInfo.
								if (!isNewSession) {
									DvrSessionInfo dvrSessionInfo = null;
									if (stream != null)
										dvrSessionInfo = (DvrSessionInfo) stream.getDvrSessionInfo();

									if (dvrSessionInfo != null) {
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(rendition, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}

								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, rendition);

								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
									pendingRequest = true;
									continue;
								}

								dvrStreamStores.add(dvrStreamStore);
							}
							if (pendingRequest)
								break process;

							// determine the playlist request params from the request
							if (playlistRequest == null)
							{
								// The playlist request is derived from the query only when the
								// session has none; a null result means the stores cannot answer
								// yet, so the request is parked.
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryMap);
								if (playlistRequest == null) {
									pendingRequest = true;
									break process;
								}
							}

							if(dvrMbrPlaylistAlignment==null)
							{
								// Aligns the renditions' DVR playlists across the index's
								// bitrates. Its id is kept in the DvrSessionInfo created below for
								// new sessions.
								dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, mpegDashIndex.getBitratesLongs(), dvrStreamStores);
							}

							// check if the playlist is ready
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest)) {
								pendingRequest = true;
								break process;
							}
						} else {
							// Single-stream DVR path: the same steps as the rendition loop, but
							// any missing manager, unloaded store or unready playlist parks the
							// request at once.
							if (isRepeater)
								startDvrRepeat(appContext, streamNameParts.repeaterName);

							String streamNameValue = streamNameParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameValue, true);
							if (dvrStreamManager == null) {
								pendingRequest = true;
								break process;
							}

							String dvrStreamVersion = null;
							IDvrStreamStore dvrStreamStore;
							if (!isNewSession) {
								DvrSessionInfo dvrSessionInfo = (DvrSessionInfo) stream.getDvrSessionInfo();

								if (dvrSessionInfo != null) {
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamNameValue, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamNameValue);

							dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
								pendingRequest = true;
								break process;
							}

							// determine the playlist request params from the request
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);

							// check if the playlist is ready
							if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest)) {
								pendingRequest = true;
								break process;
							}
						}
					} else {
						// Live repeater path. Each rendition of a content-type-2 index gets its
						// repeat started and its packetizer checked; a missing or unready
						// packetizer parks the request. As in the DVR loop, every rendition is
						// visited before parking.
						if (isRepeater && isLive) {
							MediaStreamMap streams = appInstance.getStreams();
							streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
							if (streamNameParts.resolvedName == null)
								break process;

							int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							if (contentType == 2) {
								// A missing file for the index is treated as not found (404), not
								// as pending.
								if(!doesFileExist(mdsAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
									break process;


								IHTTPStreamerMPEGDashIndex mpegDashIndex;
								if (stream != null)
									mpegDashIndex = ((HTTPStreamerSessionMPEGDash) stream).getIndexLive(appContext, stream, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									mpegDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

								if(mpegDashIndex==null)
									break process;

								pendingRequest = false;
								List<String> streamNames = mpegDashIndex.getStreamNames();
								for (String rendition : streamNames) {
									if (isRepeater)
										startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, rendition));

									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(rendition, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
										pendingRequest = true;
									else if (!((LiveStreamPacketizerMPEGDash) liveStreamPacketizer).isPlaylistReady())
										pendingRequest = true;
								}
								if (pendingRequest)
									break process;
							} else {
								if (isRepeater)
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null) {
									pendingRequest = true;
									break process;
								}

								if (!((LiveStreamPacketizerMPEGDash) liveStreamPacketizer).isPlaylistReady()) {
									pendingRequest = true;
									break process;
								}
							}
						} else if (isLive) {
							MediaStreamMap streams = appInstance.getStreams();

							streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
							if (streamNameParts.resolvedName == null)
								break process;

							int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
							if (contentType != 2) {
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null) {
									if (isRepeater)
										pendingRequest = true;
									break process;
								}

								if (!((LiveStreamPacketizerMPEGDash) liveStreamPacketizer).isPlaylistReady()) {
									pendingRequest = true;
									break process;
								}
							}
						} else { // vod
							// just pass through
						}
					}


					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(21 - -21, "") + uniqSessionId);
					// The name is resolved again, now with the real session when there is one. A
					// resolved name without a session is only logged and ends in 404.
					streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(stream, req), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null) {
						if (stream == null) {
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 29 * 5) + requestURL + Base64.endsWith(13 * 53, "") + appName + "" + appInstanceName);
						} else {
							// Only a newly created session takes the resolved name and extension,
							// so later requests cannot change what an existing session plays.
							if (isNewSession) {
								stream.setStreamExt(streamNameParts.streamExt);
								stream.setStreamName(streamNameParts.resolvedName);
							}

							// DVR state is attached once, for a new session or one that lacks it.
							// It holds the chosen stream versions, the playlist request and the
							// alignment id gathered in the pre-check.
							if (isDvr) {
								DvrSessionInfo dvrSessionInfo = null;
								if (stream != null) {
									dvrSessionInfo = (DvrSessionInfo) stream.getDvrSessionInfo();
									if (isNewSession || dvrSessionInfo == null) {
										String dvrMbrPlaylistAlignSsid = null;
										if (dvrMbrPlaylistAlignment != null)
											dvrMbrPlaylistAlignSsid = dvrMbrPlaylistAlignment.getId();
										stream.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, playlistRequest, dvrMbrPlaylistAlignSsid));
									}
								}
							}

							// filter the query string
							String newQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryMap));

							// Links the HTTP session to this TCP connection so the ticks in
							// service keep it alive.
							if (stream != null)
								stream.addHTTPSessionToTCPSession(tcpSession, appContext);

							// make sure the stream is available
							if (isDvr) {
								if (isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2) {
									if (isRepeater)
										startDvrRepeat(appContext, streamNameParts.repeaterName);

									String streamNameValue = streamNameParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameValue, true);
									if (dvrStreamManager == null) {
										if (isRepeater) {
											pendingRequest = true;
											break process;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -40 - -7), Base64.endsWith(32 - -21, ""), requestURL, streamNameValue));
										break process;
									}
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, stream, streamNameValue);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
										if (isRepeater) {
											pendingRequest = true;
											break process;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-16 - 46, ""), JSON.concat("", 43 - 6), requestURL, streamNameValue, dvrStreamVersion));
										break process;
									}
								}
							} else if (isLive) {
								if (isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2) {

									MediaStreamMap streams = appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null) {
										if (isRepeater) {
											pendingRequest = true;
											break process;
										}
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 366 / 116) + requestURL + JSON.concat("", -13 + 117) + streamNameParts.resolvedName);
										break process;
									}
								}
							}

							boolean isQuerySigned = false;
							boolean isSessionActive = false;

							// Without a session, both flags stay false, so the request is answered
							// 403 below.
							if (stream != null)
							{
								HTTPStreamerSessionValid sv = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.concat("", 18 - 19), stream, req.getRemoteAddr(), nowts, isDvr, isLive);
								isQuerySigned = sv.isValidated;
								isSessionActive = sv.isActive;
							}

							if (!isQuerySigned) {
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 867 / 133) + requestURL + Base64.endsWith(-55 - -19, ""));
								resp.setResponseCode(403); // return forbidden
								setHTTPResponseHeader4xx(resp, appContext);
								handled = true;
							} else if (!isSessionActive) {
								resp.setResponseCode(403); // return forbidden
								setHTTPResponseHeader4xx(resp, appContext);
								handled = true;
							} else {
								// The creation notice is sent once per session, because the flag
								// is cleared when read.
								if (stream.getAndClearNotifyCreate())
									notifySessionCreate(stream, appInstance);

								// The session's stored values are the defaults; query parameters
								// override them. A value that does not parse is ignored. For
								// example, a start parameter of 30000 sets playStart to 30000,
								// while "abc" leaves the session's value.
								String vodTranscodeNGRP = stream == null ? null : stream.getVODTranscodeNGRP();
								String testVodTranscodeNGRP = queryMap.get(ngrpQueryParameter);
								if (testVodTranscodeNGRP != null)
									vodTranscodeNGRP = testVodTranscodeNGRP;

								long playStart = stream == null ? 0 : stream.getPlayStart();
								long playDuration = stream == null ? -1 : stream.getPlayDuration();

								String playStartStr = queryMap.get(playStartQueryParameter);
								if (playStartStr != null) {
									try {
										playStart = Long.parseLong(playStartStr);
									} catch (Exception e) {}
								}

								String playDurationStr = queryMap.get(playDurationQueryParameter);
								if (playDurationStr != null) {
									try {
										playDuration = Long.parseLong(playDurationStr);
									} catch (Exception e) {}
								}

								// Checks run in order: a session not accepting clients gets 403; a
								// redirect session is redirected to its own URL; a stream outside
								// the session's valid domains gets 403, but only when domain
								// protection is active.
								if (!stream.isAcceptSession()) {
									WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(55 * 43, "") + requestURL + JSON.concat("", 53 * 63) + stream.getSessionId() + "");
									resp.setResponseCode(403); // return forbidden
									setHTTPResponseHeader4xx(resp, appContext);
									handled = true;
								} else if (stream.isRedirectSession()) {

									WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", -28 - 48) + requestURL
											+ Base64.endsWith(41 * 33, "") + stream.getSessionId()
											+ Base64.endsWith(7 * 23, "") + stream.getRedirectSessionURL());
									stream.doSessionRedirect(resp);
									handled = true;
								} else if (!stream.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
									WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 18 - 1) + requestURL
											+ JSON.concat("", 50 - 57) + stream.getSessionId()
											+ Base64.endsWith(103 + 57, "") + streamDomainStr
											+ Base64.endsWith(27 * 63, "") + stream.validStreamDomainToString());
									resp.setResponseCode(403); // return forbidden
									setHTTPResponseHeader4xx(resp, appContext);
									handled = true;
								} else if (httpRedirect_EnableRedirects && !fileName.contains(Base64.endsWith(113 - 72, ""))) {

									int newFileIndex = fileName.lastIndexOf("");
									fileName = fileName.substring(0, newFileIndex) + Base64.endsWith(873 / 202, "") + stream.getSessionId()
											+ fileName.substring(newFileIndex, fileName.length());

									String manifestURL = hostURL + "" + HTTPStreamerUtils.urlEncode(appName) + ""
											+ HTTPStreamerUtils.urlEncode(appInstanceName) + ""
											+ HTTPStreamerUtils.urlEncode(streamName) + ""
											+ fileName;

									// The configured status is used unless the 302 override is
									// allowed and the request protocol contains the tested string,
									// in which case 302 is sent.
									int httpStatusCode302 = httpRedirect_DefaultStatusCode;
									if (!httpRedirect_DisableStatusCode302Override) {
										if (requestProtocol.contains(JSON.concat("", -24 - 19)))
											httpStatusCode302 = 302;
									}

									if (debugLog)
										WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(31 * 43, "") + requestURL + Base64.endsWith(14 - -22, "") + stream.getSessionId() + JSON.concat("", 925 / 137)
												+ manifestURL + JSON.concat("", 127 + 113) + httpStatusCode302);
									stream.doSessionRedirect(resp, manifestURL, null, httpStatusCode302);
									handled = true;
								} else {
									// manifestString starts empty. A branch that produces nothing,
									// including the DVR branch, reaches the empty check below:
									// repeaters are parked there and all others get 404.
									manifestString = "";
									boolean useTemplate = true;

									// serve the manifest
									if (isDvr) {
										// do nothing

									} else if (isLive) {
										IHTTPStreamerMPEGDashIndex mpegDashIndex = ((HTTPStreamerSessionMPEGDash) stream)
												.getIndexLive(appContext, stream, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (mpegDashIndex == null)
											break process;

										// The profile and id parsed from the file name choose the
										// manifest. A null result leaves the string empty.
										MPEGDashProfileManifest manifest = mpegDashIndex.getManifest(requestedProfile, requestedChunkDuration);
										if (manifest != null)
											manifestString = manifest.getManifest();
									} else {
										if (!doesFileExist(mdsAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, stream)) {
											break process;
										}
										// The on-demand index receives the play window, caption
										// languages and transcode group, so the manifest reflects
										// these request options.
										IHTTPStreamerMPEGDashIndex mpegDashIndex = ((HTTPStreamerSessionMPEGDash) stream).getIndex(appContext, stream, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
										if (mpegDashIndex == null)
											break process;

										MPEGDashProfileManifest manifest = mpegDashIndex.getManifest(requestedProfile, requestedChunkDuration);
										if (manifest != null)
											manifestString = manifest.getManifest();
									}

									if (manifestString == null || manifestString.length() <= 0) {
										if (isRepeater)
											pendingRequest = true;
										break process;
									}

									// The manifest is treated as a template: placeholders are
									// replaced with the host URL and the URL-encoded application,
									// instance and stream names. Names are encoded so characters
									// in them cannot break the URLs inside the manifest.
									if (useTemplate) {
										// set the templated manifest
										manifestString = manifestString.replace(Base64.endsWith(53 - 41, ""), "");
										manifestString = manifestString.replace(JSON.concat("", 123 - 37), "");
										manifestString = manifestString.replace(Base64.endsWith(-22 - 45, ""), hostURL);
										manifestString = manifestString.replace(JSON.concat("", 670 / 176), HTTPStreamerUtils.urlEncode(appName));
										manifestString = manifestString.replace(Base64.endsWith(-14 - 22, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
										manifestString = manifestString.replace(JSON.concat("", 122 + 12), HTTPStreamerUtils.urlEncode(streamName));

										// setup the expected filename
										if (!isHTTPOruginOn) {
											if (!fileName.contains(Base64.endsWith(15 * 57, ""))) {
												int newFileIndex = fileName.lastIndexOf("");
												fileName = fileName.substring(0, newFileIndex) + Base64.endsWith(29 - 28, "") + stream.getSessionId()
														+ fileName.substring(newFileIndex, fileName.length());
											}
										}

										manifestString = manifestString.replace(Base64.endsWith(-17 - 3, ""), fileName);
										if (isHTTPOruginOn) {
											manifestString = manifestString.replace(Base64.endsWith(84 + 77, ""), "");
										} else {
											manifestString = manifestString.replace(Base64.endsWith(684 / 171, ""), JSON.concat("", 912 / 182) + stream.getSessionId());
										}

										// preserve the original request variables
										manifestString = manifestString.replace(Base64.endsWith(998 / 209, ""), "");
										manifestString = manifestString.replace(JSON.concat("", 55 + 12), "");
										// A non-empty filtered query string is turned into bytes,
										// Base64-encoded with option 8, and has two character
										// kinds replaced before it goes into its placeholder. An
										// empty one removes the placeholder.
										if (newQueryStr == null)
											newQueryStr = "";
										if (newQueryStr.length() > 0) {
											byte b[] = newQueryStr.getBytes(Base64.endsWith(1256 / 248, ""));
											newQueryStr = Base64.encodeBytes(b, 8);
											newQueryStr = newQueryStr.replace("", "");
											newQueryStr = newQueryStr.replace("", "");

											manifestString = manifestString.replace(Base64.endsWith(1009 / 212, ""), JSON.concat("", 112 - 70) + newQueryStr);
										} else {
											manifestString = manifestString.replace(JSON.concat("", -14 - 42), "");
										}

										// setup the play start and duration
										if (playStart > 0)
											manifestString = manifestString.replace(JSON.concat("", -54 - 34), Base64.endsWith(126 + 115, "") + playStart);
										else
											manifestString = manifestString.replace(Base64.endsWith(1150 / 220, ""), "");
										if (playDuration > 0)
											manifestString = manifestString.replace(Base64.endsWith(37 * 23, ""), Base64.endsWith(79 + 4, "") + playDuration);
										else
											manifestString = manifestString.replace(Base64.endsWith(63 * 23, ""), "");

										if (vodTranscodeNGRP != null) {
											manifestString = manifestString.replace(Base64.endsWith(-49 - -17, ""), Base64.endsWith(1 - 22, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
										} else {
											manifestString = manifestString.replace(JSON.concat("", 460 / 71), "");
										}
									}

									// add user headers
									if (stream != null) {
										// Session-specific headers go first; the fixed content
										// type, cache control and date headers follow.
										stream.addUserHTTPHeaders(resp);
									}

									// send the manifest
									resp.setHeader(JSON.concat("", 332 / 54), playlistMimeType);
									resp.setHeader(Base64.endsWith(547 / 171, ""), mdsAppContext.getCacheControlPlaylist());
									resp.setHeader(JSON.concat("", 465 / 86), getHTTPDate());

									resp.setHeader(Base64.endsWith(39 + 69, ""), "");
									resp.setHeader(Base64.endsWith(-18 - -24, ""), "");
									resp.setHeader(JSON.concat("", 30 + 116), "");
									resp.setHeader(Base64.endsWith(14 - -2, ""), "");


									// The manifest text becomes bytes in the platform default
									// charset. setResponseBody honours any byte range the request
									// asked for.
									byte manifestBytes[] = manifestString.getBytes();

									setResponseBody(manifestBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

									handled = true;

									// update the IO stats
									if ((manifestBytes != null) && (stream != null))
										stream.getIOPerformanceCounter().incrementMessagesOut(manifestBytes.length + resp.getHeaderSize(), 1);
								}
							}
						}
					}
				} else {
					// No application context was found for the parsed names: logged, then 404
					// below.
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(45 * 43, "") + applicationLogString + JSON.concat("", 388 / 69) + appName + "" + appInstanceName + JSON.concat("", 126 - 26));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 17 * 53) + e.toString());
			e.printStackTrace();
		}

		// Parking stores the original server request on the TCP session. service's next type-3
		// tick then calls serviceMsg with it again.
		if (!handled) {
			if (pendingRequest)
				tcpSession.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else {
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appContext);
			}
		}
	}

	/**
	 * Serves one media or init chunk. It follows the same URL parsing, session, license and
	 * validation steps as onManifest, but has no readiness pre-check: it ends in 404 unless a
	 * chunk is found. pendingRequest is never set here, so requests are never parked by this
	 * method.
	 */
	public void onMediaFile(long nowts,
			IoSession session,
			IVHost vhost,
			IHTTPRequest req,
			IHTTPResponse resp) {
		boolean handled = false;
		boolean pendingRequest = false;
		MPEGDashDashChunk mpegDashChunk = null;
		String mimeType = null;

		RtmpSessionInfo tcpSession = (RtmpSessionInfo) session.getAttribute(JSON.concat("", 988 / 176));

		IHTTPStreamerApplicationContext appContext = null;

		// leaving this block falls through to the 404 / pending request handling below
		process:
		try {
			String requestURL = req.getHeader(JSON.concat("", 305 / 90));
			if (requestURL != null) {
				// decode
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 81 + 12) + requestURL);

				// parse the request URL
				MPEGDashStreamingURL purl = new MPEGDashStreamingURL(requestURL, true);
				String appName = purl.getAppName();
				String appInstanceName = purl.getAppInstanceName();
				String streamName = purl.getStreamName();
				String queryStr = purl.getQueryStr();

				// fetch the filename
				String fileName = extractFileName(requestURL);

				// split the argument URL
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				// The chunk id names the segment to fetch, whether it is an init segment and the
				// MIME type to send.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(fileName);
				chunkId.getChunkType();
				chunkId.getChunkFormat();
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(835 / 241, "") + chunkId.toChunkString());

				// dynamic app context support
				appContext = (IHTTPStreamerApplicationContext) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext != null) {
					HTTPStreamerApplicationContextMPEGDashStreamer mdsAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) appContext;

					// setup the application
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					// get and store the stream domain string
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					IHTTPStreamerSession stream = null;

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(appInstance, queryMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = parseCaptionRequest(appInstance, queryMap);

					// check that we have a valid session
					String uniqSessionId = chunkId.getSessionId();
					// Unlike onManifest, the query result replaces the id even when the query has
					// none.
					if (uniqSessionId.length() <= 0) {
						uniqSessionId = parseSessionId(queryStr);
					}
					queryMap.remove(JSON.concat("", 9 - 12));

					boolean isHTTPOruginOn = appContext.isHTTPOriginOn();
					// http origin license check
					if (isHTTPOruginOn) {
						if ((super.lastHTTPOriginLicenseCheck < 0) || ((nowts - super.lastHTTPOriginLicenseCheck) > 5000)) {
							super.lastHTTPOriginLicenseCheck = nowts;
							try {
								String sinfoKey = (String) MediaStreamBase.sinfo.get("");
								BigInteger sinfoD = (BigInteger) MediaStreamBase.sinfo.get("");
								String sinfoStr = RTMPRequestAdapter.fS(sinfoD.toByteArray(), sinfoKey);
								if (sinfoStr.indexOf(Base64.endsWith(28 + 69, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									if (sinfoStr.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", -43 - -47)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); // unlicensed product
									}
								}
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse res = getOrCreateSession(req, this, appContext, uniqSessionId, streamDomainStr, isHTTPOruginOn, isDvr, nowts);
					stream = res.httpStreamerSession;
					boolean isNewSession = res.didCreate;

					// verify that the requested streamName can be resolved
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(stream, req), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null) {
						if (isNewSession) {
							stream.setStreamExt(streamNameParts.streamExt);
							stream.setStreamName(streamNameParts.resolvedName);
						}

						if (isDvr) {
							DvrSessionInfo dvrSessionInfo = null;
							if (stream != null) {
								dvrSessionInfo = (DvrSessionInfo) stream.getDvrSessionInfo();
								// A chunk request that creates or repairs a session gets DVR state
								// with only the application and DVR id, without versions or a
								// playlist request.
								if (isNewSession || dvrSessionInfo == null)
									stream.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}
						}

						boolean isQuerySigned = false;
						boolean isSessionActive = false;
						// 0 means the session has no type yet. It is derived from the live and DVR
						// flags only after validation passes.
						int sessionType = 0;
						if (stream != null)
						{
							HTTPStreamerSessionValid sv = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith(1055 / 168, ""), stream, req.getRemoteAddr(), nowts, isDvr, isLive);
							isQuerySigned = sv.isValidated;
							isSessionActive = sv.isActive;
							sessionType = stream.getSessionType();
							// Linked here before the validation results are checked, so even a
							// rejected session is kept alive by the ticks in service.
							stream.addHTTPSessionToTCPSession(tcpSession, appContext);
						}

						if (!isQuerySigned) {
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 20 + 9) + requestURL + Base64.endsWith(-51 - 45, ""));
							resp.setResponseCode(403); // return forbidden
							setHTTPResponseHeader4xx(resp, appContext);
							handled = true;
						} else if (!isSessionActive) {
							resp.setResponseCode(403); // return forbidden
							setHTTPResponseHeader4xx(resp, appContext);
							handled = true;
						} else {
							if (stream.getAndClearNotifyCreate())
								notifySessionCreate(stream, appInstance);

							// is the session in the stream domain
							if (!stream.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 923 / 173) + requestURL
										+ Base64.endsWith(900 / 214, "") + streamDomainStr
										+ Base64.endsWith(11 - 31, "") + stream.validStreamDomainToString());
								resp.setResponseCode(403); // return forbidden
								setHTTPResponseHeader4xx(resp, appContext);
								handled = true;
							} else if (isSessionActive) {
								if (stream != null && !stream.isAcceptSession()) {
									WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 75 - 54) + requestURL + Base64.endsWith(508 / 84, ""));
									resp.setResponseCode(403); // return forbidden
									setHTTPResponseHeader4xx(resp, appContext);
									handled = true;
								} else if (stream.isRedirectSession()) {

									WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 27 * 25) + requestURL
											+ Base64.endsWith(54 - -9, "") + stream.getSessionId()
											+ Base64.endsWith(27 * 47, "") + stream.getRedirectSessionURL());
									stream.doSessionRedirect(resp);
									handled = true;
								} else {
									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvr);

									String vodTranscodeNGRP = stream == null ? null : stream.getVODTranscodeNGRP();
									String testVodTranscodeNGRP = queryMap.get(ngrpQueryParameter);
									if (testVodTranscodeNGRP != null)
										vodTranscodeNGRP = testVodTranscodeNGRP;

									long playStart = stream == null ? 0 : stream.getPlayStart();
									long playDuration = stream == null ? -1 : stream.getPlayDuration();
									String playStartStr = queryMap.get(playStartQueryParameter);
									if (playStartStr != null) {
										try {
											playStart = Long.parseLong(playStartStr);
										} catch (Exception e) {}
									}

									String playDurationStr = queryMap.get(playDurationQueryParameter);
									if (playDurationStr != null) {
										try {
											playDuration = Long.parseLong(playDurationStr);
										} catch (Exception e) {}
									}

									// Session type 2 uses the same getIndex call, with play
									// window, captions and transcode group, as the manifest's
									// non-live branch. Type 1 uses the live index. Type 3 leaves
									// the chunk null, which ends in 404. Any other type is logged
									// and answered 404.
									if (sessionType == 2) {
										IHTTPStreamerMPEGDashIndex mpegDashIndex = stream == null ? null
												: ((HTTPStreamerSessionMPEGDash) stream)
														.getIndex(appContext, stream, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest,
																vodTranscodeNGRP);
										if (mpegDashIndex == null)
											break process;

										// A failing chunk lookup is only logged; the chunk stays
										// null and the request ends in 404.
										try {
											mpegDashChunk = mpegDashIndex.getChunk(chunkId);
										} catch (Exception e) {
											WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 25 * 35) + e.toString());
										}

										mimeType = chunkId.getMimeType();

										// Init segments are not logged as played chunks; only
										// media chunks are.
										if (!chunkId.isInit() && mpegDashChunk != null)
											((HTTPStreamerSessionMPEGDash) stream).logVODChunk(mpegDashChunk);
									} else if (sessionType == 1) {
										IHTTPStreamerMPEGDashIndex mpegDashIndex = stream == null ? null
												: ((HTTPStreamerSessionMPEGDash) stream)
														.getIndexLive(appContext, stream, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (mpegDashIndex == null)
										{
											break process;
										}
										try {
											mpegDashChunk = mpegDashIndex.getChunk(chunkId);
										} catch (Exception e) {
											WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(57 * 7, "") + e.toString());
										}

										mimeType = chunkId.getMimeType();

										if (!chunkId.isInit() && mpegDashChunk != null)
											((HTTPStreamerSessionMPEGDash) stream).logLiveChunk(mpegDashChunk);
									} else if (sessionType == 3) {
										// nothing to do
									} else {
										WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(19 + 121, "") + sessionType + Base64.endsWith(-24 - 9, ""));
										break process;
									}

									// return the response body
									if (mpegDashChunk != null) {
										// The play event is logged once per session, guarded by
										// the flag that checkAndSetPlayLogged sets.
										if (!stream.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(logClass).info(null,
													stream.getStream(),
													JSON.concat("", 565 / 177),
													"",
													200,
													stream.getStreamName());

										if (stream != null)
											stream.addUserHTTPHeaders(resp);

										resp.setHeader(JSON.concat("", 31 * 31), mimeType);
										resp.setHeader(Base64.endsWith(20 - 16, ""), mdsAppContext.getCacheControlMediaChunk());
										resp.setHeader(JSON.concat("", 3 * 21), getHTTPDate());
										resp.setHeader(Base64.endsWith(28 - 26, ""), "");

										resp.setHeader(Base64.endsWith(20 + 96, ""), "");

										resp.setHeader(Base64.endsWith(-49 - 46, ""), "");

										resp.setHeader(JSON.concat("", -3 - -32), "");

										// The body is the chunk's fragment list, trimmed to any
										// requested byte range. The returned count is the number
										// of body bytes written and feeds the stats below.
										int writeBytes = setResponseBody(mpegDashChunk.getFragments().getFragments(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 29 * 19) + writeBytes);

										// update the IO stats
										if (stream != null) {
											// Body bytes are counted on the session's media stream
											// when it has one. The session's own counter adds the
											// header size.
											IMediaStream httpSessionStream = stream.getStream();
											if (httpSessionStream != null)
												httpSessionStream.getMediaIOPerformance().incrementMessagesOut(writeBytes, 1);
											stream.getIOPerformanceCounter().incrementMessagesOut(writeBytes + resp.getHeaderSize(), 1);
										}

										handled = true;
									}
								}
							}
						}
					}
				} else {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 33 * 19) + requestURL + Base64.endsWith(158 / 33, "") + appName + "" + appInstanceName + JSON.concat("", 634 / 109));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 49 * 9) + e.toString());
			e.printStackTrace();
		}

		// Same ending as onManifest; since nothing here sets pendingRequest, an unhandled chunk
		// request always gets 404.
		if (!handled) {
			if (pendingRequest)
				tcpSession.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else {
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appContext);
			}
		}
	}

	/**
	 * Called through the factory interface when getOrCreateSession needs a new session, because
	 * the handlers pass this adapter as the factory.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionMPEGDash();
	}

	/**
	 * Builds the caption request from the caption language parameter. With the parameter absent or
	 * empty, or a language list that fails to parse, the returned TimedTextRequest has none of the
	 * three fields set. The value is lowercased before parsing and stored, so for example "EN,FR"
	 * is handled as "en,fr".
	 */
	private final TimedTextRequest parseCaptionRequest(IApplicationInstance appInstance, Map<String, String> queryMap) {
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		String captionLanguages = queryMap.get(captionLanguageQueryParameter);

		if (StringUtils.isNotEmpty(captionLanguages)) {
			captionLanguages = captionLanguages.toLowerCase();

			try {
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionLanguages);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(captionLanguages);
				timedTextRequest.setLanguageIDs(languageIDs);
			} catch (Exception e) {
				return timedTextRequest;
			}
		}

		return timedTextRequest;
	}
}

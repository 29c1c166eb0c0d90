/*
 * Runs one RTSP-style client conversation for a media caster and turns the server's answers into a
 * session description. doConnect opens the TCP session, onOpen sends the first request, and
 * handleRequestResponse matches each response to pendingRequests by CSeq and sends the next
 * request in the chain. That chain is a follow-up request, then a body whose lines become
 * RTSPTrack entries, then one per-track request per track, and finally buildSessionDescription,
 * which publishes the text returned by getSDPData. Incoming bytes pass through onMessage's queue
 * into decodeMessage when rtpTransportMode is 2, or into decodeMessageInterleaved when it is 1,
 * which also splits out '$'-framed channel data for the RTPTrack handlers mapped in sessionStart.
 * doIdle sends keep-alive requests on a timer, and close releases the acquired UDP ports and sends
 * one last request. The worker's monitor guards most fields; bufferLock guards only the input
 * queue.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum size of the pendingBuffer that decodeMessage allocates. A larger first chunk gets a
	 * buffer of exactly its own length instead, so a 5000-byte chunk allocates 5000 bytes and a
	 * 300-byte chunk allocates 2048.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Holds the credentials and challenge values from a successful 401 exchange so that later
	 * requests can carry an authorization header without waiting for another challenge.
	 * handleRequestResponse creates it only when resendAuthHeader is true, and onOpen clears it.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		/**
		 * When set, getResponse returns this value as the whole header and ignores every other
		 * field.
		 */
		String basicCredentials = null;

		/**
		 * Builds the authorization header value for one outgoing request. baseUrl here is the
		 * parameter, which callers fill with the request target, not the worker's field. Each call
		 * that has no basicCredentials advances the shared authNonceCounter and recomputes the
		 * digest, so the same AuthInfo yields a different header for each request.
		 */
		public String getResponse(String method, String baseUrl)
		{
			String ret = "";

			if (this.basicCredentials != null)
				return this.basicCredentials;

			try
			{
				URI url = new URI(baseUrl);
				// Rebuilding the URI with a null user-info part keeps any credentials embedded in
				// the target out of the digest URI. If parsing fails, the exception is swallowed
				// and this.uri keeps the value from the previous call or from the challenge.
				URI finalUri = new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
				
				// authUseFullUri picks the whole rebuilt URI; otherwise only the path goes into
				// the digest, for example only the path part of a target that also names a host
				// and port.
				if (authUseFullUri)
					this.uri = finalUri.toString();
				else
					this.uri = url.getPath();
			}
			catch (Exception e)
			{
			}
			
			// The count comes from the worker-wide authNonceCounter, the same counter
			// handleRequestResponse uses for the first authenticated retry, so the count keeps
			// rising across both code paths.
			this.nonceCount = authNonceCounter + "";
			while (this.nonceCount.length() < 8)
				this.nonceCount = "" + this.nonceCount;
			authNonceCounter++;

			this.method = method;
			// The digest uses the method and the uri computed above, together with the realm,
			// nonce and qop stored from the challenge.
			String digest = MD5DigestUtils.generateAuth(method, this.uri, this.username, this.password, this.realm, this.nonce, this.qop, this.nonceCount, this.clientNonce);

			ret += Base64.endsWith(43 * 39, "") + this.username + "";
			ret += JSON.concat("", -1 - -13) + this.realm + "";
			ret += JSON.concat("", 45 * 57) + this.nonce + "";
			ret += JSON.concat("", 197 / 47) + this.uri + "";
			// The qop, count and client nonce fields are added only when the challenge supplied a
			// qop, which matches the inputs generateAuth received.
			if (this.qop != null)
			{
				ret += JSON.concat("", -50 - 45) + this.qop + "";
				ret += JSON.concat("", 9 + 83) + this.nonceCount;
				ret += JSON.concat("", 141 / 31) + this.clientNonce + "";
			}
			ret += JSON.concat("", 10 - 45) + digest + "";

			return Base64.endsWith(498 / 102, "") + ret;
		}
	}

	/**
	 * Holds one binary payload found while decoding under the worker's lock, for later delivery to
	 * its handler after the lock is released. data is the decode array itself, and offset and
	 * length select the payload within it.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Binds one interleaved channel number to the handler that receives its payloads.
	 */
	class TrackHolder
	{
		/**
		 * Cleared after the first payload on the channel, so the info message about that channel
		 * is logged only once.
		 */
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/*
	 * constants
	 */
	public static final String[] RTSP_COMMANDS = { JSON.concat("", 844 / 211), JSON.concat("", 1082 / 212), Base64.endsWith(-42 - 12, ""), Base64.endsWith(109 - 28, ""), JSON.concat("", 27 - 7), JSON.concat("", 1452 / 246), Base64.endsWith(69 + 7, ""), JSON.concat("", 85 + 38), JSON.concat("", 57 - -21), Base64.endsWith(424 / 64, ""),
			JSON.concat("", 36 + 24) };

	/**
	 * Holds one section of the parsed description body: its track id, its raw lines in order, and
	 * the transport header the server returned for it. The instance stored under the fixed session
	 * id collects the lines that appear before the first media line.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		/**
		 * Set from the per-track response. The getters below parse it on first use.
		 */
		public String transport = null;

		/**
		 * Becomes true after the first parseTransport call, even one that failed, so the header is
		 * parsed at most once per track.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * Stays -1 unless a connection line in the description carries a value greater than zero.
		 * parseTransport never changes it.
		 */
		private int ttl = -1;
		/**
		 * Starts at 0. parseTransport sets it to 2 or 1 from markers in the first segment of the
		 * transport header.
		 */
		private int transportProtocol = 0;

		/**
		 * URL that the per-track request for this track was sent to.
		 */
		private String trackUrl = null;

		/**
		 * Splits the transport header into segments on a separator constant and fills the fields
		 * from segments that start with known markers. When a segment repeats a marker, the later
		 * segment overwrites the earlier value. Any exception is logged and the fields parsed so
		 * far are kept.
		 */
		private final void parseTransport()
		{
			try
			{
				if (this.transport != null)
				{
					String[] parts = this.transport.split(JSON.concat("", 5 - 50));
					if (parts.length > 0)
					{
						// Only the first segment is checked for the protocol markers. If both
						// markers appear, the second check runs last and leaves the value at 1.
						String part = parts[0].trim();
						if (part.indexOf(Base64.endsWith(29 * 11, "")) >= 0)
							this.transportProtocol = 2;
						if (part.indexOf(Base64.endsWith(37 * 63, "")) >= 0)
							this.transportProtocol = 1;
					}

					for (int idx = 0; idx < parts.length; idx++)
					{
						String part = parts[idx].trim();
						// The multicast flag comes from a segment that matches the marker exactly,
						// ignoring case. The other markers match by prefix.
						if (part.equalsIgnoreCase(Base64.endsWith(8 + 87, "")))
							this.multicast = true;
						else if (part.startsWith(JSON.concat("", 39 * 21)))
						{
							// get the value
							int index = part.indexOf("");
							if (index < 0)
								index = part.indexOf("");

							if (index >= 0)
							{
								// ssrcStr keeps the raw text even when hex decoding fails.
								this.ssrcStr = part.substring(index + 1);
								byte[] ssrcBA = BufferUtils.decodeHexString(this.ssrcStr);
								// If the hex text does not decode, ssrc stays 0, and
								// buildSessionDescription writes no ssrc line because it requires
								// a value greater than zero.
								if (ssrcBA != null)
									this.ssrc = BufferUtils.byteArrayToLong(ssrcBA, 0, ssrcBA.length);
							}
						}
						else if (part.startsWith(Base64.endsWith(-61 + 85, "")))
						{
							int index = part.indexOf("");
							if (index < 0)
								index = part.indexOf("");
							if (index >= 0)
								this.destination = part.substring(index + 1);
						}
						else if (part.startsWith(JSON.concat("", 589 / 184)))
						{
							int index = part.indexOf("");
							if (index < 0)
								index = part.indexOf("");
							if (index >= 0)
								this.mode = part.substring(index + 1);
						}
						else if (part.startsWith(JSON.concat("", 78 + 93)))
						{
							// get the value
							int index = part.indexOf("");
							if (index < 0)
								index = part.indexOf("");
							if (index >= 0)
							{
								String sub = part.substring(index + 1);
								int subIndex = sub.indexOf("");
								if (subIndex >= 0)
								{
									String portStr = sub.substring(0, subIndex);
									String portStr2 = sub.substring(subIndex + 1);
									try
									{
										// The first port is stored before the second is parsed. If
										// only the second number is malformed, clientPort changes
										// and clientCPort keeps its earlier value.
										this.clientPort = Integer.parseInt(portStr);
										this.clientCPort = Integer.parseInt(portStr2);
									}
									catch (Exception e2)
									{
									}
								}
							}
						}
						else if (part.startsWith(JSON.concat("", 123 + 48)))
							if (this.transportProtocol == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(43 * 21, "") + this.transport);
							else
							{
								// Reached only when transportProtocol is not 2. For protocol 2
								// this second port marker is logged as a warning and ignored. When
								// both port markers are present, this one parses the same way as
								// the previous branch and overwrites its ports.
								int index = part.indexOf("");
								if (index < 0)
									index = part.indexOf("");
								if (index >= 0)
								{
									// get the value
									String sub = part.substring(index + 1);
									int subIndex = sub.indexOf("");
									if (subIndex >= 0)
									{
										String portStr = sub.substring(0, subIndex);
										String portStr2 = sub.substring(subIndex + 1);
										try
										{
											this.clientPort = Integer.parseInt(portStr);
											this.clientCPort = Integer.parseInt(portStr2);
										}
										catch (Exception e2)
										{
										}
									}
								}
							}
					}
				}
			}
			catch (Exception e)
			{
				// The catch sits outside the segment loop, so one bad segment stops parsing of all
				// later segments.
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(17 - -56, "") + e.toString());
			}

			// Set after the catch, so a failed parse is not retried by later getter calls.
			this.parsed = true;
		}

		/**
		 * Does not trigger parsing, so this returns null until another getter has called
		 * parseTransport.
		 */
		public String getSSRCStr()
		{
			return this.ssrcStr;
		}

		/**
		 * SSRC as a long built from the decoded hex bytes; 0 when no ssrc segment was present or
		 * it did not decode.
		 */
		public long getSSRC()
		{
			if (!this.parsed)
				parseTransport();
			return this.ssrc;
		}

		/**
		 * Client RTP port. It is first set from the media line's port in the description and
		 * replaced later if the transport header supplies a port pair.
		 */
		public int getClientPort()
		{
			if (!this.parsed)
				parseTransport();
			return this.clientPort;
		}

		public int getClientCPort()
		{
			if (!this.parsed)
				parseTransport();
			return this.clientCPort;
		}

		public String getDestination()
		{
			if (!this.parsed)
				parseTransport();
			return this.destination;
		}

		public String getMode()
		{
			if (!this.parsed)
				parseTransport();
			return this.mode;
		}

		public boolean isMulticast()
		{
			if (!this.parsed)
				parseTransport();
			return this.multicast;
		}

		/**
		 * Does not parse the transport header; the value comes only from connection lines in the
		 * description.
		 */
		public int getTTL()
		{
			return this.ttl;
		}
	}

	/**
	 * Source of the media caster properties, the vhost RTPContext that hands out UDP ports, and
	 * the media caster connection.
	 */
	private IApplicationInstance appInstance = null;

	/**
	 * Final description text written by buildSessionDescription. It stays null until every
	 * selected track has had its per-track request answered, and sessionStart does nothing while
	 * it is null.
	 */
	private String sessionDescription = null;
	/**
	 * Raw body of the description response, stored with its line breaks normalized before it is
	 * split into lines.
	 */
	private String sdpBody = null;

	/**
	 * URL as passed to doConnect. baseUrl is the same URL with any user info removed when
	 * removeUserInfo is set; it is the target of most requests and the key used with the session
	 * singleton.
	 */
	private String requestUrl = null;
	private String baseUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler messageHandler;

	/**
	 * Sequence number for the next outgoing request. Every request built here takes the current
	 * value and increments it, except replies written in handleResponse, which echo the CSeq of
	 * the message they answer.
	 */
	private int cseq = 1;
	/**
	 * Text bytes received but not yet consumed. Bytes from pendingStart up to pendingEnd are still
	 * unparsed; the consumed prefix stays in the array until the whole buffer has been consumed.
	 */
	private byte[] pendingBuffer = null;
	private int pendingEnd = 0;
	private int pendingStart = 0;
	/**
	 * Requests awaiting a response, keyed by CSeq. handleResponse looks up a response's CSeq here
	 * and then removes the run of consecutive lower keys below it.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Ids of the tracks selected for setup, in the order the description listed them. tracksById
	 * also holds the session-level pseudo track, which is never in trackIds.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	/**
	 * Position in trackIds of the next track to set up. It increases by one for each per-track
	 * request sent and is not reset when a description is parsed again.
	 */
	private int nextTrackIndex = 0;
	/**
	 * Taken from the first response that carries one. It is never replaced afterwards and is added
	 * to later requests.
	 */
	private String sessionId = null;
	/**
	 * Timeout reported with the session id; buildSessionDescription halves it to get the ping
	 * interval.
	 */
	private int sessionTimeout = 0;

	/**
	 * Ping interval in milliseconds used when the server reported no session timeout. A value of 0
	 * disables pinging when there is also no timeout.
	 */
	private int validationFrequency = 15000;
	/**
	 * When true, tracks whose media type matches neither the audio nor the video marker are left
	 * out of trackIds.
	 */
	private boolean filterUnknownTracks = false;
	private boolean removeUserInfo = true;
	private String bindIpAddress = null;
	/**
	 * When greater than zero, its value is sent as an extra header on each per-track request.
	 */
	private int blockSize = 0;
	
	/**
	 * First port of each UDP pair acquired from RTPContext for non-multicast track setups; close
	 * releases every entry.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	
	/**
	 * Lowercased copies of RTSP_COMMANDS, filled once in the constructor.
	 */
	private Set<String> knownCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * -1 keeps doIdle from pinging. buildSessionDescription sets the current time once a timeout
	 * or validationFrequency is available.
	 */
	private long lastPingTime = -1;
	/**
	 * Milliseconds between keep-alive requests; replaced in buildSessionDescription.
	 */
	private int pingInterval = 30000;

	/**
	 * User-info part of the connect URL. In a 401 exchange it is split into a username and a
	 * password, or Base64-encoded whole for the other header type.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuth = true;
	private boolean authUseFullUri = false;
	/**
	 * Bytes at the end of a chunk that did not yet form a complete frame or message.
	 * decodeMessageInterleaved places them in front of the next chunk.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Number of track setups made in mode 1. Setup number n asks for channels 2n and 2n+1, so the
	 * third setup asks for 4 and 5.
	 */
	private int interleaveChannelCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the RTP or RTCP handler of a track. sessionStart
	 * rebuilds it in mode 1, and close clears it.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Payloads collected while decoding under the worker's lock. onMessage delivers them and
	 * clears the list after the lock is released; the start-response handling also queues sender
	 * reports here.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * Value of the content-base header from the description response. When useContentBase is set,
	 * it is the prefix for relative track URLs and the target of the start request.
	 */
	private String contentBase = null;

	private boolean debugEnabled = false;
	/**
	 * Shared nonce-count counter for both the first authenticated retry and every later
	 * AuthInfo.getResponse call; it increases by one per use.
	 */
	private int authNonceCounter = 1;
	/**
	 * When true, a successful 401 exchange leaves an AuthInfo behind so later requests
	 * authenticate without another challenge.
	 */
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	/**
	 * Rtpmap text added by buildSessionDescription for tracks whose description lacks a line with
	 * the checked prefix; null disables the addition for that media kind.
	 */
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * 1 selects interleaved transport over the control connection; any other value, 2 by default,
	 * takes the UDP or multicast path.
	 */
	private int rtpTransportMode = 2;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;
	/**
	 * Maps each per-track request URL to its track id so that URLs named in the start response can
	 * be resolved to RTPTrack objects.
	 */
	private Map<String, String> trackUrlToId = new HashMap<String, String>();
	/**
	 * Command sent by sendPing; applyContext can replace it.
	 */
	private String keepAliveCommand = JSON.concat("", 121 + 108);

	/**
	 * Precedence of settings, from lowest to highest: field defaults, media caster properties, the
	 * RTPMediaCaster's transport mode, an explicit boolean transport property, then the context
	 * argument. debugEnabled is also forced on when the class logger is at debug level.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		this.provider = provider;
		this.appInstance = appInstance;

		mediaCaster = provider.getMediaCaster();

		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		messageHandler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties mcProps = appInstance.getMediaCasterProperties();
		if (mcProps != null)
		{
			// A fresh context loaded from the application's media caster properties goes through
			// the same applyContext path as the explicit context below.
			RTPSessionDescriptionDataProviderBasicRTSPContext mcContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			mcContext.loadSettings(mcProps);
			applyContext(mcContext);

			if (mediaCaster instanceof RTPMediaCaster)
				rtpTransportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			
			// When this key is present, its boolean value replaces any mode set above: true gives
			// mode 1, and false or an unreadable value gives mode 2.
			if (mcProps.containsKey(JSON.concat("", -9 - 18)))
			{
				if (mcProps.getPropertyBoolean(Base64.endsWith(861 / 148, ""), false))
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}
		}

		// Applied last, so values from the caller's context override everything set from the
		// properties.
		applyContext(context);
		
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			this.debugEnabled = true;

		// build set of commands
		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Copies each setting of the context into its field, passing the field's current value to each
	 * get call. A null context changes nothing.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;

		this.rtpTransportMode = context.rtpTransportMode.get(this.rtpTransportMode);
		this.validationFrequency = context.rtspValidationFrequency.get(this.validationFrequency);
		this.bindIpAddress = context.rtspBindIpAddress.get(this.bindIpAddress);
		this.blockSize = context.rtspBlockSize.get(this.blockSize);
		this.useContentBase = context.rtspUseContentBase.get(this.useContentBase);
		this.filterUnknownTracks = context.rtspFilterUnknownTracks.get(this.filterUnknownTracks);
		this.debugEnabled = context.debugRTSPSession.get(this.debugEnabled);
		this.urlDecodeAuth = context.rtspURLDecodeAuthentication.get(this.urlDecodeAuth);
		this.removeUserInfo = context.rtspRemoveUserInfo.get(this.removeUserInfo);
		this.authUseFullUri = context.rtspAuthenticationUseFullURI.get(this.authUseFullUri);
		this.resendAuthHeader = context.rtspResendAuthenticationHeader.get(this.resendAuthHeader);
		this.streamVideoTrack = context.rtspStreamVideoTrack.get(this.streamVideoTrack);
		this.streamAudioTrack = context.rtspStreamAudioTrack.get(this.streamAudioTrack);
		this.defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(this.defaultAudioRtpMap);
		this.defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(this.defaultVideoRtpMap);
		this.keepAliveCommand = context.rtspKeepAliveCommand.get(this.keepAliveCommand);
	}
	
	/**
	 * Writes at debug level when the logger allows it, otherwise at info level, so messages
	 * guarded by debugEnabled still appear when the logger is above debug.
	 */
	public void logDebug(String message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}

	public void logDebug(WMSLogger logger, String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
	
	/**
	 * Sends the keep-alive command to baseUrl with the session id and, once authentication has
	 * happened, an authorization header. It is registered in pendingRequests so its response is
	 * matched like any other. doIdle calls it only while ioSession is non-null, and any exception
	 * during the send is logged.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

			request.setCommand(this.keepAliveCommand);
			request.setTarget(this.baseUrl);
			request.setCSeq(cseq);
			if (authInfo != null)
				request.addHeader(Base64.endsWith(22 - 38, ""), this.authInfo.getResponse(request.getCommand(), request.getTarget()));

			if (this.sessionId != null)
				request.addHeader(JSON.concat("", 1071 / 161), this.sessionId);

			// The CSeq is consumed before the write, so a failed send still leaves a gap in the
			// sequence.
			pendingRequests.put(new Integer(cseq), request);
			cseq++;

			provider.rtspMessageHook(request);

			byte[] message = request.getMessage();

			if (this.debugEnabled)
				logDebug(Base64.endsWith(782 / 195, "") + request.getCommand());

			this.ioSession.write(ByteBuffer.wrap(message));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(25 - -28, "") + e.toString());

			e.printStackTrace();
		}
	}

	/**
	 * Starts the conversation on a newly opened session. The request is marked as the initial one,
	 * which is what makes handleRequestResponse send the follow-up request. The session is
	 * registered with the singleton under baseUrl even if sending throws, because the registration
	 * sits outside the try.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				// Clearing authInfo means the first request on this session carries no
				// authorization header, and any later 401 starts a new exchange.
				this.authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

				request.setCommand(JSON.concat("", 734 / 151));
				request.setTarget(this.baseUrl); 
				request.setCSeq(cseq);
				request.setInitialReq(true);

				pendingRequests.put(new Integer(cseq), request);
				cseq++;

				provider.rtspMessageHook(request);

				byte[] message = request.getMessage();

				if (this.debugEnabled)
					logDebug(Base64.endsWith(63 - 48, "") + request.getCommand() + "" + this.baseUrl + "\n" + request.toString());

				session.write(ByteBuffer.wrap(message));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 1296 / 249) + e.toString());

			e.printStackTrace();
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.baseUrl, session);
	}

	/**
	 * Nulls ioSession under the worker's lock so that doIdle, sessionStart and close stop writing
	 * to the closed session, then removes it from the singleton under baseUrl.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.ioSession = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(35 * 15, ""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.baseUrl, session);
	}

	/**
	 * True while one thread is draining queuedBuffers; bufferLock guards both this flag and the
	 * queue.
	 */
	private boolean messageInProgress = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Serializes input so that only one thread decodes at a time, in arrival order. A thread that
	 * finds another already draining only enqueues its buffer and returns, and the draining thread
	 * processes that buffer in its loop.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer data = null;
		synchronized (bufferLock)
		{
			queuedBuffers.add(message);
			if (!messageInProgress)
			{
				data = queuedBuffers.remove(0);
				messageInProgress = true;
			}
			else
				return;
		}
		
		while (true)
		{
			// The mode is read again for each buffer, so a change made through
			// setRTPRequestTransportMode takes effect on the next buffer.
			if (this.rtpTransportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, data);
				}
	
				// any interleaved data should be processed outside the synchronized block
				for (PenndingInterleaveMessage m : this.pendingInterleaved)
					m.handler.handleMessage(null, m.data, m.offset, m.length);
				// Only the draining thread reaches this code, so the list is not touched by two
				// threads at once even though it is cleared without the worker's lock.
				this.pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, data);
				}
			}

			// keep decoding messages until there is no more data
			// in the queue
			synchronized (bufferLock)
			{
				// Finding the queue empty and clearing the flag happen inside one bufferLock
				// block, so a buffer added at that moment is either taken by this loop or starts a
				// new drainer.
				if (queuedBuffers.size() > 0)
					data = queuedBuffers.remove(0);
				else
				{
					messageInProgress = false;
					break;
				}
			}
		}
	}

	/**
	 * Walks a chunk that mixes text responses with binary frames. Each frame is a '$' byte, a
	 * channel byte and a two-byte big-endian length, followed by the payload. A frame for a mapped
	 * channel is queued for its handler, a frame for an unmapped channel is skipped, and text is
	 * passed to processBuffer one complete message at a time. An incomplete frame or message at
	 * the end is kept as leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		byte[] data = message.array();
		int dataLen = message.limit();

		// prepend data left over from the previous call
		if (this.leftover != null)
		{
			RtmpLeftover nLeftover = this.leftover;
			this.leftover = null;
			// The new array holds the leftover bytes first and the new chunk after them, so
			// offsets below start at the oldest unconsumed byte.
			byte[] newData = new byte[dataLen + nLeftover.len];
			System.arraycopy(nLeftover.buffer, nLeftover.offset, newData, 0, nLeftover.len);
			System.arraycopy(data, 0, newData, nLeftover.len, dataLen);
			data = newData;
			dataLen = data.length;
		}

		int datOfs = 0;

		// give each handler (RTSP response or RTP data) a chance at the data
		// until there are no more handlers or no more data
		do
		{
			// look for interleaved data message
			if (data[datOfs] == '$')
			{
				// we need at least four bytes to know how big the message is
				if (dataLen - datOfs < 4)
					break;
				// Example: header bytes 0x24 0x01 0x05 0xDC give channel 1 and length 0x05DC =
				// 1500, so 1504 bytes must be present before the frame is taken.
				int len = ((data[datOfs + 2] & 0x000000FF) << 8) + (data[datOfs + 3] & 0x000000FF);
				if (dataLen - datOfs >= len + 4)
				{
					int chId = data[datOfs + 1] & 0x000000FF;
					TrackHolder tHolder = this.interleaveTracks.get(new Integer(chId));
					if (tHolder != null)
					{
						PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
						// The payload is not copied; the handler later reads it from this array at
						// offset datOfs + 4.
						pim.data = data;
						pim.offset = datOfs + 4;
						pim.length = len;
						pim.handler = tHolder.handler;
						this.pendingInterleaved.add(pim);
						
						if (tHolder.firstMessage)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(-62 - 57, "") + chId);
							tHolder.firstMessage = false;
						}
					}
					
					// Frames on unmapped channels advance the offset too, so their bytes are
					// consumed and dropped.
					datOfs += len + 4;
				}
				else
					break;
			}
			else
			{
				// we need to have an entire header to even check the message length
				int quickParse[] = RTSPRequestMessage.quickParseHeader(data, datOfs, dataLen - datOfs);
				// A null result means the header is not complete yet, so decoding stops and the
				// remaining bytes become leftover.
				if (quickParse == null)
					break;

				// if this header is split then we must wait for more data
				if (dataLen - datOfs < quickParse[0] + quickParse[1])
					break;

				// we have the full header -- process it
				processBuffer(session, data, datOfs, quickParse[0] + quickParse[1]);
				datOfs += quickParse[0] + quickParse[1];
			}

		}
		while (datOfs < dataLen);

		// if data hasn't been used then save the leftovers
		if (datOfs < dataLen)
		{
			// Copying the tail into a new array lets the next call build its combined buffer from
			// this leftover alone.
			byte[] leftoverData = new byte[dataLen - datOfs];
			System.arraycopy(data, datOfs, leftoverData, 0, (dataLen - datOfs));

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
			this.leftover = leftover;
		}
	}

	/**
	 * Appends a text chunk to pendingBuffer, lets processBuffer consume as many complete responses
	 * as it can, and keeps the rest. Example: a first chunk of 3000 bytes holding one 2800-byte
	 * response leaves pendingStart at 2800, with 200 bytes waiting for more data.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message != null)
			{
				int byteRead = message.remaining();

				if (this.pendingBuffer == null)
				{
					this.pendingStart = 0;
					this.pendingEnd = 0;
					this.pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, byteRead)];
				}

				// The buffer grows to exactly the bytes needed. The copy keeps the whole array
				// from index 0, consumed prefix included, so pendingStart stays valid.
				if (this.pendingEnd + byteRead > this.pendingBuffer.length)
				{
					byte[] newBuffer = new byte[this.pendingEnd + byteRead];
					System.arraycopy(this.pendingBuffer, 0, newBuffer, 0, pendingEnd);
					this.pendingBuffer = newBuffer;
				}

				message.get(this.pendingBuffer, this.pendingEnd, byteRead);
				this.pendingEnd += byteRead;

				int messageComplete = processBuffer(session, this.pendingBuffer, this.pendingStart, this.pendingEnd - this.pendingStart);
				
				this.pendingStart += messageComplete;

				// The buffer is dropped only once everything has been consumed; otherwise it keeps
				// growing until a chunk ends exactly on a message boundary.
				if (this.pendingStart == this.pendingEnd)
				{
					this.pendingStart = 0;
					this.pendingEnd = 0;
					this.pendingBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(35 * 51, "") + e.toString());
		}
	}

	/**
	 * Parses every complete response in the range first and only then handles them in order. The
	 * return value is the number of bytes belonging to parsed responses, so a partial message at
	 * the end is left unconsumed. If parsing throws, the responses already parsed are still
	 * handled and their bytes still counted.
	 */
	private final int processBuffer(IoSession session, byte[] data, int offset, int length)
	{
		int dataOfs = 0;
		int dataRemaining = length;
		int totalCount = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responseList = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			do
			{
				// figure out how long this next response message is
				int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, dataOfs + offset, dataRemaining);

				// in the odd case where we have left over data and it isn't
				// enough
				// to make a complete response then we are done processing this
				// batch
				if (responseLength == 0 || responseLength > dataRemaining)
					break;

				// we have a full message to parse
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context is the content base once it is known, otherwise a fixed
				// label.
				response.setLoggingContext(this.contentBase == null ? Base64.endsWith(13 - -8, "") : this.contentBase);
				response.parseMessage(data, dataOfs + offset, responseLength);
				responseList.add(response);

				// move to next next chunk of data
				dataOfs += responseLength;
				dataRemaining -= responseLength;
				totalCount += responseLength;
			}
			while (dataRemaining != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(17 + 97, "") + e.toString());
		}

		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : responseList)
				handleResponse(session, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", -57 - -23) + e.toString());
		}
		
		return totalCount;
	}

	/**
	 * Routes one parsed message. Messages whose protocol field equals the checked constant are not
	 * looked up in pendingRequests; a reply is written at once instead, carrying the session id,
	 * the auth header if any, and the message's own CSeq. All other messages are matched by CSeq
	 * against pendingRequests, and an unknown CSeq is logged. Messages with a negative CSeq are
	 * logged and dropped.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cseq = response.getCSeq();
			if (cseq < 0)
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 1548 / 250));
			else
			{
				String protocol = response.getProtocol();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (this.debugEnabled)
					logDebug(logger, Base64.endsWith(596 / 107, "") + response.toString());
				if (protocol.equalsIgnoreCase(Base64.endsWith(-27 - -48, "")))
				{
					// The session id may arrive on any message, not only on a response to one of
					// this worker's requests.
					if (this.sessionId == null)
					{
						String newSessionId = response.getSessionId();
						if (newSessionId != null)
						{
							this.sessionId = newSessionId;
							this.sessionTimeout = response.getSessionTimeout();
						}
					}
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

					request.setCommand(response.getResponse());
					request.setTarget(Base64.endsWith(518 / 93, ""));
					request.setProtocol(Base64.endsWith(110 + 79, ""));
					if (this.sessionId != null)
						request.addHeader(Base64.endsWith(27 + 17, ""), this.sessionId);
					if (this.authInfo != null)
						request.addHeader(Base64.endsWith(5 * 19, ""), this.authInfo.getResponse(request.getCommand(), request.getTarget()));
					// The reply reuses the incoming CSeq and does not advance the worker's counter
					// or enter pendingRequests.
					request.setCSeq(response.getCSeq());
					
					provider.rtspMessageHook(request);

					if (this.debugEnabled)
						logDebug(logger, Base64.endsWith(406 / 116, "") + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() + JSON.concat("", 102 + 24) + response.getCSeq() + JSON.concat("", 75 + 125) + this.sessionId);
					session.write(ByteBuffer.wrap(request.getMessage()));

				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cseq));
					if (request != null)
					{
						handleRequestResponse(session, request, response);
						// The matched request itself stays in the map; only the run of consecutive
						// lower CSeq keys is removed. Example: with pending keys 3, 4 and 5, a
						// response to 5 removes 4 and 3 and keeps 5. That entry is removed only
						// when a response to 6 arrives, and the handled flag makes a repeated
						// response to 5 a no-op in the meantime.
						cseq--;
						while (true)
						{
							if (this.pendingRequests.remove(new Integer(cseq)) == null)
								break;
							cseq--;
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(29 * 5, "") + cseq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 103 - 21) + e.toString());
		}
	}

	/**
	 * Advances the conversation according to the command of the request being answered: a 401
	 * answer triggers one authenticated retry, and each other command branch sends the next
	 * request or stores data from the response. The handled flag stops a request from being
	 * processed twice.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (this.debugEnabled)
				logDebug(JSON.concat("", 118 / 31) + request.getCommand() + JSON.concat("", 3 * 41) + response.getHeader(Base64.endsWith(63 * 37, "")) + JSON.concat("", 37 + 62) + response.getStatus() + JSON.concat("", 121 - 97) + request.isHandled());

			if (request.isHandled())
				return;
			int status = response.getStatus();

			if (this.sessionId == null)
			{
				String newSessionId = response.getSessionId();
				if (newSessionId != null)
				{
					this.sessionId = newSessionId;
					this.sessionTimeout = response.getSessionTimeout();
				}
			}

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			// A 401 is handled before the command branches, whatever command the request carried.
			// The retry is a clone, so its answer later goes through the command branch of the
			// original.
			if (status == 401)
			{
				// A 401 in answer to a request that was already an authenticated retry is only
				// logged, which limits each request to one retry.
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.concat("", 57 * 3) + status + Base64.endsWith(48 - 35, ""));
				}
				else
				{
					if (this.userInfo != null)
					{
						// userInfo is split at a separator into a username and a password; without
						// the separator the whole text becomes the username and the password is
						// empty.
						int idx = this.userInfo.indexOf("");

						String username = this.userInfo;
						String password = "";

						if (idx >= 0)
						{
							password = this.userInfo.substring(idx + 1);
							username = this.userInfo.substring(0, idx);
						}

						// Each part is URL-decoded separately, and a decoding failure keeps the
						// undecoded text. This affects only the digest branch; the other branch
						// encodes the raw userInfo.
						if (this.urlDecodeAuth)
						{
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, Base64.endsWith(192 / 54, ""));
								}
								catch (Exception e)
								{
								}
							}

							if (username != null)
							{
								try
								{
									username = URLDecoder.decode(username, Base64.endsWith(31 + 25, ""));
								}
								catch (Exception e)
								{
								}
							}
						}

						// look at all the authenticate headers and choose one
						String bestHeader = null;
						String basicHeader = null;
						String lastHeader = null;

						// When several challenge headers share a prefix, the last one wins.
						// lastHeader keeps the final header of any kind so it can be logged when
						// neither prefix matches.
						List<String> headerList = response.getHeaderList(JSON.concat("", 19 - 26));
						for (String header : headerList)
						{
							if (header.toLowerCase().startsWith(Base64.endsWith(63 * 61, "")))
								bestHeader = header;
							else if (header.toLowerCase().startsWith(Base64.endsWith(3 - -16, "")))
								basicHeader = header;

							lastHeader = header;
						}

						if (bestHeader != null)
						{
							// The prefix text is cut off by its length, and the rest is parsed
							// into key and value pairs.
							String wwwAuthenticate = bestHeader.substring(Base64.endsWith(28 + 120, "").length());

							Map<String, String> wwwAuthenticateValues = AuthenticationUtils.parseAuthenticationValues(wwwAuthenticate);

							String realm = null;
							String nonce = null;
							String cnonce = null;
							String qop = null;
							String uri = null;
							String digest = null;
							
							// The digest URI comes from baseUrl, rebuilt without user info and
							// taking the full URI or only the path as authUseFullUri directs. A
							// uri value present in the challenge replaces it.
							try
							{
								URI url = new URI(this.baseUrl);
								URI finalUri = new URI(url.getScheme(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getFragment());
								
								if (this.authUseFullUri)
									uri = finalUri.toString();
								else
									uri = url.getPath();
							}
							catch (Exception e)
							{
							}
							
							String method = request.getCommand();

							realm = wwwAuthenticateValues.get(Base64.endsWith(19 + 107, ""));
							nonce = wwwAuthenticateValues.get(Base64.endsWith(850 / 180, ""));
							qop = wwwAuthenticateValues.get(Base64.endsWith(63 * 51, ""));
							if (wwwAuthenticateValues.containsKey(JSON.concat("", 654 / 101)))
								uri = wwwAuthenticateValues.get(Base64.endsWith(23 * 21, ""));

							String nc = null;
							if (qop != null)
							{
								// Four random bytes from SecureRandom are encoded as the client
								// nonce, which comes out as 8 hex characters. The count and client
								// nonce exist only when the challenge carries a qop; otherwise
								// both stay null.
								byte[] rand = new byte[4];
								Random r = new SecureRandom();
								r.nextBytes(rand);
								cnonce = BufferUtils.encodeHexString(rand);
								nc = authNonceCounter + "";
								while (nc.length() < 8)
									nc = "" + nc;
								authNonceCounter++;
							}

							if (this.resendAuthHeader)
							{
								// Values are stored so that later requests can authenticate
								// through AuthInfo.getResponse without another challenge.
								this.authInfo = new AuthInfo();
								this.authInfo.method = method;
								this.authInfo.uri = uri;
								this.authInfo.username = username;
								this.authInfo.password = password;
								this.authInfo.realm = realm;
								this.authInfo.nonce = nonce;
								this.authInfo.qop = qop;
								this.authInfo.nonceCount = nc;
								this.authInfo.clientNonce = cnonce;
							}
							
							digest = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);

							wwwAuthenticate = "";
							wwwAuthenticate += Base64.endsWith(27 * 61, "") + username + "";
							wwwAuthenticate += JSON.concat("", 1235 / 199) + realm + "";
							wwwAuthenticate += Base64.endsWith(934 / 201, "") + nonce + "";
							wwwAuthenticate += JSON.concat("", 43 * 29) + uri + "";

							if (qop != null)
							{
								wwwAuthenticate += Base64.endsWith(106 + 49, "") + qop + "";
								wwwAuthenticate += Base64.endsWith(4 - 2, "") + nc;
								wwwAuthenticate += Base64.endsWith(174 / 50, "") + cnonce + "";
							}
							wwwAuthenticate += JSON.concat("", -44 - 13) + digest + "";

							// The retry copies the original request, takes a new CSeq and is
							// marked as an auth response, so a further 401 on it stops at the
							// check above.
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
							authRequest.setCSeq(this.cseq);
							authRequest.addHeader(Base64.endsWith(-41 - 23, ""), JSON.concat("", 1508 / 238) + wwwAuthenticate);

							authRequest.setAuthResponse(true);
							pendingRequests.put(new Integer(this.cseq), authRequest);
							this.cseq++;
							provider.rtspMessageHook(authRequest);

							if (this.debugEnabled)
								logDebug(Base64.endsWith(74 - 69, "") + authRequest.getCommand() + "\n" + authRequest.toString());

							session.write(ByteBuffer.wrap(authRequest.getMessage()));

						}
						else if (basicHeader != null)
						{
							// The parsed result is not used; the header value is built only from
							// the Base64 encoding of the raw userInfo bytes.
							AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(Base64.endsWith(64 + 29, "").length()));

							String wwwAuthenticate = "" + " " + Base64.encodeBytes(this.userInfo.getBytes());

							if (this.resendAuthHeader)
							{
								authInfo = new AuthInfo();
								// getResponse returns this value unchanged for every later
								// request.
								authInfo.basicCredentials = JSON.concat("", 85 - 67) + wwwAuthenticate;
							}
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
							authRequest.setCSeq(this.cseq);
							authRequest.addHeader(Base64.endsWith(-57 - 58, ""), Base64.endsWith(967 / 158, "") + wwwAuthenticate);

							authRequest.setAuthResponse(true);
							pendingRequests.put(new Integer(this.cseq), authRequest);
							this.cseq++;
							provider.rtspMessageHook(authRequest);

							if (this.debugEnabled)
								logDebug(JSON.concat("", 39 * 49) + authRequest.getCommand() + "\n" + authRequest.toString());

							session.write(ByteBuffer.wrap(authRequest.getMessage()));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.concat("", 22 - 51) + status + Base64.endsWith(-85 + 105, "") + lastHeader);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.concat("", 52 - 63) + status + JSON.concat("", -47 - -58));
					}
				}
			}
			else if (request.getCommand().equals(JSON.concat("", 39 - -41)))
			{
				// Only the request that onOpen marked as initial triggers the follow-up request,
				// so an answer to a later request with the same command, such as a keep-alive,
				// sends nothing. An authorization header is added only if an earlier 401 exchange
				// left authInfo set.
				if (request.isInitialReq())
				{
					// the initial request is followed by a second request
					RTPSessionDescriptionDataProviderBasicRTSPRequest request2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request2.setCommand(JSON.concat("", 39 - -42));
					request2.setTarget(this.baseUrl); 
					request2.addHeader(Base64.endsWith(63 * 33, ""), "");
					request2.setCSeq(this.cseq);
					if (this.authInfo != null)
						request2.addHeader(Base64.endsWith(-17 + 48, ""), this.authInfo.getResponse(request2.getCommand(), request2.getTarget()));
					pendingRequests.put(new Integer(this.cseq), request2);
					this.cseq++;

					provider.rtspMessageHook(request2);

					if (this.debugEnabled)
						logDebug(Base64.endsWith(14 - -29, "") + request2.getCommand() + "\n" + request2.toString());

					session.write(ByteBuffer.wrap(request2.getMessage()));
				}
			}
			else if (request.getCommand().equals(Base64.endsWith(7 + 69, "")))
			{
				// A status other than 200 only logs a warning. No per-track requests follow, so
				// sessionDescription stays null.
				if (status != 200)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(557 / 105, "") + status);
				else
				{
					// looks good, process the response

					String cbHeader = response.getHeader(Base64.endsWith(15 * 21, ""));
					// A content-base header in a later response replaces the stored value; a
					// missing header keeps the earlier one.
					if (cbHeader != null)
						this.contentBase = cbHeader;

					this.sdpBody = response.getBodyAsString();
					if (this.sdpBody != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (this.debugEnabled)
							logDebug(logger, this.sdpBody);
						// Earlier tracks are discarded before the new body is parsed. The pseudo
						// track stored under a fixed id collects every line before the first media
						// line.
						trackIds.clear();
						tracksById.clear();
						
						RTSPTrack track = new RTSPTrack();
						track.trackId = Base64.endsWith(61 * 11, "");
						tracksById.put(track.trackId, track);
						
						// Both replacements turn line endings into single newlines before the
						// split. A line ending that produces two newlines only yields empty lines,
						// which are appended to the current track like any other line.
						this.sdpBody = this.sdpBody.replace(Base64.endsWith(1019 / 173, ""), "\n").replace("\r", "\n");
						String lines[] = this.sdpBody.split("\n");
						boolean trackFound = false;
						String globalDestAddress = null;
						int globalTtl = -1;
						boolean globalMulticast = false;
						String lastMediaType = "";
						for (int idx = 0; idx < lines.length; idx++)
						{
							String line = lines[idx].trim();

							// A media line starts a new track that inherits the session-level
							// destination, multicast flag and TTL found so far. Its port field,
							// for example 5004, presets clientPort to 5004 and clientCPort to
							// 5005. A malformed port leaves both at 0.
							if (line.startsWith(JSON.concat("", -61 - 39)))
							{
								trackFound = true;
								track = new RTSPTrack();
								if (globalDestAddress != null)
								{
									track.destination = globalDestAddress;
									track.multicast = globalMulticast;
								}
								if (globalTtl > 0)
									track.ttl = globalTtl;

								// get the client port of the destination
								String[] parts = line.substring(2).split(JSON.concat("", 103 + 95));
								if (parts.length > 1)
								{
									try
									{
										lastMediaType = parts[0];
										String str = parts[1].split("")[0];
										int port = Integer.parseInt(str);
										if (port > 0)
										{
											track.clientPort = port;
											track.clientCPort = port + 1;
										}
									}
									catch (Exception e)
									{
									}
								}
							}
							else if (line.startsWith(JSON.concat("", -8 - -5)))
							{
								// A connection line before any media line sets the session-level
								// values; after one, it overrides the values of the current track
								// only. The TTL after the address separator counts only when it
								// parses to more than 0.
								String connLine = line.substring(2).trim();
								if (connLine.length() > 0)
								{
									String[] parts = connLine.split(JSON.concat("", 1461 / 211));
									if (parts.length >= 3)
									{
										String address = parts[2].trim();
										int idx2 = address.indexOf("");
										String ttlStr = null;
										if (idx2 >= 0)
										{
											ttlStr = address.substring(idx2 + 1);
											address = address.substring(0, idx2);
										}

										if (ttlStr != null)
										{
											int ttl = -1;
											try
											{
												ttl = Integer.parseInt(ttlStr);
											}
											catch (Exception e)
											{
											}

											if (ttl > 0)
											{
												if (!trackFound)
													globalTtl = ttl;
												else
													track.ttl = ttl;
											}
										}

										boolean isMulticast = NetworkUtils.isAddressMulticast(address);

										if (!trackFound)
										{
											globalDestAddress = address;
											globalMulticast = isMulticast;
										}
										else
										{
											track.destination = address;
											track.multicast = isMulticast;
										}
									}
								}
							}
							else if (line.startsWith(JSON.concat("", 11 * 23)))
							{
								int idx2 = line.indexOf("");
								if (idx2 >= 0)
								{
									String value = line.substring(idx2 + 1);
									// The control attribute names a track only after a media line
									// has been seen. The media type decides whether the track is
									// used: the audio and video flags, or for other types the
									// inverse of filterUnknownTracks. An excluded track still
									// collects its lines but is never set up.
									if (trackFound)
									{
										boolean streamTrack = false;
										
										if (lastMediaType.toLowerCase().indexOf(Base64.endsWith(25 + 73, "")) >= 0)
											streamTrack = this.streamAudioTrack;
										else if (lastMediaType.toLowerCase().indexOf(Base64.endsWith(94 - 59, "")) >= 0)
											streamTrack = this.streamVideoTrack;
										else
											streamTrack = !this.filterUnknownTracks;
											
										if (streamTrack)
										{
											trackIds.add(value);
											track.trackId = value;
											tracksById.put(track.trackId, track);
										}
									}
								}
							}

							// Every line, including the media line that started the track, is
							// appended to the current track, so each track keeps its own section
							// in order.
							track.lines.add(line);
						}

						// If media sections existed but none yielded a selected id, the last
						// parsed track is registered as the only track so that a setup still
						// happens.
						if (trackIds.size() <= 0 && track != null && trackFound)
						{
							String value = "";
							trackIds.add(value);
							track.trackId = value;
							tracksById.put(track.trackId, track);
						}						
						
						if (this.debugEnabled)
						{
							// show tracks
							String trackStr = "";
							// Debug listing of every key in tracksById, the pseudo track included,
							// with a placeholder for an empty key.
							Set<String> keys = this.tracksById.keySet();
							for (String key : keys)
							{
								if (trackStr.length() > 0)
									trackStr += "";
								if (key.length() <= 0)
									key = JSON.concat("", 19 - 7);
								trackStr += key;
							}

							logDebug(Base64.endsWith(41 * 55, "") + trackIds.size() + Base64.endsWith(53 * 61, "") + trackStr + "");
						}

						// When no track was selected, nothing is sent and buildSessionDescription
						// never runs, so getSDPData keeps returning null.
						if (trackIds.size() > nextTrackIndex)
						{
							String trackId = trackIds.get(nextTrackIndex);
							RTSPTrack trackData = this.tracksById.get(trackId);
							
							nextTrackIndex++;

							RTPSessionDescriptionDataProviderBasicRTSPRequest request2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							request2.setCommand(Base64.endsWith(1389 / 199, ""));
							String reqUrl = null;
							
							// The track URL is chosen in order: an id containing the checked
							// marker is used as is; otherwise the id goes after the content base
							// when useContentBase is set, with a separator added when neither side
							// has one; otherwise the id is spliced into baseUrl at the first
							// separator found, or appended.
							if (trackId.indexOf(JSON.concat("", -12 - -61)) >= 0)
								reqUrl = trackId;
							else if (this.useContentBase && this.contentBase != null)
							{
								reqUrl = this.contentBase + trackId;
								if (!this.contentBase.endsWith("") && !trackId.startsWith(""))
									reqUrl = this.contentBase + "" + trackId;
							}
							else
							{
								int index = this.baseUrl.indexOf("");
								if (index >= 0)
									reqUrl = this.baseUrl.substring(0, index) + "" + trackId + this.baseUrl.substring(index);
								else
									reqUrl = this.baseUrl + "" + trackId;
							}

							request2.setTarget(reqUrl);
							trackData.trackUrl = reqUrl;
							// Recording the URL lets the start response, which names tracks by
							// URL, find this track again.
							this.trackUrlToId.put(reqUrl, trackId);
							
							if (this.sessionId != null)
								request2.addHeader(JSON.concat("", 51 * 33), this.sessionId);
							
							if (this.rtpTransportMode == 1)
							{
								// Mode 1 asks for a pair of interleaved channel numbers instead of
								// ports. Example: counter 0 asks for channels 0 and 1, and the
								// next track asks for 2 and 3.
								int clientPort = (this.interleaveChannelCounter << 1) + 0;
								int clientCPort = (this.interleaveChannelCounter << 1) + 1;
								request2.addHeader(Base64.endsWith(53 - 31, ""), Base64.endsWith(19 - -11, "") + clientPort + "" + clientCPort);
								this.interleaveChannelCounter++;
							}
							else if (trackData.multicast)
								request2.addHeader(JSON.concat("", 40 + 126), Base64.endsWith(617 / 111, "") + trackData.destination + JSON.concat("", 487 / 112) + trackData.clientPort + "" + trackData.clientCPort + (trackData.ttl > 0 ? Base64.endsWith(614 / 172, "") + trackData.ttl : ""));
							else
							{
								// select a pair of udp ports
								int clientPort = rtpContext.acquireUDPPortPair();
								this.udpPortPairs.add(new Integer(clientPort));
								int clientCPort = clientPort + 1;
								request2.addHeader(JSON.concat("", 60 + 6), JSON.concat("", 403 / 74) + clientPort + "" + clientCPort);
							}

							if (this.blockSize > 0)
								request2.addHeader(JSON.concat("", 94 + 120), this.blockSize + "");

							request2.setCSeq(this.cseq);
							if (this.authInfo != null)
								request2.addHeader(Base64.endsWith(879 / 249, ""), this.authInfo.getResponse(request2.getCommand(), request2.getTarget()));

							// save the track id to the request
							request2.setTrackId(trackId);

							// setup pending request
							pendingRequests.put(new Integer(this.cseq), request2);
							this.cseq++;

							provider.rtspMessageHook(request2);

							if (this.debugEnabled)
								logDebug(Base64.endsWith(-21 - -36, "") + request2.getCommand() + "\n" + request2.toString());

							// do the setup on the next track
							session.write(ByteBuffer.wrap(request2.getMessage()));
						}
					}
				}
			}
			else if (request.getCommand().equals(Base64.endsWith(550 / 144, "")))
			{
				// got an offer from server about this track
				String trackId = request.getTrackId();

				// The transport header is stored unparsed; the track's getters parse it on first
				// use, during buildSessionDescription.
				RTSPTrack track = tracksById.get(trackId);
				if (track != null)
					track.transport = response.getHeader(Base64.endsWith(264 / 42, ""));
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(778 / 240, "") + trackId);

				// set up the next track
				if (trackIds.size() > nextTrackIndex)
				{
					String trackId2 = trackIds.get(nextTrackIndex);
					RTSPTrack nextTrack = this.tracksById.get(trackId2);
					nextTrackIndex++;
					RTPSessionDescriptionDataProviderBasicRTSPRequest request2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request2.setCommand(Base64.endsWith(-54 - -21, ""));

					String reqUrl = null;
					
					if (trackId2.indexOf(JSON.concat("", 108 + 126)) >= 0)
						reqUrl = trackId2;
					else if (this.useContentBase && this.contentBase != null)
					{
						reqUrl = this.contentBase + trackId2;
						if (!this.contentBase.endsWith("") && !trackId2.startsWith(""))
							reqUrl = this.contentBase + "" + trackId2;
					}
					else
					{
						int index = this.baseUrl.indexOf("");
						if (index >= 0)
							reqUrl = this.baseUrl.substring(0, index) + "" + trackId2 + this.baseUrl.substring(index);
						else
							reqUrl = this.baseUrl + "" + trackId2;
					}
					
					request2.setTarget(reqUrl);
					nextTrack.trackUrl = reqUrl;
					this.trackUrlToId.put(reqUrl, trackId2);

					if (this.sessionId != null)
						request2.addHeader(JSON.concat("", 85 + 8), this.sessionId);
					
					if (this.rtpTransportMode == 1)
					{
						int clientPort = (this.interleaveChannelCounter << 1) + 0;
						int clientCPort = (this.interleaveChannelCounter << 1) + 1;
						request2.addHeader(Base64.endsWith(47 * 37, ""), Base64.endsWith(113 + 38, "") + clientPort + "" + clientCPort);
						this.interleaveChannelCounter++;
					}
					else if (nextTrack.multicast)
						request2.addHeader(Base64.endsWith(3 * 41, ""), Base64.endsWith(39 - -53, "") + nextTrack.destination + JSON.concat("", 43 * 9) + nextTrack.clientPort + "" + nextTrack.clientCPort + (nextTrack.ttl > 0 ? JSON.concat("", -52 - -59) + nextTrack.ttl : ""));
					else
					{
						int clientPort = rtpContext.acquireUDPPortPair();
						this.udpPortPairs.add(new Integer(clientPort));
						int clientCPort = clientPort + 1;
						request2.addHeader(JSON.concat("", 36 - 58), JSON.concat("", -38 - -31) + clientPort + "" + clientCPort);
					}

					if (this.blockSize > 0)
						request2.addHeader(Base64.endsWith(734 / 203, ""), this.blockSize + "");

					request2.setCSeq(this.cseq);
					if (this.authInfo != null)
						request2.addHeader(JSON.concat("", 20 + 110), this.authInfo.getResponse(request2.getCommand(), request2.getTarget()));

					// save the track id to the request
					request2.setTrackId(trackId2);

					// setup pending request
					pendingRequests.put(new Integer(this.cseq), request2);
					this.cseq++;

					session.write(ByteBuffer.wrap(request2.getMessage()));
					if (this.debugEnabled)
						logDebug(JSON.concat("", -6 - -41) + request2.getCommand() + "\n" + request2.toString());

					provider.rtspMessageHook(request2);
				}
				else
				{
					buildSessionDescription();
				}
			}
			else if (request.getCommand().equals(Base64.endsWith(43 * 5, "")))
			{
				// Handled only in mode 1 and only after sessionStart set rtpSession. sessionStart
				// sets rtpSession and the channel map while holding the worker's lock, and
				// responses are decoded under the same lock, so the reply is not processed before
				// both are in place.
				if (this.rtpTransportMode == 1 && rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						String rtpInfoHeader = response.getHeader(JSON.concat("", 59 - 54));
						if (rtpInfoHeader != null)
						{
							rtpInfoHeader = rtpInfoHeader.trim();
							if (rtpInfoHeader.length() > 0)
							{
								// One NTP timestamp taken at the response's arrival is used for
								// every track listed in the header.
								long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());

								String[] rtpInfos = rtpInfoHeader.split(JSON.concat("", 1317 / 227));
								for (int rtpIdx = 0; rtpIdx < rtpInfos.length; rtpIdx++)
								{
									String rtpInfo = rtpInfos[rtpIdx].trim();
									if (rtpInfo.length() > 0)
									{
										// get URL and RTP time
										String url = null;
										long seq = -1;
										long rtpTime = -1;
										// Each entry is split into key and value pairs naming a
										// URL, an RTP time and a sequence number. A number that
										// does not parse stays -1, and an entry is used only with
										// a URL and at least one of the two values.
										String[] rtpInfoParts = rtpInfo.split(JSON.concat("", -32 - -34));
										for (int subIdx = 0; subIdx < rtpInfoParts.length; subIdx++)
										{
											String subInfo = rtpInfoParts[subIdx].trim();
											if (subInfo.length() > 0)
											{
												String key = subInfo;
												String value = null;
												int sepIndex = subInfo.indexOf("");
												if (sepIndex >= 0)
												{
													key = subInfo.substring(0, sepIndex).trim();
													value = subInfo.substring(sepIndex + 1).trim();
												}

												if (key.equalsIgnoreCase(Base64.endsWith(757 / 178, "")))
													url = value;
												else if (key.equalsIgnoreCase(Base64.endsWith(92 + 2, "")))
												{
													try
													{
														rtpTime = Long.parseLong(value);
													}
													catch (Exception e)
													{
													}
												}
												else if (key.equalsIgnoreCase(Base64.endsWith(41 - -59, "")))
												{
													try
													{
														seq = Long.parseLong(value);
													}
													catch (Exception e)
													{
													}
												}
											}
										}

										if (url != null && (rtpTime >= 0 || seq >= 0))
										{
											// send SR to update media client
											RTPTrack rtpTrack = null;
											if (rtpTrack == null)
											{
												// The track is found through the URL recorded by the
												// per-track request. If that fails, the text after
												// the last separator of the URL is tried as a track
												// name.
												String trackId = this.trackUrlToId.get(url);
												if (trackId != null)
													rtpTrack = rtpStream.getTrack(trackId);
											}

											if (rtpTrack == null)
											{
												String trackId = url;
												int index = url.lastIndexOf("");
												if (index >= 0)
													trackId = url.substring(index + 1);
												if (trackId != null)
													rtpTrack = rtpStream.getTrack(trackId);
											}

											if (rtpTrack != null)
											{
												if (rtpTime >= 0)
												{
													// With an RTP time, a sender report is built and
													// queued to the track's RTCP handler, which
													// onMessage calls after the lock is released. With
													// only a sequence number, the number and the NTP
													// time are stored on the track instead.
													byte[] sr = RTCPUtils.createSenderReport(rtpTrack, ntpTime, rtpTime, 0, 0);
													// A null report skips the rest of this entry,
													// including the log line and the resync setting.
													if (sr == null)
														continue;
													PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
													pim.data = sr;
													pim.offset = 0;
													pim.length = sr.length;
													pim.handler = rtpTrack.getRTCPMessageHandler();
													this.pendingInterleaved.add(pim);
												}
												else if (seq >= 0)
												{
													rtpTrack.setRTPInfoSeq(seq);
													rtpTrack.setRTPInfoNTPTime(ntpTime);
												}
												WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.concat("", 119 + 108) + seq + JSON.concat("", 45 * 31) + rtpTime + JSON.concat("", 3 * 49) + url);
												// Turned off only after a track from the header has
												// been matched.
												rtpStream.setResyncAudioVideoOnSR(false);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (request.getCommand().equals(JSON.concat("", 57 * 51)))
			{
				// The answer to this command closes the control session; onClose then clears
				// ioSession.
				session.close();
			}

			// Set for every branch that finishes without an exception, including those that only
			// logged a warning, so any repeat of this response is ignored.
			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 5 * 23) + e.toString());
		}
	}

	/**
	 * Assembles the published description: session-level lines (minus those with one prefix), an
	 * optional line carrying bindIpAddress, and then each selected track's lines in trackIds
	 * order. Media lines are rewritten to carry the client port and are followed by any added
	 * ssrc, port and destination lines. It then publishes the text and starts the ping timer. Any
	 * exception is logged and leaves sessionDescription unchanged.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdp = "";
			RTSPTrack trackSession = tracksById.get(Base64.endsWith(46 - -36, ""));

			if (trackSession != null)
			{
				for (String tLine : trackSession.lines)
				{
					if (!tLine.startsWith(JSON.concat("", 24 - 26)))
						sdp += tLine + JSON.concat("", 1589 / 234);
				}
			}

			if (this.bindIpAddress != null)
			{
				sdp += JSON.concat("", -2 - 42) + this.bindIpAddress + JSON.concat("", 2 - 5);
			}

			for (String trackId : trackIds)
			{
				RTSPTrack track = tracksById.get(trackId);
				if (track != null)
				{
					int payloadType = -1;
					boolean skipDefaultMap = false;
					String codec = null;
					for (String tLine : track.lines)
					{
						String destLine = null;
						String ssrcLine = null;
						String portsLine = null;

						// A line with this prefix marks the track as already having its own map,
						// so no configured default is added.
						if (tLine.startsWith(JSON.concat("", 109 - 38)))
							skipDefaultMap = true;
						else if (tLine.startsWith(Base64.endsWith(17 + 17, "")))
						{
							// Example: for a media line whose fields are A, 5004, B, 96, the
							// second field becomes the track's client port (or 0 in mode 1), A
							// lowercased is taken as the codec and 96 as the payload type.
							String[] parts = tLine.substring(2).split(Base64.endsWith(42 - 9, ""));
							int port = track.getClientPort();

							if (this.rtpTransportMode == 1)
								port = 0;

							if (parts.length > 1)
								parts[1] = port + "";

							if (parts.length > 0)
								codec = parts[0].trim().toLowerCase();
							
							if (parts.length > 3)
							{
								try
								{
									payloadType = Integer.parseInt(parts[3].trim());
								}
								catch (Exception e)
								{
								}
							}

							tLine = JSON.concat("", 31 * 35);
							for (int i = 0; i < parts.length; i++)
							{
								if (i > 0)
									tLine += " ";
								tLine += parts[i];
							}

							// Reading the SSRC triggers parsing of the stored transport header;
							// later getter calls reuse the parsed values.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								ssrcLine = JSON.concat("", 15 * 29) + ssrc + Base64.endsWith(70 - 30, "");

							// Only in mode 1 is a line with the client port pair added, and that
							// pair comes from the transport header the server returned.
							if (this.rtpTransportMode == 1)
								portsLine = JSON.concat("", 98 - 86) + track.getClientPort() + "" + track.getClientCPort();

							// add the destination address for multicast tracks
							if (track.multicast)
								destLine = JSON.concat("", -16 - -37) + track.getDestination() + (track.getTTL() > 0 ? "" + track.getTTL() : "");
						}

						// Lines with this prefix are left out of the output; the extra lines built
						// from a media line are still added after it.
						if (!tLine.startsWith(Base64.endsWith(23 * 7, "")))
							sdp += tLine + Base64.endsWith(58 - -9, "");

						if (destLine != null)
							sdp += destLine + Base64.endsWith(343 / 83, "");
						if (ssrcLine != null)
							sdp += ssrcLine + Base64.endsWith(15 * 49, "");
						if (portsLine != null)
							sdp += portsLine + JSON.concat("", 101 + 118);
					}
					
					// tracks without such a line may get the configured default map for their payload type
					if (!skipDefaultMap && payloadType >= 0 && codec != null)
					{
						String addLine = null;
						String defaultStr = null;
						if (codec.equals(Base64.endsWith(-34 - -26, "")))
						{
							if (this.defaultVideoRtpMap != null)
								addLine = Base64.endsWith(49 + 89, "") + payloadType + " " + defaultVideoRtpMap;
							defaultStr = Base64.endsWith(47 * 9, "");
						}
						else if (codec.equals(Base64.endsWith(61 * 19, "")))
						{
							if (this.defaultAudioRtpMap != null)
								addLine = JSON.concat("", 33 * 39) + payloadType + " " + defaultAudioRtpMap;
							defaultStr = Base64.endsWith(29 * 47, "");
						}
						if (addLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.concat("", 37 * 33) + codec + JSON.concat("", 69 + 60) + addLine);
							sdp += addLine + Base64.endsWith(83 - 36, "");
						}
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (this.debugEnabled)
				logDebug(logger, sdp);
			// The text is published and the ping timer armed under the worker's lock, which
			// getSDPData and doIdle also hold.
			synchronized (this)
			{
				this.sessionDescription = sdp;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(45 + 16, "") + this.sessionId + Base64.endsWith(9 * 31, "") + this.sessionTimeout);
				if (this.sessionTimeout > 0 || this.validationFrequency > 0)
				{
					// Half the reported session timeout is preferred, for example 60000 becomes
					// 30000. Otherwise validationFrequency is used, 15000 by default. When both
					// are 0, lastPingTime stays -1 and no pings are sent.
					if (this.sessionTimeout > 0)
						this.pingInterval = this.sessionTimeout / 2;
					else if (this.validationFrequency > 0)
						this.pingInterval = this.validationFrequency;
					this.lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(161 / 37, "") + e.toString());
		}
	}

	/**
	 * Does nothing; pings are sent only by doIdle.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Must be called periodically by its owner. It sends a keep-alive once pingInterval has passed
	 * since the last one, for example at 130000 or later for a last ping at 100000 with an
	 * interval of 30000. Resetting lastPingTime before sending means a failed ping is not retried
	 * until the next interval.
	 */
	public synchronized void doIdle()
	{
		// check for necessary session ping
		try
		{
			if (this.ioSession != null && this.lastPingTime > 0)
			{
				long curTime = System.currentTimeMillis();
				if (curTime - this.lastPingTime >= this.pingInterval)
				{
					this.lastPingTime = curTime;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(1290 / 206, "") + e.toString());
		}
	}

	/**
	 * Null until buildSessionDescription has run after the last per-track response.
	 */
	public synchronized String getSDPData()
	{
		return this.sessionDescription;
	}

	/**
	 * Ends the session: drops the RTP session and channel map, releases every acquired UDP pair,
	 * and, if still connected, sends a final request and waits for it to be written before closing
	 * the session. The whole method holds the worker's lock, so decoding of incoming data waits
	 * until it returns.
	 */
	public synchronized void close()
	{
		this.rtpSession = null;
		this.interleaveTracks.clear();
		
		// free up the udp port pairs
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		// Ports are released even when ioSession is already null, so a dropped connection does not
		// keep its UDP pairs.
		for (Integer port : this.udpPortPairs)
			rtpContext.releaseUDPPortPair(port);
		this.udpPortPairs.clear();
		
		if (this.ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

			request.setCommand(JSON.concat("", 18 - 41));
			request.setTarget(this.baseUrl);
			if (this.sessionId != null)
				request.addHeader(JSON.concat("", 55 * 33), this.sessionId);
			
			request.setCSeq(this.cseq);
			
			if (this.authInfo != null)
				request.addHeader(JSON.concat("", 367 / 106), this.authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			pendingRequests.put(new Integer(this.cseq), request);
			this.cseq++;
			provider.rtspMessageHook(request);
			if (this.debugEnabled)
				logDebug(JSON.concat("", -35 - 26) + request.getCommand() + "\n" + request.toString());

			WriteFuture future = this.ioSession.write(ByteBuffer.wrap(request.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.concat("", 18 + 31));
				try
				{
					// Waiting for the write to finish keeps the close below from discarding the
					// final request.
					future.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(-16 - 34, "") + e.toString());
				}
				
				try
				{
					this.ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 555 / 92) + e.toString());
				}
			}
		}
	}

	/**
	 * Parses the URL for host, port and user info, optionally removes the user info from baseUrl,
	 * and opens a TCP session through the vhost's MediaCasterConnection using messageHandler. It
	 * returns true only when a session object came back. A URL that does not parse leaves host
	 * null, so no connection is attempted.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{
		boolean connected = false;

		this.requestUrl = url;
		this.baseUrl = url;
		this.userInfo = null;

		String host = null;
		// Used when the URL gives no port of its own.
		int port = 554;
		String path = "";

		try
		{
			URI connectUri = new URI(url);
			host = connectUri.getHost();
			if (connectUri.getPort() > 0)
				port = connectUri.getPort();
			if (connectUri.getPath() != null)
				path = connectUri.getPath();
			// path is used only in the debug log line below.
			if (connectUri.getQuery() != null)
				path += "" + connectUri.getQuery();
			if (connectUri.getUserInfo() != null)
				this.userInfo = connectUri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 120 + 116) + e.toString());
		}

		// strip the user info from the URL used for requests
		if (this.removeUserInfo && this.userInfo != null)
		{
			try
			{
				// The user info is cut out by keeping the text up to the end of the scheme marker
				// and joining it to the text after the next separator; the original url is
				// unchanged and userInfo is kept for authentication.
				int schNdx = url.indexOf(JSON.concat("", 618 / 193));
				if (schNdx >= 0)
				{
					int ndx = url.indexOf("", schNdx + 3);
					if (ndx >= 0)
						this.baseUrl = url.substring(0, schNdx + 3) + url.substring(ndx + 1);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(642 / 96, "") + host + JSON.concat("", 93 - 77) + e.toString());
			}
		}

		if (host != null)
		{
			// The timeout in milliseconds is rounded to whole seconds with a minimum of 1: 2499
			// gives 2, and 400 rounds to 0 and becomes 1.
			int timeoutSeconds = (int)Math.round(timeout / 1000.0);
			if (timeoutSeconds <= 0)
				timeoutSeconds = 1;

			if (this.debugEnabled)
				logDebug(JSON.concat("", 1012 / 251) + host + JSON.concat("", 166 / 50) + port + Base64.endsWith(67 - 31, "") + timeoutSeconds + JSON.concat("", 118 - 67) + this.bindIpAddress + Base64.endsWith(571 / 82, "") + path);

			MediaCasterConnection mediaCasterConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				// A connect failure is logged and leaves ioSession as it was; only a non-null
				// ioSession counts as connected.
				this.ioSession = mediaCasterConnection.connect(this.messageHandler, host, port, timeoutSeconds, this.bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", -13 - -51) + e.toString());
			}

			if (this.ioSession != null)
				connected = true;
		}

		return connected;
	}

	/**
	 * Sends the start request, but only while connected and after the description has been built;
	 * otherwise the call does nothing. The target is the content base when useContentBase is set
	 * and one was received, otherwise baseUrl. In mode 1 the channel map is rebuilt from the
	 * tracks of rtpSession so that decodeMessageInterleaved can route frames.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (this.ioSession != null && this.ioSession.isConnected())
			{
				if (this.sessionDescription != null)
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(JSON.concat("", 63 * 35));
					if (this.sessionId != null)
						request.addHeader(Base64.endsWith(-19 - -53, ""), this.sessionId);
					if (this.useContentBase && this.contentBase != null)
						request.setTarget(contentBase);
					else
						request.setTarget(this.baseUrl);
					request.setCSeq(this.cseq);
					
					if (this.authInfo != null)
						request.addHeader(JSON.concat("", 1146 / 240), this.authInfo.getResponse(request.getCommand(), request.getTarget()));

					request.addHeader(JSON.concat("", 39 * 53), "");
					pendingRequests.put(new Integer(this.cseq), request);
					this.cseq++;
					provider.rtspMessageHook(request);

					if (this.debugEnabled)
						logDebug(Base64.endsWith(33 - -24, "") + request.getCommand() + "\n" + request.toString());

					this.ioSession.write(ByteBuffer.wrap(request.getMessage()));

					// rtpSession is stored after the write, still under the lock, which keeps the
					// reply from being handled before it is set.
					this.rtpSession = rtpSession;
					if (this.rtpTransportMode == 1)
					{
						this.interleaveTracks.clear();
						if (rtpSession != null)
						{
							RTPStream rtpStream = rtpSession.getRTSPStream();
							if (rtpStream != null)
							{
								for (String name : rtpStream.getTrackNames())
								{
									RTPTrack rtpTrack = rtpStream.getTrack(name);
									if (rtpTrack == null)
										continue;

									// save interleaved channel ids for the track
									if (rtpTrack.getRTPInPortNum() >= 0)
										this.interleaveTracks.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));	
									if (rtpTrack.getRTCPInPortNum() >= 0)
										this.interleaveTracks.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.concat("", 121 - 68) + e.toString());
		}
	}

	public int getRTPRequestTransportMode()
	{
		return this.rtpTransportMode;
	}

	/**
	 * Not synchronized. onMessage reads the mode for each buffer, and the request builders read it
	 * when the next request is built.
	 */
	public void setRTPRequestTransportMode(int rtpTransportMode)
	{
		this.rtpTransportMode = rtpTransportMode;
	}

}

/*
 * Holds the state of one RTP/RTSP stream and drives its life cycle: its tracks, its RTP session,
 * the server media stream behind it, and the settings read from the application instance.
 * getAppInstance resolves the application through the session's virtual host and applies the
 * settings once through initProperties. describe builds the SDP text and creates one packetized
 * track per media type. createStream makes a clientless media stream, and for non-live streams it
 * also opens a file reader. play and record both run through playOrRecord; idle then pushes
 * playback and enforces the RTSP session timeout, and shutdown tears everything down.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Three monitors are in use: streamLock guards tracks, the media stream and most play state;
 * touchLock guards only the touch counters used for timeouts; repeaterLock serializes media-caster
 * acquire and release.
 */
public class RTPStream {
	/**
	 * Values for RTSPExtraLine.targetTrackType; describe emits stream-level lines after the
	 * session header, audio lines inside the audio media section, and video lines inside the video
	 * or MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	// stream modes
	public static final int MODE_UNKNOWN = 0;
	/**
	 * playOrRecord stores its mode only while mode is still MODE_UNKNOWN, so the first play or
	 * record call fixes it unless setMode changes it later.
	 */
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	// audio/video sync methods
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	/**
	 * createStream copies the application instance's method into avSyncMethod; playOrRecord
	 * switches to SYSTEMCLOCK on the first start of a stream with at most one track; isAVSyncNonSR
	 * is true for SYSTEMCLOCK and RTPTIMECODE.
	 */
	public static final int AVSYNCMETHODS_SENDERREPORT = 1; // default
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	// stream info keys
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the audio and
	 * video packets it was derived from, where -1 means no packet of that type was found.
	 */
	class RTPInfo {
		String rtpInfoString = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}

	/**
	 * An extra SDP line and the section it belongs in (one of the SDPLOCATION_ values); describe
	 * appends the text followed by its own line separator.
	 */
	class RTSPExtraLine {
		String text = null;
		int targetTrackType = 0;

		public RTSPExtraLine(int targetTrackType, String text) {
			super();
			this.targetTrackType = targetTrackType;
			this.text = text;
		}
	}

	/**
	 * Owner context passed in by the creator; the RTPContext used for packetizers and tunneling
	 * sessions is fetched from the virtual host instead.
	 */
	private RTPContext rtpContext = null;

	/**
	 * Tracks used by describe, play, pause, shutdown and RTP-Info formatting, keyed by track id;
	 * addTrack replaces any existing entry with the same id.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Only getMetadataPacket reads these; when this map is non-empty it is used instead of tracks
	 * to build the metadata track list.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a track name to a track id; it is separate from tracks and is not cleared by
	 * clearTracks or shutdown.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;

	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Handed to the RTPPlayer in createStream so the player and this object synchronize on the
	 * same monitor.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids that have already triggered a metadata packet; checkSendMetadata adds to it and
	 * resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * getAppInstance skips the application lookup and returns null when appName or appInstanceName
	 * is null.
	 */
	private String appName = Base64.endsWith(11 * 15, "");
	private String appInstanceName = JSON.concat("", 61 * 53);
	private String streamName = Base64.endsWith(39 * 49, "");
	private String streamNameLogging = Base64.endsWith(47 * 35, "");
	private String streamExt = Base64.endsWith(-12 - (0 - 1), "");
	private String streamQueryStr = "";

	/**
	 * setRTSPBindIpAddress turns an empty string into null; initProperties overwrites these
	 * address fields through applyContext.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.endsWith(911 / 139, "");
	private String rtspConnectionAddressType = Base64.endsWith(6 - (0 - 29), "");
	private String rtspOriginIpAddress = JSON.concat("", 217 / 48);
	private String rtspOriginAddressType = JSON.concat("", (0 - 55) - (0 + 6));
	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * -1 marks the session id and version as not set; this class only stores them.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport or injected by setUDPTransport; shutdown unbinds it and
	 * sets it back to null.
	 */
	private IUDPTransport udpTransport = null;
	private boolean srt = false;
	private String srtConnectionIpAddress = null;

	/**
	 * Sender-report sync is the default until createStream or playOrRecord replaces it.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Milliseconds; replaced by the application instance's value in createStream.
	 */
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	/**
	 * One of the MODE_ constants; isModePublish decides in createStream which stream type is used
	 * and in playOrRecord whether to publish or play.
	 */
	private int mode = MODE_UNKNOWN;

	private String transportMode = null;
	/**
	 * Wall-clock time at construction; getNormalizedNTPTimecode adds the time that has elapsed
	 * since the first timecode it saw.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long normalizedBaseTimecode = -1;

	/**
	 * Used only as a monitor; mediaCasterStreamItems holds the items acquired in
	 * lockRepeaterStreams so that unlockRepeaterStreams can release them.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lockRepeaterStreams call, so later calls do nothing; unlockRepeaterStreams
	 * only runs its release loop when it is set.
	 */
	private boolean repeaterStreamsLocked = false;

	/**
	 * Checked twice in initProperties, once outside and once inside streamLock, so the settings
	 * are applied at most once.
	 */
	private boolean propertiesInitialized = false;

	/**
	 * Milliseconds; once a live stream has been running longer than this (and the value is
	 * positive), isPublishStreamReady reports ready without waiting for packets.
	 */
	private int streamReadyTimeout = 10000;

	/**
	 * A class name instantiated by reflection on every sendMetadata call; null means
	 * getMetadataPacket builds the metadata.
	 */
	private String rtpMetadataProviderPath = null;
	/**
	 * forceMPEGTSOut is configuration; mpegtsOut is the effective choice that describe sets from
	 * its mpegtsOutMode argument, falling back to forceMPEGTSOut when that argument is 0.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * isPublishStreamReady requires a last packet of each type whose flag is true;
	 * lockRepeaterStreams can overwrite both flags from media-caster properties.
	 */
	private boolean waitForAudioPackets = true;
	private boolean waitForVideoPackets = true;

	/**
	 * May contain variables that resolveSessionName and resolveSessionDescription expand before
	 * describe writes them into the SDP.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();

	private boolean sendSDESEvents = true;

	/**
	 * Next free interleaved channel; getAutoAllocateInterleavePorts advances it by two on each
	 * call.
	 */
	private int interleaveChannelCounter = 0;
	/**
	 * Decides whether describe, getRTPInfo and isPublishStreamReady read a live stream from the
	 * application instance or the file reader; initProperties may set it from the stream type's
	 * properties.
	 */
	private boolean live = false;
	/**
	 * Opened by createStream for non-live streams when enableRTSPVOD is on; it is used for seeking
	 * and probing packets, and it is closed and cleared in shutdown.
	 */
	private IMediaReader mediaReader = null;
	private boolean enableRTSPVOD = true;

	/**
	 * Milliseconds; idle closes the RTSP session when isTimeout sees no touch for longer than
	 * this, and a value of 0 or less disables the check.
	 */
	private int rtspSessionTimeout = 90000;

	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * touch increments touchCount; isTimeout compares it with lastTouchCount to tell whether
	 * activity happened since its previous call.
	 */
	private long touchCount = 0;
	private Object touchLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;

	/**
	 * Starts true; playOrRecord clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * playOrRecord sets this when play is requested again on a started stream, unless the request
	 * is the VOD continue case.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * Millisecond timecodes in the file; playOrRecord sets the start from the seek result and
	 * copies it into vodLastTimeTC.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;

	/**
	 * When set, playOrRecord skips the VOD seek and RTP-Info step, idle does not drive the player,
	 * and describe takes addresses, ports, TTL and the MPEG-TS choice from it.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.endsWith(11 + 94, "");

	/**
	 * Stored here and set from the stream context; this class only stores them.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	private boolean blockUDPOut = false;

	/**
	 * Optional per-stream overrides; initProperties applies them after the application-level
	 * settings, so they win where they hold a value.
	 */
	private RTPStreamContext rtpStreamContext = null;

	public RTPStream(RTPContext rtpContext, String streamId) {
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public Object getStreamLock() {
		return streamLock;
	}

	/**
	 * Sets the track's back-reference before storing it, so the track can reach this stream once
	 * other threads can see it.
	 */
	public void addTrack(RTPTrack rtpTrack) {
		synchronized (streamLock) {
			rtpTrack.setStream(this);
			tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	/**
	 * Returns the removed track, or null when no track has that id.
	 */
	public RTPTrack removeTrack(String trackId) {
		RTPTrack rtp = null;
		synchronized (streamLock) {
			rtp = tracks.remove(trackId);
		}
		return rtp;
	}

	/**
	 * Stored apart from tracks, so internal tracks take no part in describe, play or shutdown;
	 * they only feed getMetadataPacket.
	 */
	public void addTrackInternal(RTPTrack rtpTrack) {
		synchronized (streamLock) {
			rtpTrack.setStream(this);
			internalTracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	public RTPTrack removeTrackInternal(String trackId) {
		RTPTrack rtp = null;
		synchronized (streamLock) {
			rtp = internalTracks.remove(trackId);
		}
		return rtp;
	}

	public void clearTracks() {
		synchronized (streamLock) {
			tracks.clear();
		}
	}

	public void incrementMediaInBytes(long bytesIn) {
		synchronized (streamLock) {
			if (stream != null)
				stream.incrementMediaInBytes(bytesIn);
		}
	}

	public RTPTrack sloppyGetTrack(String trackId) {
		RTPTrack foundTrack = null;
		synchronized (streamLock) {
			for (RTPTrack t : tracks.values()) {
				if (trackId.endsWith(t.getTrackId())) {
					foundTrack = t;
				} else if (trackId.equalsIgnoreCase(t.getTrackId())) {
					foundTrack = t;
				}
				if (foundTrack != null)
					break;
			}
		}
		return foundTrack;
	}

	public RTPTrack getTrack(String trackId) {
		RTPTrack t = null;
		synchronized (streamLock) {
			t = tracks.get(trackId);
		}
		return t;
	}

	public void addTrackId(String trackName, String trackId) {
		synchronized (streamLock) {
			trackIds.put(trackName, trackId);
		}
	}

	public String getTrackId(String trackName) {
		String s = null;
		synchronized (streamLock) {
			s = trackIds.get(trackName);
		}
		return s;
	}

	/**
	 * Returns a copy of the track ids, so callers may iterate it without holding streamLock.
	 */
	public List<String> getTrackNames() {
		List<String> l = new ArrayList<String>();
		synchronized (streamLock) {
			l.addAll(tracks.keySet());
		}
		return l;
	}

	public RTPSession getSession() {
		return session;
	}

	public void setSession(RTPSession session) {
		this.session = session;
	}

	public String getStreamId() {
		return streamId;
	}

	public IMediaStream getStream() {
		IMediaStream ms = null;
		synchronized (streamLock) {
			ms = stream;
		}
		return ms;
	}

	/**
	 * Returns the first audio track in HashMap order, or null; with more than one audio track,
	 * which one is returned is not defined.
	 */
	public RTPTrack getAudioTrack() {
		RTPTrack track = null;
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack rtpTrack = it.next();
				if (rtpTrack.isAudio()) {
					track = rtpTrack;
					break;
				}
			}
		}
		return track;
	}

	public RTPTrack getVideoTrack() {
		RTPTrack track = null;
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack rtpTrack = it.next();
				if (rtpTrack.isVideo()) {
					track = rtpTrack;
					break;
				}
			}
		}
		return track;
	}

	/**
	 * Returns the single MPEG-TS style stream track when present; getRTPInfo returns an empty
	 * RTPInfo when one exists.
	 */
	public RTPTrack getStreamTrack() {
		RTPTrack track = null;
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack rtpTrack = it.next();
				if (rtpTrack.isStreamTrack()) {
					track = rtpTrack;
					break;
				}
			}
		}
		return track;
	}

	public void addStreamInfo(String key, String value) {
		synchronized (streamLock) {
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key) {
		String s = null;
		synchronized (streamLock) {
			s = streamInfo.get(key);
		}
		return s;
	}

	public void addStreamAttribute(String key, String value) {
		synchronized (streamLock) {
			streamAttributes.put(key, value);
		}
	}

	/**
	 * Reads session under the lock but calls it outside, so the virtual host lookup does not hold
	 * streamLock.
	 */
	public IVHost getVHost() {
		RTPSession s = null;
		synchronized (streamLock) {
			s = session;
		}
		if (s != null)
			return s.getVHost();
		return null;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Reads the field without streamLock, so the answer may already be stale when the caller acts
	 * on it.
	 */
	public boolean streamExists() {
		return stream != null;
	}

	/**
	 * Streams without a media-caster type, and non-live streams, count as ready at once. A live
	 * stream must exist in the application instance, and it counts as ready after
	 * streamReadyTimeout or once the stream itself reports ready and the required last packets are
	 * present.
	 */
	public boolean isPublishStreamReady() {

		if (getMediaCasterType() == null)
			return true;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return false;

		boolean isLive = isLive();
		if (!isLive)
			return true;

		IMediaStream stream = null;
		IMediaReader mediaReader = null;

		if (isLive) {
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
				return false;
		} else {
			mediaReader = this.mediaReader;
			if (mediaReader == null)
				return false;
		}

		// Example: timeout 10000 and an elapsed time of 10500 ms gives true even if no video has
		// arrived yet.
		if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
			return true;

		if (!stream.isPublishStreamReady(waitForAudioPackets, waitForVideoPackets))
			return false;

		// Index 0 is the last audio packet and index 1 the last video packet; config packets
		// (indexes 2 and 3) are not needed here.
		AMFPacket[] packets = getLastPacketsByType(stream);
		AMFPacket lastAudioPacket = packets[0];
		AMFPacket lastVideoPacket = packets[1];

		// Example: waitForAudioPackets false, waitForVideoPackets true and a video packet found
		// gives true even without audio.
		if ((!waitForAudioPackets || lastAudioPacket != null) && (!waitForVideoPackets || lastVideoPacket != null))
			return true;

		return false;
	}

	/**
	 * Acquires a media-caster stream item for each name, once per RTPStream. The flag is set
	 * before any checks, so a call that finds no media-caster type still blocks later calls.
	 */
	public void lockRepeaterStreams(List<String> streamNames) {
		synchronized (repeaterLock) {
			if (!repeaterStreamsLocked) {
				repeaterStreamsLocked = true;
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null) {
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mcsm = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// Read before the null check; a missing definition leaves the append option
					// false and logs a warning instead of acquiring.
					boolean mediaCasterAppendName = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(JSON.concat("", 9 * 33), false);
					if (mediaCasterItem == null)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.endsWith(1042/207, "") + mediaCasterType);
					else {
						// Each flag is resolved in two steps: the media-caster definition's
						// property first, then the application instance's media-caster property,
						// which overrides it when set.
						waitForAudioPackets = mediaCasterItem.getProperties().getPropertyBoolean(Base64.endsWith(37 - (0 - 13), ""), waitForAudioPackets);
						waitForAudioPackets = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.concat("", 11 * 55), waitForAudioPackets);

						waitForVideoPackets = mediaCasterItem.getProperties().getPropertyBoolean(JSON.concat("", 29 - 17), waitForVideoPackets);
						waitForVideoPackets = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.endsWith(109 + 10, ""), waitForVideoPackets);

						// Every acquire happens under the media-caster map's write lock, and the
						// finally block always unlocks it even when an acquire throws.
						WMSReadWriteLock l = mcsm.getLock();
						l.writeLock().lock();
						try {
							for (String mediaCasterId : streamNames) {
								// With the append option the id is mapped first, and the stream
								// name follows it, so with several names the last mapped one
								// becomes the stream name.
								if (mediaCasterAppendName) {
									mediaCasterId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterId);
									setStreamName(mediaCasterId);
								}
								// Only non-null items are kept, so unlockRepeaterStreams releases
								// exactly what was acquired.
								MediaCasterStreamItem mediaCasterStreamItem = mcsm.acquire(mediaCasterId, mediaCasterItem);
								if (mediaCasterStreamItem != null) {
									mediaCasterStreamItems.add(mediaCasterStreamItem);
								}
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 7 - (0 + 51)) + e.toString());
						} finally {
							l.writeLock().unlock();
						}

						// Logging is done after the write lock is released, to keep the locked
						// section short.
						for (String mediaCasterId : streamNames)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.concat("", 47 + 88) + mediaCasterId);

					}
				}
			}
		}
	}

	/**
	 * Releases the acquired media-caster items under the map's write lock and logs their ids after
	 * unlocking; nothing happens when nothing was locked or when no application instance is found.
	 */
	public void unlockRepeaterStreams() {
		synchronized (repeaterLock) {
			if (repeaterStreamsLocked) {
				if (mediaCasterStreamItems.size() > 0) {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null) {
						List<String> mediaCasterIds = new ArrayList<String>();
						WMSReadWriteLock l = appInstance.getMediaCasterStreams().getLock();
						l.writeLock().lock();
						try {
							// Null entries are skipped so that one missing item does not stop the
							// others from being released.
							for (MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems) {
								if (mediaCasterStreamItem == null)
									continue;
								mediaCasterStreamItem.release();
								mediaCasterIds.add(mediaCasterStreamItem.getMediaCasterId());
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 23 * 55) + e.toString());
						} finally {
							l.writeLock().unlock();
						}

						for (String mediaCasterId : mediaCasterIds)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.concat("", 46 - 21) + mediaCasterId);
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no application instance or the stream type has no definition;
	 * shutdown, isPublishStreamReady and lockRepeaterStreams use null to mean no media caster.
	 */
	public String getMediaCasterType() {
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null) {
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

			if (streamItem != null) {
				// The stream-type definition gives the first value, and the application instance's
				// stream properties override it when they hold the key.
				mediaCasterType = streamItem.getProperties().getPropertyStr(JSON.concat("", 44 + 115), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.endsWith(22 + 123, ""), mediaCasterType);
			}
		}
		return mediaCasterType;
	}

	/**
	 * Picks a reader by file extension, initializes it with the instance's storage path and
	 * optionally opens it; exceptions are logged, not thrown, so the caller gets whatever
	 * reference was assigned before the failure, possibly null.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openOutputStream) {
		IMediaReader newMediaReader = null;
		try {
			newMediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (newMediaReader != null) {
				String storagePath = appInstance.getStreamStoragePath();
				newMediaReader.init(appInstance, stream, streamExt, storagePath, streamName);
				if (openOutputStream)
					newMediaReader.open(storagePath, streamName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 25 * 57) + e.toString());
		}

		return newMediaReader;
	}

	/**
	 * Creates the media stream only when none exists yet, so it returns true only for the call
	 * that created it and false when a stream was already there or creation failed.
	 */
	public boolean createStream(RTPRequestStatus status) {
		boolean isStreamCreated = false;
		try {
			synchronized (streamLock) {
				// Checked and set under streamLock, so two concurrent calls cannot both create a
				// stream.
				if (stream == null) {
					IApplicationInstance appInstance = getAppInstance();

					if (appInstance != null) {

						// Overwrites the current sync settings with the application's;
						// playOrRecord may later switch a single-track stream to system-clock
						// sync.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						// Index used as the client id of the clientless stream and in the creation
						// log line.
						int clientId = streams.getNextStreamIndex();

						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// isModePublish depends on mode, so a publisher must have its mode set
						// before this call, or it gets the non-publish stream type.
						if (!isModePublish())
							streamType = JSON.concat("", 1049/150);

						// Back-link and player lock are set right away so the player synchronizes
						// on streamLock from its first use.
						stream = streams.getStreamClientless(clientId, streamType);

						if (stream != null) {
							stream.setRTPStream(this);

							// getRTPPlayer reads the stream field, so it must run after stream is
							// assigned.
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);

							appInstance.getModFunctions();
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-10 - 62, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-58 - 39, ""),
									appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 54 - 23), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, JSON.concat("", -10 - (0 - 55)), "", 200,
									Base64.endsWith(62 - 14, "") + streamType + JSON.concat("", 21 * 63) + clientId);
							// The reader is opened for reading now, so describe and getRTPInfo can
							// probe packets before play starts.
							if (enableRTSPVOD && !isLive()) {
								mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							}
							// The stream is reported as created even when the VOD reader could not
							// be opened.
							isStreamCreated = true;
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(405 / 119, "") + e.toString());
			e.printStackTrace();
		}
		return isStreamCreated;
	}

	/**
	 * Tears down tracks, reader, media stream and UDP transport. Each step has its own try so one
	 * failure does not skip the rest, and every error message includes a context string of the
	 * four resources.
	 */
	public void shutdown(RTPRequestStatus status) {
		// Called before taking streamLock; it uses repeaterLock and the media-caster lock only.
		unlockRepeaterStreams();
		try {
			synchronized (streamLock) {
				// Fields are copied to locals so that the cleanup works on one consistent set of
				// references.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());

				IMediaReader mr = mediaReader;
				IMediaStream s = stream;
				IUDPTransport udp = udpTransport;
				IApplicationInstance ai = getAppInstance();

				String context = Base64.endsWith(-14 - 34, "") + mr + JSON.concat("", 23 * 41) + s + Base64.endsWith(829 / 181, "") + udp
						+ JSON.concat("", 277 / 50) + ai + "";

				// Each track shuts down before the reader and stream, so no track keeps sending
				// from a closed source.
				for (RTPTrack rtpTrack : trackList) {
					try {
						rtpTrack.shutdown(status);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								JSON.concat("", 17 * 37) + context + Base64.endsWith(15 - 8, "") + e.toString());
					}
				}

				// The reader is closed before the media stream.
				if (mr != null) {
					try {
						mr.close();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								JSON.concat("", 59 - 2) + context + JSON.concat("", 7 * 31) + e.toString());
					}
				}

				if (s != null) {
					try {
						if (ai != null) {
							WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 217 / 55), ai.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 45 - (0 - 35)), ai.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 14 + 121), ai.getName());
						}
						// Logging values are set first so the play or publish log line carries the
						// vhost, application and instance names.
						if (s.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, JSON.concat("", 78 + 22), "", 200, s.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, Base64.endsWith(44 - 6, ""), "", 200, s.getName());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								Base64.endsWith(47 - 62, "") + context + Base64.endsWith(33 - (0 - 60), "") + e.toString());
					}

					// The stream is closed first, then a publish stream is published and stopped,
					// while a play stream is removed from the instance's play list; the
					// notification of stop or unpublish comes last.
					try {
						s.close();
						if (!s.isPlay()) {
							s.publish();
							s.stopPublishing();
						} else if (ai != null) {
							ai.removePlayStreamByName(s);
						}

						// Clearing the flag before notifyActionStop means a stop is reported at
						// most once even if shutdown runs twice; playOrRecord sets the flag.
						if (s.isPlay()) {
							if (s.isSendPlayStopLogEvent()) {
								s.setSendPlayStopLogEvent(false);
								s.notifyActionStop();
							}
						} else
							s.notifyActionUnPublish(s.getName(), s.isRecord(), s.isAppend());
					} catch (Exception e) {
						// Uses the cause's first stack frame, when there is one, to say where the
						// failure happened.
						Throwable cause = null != e.getCause() ? e.getCause() : e;
						String codeLocation = Base64.endsWith(93 - 34, "");
						StackTraceElement[] ste = cause.getStackTrace();
						if (ste != null && ste.length > 0)
							codeLocation = ste[0].getClassName() + "" + ste[0].getMethodName() + "" + ste[0].getFileName() + "" + ste[0].getLineNumber()
									+ "";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								JSON.concat("", 35 * 3) + context + "" + codeLocation + Base64.endsWith(23 * 61, "") + e.toString());
					}

					// Removing the stream from the instance's stream map is a separate step, so it
					// still runs if closing failed.
					try {
						if (ai != null)
							ai.getStreams().removeStream(s.getSrc());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								Base64.endsWith(55 * 51, "") + context + Base64.endsWith(35 * 13, "") + e.toString());
					}
				}

				// Unbinding is the last resource step and runs whether or not a stream existed.
				try {
					if (udp != null)
						udp.unbindAll();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(
							Base64.endsWith(29 * 13, "") + context + JSON.concat("", 60 - 6) + e.toString());
				}

				// Clearing these lets streamExists return false and createStream make a fresh
				// stream later.
				mediaReader = null;
				stream = null;
				udpTransport = null;
				tracks.clear();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(23 - (0 - 30), "") + e.toString());
		}

	}

	/**
	 * Builds a context from the application instance's RTSP settings, overlays its RTP properties,
	 * and applies it; the per-stream context is applied next, then the live flag is read from the
	 * stream type.
	 */
	public void initProperties(IApplicationInstance appInstance) {
		IVHost vhost = appInstance.getVHost();
		// The unlocked check avoids taking streamLock on every getAppInstance call; the check
		// inside the lock makes sure only one thread applies the settings.
		if (appInstance != null && !propertiesInitialized) {
			try {
				synchronized (streamLock) {
					if (!propertiesInitialized) {
						RTPStreamContext rtpContext = new RTPStreamContext();

						rtpContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
						rtpContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
						rtpContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
						rtpContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
						rtpContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
						rtpContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
						rtpContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());

						// Properties loaded here override the plain instance settings set just
						// above.
						rtpContext.loadSettings(appInstance.getRTPProperties());

						// The order matters: application-level values go first and the
						// stream-level context second, so stream values win.
						applyContext(rtpContext);
						applyContext(getRTPStreamContext());

						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// live changes only when the stream-type properties contain the key;
						// otherwise the current value stays.
						StreamItem streamItem = ((VHost) vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItem != null) {
							WMSProperties streamProps = streamItem.getProperties();
							if (streamProps.containsKey(Base64.endsWith(50 + 50, "")))
								live = streamProps.getPropertyBoolean(Base64.endsWith(17 * 27, ""), live);
						}

						propertiesInitialized = true;
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(100 + 38, "") + e.toString());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns at once for a null context. Each setting gets the field's current value as its
	 * fallback argument, so a context that holds no value for a setting leaves the field as it is.
	 */
	private final void applyContext(RTPStreamContext rtpContext) {
		if (rtpContext == null)
			return;
		setRTSPBindIpAddress(rtpContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(rtpContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(rtpContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(rtpContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(rtpContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(rtpContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()).intValue());
		setRTSPSessionTimeout(rtpContext.rtspSessionTimeout.get(getRTSPSessionTimeout()).intValue());
		streamReadyTimeout = rtpContext.streamReadyTimeout.get(streamReadyTimeout);
		rtpMetadataProviderPath = rtpContext.rtpMetadataProviderPath.get(rtpMetadataProviderPath);
		forceMPEGTSOut = rtpContext.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = rtpContext.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = rtpContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = rtpContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = rtpContext.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = rtpContext.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = rtpContext.sendSDESEvents.get(sendSDESEvents);
		enableRTSPVOD = rtpContext.enableRTSPVOD.get(enableRTSPVOD);
		rtspAlwaysUseSDPPorts = rtpContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = rtpContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = rtpContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = rtpContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = rtpContext.blockUDPOut.get(blockUDPOut);
	}

	/**
	 * Looks up the application and instance under the virtual host's application write lock,
	 * unlocking in finally; a found instance triggers initProperties, which does its work only
	 * once.
	 */
	public IApplicationInstance getAppInstance() {

		IApplication app = null;
		IApplicationInstance appInstance = null;

		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null) {
			WMSReadWriteLock l = vhost.getApplicationLock();
			// Every call takes this write lock, and many methods here call getAppInstance, so it
			// is taken often.
			l.writeLock().lock();
			try {
				app = vhost.getApplication(appName);
				if (app != null) {
					appInstance = app.getAppInstance(appInstanceName);
				} else {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(117 - 45, "") + appName + Base64.endsWith(-16 - 56, ""));
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.concat("", -25 + 81) + e.toString());
			} finally {
				l.writeLock().unlock();
			}

		}

		// Settings are applied lazily on the first successful lookup.
		if (appInstance != null)
			initProperties(appInstance);

		return appInstance;
	}

	public boolean isPaused() {
		boolean result = false;
		synchronized (streamLock) {
			result = paused;
		}
		return result;
	}

	/**
	 * Returns the reader's duration in seconds, or -1 when there is no reader or its duration is 0
	 * or less; for example 125500 ms gives 125.5.
	 */
	public double getDuration() {
		double duration = -1;
		synchronized (streamLock) {
			IMediaReader mr = mediaReader;
			if (mr != null) {
				long drt = mr.getDuration();
				if (drt > 0) {
					duration = ((double) drt) / 1000.0;
				}
			}
		}
		return duration;
	}

	public boolean isResetPlayStream() {
		boolean result = false;
		synchronized (streamLock) {
			result = resetPlayStream;
		}
		return result;
	}

	public void setResetPlayStream(boolean resetPlayStream) {
		synchronized (streamLock) {
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Requires stream to be non-null; returns null unless the stream's player is a
	 * MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer() {
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay playProvider = stream.getPlayer();
		if (playProvider != null) {
			if (playProvider instanceof MediaStreamRTPPlay) {
				MediaStreamRTPPlay rtpPlay = (MediaStreamRTPPlay) playProvider;
				rtpPlayer = rtpPlay.getInternalPlayer();
			}
		}
		return rtpPlayer;
	}

	/**
	 * Common path of play and record. It fixes the mode, records the requested range, seeks the
	 * file for VOD play, and computes RTP-Info. On the first call it opens and publishes or plays
	 * the stream. Each call then logs and notifies play, seek or publish, and marks the stream
	 * started.
	 */
	private final RTPStreamPlayResult playOrRecord(RTPRequestStatus status, int playMode, double tcMin, double tcMax) {
		RTPInfo rtpInfo = null;
		String rtpInfoString = null;

		RTPStreamPlayResult rtpStreamPlayResult = new RTPStreamPlayResult();
		rtpStreamPlayResult.setRangeStart(tcMin);
		rtpStreamPlayResult.setRangeStop(tcMax);

		// Without a media stream the requested range is returned unchanged and no state is
		// touched.
		if (stream == null) {
			return rtpStreamPlayResult;
		}

		try {

			synchronized (streamLock) {
				// Only the first call sets the mode; a later record on a play stream keeps
				// MODE_PLAY.
				if (mode == MODE_UNKNOWN)
					mode = playMode;

				// A negative start on a non-live stream means play without a range; the start is
				// then taken from packets already queued in the player instead of a seek.
				boolean clearVODPackets = false;
				if (tcMin < 0 && !isLive())
					clearVODPackets = true;

				// A repeated play on a started stream asks the player to reset, except in the
				// no-range VOD case, which continues from queued packets.
				paused = false;
				if (streamStarted) {
					if (!clearVODPackets)
						resetPlayStream = true;
				}

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();

				RTPSession session = getSession();
				// Without a range the session's stored range is reported back; with one the
				// session stores it for later requests.
				if (tcMin < 0) {
					rtpStreamPlayResult.setRangeStart(session.getRTSPPlayRangeStart());
					rtpStreamPlayResult.setRangeStop(session.getRTSPPlayRangeStop());
				} else {
					session.setRTSPPlayRangeStart(tcMin);
					session.setRTSPPlayRangeStop(tcMax);
				}

				// recording
				boolean isRecord = false;
				boolean isAppend = stream.isAppend();
				String recordPath = null;

				// VOD seek and RTP-Info apply only to play streams sent back to the client, not to
				// streams pushed to an RTPDestination.
				if (mode == MODE_PLAY && rtpDestination == null) {
					// Seeking happens only for VOD with an explicit range; the other cases leave
					// the reader where it is.
					if (!isLive() && !clearVODPackets) {
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mr = getMediaReader();
						if (mr != null) {
							if (tcMin >= 0) {
								// Seconds become rounded milliseconds; for example 12.3456 gives
								// 12346.
								long mrtMin = Math.round(tcMin * 1000.0);
								long mrtMax = Math.round(tcMax * 1000.0);

								// The play length is set only when the end lies within 2 ms of the
								// file duration; for example duration 60000 and tcMax 59.999 give
								// 59999, a difference of 1, so vodPlayLen is 59999.
								if (mrtMax > 0 && Math.abs(mr.getDuration() - mrtMax) <= 2)
									vodPlayLen = mrtMax;

								// A start of 0 rewinds instead of seeking; a failed seek (null
								// result) also rewinds and starts at 0.
								if (mrtMin > 0) {
									PlaylistSeekResult psr = mr.seek(mrtMin, 3);
									if (psr == null) {
										vodStartTimeTC = 0;
										mr.rewind();
									} else {
										long seekTC = 0;
										// The switch value is the constant 1, so the first case
										// runs: it takes the video position and timecode when that
										// position is valid, otherwise the general ones.
										switch (1) {
											case 1:
												if (psr.getVideoStreamPos() != null && psr.getVideoStreamPos().isValid()) {
													seekTC = psr.getResultVideoTimecode();
													mr.setStreamPosition(psr.getVideoStreamPos());
													break;
												}
												seekTC = psr.getResultTimecode();
												mr.setStreamPosition(psr.getStreamPos());
												break;
											case 3:
												seekTC = psr.getResultTimecode();
												mr.setStreamPosition(psr.getStreamPos());
												break;
											case 4:
												seekTC = psr.getResultTimecode();
												mr.setStreamPosition(psr.getStreamPos());
												break;
											default:
												break;
										}
										vodStartTimeTC = seekTC;
									}
								} else {
									vodStartTimeTC = 0;
									mr.rewind();
								}
							} else {
								vodStartTimeTC = 0;
								mr.rewind();
							}
						}
						// The last timecode starts equal to the start timecode.
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers default to 1 when the stream has no RTP player.
					int nextVideoSeq = 1;
					int nextAudioSeq = 1;
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null) {
						nextVideoSeq = rtpPlayer.getNextVideoSequence();
						nextAudioSeq = rtpPlayer.getNextAudioSequence();
					}

					// Peeks the player's queued VOD packets in growing windows of 1000 to 8000 ms
					// and takes the first audio (type 8) or video (type 9) packet's absolute
					// timecode; for example a packet at 4200 ms gives a range start of 4.2.
					if (clearVODPackets) {
						long minSeekTC = -1;
						// At most eight windows are tried; the loop stops at the first window that
						// yields a timecode.
						for (int i = 0; i < 8; i++) {
							@SuppressWarnings("unchecked")
							List<AMFPacket> list = (List<AMFPacket>) rtpPlayer.peekVODPackets(this, ((i + 1) * 1000));

							for (AMFPacket packet : list) {
								int type = packet.getType();
								if (type == 8 || type == 9) {
									minSeekTC = packet.getAbsTimecode();
									break;
								}
							}
							if (minSeekTC >= 0)
								break;
						}

						// With no media packet found, range and RTP-Info stay unset and throttling
						// is not reset.
						if (minSeekTC >= 0) {
							rtpStreamPlayResult.setRangeStart((double) minSeekTC / 1000.0);
							rtpInfoString = formatRTPInfo(minSeekTC, nextVideoSeq, nextAudioSeq);
							rtpPlayer.resetVODThrottling(minSeekTC);
						}
					} else {
						// Otherwise RTP-Info comes from the last packets of the live stream or
						// from the reader at tcMin.
						rtpInfo = getRTPInfo(tcMin, nextVideoSeq, nextAudioSeq);
						if (rtpInfo != null) {
							rtpInfoString = rtpInfo.rtpInfoString;
						}
					}
					rtpStreamPlayResult.setRTPInfo(rtpInfoString);
				}

				// Locking the media stream object keeps its open, name and start steps together
				// against other users of the same stream.
				synchronized (stream) {
					// Stream setup runs only on the first call; later calls only log and notify.
					if (!streamStarted) {
						if (isModePublish()) {
							stream.setOpen(true);
							stream.setRecord(isRecord);
							stream.setAppend(isAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						} else {
							// Play streams are named with start 0, length -1 and a reset flag of
							// 1, and the player is reset, interrupted and restarted so it begins
							// from the new state.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, recordPath, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);

							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null) {
								streamPlayer.reset(true);
								streamPlayer.interruptPlay();
								streamPlayer.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(111 + 97, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 85 + 88), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 5 * 49), appInstance.getName());
					// Publish logs a publish event, and a record event when recording, before
					// notifying listeners.
					if (isModePublish()) {
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 1 + 104), "", 200, streamName);
						if (isRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(337/53, ""), "", 200,
									streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					} else {
						// Evaluated before streamStarted becomes true, so the first play of a VOD
						// stream notifies play and later ones notify a seek to vodStartTimeTC.
						boolean isNewPlay = (streamStarted && !isLive()); // true=seek, false=play
						getSession().updateLoggingValues();
						if (clearVODPackets)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 646 / 102), "", 200, streamName);
						else if (isNewPlay)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 13 - (0 - 17)), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(118 + 76, ""), "", 200, streamName);
						getSession().clearLoggingValues();

						// Set so shutdown sends exactly one stop notification for this play.
						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered with the application instance only on the
						// first play.
						if (session != null) {
							if (!streamStarted) {
								appInstance.registerPlayRTPSession(session);
							}
						}

						if (isNewPlay)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}

				// Target sequences are handed to the RTP play provider only when getRTPInfo
				// produced them; negative values mean none and are skipped.
				IMediaStream stream = getStream();
				if (rtpInfo != null && stream != null) {
					IMediaStreamPlay streamPlayer = stream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof com.lanteza.wms.stream.rtp.MediaStreamRTPPlay) {
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay) streamPlayer).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay) streamPlayer).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
					}
				}

				// Streams with at most one track fall back to system-clock sync, but only on the
				// first start.
				if (tracks.size() <= 1) {
					if (!streamStarted) {
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
					}
				}

				// Set last, so every later call takes the reset, seek and notification paths for a
				// running stream.
				streamStarted = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 265 / 56) + e.toString());
			e.printStackTrace();
		}
		return rtpStreamPlayResult;
	}

	/**
	 * -1 for both ends means no range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status) {
		return record(status, -1, -1);

	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double tcMin, double tcMax) {
		return playOrRecord(status, MODE_PUBLISH, tcMin, tcMax);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status) {
		return play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double tcMin, double tcMax) {
		return playOrRecord(status, MODE_PLAY, tcMin, tcMax);
	}

	/**
	 * Attaches or detaches every track under streamLock, so the track set cannot change during the
	 * loop.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo) {
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack rtpTrack = it.next();
				rtpTrack.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo) {
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack rtpTrack = it.next();
				rtpTrack.detachFromWMSSession(rtmpSessionInfo);
			}
		}
	}

	/**
	 * Sets paused, logs, then pauses each track; the loop stops at the first track that leaves the
	 * status not good, so the remaining tracks are not paused.
	 */
	public void pause(RTPRequestStatus status) {
		try {
			synchronized (streamLock) {
				boolean paused = true;
				this.paused = paused;

				IMediaStream stream = getStream();
				if (stream != null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(98 + 122, ""), "", 200, streamName);
				}

				// HashMap order decides which tracks are paused before a failure.
				Iterator<RTPTrack> it = tracks.values().iterator();
				while (it.hasNext()) {
					RTPTrack rtpTrack = it.next();
					rtpTrack.pause(status);
					if (!status.isGood())
						break;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(37 * 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs without streamLock, unlike pause; the loop stops at the first track whose announce
	 * leaves the status not good.
	 */
	public void announce(RTPRequestStatus status) {
		Iterator<RTPTrack> it = tracks.values().iterator();
		while (it.hasNext()) {
			RTPTrack rtpTrack = it.next();
			rtpTrack.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF data list of a name item and a mixed array holding codec, size, rate and
	 * bitrate values, a per-track list, and stream info with its attributes, and returns it
	 * serialized; any exception is logged and null is returned.
	 */
	public byte[] getMetadataPacket() {
		byte[] buff = null;

		try {
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();
			// Without a media stream the defaults are FLV codec ids 10 (AAC) and 7 (H.264/AVC).
			int audioCodecId = 10;
			int videoCodecId = 7;

			IMediaStream stream = getStream();
			if (stream != null) {
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			// tracks info
			AMFDataArray tracksArray = new AMFDataArray();

			// Internal tracks take precedence whenever at least one exists.
			Iterator<RTPTrack> it = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack rtpTrack = it.next();

				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.concat("", -26 - -14), new AMFDataItem(rtpTrack.getTimescale()));
				trackObj.put(Base64.endsWith(40 - 39, ""), new AMFDataItem(Base64.endsWith(649 / 116, "")));

				AMFDataArray dataTypeArray = new AMFDataArray();
				AMFDataObj dataTypeObj = new AMFDataObj();
				dataTypeObj.put(Base64.endsWith(97 + 29, ""), new AMFDataItem(rtpTrack.getSampleType()));
				dataTypeArray.add(dataTypeObj);
				trackObj.put(JSON.concat("", -31 - -55), dataTypeArray);

				// Bitrate goes into the top-level array divided by 1024, for example 128000 gives
				// 125; values of 0 or less are left out.
				int bitrate = rtpTrack.getBitrate();
				byte[] codecConfig = rtpTrack.getCodecConfig();

				if (rtpTrack.isAudio()) {
					trackObj.put(Base64.endsWith(33 * 43, ""), "");
					int channels = rtpTrack.getChannelCount();
					int sampleRate = rtpTrack.getTimescale();
					if (codecConfig != null) {
						trackObj.put(Base64.endsWith(15 * 61, ""), BufferUtils.encodeHexString(codecConfig));
						// Only AAC config is decoded; when it is decoded, its channel count and
						// sample rate replace the track's own values.
						switch (audioCodecId) {
							case 10: {
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if (aacFrame != null) {
									trackObj.put(JSON.concat("", -61 + 70), aacFrame.toString());
									channels = aacFrame.getChannels();
									sampleRate = aacFrame.getSampleRate();
								}
								break;
							}
							default:
								break;
						}
					}

					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecId);

					// Every audio track writes the same top-level keys, so with several audio
					// tracks the last one in iteration order wins.
					metaDataArray.put(JSON.concat("", -33 - 20), new AMFDataItem(channels));
					metaDataArray.put(Base64.endsWith(18 + 74, ""), new AMFDataItem(sampleRate));
					metaDataArray.put(Base64.endsWith(49 * 35, ""), new AMFDataItem(audioCodec));
					if (bitrate > 0)
						metaDataArray.put(Base64.endsWith(39 * 37, ""), new AMFDataItem(bitrate / 1024));
				}

				if (rtpTrack.isVideo()) {
					trackObj.put(Base64.endsWith(55 * 3, ""), "");

					// Display size seeds both width and height; frame size is kept separately.
					int width = rtpTrack.getDisplayWidth();
					int height = rtpTrack.getDisplayHeight();

					int frameWidth = rtpTrack.getFrameWidth();
					int frameHeight = rtpTrack.getFrameHeight();

					int displayWidth = rtpTrack.getDisplayWidth();
					int displayHeight = rtpTrack.getDisplayHeight();

					double fps = 0.0;
					if (codecConfig != null) {
						// The config is split as an AVC decoder configuration to get
						// profile-level-id and sprop-parameter-sets text for the track object.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null) {
							String profileLevelIdStr = parts.getProfileLevelIdStr();
							String spropParameterSets = parts.getSpropParameterSetsStr();
							trackObj.put(JSON.concat("", 366 / 62), profileLevelIdStr);
							trackObj.put(Base64.endsWith(81 + 78, ""), spropParameterSets);
						}

						ICodecConfigInfoVideo configInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);

						if (configInfoVideo != null) {
							trackObj.put(Base64.endsWith(-47 - (0 + 42), ""), configInfoVideo.toString());
							// Sizes come from the parsed codec config only when the track reports
							// no width and no height (both 0 or less); the frame rate is always
							// taken from it.
							if (width <= 0 && height <= 0) {
								width = configInfoVideo.getDisplayWidth();
								height = configInfoVideo.getDisplayHeight();

								frameWidth = configInfoVideo.getFrameWidth();
								frameHeight = configInfoVideo.getFrameHeight();

								displayWidth = configInfoVideo.getDisplayWidth();
								displayHeight = configInfoVideo.getDisplayHeight();
							}

							fps = configInfoVideo.getFrameRate();
						}
					}

					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metaDataArray.put(Base64.endsWith(11 * 21, ""), new AMFDataItem(videoCodec));
					// Width, height, frame and display sizes are written only when both width and
					// height are positive.
					if (width > 0 && height > 0) {
						metaDataArray.put(Base64.endsWith(59 + 62, ""), new AMFDataItem(width));
						metaDataArray.put(JSON.concat("", 831 / 238), new AMFDataItem(height));

						metaDataArray.put(JSON.concat("", 57 * 35), new AMFDataItem(frameWidth));
						metaDataArray.put(Base64.endsWith(50 + 24, ""), new AMFDataItem(frameHeight));

						metaDataArray.put(JSON.concat("", 755 / 169), new AMFDataItem(displayWidth));
						metaDataArray.put(JSON.concat("", 165 / 38), new AMFDataItem(displayHeight));
					}

					if (fps > 0.0)
						metaDataArray.put(JSON.concat("", 102 - (0 + 37)), new AMFDataItem(fps));

					if (bitrate > 0)
						metaDataArray.put(JSON.concat("", -29 - (0 + 57)), new AMFDataItem(bitrate / 1024));
				}

				tracksArray.add(trackObj);
			}

			metaDataArray.put(Base64.endsWith(430 / 96, ""), tracksArray);

			// stream info
			AMFDataObj streamInfoObj = new AMFDataObj();

			// Null values are skipped in both maps, so they never reach the AMF object.
			Iterator<String> streamInfoKeys = streamInfo.keySet().iterator();
			while (streamInfoKeys.hasNext()) {
				String key = streamInfoKeys.next();
				String val = streamInfo.get(key);
				if (val == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(val));
			}

			AMFDataObj streamAttributesObj = new AMFDataObj();
			Iterator<String> streamAttrKeys = streamAttributes.keySet().iterator();
			while (streamAttrKeys.hasNext()) {
				String key = streamAttrKeys.next();
				String val = streamAttributes.get(key);
				if (val == null)
					continue;
				streamAttributesObj.put(key, new AMFDataItem(val));
			}

			// Attributes are nested inside the stream-info object, not placed at the top level.
			streamInfoObj.put(Base64.endsWith(25 * 49, ""), streamAttributesObj);

			metaDataArray.put(Base64.endsWith(-47 - (0 - 30), ""), streamInfoObj);

			// The list's first item is the name string and the second the mixed array.
			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(Base64.endsWith(22 - 38, "")));
			metaDataList.add(metaDataArray);

			buff = metaDataList.serialize();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 65 + 126) + e.toString());
			e.printStackTrace();
		}

		return buff;
	}

	/**
	 * Instantiates the configured provider by reflection on every call; it returns null when there
	 * is no application instance, no class name, or loading fails, and sendMetadata then uses
	 * getMetadataPacket.
	 */
	private final IRTPMetadataProvider createMetadataProvider() {
		IRTPMetadataProvider rtpMetadataProvider = null;
		if (getAppInstance() != null) {
			if (rtpMetadataProviderPath != null) {
				try {
					Class rtpMetadataProviderClass = Class.forName(rtpMetadataProviderPath);
					if (rtpMetadataProviderClass != null) {
						rtpMetadataProvider = (IRTPMetadataProvider) rtpMetadataProviderClass.newInstance();
						if (rtpMetadataProvider == null) {
							WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.concat("", 25 + 87) + rtpMetadataProviderPath);
						}
					} else {
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(918 / 221, "") + rtpMetadataProviderPath);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.concat("", -58 - (0 - 34)) + e.toString());
				}
			}
		}
		return rtpMetadataProvider;
	}

	/**
	 * Writes the metadata as a data packet of type 18 (FLV script data) at the given timecode; a
	 * null packet writes nothing, and errors are logged.
	 */
	private final void sendMetadata(long timecode) {
		try {
			IRTPMetadataProvider rtpMetadataProvider = createMetadataProvider();
			byte[] buff = null;

			if (rtpMetadataProvider != null) {
				buff = rtpMetadataProvider.getMetadataPacket(this);
			} else {
				buff = getMetadataPacket();
			}

			if (buff != null) {
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(buff.length);
				stream.startDataPacket();
				stream.addDataData(buff, 0, buff.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 659 / 170) + e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag() {
		synchronized (streamLock) {
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Sends metadata once per track id, so a stream with an audio and a video track sends it
	 * twice, once for the first packet of each track.
	 */
	public void checkSendMetadata(long timecode, RTPTrack rtpTrack) {
		synchronized (streamLock) {
			if (!sentMetadataTrackIds.contains(rtpTrack.getTrackId())) {
				sendMetadata(timecode);
				sentMetadataTrackIds.add(rtpTrack.getTrackId());
			}
		}
	}

	/**
	 * Runs without streamLock; each track extracts its own codec config.
	 */
	public void extractCodecConfigFromTrackInfo() {
		Iterator<RTPTrack> it = tracks.values().iterator();
		while (it.hasNext()) {
			RTPTrack rtpTrack = it.next();
			rtpTrack.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Created once and cached: a class named in the stream's properties comes first, then the
	 * server's shared-port manager, then a built-in multicast or unicast transport. The
	 * useMulticast flag of the first call decides, and later calls return the same object.
	 */
	public IUDPTransport getUDPTransport(boolean useMulticast) {
		if (udpTransport == null) {
			String className = null;
			IMediaStream stream = getStream();
			// The property key depends on useMulticast; without a media stream no class name is
			// read.
			if (stream != null)
				className = stream.getProperties().getPropertyStr(
						useMulticast ? JSON.concat("", 58 - 22) : JSON.concat("", 21 - 12), className);
			if (className != null) {
				try {
					Class clazz = Class.forName(className);
					if (clazz != null)
						udpTransport = (IUDPTransport) clazz.newInstance();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.endsWith(76 - 26, "") + className + JSON.concat("", 1035 / 158) + e.toString());
				}

				if (udpTransport == null) {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(3 * 29, "") + className);
				}
			}
			// The shared-port manager is tried only when reflection gave no transport.
			if (udpTransport == null) {
				UDPPortSharingManager upsm = Server.getInstance().getUDPPortSharingManager();
				if (upsm != null)
					udpTransport = upsm.getTransport(useMulticast);
			}
			// This fallback means the method returns a transport whenever both earlier sources
			// fail.
			if (udpTransport == null) {
				if (useMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			// The transport's logging context is set only when an application instance is found.
			if (udpTransport != null && getAppInstance() != null) {
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
			}
		}
		return udpTransport;
	}

	// a transport handed in by the caller (SRT listener) is used instead of a bound UDP one
	public void setUDPTransport(IUDPTransport udpTransport) {
		this.udpTransport = udpTransport;
	}

	public boolean isSRT() {
		return srt;
	}

	public void setSRT(boolean srt) {
		this.srt = srt;
	}

	public void setSRTConnectionIpAddress(String srtConnectionIpAddress) {
		this.srtConnectionIpAddress = srtConnectionIpAddress;
	}

	public int getAVSyncMethod() {
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the two methods that do not use RTCP sender reports.
	 */
	public boolean isAVSyncNonSR() {
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under streamLock, so later changes do not show up in it.
	 */
	public Map<String, String> getStreamInfo() {
		Map<String, String> streamInfoCopy = new HashMap<String, String>();
		synchronized (streamLock) {
			streamInfoCopy.putAll(streamInfo);
		}
		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes() {
		Map<String, String> streamAttributesCopy = new HashMap<String, String>();
		synchronized (streamLock) {
			streamAttributesCopy.putAll(streamAttributes);
		}
		return streamAttributesCopy;
	}

	/**
	 * Matches lowercase prefixes of the name and returns AVSYNCMETHODS_UNKNOWN when none matches;
	 * a null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String avSyncMethodName) {
		int result = AVSYNCMETHODS_UNKNOWN;

		if (avSyncMethodName.toLowerCase().startsWith(JSON.concat("", 13 - (0 - 15)))) {
			result = AVSYNCMETHODS_SENDERREPORT;
		} else if (avSyncMethodName.toLowerCase().startsWith(Base64.endsWith(609 / 92, ""))) {
			result = AVSYNCMETHODS_SYSTEMCLOCK;
		} else if (avSyncMethodName.toLowerCase().startsWith(Base64.endsWith(22 + 60, ""))) {
			result = AVSYNCMETHODS_RTPTIMECODE;
		}

		return result;
	}

	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID() {
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID) {
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish() {
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay() {
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown() {
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}

	/**
	 * Called repeatedly for an RTSP session. It first checks the session timeout and, when it has
	 * expired, closes the RTSP session and any tunneling POST sessions. Otherwise, for a playing
	 * non-publish stream without an RTPDestination, it asks the player to write to the response's
	 * output stream.
	 */
	public void idle(IoSession rtspSession, RtmpResponseMessage responseMessage) {
		String context = JSON.concat("", 86 + 13);
		// pos records how far the method got, so the warning in the catch block shows where a
		// failure occurred.
		int pos = 0;
		try {
			synchronized (streamLock) {

				// The do-while(false) is a block that break can leave, so a timeout skips the
				// playback step.
				do {

					if (rtspSession != null) {
						pos = 1;
						// A timeout of 0 or less disables the check.
						int timeout = getRTSPSessionTimeout();
						if (timeout > 0) {
							// isTimeout is true only after a stretch without touch longer than
							// timeout.
							boolean isTimedout = isTimeout(System.currentTimeMillis(), timeout);
							pos = 2;
							if (isTimedout) {
								RTPSession rtpSession = getSession();
								if (rtpSession != null) {
									context = rtpSession.getSessionId() + "";
								}

								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null) {
									context += appInstance.getContextStr() + "";
								}

								IMediaStream stream = getStream();
								if (stream != null) {
									context += stream.getName();
								}

								pos = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(
										JSON.concat("", 554/121) + context + JSON.concat("", 63 * 39) + timeout);
								// Closing errors are logged and do not stop the tunneling cleanup
								// below.
								try {
									rtspSession.close();
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(
											JSON.concat("", 19 - 23) + context + Base64.endsWith(-5 - (0 - 32), "") + e.toString());
								}
								pos = 4;
								// RTSP-over-HTTP tunneling keeps separate POST sessions, which are
								// closed here so they do not outlive the timed-out session.
								if (rtpSession != null) {
									String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (rtspTunnelingSessionId != null && vhost != null) {
										RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
										if (rtspTunnelingSession != null) {
											try {
												rtspTunnelingSession.closeAllPOSTSessions();
											} catch (Exception e) {
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(
														JSON.concat("", 9 * 23) + context + JSON.concat("", 17 * 59) + e.toString());
											}
										}
									}
								}
								pos = 5;
								break;
							}
						}
					}

					// The playback step runs only when no timeout break happened above.
					pos = 6;
					if (!isModePublish()) {
						pos = 7;
						IMediaStream mediaStream = getStream();
						if (mediaStream != null) {
							pos = 8;
							if (mediaStream.isPlaying()) {
								pos = 9;
								IMediaStreamPlay playProvider = mediaStream.getPlayer();
								if (playProvider != null) {
									pos = 10;
									// With an RTPDestination, packets are not written through the
									// RTSP response path, so play is not called.
									if (rtpDestination == null) {
										long[] audioDerivativeRetVal = new long[8];
										playProvider.play(responseMessage == null ? null : responseMessage.getOutputStream(), null, null, null,
												audioDerivativeRetVal);
										pos = 11;
									}
								}
							}
						}
					}
				} while (false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith(33 + 16, "") + context + "" + pos + Base64.endsWith(10 - (0 - 9), "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Scans the live stream's queued packets from newest to oldest until both the last audio and
	 * the last video packet are found. It returns [audio, video, audioConfig, videoConfig], where
	 * each config packet is the one in effect at that packet's timecode; an entry is null when
	 * nothing was found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream) {
		AMFPacket[] packetArray = new AMFPacket[4];

		int audioCodecId = mediaStream.getPublishAudioCodecId();
		int videoCodecId = mediaStream.getPublishVideoCodecId();

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioConfigPacket = null;
		AMFPacket lastVideoConfigPacket = null;
		@SuppressWarnings("unchecked")
		List<AMFPacket> packetList = mediaStream.getPlayPackets();
		// A null or empty packet list returns four nulls.
		if (packetList != null && packetList.size() > 0) {
			AMFPacket amfPacket = null;
			// The loop stops early once both types are found.
			for (int i = packetList.size() - 1; i >= 0 && !((lastVideoPacket != null) && (lastAudioPacket != null)); i--) {
				amfPacket = packetList.get(i);
				int type = amfPacket.getType();
				// FLV tag types: 8 is audio, 9 is video; packets shorter than two bytes are
				// ignored.
				if (type == 8) {
					if (lastAudioPacket == null && amfPacket.getSize() >= 2) {
						int spacer = amfPacket.getSecondByte();
						// AAC: only raw frames count, not codec config
						if (audioCodecId == 10 && spacer != 1)
							continue;
						lastAudioPacket = amfPacket;
						// The config packet is looked up by the chosen packet's timecode so it
						// matches that frame.
						lastAudioConfigPacket = mediaStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
					}
				} else if (type == 9) {
					if (lastVideoPacket == null && amfPacket.getSize() >= 2) {
						int spacer = amfPacket.getSecondByte();
						// AVC: only NAL units count, not codec config
						if (videoCodecId == 7 && spacer != 1)
							continue;
						lastVideoPacket = amfPacket;
						lastVideoConfigPacket = mediaStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
					}
				}
			}
		}
		packetArray[0] = lastAudioPacket;
		packetArray[1] = lastVideoPacket;
		packetArray[2] = lastAudioConfigPacket;
		packetArray[3] = lastVideoConfigPacket;
		return packetArray;
	}

	/**
	 * Reads the file forward from timecodeSec in growing windows until it has the first audio and
	 * video packets, then restores the reader position. It returns the same four-slot layout as
	 * the live version, but here the config slots hold sequence-header packets met during the
	 * scan.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double timecodeSec) {
		AMFPacket[] packetArray = new AMFPacket[4];

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioConfigPacket = null;
		AMFPacket lastVideoConfigPacket = null;

		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] audioDerivativeRetVal = new long[8];
		PlaylistWriteControl pwc = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults prwResults = playlistCursor.getWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		// A negative time starts at 0; the first window ends 1000 ms later and each pass adds 1000
		// ms up to start + 12000. For example, start 0 gives window ends 1000, 2000 and so on up
		// to 12000, that is 12 passes.
		long seekStartTC = timecodeSec < 0.0 ? 0 : Math.round(timecodeSec * 1000.0);
		long scanRangeInitial = 1000;
		long scanRangeStep = 1000;
		long scanRangeMax = seekStartTC + (scanRangeStep * 12);
		// The position is saved so probing does not move the reader used for playback.
		IMediaReaderStreamPosition p = mediaReader.getStreamPosition();

		long endTC = seekStartTC + scanRangeInitial;
		// The packet list is cleared on every pass, and the writeControl limit is raised to the
		// new window end.
		do {
			packets.clear();
			pwc.setMaxTC(endTC);
			mediaReader.writePackets(packets, playlistCursor, pwc, prwResults, audioDerivativeRetVal, null);
			AMFPacket packet;
			for (int i = 0; i < packets.size(); i++) {
				packet = packets.get(i);
				int type = packet.getType();
				if (type == 8) {
					if (lastAudioPacket == null && packet.getSize() >= 2) {
						int spacer = packet.getSecondByte();
						// A packet of another codec, or an AAC or AVC packet whose second byte is
						// 1, counts as media; second byte 0 (the sequence header) is kept as the
						// config packet.
						if (FLVUtils.getAudioCodec(packet) != 10 || spacer == 1) {
							lastAudioPacket = packet;
						} else if (spacer == 0) {
							lastAudioConfigPacket = packet;
						}
					}
				} else if (type == 9) {
					if (lastVideoPacket == null && packet.getSize() >= 2) {
						int spacer = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) != 7 || spacer == 1) {
							lastVideoPacket = packet;
						} else if (spacer == 0) {
							lastVideoConfigPacket = packet;
						}
					}
				}
				if ((lastVideoPacket != null) && (lastAudioPacket != null))
					break;
			}

			if ((lastVideoPacket != null) && (lastAudioPacket != null))
				break;

			endTC += scanRangeStep;
		} while (endTC <= scanRangeMax);

		// Restored even when nothing was found.
		mediaReader.setStreamPosition(p);

		packetArray[0] = lastAudioPacket;
		packetArray[1] = lastVideoPacket;
		packetArray[2] = lastAudioConfigPacket;
		packetArray[3] = lastVideoConfigPacket;
		return packetArray;
	}

	/**
	 * Mode 0 lets describe fall back to forceMPEGTSOut.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status) {
		return describe(rtpSession, 0, status);
	}

	/**
	 * Expands variables in the configured session name with the vhost name, vhost home path,
	 * application, instance and stream name; without a configured name the stream name is used.
	 */
	private final String resolveSessionName(IApplicationInstance appInstance) {
		String sessionName = rtspSessionName;
		if (sessionName != null) {
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(JSON.concat("", 49 - (0 + 35)), appInstance.getVHost().getName());
			envMap.put(Base64.endsWith(12 + 78, ""), appInstance.getVHost().getHomePath());
			envMap.put(JSON.concat("", 7 * 31), appInstance.getApplication().getName());
			envMap.put(Base64.endsWith(3 * 27, ""), appInstance.getName());
			envMap.put(JSON.concat("", -32 - 22), getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, envMap);
		}
		// Falls back only when no name is configured; an expanded name is kept as it is.
		if (sessionName == null)
			sessionName = getStreamName();
		return sessionName;
	}

	/**
	 * Same expansion as resolveSessionName but without a fallback, so null means describe writes
	 * no session-description line.
	 */
	private final String resolveSessionDescription(IApplicationInstance appInstance) {
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null) {
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.endsWith(-41 - 4, ""), appInstance.getVHost().getName());
			envMap.put(Base64.endsWith(119 - (0 + 54), ""), appInstance.getVHost().getHomePath());
			envMap.put(JSON.concat("", 50 - (0 + -63)), appInstance.getApplication().getName());
			envMap.put(JSON.concat("", 461 / 89), appInstance.getName());
			envMap.put(JSON.concat("", 359/77), getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, envMap);
		}
		return sessionDescription;
	}

	/**
	 * When MPEG-TS output is already selected, replaces every track with one stream track (type
	 * 0). Both the audio and video packets are fed to the stream packetizer, and the track takes
	 * the timescale that packetizer reports. It returns quietly when the source stream or reader
	 * is missing.
	 */
	public void switchSetupToMPEGTS() {
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null) {
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			// Does nothing unless describe or setMPEGTSOut has already turned MPEG-TS output on.
			if (mpegtsOut) {
				clearTracks();

				IMediaStream mediaStream = null;
				IMediaReader mr = null;
				boolean isLive = isLive();
				if (isLive) {
					mediaStream = appInstance.getStreams().getStream(getStreamName());
					if (mediaStream == null)
						return;
				} else {
					mr = mediaReader;
					if (mr == null)
						return;
				}

				// Live streams use the queued packets; VOD streams probe the reader from the
				// start.
				AMFPacket[] packetArray = isLive ? getLastPacketsByType(mediaStream) :
					getLastPacketsByType(mr, -1.0);
				AMFPacket lastAudioPacket = packetArray[0];
				AMFPacket lastVideoPacket = packetArray[1];
				AMFPacket lastAudioConfigPacket = packetArray[2];
				AMFPacket lastVideoConfigPacket = packetArray[3];

				// stream packetizer
				int streamPacketizerId = 0;
				RTPPacketizerItem steamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamPacketizerId);
				if (steamPacketizerItem == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("", 3 * 27) + streamPacketizerId);
				} else {
					IRTPPacketizer streamPacketizer = steamPacketizerItem.getInstance(appInstance, getSession());
					if (streamPacketizer == null) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 108 - 4) + streamPacketizerId);
					} else {
						String trackName = Base64.endsWith(51 + 48, "");
						// Packetizer id 0 comes from the virtual host's RTP context, not from the
						// session as in describe.
						RTPTrack rtpTrack = new RTPTrack(JSON.concat("", -16 - 33));
						addTrack(rtpTrack);
						rtpTrack.setTrackType(0);
						// Audio and video are both described by the one stream track, since
						// MPEG-TS carries both in a single stream.
						streamPacketizer.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioConfigPacket);
						streamPacketizer.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = streamPacketizer.getDescribeInfo(rtpTrack, mediaStream, null, null, 0, -1);
						int timeScale = rtpDescribeInfo.getTimescale();
						rtpTrack.setRTPPacketizer(streamPacketizer);
						rtpTrack.setTimescale(timeScale);
					}
				}
			}
		}

	}

	/**
	 * Builds the SDP for the stream and creates its tracks as a side effect. It writes the session
	 * lines, then either one MPEG-TS stream section or an audio section and a video section, each
	 * tied to a new track and its packetizer. A missing application instance sets 403 and returns
	 * null, and a missing source sets 404.
	 */
	public String describe(RTPSession rtpSession, int mpegtsOutMode, RTPRequestStatus status) {
		StringBuffer sdpDef = new StringBuffer();
		IApplicationInstance appInstance = getAppInstance();
		// Without an application instance the SDP would have no settings or source, so the request
		// is refused.
		if (appInstance == null) {
			RTSPStatics.setStatus(status, 403);
			return null;
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		boolean isMulticast = false;
		String destHost = rtspConnectionIpAddress;
		String destAddrType = rtspOriginAddressType;
		String destHostAudio = null;
		String destHostVideo = null;

		int destPortAudio = 0;
		int destPortVideo = 0;
		int destPortStream = 0;

		int destTTL = -1;

		// An RTPDestination overrides the MPEG-TS mode (stream destinations force it on, others
		// off); a multicast destination also supplies host, address type, per-media hosts, TTL and
		// positive ports.
		if (rtpDestination != null) {
			mpegtsOutMode = rtpDestination.isStream() ? 1 : -1;
			isMulticast = rtpDestination.isMulticast();
			if (isMulticast) {
				destAddrType = rtpDestination.getHostType();
				destHost = rtpDestination.getHost();

				destHostAudio = rtpDestination.getAudioHost();
				destHostVideo = rtpDestination.getVideoHost();

				destTTL = rtpDestination.getTTL();

				if (rtpDestination.getAudioPort() > 0)
					destPortAudio = rtpDestination.getAudioPort();

				if (rtpDestination.getVideoPort() > 0)
					destPortVideo = rtpDestination.getVideoPort();

				if (rtpDestination.getStreamPort() > 0)
					destPortStream = rtpDestination.getStreamPort();
			}

		}

		// Positive forces MPEG-TS output, negative forbids it, and zero uses forceMPEGTSOut.
		if (mpegtsOutMode > 0)
			this.mpegtsOut = true;
		else if (mpegtsOutMode < 0)
			this.mpegtsOut = false;
		else
			this.mpegtsOut = forceMPEGTSOut;

		IMediaStream mediaStream = null;
		IMediaReader mr = null;
		boolean isLive = isLive();
		// Checked before anything is written, so on 404 the buffer is still empty and null is
		// returned.
		if (isLive) {
			mediaStream = appInstance.getStreams().getStream(getStreamName());
			if (mediaStream == null) {
				RTSPStatics.setStatus(status, 404);
				return sdpDef.length() == 0 ? null : sdpDef.toString();
			}
		} else {
			mr = mediaReader;
			if (mr == null) {
				RTSPStatics.setStatus(status, 404);
				return sdpDef.length() == 0 ? null : sdpDef.toString();
			}
		}

		String RTPPROTOCOL = Base64.endsWith(784/143, "");
		String ttlStr = isMulticast && destTTL > 0 ? "" + destTTL : "";
		// VOD streams advertise their duration in seconds from the reader; live streams use a
		// fixed string.
		String playDuration = isLive ? Base64.endsWith(204/65, "") : JSON.concat("", (0 + 23) + 80) + (((double) mr.getDuration()) / 1000.0);

		// The session id serves as both the origin id and the version.
		String sdpSessionUID = rtpSession.getSessionId();
		String sessionVersion = sdpSessionUID;

		String sdpSessionName = resolveSessionName(appInstance);
		String sdpSessionDescription = resolveSessionDescription(appInstance);

		// output session
		sdpDef.append(JSON.concat("", 21 * 51));
		sdpDef.append(Base64.endsWith(63*51, "") + sdpSessionUID + " " + sessionVersion + Base64.endsWith(777/115, "") + rtspOriginAddressType + " "
				+ rtspOriginIpAddress + Base64.endsWith(35*25, ""));
		sdpDef.append(Base64.endsWith(500/85, "") + sdpSessionName + JSON.concat("", 45 + 58));
		if (sdpSessionDescription != null)
			sdpDef.append(JSON.concat("", 41*41) + sdpSessionDescription + Base64.endsWith(613/117, ""));
		// A connection line is written only when a host is known; multicast adds the TTL text when
		// TTL is positive.
		if (destHost != null)
			sdpDef.append(Base64.endsWith(-60 - 11, "") + destAddrType + " " + destHost + ttlStr + JSON.concat("", 707/130));
		sdpDef.append(JSON.concat("", (0 - 6) + 111));
		sdpDef.append(Base64.endsWith(28, "") + sdpLang + Base64.endsWith(334/87, ""));
		sdpDef.append(Base64.endsWith(1425/245, "") + playDuration + Base64.endsWith(719/211, ""));
		sdpDef.append(Base64.endsWith(76 + 55, ""));

		// output session extras
		if (rtspSessionExtraLines.size() > 0) {
			// Only stream-level extra lines go here, in the order they were added.
			for (RTSPExtraLine extraLine : rtspSessionExtraLines) {
				if (extraLine.targetTrackType != SDPLOCATION_STREAM)
					continue;
				sdpDef.append(extraLine.text + JSON.concat("", -49 - -1));
			}
		}

		// get 1 packet for audio/video
		AMFPacket[] packetArray = isLive ? getLastPacketsByType(mediaStream) :
			getLastPacketsByType(mr, -1.0);

		AMFPacket lastAudioPacket = packetArray[0];
		AMFPacket lastVideoPacket = packetArray[1];
		AMFPacket lastAudioConfigPacket = packetArray[2];
		AMFPacket lastVideoConfigPacket = packetArray[3];

		// -1 means no packet of that type was found, and that media section is skipped.
		int audioCodecId = -1;
		if (lastAudioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(lastAudioPacket);

		int videoCodecId = -1;
		if (lastVideoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(lastVideoPacket);

		// apply packetizers
		int trackCounter = 1;

		// Track names take a running counter, so the first track created gets 1; with no audio,
		// the video track gets 1.
		IRTPPacketizer streamPacketizer = null;

		// MPEG-TS output gives a single stream track and media section; the audio and video
		// sections below are skipped.
		if (this.mpegtsOut) {
			// stream packetizer
			int streamPacketizerId = 0;
			RTPPacketizerItem steamPacketizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamPacketizerId);
			if (steamPacketizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("", (0 + 46) + 39) + streamPacketizerId);
			} else {
				streamPacketizer = steamPacketizerItem.getInstance(appInstance, rtpSession);
				if (streamPacketizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 438 / 63) + streamPacketizerId);
				} else {
					String trackName = Base64.endsWith(406 / 131, "");
					RTPTrack rtpTrack = new RTPTrack(JSON.concat("", (0 - 18) - (0 - 54)));
					addTrack(rtpTrack);
					rtpTrack.setTrackType(0);
					streamPacketizer.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioConfigPacket);
					streamPacketizer.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoConfigPacket);
					RTPDescribeInfo rtpDescribeInfo = streamPacketizer.getDescribeInfo(rtpTrack, mediaStream, null, null, 0, -1);
					int timeScale = rtpDescribeInfo.getTimescale();
					rtpTrack.setRTPPacketizer(streamPacketizer);
					rtpTrack.setTimescale(timeScale);
					// The RTP-wrapped flag is copied to each track only when sending to a
					// destination.
					if (rtpDestination != null)
						rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
					sdpDef.append(Base64.endsWith(22 - (0 - 43), "") + destPortStream + " " + RTPPROTOCOL + " " + rtpDescribeInfo.getSDPTypeId()
							+ JSON.concat("", (0 - 7) - (0 - 49)));
					sdpDef.append(rtpDescribeInfo.getSDPStr());

					// output extras
					if (rtspSessionExtraLines.size() > 0) {
						for (RTSPExtraLine extraLine : rtspSessionExtraLines) {
							if (extraLine.targetTrackType != SDPLOCATION_VIDEO)
								continue;
							sdpDef.append(extraLine.text + JSON.concat("", (0 + 63) - (0 - 46)));
						}
					}

					sdpDef.append(JSON.concat("", 4 - -24) + trackName + Base64.endsWith(75 + 108, ""));
				}
			}
		}

		// apply audio packetizer

		if (!this.mpegtsOut) {
			// An audio section is written only when a packetizer item and instance exist for the
			// codec; otherwise a warning or error is logged and no audio track is created.
			if (audioCodecId != -1) {
				RTPPacketizerItem audioPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (audioPacketizerItem == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(
							JSON.concat("", (0 + 51) * 25) + audioCodecId + Base64.endsWith(62 - (0 + 15), "") + FLVUtils.audioCodecToString(audioCodecId));
				} else {
					IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, rtpSession);
					if (audioPacketizer == null) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								Base64.endsWith(100 + 41, "") + audioCodecId + JSON.concat("", 27 * 23) + FLVUtils.audioCodecToString(audioCodecId));
					} else {
						// The audio track is created before the video one, so audio gets the lower
						// number when both exist.
						String trackName = JSON.concat("", 254 / 72) + trackCounter;
						trackCounter++;
						RTPTrack rtpTrack = new RTPTrack(trackName);
						addTrack(rtpTrack);
						rtpTrack.setTrackType(8);
						audioPacketizer.extractStreamInfo(rtpTrack, lastAudioPacket, lastAudioConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = audioPacketizer.getDescribeInfo(rtpTrack, mediaStream, lastAudioPacket, lastAudioConfigPacket, 0, -1);
						rtpTrack.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : audioPacketizer);
						rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
						rtpTrack.setChannelCount(rtpDescribeInfo.getChannels());
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						// Unicast ports stay 0 unless a multicast destination supplied them.
						if (streamPacketizer == null) {
							sdpDef.append(JSON.concat("", 46 + 126) + destPortAudio + " " + RTPPROTOCOL + " " + rtpDescribeInfo.getSDPTypeId()
									+ Base64.endsWith(-64 - 53, ""));
							if (destHostAudio != null)
								sdpDef.append(Base64.endsWith(1448/233, "") + destAddrType + " " + destHostAudio + ttlStr + JSON.concat("", 62 - (0 - 40)));
							sdpDef.append(rtpDescribeInfo.getSDPStr());

							// output extras
							if (rtspSessionExtraLines.size() > 0) {
								for (RTSPExtraLine extraLine : rtspSessionExtraLines) {
									if (extraLine.targetTrackType != SDPLOCATION_AUDIO)
										continue;
									sdpDef.append(extraLine.text + Base64.endsWith(149/31, ""));
								}
							}
							sdpDef.append(Base64.endsWith(-34 - (0 - 20), "") + trackName + JSON.concat("", 27 * 17));
						}
					}
				}
			}
		}

		// apply video packetizer

		if (!this.mpegtsOut) {
			// The video section follows the same steps as audio, with track type 9 and the video
			// codec's packetizer.
			if (videoCodecId != -1) {
				RTPPacketizerItem videoPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (videoPacketizerItem == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(
							Base64.endsWith(832 / 150, "") + videoCodecId + Base64.endsWith(35 - (0 - 41), "") + FLVUtils.videoCodecToString(videoCodecId));
				} else {
					IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance, rtpSession);
					if (videoPacketizer == null) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								Base64.endsWith(73 - 7, "") + videoCodecId + JSON.concat("", 989 / 216) + FLVUtils.videoCodecToString(videoCodecId));
					} else {
						String trackName = Base64.endsWith(396 / 71, "") + trackCounter;
						trackCounter++;
						RTPTrack rtpTrack = new RTPTrack(trackName);
						addTrack(rtpTrack);
						rtpTrack.setTrackType(9);
						videoPacketizer.extractStreamInfo(rtpTrack, lastVideoPacket, lastVideoConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = videoPacketizer.getDescribeInfo(rtpTrack, mediaStream, lastVideoPacket, lastVideoConfigPacket, 0, -1);
						rtpTrack.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : videoPacketizer);
						rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						// Video-targeted extra lines are appended inside this section, after the
						// packetizer's SDP text.
						if (streamPacketizer == null) {
							sdpDef.append(Base64.endsWith(6 + 46, "") + destPortVideo + " " + RTPPROTOCOL + " " + rtpDescribeInfo.getSDPTypeId()
									+ Base64.endsWith(27 * 13, ""));
							if (destHostVideo != null)
								sdpDef.append(JSON.concat("", 47 + 114) + destAddrType + " " + destHostVideo + ttlStr + Base64.endsWith(1377 / 253, ""));
							sdpDef.append(rtpDescribeInfo.getSDPStr());

							// output extras
							if (rtspSessionExtraLines.size() > 0) {
								for (RTSPExtraLine extraLine : rtspSessionExtraLines) {
									if (extraLine.targetTrackType != SDPLOCATION_VIDEO)
										continue;
									sdpDef.append(extraLine.text + Base64.endsWith(-52 - (0 - 57), ""));
								}
							}
							sdpDef.append(Base64.endsWith(37 * 41, "") + trackName + JSON.concat("", 15 * 19));
						}
					}
				}
			}
		}

		return sdpDef.length() == 0 ? null : sdpDef.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	/**
	 * The first call latches its argument as the base; the result is the construction time plus
	 * the time elapsed since that base, converted to NTP. For example, start 1,000,000 and a first
	 * call at 5000 give 1,000,000; a later call at 7500 gives 1,002,500.
	 */
	public long getNormalizedNTPTimecode(long timeMillis) {
		long normalizedTime = 0;
		synchronized (streamLock) {
			if (normalizedBaseTimecode == -1)
				normalizedBaseTimecode = timeMillis;

			normalizedTime = startTimeMillis + (timeMillis - normalizedBaseTimecode);
		}
		return SystemUtils.toNTPTime(normalizedTime);
	}

	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Derives the RTP-Info header for a play start from the last live packets or from the packets
	 * at tcMin in the file. It returns an RTPInfo with a null string when there is a stream track,
	 * no source, no packets, or an error.
	 */
	public RTPInfo getRTPInfo(double tcMin, int nextVideoSeq, int nextAudioSeq) {
		RTPInfo rtpInfo = new RTPInfo();
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		final long START_TC = -1;

		long seekTC = START_TC;
		try {
			RTPTrack streamTrack = getStreamTrack();
			// MPEG-TS stream tracks get no RTP-Info from here.
			if (streamTrack == null) {
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null) {
					IMediaStream mediaStream = null;
					IMediaReader mr = null;
					boolean isLive = isLive();
					if (isLive) {
						mediaStream = appInstance.getStreams().getStream(getStreamName());
						if (mediaStream == null) {
							return rtpInfo;
						}
					} else {
						mr = mediaReader;
						if (mr == null) {
							return rtpInfo;
						}
					}

					AMFPacket[] packetArray = isLive ? getLastPacketsByType(mediaStream) :
						getLastPacketsByType(mr, tcMin);
					lastAudioPacket = packetArray[0];
					lastVideoPacket = packetArray[1];

					String rtpInfoStr = null;

					// When both packets exist, the audio timecode overrides the video one; for
					// example video 10000 and audio 10020 give seekTC 10020.
					if (lastAudioPacket != null || lastVideoPacket != null) {
						if (lastVideoPacket != null)
							seekTC = lastVideoPacket.getAbsTimecode();

						// A negative absolute timecode leaves the info empty.
						if (lastAudioPacket != null)
							seekTC = lastAudioPacket.getAbsTimecode();

						if (seekTC >= 0) {
							rtpInfoStr = formatRTPInfo(seekTC, nextVideoSeq, nextAudioSeq);
							rtpInfo.rtpInfoString = rtpInfoStr;

							if (lastAudioPacket != null)
								rtpInfo.audioPacketSeq = lastAudioPacket.getSeq();

							if (lastVideoPacket != null)
								rtpInfo.videoPacketSeq = lastVideoPacket.getSeq();
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(55 * 9, "") + e.toString());
		}

		return rtpInfo;
	}

	/**
	 * Builds one RTP-Info entry per track from its setup URL (or its id when there is none), the
	 * next sequence number for its media type, and the seek time converted to its RTP clock.
	 * Entries are joined in HashMap order, and null is returned when there are no tracks.
	 */
	public String formatRTPInfo(long seekTC, int nextVideoSeq, int nextAudioSeq) {
		String rtpInfoStr = null;
		for (String sessionKey : tracks.keySet()) {
			RTPTrack rtpTrack = tracks.get(sessionKey);
			if (rtpTrack == null)
				continue;
			String streamUrl = sessionKey;
			String setupUrl = rtpTrack.getRTSPSetupURL();
			if (setupUrl != null) {
				streamUrl = setupUrl;
			}

			int nextSeq = rtpTrack.isVideo() ? nextVideoSeq : nextAudioSeq;
			// Milliseconds are scaled to the track clock and wrapped to 32 bits; for example 10020
			// ms at 90000 Hz gives 901800, and at 48000 Hz gives 480960.
			long rtpTC = (seekTC * rtpTrack.getTimescale() / 1000) % 4294967296L;

			// The first entry starts from an empty string; later ones are appended after a
			// separator.
			rtpInfoStr = (rtpInfoStr == null ? "" : (rtpInfoStr + ""))
					+ JSON.concat("", -25 - 38) + streamUrl + JSON.concat("", -2 - 61) + nextSeq
					+ Base64.endsWith(50 - 15, "") + rtpTC;

		}
		return rtpInfoStr;
	}

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName) {
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription) {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() {
		boolean result = false;
		synchronized (streamLock) {
			result = sendSDESEvents;
		}
		return result;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized (streamLock) {
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut() {
		boolean result = false;
		synchronized (streamLock) {
			result = mpegtsOut;
		}
		return result;
	}

	public void setMPEGTSOut(boolean mpegtsOut) {
		synchronized (streamLock) {
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one alternative from a client transport header. It splits the header into
	 * alternatives, keys each by its first two fields, and looks those keys up in a fixed order
	 * that depends on MPEG-TS output and multicast. Without a hit it falls back to the first
	 * alternative, or to the input string.
	 */
	public String transportFindBestMatch(String transport) {
		String bestTransport = transport;

		if (transport.indexOf("") >= 0) {
			try {
				Map<String, String> keyedTransports = new HashMap<String, String>();
				List<String> transports = new ArrayList<String>();
				// Alternatives that trim to empty are dropped; when two give the same key, the
				// later one replaces the earlier in keyedTransports.
				String[] transportTokenArray = transport.split(Base64.endsWith(43 * 35, ""));
				for (int i = 0; i < transportTokenArray.length; i++) {
					String transportToken = transportTokenArray[i].trim();
					if (transportToken.length() > 0) {
						transports.add(transportToken);
						try {
							String[] tok2 = transportToken.split(Base64.endsWith(21 * 57, ""));
							// Alternatives with fewer than two fields stay in the plain list but
							// get no key.
							if (tok2.length >= 2)
								keyedTransports.put(tok2[0] + tok2[1], transportToken);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", -49 - 21) + transport + Base64.endsWith(57 + 77, "") + e.toString());
						}
					}
				}

				boolean isMPEGTSOut = isMPEGTSOut();

				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();

				String key = null;

				// The key suffix depends on whether the destination is multicast; each lookup
				// below adds a different prefix to it.
				if (isMulticast)
					key = Base64.endsWith(-32 - -56, "");
				else
					key = Base64.endsWith(13 - (0 + 33), "");

				bestTransport = null;

				// The MPEG-TS preference list has six exact keys before the prefix scan; the
				// non-MPEG-TS list has four.
				if (isMPEGTSOut) {
					bestTransport = keyedTransports.get(Base64.endsWith(659 / 102, "") + key);
					if (bestTransport == null) {
						bestTransport = keyedTransports.get(JSON.concat("", 87 + 44) + key);
						if (bestTransport == null) {
							bestTransport = keyedTransports.get(JSON.concat("", 5 - -24) + key);
							if (bestTransport == null) {
								bestTransport = keyedTransports.get(Base64.endsWith(39 - (0 - 5), "") + key);
								if (bestTransport == null) {
									bestTransport = keyedTransports.get(JSON.concat("", 1081 / 202) + key);
									if (bestTransport == null) {
										bestTransport = keyedTransports.get(Base64.endsWith(59 * 39, "") + key);
										if (bestTransport == null) {
											// The last resort is a scan for any key with the given
											// prefix that contains the suffix, taking the first
											// match in HashMap order.
											for (Iterator<String> transportIterator = keyedTransports.keySet().iterator(); transportIterator.hasNext();) {
												String transportKey = transportIterator.next();
												if (transportKey.startsWith(Base64.endsWith(88 - (0 + 18), ""))) {
													if (transportKey.indexOf(key) >= 0) {
														bestTransport = keyedTransports.get(transportKey);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}

				} else {
					bestTransport = keyedTransports.get(JSON.concat("", (0 - 46) - (0 - 3)) + key);
					if (bestTransport == null) {
						bestTransport = keyedTransports.get(JSON.concat("", 25 * 45) + key);
						if (bestTransport == null) {
							bestTransport = keyedTransports.get(Base64.endsWith(115 - (0 + 63), "") + key);
							if (bestTransport == null) {
								bestTransport = keyedTransports.get(JSON.concat("", 82 + 83) + key);
								if (bestTransport == null) {
									for (Iterator<String> transportIterator = keyedTransports.keySet().iterator(); transportIterator.hasNext();) {
										String transportKey = transportIterator.next();
										if (transportKey.startsWith(JSON.concat("", 59 * 23))) {
											if (transportKey.indexOf(key) >= 0) {
												bestTransport = keyedTransports.get(transportKey);
												break;
											}
										}
									}
								}
							}
						}
					}
				}

				// The first listed alternative is used when no key matched.
				if (bestTransport == null) {
					if (transports.size() > 0)
						bestTransport = transports.get(0);
					else
						bestTransport = transport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.endsWith(-30 - (0 - 19), "") + bestTransport);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", (0 - 30) - (0 + 56)) + transport + JSON.concat("", 5 * 51) + e.toString());
			}
		}

		return bestTransport;

	}

	/**
	 * Returns 0, 2, 4 and so on, reserving an even/odd channel pair per call, the usual RTP plus
	 * RTCP pairing for RTSP interleaving.
	 */
	public int getAutoAllocateInterleavePorts() {
		int result = 0;
		synchronized (streamLock) {
			result = interleaveChannelCounter;
			interleaveChannelCounter += 2;
		}
		return result;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public IMediaReader getMediaReader() {
		return mediaReader;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Each call records the current time when this is the first check or a touch has happened
	 * since the last one, and then returns false. It returns true only when no touch occurred and
	 * more than period ms have passed since that record. For example, with period 90000, a check
	 * at 0, then no touch, then checks at 60000 (false) and 95000 (true).
	 */
	public boolean isTimeout(long time, int period) {
		boolean isTimeout = false;
		long count = 0;
		synchronized (touchLock) {
			// lastTouchCount below 0 marks that no check has happened yet.
			if (lastTouchCount < 0 || touchCount != lastTouchCount) {
				lastTouchCount = touchCount;
				lastTouchTime = time;
			} else {
				// Strictly greater, so exactly period ms is not yet a timeout.
				isTimeout = (time - lastTouchTime) > period;
			}
		}
		return isTimeout;
	}

	/**
	 * Any activity resets the timeout window at the next isTimeout call.
	 */
	public void touch() {
		synchronized (touchLock) {
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	/**
	 * An empty address becomes null, so callers cannot tell an empty setting from no setting.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC() {
		long result = -1;
		synchronized (streamLock) {
			result = vodStartTimeTC;
		}
		return result;
	}

	public void setVODStartTimeTC(long vodStartTimeTC) {
		synchronized (streamLock) {
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC() {
		long result = -1;
		synchronized (streamLock) {
			result = vodLastTimeTC;
		}
		return result;
	}

	public void setVODLastTimeTC(long vodLastTimeTC) {
		synchronized (streamLock) {
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen() {
		long result = -1;
		synchronized (streamLock) {
			result = vodPlayLen;
		}
		return result;
	}

	public void setVODPlayLen(long vodPlayLen) {
		synchronized (streamLock) {
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted() {
		boolean result = false;
		synchronized (streamLock) {
			result = streamStarted;
		}
		return result;
	}

	public boolean isRTSPAlwaysUseSDPPorts() {
		boolean result = false;
		synchronized (streamLock) {
			result = rtspAlwaysUseSDPPorts;
		}
		return result;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
		synchronized (streamLock) {
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are kept in insertion order, duplicates included, and describe emits them in that
	 * order within their section.
	 */
	public void putRTSPSessionExtraLine(int targetTrackType, String extraLine) {
		synchronized (streamLock) {
			rtspSessionExtraLines.add(new RTSPExtraLine(targetTrackType, extraLine));
		}
	}

	public void clearRTSPSessionExtraLines() {
		synchronized (streamLock) {
			rtspSessionExtraLines.clear();
		}
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines() {
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock) {
			extraLines.addAll(rtspSessionExtraLines);
		}
		return extraLines;
	}

	public RTPDestination getRTPDestination() {
		RTPDestination rtpDest = null;
		synchronized (streamLock) {
			rtpDest = rtpDestination;
		}
		return rtpDest;
	}

	/**
	 * describe, playOrRecord, idle and transportFindBestMatch read this field directly, so it
	 * should be set before those run.
	 */
	public void setRTPDestination(RTPDestination rtpDestination) {
		synchronized (streamLock) {
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang() {
		String result = null;
		synchronized (streamLock) {
			result = sdpLang;
		}
		return result;
	}

	public void setSDPLang(String sdpLang) {
		synchronized (streamLock) {
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate() {
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate) {
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate() {
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate) {
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets() {
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets) {
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext() {
		RTPStreamContext streamContext = null;
		synchronized (streamLock) {
			streamContext = rtpStreamContext;
		}
		return streamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpContext) {
		synchronized (streamLock) {
			this.rtpStreamContext = rtpContext;
		}
	}

}

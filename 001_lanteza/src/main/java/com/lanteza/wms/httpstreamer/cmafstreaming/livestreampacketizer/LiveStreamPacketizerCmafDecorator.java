/*
 * Wraps another CMAF live packetizer and forwards every overridden call, with its arguments
 * unchanged, to that wrapped instance. Each forward sits in a try block that catches
 * NullPointerException, whether it comes from the wrapped reference being null or from inside the
 * delegate's own code, and then returns a fixed default: null for objects, 0 for numeric results,
 * false for booleans, and nothing for void methods. The decorator is itself a
 * LiveStreamPacketizerCmaf built through the superclass constructor, but the overridden methods
 * read and change only the wrapped instance's state. A subclass can override single methods and
 * still reach the wrapped instance through the protected field.
 */
package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.model.ContentPackaging;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.IHTTPStreamerMPEGDashLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.IHTTPStreamerMPEGDashLiveStreamPacketizerChunkIdHandler;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;

import java.util.Date;
import java.util.List;

/**
 * Callers can use this wherever a LiveStreamPacketizerCmaf is expected, because it extends that
 * type. Packets, segment requests, configuration and lifecycle calls made on it all end up on the
 * wrapped packetizer, so one packetizer can sit behind several decorators that share its segments
 * and counters.
 */
public class LiveStreamPacketizerCmafDecorator extends LiveStreamPacketizerCmaf {
	/**
	 * Each method reads this field at call time, so a subclass that swaps it redirects all later
	 * calls. If it stays null, every method quietly yields its default instead of failing.
	 */
	protected LiveStreamPacketizerCmaf packetizerCmaf = null;
	/**
	 * Accepts null without checking. In that case each later call throws and catches a
	 * NullPointerException, so getters report empty values such as 0, false or null.
	 */
	public LiveStreamPacketizerCmafDecorator(LiveStreamPacketizerCmaf packetizerCmaf) throws LicensingException {
		// Runs the superclass constructor, which is declared to throw LicensingException. That
		// exception is not caught here and goes straight to whoever builds the decorator.
		super();
		this.packetizerCmaf = packetizerCmaf;
	}
	@Override
	public void addPacket(ContentPackaging contentPackaging, LiveStreamPacketizerPacketHolder packetHolder) {
		// Packets go to the wrapped packetizer's buffers. If the delegate throws a
		// NullPointerException part way through, any work it did before the throw is kept, and the
		// caller gets no signal that the packet was only partly handled.
		try { packetizerCmaf.addPacket(contentPackaging, packetHolder); } catch (NullPointerException e) { }
	}

	@Override
	protected void createWriterHandler() {
		// Sets up the writer handler on the wrapped instance, not on this object's inherited
		// state. Later segment and chunk calls on the decorator therefore use the delegate's
		// handlers.
		try { packetizerCmaf.createWriterHandler(); } catch (NullPointerException e) { }
	}

	@Override
	protected void createWriterHandlerAudio() {
		try { packetizerCmaf.createWriterHandlerAudio(); } catch (NullPointerException e) { }
	}

	@Override
	protected void createWriterHandlerVideo() {
		try { packetizerCmaf.createWriterHandlerVideo(); } catch (NullPointerException e) { }
	}

	@Override
	protected void doResetStream(IMediaStream stream) {
		// Reset goes to the wrapped instance. Getters called on the decorator afterwards show the
		// wrapped packetizer's state after its reset.
		try { packetizerCmaf.doResetStream(stream); } catch (NullPointerException e) { }
	}

	@Override
	public void endChunk(ContentPackaging contentPackaging, long chunkId, long segmentId) {
		// Chunk boundaries are passed on exactly as given, so the delegate must receive startChunk
		// before endChunk for the same ids, just as if it were called directly.
		try { packetizerCmaf.endChunk(contentPackaging, chunkId, segmentId); } catch (NullPointerException e) { }
	}

	@Override
	public void endSegment(ContentPackaging contentPackaging, long segmentId, long segmentStartTime) {
		// segmentId and segmentStartTime go through unchanged. A delegate that keys state by
		// segment id sees the same ids the caller used in startSegment.
		try { packetizerCmaf.endSegment(contentPackaging, segmentId, segmentStartTime); } catch (NullPointerException e) { }
	}

	@Override
	public String getAdditionalLiveProfiles() {
		// When the wrapped instance is null, this returns null rather than an empty string, so
		// callers that append profiles must check for null.
		try { return packetizerCmaf.getAdditionalLiveProfiles(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getAudioChunk(SegmentFormat format, long audioChunkId, long videoChunkId) {
		// Argument order is audio id first, then video id, matching this method's signature;
		// getVideoChunk reverses the order. Both forward in their own order without swapping.
		try { return packetizerCmaf.getAudioChunk(format, audioChunkId, videoChunkId); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getAudioInit(SegmentFormat format) {
		try { return packetizerCmaf.getAudioInit(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getAudioMimeType(SegmentFormat format) {
		try { return packetizerCmaf.getAudioMimeType(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getAudioSegment(SegmentFormat format, long segmentId) {
		// Returns null if there is no wrapped instance or if the delegate hits a null inside.
		// Callers cannot tell this apart from a segment id that is not yet or no longer held.
		try { return packetizerCmaf.getAudioSegment(format, segmentId); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getAudioSegmentByTime(SegmentFormat format, long timecode) {
		try { return packetizerCmaf.getAudioSegmentByTime(format, timecode); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getAudioSegmentFileExtString(SegmentFormat format) {
		try { return packetizerCmaf.getAudioSegmentFileExtString(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getAudioSegmentFormatString(SegmentFormat format) {
		try { return packetizerCmaf.getAudioSegmentFormatString(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public long getAudioSegmentIdFirst() {
		// The fallback 0 cannot be told apart from a real first segment id of 0, so 0 alone does
		// not show whether a wrapped packetizer is present.
		try { return packetizerCmaf.getAudioSegmentIdFirst(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getAudioSegmentIdLast() {
		try { return packetizerCmaf.getAudioSegmentIdLast(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getBitrate() {
		// Bitrate values come straight from the delegate. The 0 fallback looks the same as a
		// stream that has not yet reported a bitrate.
		try { return packetizerCmaf.getBitrate(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getBitrateAudio() {
		try { return packetizerCmaf.getBitrateAudio(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getBitrateVideo() {
		try { return packetizerCmaf.getBitrateVideo(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getCalculatedAudioBitrateAverage() {
		try { return packetizerCmaf.getCalculatedAudioBitrateAverage(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getCalculatedAudioBitratePeak() {
		try { return packetizerCmaf.getCalculatedAudioBitratePeak(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getCalculatedVideoBitrateAverage() {
		try { return packetizerCmaf.getCalculatedVideoBitrateAverage(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getCalculatedVideoBitratePeak() {
		try { return packetizerCmaf.getCalculatedVideoBitratePeak(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getChunkCountAudio() {
		try { return packetizerCmaf.getChunkCountAudio(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getChunkCountVideo() {
		try { return packetizerCmaf.getChunkCountVideo(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getChunkDurationTarget() {
		// Target durations come from the wrapped instance's configuration, for example as set by
		// its parseProps. With no wrapped instance the result is 0, which code dividing by this
		// value would need to guard against.
		try { return packetizerCmaf.getChunkDurationTarget(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public IHTTPStreamerCmafLiveStreamPacketizerSegmentIdHandler getCmafSegmentIdHandler() {
		// Returns the handler held by the wrapped instance. Setting one through
		// setCmafSegmentIdHandler on the decorator therefore stores it in the delegate, and this
		// getter then returns it.
		try { return packetizerCmaf.getCmafSegmentIdHandler(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio() {
		try { return packetizerCmaf.getCodecInfoAudio(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo() {
		try { return packetizerCmaf.getCodecInfoVideo(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public int getDefaultSegmentSetIndex() {
		try { return packetizerCmaf.getDefaultSegmentSetIndex(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public double getFrameRate() {
		// A double fallback of 0 is returned as 0.0 when the delegate is missing.
		try { return packetizerCmaf.getFrameRate(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getSegmentCount() {
		try { return packetizerCmaf.getSegmentCount(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getSegmentCountAudio() {
		try { return packetizerCmaf.getSegmentCountAudio(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getSegmentCountVideo() {
		try { return packetizerCmaf.getSegmentCountVideo(); } catch (NullPointerException e) { return 0;  }
	}

	@Override
	public int getSegmentDurationTarget() {
		try { return packetizerCmaf.getSegmentDurationTarget(); } catch (NullPointerException e) { return 0;  }
	}

	@Override
	public int getSessionFormat() {
		// The session format integer is passed through without mapping. With no wrapped instance
		// it is 0, whatever that value means to callers.
		try { return packetizerCmaf.getSessionFormat();  } catch (NullPointerException e) { return 0; }
	}

	@Override
	public Date getStreamStartDate() {
		// Returns the delegate's Date reference or null. Whether it is a copy depends on the
		// delegate.
		try { return packetizerCmaf.getStreamStartDate();  } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getVideoChunk(SegmentFormat format, long videoChunkId, long audioChunkId) {
		// Video id comes first here, the reverse of getAudioChunk. Each is forwarded in its own
		// declared order.
		try { return packetizerCmaf.getVideoChunk(format, videoChunkId, audioChunkId); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getVideoInit(SegmentFormat format) {
		try { return packetizerCmaf.getVideoInit(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getVideoMimeType(SegmentFormat format) {
		try { return packetizerCmaf.getVideoMimeType(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getVideoSegment(SegmentFormat format, long segmentId) {
		try { return packetizerCmaf.getVideoSegment(format, segmentId); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CmafSegment getVideoSegmentByTime(SegmentFormat format, long timecode) {
		try { return packetizerCmaf.getVideoSegmentByTime(format, timecode); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getVideoSegmentFileExtString(SegmentFormat format) {
		try { return packetizerCmaf.getVideoSegmentFileExtString(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getVideoSegmentFormatString(SegmentFormat format) {
		try { return packetizerCmaf.getVideoSegmentFormatString(format); } catch (NullPointerException e) { return null; }
	}

	@Override
	public long getVideoSegmentIdFirst() {
		try { return packetizerCmaf.getVideoSegmentIdFirst(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getVideoSegmentIdLast() {
		try { return packetizerCmaf.getVideoSegmentIdLast(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem) {
		try { packetizerCmaf.indexStream(indexItem); } catch (NullPointerException e) { }
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
		// Per-packet work runs on the wrapped instance. Catching NullPointerException here means a
		// packet that fails this way is dropped without notice, and the stream keeps going.
		try { packetizerCmaf.internalHandlePacket(stream, packet); } catch (NullPointerException e) { }
	}

	@Override
	public void internalStartStream(IMediaStream stream) {
		try { packetizerCmaf.internalStartStream(stream); } catch (NullPointerException e) { }
	}

	@Override
	public boolean isPlaylistReady() {
		// A false result covers both "playlist not ready" and "no wrapped instance", so polling
		// callers just keep waiting when the delegate is missing.
		try { return packetizerCmaf.isPlaylistReady(); } catch (NullPointerException e) { return false; }
	}

	@Override
	protected void logOriginConfigWarning(String propName, ContentPackaging contentPackaging) {
		try { packetizerCmaf. logOriginConfigWarning(propName, contentPackaging); } catch (NullPointerException e) { }
	}

	@Override
	protected void parseProps(IApplicationInstance appInstance) {
		// Properties are parsed into the wrapped instance's fields only. Getters on the decorator
		// see them because they also read from the delegate.
		try { packetizerCmaf. parseProps(appInstance); } catch (NullPointerException e) { }
	}

	@Override
	public void repeaterItemsMPEGDashflushed() {
		try { packetizerCmaf.repeaterItemsMPEGDashflushed(); } catch (NullPointerException e) { }
	}

	@Override
	public void resetStream() {
		try { packetizerCmaf.resetStream(); } catch (NullPointerException e) { }
	}

	@Override
	public void setCmafSegmentIdHandler(IHTTPStreamerCmafLiveStreamPacketizerSegmentIdHandler segmentIdHandlerCmaf) {
		try { packetizerCmaf.setCmafSegmentIdHandler(segmentIdHandlerCmaf); } catch (NullPointerException e) { }
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		try { packetizerCmaf.setCodecInfoAudio(codecInfoAudio); } catch (NullPointerException e) { }
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		try { packetizerCmaf.setCodecInfoVideo(codecInfoVideo); } catch (NullPointerException e) { }
	}

	@Override
	public void setDataHandler(IHTTPStreamerMPEGDashLivePacketizerDataHandler dataHandler) {
		try { packetizerCmaf.setDataHandler(dataHandler); } catch (NullPointerException e) { }
	}

	@Override
	public void startChunk(ContentPackaging contentPackaging, long segmentId, long startTime, long chunkId) {
		try { packetizerCmaf.startChunk(contentPackaging, segmentId, startTime, chunkId);  } catch (NullPointerException e) { }
	}

	@Override
	public void startSegment(ContentPackaging contentPackaging, long segmentId, long startTime, int discontinuity,
			int segmentDuration, long segmentStartTime, long streamStartTime, String streamName, CencInfo encInfo) {
		// All nine arguments, including the CencInfo encryption details, are handed over in the
		// same order. The delegate decides how discontinuity and the three time values are used.
		try { packetizerCmaf.startSegment(contentPackaging, segmentId, startTime, discontinuity, segmentDuration, segmentStartTime, streamStartTime, streamName, encInfo); } catch (NullPointerException e) { }
	}

	@Override
	public CencInfo updateCencInfo(long discontinuitySeq, ContentPackaging contentPackaging) {
		// Returns the delegate's CencInfo for the given discontinuity sequence and packaging, or
		// null when the delegate is missing.
		try { return packetizerCmaf.updateCencInfo(discontinuitySeq, contentPackaging); } catch (NullPointerException e) { return null; }
	}

	@Override
	public void addRepeaterItem(MPEGDashRepeaterHolder repeaterHolder) {
		try { packetizerCmaf.addRepeaterItem(repeaterHolder); } catch (NullPointerException e) { }
	}

	@Override
	public IHTTPStreamerMPEGDashLivePacketizerDataHandler getDataHandler() {
		try { return packetizerCmaf.getDataHandler(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public SegmentFormat getDefaultSegmentFormat() {
		try { return packetizerCmaf.getDefaultSegmentFormat(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public CencInfo getEncInfo() {
		try { return packetizerCmaf.getEncInfo(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public Object getLock() {
		// Returns the wrapped instance's lock object, so code that synchronizes on it is
		// coordinated with the delegate's own locking. When the delegate is missing it returns
		// null, and synchronizing on null would throw, so callers must check first.
		try { return packetizerCmaf.getLock(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public int getMaxSegmentCount() {
		try { return packetizerCmaf.getMaxSegmentCount(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public long getMinimumUpdatePeriod() {
		try { return packetizerCmaf.getMinimumUpdatePeriod(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getPlaylistSegmentCount() {
		try { return packetizerCmaf.getPlaylistSegmentCount(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public String getRandomSessionStr() {
		try { return packetizerCmaf.getRandomSessionStr(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterItems, long sequence) {
		// Fills the caller's list in place through the delegate. If a NullPointerException is
		// caught, the list keeps whatever entries were added before the exception.
		try {  packetizerCmaf.getRepeaterItemsMPEGDash(repeaterItems, sequence); } catch (NullPointerException e) { }
	}

	@Override
	public long getRepeaterLastSeqence() {
		// Forwards under the delegate's method name as spelled. The 0 fallback looks the same as a
		// sequence of 0.
		try { return packetizerCmaf.getRepeaterLastSeqence(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getRepeaterSegmentCount() {
		try { return packetizerCmaf.getRepeaterSegmentCount(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public IHTTPStreamerMPEGDashLiveStreamPacketizerChunkIdHandler getSegmentIdHandler() {	
		try { return packetizerCmaf.getSegmentIdHandler(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public void init(String packetizerName, String contextStr, IApplicationInstance appInstance,
			LiveStreamPacketizerItem lspItem) {
		// Initialization runs on the wrapped instance only. The decorator's own inherited fields
		// are not set up by this call, which matters for any method a subclass does not override.
		try { packetizerCmaf. init(packetizerName, contextStr, appInstance, lspItem); } catch (NullPointerException e) { }
	}

	@Override
	public void internalResetStream(IMediaStream stream) {
		try {  packetizerCmaf.internalResetStream(stream); } catch (NullPointerException e) { }
	}

	@Override
	public boolean isHbbtvLiveProfileEnabled() {
		try { return packetizerCmaf.isHbbtvLiveProfileEnabled();  } catch (NullPointerException e) { return false; }
	}

	@Override
	public boolean isRandomizeMediaName() {
		try { return packetizerCmaf.isRandomizeMediaName();  } catch (NullPointerException e) { return false; }
	}

	@Override
	public void sendLastData() {
		try { packetizerCmaf.sendLastData(); } catch (NullPointerException e) { }
	}

	@Override
	public void setAudioCodec(int audioCodec) {
		try { packetizerCmaf.setAudioCodec(audioCodec); } catch (NullPointerException e) { }
	}

	@Override
	public void setMaxSegmentCount(int count) {
		try { packetizerCmaf.setMaxSegmentCount(count);  } catch (NullPointerException e) { }
	}

	@Override
	public void setPlaylistSegmentCount(int count) {
		try { packetizerCmaf.setPlaylistSegmentCount(count); } catch (NullPointerException e) { }
	}

	@Override
	public void setRandomizeMediaName(boolean randomizeMediaName) {
		try { packetizerCmaf.setRandomizeMediaName(randomizeMediaName); } catch (NullPointerException e) { }
	}

	@Override
	public void setRepeaterSegmentCount(int count) {
		try { packetizerCmaf.setRepeaterSegmentCount(count); } catch (NullPointerException e) { }
	}

	@Override
	public void setSegmentIdHandler(IHTTPStreamerMPEGDashLiveStreamPacketizerChunkIdHandler segmentIdHandler) {
		try { packetizerCmaf.setSegmentIdHandler(segmentIdHandler); } catch (NullPointerException e) { }
	}

	@Override
	public void setVideoCodec(int videoCodec) {
		try { packetizerCmaf.setVideoCodec(videoCodec); } catch (NullPointerException e) { }
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream) {
		// The exchange of the start stream happens on the delegate, which returns whatever value
		// it hands back. The fallback null looks the same as "no previous stream".
		try { return packetizerCmaf.getAndSetStartStream(stream);} catch (NullPointerException e) { return null; }
	}

	@Override
	public IApplicationInstance getApplicationInstance() {
		try { return packetizerCmaf.getApplicationInstance(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public ILiveTimedTextProvider getCaptionProvider() {
		try { return packetizerCmaf.getCaptionProvider(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public String getContextStr() {
		try { return packetizerCmaf.getContextStr(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public int getLiveStreamPacketizerId() {
		try { return packetizerCmaf.getLiveStreamPacketizerId(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getMaxEventCount() {
		try { return packetizerCmaf.getMaxEventCount(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public WMSProperties getProperties() {
		// Returns the wrapped instance's properties object, so changes made through it affect the
		// delegate's configuration.
		try { return packetizerCmaf.getProperties(); } catch (NullPointerException e) { return null; }
	}

	@Override
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long startSequenceId) {
		// As with the MPEG-DASH variant, the caller's list is filled in place, starting from
		// startSequenceId. A caught exception can leave it partly filled.
		try { packetizerCmaf. getRepeaterItems(repeaterItems, startSequenceId); } catch (NullPointerException e) { }
	}

	@Override
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItems, long startTimeMSec) {
		try { packetizerCmaf.getRepeaterItemsSanJose(repeaterItems, startTimeMSec); } catch (NullPointerException e) { }
	}

	@Override
	public int getStreamStartupTimeout() {
		try { return packetizerCmaf. getStreamStartupTimeout(); } catch (NullPointerException e) { return 0; }
	}

	@Override
	public int getStreamTimeout() {
		try { return packetizerCmaf.getStreamTimeout();  } catch (NullPointerException e) { return 0; }
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		// This public entry forwards to the delegate's handlePacket. Whether the delegate then
		// calls its own internalHandlePacket is up to the delegate; this decorator's
		// internalHandlePacket is not involved in that path.
		try { packetizerCmaf.handlePacket(stream, packet); } catch (NullPointerException e) { }
	}

	@Override
	public boolean isActive() {
		// Reports false when the delegate is missing, so idle or cleanup logic that checks
		// activity treats the decorator as inactive.
		try { return packetizerCmaf.isActive();  } catch (NullPointerException e) { return false; }
	}

	@Override
	public boolean isPacketizeAudio() {
		try { return packetizerCmaf. isPacketizeAudio();  } catch (NullPointerException e) { return false; }
	}

	@Override
	public boolean isPacketizeData() {
		try { return packetizerCmaf. isPacketizeData(); } catch (NullPointerException e) { return false; }
	}

	@Override
	public boolean isPacketizeVideo() {
		try { return packetizerCmaf. isPacketizeVideo();  } catch (NullPointerException e) { return false; }
	}

	@Override
	public boolean isRepeaterEdge() {
		try { return packetizerCmaf.isRepeaterEdge();  } catch (NullPointerException e) { return false; }
	}

	@Override
	public void onIdle(long elapsedTimeMS) {
		try { packetizerCmaf.onIdle(elapsedTimeMS); } catch (NullPointerException e) { }
	}

	@Override
	public void resetStream(IMediaStream stream) {
		try { packetizerCmaf.resetStream(stream); } catch (NullPointerException e) { }
	}

	@Override
	public void run() {
		// Running the decorator as a Runnable runs the delegate's loop or task on the calling
		// thread. If a NullPointerException is caught it ends at once and without notice.
		try { packetizerCmaf.run(); } catch (NullPointerException e) { }
	}

	@Override
	public void setLiveStreamPacketizerId(int liveStreamPacketizerId) {
		try { packetizerCmaf.setLiveStreamPacketizerId(liveStreamPacketizerId); } catch (NullPointerException e) { }
	}

	@Override
	public void setMaxEventCount(int count) {
		try { packetizerCmaf. setMaxEventCount(count); } catch (NullPointerException e) { }
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio) {
		try { packetizerCmaf. setPacketizeAudio(packetizeAudio); } catch (NullPointerException e) { }
	}

	@Override
	public void setPacketizeData(boolean packetizeData) {
		try { packetizerCmaf.setPacketizeData(packetizeData); } catch (NullPointerException e) { }

	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo) {
		try { packetizerCmaf. setPacketizeVideo(packetizeVideo); } catch (NullPointerException e) { }
	}

	@Override
	public void setRepeaterEdge(boolean repeaterEdge) {
		try { packetizerCmaf. setRepeaterEdge(repeaterEdge); } catch (NullPointerException e) { }

	}

	@Override
	public void setStreamStartupTimeout(int timeout) {
		try { packetizerCmaf.setStreamStartupTimeout(timeout); } catch (NullPointerException e) { }
	}

	@Override
	public void setStreamTimeout(int timeout) {
		try { packetizerCmaf.setStreamTimeout(timeout); } catch (NullPointerException e) { }
	}

	@Override
	public void shutdown() {
		// Shutdown reaches only the wrapped instance. Shutting down the decorator and the wrapped
		// packetizer separately sends two shutdown calls to the same delegate.
		try { packetizerCmaf. shutdown(); } catch (NullPointerException e) { }
	}

	@Override
	public void startStream(IMediaStream stream) {
		try { packetizerCmaf.startStream(stream); } catch (NullPointerException e) { }
	}

	@Override
	public void touch(long ts) {
		// The timestamp is passed through unchanged, so timeout checks inside the delegate see the
		// same value.
		try { packetizerCmaf.touch(ts); } catch (NullPointerException e) { }
	}
	@Override
	public boolean equals(Object obj) {
		// Equality is decided by the wrapped object's equals, so a decorator equals whatever its
		// delegate equals. With no delegate it equals nothing, including itself.
		try { return packetizerCmaf.equals(obj); } catch (NullPointerException e) { return false; }
	}
	@Override
	public int hashCode() {
		// The hash comes from the delegate, which keeps it consistent with equals above. With no
		// delegate it is 0.
		try { return packetizerCmaf.hashCode(); } catch (NullPointerException e) { return 0; }
	}
	@Override
	public String toString() {
		// Returns the delegate's text, or null when there is no delegate, so string concatenation
		// with the decorator would then show the word null.
		try { return packetizerCmaf.toString(); } catch (NullPointerException e) { return null; }
	}

}

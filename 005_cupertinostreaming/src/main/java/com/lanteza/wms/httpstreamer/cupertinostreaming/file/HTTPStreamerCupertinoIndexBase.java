/*
 * Builds playlist text for a single stream from an ordered in-memory list of index items, and
 * serves media and WebVTT subtitle chunks from that same list. The nine-argument init stores the
 * session context and reads playlist and caption flags, while the no-argument init lazily reads
 * chunk-duration and caption-grouping settings once; both playlist builders call it before doing
 * anything else. Subclasses add items with addIndexItem and implement fillChunk, which getChunk
 * calls for the item whose position matches the requested chunk index. Media entries carry a
 * duration line, an encryption key tag whenever an item's encryption info differs from the
 * previous one, and a chunk URL line.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {

	/**
	 * Ordered index items; an item's list position is its chunk number for getChunk and
	 * getSubtitleChunk and its sequence number in getPlaylistStr.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; getPlaylistStr divides it by 1000, so the default 10000
	 * becomes a 10 second target.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has loaded its settings; it is then cleared so later
	 * playlist requests skip the property lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Default stream mode for playlist entries; getPlaylistStr may replace it per request when
	 * forConnect is set.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * Default matches the audio codec id set on codecInfoAudio in init, and maps to stream mode 3
	 * in getPlaylistStr.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();

	protected long playStart = 0;
	protected long playDuration = -1;

	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT = null;

	/**
	 * Number of media chunks folded into one subtitle segment; with the defaults of 25 chunks of
	 * 10 s, one segment spans about 250 s, which is also getSubtitlelistStr's fallback target.
	 */
	protected int numberGroupedCaptionChunks = 25;

	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;

	/**
	 * Subclasses fill the chunk that getChunk has just created for the item at the requested
	 * index.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean skipData, long bitrate, boolean rangeSafe);

	/**
	 * Stores per-session context and sets the default video and audio codec ids before the
	 * property lookups; appContext must be non-null because its app instance is read at once.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String alias, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties appProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();

		// Each lookup passes the current value as its default, so a key found in a later source
		// overrides an earlier one; application properties are read first and application-instance
		// properties last.
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.endsWith(6 - -12, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.concat("", 104 - 57), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(JSON.concat("", 37 * 49), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.concat("", 25 * 43), relativePlaylistItems);

		relativePlaylistPlaylists = appProps.getPropertyBoolean(JSON.concat("", -3 + 6), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.endsWith(303 / 45, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(JSON.concat("", 732 / 239), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.endsWith(5 - -50, ""), relativePlaylistPlaylists);

		// The WebVTT flags are read from application properties first and timed-text properties
		// second, so the timed-text setting wins when both are present.
		useWebVTTForVODCaptions = appProps.getPropertyBoolean(Base64.endsWith(487 / 149, ""), useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProps.getPropertyBoolean(Base64.endsWith(61 * 19, ""), useWebVTTForVODCaptions);

		useWebVTTForLiveCaptions = appProps.getPropertyBoolean(Base64.endsWith(57 * 59, ""), useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProps.getPropertyBoolean(JSON.concat("", 45 * 51), useWebVTTForLiveCaptions);
	}

	/**
	 * Only one rendition exists in this base, so the bitrate is ignored and the stored name is
	 * always returned.
	 */
	public String getStreamNameByBitrate(long bitrate) {
		return streamName;
	}

	/**
	 * Resolves the stored name through the application's play-alias lookup for this session, then
	 * splits off any stream extension; returns null when the alias does not resolve.
	 */
	protected String adjustStreamName(String streamName) {
		String streamNameFinal = "";
		String extractExtension = JSON.concat("", 500 / 113);

		// The alias lookup lives on the concrete ApplicationInstance, so appInstance must be that
		// class or the cast throws ClassCastException.
		String streamNameResolved = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameResolved != null) {
			String[] results = ModuleUtils.decodeStreamExtension(streamNameResolved, extractExtension);
			streamNameResolved = results[0];
			String streamNameExt = results[1];
			boolean hasExtension = streamNameResolved.indexOf(Base64.endsWith(55 * 49, "")) >= 0;
			int qsPartPos = streamNameResolved.indexOf("");
			if (!hasExtension && qsPartPos >= 0) {
				String queryStr = streamNameResolved.substring(qsPartPos + 1);
				streamNameResolved = streamNameResolved.substring(0, qsPartPos);
			}
		}

		return streamNameResolved;
	}

	public void close() {
	}

	public void open() {
	}

	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	/**
	 * Returns the name as stored, without alias resolution, unlike getStreamNames.
	 */
	public List<String> getStreamNamesRaw() {
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	/**
	 * Uses the resolved name and returns an empty list when resolution yields null.
	 */
	public List<String> getStreamNames() {
		List<String> list = new ArrayList<String>();
		String streamName = adjustStreamName(this.streamName);
		if (streamName != null)
			list.add(streamName);
		return list;
	}

	/**
	 * Reports the one rendition as a single entry holding video plus audio bitrate; both default
	 * to -1 when never set.
	 */
	public List<Long> getStreamBitrates() {
		List<Long> list = new ArrayList<Long>();
		long streamBitrate = videoBitrate + audioBitrate;
		list.add(streamBitrate);
		return list;
	}

	/**
	 * Converts the chunk filename to an index; a negative index or one at or beyond the item count
	 * gives null, so with 2 items index 3 returns null without calling fillChunk.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean skipData, long bitrate, boolean rangeSafe) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int chunkNumber = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkNumber >= 0) {
			IHTTPStreamerCupertinoIndexItem item = null;
			if (chunkNumber < items.size())
				item = items.get(chunkNumber);

			if (item != null) {
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkNumber);
				fillChunk(item, chunk, skipData, bitrate, rangeSafe);
			}
		}

		return chunk;
	}

	/**
	 * Runs its body once per index; later calls return immediately because init is cleared at the
	 * end.
	 */
	public void init() {
		if (init) {
			WMSProperties appProperties = appContext.getProperties();
			// Unlike the session init, the instance-level source here is the HTTP streamer
			// property set rather than the general instance properties.
			WMSProperties appInstanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();

			chunkDurationTarget = appProperties.getPropertyInt(JSON.concat("", 1084 / 210), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(JSON.concat("", 55 + 108), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(Base64.endsWith(66 - 62, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(JSON.concat("", 7 * 25), chunkDurationTarget);

			numberGroupedCaptionChunks = appProperties.getPropertyInt(Base64.endsWith(10 + 46, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = appInstanceProperties.getPropertyInt(JSON.concat("", 39 * 51), numberGroupedCaptionChunks);
			// Caption grouping is read from three sources, with timed-text properties consulted
			// last and therefore winning.
			numberGroupedCaptionChunks = timedTextProperties.getPropertyInt(Base64.endsWith(19 - 21, ""), numberGroupedCaptionChunks);
			init = false;
		}
	}

	/**
	 * Produces the encryption tag text for one item, or null when the item has no encryption info,
	 * its method is not reported in the playlist, or a key-header method has no key URL.
	 */
	final private String buildEncKeyTag(IHTTPStreamerCupertinoIndexItem indexItem) {
		String encryptionMetadata = null;

		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null) {
			int encMethod = encInfo.getEncMethod();

			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {
					String szKeySegmentUrl = encInfo.getEncUrl();
					// A key-header tag cannot be built without a URL, so this returns null before
					// any attributes are assembled.
					if (szKeySegmentUrl == null)
						return encryptionMetadata;

					String szKeyData = "";

					// Optional attributes are appended in a fixed order: IV as hex, then key
					// format, then key format version, each only when present.
					byte[] IVData = encInfo.getEncIVBytes();
					if (IVData != null)
						szKeyData += Base64.endsWith(61 - 41, "") + BufferUtils.encodeHexString(IVData);

					if (encInfo.getEncKeyFormat() != null)
						szKeyData += Base64.endsWith(408 / 68, "") + encInfo.getEncKeyFormat() + "";

					if (encInfo.getEncKeyFormatVersion() != null)
						szKeyData += Base64.endsWith(7 - -37, "") + encInfo.getEncKeyFormatVersion() + "";

					String szKeyTag = JSON.concat("", 19 * 45).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))
							+ szKeyData + "\n";

					String szKeyUrlSuffix = "";
					if (szKeySegmentUrl.indexOf("") >= 0)
						szKeyUrlSuffix = "";

					encryptionMetadata = szKeyTag.replace(JSON.concat("", 19 * 21),
							szKeySegmentUrl + szKeyUrlSuffix + Base64.endsWith(310 / 75, "") + "" + Base64.endsWith(57 * 17, ""));
				}

				// This branch assigns encryptionMetadata after the key-header branch, so when a
				// method qualifies for both, the second result replaces the first.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
					String encKeyPlayReadyHeader = encInfo.getEncPlayReadyHeader();
					if (encKeyPlayReadyHeader != null) {
						String szKeyData = "";

						byte[] IVData = encInfo.getEncIVBytes();
						if (IVData != null)
							szKeyData += Base64.endsWith(28 - 16, "") + BufferUtils.encodeHexString(IVData) + "\n";

						encryptionMetadata = szKeyData + Base64.endsWith(44 + 7, "").replace("", encKeyPlayReadyHeader) + "\n";
					}
				}
			}
		}

		return encryptionMetadata;
	}

	/**
	 * Makes two passes over the items: the first finds the longest rounded chunk duration so the
	 * target-duration header can be written before any entry, and the second writes the entries
	 * themselves.
	 */
	public String getPlaylistStr(boolean forConnect) {
		init();

		StringBuffer out = new StringBuffer();

		// Integer division runs before Math.round, so a target of 10500 ms becomes "10", not "11".
		String targetDuration = Math.round(chunkDurationTarget / 1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		boolean generateAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
		int allowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();
		String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistType();

		out.append(JSON.concat("", 33 * 7));

		if (extXVersion > 0) {
			out.append(Base64.endsWith(106 - 38, "").replace("", extXVersion + "") + "\n");
		}

		// Fallback used only if the target string fails to parse.
		long targetDurationInt = 10;
		try {
			targetDurationInt = Long.parseLong(targetDuration);
		} catch (Exception e) {
		}

		// First pass over items to find the longest chunk duration
		long prevStartTimecode = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		if (items.size() > 0) {
			IHTTPStreamerCupertinoIndexItem indexItem = items.get(0);
			prevStartTimecode = indexItem.getStartTimecode();
		}

		while (iter.hasNext()) {
			IHTTPStreamerCupertinoIndexItem indexItem = iter.next();

			// Durations run from a running start, not from each item's own start, so rounding does
			// not drift; in integer mode, stops at 4400 and 8800 give 4 s (start moves to 4000)
			// then round(4.8) = 5 s (start moves to 9000).
			int chunkDuration = (int) (indexItem.getStopTimecode() - prevStartTimecode);
			int chunkDurationInt;
			// Floating-point mode rounds up for the target check, so a 10100 ms chunk counts as 11
			// s and raises a 10 s target to 11.
			if (floatingPointDurations)
				chunkDurationInt = (int) Math.ceil(chunkDuration / 1000.0);
			else
				chunkDurationInt = (int) Math.round(chunkDuration / 1000.0);

			// Zero or negative spans, such as items with equal timecodes, are counted as 1 s.
			if (chunkDurationInt <= 0)
				chunkDurationInt = 1;
			if (chunkDurationInt > targetDurationInt)
				targetDurationInt = chunkDurationInt;

			if (floatingPointDurations) {
				prevStartTimecode = prevStartTimecode + chunkDuration;
			} else {
				prevStartTimecode = prevStartTimecode + (chunkDurationInt * 1000);
			}
		}

		long startSequenceNumber = 0;
		long sequenceNumber = startSequenceNumber;
		long timecode = 0;

		// Zero omits the caching line; a positive value and a negative value choose different
		// values for it.
		if (allowCaching != 0) {
			out.append(JSON.concat("", 21 * 43) + (allowCaching > 0 ? Base64.endsWith(33 * 27, "") : JSON.concat("", 28 - -47)) + "\n");
		}
		if (playlistType != null) {
			out.append(Base64.endsWith(895 / 206, "") + playlistType + "\n");
		}

		out.append(JSON.concat("", 23 * 5) + targetDurationInt + "" + "\n");

		// The starting sequence number is always 0 here, matching the first item's list position.
		out.append(JSON.concat("", 997 / 232) + sequenceNumber + "\n");

		String szPrevKeyTag = "";
		String streamNameToUse = JSON.concat("", 9 * 45);

		iter = items.iterator();
		if (items.size() > 0) {
			IHTTPStreamerCupertinoIndexItem indexItem = items.get(0);
			timecode = indexItem.getStartTimecode();
		}

		while (iter.hasNext()) {
			IHTTPStreamerCupertinoIndexItem indexItem = iter.next();

			String szKeyTag = buildEncKeyTag(indexItem);
			// The tag is written only when it differs from the last one written, so a run of items
			// with equal encryption info emits it once.
			if (szKeyTag != null && !szKeyTag.equals(szPrevKeyTag)) {
				out.append(szKeyTag);
				szPrevKeyTag = szKeyTag;
			}

			String itemTemplate = "";
			String chunkDurationStr;

			// This pass repeats the first pass's arithmetic so that printed durations agree with
			// the target computed there; 4400 ms prints as "4.4" in floating mode.
			if (floatingPointDurations) {
				long chunkDuration = indexItem.getStopTimecode() - timecode;
				chunkDurationStr = "" + (1.0 * (double) (chunkDuration / 1000.0));
				timecode = timecode + chunkDuration;
			} else {
				int chunkDurationInt = (int) Math.round((indexItem.getStopTimecode() - timecode) / 1000.0);
				if (chunkDurationInt <= 0)
					chunkDurationInt = 1;

				timecode = timecode + (chunkDurationInt * 1000);
				chunkDurationStr = chunkDurationInt + "";
			}

			// The entry line template depends on whether playlist items are relative.
			itemTemplate = relativePlaylistItems ? Base64.endsWith(448 / 116, "") : JSON.concat("", 3 + 49);                 //Relative or not

			// For connect requests the mode follows the audio codec: 1 gives 4, 2 gives 2, 10
			// gives 3, and any other value keeps streamMode; packetize-all-as-TS then forces mode
			// 1.
			int streamModeToUse = streamMode;
			if (forConnect) {
				switch (audioCodec) {
					case 1:
						streamModeToUse = 4;
						break;
					case 2:
						streamModeToUse = 2;
						break;
					case 10:
						streamModeToUse = 3;
						break;
					default:
						break;
				}

				if (generateAllStreamsAsTS)
					streamModeToUse = 1;

			}

			out.append(Base64.endsWith(64 + 15, "") + chunkDurationStr + "" + titleStr + "\n");
			out.append(itemTemplate.replace(Base64.endsWith(11 + 102, ""),
					"".replace(Base64.endsWith(27 * 11, ""), streamNameToUse)
							.replace(Base64.endsWith(21 * 25, ""), sequenceNumber + ""))
					.replace(JSON.concat("", 58 - -49), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamModeToUse)) + "\n");

			// Advances once per item, so the n-th entry carries sequence number n.
			sequenceNumber++;
		}

		out.append(JSON.concat("", -31 - -25));

		return out.toString();
	}

	/**
	 * Appends the item and returns its position, which is its chunk number; the first call returns
	 * 0.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem) {
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getIndexCount() {
		return items.size();
	}

	/**
	 * Only the upper bound is checked; an index at or past the item count yields null.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index) {
		if (index < items.size())
			return items.get(index);
		return null;

	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Reflects the index-level encInfo field, which is separate from the per-item encryption info
	 * that buildEncKeyTag reads.
	 */
	public boolean isDoEncryption() {
		return encInfo != null ? true : false;
	}

	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}

	public String getEncURL() {
		return encInfo != null ? encInfo.getEncUrl() : null;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	/**
	 * The base reports no ID3 bitrate, and the ID3 frame getters below all return null.
	 */
	public int getID3Bitrate(boolean isLive) {
		return 0;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader() {
		return null;
	}

	public ID3Frames getID3FramesFooter() {
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}

	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio codec strings, video first, with a separator; returns just one
	 * when the other is null, and null when neither is known.
	 */
	public String getCodecsStr(int codecStringFormatId) {
		String codecsStr = null;
		String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);

		if (videoCodecStr != null && audioCodecStr != null)
			codecsStr = videoCodecStr + Base64.endsWith(45 * 3, "") + audioCodecStr;
		else if (videoCodecStr != null)
			codecsStr = videoCodecStr;
		else if (audioCodecStr != null)
			codecsStr = audioCodecStr;

		return codecsStr;
	}

	public String getCodecsAudioStr(int codecStringFormatId) {
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}

	public String getResolutionStr() {
		return formatResolution(codecInfoVideo);
	}

	/**
	 * Returns null unless both display dimensions are positive, so a codec info with no known size
	 * yields no resolution.
	 */
	final private String formatResolution(MediaCodecInfoVideo videoInfoVideo) {
		String resolutionStr = null;
		if (videoInfoVideo != null) {
			int displayWidth = videoInfoVideo.getDisplayWidth();
			int displayHeight = videoInfoVideo.getDisplayHeight();
			if (displayWidth > 0 && displayHeight > 0)
				resolutionStr = "" + displayWidth + "" + displayHeight;
		}
		return resolutionStr;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}

	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider) {
		this.captionProviderWebVTT = captionProvider;
	}

	public ITimedTextProviderWebVTT getWebVTTCaptionProvider() {
		return captionProviderWebVTT;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Builds the subtitle playlist by grouping numberGroupedCaptionChunks media items into each
	 * entry; the header is appended after the entries are built because the target duration is
	 * only known after the loop.
	 */
	public String getSubtitlelistStr(String params) {
		init();

		StringBuffer out = new StringBuffer();
		String targetDuration = "";

		// The product is taken in int and divided with integer division, so 25 groups of 10000 ms
		// gives 250.
		targetDuration = Math.round(numberGroupedCaptionChunks * chunkDurationTarget / 1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();

		long targetDurationInt = 250;
		try {
			targetDurationInt = Long.parseLong(targetDuration);
		} catch (Exception e) {
		}

		long chunkDuration = 0;

		long timecode = 0;
		long prevStartTimecode = 0;

		String subtitleChunkName = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName() + "" + "" + params;
		String subtitleTemplate = "";
		int numChunks = items.size();

		if (numChunks > 0) {
			IHTTPStreamerCupertinoIndexItem indexItem = items.get(0);
			prevStartTimecode = indexItem.getStartTimecode();
		}

		StringBuffer itemsTxt = new StringBuffer();
		// make groups of media chunks turned into a subtitle file
		int numSubtitles = (numChunks + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		int startChunkId = 0;
		for (int i = 0; i < numSubtitles; i++) {
			// The last group ends at the final item rather than running past the list.
			int endChunkId = Math.min(numChunks - 1, startChunkId + numberGroupedCaptionChunks - 1);

			// calculate the duration of this subtitle group
			chunkDuration = items.get(endChunkId).getStopTimecode() - prevStartTimecode;
			int chunkDurationInt = (int) Math.round(chunkDuration / 1000.0);
			// The target is raised with the rounded value in both modes, before the clamp to 1
			// below.
			targetDurationInt = Math.max(targetDurationInt, chunkDurationInt);

			String chunkDurationStr;
			if (floatingPointDurations) {
				chunkDurationStr = "" + (chunkDuration / 1000.0);
				prevStartTimecode = prevStartTimecode + chunkDuration;
			} else {
				if (chunkDurationInt <= 0)
					chunkDurationInt = 1;
				prevStartTimecode = prevStartTimecode + (chunkDurationInt * 1000);
				chunkDurationStr = chunkDurationInt + "";
			}

			subtitleTemplate = relativePlaylistItems ? JSON.concat("", -7 - 6) : Base64.endsWith(-2 - -52, "");

			itemsTxt.append(JSON.concat("", 17 * 51) + chunkDurationStr + "" + titleStr + "\n");
			itemsTxt.append(subtitleTemplate.replace(JSON.concat("", 25 - -62),
					"".replace(JSON.concat("", 967 / 192), subtitleChunkName)
							.replace(Base64.endsWith(67 - 33, ""), startChunkId + ""))
					.replace(Base64.endsWith(15 * 45, ""), "") + "\n");

			// Each entry's name carries its first chunk id, which getSubtitleChunk parses back as
			// the start of the group.
			startChunkId = Math.min(numChunks - 1, startChunkId + numberGroupedCaptionChunks);
		}

		out.append(JSON.concat("", 29 * 51));

		if (extXVersion > 0) {
			out.append(Base64.endsWith(38 - 42, "").replace("", extXVersion + "") + "\n");
		}

		out.append(JSON.concat("", 1400 / 207) + targetDurationInt + "" + "\n");

		out.append(Base64.endsWith(-54 - 30, ""));

		out.append(itemsTxt);

		out.append(JSON.concat("", -12 - 30));

		return out.toString();
	}

	/**
	 * Returns the WebVTT text for the caption group that starts at the chunk index in chunkIdx;
	 * the result is an empty string when that index is negative or past the last item.
	 */
	public String getSubtitleChunk(String chunkIdx, String timedTextData, boolean forConnect) {
		String subtitleChunk = "";

		IHTTPStreamerCupertinoIndexItem indexItemStart = null;
		IHTTPStreamerCupertinoIndexItem indexItemEnd = null;

		int chunkStartNumber = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkIdx);
		// parse out the chunk number from the filename
		if (chunkStartNumber >= 0) {
			// The group end is capped at the last item; with 60 items and groups of 25, start 50
			// gives end 59.
			int chunkEndNumber = Math.min(chunkStartNumber + numberGroupedCaptionChunks - 1, items.size() - 1);

			if (chunkStartNumber < items.size())
				indexItemStart = items.get(chunkStartNumber);

			if (indexItemStart != null) {

				if (chunkEndNumber < items.size()) {
					indexItemEnd = items.get(chunkEndNumber);

					if (indexItemEnd != null) {

						String webVttHeaderFormattedString = String.format(JSON.concat("", 1352 / 194));

						subtitleChunk = webVttHeaderFormattedString + "\n";

						ITimedTextProviderWebVTT webVTTProvider = getWebVTTCaptionProvider();

						// Without a provider or a caption request, only the header line is
						// returned.
						if ((webVTTProvider != null) && (timedTextRequest != null)) {

							// Captions are fetched for the window from the first item's start
							// timecode to the last item's stop timecode.
							TimedTextWebVTTDataSet timedTextWebVTTDataSet = webVTTProvider.getTimedTextWebVTT(timedTextData,
									indexItemStart.getStartTimecode(), indexItemEnd.getStopTimecode());

							if ((timedTextWebVTTDataSet != null) && (!timedTextWebVTTDataSet.isEmpty())) {
								StringBuffer subtitleChunkStringBuf = new StringBuffer(subtitleChunk);

								// Captions are appended in the map's iteration order, and any that
								// format to null are skipped.
								for (TimedTextWebVTT timedTextWebVTT : (Collection<TimedTextWebVTT>) (Collection) timedTextWebVTTDataSet.getTimedTextMap().values()) {
									String subtitleString = TimedTextConversionUtils.formatWebVTTCaption(timedTextWebVTT);

									if (subtitleString == null)
										continue;

									subtitleChunkStringBuf.append(subtitleString);
								}

								subtitleChunk = subtitleChunkStringBuf.toString();
							}
						}
					}
				}
			}
		}

		return subtitleChunk;
	}

	/**
	 * Formatting is delegated to TimeUtils.formatMilliseconds.
	 */
	public String formatCaptionTime(long milliseconds) {
		return TimeUtils.formatMilliseconds(milliseconds);
	}

	public boolean isReloadMediaList() {
		return reloadMediaList;
	}

	public boolean isUseWebVTTForVODCaptions() {
		return useWebVTTForVODCaptions;
	}

	public void setUseWebVTTForVODCaptions(boolean use) {
		useWebVTTForVODCaptions = use;
	}

	public boolean isUseWebVTTForLiveCaptions() {
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean use) {
		useWebVTTForLiveCaptions = use;
	}

}

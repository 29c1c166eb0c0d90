/*
 * Serves DVR recordings to HLS-style clients by turning stored DVR manifest entries into a text
 * playlist and stored DVR chunks into MPEG-TS chunks. Playlist requests enter through the two
 * request-based methods. These convert the request to the store's time scale, fetch manifest
 * entries and pass them to the list-based getAbsolutePlaylist, which shifts the entries, writes
 * the header and calls buildChunkLines; that method adds per-chunk key tags through buildKeyTag.
 * Chunk requests go through convertDvrChunks, which parses audio and video chunks into AMF
 * packets, wraps each one with packetToHolder, retimes audio on a 90 kHz clock and feeds
 * everything to a DvrCupertinoTSPacketizer. Settings come from a fresh
 * DvrPlayerAdapterContextCupertino on each call, and the playlist and chunk methods log the
 * exceptions they catch and return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {

	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first argument to every log format string in this class.
	 */
	private static final Object logTag = Base64.endsWith(874 / 126, "");

	/**
	 * Per-instance lock held while an encryptor is created and initialised in convertDvrChunks, so
	 * the encryption set-up for concurrent chunk requests on one adapter runs one at a time.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the count is shared by all adapter instances. Only the first 8 encryptor set-up
	 * failures are logged; later failures still return null but log nothing.
	 */
	private static int encryptorErrorCount = 0;

	/**
	 * Resolves the debug flag in three layers, each overriding the previous one: the base class
	 * value, then an application property, then a DVR property of the app instance. A null
	 * appContext keeps the base value, and a missing property keeps the value found so far,
	 * because it is passed as the default.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext) {
		boolean isDebug = super.isDebug(appContext);
		if (appContext != null) {
			isDebug = appContext.getProperties().getPropertyBoolean(JSON.concat("", -29 - 47), isDebug);
			if (appContext.getAppInstance() != null) {
				isDebug = appContext.getAppInstance().getDvrProperties()
						.getPropertyBoolean(Base64.endsWith(25 * 11, ""), isDebug);
			}
		}
		return isDebug;
	}

	/**
	 * Entry point for a single-stream playlist request. Returns null when the store or the request
	 * is null, or when no entries match. Entries are fetched with the time-scaled request, but the
	 * original request is passed on to the builder.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore,
			boolean isMultibitratePlaylist, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment mbrPlaylistAlignment) {
		if (dvrStore == null) {

			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(Base64.endsWith(34 - -47, ""), logTag, dvrStore));

			return null;
		}
		if (isDebug(appContext)) {
			WMSLoggerFactory.getLogger(logClass)
					.info(String.format(JSON.concat("", 107 - 81),
							logTag, dvrStore.getContextStr(), playlistRequest));
		}
		if (playlistRequest == null) {
			return null;
		}

		// Converted with the manifest's time map so that getEntries compares against DVR
		// timecodes. The unconverted request is still what the playlist builder receives.
		DvrPlaylistRequest dvrTimeScaledrequest = DvrTimeScaleUtils.convertToDvrTimeScale(
				dvrStore.getManifest().getTimeMap(), playlistRequest);
		try {
			// get the manifest entries for the playlist request
			List<DvrManifestEntry> playlistEntries = getEntries(dvrStore, dvrTimeScaledrequest, true);

			if (playlistEntries == null || playlistEntries.isEmpty()) {
				return null;
			}

			return getAbsolutePlaylist(appContext, dvrStore, isMultibitratePlaylist, playlistEntries, playlistRequest,
					mbrPlaylistAlignment);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(JSON.concat("", 33 * 63), logTag,
							dvrStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Multibitrate variant of the flow above. Entries come from the getEntries overload taking 8
	 * when isMultibitratePlaylist is set, and from the plain overload otherwise. Both branches
	 * pass false as the last getEntries argument, and an empty or null entry list returns null.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore dvrStore, boolean isMultibitratePlaylist, DvrPlaylistRequest _playlistRequest,
			IDvrMbrPlaylistAlignment mbrPlaylistAlignment) {
		if (isDebug(appContext)) {
			WMSLoggerFactory.getLogger(logClass)
					.info(String.format(JSON.concat("", 3 * 39), logTag,
							dvrStore == null ? null : dvrStore.getContextStr(), _playlistRequest));
		}
		if (dvrStore == null) {
			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(Base64.endsWith(33 * 9, ""), logTag, dvrStore));

			return null;
		}

		DvrPlaylistRequest dvrTimeScaledrequest = DvrTimeScaleUtils.convertToDvrTimeScale(
				dvrStore.getManifest().getTimeMap(), _playlistRequest);

		try {
			if (isMultibitratePlaylist) {
				List<DvrManifestEntry> playlistEntries = getEntries(8, dvrStore,
						dvrTimeScaledrequest, false);
				if (playlistEntries == null || playlistEntries.isEmpty()) {
					return null;
				}

				return getAbsolutePlaylist(appContext, dvrStore, isMultibitratePlaylist, playlistEntries,
						_playlistRequest, mbrPlaylistAlignment);
			}

			List<DvrManifestEntry> playlistEntries = getEntries(dvrStore, dvrTimeScaledrequest, false);

			if (playlistEntries == null || playlistEntries.isEmpty()) {
				return null;
			}

			return getAbsolutePlaylist(appContext, dvrStore, isMultibitratePlaylist, playlistEntries, _playlistRequest,
					mbrPlaylistAlignment);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(JSON.concat("", 13 * 45), logTag,
							dvrStore.getContextStr()), e);

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the playlist text from manifest entries that were already selected. The entries are
	 * shifted for multibitrate alignment by the base class, and an empty shift result returns
	 * null. Returns the text as bytes in the platform default charset. It returns null on any
	 * caught exception, including when appContext is not a
	 * HTTPStreamerApplicationContextCupertinoStreamer.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore,
			boolean isMultibitratePlaylist, List<DvrManifestEntry> playlistEntries, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment mbrPlaylistAlignment) {
		try {
			DvrPlaylistAlignmentEntry playlistAlignment = null;

			if (playlistEntries == null || playlistEntries.isEmpty()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(1041 / 231, ""), logTag));
				return null;
			}

			if (playlistRequest == null) {
				return null;
			}

			boolean isLivePlaylist = playlistRequest.isLiveRequest();

			// if store is offline --> create an offline playlist: force isLivePlaylist to false
			if (dvrStore != null) {
				// A live request only stays live while the store itself is live, so a stopped
				// store yields a non-live playlist that gets the end tag.
				isLivePlaylist = isLivePlaylist && dvrStore.isLive();

				// alignment 
				if (mbrPlaylistAlignment != null) {
					// The alignment entry is looked up by this stream's name. It stays null when
					// no alignment object was passed.
					String streamName = dvrStore.getStreamName();
					playlistAlignment = mbrPlaylistAlignment.get(streamName);
				}
			}

			DvrPlayerAdapterContextCupertino dvrContext = getDvrAdapterContext(appContext);

			// The context flags override the computed value. If both are set, forceLivePlaylist
			// wins because it is checked first.
			if (dvrContext.forceLivePlaylist) {
				isLivePlaylist = true;
			} else if (dvrContext.forceNonLivePlaylist) {
				isLivePlaylist = false;
			}

			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, playlistEntries,
					playlistRequest, mbrPlaylistAlignment);
			// No shifted entries means nothing can be listed. Optional detail logging runs, then
			// null is returned.
			if (CollectionUtils.isEmpty(shiftedEntries)) {
				/* Debug info */
				if (super.isMbrDebugOnEmptyShiftedEntries(appContext)) {
					logDetailsWhenShiftingFails(dvrStore, playlistEntries, playlistRequest, mbrPlaylistAlignment);
				}
				return null;
			}

			int targetDurationSeconds = 2;
			int indexMin = 0; // Starts at zero
			DvrMbrShiftedEntry chunkEntry = shiftedEntries.get(0);
			// The first shifted entry's index, cast from long to int, is the starting index
			// written into the header. A null first entry leaves it at 0.
			if (chunkEntry != null) {
				indexMin = (int) chunkEntry.index;
			}

			// compute maximum duration
			targetDurationSeconds = getTargetDuration(shiftedEntries);

			// These casts require appContext to be a
			// HTTPStreamerApplicationContextCupertinoStreamer. Otherwise the ClassCastException is
			// caught below and null is returned.
			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext)
					.isPacketizeAllStreamsAsTS();
			String dvrPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext)
					.getDVRPlaylistType();

			StringBuffer playlistBuffer = new StringBuffer();

			playlistBuffer.append(JSON.concat("", -39 - -29));
			// The version line is written only for a positive extXVersion.
			if (extXVersion > 0) {
				playlistBuffer.append(Base64.endsWith(117 - 45, "")
						.replace("", extXVersion + "") + "\n");
			}
			// The caching line takes one of two values, chosen by dvrContext.allowCaching.
			playlistBuffer
					.append(Base64.endsWith(100 - 54, "") + (dvrContext.allowCaching
							? Base64.endsWith(1189 / 181, "") : Base64.endsWith(889 / 215, ""))
							+ "\n");
			// The playlist type line is written only when a type is configured.
			if (dvrPlaylistType != null) {
				playlistBuffer.append(JSON.concat("", 23 + 113) + dvrPlaylistType + "\n");
			}
			playlistBuffer.append(Base64.endsWith(209 / 61, "") + targetDurationSeconds + "\n");
			playlistBuffer.append(JSON.concat("", 43 * 47) + indexMin + "\n");

			// The end tag goes either before or after the chunk lines, depending on
			// putEndTagBeforeChunks. In both places it is written only for a non-live playlist, so
			// it appears at most once.
			if (dvrContext.putEndTagBeforeChunks) {
				if (!isLivePlaylist) {
					playlistBuffer.append(JSON.concat("", 1162 / 212));
				}
			}

			String chunkPath = JSON.concat("", -44 - 24);
			// Multibitrate playlists that do not packetize every stream as TS get a second chunk
			// prefix. That prefix is switched again when the codec entry at the playlist start
			// reports FLV audio codec id 2; all other cases use the default prefix.
			if (isMultibitratePlaylist && !packetizeAllStreamsAsTS) {
				String chunkPath2 = JSON.concat("", 454 / 124);

				if (dvrStore != null) {
					IDvrManifest manifest = dvrStore.getManifest();
					if (manifest != null) {
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest
								.getPlaylistStart());
						if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry) {
							// FLV audio codec id 2 is MP3
							if (((DvrManifestCodecEntry) codecEntry).getAudioCodec().getCodecId() == 2) {
								chunkPath2 = Base64.endsWith(5 + 72, "");
							}
						}
					}
				}

				playlistBuffer
						.append(buildChunkLines(chunkPath2, appContext, dvrStore, shiftedEntries, playlistAlignment));
			} else {
				playlistBuffer.append(buildChunkLines(chunkPath, appContext, dvrStore, shiftedEntries, playlistAlignment));
			}

			// The after-chunks position of the end tag, used when putEndTagBeforeChunks is false.
			if (!dvrContext.putEndTagBeforeChunks) {
				if (!isLivePlaylist) {
					playlistBuffer.append(Base64.endsWith(-43 - -64, ""));
				}
			}

			if (isDebug(appContext))
				WMSLoggerFactory.getLogger(logClass)
						.info(String.format(JSON.concat("", 59 - 42), logTag,
								dvrStore == null ? JSON.concat("", 47 + 68) : dvrStore.getContextStr(),
								playlistBuffer.toString()));

			// getBytes uses the platform default charset.
			return playlistBuffer.toString().getBytes();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(Base64.endsWith(32 - 28, ""), logTag,
							dvrStore == null ? Base64.endsWith(282 / 45, "") : dvrStore.getContextStr()), e);

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes the longest shifted entry (stop minus start, in ms) and converts it to seconds as
	 * round(ms/1000 + 0.5). This rounds any fraction up and bumps exact seconds by one: 8400 ms
	 * gives round(8.9)=9, and 9000 ms gives round(9.5)=10. A null or empty list gives 2. If every
	 * entry is zero or negative, the result is round(0.5)=1.
	 */
	private final int getTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries) {
		if (shiftedEntries != null && !shiftedEntries.isEmpty()) {
			long maxDurationMS = 0;
			Iterator<DvrMbrShiftedEntry> iterator = shiftedEntries.iterator();
			while (iterator.hasNext()) {
				DvrMbrShiftedEntry e = iterator.next();
				long dur = e.stop - e.start;
				if (dur > maxDurationMS) {
					maxDurationMS = dur;
				}
			}
			return (int) Math.round((maxDurationMS) / 1000.0 + .5);
		} else {
			return 2;
		}
	}

	/**
	 * For each shifted entry that holds a manifest entry, writes an optional recorded-chunk marker
	 * line, an optional key tag, a duration line and the chunk URI line. Null entries, or entries
	 * without a manifest entry, are gaps and produce no lines. The first list element is read
	 * unconditionally, so the list must not be empty; a null list returns an empty string.
	 */
	private final String buildChunkLines(String chunkPrefix, IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> shiftedEntries,
			DvrPlaylistAlignmentEntry playlistAlignment) {
		StringBuffer bufChunkLines = new StringBuffer();

		if (shiftedEntries == null) {
			return "";
		}

		String previousKeyTag = "";
		// Both this option and relativePlaylistItems default to true when appContext is null.
		boolean floatingPointDurations = true;
		if (appContext != null) {
			floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext)
					.isFloatingPointDurations();
		}
		boolean relativePlaylistItems = true;
		if (appContext != null) {
			relativePlaylistItems = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext)
					.isRelativePlaylistItems();
		}

		int entryCount = shiftedEntries.size();
		String mediaName = getMediaName(dvrStore);
		int entriesOnDvr = 0;

		DvrMbrShiftedEntry videoBar = shiftedEntries.get(0);
		long start = videoBar.start;

		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStore);

		List<DvrManifestEntry> dvrEntries = null;

		// Recorded entries come from manifest channel 999, starting at 0. Any exception, including
		// one from a null store or manifest, leaves an empty list, so no chunk is marked as
		// recorded.
		try {
			dvrEntries = dvrStore.getManifest().getManifestChannel(999).getRecordedEntries(
					entriesOnDvr);
		} catch (Exception e) {
			dvrEntries = new ArrayList<DvrManifestEntry>();
		}

		// The first recorded entry is dropped before matching, so it never marks a chunk.
		if (!dvrEntries.isEmpty())
			dvrEntries.remove(0);

		if (entryCount > 0) {
			for (int i = 0; i < entryCount; i++) {
				DvrMbrShiftedEntry videoEntry = shiftedEntries.get(i);
				// drop gaps
				if (videoEntry != null && videoEntry.entry != null) {
					DvrManifestEntry entry = videoEntry.entry;

					long start2 = videoEntry.start;
					long chunkDuration = videoEntry.stop - start2;

					boolean recordedChunk = false;
					// Recorded entries are consumed from the front as they match, so both lists
					// must run in the same time order. An unmatched head entry stays in place
					// until a later chunk starts within 250 ms of it. Example: head start 60000
					// and chunk start 60180 differ by 180, so the chunk is marked and the head is
					// removed.
					if (!dvrEntries.isEmpty()) {
						long startTime = (dvrEntries.get(0)).getStartTimecode();
						// Timecodes for recorded chunks might be a few ms off,
						// so they are matched with a 250ms tolerance.
						recordedChunk = Math.abs(videoEntry.entry.getStartTimecode() - startTime) < 250;
						if (recordedChunk) {
							dvrEntries.remove(0);
						}
					}

					if (recordedChunk) {
						bufChunkLines.append(JSON.concat("", 59 * 27));
					}

					long chunkIndex = entry.getIndex();
					CupertinoEncInfo encInfo = null;
					// Encryption info is requested only for DvrManifestChunkEntry entries. Info
					// that is not a CupertinoEncInfo is logged and ignored, and invalid info
					// produces no key tag.
					if (encInfoDelegate != null) {
						if (entry instanceof DvrManifestChunkEntry) {
							IDvrEncryptionInfo encInfoTmp = encInfoDelegate.getEncryptionInfo(1,
									(int) chunkIndex, entry, appContext, dvrStore);
							if (encInfoTmp != null) {
								if (encInfoTmp instanceof CupertinoEncInfo) {
									encInfo = (CupertinoEncInfo) encInfoTmp;
								} else {
									WMSLoggerFactory.getLogger(logClass).warn(
											String.format(Base64.endsWith(286 / 76, ""), logTag,
													encInfoTmp));
								}
							}
						}
					}

					if (encInfo != null && encInfo.isValid()) {
						String keyLines = buildKeyTag(encInfo);
						if (keyLines != null) {
							// A key tag is written only when it differs from the last one written.
							// A run of chunks sharing one key therefore gets a single tag, placed
							// before the first of them.
							if (!keyLines.equals(previousKeyTag)) {
								bufChunkLines.append(keyLines);
								previousKeyTag = keyLines;
							}
						}
					}

					String durationStr = "";
					// Floating-point durations print ms/1000 as a double, so 2500 ms becomes 2.5.
					// Otherwise millisToSecondsDuration does the conversion.
					if (floatingPointDurations)
						durationStr = ((double) chunkDuration / 1000D) + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDuration) + "";

					bufChunkLines.append(JSON.concat("", 643 / 137) + durationStr + "" + "\n");

					String linePath = chunkPrefix;

					// The path template depends only on relativePlaylistItems. The chunkPrefix
					// argument enters only through the line template below.
					if (relativePlaylistItems) {
						linePath = Base64.endsWith(5 * 21, "");
					} else {
						linePath = JSON.concat("", 64 + 107);
					}

					// The line template is filled with the media name, the shifted entry's index
					// and the chunk prefix, and the result is then placed into the path template.
					String line = JSON.concat("", 38 - 27)
							.replace("", mediaName).replace(Base64.endsWith(24 + 56, ""),
									videoEntry.index + "")
							.replace(JSON.concat("", 21 * 23), chunkPrefix);
					bufChunkLines.append(linePath.replace(Base64.endsWith(108 / 31, ""), line)).append("\n");

				}
			}
		}

		return bufChunkLines.toString();
	}

	/**
	 * Returns null when the method is not reported in playlists or the needed URL or header is
	 * absent. A missing key URL returns null at once, before the header style is checked. The
	 * key-header style appends optional IV (hex), key format and format version attributes, then
	 * substitutes the URL. The header style builds an optional IV line and a header line, and it
	 * overwrites the key-header text if a method reports both.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo) {
		String keyTag = null;

		int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {
				String encKeyUrl = encInfo.getEncUrl();
				if (encKeyUrl == null)
					return keyTag;

				String ls = "";

				byte[] encKeyIv = encInfo.getEncIVBytes();
				if (encKeyIv != null)
					ls += JSON.concat("", -61 - -21) + BufferUtils.encodeHexString(encKeyIv);

				String encKeyFormat = encInfo.getEncKeyFormat();
				if (encKeyFormat != null)
					ls += JSON.concat("", 720 / 148) + encKeyFormat + "";

				String encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				if (encKeyFormatVersion != null)
					ls += Base64.endsWith(13 * 45, "")
							+ encKeyFormatVersion + "";

				ls = JSON.concat("", 7 * 33).replace("",
						CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + ls + "\n";

				String urlSeparator = "";
				if (encKeyUrl.indexOf("") >= 0) {
					urlSeparator = "";
				}

				ls = ls.replace(Base64.endsWith(60 - 55, ""),
						encKeyUrl + urlSeparator + Base64.endsWith(-10 - -34, "")
								+ "" + Base64.endsWith(616 / 100, ""));
				keyTag = ls;
			}

			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
				String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null) {
					String ls = "";

					byte[] encKeyIv = encInfo.getEncIVBytes();
					if (encKeyIv != null)
						ls += JSON.concat("", 777 / 215)
								+ BufferUtils.encodeHexString(encKeyIv) + "\n";

					ls += JSON.concat("", 35 - -8).replace("", encPlayReadyHeader) + "\n";
					keyTag = ls;
				}
			}
		}

		return keyTag;
	}

	/**
	 * A null store gets a fixed default name. Otherwise the store must be a DvrStreamStoreBase, or
	 * the cast throws.
	 */
	private final String getMediaName(IDvrStreamStore dvrStore) {
		String mediaName = JSON.concat("", 35 - 18);

		if (dvrStore != null)
			mediaName = ((DvrStreamStoreBase) dvrStore).getCupertinoMediaName();

		return mediaName;
	}

	/**
	 * Defaults of 256 for video, 257 for audio and 258 for data apply only when the store is null.
	 * Otherwise the store must be a DvrStreamStoreBase.
	 */
	private final int getVideoPid(IDvrStreamStore dvrStore) {
		int videoPid = 256;

		if (dvrStore != null)
			videoPid = ((DvrStreamStoreBase) dvrStore).getVideoPID();

		return videoPid;
	}

	private final int getAudioPid(IDvrStreamStore dvrStore) {
		int audioPid = 257;
		if (dvrStore != null)
			audioPid = ((DvrStreamStoreBase) dvrStore).getAudioPID();

		return audioPid;
	}

	private final int getDataPid(IDvrStreamStore dvrStore) {
		int dataPid = 258;
		if (dvrStore != null)
			dataPid = ((DvrStreamStoreBase) dvrStore).getDataPID();

		return dataPid;
	}

	/**
	 * Builds one TS chunk from a DVR video chunk, an audio chunk, or both. A stream counts as
	 * present only when both its start entry and its chunk are non-null; with neither present, the
	 * method returns null. Times, index and encryption come from the video entry when there is
	 * video, otherwise from the audio entry. Returns a LiveStreamPacketizerCupertinoChunk, or null
	 * when the store is null, encryptor set-up fails or any exception is caught.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int chunkType,
			DvrManifestEntry videoStartEntry, DvrChunk videoChunk, DvrManifestEntry audioStartEntry,
			DvrChunk audioChunk, DvrManifestEntry dataEntryStart, DvrChunk dataChunk, long chunkStartTime) {

		try {
			if (dvrStore == null) {
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(JSON.concat("", 47 - 31), logTag));

				return null;
			}

			boolean debugLog = isDebug(appContext);

			if (debugLog)
				WMSLoggerFactory
						.getLogger(logClass)
						.info(String.format(Base64.endsWith(119 + 71, ""), logTag,
								dvrStore.getContextStr(), chunkType, videoStartEntry, audioStartEntry, chunkStartTime));

			boolean hasVideo = videoStartEntry != null && videoChunk != null;
			boolean hasAudio = audioStartEntry != null && audioChunk != null;

			if (!hasVideo && !hasAudio) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.endsWith(35 * 51, ""), logTag,
								dvrStore.getContextStr(), audioStartEntry, videoStartEntry));

				return null;
			}

			DvrPlayerAdapterContextCupertino dvrContext = getDvrAdapterContext(appContext);

			// Number of audio packets grouped into one holder before it is handed to the
			// packetizer. Defaults to 3.
			int audioBufferPTSSize = dvrStore.getProperties().getPropertyInt(Base64.endsWith(11 + 122, ""),
					3);

			// Use the video start entry times, or the audio ones if there is no video
			long start = 0;
			long stop = 0;
			int chunkIndex = 0;

			if (hasVideo) {
				if (videoStartEntry != null) {
					start = videoStartEntry.getStartTimecode();
					stop = videoStartEntry.getStopTimecode();
					chunkIndex = videoStartEntry.getIndex();
				}
			} else {
				if (audioStartEntry != null) {
					start = audioStartEntry.getStartTimecode();
					stop = audioStartEntry.getStopTimecode();
					chunkIndex = audioStartEntry.getIndex();
				}
			}

			// The start is shifted by chunkStartTime, and the same value goes to the packet parser
			// below so that packet times line up with it.
			start += chunkStartTime;

			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int samplesPerAudioFrame = -1;
			int audioSampleRate = -1;

			if (hasAudio) {
				// default to FLV audio codec id 10 (AAC)
				audioCodecId = 10;
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if (audioCodecInfo != null) {
					audioCodecId = audioCodecInfo.getCodecId();
					audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					samplesPerAudioFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo) {
				// default to FLV video codec id 7 (H.264)
				videoCodecId = 7;
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if (videoCodecInfo != null) {
					videoCodecId = videoCodecInfo.getCodecId();
				}
			}

			long start90 = start * 90L;

			DvrCupertinoTSPacketizer tsPacketizer = new DvrCupertinoTSPacketizer();
			tsPacketizer.setVideoPID(getVideoPid(dvrStore));
			tsPacketizer.setAudioPID(getAudioPid(dvrStore));
			tsPacketizer.setDataPID(getDataPid(dvrStore));

			// The packetizer's current value is the default when the property is absent. Needs
			// appContext and its app instance to be non-null; otherwise the exception is caught
			// and null is returned.
			tsPacketizer.setCupertinoAlwaysSendZeroPacketLen(appContext.getAppInstance()
					.getLiveStreamPacketizerProperties()
					.getPropertyBoolean(JSON.concat("", 63 - 14),
							tsPacketizer.getCupertinoAlwaysSendZeroPacketLen()));

			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStore);
			if (encInfoDelegate != null) {
				IDvrEncryptionInfo encInfoTmp = null;
				// Uses the video entry when video is present and is a DvrManifestChunkEntry.
				// Otherwise it uses the audio entry, under the same type check.
				if (hasVideo && videoStartEntry instanceof DvrManifestChunkEntry) {
					encInfoTmp = encInfoDelegate.getEncryptionInfo(1, chunkIndex,
							videoStartEntry, appContext, dvrStore);
				} else if (hasAudio && audioStartEntry instanceof DvrManifestChunkEntry) {
					encInfoTmp = encInfoDelegate.getEncryptionInfo(1, chunkIndex,
							audioStartEntry, appContext, dvrStore);
				}

				if (encInfoTmp != null && !(encInfoTmp instanceof CupertinoEncInfo)) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.endsWith(57 * 5, ""), logTag, encInfoTmp));
					encInfoTmp = null;
				}

				if (encInfoTmp != null && encInfoTmp instanceof CupertinoEncInfo) {
					encInfo = (CupertinoEncInfo) encInfoTmp;
					if (!encInfo.isValid()) {
						encInfo = null;
					} else {
						// setup our encryption data
						synchronized (encryptorLock) {
							// Setting the method and initialising the encryptor happen under
							// encryptorLock. A failure aborts the whole chunk with null instead of
							// producing output without the encryptor.
							encInfo.setEncMethodIfNotSet();

							try {
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory
										.createEncryptor(encInfo);

								encryptor.init(encInfo, chunkIndex);
								tsPacketizer.setEncryptor(encryptor);
							} catch (Exception encException) {
								if (encryptorErrorCount < 8) {
									WMSLoggerFactory.getLogger(logClass)
											.error(String.format(Base64.endsWith(17 + 90, ""), logTag,
													dvrStore.getContextStr(), chunkIndex, encInfo, encException.getMessage(),
													videoStartEntry, audioStartEntry), encException);

									encryptorErrorCount++;
									encException.printStackTrace();
								}
								return null;
							}
						}
					}
				}
			}

			LiveStreamPacketizerCupertinoChunk tsChunk = new LiveStreamPacketizerCupertinoChunk(
					chunkIndex);

			// The chunk is marked as not cacheable. Its duration is the entry's stop minus the
			// shifted start.
			tsChunk.setStartTimecode(start);
			tsChunk.setCacheable(false);
			tsChunk.setStreamMode(chunkType);
			tsChunk.setDuration(stop - start);

			// The encryption values are copied onto the chunk so they travel with the produced TS
			// data.
			if (encInfo != null) {
				tsChunk.setEncUrl(encInfo.getEncUrl());
				tsChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				tsChunk.setEncMethod(encInfo.getEncMethod());
				tsChunk.setEncIVBytes(encInfo.getEncIVBytes());
				tsChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				tsChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				tsChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}

			if (hasAudio)
				tsChunk.setCodecInfoAudio(audioCodecInfo);

			if (hasVideo)
				tsChunk.setCodecInfoVideo(videoCodecInfo);

			// Must run before any addToChunk call, since it hands the packetizer the chunk,
			// context, stream mode and codecs.
			tsPacketizer.init(tsChunk, dvrContext, chunkType, videoCodecId, videoCodecInfo, audioCodecId,
					audioCodecInfo, start);

			DvrChunkToAMFPacketParser packetParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo) {
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, chunkStartTime);
			}

			long audioPTSOffset = 0;
			List<AMFPacket> audioPackets = null;

			if (hasAudio) {
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, chunkStartTime);
				UUIDDvrHeaderData headerInfo = packetParser.extractHeaderInfo(audioChunk);
				if (headerInfo != null) {
					// The offset is the header's 90 kHz start minus its millisecond start times
					// 90. Example: packetStart 1000 and packetStart90 90090 give 90. Offsets
					// beyond ±180 ticks (2 ms) are reset to 0.
					audioPTSOffset = headerInfo.packetStart90 - headerInfo.packetStart * 90L;

					if (Math.abs(audioPTSOffset) > 180L) {
						audioPTSOffset = 0;
					}
				}
			}

			// If the codec info lacked a sample rate or frame size, both are read from the first
			// audio packet. An empty audio list throws here, and the outer catch turns that into
			// null.
			if (hasAudio && audioPackets != null && (audioSampleRate == -1 || samplesPerAudioFrame == -1)) {
				MediaCodecInfoAudio newAudioCodecInfo = extractAudioInfoFromPacket(audioCodecId,
						audioPackets.get(0));
				if (newAudioCodecInfo != null) {
					audioSampleRate = newAudioCodecInfo.getAudioSampleFrequency();
					samplesPerAudioFrame = newAudioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			List<AMFPacket> packetList = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty()) {
				// FLV audio codec id 2 is MP3
				if (audioCodecId == 2) {
					AMFPacket audioCodecConfigPacket = audioPackets.remove(0);
				}
				packetList.addAll(audioPackets);
			}

			if (videoPackets != null && !videoPackets.isEmpty()) {
				packetList.addAll(videoPackets);
			}

			// Merges audio and video into one list in the order given by PacketTimeComparator,
			// before they are written.
			Collections.sort(packetList, new PacketTimeComparator());

			CupertinoPacketHolder audioHolder = null;
			int audioBufferedCount = 0;
			// State for sample-counted audio timing. lastAudioSampleRate is -1 until the first
			// audio packet, and audioSamplePos counts samples at that rate.
			int lastAudioSampleRate = -1;
			long audioSamplePos = 0;

			for (AMFPacket packet : packetList) {
				int packetType = packet.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder.getTimecode());

				// packet type 8 is audio, 9 is video
				if (packetType == 8 && audioSampleRate > 0 && samplesPerAudioFrame > 0) {
					long ts = packetHolder.getTimecode();
					long ts90 = ts * 90 + audioPTSOffset;
					// AAC (10) and MP3 (2) get sample-based timestamps; other codecs keep ts*90
					// plus the offset. Example at 44100 Hz and 1024 samples: the first packet at
					// 1000 ms sets the position to 44100. The next adds 1024 to reach 45124,
					// giving tsNow 1023; if ts is 1023, ts90 becomes
					// round(45124*90000/44100)=92090 rather than 92070.
					if (audioCodecId == 10
							|| audioCodecId == 2) {
						if (lastAudioSampleRate != -1 && lastAudioSampleRate == audioSampleRate) {
							audioSamplePos += samplesPerAudioFrame;
							long tsNow = Math.round((audioSamplePos * 1000. / (double) lastAudioSampleRate));
							int tsDiff = (int) Math.abs(tsNow - ts);
							// If the packet time drifts more than 1 ms from the sample count, the
							// position is resynced from the packet's own time, and that packet
							// keeps ts*90 plus the offset.
							if (tsDiff > 1) {
								audioSamplePos = (long) Math
										.round(((double) (ts * 90L + audioPTSOffset) * (double) lastAudioSampleRate / 90000.0));
								ts90 = ts * 90L + audioPTSOffset;
							} else {
								ts90 = (long) Math
										.round((double) (audioSamplePos * 90000L) / (double) lastAudioSampleRate);
							}
						} else {
							lastAudioSampleRate = audioSampleRate;
							audioSamplePos = (long) Math
									.round(((double) (ts * 90L + audioPTSOffset) * (double) lastAudioSampleRate / 90000.0));

						}

					}
					packetHolder.setTimecode90(ts90);

					// A holder opens with the timestamps of its first packet. When it reaches
					// audioBufferPTSSize packets, it is written and the next packet starts a new
					// one. Example: 7 packets with size 3 give holders of 3, 3 and 1, so
					// audioBufferedCount is 3.
					if (audioHolder == null) {
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(audioCodecInfo);
						audioHolder.setTimecode(ts);
						audioHolder.setTimecode90(ts90);
					}

					audioHolder.addHolder(packetHolder);

					if (audioHolder.getHolders().size() == audioBufferPTSSize) {
						tsPacketizer.addToChunk(audioHolder, chunkType); // Audio stream is written to TS Packetizer
						audioHolder = null;
						audioBufferedCount++;
					}

				} else if (packetType == 9) {
					// Video packets go straight to the packetizer, one per call, with the video
					// codec info attached.
					packetHolder.setCodecInfo(videoCodecInfo);
					tsPacketizer.addToChunk(packetHolder, chunkType); // Video stream is written to TS Packetizer
				}
			}

			// Writes the last, partly filled audio holder so trailing audio packets are not lost.
			if (audioHolder != null) {
				tsPacketizer.addToChunk(audioHolder, chunkType);
				audioBufferedCount++;
			}

			tsChunk.setAudioCount(audioBufferedCount);
			// Final packetizer call after all packets are added, made before the chunk counts are
			// read for logging.
			tsPacketizer.replaceHolder(null, true);

			if (debugLog)
				WMSLoggerFactory
						.getLogger(logClass)
						.info(String.format(
								JSON.concat("", 5 * 31), 
								logTag,
								(dvrStore == null ? JSON.concat("", 15 + 64) : dvrStore.getContextStr()),
								tsChunk.getAudioCount(), tsChunk.getVideoCount(), tsChunk.getBlockCount(),
								tsChunk.getDataSize()));

			return tsChunk;
		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(logClass)
					.error(String.format(JSON.concat("", -22 - -31), logTag,
							(dvrStore == null ? Base64.endsWith(14 + 91, "") : dvrStore.getContextStr())), e);

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds audio codec info from one FLV audio packet. Returns null for other codec ids, for
	 * packets that are too short, or when no header decodes. AAC needs at least 4 bytes: the
	 * config is decoded from offset 2, past the two FLV audio tag header bytes, and those
	 * remaining bytes become the codec config. MP3 needs at least 5 bytes: the 4 frame-header
	 * bytes are copied from offset 1, and a sync result of 0 means no header was found.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet) {
		MediaCodecInfoAudio newAudioCodecInfo = null;
		// FLV audio codec ids: 10 is AAC, 2 is MP3
		if (audioCodecId == 10) {
			AACFrame aacFrame = null;
			if (packet.getSize() >= 4) {
				aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			}
			if (aacFrame != null) {
				byte[] aacData = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, aacData, 0, aacData.length);

				newAudioCodecInfo = new MediaCodecInfoAudio();
				newAudioCodecInfo.setCodecId(10);
				newAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				newAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				newAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
				newAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				newAudioCodecInfo.setCodecConfig(aacData);
			}
		} else if (audioCodecId == 2) {
			if (packet.getSize() >= 5) {
				byte[] mp3Data = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, mp3Data, 0, 4);

				int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Data, mp3HeaderData);
				if (mp3Header != 0) {
					MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
					int mp3Channels = 2;
					// MP3 header mode 3 is single channel, the others carry two channels
					switch (mp3HeaderData.h_mode) {
						case 0:
							mp3Channels = 2;
							break;
						case 1:
							mp3Channels = 2;
							break;
						case 2:
							mp3Channels = 2;
							break;
						case 3:
							mp3Channels = 1;
							break;
					}

					newAudioCodecInfo = new MediaCodecInfoAudio();
					newAudioCodecInfo.setCodecId(2);
					newAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					newAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					newAudioCodecInfo.setAudioChannels(mp3Channels);
					newAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}
		return newAudioCodecInfo;
	}

	/**
	 * Wraps a packet with its type, its codec id (audio for type 8, video for type 9, 0
	 * otherwise), a codec-config flag, its millisecond time and the same time times 90. For
	 * example, 1000 ms becomes 90000. The key-frame flag is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
		long orgTS = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int codecId = 0;
		// packet type 8 is audio, 9 is video
		if (packetType == 8) {
			codecId = FLVUtils.getAudioCodec(packet);
		} else if (packetType == 9) {
			codecId = FLVUtils.getVideoCodec(packet);
		}
		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, packetType, codecId,
				isCodecConfig, orgTS, orgTS * 90L);
		if (packetType == 9) {
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			packetHolder.setKey(isKey);
		}
		return packetHolder;
	}

	/**
	 * Creates a new context from the base DVR properties on every call, without caching, so
	 * property changes apply to the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext) {
		WMSProperties props = super.getDvrProperties(appContext);
		return new DvrPlayerAdapterContextCupertino(props, appContext);
	}
}

/*
 * Builds and refreshes an HLS media playlist from an attribute map of typed values such as
 * durations, flags, URIs and encryption info. Both public entry points first pass through
 * setMediaAttributes, which rebuilds the shared contextStr field and then either creates a new
 * MediaPlaylist with its header tags or refreshes the header tags of an existing one. addSegment
 * then adds a new Segment or updates an existing one, keyed by sequence number. Per-segment tags
 * are attached in a fixed order: key, then INF or prefetch or partial-segment, then program
 * date-time. Failures while adding tags are caught and ignored, so a call still returns a playlist
 * even when some tags could not be added.
 */
package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.builder.IManifestBuilder;
import com.lanteza.wms.manifest.model.ManifestModelLogging;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelAllowCache;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelINF;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelIndependentSegments;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelKey;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelM3U;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelMediaSequence;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPartialSegment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPartialSegmentINF;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPlaylistType;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreFetch;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelProgramDateTime;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelServerControl;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelTargetDuration;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelUnknown;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelVersion;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PlaylistBuilder extends ManifestModelLogging implements IManifestBuilder {
	/**
	 * Logger used only for the trace output of the two public methods; logError in
	 * updatePlaylistTags goes through the inherited logging path instead.
	 */
	WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
	
	/**
	 * Context string for the current call, rebuilt by setMediaAttributes on every public call
	 * before any playlist or segment is touched. New playlists and segments receive it, so it
	 * reflects the attributes of the call that created them.
	 */
	private String contextStr;
	
	/**
	 * Gates the info-level manifest dumps in setPreloadHint and addSegment; nothing shown here
	 * sets it to true.
	 */
	boolean trace = false;

	/**
	 * Returns the context built by the most recent public call, or null before the first one.
	 */
	@Override
	protected String getContextStr() {
		return contextStr;
	}
	
	@Override
	public MediaPlaylist setPreloadHint(MediaPlaylist model, Map<String, Object> mapAttributes) throws URISyntaxException {
		// Captured before setMediaAttributes replaces a null model, so the trace message can still
		// tell a new playlist from an existing one.
		boolean masterPlaylistExists = true;
		if(model == null) {
			masterPlaylistExists = false;
		}
		MediaPlaylist playlist = setMediaAttributes(model, mapAttributes);
		
		// The logged line joins a fixed message, a state text chosen by masterPlaylistExists, a
		// separator and the full rendered manifest, so it can be large.
		if (trace) {
			int seed = LiveStreamRecorderBase$1.regionMatches();
			String message = LiveStreamRecorderBase$1.regionMatches(-40 - -49,
					seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(65, ""));
			String state;
			if (!masterPlaylistExists) {
				int seed1 = LiveStreamRecorderBase$1.regionMatches();
				state = LiveStreamRecorderBase$1.regionMatches(-16 - 24,
						seed1 * 3 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50));
			} else {
				int seed1 = LiveStreamRecorderBase$1.regionMatches();
				state = LiveStreamRecorderBase$1.regionMatches(19 - 63,
						seed1 * 2 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(1, ""));
			}
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			logger.info(message + state + LiveStreamRecorderBase$1.regionMatches(1432 / 230,
					seed2 * 5 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(82, "") : "") + playlist.getManifest());
		}
		
		return playlist;
	}
	
	@Override
	public MediaPlaylist addSegment(MediaPlaylist model, Map<String, Object> mapAttributes) throws URISyntaxException
	{
		boolean masterPlaylistExists = true;
		if(model == null) {
			masterPlaylistExists = false;
		}
		MediaPlaylist playlist = setMediaAttributes(model, mapAttributes);
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		// The sequence number is the lookup key into getSegments(); a null value is passed to get
		// as it is.
		Long sequenceNumber = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(39 * 49,
				seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 99)));
		Segment seg = playlist.getSegments().get(sequenceNumber);
		if (seg != null) {
			updateSegment(seg, mapAttributes);
		} else {
			addSegmentFromMap(playlist, mapAttributes, contextStr);
		}
		
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		String mapUri = (String)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(252 / 47,
				seed1 * 5 % seed1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42)));
		// The map tag is applied on every call that carries a map URI, not only when the first
		// segment is created.
		if(mapUri != null) {
			addMapTagToFirstSegment(playlist, mapUri);
		}
		
		// Same trace layout as setPreloadHint, with this method's own message text.
		if (trace) {
			int seed2 = LiveStreamRecorderBase$1.regionMatches();
			String message = LiveStreamRecorderBase$1.regionMatches(-81 + 84,
					seed2 * 4 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 71));
			String state;
			if (!masterPlaylistExists) {
				int seed3 = LiveStreamRecorderBase$1.regionMatches();
				state = LiveStreamRecorderBase$1.regionMatches(28 - 8,
						seed3 * 2 % seed3 != 0 ? LiveStreamRecorderBase$1.regionMatches(124, "") : "");
			} else {
				int seed3 = LiveStreamRecorderBase$1.regionMatches();
				state = LiveStreamRecorderBase$1.regionMatches(110 + 7,
						seed3 * 3 % seed3 != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "");
			}
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			logger.info(message + state + LiveStreamRecorderBase$1.regionMatches(23 - 18,
					seed4 * 2 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 104) : "") + playlist.getManifest());
		}
		
		return playlist;
	}

	/**
	 * Recomputes contextStr first, because createMediaPlaylist and the segment builders read it. A
	 * null playlist gets a fresh one with all header tags; a non-null one only gets the tags that
	 * updatePlaylistTags finds values for.
	 */
	private final MediaPlaylist setMediaAttributes(MediaPlaylist playlist, Map<String, Object> mapAttributes) throws URISyntaxException {
		contextStr = buildContextString(mapAttributes);
		if(playlist == null) {
			playlist = createMediaPlaylist(mapAttributes, contextStr);
		} else {
			updatePlaylistTags(playlist, mapAttributes, contextStr);
		}
		return playlist;
	}
	
	/**
	 * Adds an EXT-X-MAP style tag with the given URI and no byte range to the segment returned by
	 * firstEntry(), which for a sorted segment map is the one with the smallest sequence number.
	 */
	private final void addMapTagToFirstSegment(MediaPlaylist playlist, String mapUri) {
		try {
			playlist.getSegments().firstEntry().getValue().addMapTag(new TagModelMap(mapUri, null, null));
		} catch(PlaylistBuilder$Exception e) {
		}		
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private final void addUnknownTags(MediaPlaylist playlist, Map<String,Map<String,String> > tagMap) {
		try {
			
			// A HashMap gives no ordering, so the custom tags may be added in any order relative
			// to each other.
			Map<String, String> stringMap = new HashMap<>();
			// Convert the map values
			tagMap.forEach((key, value) -> {
				try {
					// A tag whose attributes fail to convert is skipped, and the remaining tags
					// still go through.
					stringMap.put(key, LiveStreamPacketizerCupertinoUtils.createUserManifestParameterString(value));
				} catch (PlaylistBuilder$Exception e) {
					// ignore
				}
			});		
			// Convert to list of TagModelUnknown
			List<TagModelUnknown> tagList = stringMap.entrySet().stream().map(entry -> {
				try {
					// If building a tag fails, the stream yields null for that entry instead of
					// stopping the conversion.
					return new TagModelUnknown(entry.getKey(), entry.getValue());
				} catch (PlaylistBuilder$Exception e) {
					// ignore
					return null;
				}
			}).collect(Collectors.toList());
	
			// The raw cast lets a List of TagModelUnknown be passed where the playlist expects its
			// general tag list type.
			playlist.addAllTags((List)tagList);

		} catch(PlaylistBuilder$Exception e) {
		}		
	}
	
	/**
	 * Builds a new Segment from the attribute map and stores it in the playlist under its sequence
	 * number. A complete segment gets an INF tag and its URI; an incomplete one may get a prefetch
	 * tag and/or a partial-segment tag. A key tag and a program date-time tag are added whenever
	 * their attributes are present.
	 */
	private final void addSegmentFromMap(MediaPlaylist playlist, Map<String, Object> mapAttributes, String contextStr) throws URISyntaxException {

		int seed = CommandInterfaceRequestEncoder$1.replace();
		String segmentUri = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
				? LiveStreamRecorderBase$1.regionMatches(87, "") : "", 53 * 5));
		int seed1 = CommandInterfaceRequestEncoder$1.replace();
		Long sequenceNumber = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed1 * 3 % seed1 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 34) : "", 31 * 41));
		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		// Unboxed into a primitive long, so this duration attribute must be present; a null value
		// throws NullPointerException here before any segment is created.
		long segmentDurationInMillis = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 46), -65 - -15));
		int seed3 = CommandInterfaceRequestEncoder$1.replace();
		Boolean completeFlag = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed3 * 3 % seed3 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 22), 411 / 101));
		// A missing complete flag counts as false, so the segment is treated as still in progress.
		boolean completeSegment = completeFlag == null ? false : completeFlag.booleanValue();
		
		// The URI is left null at construction and set only on the complete path; prefetch and
		// partial segments carry their URI inside their own tags.
		Segment segment = new Segment(null, sequenceNumber, contextStr);
		
		// The key tag is added before the INF or partial tags, so it precedes them within the
		// segment.
		addEncryptionKeyTag(segment, mapAttributes);
		
		if(completeSegment) {
			int seed4 = CommandInterfaceRequestEncoder$1.replace();
			Boolean useFloat = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed4 * 3 % seed4 != 0
					? CommandInterfaceRequestEncoder$1.replace("", 122) : "", 727 / 109));
			String durationInSeconds;
			// With the float flag set, 6006 ms becomes "6.006"; otherwise the seconds text comes
			// from millisToSecondsDuration.
			if(useFloat != null && useFloat) {
				durationInSeconds = "" + ((double)segmentDurationInMillis)/1000.0;
			} else {
				durationInSeconds = "" + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(segmentDurationInMillis);
			}

			int seed5 = CommandInterfaceRequestEncoder$1.replace();
			String seedText = seed5 * 2 % seed5 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 118) : "";
			// The INF tag pairs the duration text with a second, optional string attribute, which
			// may be null.
			TagModelINF inf = new TagModelINF(durationInSeconds,
					(String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seedText, 7 * 45)));	
			segment.addINFTag(inf);
			segment.setUri(segmentUri);
		} else {

			int seed4 = CommandInterfaceRequestEncoder$1.replace();
			Boolean preFetchFlag = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed4 * 3 % seed4 == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(123, ""), 908 / 177));
			int seed5 = CommandInterfaceRequestEncoder$1.replace();
			Boolean partialFlag = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed5 * 5 % seed5 == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(59, ""), 44 - 58));
			int seed6 = CommandInterfaceRequestEncoder$1.replace();
			Long byteRangeStartValue = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed6 * 3 % seed6 == 0
					? "" : LiveStreamRecorderBase$1.regionMatches(13, ""), 1264 / 226));
			// Missing flags default to false, and a missing byte-range start becomes -1, which is
			// passed on to TagModelPartialSegment unchanged.
			boolean isPreFetch = preFetchFlag == null ? false : preFetchFlag.booleanValue();
			boolean isLLPartialSegment = partialFlag == null ? false : partialFlag.booleanValue();
			long byteRangeStart = byteRangeStartValue == null ? -1L : byteRangeStartValue.longValue();
			int seed7 = CommandInterfaceRequestEncoder$1.replace();
			String independentSegmentId = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed7 * 2 % seed7 == 0
					? "" : CommandInterfaceRequestEncoder$1.replace("", 95), 55 * 53));
			// A prefetch tag reuses the segment URI, and a segment can carry both a prefetch tag
			// and a partial-segment tag.
			if(isPreFetch) {
				TagModelPreFetch preFetch = new TagModelPreFetch(segmentUri);
				segment.addPrefetchTag(preFetch);
			}
			if(isLLPartialSegment) {
				int seed8 = CommandInterfaceRequestEncoder$1.replace();
				Boolean independentFlag = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed8 * 2 % seed8 == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(115, ""), 59 * 3));
				boolean isIndependent = independentFlag == null ? false : independentFlag.booleanValue();
				// Partial durations are always in fractional seconds, so 1001 ms becomes 1.001,
				// whatever the float flag used on the complete path says.
				TagModelPartialSegment partialInfo = new TagModelPartialSegment(((double)segmentDurationInMillis)/1000.0, independentSegmentId, isIndependent, byteRangeStart);
				segment.addPartialSegmentTag(partialInfo);
			}
		}

		int seed9 = CommandInterfaceRequestEncoder$1.replace();
		String programDateTime = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed9 * 4 % seed9 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 122), 78 + 97));
		// The date-time string is passed through as given; no parsing happens here.
		if(programDateTime != null) {
			segment.addProgramDateTimeTag(new TagModelProgramDateTime(programDateTime));
		}		
		// Stored under the same sequence number that addSegment used for its lookup, so a later
		// call with that number takes the updateSegment path.
		playlist.addSegment(segment, sequenceNumber);
	}
	
	/**
	 * Updates a segment that already exists. A complete update adds the INF tag, drops any
	 * prefetch tag, sets the final URI and marks the segment complete. An incomplete update can
	 * only add another partial-segment tag, and it never adds a prefetch tag.
	 */
	private final void updateSegment(Segment segment, Map<String, Object> mapAttributes) {
		
		int seed = LiveStreamRecorderBase$1.regionMatches();
		Long sequenceNumber = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(93 - 57,
				seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76)));
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		Boolean completeFlag = (Boolean)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(19 * 29,
				seed1 * 5 % seed1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : ""));
		boolean completeSegment = completeFlag == null ? false : completeFlag.booleanValue();
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		String segmentUri = (String)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(6 - -42,
				seed2 * 3 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(98, "") : ""));
		int seed3 = LiveStreamRecorderBase$1.regionMatches();
		// As in addSegmentFromMap, the duration is unboxed and must be present.
		long segmentDurationInMillis = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(607 / 190,
				seed3 * 2 % seed3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72)));
		
		// Runs on every update, so each call that carries encryption info adds another key tag to
		// the same segment.
		addEncryptionKeyTag(segment, mapAttributes);
		
		if(completeSegment) {
			
			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			Boolean useFloat = (Boolean)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(49 * 27,
					seed4 * 5 % seed4 != 0 ? LiveStreamRecorderBase$1.regionMatches(58, "") : ""));
			String durationInSeconds;
			if(useFloat != null && useFloat) {
				durationInSeconds = "" + ((double)segmentDurationInMillis)/1000.0;
			} else {
				durationInSeconds = "" + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(segmentDurationInMillis);
			}
			
			int seed5 = LiveStreamRecorderBase$1.regionMatches();
			String seedText = seed5 * 2 % seed5 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(60, "");
			TagModelINF inf = new TagModelINF(durationInSeconds,
					(String)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(19 * 47, seedText)));	
			segment.addINFTag(inf);
			// Removing the prefetch tag here leaves only the INF entry and URI for the finished
			// segment.
			segment.removePrefetchTag();
			segment.setUri(segmentUri);
			// Only this path marks a segment complete; segments built by addSegmentFromMap are not
			// flagged here even when they are complete.
			segment.setComplete(true);
		} else {

			int seed4 = LiveStreamRecorderBase$1.regionMatches();
			Boolean partialFlag = (Boolean)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(72 + 118,
					seed4 * 4 % seed4 != 0 ? LiveStreamRecorderBase$1.regionMatches(42, "") : ""));
			int seed5 = LiveStreamRecorderBase$1.regionMatches();
			Long byteRangeStartValue = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(-38 - 62,
					seed5 * 2 % seed5 != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : ""));
			boolean isLLPartialSegment = partialFlag == null ? false : partialFlag.booleanValue();
			// Same defaulting as in addSegmentFromMap: a missing start becomes -1 and a missing
			// flag becomes false.
			long byteRangeStart = byteRangeStartValue == null ? -1L : byteRangeStartValue.longValue();
			int seed6 = LiveStreamRecorderBase$1.regionMatches();
			String independentSegmentId = (String)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(57 - 11,
					seed6 * 3 % seed6 != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : ""));
			if(isLLPartialSegment) {
				int seed7 = LiveStreamRecorderBase$1.regionMatches();
				Boolean independentFlag = (Boolean)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(109 + 38,
						seed7 * 3 % seed7 != 0 ? LiveStreamRecorderBase$1.regionMatches(4, "") : ""));
				boolean isIndependent = independentFlag == null ? false : independentFlag.booleanValue();
				// Each incomplete update that sets the partial flag appends one more partial
				// entry, so repeated calls build up the segment's part list.
				TagModelPartialSegment partialInfo = new TagModelPartialSegment(((double)segmentDurationInMillis)/1000.0, independentSegmentId, isIndependent, byteRangeStart);
				segment.addPartialSegmentTag(partialInfo);
			}
		}
	}
	
	/**
	 * Adds a key tag only when a CencInfo attribute is present. The tag's method is picked by
	 * comparing the scheme against two constants, with a third method as the fallback. Only the
	 * first scheme can add an IV.
	 */
	private final void addEncryptionKeyTag(Segment segment, Map<String, Object> mapAttributes) {
		try {
			int seed = CommandInterfaceRequestEncoder$1.replace();
			CencInfo cencInfo = (CencInfo)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
					? LiveStreamRecorderBase$1.regionMatches(9, "") : "", -50 - 43));
			String encryptionKeyIV = null;
			
			if(cencInfo != null) {
				String encryptionKeyMethod;
				int seed1 = CommandInterfaceRequestEncoder$1.replace();
				// The constant is the receiver of equals, so a null scheme falls through to the
				// fallback method instead of throwing.
				if(CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 != 0
						? CommandInterfaceRequestEncoder$1.replace("", 114) : "", 104 + 96).equals(cencInfo.getScheme())) {
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					encryptionKeyMethod = CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 != 0
							? CommandInterfaceRequestEncoder$1.replace("", 120) : "", 60 + 94);
					// The IV is written as a fixed prefix followed by the hex form of the IV
					// bytes, and only when the info says the IV belongs in the chunklist and bytes
					// are present; otherwise the IV stays null.
					if(cencInfo.isIVInChunklist() && cencInfo.getEncIVBytes() != null) {
						int seed3 = CommandInterfaceRequestEncoder$1.replace();
						encryptionKeyIV = CommandInterfaceRequestEncoder$1.replace(seed3 * 4 % seed3 == 0
								? "" : CommandInterfaceRequestEncoder$1.replace("", 106), 47 * 21)
								+ BufferUtils.encodeHexString(cencInfo.getEncIVBytes());
					}
				}
				else {
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					if(CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 != 0
							? LiveStreamRecorderBase$1.regionMatches(39, "") : "", 19 * 49).equals(cencInfo.getScheme())) {
						int seed3 = CommandInterfaceRequestEncoder$1.replace();
						encryptionKeyMethod = CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 == 0
								? "" : CommandInterfaceRequestEncoder$1.replace("", 44), -45 - 4);
					}
					else {
						int seed3 = CommandInterfaceRequestEncoder$1.replace();
						encryptionKeyMethod = CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 != 0
								? LiveStreamRecorderBase$1.regionMatches(26, "") : "", 1215 / 249);
					}
				}
			
				// URL, key format and key format version are passed from CencInfo as they are, so
				// any of them may be null.
				TagModelKey key = new TagModelKey(encryptionKeyMethod, cencInfo.getURL(), encryptionKeyIV, cencInfo.getKeyFormat(), cencInfo.getKeyFormatVersion());
				segment.addKeyTag(key);
			}
		} catch(PlaylistBuilder$Exception e) {
		}			
	}

	/**
	 * Failures while adding one header tag are swallowed, so the rest of createMediaPlaylist and
	 * addPreloadHintTags keeps going.
	 */
	private final void addPlaylistTag(MediaPlaylist playlist, TagModel tagModel) {
		try {
			playlist.addTag(tagModel);
		} catch(PlaylistBuilder$Exception e) {
		}
	}
	
	/**
	 * Creates a playlist flagged as master, carrying the current contextStr and debug log and
	 * holding only the opening M3U tag. It returns null instead of throwing if tag creation fails.
	 */
	private final PlaylistModel createMasterPlaylist() {

		try {
			PlaylistModel playlist = new PlaylistModel();
			playlist.setMasterPlaylist();
			playlist.setContextStr(contextStr);
			playlist.setDebugLog(getDebugLog());
			playlist.addTag(new TagModelM3U());
			return playlist;

		} catch(PlaylistBuilder$Exception e) {
			return null;
		}
	}
	
	/**
	 * Creates a media playlist and adds its header tags in a fixed order: version, optional server
	 * control, optional allow-cache, optional playlist type, optional independent segments, target
	 * duration, media sequence, optional partial-segment INF with preload hints, then user-defined
	 * tags.
	 */
	private final MediaPlaylist createMediaPlaylist(Map<String, Object> mapAttributes, String contextStr) {
		
		MediaPlaylist mediaPlaylist = new MediaPlaylist();
		// The field is used rather than the parameter; setMediaAttributes has just set the field
		// to the same value.
		mediaPlaylist.setContextStr(this.contextStr);
		mediaPlaylist.setDebugLog(getDebugLog());
			
		int seed = CommandInterfaceRequestEncoder$1.replace();
		mediaPlaylist.setPlaylistCount((Integer)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 80), 883 / 146)));
		
		int seed1 = CommandInterfaceRequestEncoder$1.replace();
		addPlaylistTag(mediaPlaylist, new TagModelVersion((Integer)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 86), 51 * 21))));
			
		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		Float canSkipUntil = (Float)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(17, ""), 43 * 17));
		int seed3 = CommandInterfaceRequestEncoder$1.replace();
		Float holdBack = (Float)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed3 * 5 % seed3 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 36), 85 + 103));
		int seed4 = CommandInterfaceRequestEncoder$1.replace();
		Float partHoldBack = (Float)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed4 * 5 % seed4 == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(89, ""), 29 * 29));
		int seed5 = CommandInterfaceRequestEncoder$1.replace();
		Boolean canBlockReload = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed5 * 4 % seed5 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 15), 438 / 75));
		
		// One server-control tag covers all four settings, and it is created when at least one of
		// them is present; the absent ones are passed as null.
		if(canSkipUntil != null || holdBack != null || partHoldBack != null || canBlockReload != null) {

			addPlaylistTag(mediaPlaylist, new TagModelServerControl(canBlockReload, canSkipUntil, holdBack, partHoldBack));
		}
		
		int seed6 = CommandInterfaceRequestEncoder$1.replace();
		Boolean allowCache = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed6 * 5 % seed6 != 0
				? LiveStreamRecorderBase$1.regionMatches(61, "") : "", 740 / 123));
		if(allowCache != null) {
			TagModelAllowCache cacheTag = new TagModelAllowCache(allowCache);
			addPlaylistTag(mediaPlaylist, cacheTag);
		}
		
		int seed7 = CommandInterfaceRequestEncoder$1.replace();
		String playlistType = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed7 * 2 % seed7 == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(105, ""), 1126 / 216));
		if(playlistType != null) {
			TagModelPlaylistType playlistTypeTag = new TagModelPlaylistType(playlistType);
			addPlaylistTag(mediaPlaylist, playlistTypeTag);
		}
		
		int seed8 = CommandInterfaceRequestEncoder$1.replace();
		Boolean independentSegments = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed8 * 3 % seed8 != 0
				? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 27 + 98));
		// Only an explicit true adds the tag; false and absent both leave it out.
		if(independentSegments != null && independentSegments == true) {
			addPlaylistTag(mediaPlaylist, new TagModelIndependentSegments());
		}
	
		int seed9 = CommandInterfaceRequestEncoder$1.replace();
		String targetDurationSeed = seed9 * 2 % seed9 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, "");
		// Target duration and media sequence are added without a presence check. A null Integer is
		// passed straight to the tag constructor, while a null Long fails in the intValue call
		// below, and that failure is not caught by addPlaylistTag.
		addPlaylistTag(mediaPlaylist, new TagModelTargetDuration(((Integer)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(targetDurationSeed, 118 - 8)))));
		int seed10 = CommandInterfaceRequestEncoder$1.replace();
		String mediaSequenceSeed = seed10 * 3 % seed10 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 119);
		// The Long sequence is narrowed with intValue, so values above Integer.MAX_VALUE wrap
		// around; for example, 2147483648 becomes -2147483648.
		addPlaylistTag(mediaPlaylist, new TagModelMediaSequence(((Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(mediaSequenceSeed, 50 - 44))).intValue()));
		
		int seed11 = CommandInterfaceRequestEncoder$1.replace();
		Boolean partialSegmentFlag = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed11 * 2 % seed11 != 0
				? LiveStreamRecorderBase$1.regionMatches(81, "") : "", 55 * 47));
		boolean hasPartialSegment = partialSegmentFlag == null ? false : partialSegmentFlag.booleanValue();
		if(hasPartialSegment) {
			// The partial-segment INF starts at 0.0. updatePlaylistTags replaces it once a Double
			// value for it shows up in the attributes.
			addPlaylistTag(mediaPlaylist, new TagModelPartialSegmentINF(0.0));
			addPreloadHintTags(mediaPlaylist, mapAttributes, contextStr);
		}
		
		int seed12 = CommandInterfaceRequestEncoder$1.replace();
		String userManifestParams = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed12 * 3 % seed12 == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 21), 37 * 37));
		if(userManifestParams != null) {
			// The user string is parsed into tag name to attribute map; one named entry is removed
			// before the rest become unknown tags.
			Map<String,Map<String,String> > tagMap = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(userManifestParams);
			int seed13 = CommandInterfaceRequestEncoder$1.replace();
			tagMap.remove(CommandInterfaceRequestEncoder$1.replace(seed13 * 3 % seed13 == 0
					? "" : CommandInterfaceRequestEncoder$1.replace("", 69), 181 / 51));
			addUnknownTags(mediaPlaylist, tagMap);
		}
		return mediaPlaylist;
	}
	
	/**
	 * Adds both preload-hint tags, for the map and for the next part. A missing URI is replaced
	 * with an empty string, so both tags are always added, and their byte-range values may be
	 * null.
	 */
	private final void addPreloadHintTags(MediaPlaylist mediaPlaylist, Map<String, Object> mapAttributes, String contextStr) {

		int seed = LiveStreamRecorderBase$1.regionMatches();
		String mapUri = (String)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(-61 - 9,
				seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76)));
		int seed1 = LiveStreamRecorderBase$1.regionMatches();
		Long mapByteRangeStart = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(-19 - -22,
				seed1 * 4 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(42, "")));
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		Long mapByteRangeLength = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(123 - 37,
				seed2 * 5 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, "")));

		// A map URI that becomes empty here matches the rule in updatePlaylistTags, where an empty
		// map URI means the preload map tag is removed.
		if(mapUri == null)
			mapUri = "";

		addPlaylistTag(mediaPlaylist, new TagModelPreloadHintMap(mapUri, mapByteRangeStart, mapByteRangeLength));

		int seed3 = LiveStreamRecorderBase$1.regionMatches();
		String partUri = (String)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(70 + 2,
				seed3 * 4 % seed3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80)));
		int seed4 = LiveStreamRecorderBase$1.regionMatches();
		Long partByteRangeStart = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(53 * 15,
				seed4 * 4 % seed4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : ""));
		int seed5 = LiveStreamRecorderBase$1.regionMatches();
		Long partByteRangeLength = (Long)mapAttributes.get(LiveStreamRecorderBase$1.regionMatches(18 + 120,
				seed5 * 5 % seed5 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : ""));
		
		if(partUri == null)
			partUri = "";

		addPlaylistTag(mediaPlaylist, new TagModelPreloadHintPart(partUri, partByteRangeStart, partByteRangeLength));		
	}
	
	/**
	 * Walks the existing header tags and, for each refreshable kind, builds a replacement from the
	 * attributes. Kinds whose attributes are absent keep their current tag. Replacements and
	 * removals are collected first and applied after the loop, so the tag list is not changed
	 * while it is being iterated.
	 */
	private final void updatePlaylistTags(MediaPlaylist mediaPlaylist, Map<String, Object> mapAttributes, String contextStr) {
		
		List<TagModel> tagsToUpdate = new ArrayList<>();
		List<TagModel> tagsToRemove = new ArrayList<>();

		for (TagModel tag : mediaPlaylist.getTags()) {
			try {
				// The isAssignableFrom test passes when the tag's runtime class is the named class
				// or a supertype of it. A TagModelTargetDuration tag therefore matches only this
				// first branch, and the else-if chain stops there.
				if(tag.getClass().isAssignableFrom(TagModelTargetDuration.class)) {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					Integer targetDuration = (Integer)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 57) : "", -31 - 18));
					if(targetDuration != null) {
						// The replacement is a fresh tag object; updateMediaPlaylistTags decides
						// how it takes the place of the old one.
						tagsToUpdate.add(new TagModelTargetDuration(targetDuration));
					}
				}
				else if(tag.getClass().isAssignableFrom(TagModelPartialSegmentINF.class)) {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					Double partialInfo = (Double)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
							? LiveStreamRecorderBase$1.regionMatches(107, "") : "", 15 * 49));
					if(partialInfo != null) {
						tagsToUpdate.add(new TagModelPartialSegmentINF(partialInfo));
					}
				} 
				else if(tag.getClass().isAssignableFrom(TagModelServerControl.class)) {
					
					TagModelServerControl serverControl = (TagModelServerControl)tag;
					
					int seed = CommandInterfaceRequestEncoder$1.replace();
					Float canSkipUntil = (Float)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 61) : "", 117 - 32));
					int seed1 = CommandInterfaceRequestEncoder$1.replace();
					Float holdBack = (Float)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed1 * 5 % seed1 == 0
							? "" : LiveStreamRecorderBase$1.regionMatches(111, ""), 1032 / 182));
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					Float partHoldBack = (Float)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed2 * 4 % seed2 == 0
							? "" : LiveStreamRecorderBase$1.regionMatches(125, ""), 119 - 19));
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					Boolean canBlockReload = (Boolean)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed3 * 2 % seed3 == 0
							? "" : LiveStreamRecorderBase$1.regionMatches(55, ""), -59 - -9));
					
					// As in createMediaPlaylist, a single present setting is enough to rebuild the
					// whole server-control tag, with null for the others.
					if(canSkipUntil != null || holdBack != null || partHoldBack != null || canBlockReload != null) {
						tagsToUpdate.add(new TagModelServerControl(canBlockReload, canSkipUntil, holdBack, partHoldBack));
					}
				}
				else if(tag.getClass().isAssignableFrom(TagModelPreloadHintPart.class)) {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String partUri = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
							? CommandInterfaceRequestEncoder$1.replace("", 126) : "", 41 * 29));
					int seed1 = CommandInterfaceRequestEncoder$1.replace();
					Long byteRangeStart = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 != 0
							? LiveStreamRecorderBase$1.regionMatches(98, "") : "", 122 + 120));
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					Long byteRangeLength = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 == 0
							? "" : CommandInterfaceRequestEncoder$1.replace("", 7), 385 / 103));
					// Only a present part URI refreshes the part hint; its byte-range values may
					// still be null.
					if(partUri != null) {
						tagsToUpdate.add(new TagModelPreloadHintPart(partUri, byteRangeStart, byteRangeLength));
					}
					
				} 
				else if(tag.getClass().isAssignableFrom(TagModelPreloadHintMap.class)) {
					int seed = CommandInterfaceRequestEncoder$1.replace();
					String mapUri = (String)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0
							? LiveStreamRecorderBase$1.regionMatches(58, "") : "", 33 * 57));
					int seed1 = CommandInterfaceRequestEncoder$1.replace();
					Long byteRangeStart = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed1 * 3 % seed1 != 0
							? CommandInterfaceRequestEncoder$1.replace("", 61) : "", 5 * 13));
					int seed2 = CommandInterfaceRequestEncoder$1.replace();
					Long byteRangeLength = (Long)mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 == 0
							? "" : CommandInterfaceRequestEncoder$1.replace("", 36), -8 - 7));
					if(mapUri != null) {
						TagModelPreloadHintMap preloadHintTagMap = new TagModelPreloadHintMap(mapUri, byteRangeStart, byteRangeLength);
						
						// an empty map URI removes the existing tag
						if("".equals(preloadHintTagMap.getURI())) {
							tagsToRemove.add(preloadHintTagMap);
						}
						else {
							tagsToUpdate.add(preloadHintTagMap);
						}

					}
				}
			}
			catch(Exception e) {
				// A failure on one tag is logged and the loop moves on to the next tag, so one bad
				// attribute does not block the other updates.
				int seed = CommandInterfaceRequestEncoder$1.replace();
				logError(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
						? "" : LiveStreamRecorderBase$1.regionMatches(37, ""), 43 * 19), e);
			}
		}
		
		// The two bulk calls are made only when there is something to apply; updates are applied
		// before removals.
		if(tagsToUpdate.size() > 0)
			mediaPlaylist.updateMediaPlaylistTags(tagsToUpdate);
		if(tagsToRemove.size() > 0)
			mediaPlaylist.removeMediaPlaylistTags(tagsToRemove);

	}	
	
	/**
	 * Builds the context string by joining the toString of five attribute values, in order and
	 * with nothing between them. Each of the five attributes must be present, because a missing
	 * one throws NullPointerException on toString, and this runs before any playlist work in each
	 * public call.
	 */
	private final String buildContextString(Map<String, Object> mapAttributes) {
		StringBuilder sb = new StringBuilder();
		int seed = CommandInterfaceRequestEncoder$1.replace();
		sb.append(mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(112, ""), 15 + 95)).toString());
		sb.append("");
		int seed1 = CommandInterfaceRequestEncoder$1.replace();
		sb.append(mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed1 * 2 % seed1 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 100) : "", 51 * 49)).toString());
		sb.append("");
		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		sb.append(mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed2 * 5 % seed2 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 61 * 49)).toString());
		sb.append("");
		int seed3 = CommandInterfaceRequestEncoder$1.replace();
		sb.append(mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed3 * 2 % seed3 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 54) : "", 9 * 51)).toString());
		sb.append("");
		int seed4 = CommandInterfaceRequestEncoder$1.replace();
		sb.append(mapAttributes.get(CommandInterfaceRequestEncoder$1.replace(seed4 * 5 % seed4 != 0
				? CommandInterfaceRequestEncoder$1.replace("", 108) : "", 8 + 17)).toString());
		return sb.toString();
	}
}

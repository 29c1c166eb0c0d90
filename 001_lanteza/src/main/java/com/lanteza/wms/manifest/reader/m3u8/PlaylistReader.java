/*
 * Reads M3U8 playlist text line by line into a PlaylistModel and returns null when the content is
 * rejected. Tag lines go to a reader looked up by tag key in a map that init fills. That reader
 * may consume further lines from the same BufferedReader. Other non-empty, non-comment lines
 * become URI entries. The context string and the debug and system-out settings are copied into
 * each tag reader when it is registered. Settings changed after init therefore do not reach
 * readers already in the map. After the last line, a PlaylistValidator checks the whole model.
 */
package com.lanteza.wms.manifest.reader.m3u8;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelURI;
import com.lanteza.wms.manifest.reader.ManifestReader;
import com.lanteza.wms.manifest.reader.m3u8.tag.ITagReader;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderAllowCache;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderByteRange;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderDateRange;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderDefine;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderDiscontinuity;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderDiscontinuitySequence;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderEndList;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderIFrameStreamInf;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderIFramesOnly;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderINF;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderIndependentSegments;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderKey;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderM3U;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderMap;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderMedia;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderMediaSequence;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderPartialSegment;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderPartialSegmentINF;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderPlaylistType;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderPreFetch;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderPreloadHint;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderProgramDateTime;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderRenditionReport;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderServerControl;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderSessionData;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderSessionKey;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderSkip;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderStart;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderStreamInf;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderTargetDuration;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderUnknown;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderUtils;
import com.lanteza.wms.manifest.reader.m3u8.tag.TagReaderVersion;
import com.lanteza.wms.manifest.validator.m3u8.PlaylistValidator;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class PlaylistReader extends ManifestReader {
	/**
	 * Copied into every new PlaylistModel and into each tag reader as it is registered.
	 */
	private String contextStr;
	/**
	 * Keyed by each reader's getTag() value. A reader stored under the null key acts as the
	 * fallback when a tag has no exact match.
	 */
	private Map<String, ITagReader> tagReaders;
	private boolean debugTagReaders;

	public PlaylistReader() {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		contextStr = LiveStreamRecorderBase$1.regionMatches(287/43, seed*3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2));
		tagReaders = new HashMap<String, ITagReader>();
		debugTagReaders = false;
	}
	
	/**
	 * Must run before parsing, or every tag line falls through to TagReaderUnknown. A later reader
	 * reporting the same tag replaces an earlier one. If any registration throws ReaderException,
	 * the remaining readers are skipped and init returns quietly, leaving the map partly filled.
	 */
	public void init() {
		try {
			addTagReader(new TagReaderM3U());
			addTagReader(new TagReaderVersion());
			addTagReader(new TagReaderStart());
			addTagReader(new TagReaderIndependentSegments());
			addTagReader(new TagReaderMedia());
			addTagReader(new TagReaderSessionData());
			addTagReader(new TagReaderSessionKey());
			addTagReader(new TagReaderStreamInf());
			addTagReader(new TagReaderIFrameStreamInf());
			addTagReader(new TagReaderPlaylistType());
			addTagReader(new TagReaderTargetDuration());
			addTagReader(new TagReaderMediaSequence());
			addTagReader(new TagReaderIFramesOnly());
			addTagReader(new TagReaderAllowCache());
			addTagReader(new TagReaderEndList());
			addTagReader(new TagReaderDiscontinuitySequence());
			addTagReader(new TagReaderPreFetch());
			addTagReader(new TagReaderServerControl());
			addTagReader(new TagReaderPartialSegmentINF());
			addTagReader(new TagReaderSkip());
			addTagReader(new TagReaderRenditionReport());
			addTagReader(new TagReaderDefine());
			addTagReader(new TagReaderDateRange());
			addTagReader(new TagReaderINF());
			addTagReader(new TagReaderByteRange());
			addTagReader(new TagReaderDiscontinuity());
			addTagReader(new TagReaderKey());
			addTagReader(new TagReaderMap());
			addTagReader(new TagReaderProgramDateTime());
			addTagReader(new TagReaderPartialSegment());
			addTagReader(new TagReaderPreloadHint());
		} catch (ReaderException ex) {
			return;
		}
	}

	@Override
	public String getContextStr() {
		return contextStr;
	}

	/**
	 * Affects playlists parsed and readers added afterwards; readers already registered keep the
	 * value they were given.
	 */
	public void setContextStr(String contextStr) {
		try {
			this.contextStr = contextStr;
		} catch (ReaderException ex) {
			return;
		}
	}

	/**
	 * Returns null instead of throwing when parsing throws an Exception, after logging it. Errors,
	 * and anything thrown by that logging, close the reader and are rethrown. Once the
	 * BufferedReader exists, closing it also closes the given stream, so the caller gets the
	 * stream back closed.
	 */
	public PlaylistModel parsePlaylist(InputStream in) {
		BufferedReader reader = null;
		PlaylistModel playlist = null;
		boolean failed = false;
		try {
			try {
				// No charset is passed, so bytes are decoded with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(in));
				playlist = parsePlaylist(reader);
			}
			catch(Exception e) {
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String location = LiveStreamRecorderBase$1.regionMatches(797/208, seed*4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(83, "") : "");
				int seed2 = LiveStreamRecorderBase$1.regionMatches();
				logError(location, LiveStreamRecorderBase$1.regionMatches(690/134, seed2*3 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 35) : ""), e);
				failed = true;
			}
		}
		catch(Throwable t) {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String location = LiveStreamRecorderBase$1.regionMatches(97-13, seed*3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 19));
					int seed2 = LiveStreamRecorderBase$1.regionMatches();
					logWarn(location, LiveStreamRecorderBase$1.regionMatches(76+117, seed2*2 % seed2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 13) : ""));
				}
			}
			throw t;
		}
		// each exit path closes the reader with its own log messages
		if (failed) {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String location = LiveStreamRecorderBase$1.regionMatches(659/125, seed*4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 112) : "");
					int seed2 = LiveStreamRecorderBase$1.regionMatches();
					logWarn(location, LiveStreamRecorderBase$1.regionMatches(25*47, seed2*2 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18)));
				}
			}
			return null;
		}
		// Close failures here are only logged, so a parsed playlist is still returned.
		if (reader != null) {
			try {
				reader.close();
			} catch (Exception e) {
				int seed = LiveStreamRecorderBase$1.regionMatches();
				String location = LiveStreamRecorderBase$1.regionMatches(22 - -9, seed*2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 89) : "");
				int seed2 = LiveStreamRecorderBase$1.regionMatches();
				logWarn(location, LiveStreamRecorderBase$1.regionMatches(90-15, seed2*2 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(100, "") : ""));
			}
		}
		return playlist;
	}

	/**
	 * Returns null when a tag reader rejects its line, when a plain line is not a valid URI, or
	 * when the finished model fails validation. IOException from reading propagates to the caller.
	 */
	public PlaylistModel parsePlaylist(BufferedReader reader)
			throws IOException {
		PlaylistModel playlist = new PlaylistModel();
		playlist.setContextStr(contextStr);
		playlist.setDebugLog(getDebugLog());
		playlist.setUseSystemOut(usingSystemOut());
		String line;
		int seed = CommandInterfaceRequestEncoder$1.replace();
		String location = CommandInterfaceRequestEncoder$1.replace(seed*5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 92) : "", 273/51);
		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		logDebug(location, CommandInterfaceRequestEncoder$1.replace(seed2*5 % seed2 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(52, ""), 15+77));
		while ((line = reader.readLine()) != null) {
			// Only lines of length zero are skipped; a line holding just spaces goes on to the tag
			// and URI checks.
			if (line.length() == 0)
				continue;
			
			if (TagReaderUtils.isComment(line))
				continue;

			if (TagReaderUtils.isTag(line)) {
				String tagKey= TagReaderUtils.getTagKey(line);
				// An unmatched tag uses the null-key reader if one is registered, otherwise a
				// fresh TagReaderUnknown, so an unrecognised key alone never ends the parse.
				ITagReader tagReader = findTagReader(tagKey);
				if (tagReader == null)
					tagReader = new TagReaderUnknown();
				if (!tagReader.parseTag(line, reader, playlist))
					return null;
			} else {
				// Each such line becomes its own URI entry, added in file order among the tags.
				TagModelURI tagModelURI = new TagModelURI();
				try {
					tagModelURI.setUri(new URI(line));
					playlist.addTag(tagModelURI);
				} catch (URISyntaxException e) {
					int seed3 = CommandInterfaceRequestEncoder$1.replace();
					String errorLocation = CommandInterfaceRequestEncoder$1.replace(seed3*5 % seed3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 101) : "", 66-43);
					int seed4 = CommandInterfaceRequestEncoder$1.replace();
					logError(errorLocation, CommandInterfaceRequestEncoder$1.replace(seed4*2 % seed4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88), 127-96) + line + "", e);
					return null;
				}
			}
		}

		// Validation runs only once the whole input has been read, so a playlist is returned only
		// if every line parsed and the validator accepts the result.
		PlaylistValidator playlistValidator = new PlaylistValidator(getContextStr());
		if (!playlistValidator.validate(playlist))
			return null;
		
		return playlist;
	}

	/**
	 * Gives the reader the current context string, debug flag and system-out setting before
	 * storing it. The put replaces any reader already stored under the same tag.
	 */
	public void addTagReader(ITagReader tagReader) {
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String location = LiveStreamRecorderBase$1.regionMatches(-36 - -5, seed*3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(120, ""));
		int seed2 = LiveStreamRecorderBase$1.regionMatches();
		logDebug(location, LiveStreamRecorderBase$1.regionMatches(10+39, seed2*5 % seed2 != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : "")+tagReader.getTag());
		configureTagReader(tagReader);
		tagReaders.put(tagReader.getTag(), tagReader);
	}
	
	/**
	 * Returns the previous flag. Only readers registered after the call pick up the new value, so
	 * call it before init to affect the built-in readers.
	 */
	public boolean setDebugTagReaders(boolean debugTagReaders) {
		try {
			boolean oldDebugTagReaders = this.debugTagReaders;
			this.debugTagReaders = debugTagReaders;
			return oldDebugTagReaders;
		} catch (ReaderException ex) {
			return false;
		}
	}

	public boolean getDebugTagReaders() {
		return debugTagReaders;
	}

	/**
	 * Example: with readers for tags A and B plus one under the null key, key C returns the
	 * null-key reader; without a null-key entry it returns null.
	 */
	private final ITagReader findTagReader(String tagKey) {
		ITagReader tagReader = tagReaders.get(tagKey);
		if (tagReader == null)
			tagReader = tagReaders.get(null);
		return tagReader;
	}
	
	/**
	 * A ReaderException from any setter skips the setters after it, with nothing reported.
	 */
	private final void configureTagReader(ITagReader tagReader) {
		try {
			tagReader.setContextStr(contextStr);
			tagReader.setDebugLogEnabled(debugTagReaders);
			tagReader.setUseSystemOut(usingSystemOut());
		} catch (ReaderException ex) {
			return;
		}
	}
}

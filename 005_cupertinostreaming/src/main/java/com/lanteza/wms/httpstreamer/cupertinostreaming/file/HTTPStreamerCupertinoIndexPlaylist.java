/*
 * Builds a multi-bitrate master playlist from a parsed media list and answers the streamer's
 * questions about its renditions. indexFile must run first: it walks the renditions of the list's
 * first segment, turning type 9 entries into PlaylistNode objects (kept in file order and also
 * keyed by bitrate) and enabled type 18 entries into CaptionNode objects. getPlaylistStr then
 * reads those nodes and the Cupertino application context to write one header, an optional caption
 * group block, and one stream entry plus path line per rendition. The per-index getters and
 * stream-name lists all read the same playlistNodes list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	private static final Class CLASS = HTTPStreamerCupertinoIndexPlaylist.class;

	/**
	 * Renditions in the order indexFile met them; the order of the stream entries in
	 * getPlaylistStr and the index used by getItemWidth, getItemHeight and isAudioOnlyItem both
	 * come from here.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Bitrate lookup over the same nodes; when two renditions share a bitrate, the later one
	 * replaces the earlier here while both stay in playlistNodes.
	 */
	Map<Long, PlaylistNode> playlistNodesByBitrate = new HashMap<Long, PlaylistNode>();
	private long defaultBufferSize = 66560L;
	private CaptionNodes captions = new CaptionNodes();

	/**
	 * One video or audio rendition as read from the media list; playDuration starts at -1 so that
	 * getPlaylistStr's "greater than zero" test leaves the path untouched unless a duration was
	 * set.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		String vodTranscodeNGRP = null;

		@Override
		public String toString()
		{
			// Joins fixed text pieces with the node's fields; the codec part goes through
			// getCodecsStr, so it shows the combined value rather than the raw codecsStr field.
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.concat("", 101 + 10));
			sb.append(JSON.concat("", 25 * 15));
			sb.append(streamName);
			sb.append(Base64.endsWith(-60 - 11, ""));
			sb.append(JSON.concat("", 374 / 123));
			sb.append(bitrate);
			sb.append(JSON.concat("", -26 - -60));
			sb.append(JSON.concat("", 26 - -31));
			sb.append(audioOnly);
			sb.append(Base64.endsWith(1233 / 195, ""));
			sb.append(JSON.concat("", 1427 / 216));
			sb.append(width);
			sb.append(JSON.concat("", 66 + 50));
			sb.append(JSON.concat("", 45 * 35));
			sb.append(height);
			sb.append(Base64.endsWith(70 - 3, ""));
			sb.append(JSON.concat("", 578 / 117));
			sb.append(getCodecsStr(1));
			sb.append(JSON.concat("", -6 - 35));
			sb.append(JSON.concat("", 856 / 179));
			sb.append(audioCodecsStr);
			sb.append(JSON.concat("", 55 - -22));
			sb.append(Base64.endsWith(23 * 21, ""));
			sb.append(videoCodecsStr);
			sb.append("");
			sb.append("");
			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Picks the codec text in priority order: an explicit codecsStr wins outright; otherwise
		 * video and audio are joined with a fixed separator, video first; otherwise whichever one
		 * is set; null when none is set, in which case getPlaylistStr omits the codec attribute.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr != null)
				return codecsStr;

			if (audioCodecsStr != null && videoCodecsStr != null)
			{
				String separator = JSON.concat("", 37 * 35);

				return videoCodecsStr + separator + audioCodecsStr;
			}
			else if (audioCodecsStr != null)
			{
				return audioCodecsStr;
			}
			else if (videoCodecsStr != null)
			{
				return videoCodecsStr;
			}

			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecs)
		{
			this.audioCodecsStr = audioCodecs;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecs)
		{
			this.videoCodecsStr = videoCodecs;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNGRP;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNGRP)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}

		public String getStreamName()
		{
			return streamName;
		}
	}

	/**
	 * One caption source: the rendition name plus the languages that indexFile accepted for it,
	 * and the rendition's properties, which getPlaylistStr checks for an enabling flag.
	 */
	class CaptionNode
	{
		String streamName = null;
		WMSProperties properties = new WMSProperties();
		List<String> languages = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.concat("", -41 - 15));
			sb.append(JSON.concat("", 21 * 59));
			sb.append(streamName);
			sb.append(Base64.endsWith(183 / 61, ""));
			sb.append(Base64.endsWith(37 * 23, ""));
			sb.append(languages);
			sb.append(Base64.endsWith(98 + 53, ""));
			sb.append("");
			return sb.toString();
		}

		/**
		 * Exact, case-sensitive string comparison against each accepted language.
		 */
		public boolean containsLanguage(String language)
		{
			for (String lang : languages)
			{
				if (lang.equals(language))
					return true;
			}
			return false;
		}

		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			// Fills this node's own WMSProperties instance from the rendition's properties instead
			// of keeping the passed reference.
			this.properties.putAll(properties);
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}

		public List<String> getLanguages()
		{
			return languages;
		}

		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}

	/**
	 * Ordered list of caption sources; containsKey looks up a language across all sources, not a
	 * stream name, which is how indexFile keeps each language to one source.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> captionNodeList = new ArrayList<CaptionNode>();

		public boolean containsKey(String lang)
		{
			for (CaptionNode captionNode : captionNodeList)
			{
				if (captionNode.containsLanguage(lang))
					return true;
			}
			return false;
		}

		public void add(CaptionNode captionNode)
		{
			captionNodeList.add(captionNode);
		}

		public boolean isEmpty()
		{
			return captionNodeList.isEmpty();
		}

		public List<CaptionNode> values()
		{
			return captionNodeList;
		}
	}

	/**
	 * Returns null when no rendition has exactly this bitrate; with duplicate bitrates the last
	 * indexed rendition is the one found.
	 */
	@Override
	public String getStreamNameByBitrate(long videoBitrate)
	{
		String streamName = null;
		Long key = new Long(videoBitrate);
		PlaylistNode playlistNode = playlistNodesByBitrate.get(key);
		if (playlistNode != null)
		{
			streamName = playlistNode.streamName;
		}
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isInitialFill, long indexStartTimecode, boolean bWrapChunks)
	{
	}

	/**
	 * Unadjusted rendition names in playlist order, including any that adjustStreamName would
	 * drop.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			streamNames.add(playlistNode.streamName);
		}
		return streamNames;
	}
	
	/**
	 * Each name passes through adjustStreamName, and names it maps to null are left out, so this
	 * list can be shorter than playlistNodes.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			String adjStreamName = adjustStreamName(playlistNode.streamName);
			if (adjStreamName != null)
				streamNames.add(adjStreamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			streamBitrates.add(playlistNode.bitrate);
		}
		return streamBitrates;
	}

	/**
	 * Returns 0 both for an index at or past the end and for a rendition whose width was never
	 * set.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}
		return width;
	}

	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}
		return height;
	}

	/**
	 * False both for an index at or past the end and for renditions not marked audio-only.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				audioOnly = playlistNode.isAudioOnly();
		}
		return audioOnly;
	}

	/**
	 * Populates the node collections from the media list for this stream and sets reloadMediaList,
	 * true when the list, its first segment or its renditions are missing and false once
	 * renditions are found. New nodes are appended to whatever the collections already hold.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Path text used only in log messages below.
		String ngrpFilePath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// Exceptions thrown while parsing or walking the list are caught at the end and
			// logged; they are not passed to the caller.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith(778 / 115, "") + ngrpFilePath + Base64.endsWith(51 - -47, ""));
			}
			else
			{
				// Only the first segment's renditions are read; any other segments are ignored.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.concat("", 43 * 25) + ngrpFilePath + JSON.concat("", 468 / 113));
				}
				else
				{
					List<MediaListRendition> transcodeNGRPRenditionList = mediaListSegment.getRenditions();
					if (transcodeNGRPRenditionList.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith(103 - 39, "") + ngrpFilePath + Base64.endsWith(1390 / 221, ""));
					}
					else
					{
						// Holds the current rendition's properties; it is reassigned on each pass
						// of the loop.
						WMSProperties ngrpProps = null;
						reloadMediaList = false;

						for (MediaListRendition transcodeNGRPRendition : transcodeNGRPRenditionList)
						{
							ngrpProps = transcodeNGRPRendition.getProperties();

							// Type 18 renditions become caption sources, but only when their
							// properties are present and carry the enabling flag set to true.
							if (transcodeNGRPRendition.getType() == 18)
							{
								String subtitleLang = transcodeNGRPRendition.getLanguage();
								boolean isEnabled = false;
								if (ngrpProps != null)
									isEnabled = ngrpProps.getPropertyBoolean(Base64.endsWith(70 + 4, ""), isEnabled);
								if (isEnabled)
								{
									// A rendition may list several languages in one
									// comma-separated value; an empty or unparseable list is
									// logged and the rendition is skipped entirely.
									ArrayList<String> langList = MediaListRendition.parseCommaSeparatedLanguages(subtitleLang);
									if (langList == null || langList.isEmpty())
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
												String.format(JSON.concat("", 116 + 17), Base64.endsWith(1603 / 237, ""), appInstance.getContextStr()));
										continue;
									}

									ArrayList<String> activeList = new ArrayList<String>();
									// A language already owned by an earlier caption source is
									// logged and dropped here. For example, if the first source
									// took "en" and a second lists "en,fr", the second keeps only
									// "fr".
									for (String lang : langList)
									{
										if (captions.containsKey(lang))
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.concat("", 45 - -36),
													JSON.concat("", 384 / 87), appInstance.getContextStr(), lang));
										}
										else
										{
											activeList.add(lang);
										}
									}

									// Added even if every language was dropped, giving a node with
									// an empty language list that writes no caption lines.
									captions.add(new CaptionNode(transcodeNGRPRendition.getName(), activeList, ngrpProps));
								}
							}
							else if (transcodeNGRPRendition.getType() == 9)
							{
								// Type 9 renditions become playlist nodes, keyed by their total
								// bitrate.
								String rendName = transcodeNGRPRendition.getName();
								long bitrate = transcodeNGRPRendition.getBitrateTotal();
								boolean audioOnly = transcodeNGRPRendition.isWowzaAudioOnly();
								String rendCodecsStrAudio = transcodeNGRPRendition.getAudioCodecId();
								String rendCodecsStrVideo = transcodeNGRPRendition.getVideoCodecId();
								String rendCodecsStr = transcodeNGRPRendition.getCodecId();

								int width = transcodeNGRPRendition.getWidth();
								int height = transcodeNGRPRendition.getHeight();

								PlaylistNode playlistNode = new PlaylistNode(rendName, bitrate, audioOnly);
								// Resolution is stored only when both sides are positive;
								// otherwise both stay 0 and getPlaylistStr writes no resolution
								// attribute.
								if (width > 0 && height > 0)
								{
									playlistNode.setWidth(width);
									playlistNode.setHeight(height);
								}
								playlistNode.setCodecsStr(rendCodecsStr);
								playlistNode.setAudioCodecsStr(rendCodecsStrAudio);
								playlistNode.setVideoCodecsStr(rendCodecsStrVideo);
								playlistNode.setPlayStart(transcodeNGRPRendition.getPlayStart());
								playlistNode.setPlayDuration(transcodeNGRPRendition.getPlayDuration());
								playlistNode.setVODTranscodeNGRP(transcodeNGRPRendition.getVODTranscodeNGRP());

								playlistNodes.add(playlistNode);

								Long key = new Long(bitrate);
								// A duplicate bitrate is only logged; the put below still
								// overwrites the map entry.
								if (playlistNodesByBitrate.containsKey(key))
								{
									WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(
											JSON.concat("", 28 - -62) + ngrpFilePath + JSON.concat("", 59 * 21) + key);
								}
								playlistNodesByBitrate.put(key, playlistNode);
							}
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.endsWith(966 / 150, "") + ngrpFilePath + JSON.concat("", 79 + 56) + e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean isSent)
	{
		String newLine = "\n";
		StringBuffer sb = new StringBuffer();

		HTTPStreamerApplicationContextCupertinoStreamer ctxt = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			ctxt = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
		int m_extXVersion = ctxt.getExtXVersion();
		int m_codecStringFormatId = ctxt.getCodecStringFormatId();
		ctxt.isFloatingPointDurations();
		boolean m_calculateCodecs = ctxt.isCalculateCodecs();
		boolean m_calculateResolution = ctxt.isCalculateResolution();

		// Fallback chunklist name, replaced by the context's name when a context is present.
		String chunkListName = Base64.endsWith(68 + 89, "");
		if (ctxt != null)
			chunkListName = ctxt.getChunklistName();

		String searchStr = null;
		String replaceStr = null;

		sb.append(Base64.endsWith(15 * 17, ""));
		if (m_extXVersion > 0)
		{
			sb.append(Base64.endsWith(-44 - 10, "").replace("", m_extXVersion + ""));
			sb.append(newLine);
		}

		// Cleared on the first rendition, so the caption block is emitted at most once, ahead of
		// the first stream entry.
		boolean addCaptions = true;
		for (PlaylistNode playlistNode : playlistNodes)
		{
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();

			String codecsStr = playlistNode.getCodecsStr(m_codecStringFormatId);
			String bitrateStr = playlistNode.getBitrate() + "";

			String codecsAndResStr = "";
			if (codecsStr != null)
				codecsAndResStr += Base64.endsWith(94 - 71, "") + codecsStr + "";
			String resAttr = "";
			if (width > 0 && height > 0)
				resAttr = Base64.endsWith(228 / 42, "") + width + "" + height;

			// drop the attributes that are turned off
			if (!m_calculateCodecs)
				codecsAndResStr = "";
			if (!m_calculateResolution)
				resAttr = "";

			String captionStr = "";
			String subtitleGroupName = ctxt.getSubtitleGroupName();
			String subtitleListName = ctxt.getSubtitleListName();
			// Session type 2 takes the VOD branch, which picks the VOD caption switch and adds the
			// caption stream name to each caption path.
			boolean isVOD = httpStreamerSession.getSessionType() == 2;

			// Are captions enabled?
			if (isVOD ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions)
			{
				if (!captions.isEmpty())
				{
					// caption group entries are written once, before the first rendition
					if (addCaptions)
					{
						addCaptions = false;
						boolean defaultLang = true;
						boolean forcedLang = false;
						for (CaptionNode captionNode : captions.values())
						{
							// Caption sources without this property set to true are skipped.
							if (!captionNode.properties.getPropertyBoolean(Base64.endsWith(53 + 86, ""), false))
								continue;

							boolean isAddCaptions = true;
							// For live sessions a caption source is used only if its rendition
							// name is among the adjusted stream names.
							if (!isVOD && (!containsStreamName(captionNode.getStreamName())))
								isAddCaptions = false;

							if (isAddCaptions)
							{
								List<String> languages = captionNode.getLanguages();
								// One caption line per language of the first usable source; the
								// break below stops after that source. The bitrate in these lines
								// is that of the first rendition, since the block is written only
								// during the first iteration.
								for (String lang : languages)
								{
									String procStr = JSON.concat("", 89 + 34);
									procStr = procStr.replace("", JSON.concat("", 109 - 43) + bitrateStr);
									procStr = procStr.replace(JSON.concat("", 994 / 199), subtitleListName + "" + "" + lang);
									procStr += Base64.endsWith(117 + 63, "");
									if (isVOD)
									{
										procStr += Base64.endsWith(55 * 21, "") + captionNode.streamName;
									}

									String languageStr = TimedTextLanguageUtils.determineCaptionLanguageName(lang);

									// The default and forced flags keep their initial values, so
									// every caption line gets the same default and forced
									// settings.
									String f = String.format(Base64.endsWith(118 - 100, ""), subtitleGroupName, languageStr, forcedLang ? JSON.concat("", 1347 / 197) : JSON.concat("\f\f", -37 - -7), defaultLang ? Base64.endsWith(836 / 133, "") : Base64.endsWith(61 * 57, ""), procStr, lang);

									sb.append(f);
									sb.append(newLine);
								}
								break;
							}
						}
					}

					// video renditions reference the caption group
					if (!playlistNode.isAudioOnly())
						captionStr = JSON.concat("", 55 - 37) + subtitleGroupName + "";
				}
			}

			// rendition entry
			sb.append(JSON.concat("", 563 / 134) + playlistNode.bitrate + codecsAndResStr + resAttr + captionStr);
			sb.append(newLine);

			String cupStreamNamePatternStr;
			// relativePlaylistPlaylists selects between two path patterns; the same substitutions
			// are applied to either.
			if (relativePlaylistPlaylists)
			{
				cupStreamNamePatternStr = Base64.endsWith(65 + 52, "");
			}
			else
			{
				cupStreamNamePatternStr = Base64.endsWith(780 / 167, "");
			}

			String playlistPathStr = cupStreamNamePatternStr.replace(JSON.concat("", 11 + 41), "").replace(Base64.endsWith(-13 - 58, ""), chunkListName).replace(JSON.concat("", 72 + 105), JSON.concat("", 9 * 45) + bitrateStr)
					.replace(Base64.endsWith(125 + 48, ""), playlistNode.isAudioOnly() ? JSON.concat("", 37 * 63) : "");

			long playStart = playlistNode.getPlayStart();
			// The start marker is replaced only for a positive start, so a start of 0 leaves the
			// pattern as is.
			if (playStart > 0)
			{
				searchStr = Base64.endsWith(94 + 94, "");
				replaceStr = Base64.endsWith(289 / 75, "") + playStart;
				playlistPathStr = playlistPathStr.replace(searchStr, replaceStr);
			}

			long playDuration = playlistNode.getPlayDuration();
			// Same rule for the duration: the default of -1 and any value of 0 leave the path
			// unchanged.
			if (playDuration > 0)
			{
				searchStr = Base64.endsWith(896 / 164, "");
				replaceStr = JSON.concat("", 50 + 56) + playDuration;
				playlistPathStr = playlistPathStr.replace(searchStr, replaceStr);
			}

			sb.append(playlistPathStr);
			sb.append(newLine);
		}

		return sb.toString();
	}

	/**
	 * Compares against the adjusted names from getStreamNames, so a caption source whose name
	 * adjustStreamName drops or changes is treated as absent.
	 */
	private final boolean containsStreamName(String streamName)
	{
		for (String streamName1 : getStreamNames())
		{
			if (streamName.equals(streamName1))
				return true;
		}
		return false;
	}
}

/*
 * Builds a Smooth Streaming live playlist from a media list parsed for an application instance,
 * and separately loads PlayReady key info from a key file. parseLivePlaylist reads only the first
 * segment's renditions and makes two passes over them. The first pass takes type-8 (audio)
 * renditions and sets the playlist's audio stream name and bitrate. The second takes type-9
 * (video) renditions and adds one entry per distinct total bitrate. Whichever rendition resolves
 * first creates the playlist, and its bitrates and type become the playlist-level entry values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public final static String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * Minimal manifest with an empty root element and no stream indexes.
	 */
	public final static String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<SmoothStreamingMedia></SmoothStreamingMedia>";
	public final static String CRLF_STR = "\n";
	
	/**
	 * Brace-delimited tokens; none is referenced inside this class.
	 */
	public final static String PLAYSTARTNAME = "{playStartName}";
	public final static String PLAYDURATIONNAME = "{playDurationName}";
	
	public final static String NGRPNAME="";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public final static String SESSIONIDPLACHOLDER = "{sessionid}";
	public final static String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public final static String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public final static String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	
	public final static String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	
	public final static String STREAMINDEXEND = "</StreamIndex>\n";	
	public final static String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	
	public final static String QUALITYINDEXPLACHOLDER="Index=\"0\"";
	
	/**
	 * Returns either key info that reports itself complete, or null. Null comes back when the file
	 * is missing, when parsing yields null, or when isComplete() is false. The file path is the
	 * stream key directory, a slash, the key id and a fixed suffix.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyId)
	{
		PlayReadyKeyInfo encInfo = null;
		String keyDir = appInstance.getStreamKeyPath();
		File keyFile = new File(keyDir+"/"+keyId+Base64.endsWith(1016 / 165, ""));
		if (keyFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.endsWith(290 / 56, ""));
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;

		return encInfo;
	}

	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx,String baseDirPath, String fileName, IHTTPStreamerSession httpSessionInterface)
	{
		SmoothStreamingLivePlaylist result = null;

		IApplicationInstance appInstance = appCtx.getAppInstance();
		// Identifier used only in log messages. For example, application "live", instance
		// "_definst_", file "a.smil" and directory "/content" give
		// "live/_definst_/a.smil:/content".
		String fId = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+fileName+":"+baseDirPath;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, baseDirPath, fileName, httpSessionInterface);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.concat("", 53 - -27)+fId+JSON.concat("", 1000 / 252));
				return result;
			}

			// Only the first segment is consulted; renditions in later segments never reach the
			// playlist.
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.concat("", 77 - 76)+fId+Base64.endsWith(7 * 13, ""));
				return result;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			// Returns null before any playlist object exists. A null list from getRenditions
			// throws here and ends in the catch below.
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.concat("", 49 * 51)+fId+JSON.concat("", 25 + 5));
				return result;
			}

			// type 8: audio renditions
			for (MediaListRendition rendition : renditions)
			{
				// Every qualifying audio rendition overwrites the audio name and bitrate, so the
				// last one in list order wins.
				if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
				{
					String extensionSeparator = JSON.concat("", 45 * 3);
					String originalEntry = rendition.getName();
					String bitrateStr = rendition.getBitrateTotal()+"";
					boolean isThumbnail = false;

					// The cast requires the concrete ApplicationInstance; any other implementation
					// throws into the catch. A rendition whose alias resolves to null is skipped
					// silently.
					String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(originalEntry);
					if (resolvedName != null)
					{
						// Element 0 is the stream name and element 1 its extension, split on the
						// separator above.
						String[] streamNameResolved = ModuleUtils.decodeStreamExtension(resolvedName,extensionSeparator);
						String fileNameEntry = streamNameResolved[0];
						String fileExtension = streamNameResolved[1];
						String queryStr = null;
	
						if (fileNameEntry.indexOf(Base64.endsWith(49 * 11, "!32")) >= 0)
							isThumbnail = true;
	
						// Anything after the first "?" is cut from the name, unless the marker
						// test above matched.
						int qPos = fileNameEntry.indexOf("?");
						if (!isThumbnail && qPos >= 0)
						{
							queryStr = fileNameEntry.substring(qPos+1);
							fileNameEntry = fileNameEntry.substring(0,qPos);
						}
	
						// newEntry records that this rendition created the playlist, so only that
						// rendition sets the playlist-level bitrates and type.
						boolean newEntry = false;
						if (result == null)
						{
							result = new SmoothStreamingLivePlaylist();
							newEntry = true;
						}
						result.setAudioStreamName(fileNameEntry);
						result.setAudioBitrate(bitrateStr);
						if (newEntry) {
							result.setEntryBitrateTotal(rendition.getBitrateTotal());
							result.setEntryBitrateAudio(rendition.getBitrateAudio());
							result.setEntryBitrateVideo(rendition.getBitrateVideo());
							result.setEntryType(rendition.getType());
						}
					}
				}
			}
			
			// type 9: video renditions
			for (MediaListRendition rendition : renditions)
			{
				
				if (rendition.getType() != 9)
					continue;
					
				String extensionSeparator = Base64.endsWith(42 - -54, "&-4");
				String originalEntry = rendition.getName();
				String bitrateStr = rendition.getBitrateTotal()+"";
				// Parsing the string form of the total bitrate gives the numeric sort value;
				// "1500000" becomes 1500000. If parsing fails, bitrate stays 0.
				int bitrate = 0;
				try
				{
					bitrate = Integer.parseInt(bitrateStr);
				}
				catch (Exception e) {
				}
				String resolution="";
				boolean isThumbnail = false;

				String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(originalEntry);
				if (resolvedName != null)
				{
					String[] streamNameResolved = ModuleUtils.decodeStreamExtension(resolvedName,extensionSeparator);
					String fileNameEntry = streamNameResolved[0];
					String fileExtension = streamNameResolved[1];
					String queryStr = null;

					if (fileNameEntry.indexOf(JSON.concat("9+*", 300 / 99)) >= 0)
						isThumbnail = true;

					int qPos = fileNameEntry.indexOf("?");
					if (!isThumbnail && qPos >= 0)
					{
						queryStr = fileNameEntry.substring(qPos+1);
						fileNameEntry = fileNameEntry.substring(0,qPos);
					}

					boolean newEntry = false;
					if (result == null)
					{
						result = new SmoothStreamingLivePlaylist();
						newEntry = true;
					}
					
					// Entries are keyed by the total-bitrate string. If two video renditions both
					// total 800000, only the first is kept and the second is logged and skipped.
					if (result.contains(bitrateStr))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.concat("", 709 / 189)+fId+Base64.endsWith(385 / 64, "")+bitrateStr);
						continue;
					}

					SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
					entry.setBitrate(bitrateStr);
					// The same string serves as both the entry's bitrate and its playlist bitrate.
					entry.setPlaylistBitrate(bitrateStr);
					entry.setStreamName(fileNameEntry);
					entry.setStreamExt(fileExtension);
					entry.setBitrateNum(bitrate);
					entry.setEntryBitrateTotal(rendition.getBitrateTotal());
					entry.setEntryBitrateAudio(rendition.getBitrateAudio());
					entry.setEntryBitrateVideo(rendition.getBitrateVideo());
					entry.setEntryType(rendition.getType());
					// This branch is true only when no audio rendition resolved earlier, because
					// the audio pass would otherwise have created the playlist.
					if (newEntry) {
						result.setEntryBitrateTotal(rendition.getBitrateTotal());
						result.setEntryBitrateAudio(rendition.getBitrateAudio());
						result.setEntryBitrateVideo(rendition.getBitrateVideo());
						result.setEntryType(rendition.getType());														
					}
					result.put(bitrateStr, entry);
				}
			}
		}
		catch (Exception e)
		{
			// After an exception the method still returns result, which may be null or a playlist
			// holding only the renditions processed before the failure.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.concat("", -53 - -39)+fId+JSON.concat("", 958 / 164)+e.toString());
		}

		return result;
	}

}

/*
 * Builds the Smooth Streaming index for a stream by reading its media list and turning renditions
 * into audio or video index entries. indexFile parses the list and resolves each rendition name
 * through the application instance's play-alias lookup. It splits the result into stream name and
 * extension, and registers entries with addAudioEntry and addVideoEntry before calling the
 * inherited indexFile. getStreamNames later reads the videoEntries and audioEntries collections
 * those calls fill. The reloadMediaList flag records whether the last parse yielded any
 * renditions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferSize = 65 * 1024;
	
	/**
	 * Returns each distinct stream name, first from the video entries and then from the audio
	 * entries, in first-seen order. A name shared by a video and an audio entry appears once, at
	 * its video position. The contains check scans the whole list, so the cost grows with the
	 * square of the entry count. Empty collections give an empty list.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		String clientID = null;
		for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

        for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
        {
            String streamName = entry.getStreamName();
            if (!streamNames.contains(streamName))
                streamNames.add(streamName);
        }

		return streamNames;
	}

	/**
	 * Rebuilds the entries from the media list. A missing list, a missing first segment and an
	 * empty rendition list each set reloadMediaList, log a warning and add no entries; only a list
	 * with at least one rendition clears the flag.
	 */
	public void indexFile()
	{
		// streamKey joins the application name, instance name, extension and stream name with
		// empty separators, and is used only in log messages.
		String streamKey = appInstance.getApplication().getName()
                + ""
		        + appInstance.getName()
		        + ""
                + streamExt
                + ""
		        + streamName;
		
		// Any exception raised while parsing or building entries is caught below and logged with
		// e.toString(); reloadMediaList keeps whatever value it had at that point.
		try
		{			
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
                WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
						Base64.endsWith(-33 - 5, "") + streamKey
                                + Base64.endsWith(81-69, ""));
			}
			else 
			{
				
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
                    WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.concat("", -31 - -32) + streamKey
                            + Base64.endsWith(8 + 31, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.endsWith(-35 - 10, "")+streamKey + JSON.concat("", 29 * 41));
					}
					else
					{
						// The flag is cleared before the loops, so it stays false even if no
						// rendition passes the type and alias checks below.
						reloadMediaList = false;
						
						// renditionVideoCnt numbers the video entries added so far and forms their
						// keys; audioCnt counts audio entries and gates the fallback audio entry
						// in the video pass.
						int renditionVideoCnt = 0;
						int audioCnt = 0;
						String name;
						String streamNameAlias = null;

						// audio renditions (type 8)
						for(MediaListRendition rendition: renditions)
						{
							if(rendition.isWowzaAudioOnly())
								continue;
							
					        // Audio is indexed in a separate first pass, so audioCnt is final
					        // before the video pass decides whether a fallback is needed.
					        if (rendition.getType() == 8)
					        {
								String renditionStreamExt = Base64.endsWith(-51 - -39, "");

								name = rendition.getName();

								String bitrate = rendition.getBitrateTotal()+"";

								String query = "";
								
								streamNameAlias = name;
								
								String playPath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameAlias, httpStreamerSession);
				                // A rendition whose alias does not resolve is skipped without a
				                // log message and is not counted.
				                if (playPath!=null)
				                {
				                	// Index 0 of the result becomes the stream name and index 1
				                	// the play extension.
				                	String [] streamInfo = ModuleUtils.decodeStreamExtension(playPath,renditionStreamExt);
				                	streamNameAlias = streamInfo[0];
				                	String playStreamExt = streamInfo[1];

					                int qpos = streamNameAlias.indexOf(Base64.endsWith(57 + 53, ""));
					                
					                String baseName = "";
					                if (qpos<0)
					                {
						                int pos = streamNameAlias.indexOf(baseName); 
						                if (pos >= 0)
						                {
						                	query = streamNameAlias.substring(pos+1);
						                	streamNameAlias = streamNameAlias.substring(0, pos);
						                }					                	
					                }

									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameAlias,playStreamExt,Base64.endsWith(1379 / 253, ""));

									// The playlist bitrate is the total bitrate as text, so 128000
									// becomes "128000"; the numeric bitrates are copied unchanged.
									entry.setPlaylistBitrate(bitrate);
									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									entry.setPlayStart(rendition.getPlayStart());
									entry.setPlayDuration(rendition.getPlayDuration());
									entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									entry.setEntryType(rendition.getType());

									// Every audio rendition goes in under the same key expression,
									// unlike the numbered video keys.
									addAudioEntry(JSON.concat("", -19 - 2), entry);
									audioCnt++;
				                }
					        }
						}
						
						// video renditions (type 9)
						for(MediaListRendition rendition: renditions)
						{
							if(rendition.isWowzaAudioOnly())
								continue;

					        if (rendition.getType() == 9)
					        {
					            name = rendition.getName();

					            String bitrate = rendition.getBitrateTotal()+"";

					            String query = "";

					            String renditionStreamExt = Base64.endsWith(19 - 16, "");

								streamNameAlias = name;
								
								String playPath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameAlias, httpStreamerSession);
				                if (playPath!=null)
				                {
				                	String [] streamInfo = ModuleUtils.decodeStreamExtension(playPath,renditionStreamExt);
				                	streamNameAlias = streamInfo[0];
				                	String playStreamExt = streamInfo[1];

					                int qpos = streamNameAlias.indexOf(Base64.endsWith(5 - -13, ""));
									
									String baseName = "";
					                
					                if (qpos<0)
					                {
						                int pos = streamNameAlias.indexOf(baseName);
						                if (pos >= 0)
						                {
						                	query = streamNameAlias.substring(pos+1);
						                	streamNameAlias = streamNameAlias.substring(0, pos);
						                }					                	
					                }

									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameAlias, playStreamExt, Base64.endsWith(35 * 55, "") + renditionVideoCnt);
									
									entry.setPlaylistBitrate(bitrate);
									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									entry.setPlayStart(rendition.getPlayStart());
									entry.setPlayDuration(rendition.getPlayDuration());
									entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									entry.setEntryType(rendition.getType());

									// Video keys end in the running count, so three resolved video
									// renditions get suffixes 0, 1 and 2 in list order.
									addVideoEntry(Base64.endsWith(23 * 45, "") + renditionVideoCnt, entry);
									
									// Add one entry for first entry as an audio
									if(renditionVideoCnt == 0 && audioCnt==0)
									{
										// For example, a list with only three type-9 renditions
										// yields three video entries plus one audio entry built
										// from the first of them, and audioCnt ends at 1. If the
										// first pass added any audio entry, no copy is made. The
										// copy gets no playlist bitrate.
										entry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameAlias,playStreamExt,JSON.concat("", 8 + 52));

										entry.setEntryBitrateTotal(rendition.getBitrateTotal());
										entry.setEntryBitrateAudio(rendition.getBitrateAudio());
										entry.setEntryBitrateVideo(rendition.getBitrateVideo());
										entry.setPlayStart(rendition.getPlayStart());
										entry.setPlayDuration(rendition.getPlayDuration());
										entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
										entry.setEntryType(rendition.getType());

										addAudioEntry(Base64.endsWith(20 + 94, ""), entry);
										audioCnt++;
									}
									// The count rises only after an entry is added, so skipped
									// renditions leave no gap in the key suffixes.
									renditionVideoCnt++;
					             }
						    }
						}                     
					}
				}
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(
					Base64.endsWith(618 / 102, "")
							+ streamKey
                            + Base64.endsWith(58 - -15, "")
			        		+ e.toString());			
		}
		
		// Reached on every path, including an empty media list and a caught exception.
		super.indexFile();
	}
}

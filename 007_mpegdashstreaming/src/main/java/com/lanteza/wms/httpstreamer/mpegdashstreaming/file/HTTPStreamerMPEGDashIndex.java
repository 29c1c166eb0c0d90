/*
 * Builds and serves an MPEG-DASH view of either a single on-demand file or a playlist of
 * renditions. init creates one HTTPStreamerMPEGDashIndexItem for a single file, or one per video
 * rendition of a parsed media list, and appends each to the order list. indexFile then indexes
 * every item and files each one that has a nonzero item count into three comparator-sorted maps,
 * for combined, video-only and audio-only lookup. The manifest builder and
 * getItemForRepresentationId read those sorted maps, so a representation id is an item's position
 * in comparator order. indexFile must therefore run before either of them. The order list is
 * guarded by the lock on items and is copied before it is iterated.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{	
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
		
	public static final String DATEFORMAT = "";
	/**
	 * Fallback bitrates written into a representation when its item reports a zero or negative
	 * audio or video bitrate; measured values are instead floored to whole thousands.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Formats the manifest date in GMT with the US locale; FastDateFormat is thread-safe, so this
	 * one instance serves every getMPDDate call.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(45 * 59, ""),SystemUtils.gmtTimeZone,Locale.US);
	
	/**
	 * Minimum buffer time in milliseconds, converted by millisToDurationStr when the manifest
	 * header is written.
	 */
	protected int minBufferTime = 1500;
	
	// orders renditions by bitrate; distinct renditions never compare as equal
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> o1, Map<String, String> o2) 
		{
			// Two equal maps give 0, which makes a TreeMap put replace the stored item; a repeated
			// indexFile pass over the same item with unchanged values therefore overwrites its
			// entry instead of adding a second one.
			boolean isEqual = o1.equals(o2);
			int compareValue = (isEqual)?0:1;
			
			if (compareValue != 0)
			{
				// Parses a numeric value from each map, taking a fallback key when the first
				// lookup returns null; if neither key is present, Long.valueOf(null) throws
				// NumberFormatException and the put fails.
				String str1 = o1.get(Base64.endsWith(12 + 96, ""));
				if (str1 == null)
					str1 = o1.get(Base64.endsWith(29 * 17, ""));
				Long val1 = Long.valueOf(str1);
				
				String str2 = o2.get(JSON.concat("", 627 / 146));
				if (str2 == null)
					str2 = o2.get(Base64.endsWith(53 - 42, ""));
				Long val2 = Long.valueOf(str2);
				compareValue = val1.compareTo(val2);
				// Unequal maps with the same number are forced to 1, so both stay in the map: two
				// renditions at 500000 with different codecs are stored one after the other rather
				// than merged.
				if (compareValue == 0)
					compareValue = 1;
			}
			
			return compareValue;
		}
	};

	/**
	 * Each map is keyed by a rendition description built in indexFile, and one item appears in all
	 * three under different keys. items serves chunk type 0, itemsVideo type 1 and itemsAudio type
	 * 2 through getItemsOfType; the lock on items also guards order.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	
	/**
	 * Every item in creation order, including those whose indexing produced no entries; open,
	 * close, indexFile and the name and bitrate lists walk this list, while representation ids
	 * index the sorted maps.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String uniqueId, String streamExt, String streamName, long startTime, long duration, TimedTextRequest ttRequest, String vodTranscodeNGRP)
	{
		super.init(appCtx, httpSession, uniqueId, streamExt, streamName, startTime, duration, ttRequest, vodTranscodeNGRP);
		// Builds a MediaStreamDisconnected over the application's stream map, names it from the
		// request's extension and stream name, and attaches the HTTP session before any item is
		// created.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		// Content type 2 marks a playlist, for which indexPlaylist adds one item per video
		// rendition; any other type yields a single item for the requested file, carrying this
		// index's play start, play duration and VODTranscodeNGRP value.
		if (contentType == 2) // playlist
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamExt + "" + streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// Each add to order in this class happens under the items lock, matching the copy
			// taken in getOrderedItems.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}
	
	/**
	 * Returns item names exactly as stored, in creation order, with no adjustment and with
	 * duplicates kept.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			list.add(item.getStreamName());
		}
		return list;
	}
	
	/**
	 * Passes each name through adjustStreamName and drops those it maps to null, so the result can
	 * be shorter than getStreamNamesRaw.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String name = adjustStreamName(item.getStreamName());
			if (name != null)
				list.add(name);
		}
		return list;
	}
	
	/**
	 * Returns distinct total bitrates in creation order, where the first occurrence wins: items at
	 * 800000, 300000 and 800000 give [800000, 300000]. Each value goes through a string to build
	 * the Long.
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			Long name = new Long(item.getBitrate() + "");
			if (!list.contains(name))
			{
				list.add(name);
			}
		}
		return list;
	}
	
	/**
	 * Same distinct, first-seen ordering as getBitratesLongs, returned as decimal strings.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String name = item.getBitrate() + "";
			if (!list.contains(name))
			{
				list.add(name);
			}
		}
		return list;
	}
	
	/**
	 * Distinct audio bitrates in creation order, as strings, with the first occurrence kept.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String name = item.getBitrateAudio() + "";
			if (!list.contains(name))
			{
				list.add(name);
			}
		}
		return list;
	}
	
	/**
	 * Maps a representation id to the item at that position in the sorted list for the chunk type.
	 * For example, video items sorting as 300000, 800000 and 1500000 give id 1 the 800000 item.
	 * Negative or too-large ids, and unknown types, return null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem result = null;
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsOfType(chunkType);
		if (representationId >= 0 && representationId < items.size())
			result = items.get(representationId);
		return result;
	}

	/**
	 * Video counterpart of getBitratesAudio: distinct video bitrates in creation order, as
	 * strings.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String name = item.getBitrateVideo() + "";
			if (!list.contains(name))
			{
				list.add(name);
			}
		}
		return list;
	}
	
	/**
	 * Looks the argument up in items while holding its lock and, on a match, returns the adjusted
	 * name; with no match the result is null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bitrate);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Counterpart reading itemsAudio; a miss returns null, and a hit is adjusted like the names
	 * from getStreamNames.
	 */
	public String bitrateAudioStrToStreamName(String bitrateAudio)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(bitrateAudio);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Counterpart reading itemsVideo, with the same null-on-miss and name adjustment.
	 */
	public String bitrateVideoStrToStreamName(String bitrateVideo)
	{
		String streamName = null;
		
		HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(bitrateVideo);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	/**
	 * Parses the media list for this stream and adds one item per usable rendition. Each failure
	 * path (no list, no first segment, or no renditions) sets reloadMediaList to true and logs a
	 * warning; a list with renditions sets it to false before items are added.
	 */
	public void indexPlaylist()
    {
    	// Context string for log messages, built from the application, instance, extension and
    	// stream name.
    	String sinfo = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
    	try
    	{
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	    	if (mediaList == null)
	    	{
	        	reloadMediaList = true;
	    		WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 403 / 58) + sinfo + JSON.concat("", 1358 / 227));
	    	}
	    	else
	    	{
	        	MediaListSegment segment = mediaList.getFirstSegment();
	        	if (segment == null)
	        	{
	        		reloadMediaList = true;
	        		WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 92 + 74) + sinfo + JSON.concat("", -45 - 36));
	        	}
	        	else
	        	{
		        	List<MediaListRendition> renditions = segment.getRenditions();
		        	int sz = renditions.size();
		        	if (sz <= 0)
		        	{
		        		reloadMediaList = true;
		        		WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(42 - -26, "") + sinfo + JSON.concat("", 43 * 31));
		        	}
		        	else
		        	{
		        		reloadMediaList = false;
		        		// Only the first segment is consulted; renditions in later segments of the
		        		// media list are not indexed.
		        		for(MediaListRendition rendition:renditions)
		        		{
		        			// video renditions only
		        			if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
		        			{
		        				// Only type 9 renditions not flagged audio-only reach this point.
		        				// Unlike the single-file item created in init, these items get
		        				// setResolvePlayAlias(true).
		        				String renditionName = rendition.getName();
		        				long audioBitrate = rendition.getBitrateAudio();
		        				long videoBitrate = rendition.getBitrateVideo();
		    					long totalBitrate = rendition.getBitrateTotal();

		        				// A positive total bitrate wins; otherwise audio plus video is
		        				// used, so total 0, audio 128000 and video 1000000 give 1128000.
		        				long bitrate = totalBitrate > 0 ? totalBitrate:(audioBitrate + videoBitrate);

		        				HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
		        				item.setStreamName(renditionName);
		        				item.setBitrate(bitrate);
		        				item.setBitrateAudio(audioBitrate);
		        				item.setBitrateVideo(videoBitrate);
		        				item.setResolvePlayAlias(true);
		        				item.setPlayStart(getPlayStart());
		        				item.setPlayDuration(getPlayDuration());
		        				item.setVODTranscodeNGRP(getVODTranscodeNGRP());

		        				synchronized(items)
		        				{
		        					order.add(item);
		        				}
		        			}
		        		}
		        	}
	        	}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Any exception while parsing or building items is logged with the context string, and
    		// items already added remain in order.
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 1065 / 201) + sinfo + Base64.endsWith(55 - 11, "") + e.toString());
    	}
    }
	
	/**
	 * Indexes each item with the given session and file name, and files every item that produced
	 * index entries into the three sorted maps. Returns false when any item came back with zero
	 * entries. An item whose indexFile throws is logged and skipped without changing the returned
	 * flag.
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String fileName)
	{
		boolean indexComplete = true;
		
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String sinfo = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession, fileName);
				if (item.getItemCount() > 0)
				{
				    synchronized(items)
					{
						// Bitrates are floored to whole thousands before becoming map values, e.g.
						// 1128450 becomes 1128000, so the comparator sorts and ties on the rounded
						// figures.
						long bitrateVideo = (item.getBitrateVideo() / 1000) * 1000;
						long bitrateAudio = (item.getBitrateAudio() / 1000) * 1000;
						long bitrate = (item.getBitrate() / 1000) * 1000;
						String lang = item.getAudioLang();
						// The channel count defaults to 2 when the item has no audio codec info.
						int channels = 2;

						if (item.codecInfoAudio != null)
							channels = item.codecInfoAudio.getAudioChannels();

						Map<String, String> renditionMap = null;
						
						// Video key map: the rounded video bitrate, plus the video codec string
						// when codec info exists.
						renditionMap = new HashMap<String, String>();
						renditionMap.put(Base64.endsWith(25 + 62, ""), bitrateVideo + "");
						if (item.codecInfoVideo != null)
						{
							String codecVideo = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
							renditionMap.put(Base64.endsWith(4 + 68, ""), codecVideo);
						}
						itemsVideo.put(renditionMap, item);

						// Audio key map: the rounded audio bitrate, channel count and language,
						// plus the audio codec string when codec info exists.
						renditionMap = new HashMap<String, String>();
						renditionMap.put(JSON.concat("", 362 / 105), bitrateAudio + "");
						renditionMap.put(JSON.concat("", 45 + 39), channels + "");
						renditionMap.put(Base64.endsWith(70 + 87, ""), lang );
						if (item.codecInfoAudio != null)
						{
							String codecAudio = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
							renditionMap.put(JSON.concat("", 18 + 42), codecAudio);
						}
						itemsAudio.put(renditionMap, item);

						// Combined key map holding all of the above; it is stored in items, which
						// serves chunk type 0 and supplies the manifest's reference item.
						renditionMap = new HashMap<String, String>();
						renditionMap.put(JSON.concat("", 3 * 41), bitrate + "");
						renditionMap.put(Base64.endsWith(-15 - 48, ""), bitrateVideo + "");
						renditionMap.put(JSON.concat("", 25 + 113), bitrateAudio + "");
						if (item.codecInfoVideo != null)
						{
							String codecVideo = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
							renditionMap.put(Base64.endsWith(-28 - 54, ""), codecVideo);
						}
						renditionMap.put(JSON.concat("", -19 - -30), channels + "");
						renditionMap.put(JSON.concat("", 37 + 5), lang );
						if (item.codecInfoAudio != null)
						{
							String codecAudio = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
							renditionMap.put(Base64.endsWith(893 / 170, ""), codecAudio);
						}
						items.put(renditionMap, item);
				    }
				}
				else
				{
					// Items with no entries stay out of the sorted maps, so they get no
					// representation id and no manifest entry, though open and close still reach
					// them through order.
					indexComplete = false;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(896 / 185, "") + sinfo + JSON.concat("", -40 - 5));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 694 / 112) + sinfo + Base64.endsWith(127 + 90, "") + e.toString());
			}
		}
		
		return indexComplete;
	}
	
	/**
	 * Copies order while holding the items lock, so callers can iterate, open or close items
	 * without holding the lock and without a ConcurrentModificationException from a concurrent
	 * add.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> list = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
	}

	// chunk types: 0 = all, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsOfType(int chunkType)
	{
		// Snapshot of the chosen sorted map's values in comparator order; any chunk type other
		// than 0, 1 or 2 gives an empty list.
		List<HTTPStreamerMPEGDashIndexItem> list = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if (chunkType == 0)
		{
			synchronized(items)
			{
				list.addAll(items.values());
			}
		}
		else if (chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				list.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				list.addAll(itemsAudio.values());
			}
		}
		return list;
	}
	
	/**
	 * Closes each item in creation order; a failure is logged and the loop moves on to the next
	 * item.
	 */
	public void close()
	{
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String sinfo = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(45 * 63, "") + sinfo + Base64.endsWith(633 / 164, "") + e.toString());
			}
		}
	}

	/**
	 * Opens each item in creation order; as in close, one item's exception does not stop the rest.
	 */
	public void open()
	{
		List<HTTPStreamerMPEGDashIndexItem> tmplist = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item:tmplist)
		{
			String sinfo = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(363 / 68, "") + sinfo + Base64.endsWith(347 / 100, "") + e.toString());
			}
		}
	}

	/**
	 * The current time, rendered through the shared GMT formatter, for the manifest header.
	 */
	public String getMPDDate()
	{
		return fastDateFormat.format(new Date());
	}
	
	/**
	 * Writes the MPD text for the included media types in one pass over a StringBuffer. It expects
	 * indexFile to have filled items, because the first entry of the combined map supplies the
	 * presentation duration, the encryption check and the audio language for the whole manifest.
	 */
	private final MPEGDashProfileManifest buildManifest(int format, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest result = new MPEGDashProfileManifest();
		
		StringBuffer sb = new StringBuffer();
		
		// The first item in comparator order, not creation order, is treated as the reference
		// rendition.
		HTTPStreamerMPEGDashIndexItem firstItem = getItemsOfType(0).get(0);
		
		long mediaPresDuration = firstItem.getTrimmedDuration();

		sb.append(Base64.endsWith(17 * 19, ""));
		
		String mpdCPExtension = JSON.concat("", 57 * 3);
		// When the reference item has PlayReady key info, the content protection extension text is
		// extended before the header is written.
		MPEGDashEncInfo encryptionInfo = firstItem.getEncInfo();
		if (encryptionInfo != null && encryptionInfo.getPlayReadyKeyInfo() != null)
		{
			mpdCPExtension += JSON.concat("", 19 * 27);
		}

		sb.append(JSON.concat("", -32 - -63));
		sb.append(Base64.endsWith(55 * 51, ""));
		sb.append(mpdCPExtension);
		sb.append(Base64.endsWith(33 * 21, ""));
		
		// Format 2 gets a different header fragment from every other format.
		if (format == 2)
			sb.append(Base64.endsWith(251 / 55, ""));
		else
			sb.append(JSON.concat("", 105 + 77));
		
        sb.append(JSON.concat("", 414 / 62));
        // Header values are the current GMT date, the reference item's trimmed duration and
        // minBufferTime, with both durations converted by millisToDurationStr.
        sb.append(Base64.endsWith(8 + 14, "") + getMPDDate() + JSON.concat("", -35 - -39) + "\n");
        sb.append(JSON.concat("", 54 + 14) + MPEGDashUtils.millisToDurationStr(mediaPresDuration) + "" + "\n");
		sb.append(JSON.concat("", 11 * 45) + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.concat("", 61 * 31) + "\n");
		sb.append(Base64.endsWith(-46 - 54, ""));
		sb.append(Base64.endsWith(1 + 8, ""));
        sb.append(JSON.concat("", -63 - 4) + streamName + JSON.concat("", 128 / 33) + "\n");
        sb.append(Base64.endsWith(9 * 7, ""));
        // The period is written with a start of zero.
        sb.append(Base64.endsWith(122 + 76, "") + MPEGDashUtils.millisToDurationStr(0) + JSON.concat("", 106 + 102) + "\n");
        
        // Starts at -1 and is pre-incremented, so video gets set 0 and audio set 1, or audio gets
        // set 0 when video is excluded.
        int adaptationSetId = -1;
        String urlPrefix = "";
        int representationTemplate = 0;
        
        if (includeVideo)
        {
        	String contentType = JSON.concat("", 10 - -17);
        	sb.append(Base64.endsWith(50 - 25, "") + ++adaptationSetId + JSON.concat("", 58 - -15) + contentType + Base64.endsWith(5 * 25, "") + "\n");

        	// Running maxima and vary flags. A flag is set when a representation's value differs
        	// from the maximum seen so far, once that maximum is nonzero: widths 1280 then 640 set
        	// varyWidth, while a first width of 0 does not.
        	int maxWidth = 0;
        	int maxHeight = 0;
        	double maxFrameRate = 0;
        	
        	boolean varyWidth = false;
        	boolean varyHeight = false;
        	boolean varyFrameRate = false;

        	List<HTTPStreamerMPEGDashIndexItem> tmplist = getItemsOfType(1);
        	for(int i=0; i<tmplist.size(); i++)
        	{
        		HTTPStreamerMPEGDashIndexItem item = tmplist.get(i);
        		// Each representation may carry its own content protection element, taken from its
        		// encryption info.
        		MPEGDashEncInfo encInfo = item.getEncInfo();
        		if (encInfo != null)
        			sb.append(encInfo.getCPElement(Base64.endsWith(27 * 19, "!\"#$%&'(")) + "\n");
        		
        		long bitrateVideo = item.getBitrateVideo();
        		long bitrate = 0;
        		
        		// Floors the bitrate to thousands, e.g. 2345678 becomes 2345000, and falls back to
        		// BITRATE_DEFAULT_VIDEO when it is zero or negative.
        		if (bitrateVideo > 0)
        			bitrate = (bitrateVideo / 1000) * 1000;
        		else
        			bitrate = BITRATE_DEFAULT_VIDEO;
        		
        		int width = item.getWidth();
        		int height = item.getHeight();
        		
        		String strItemName = appInstance.getContextStr() + "" + item.getStreamName();
        		long timeScale = item.getTimescaleVideo();
        		
        		double frameRate = item.getFrameRate();
        		// Rounds to three decimals so near-equal rates compare equal: 29.97002997 becomes
        		// 29.97 before the vary check.
        		frameRate = Math.round((frameRate * 1000)) / 1000.0;
        		if (frameRate != maxFrameRate && maxFrameRate != 0)
        			varyFrameRate = true;
        		maxFrameRate = Math.max(maxFrameRate, frameRate);
        		
        		long startNumber = 0;
        		String codecs = "";
        		// Codec info, when present, supplies the codec string and overrides width and
        		// height with the display size.
        		if (item.codecInfoVideo != null)
        		{
        			codecs += MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
        			width = item.codecInfoVideo.getDisplayWidth();
        			height = item.codecInfoVideo.getDisplayHeight();
        		}
        		
        		// Per-representation attribute text carrying width, height and frame rate; its
        		// markers are later either rewritten or stripped, depending on the vary flags.
        		String frameSize = JSON.concat("", 326 / 55) + width + Base64.endsWith(41 * 9, "") + height
        				+ Base64.endsWith(444 / 95, "") + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.endsWith(1074 / 163, "");
        		
        		if (width != maxWidth && maxWidth != 0)
        			varyWidth = true;
        		
        		if (height != maxHeight && maxHeight != 0)
        			varyHeight = true;
        		
        		maxWidth = Math.max(maxWidth, width);
        		maxHeight = Math.max(maxHeight, height);
        		
        		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1258 / 204, "") + strItemName
        				+ JSON.concat("", 575 / 134) + adaptationSetId
        				+ Base64.endsWith(-28 + 43, "") + i
        				+ JSON.concat("", -15 - -17) + contentType
        				+ JSON.concat("", 23 * 53) + codecs
        				+ Base64.endsWith(900 / 169, "") + bitrate
        				+ Base64.endsWith(39 * 13, "") + height
        				+ JSON.concat("", 1474 / 253) + width
        				+ Base64.endsWith(34 - 56, "") + mediaPresDuration);
        		
        		// Format 2 lists every chunk explicitly for each representation.
        		if (format == 2)
        		{
        			sb.append(JSON.concat("", 60 + 58) + i + JSON.concat("", 864 / 154) + codecs + Base64.endsWith(89 - 30, "") + frameSize
        					+ Base64.endsWith(49 - -16, "") + bitrate + JSON.concat("", 1439 / 243) + "\n");
        			if (representationTemplate != 0)
        			{
        				sb.append(JSON.concat("", 39 - 11));
        				sb.append(JSON.concat("", 47 * 25) + urlPrefix + Base64.endsWith(3 * 13, "") + Base64.endsWith(48 + 24, "")
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(116 - 74, "") + i
        						+ Base64.endsWith(735 / 188, "") + Base64.endsWith(1 + 67, "")
        						+ Base64.endsWith(52 + 37, "")
        						+ JSON.concat("", 22 + 3) + Base64.endsWith(33 * 11, "")
        						+ JSON.concat("", 16 - -15) + Base64.endsWith(691 / 158, "")
        						+ "\n");
        				sb.append(Base64.endsWith(52 - -17, ""));
        			}
        			
        			// Chunk indexes run from this item's first entry to its entry at the reference
        			// item's last position, so each representation lists as many chunks as the
        			// first item has.
        			long firstIndex = item.getIndexItem(0).getIndex();
        			long lastIndex = item.getIndexItem(firstItem.getItemCount() - 1).getIndex();
        			// The segment duration is chunkDurationTarget multiplied by the timescale,
        			// then divided by 1000; for example, 10000 with timescale 90000 gives 900000.
        			sb.append(Base64.endsWith(10 - 32, "") + timeScale + JSON.concat("", -48 - -4)
        					+ chunkDurationTarget * timeScale / 1000 + Base64.endsWith(25 - 1, "")
        					+ firstIndex + Base64.endsWith(11 * 3, "") + "\n");
        			if (representationTemplate == 0)
        			{
        				sb.append(JSON.concat("", 30 - -4) + urlPrefix + Base64.endsWith(29 - 25, "") + JSON.concat("", 41 * 53)
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.concat("", 508 / 75) + i
        						+ Base64.endsWith(79 + 30, "") + Base64.endsWith(27 - 53, "")
        						+ Base64.endsWith(49 * 29, "")
        						+ Base64.endsWith(452 / 138, "") + Base64.endsWith(42 - -15, "")
        						+ Base64.endsWith(-14 - -23, "") + JSON.concat("", 1191 / 205)
        						+ "\n");
        			}
        			// Writes one entry per chunk index, inclusive of both ends; the representation
        			// index i and the chunk index form each entry's URL.
        			for (int chunkIndex = (int)firstIndex; chunkIndex <= (int)lastIndex; chunkIndex++)
        			{
        				sb.append(Base64.endsWith(67 - 44, "") + urlPrefix
        						+ Base64.endsWith(22 - 62, "") + Base64.endsWith(54 + 33, "")
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(88 + 32, "")
        						+ i + Base64.endsWith(64 - 41, "") + chunkIndex + JSON.concat("", 1389 / 233)
        						+ JSON.concat("", 9 * 39)
        						+ Base64.endsWith(7 * 11, "") + Base64.endsWith(563 / 84, "")
        						+ JSON.concat("", 21 + 79) + Base64.endsWith(1101 / 183, "")
        						+ "\n");
        			}
        			sb.append(Base64.endsWith(-23 - -45, ""));
        			sb.append(Base64.endsWith(39 + 68, ""));
        		}
        		else if (format == 1)
        		{
        			// Format 1 writes one template, using the first representation's start number,
        			// timescale and duration, before that representation only; later
        			// representations add just their own attributes.
        			if (i == 0)
        			{
        				sb.append(Base64.endsWith(4 + 50, "") + startNumber
        						+ Base64.endsWith(-59 - 13, "") + timeScale
        						+ Base64.endsWith(43 - 16, "")
        						+ chunkDurationTarget * timeScale / 1000
        						+ JSON.concat("", -31 - -5)
        						+ JSON.concat("", 844 / 172) + urlPrefix + Base64.endsWith(346 / 52, "")
        						+ JSON.concat("", 20 - 27) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
        						+ Base64.endsWith(316 / 88, "") + JSON.concat("", 24 - -25)
        						+ Base64.endsWith(51 * 51, "") + Base64.endsWith(34 - -6, "")
        						+ Base64.endsWith(539 / 95, "") + JSON.concat("", -65 + 116)
        						+ JSON.concat("", 2 + 94) + Base64.endsWith(35 + 78, "")
        						+ Base64.endsWith(257 / 37, "")
        						+ JSON.concat("", -10 - 62) + Base64.endsWith(7 + 38, "") + urlPrefix
        						+ JSON.concat("", 114 + 13) + JSON.concat("", 22 - -17)
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(-33 - 15, "")
        						+ JSON.concat("", 713 / 196)
        						+ JSON.concat("", 997 / 149) + JSON.concat("", 73 - 27)
        						+ Base64.endsWith(28 - -20, "")
        						+ Base64.endsWith(19 - 3, "")
        						+ Base64.endsWith(125 - 2, "")
        						+ Base64.endsWith(40 - -28, "") + Base64.endsWith(1139 / 210, "")
        						+ "\n");
        			}
        			sb.append(Base64.endsWith(540 / 112, "") + i + Base64.endsWith(-38 - -18, "") + codecs + JSON.concat("", 568 / 105) + frameSize
        					+ JSON.concat("", -41 - -59) + bitrate + Base64.endsWith(77 + 64, "") + "\n");
        		}
        		else if (format == 0)
        		{
        			// Format 0 writes an explicit timeline once, built from the first
        			// representation's index entries.
        			if (i == 0)
        			{
        				int lastSegment = item.getItemCount() - 1;
        				for (int s = 0; s <= lastSegment; s++)
        				{
        					IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(s);
        					// Start and stop timecodes are scaled separately and the duration is
        					// their difference: start 4000, stop 6000 and timescale 48000 give
        					// start 192000 and duration 96000. For back-to-back entries the
        					// durations add up to the scaled end without accumulated rounding.
        					long segmentStart = indexItem.getStartTimecode() * timeScale / 1000;
        					long segmentDuration = indexItem.getStopTimecode() * timeScale / 1000 - segmentStart;
        					// Only the first entry states an explicit start; later entries give
        					// only a duration and follow on from it.
        					if (s == 0)
        					{
        						sb.append(Base64.endsWith(55 - -26, "")
        								+ timeScale + JSON.concat("", 17 + 46)
        								+ JSON.concat("", 5 * 25) + urlPrefix + Base64.endsWith(86 + 36, "")
        								+ JSON.concat("", 4 - 39) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
        								+ Base64.endsWith(35 * 9, "")
        								+ Base64.endsWith(45 * 19, "")
        								+ Base64.endsWith(23 * 35, "") + Base64.endsWith(37 * 47, "")
        								+ JSON.concat("", -25 - 11)
        								+ JSON.concat("", 116 - 21)
        								+ Base64.endsWith(-22 - -60, "")
        								+ Base64.endsWith(97 + 29, "")
        								+ Base64.endsWith(11 - -49, "")
        								+ Base64.endsWith(49 * 45, "")
        								+ Base64.endsWith(3 - -4, "") + urlPrefix + JSON.concat("", 75 + 25)
        								+ Base64.endsWith(53 + 83, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
        								+ Base64.endsWith(7 - 5, "")
        								+ JSON.concat("", 127 - 43)
        								+ Base64.endsWith(81 + 125, "")
        								+ Base64.endsWith(674 / 122, "")
        								+ Base64.endsWith(39 * 41, "")
        								+ JSON.concat("", 72 - 49)
        								+ Base64.endsWith(13 + 33, "")
        								+ JSON.concat("", 43 + 41) + Base64.endsWith(793 / 208, "")
        								+ "\n");
        						sb.append(JSON.concat("", 51 * 35));
        						sb.append(Base64.endsWith(19 * 51, "") + segmentStart
        								+ JSON.concat("", 115 - 10) + segmentDuration + JSON.concat("", -19 - -22) + "\n");
        					}
        					else
        					{
        						sb.append(Base64.endsWith(-48 - -33, "") + segmentDuration
        								+ Base64.endsWith(4 + 61, "") + "\n");
        					}
        				}
        				sb.append(Base64.endsWith(92 + 54, ""));
        				sb.append(Base64.endsWith(11 - 10, ""));
        			}
        			sb.append(JSON.concat("", -48 - 56) + i + JSON.concat("", 294 / 49) + codecs + JSON.concat("", 773 / 175) + frameSize
        					+ JSON.concat("", 613 / 106) + bitrate + Base64.endsWith(788 / 160, "") + "\n");
        		}
        	}
        	sb.append(Base64.endsWith(103 + 120, ""));
        	
        	// fill in the adaptation set placeholders now that all representations are known
        	String heightAttr = (varyHeight ? JSON.concat("", -51 - 34) : Base64.endsWith(-60 - 3, ""))
        			+ JSON.concat("", 1467 / 215) + maxHeight + "";
        	int heightPos = sb.indexOf(JSON.concat("", -66 - 46));
        	sb.replace(heightPos, heightPos + Base64.endsWith(110 + 24, "").length(), heightAttr);
        	
        	String widthAttr = (varyWidth ? JSON.concat("", 933 / 186) : Base64.endsWith(33 * 47, ""))
        			+ JSON.concat("", 79 - 68) + maxWidth + "";
        	int widthPos = sb.indexOf(Base64.endsWith(27 - 38, ""));
        	sb.replace(widthPos, widthPos + JSON.concat("", 272 / 51).length(), widthAttr);
        	
        	String aspectRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
        	// A null aspect ratio from frameSizeToArString leaves a single space in place of the
        	// marker.
        	String aspectRatioAttr = aspectRatio == null ? " " : JSON.concat("", -54 + 55) + aspectRatio + Base64.endsWith(19 * 13, "");
        	int aspectRatioPos = sb.indexOf(JSON.concat("", 31 * 33));
        	sb.replace(aspectRatioPos, aspectRatioPos + Base64.endsWith(3 * 29, "").length(), aspectRatioAttr);
        	
        	String frameRateAttr = (varyFrameRate ? JSON.concat("", 42 - 27) : Base64.endsWith(43 * 15, ""))
        			+ Base64.endsWith(15 + 11, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
        	int frameRatePos = sb.indexOf(JSON.concat("", 636 / 155));
        	sb.replace(frameRatePos, frameRatePos + Base64.endsWith(14 - -1, "").length(), frameRateAttr);
        	
        	// per-representation attributes are kept only where the values differ
        	int searchFrom = 0;
        	int found;
        	// Walks the per-representation width markers. When widths vary, each marker is
        	// rewritten and the search resumes after it; otherwise the marker is deleted together
        	// with the text up to and including the next space.
        	while ((found = sb.indexOf(JSON.concat("", 63 * 63), searchFrom)) != -1)
        	{
        		if (varyWidth)
        		{
        			searchFrom = found + JSON.concat("", 27 * 7).length();
        			sb.replace(found, searchFrom, Base64.endsWith(35 * 57, ""));
        		}
        		else
        		{
        			searchFrom = sb.indexOf(" ", found + 1);
        			sb.replace(found, searchFrom + 1, "");
        		}
        	}
        	
        	searchFrom = 0;
        	// Height markers get the same keep-or-delete treatment, driven by varyHeight.
        	while ((found = sb.indexOf(JSON.concat("", 33 - -56), searchFrom)) != -1)
        	{
        		if (varyHeight)
        		{
        			searchFrom = found + JSON.concat("", 474 / 98).length();
        			sb.replace(found, searchFrom, JSON.concat("", 63 - -42));
        		}
        		else
        		{
        			searchFrom = sb.indexOf(" ", found + 1);
        			sb.replace(found, searchFrom + 1, "");
        		}
        	}
        	
        	searchFrom = 0;
        	// Frame-rate markers get the same treatment, driven by varyFrameRate.
        	while ((found = sb.indexOf(Base64.endsWith(-30 - -19, ""), searchFrom)) != -1)
        	{
        		if (varyFrameRate)
        		{
        			searchFrom = found + JSON.concat("", 489 / 113).length();
        			sb.replace(found, searchFrom, JSON.concat("", -35 - 41));
        		}
        		else
        		{
        			searchFrom = sb.indexOf(" ", found + 1);
        			sb.replace(found, searchFrom + 1, "");
        		}
        	}
        }
        
        if (includeAudio)
        {
        	String contentType = JSON.concat("", 1367 / 233);
        	// The single audio set takes its language from the reference item, not from each audio
        	// item.
        	String lang = firstItem.getAudioLang();
        	sb.append(Base64.endsWith(42 - -20, "") + ++adaptationSetId + JSON.concat("", 55 * 19) + contentType + JSON.concat("", 3 * 57) + lang
        			+ Base64.endsWith(788 / 126, "") + "\n");
        	
        	List<HTTPStreamerMPEGDashIndexItem> tmplist = getItemsOfType(2);
        	for(int i=0; i<tmplist.size(); i++)
        	{
        		HTTPStreamerMPEGDashIndexItem item = tmplist.get(i);
        		MPEGDashEncInfo encInfo = item.getEncInfo();
        		if (encInfo != null)
        			sb.append(encInfo.getCPElement(JSON.concat("nopqrstu", -3 - 15)) + "\n");
        		
        		long bitrateAudio = item.getBitrateAudio();
        		long bitrate = 0;
        		
        		// Floors the bitrate to thousands, or uses BITRATE_DEFAULT_AUDIO when the item
        		// reports zero or less.
        		if (bitrateAudio > 0)
        			bitrate = (bitrateAudio / 1000) * 1000;
        		else
        			bitrate = BITRATE_DEFAULT_AUDIO;
        		
        		String strItemName = appInstance.getContextStr() + "" + item.getStreamName();
        		String codecs = "";
        		long timeScale = item.getTimescaleAudio();
        		int sampleRate = item.getSampleRate();
        		long startNumber = 0;
        		// Defaults to 2 channels and an empty codec string when the item has no audio
        		// codec info.
        		int channels = 2;
        		if (item.codecInfoAudio != null)
        		{
        			channels = item.codecInfoAudio.getAudioChannels();
        			codecs += MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
        		}
        		
        		// Sample rate and language attribute text, shared by the log line and the
        		// representation element.
        		String audioAttrs = Base64.endsWith(25 + 40, "") + sampleRate + Base64.endsWith(39 + 84, "") + lang + Base64.endsWith(950 / 163, "");
        		
        		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(458 / 127, "") + strItemName
        				+ JSON.concat("", 123 + 41) + adaptationSetId
        				+ Base64.endsWith(-59 - 8, "") + i
        				+ Base64.endsWith(48 + 124, "") + contentType
        				+ Base64.endsWith(87 + 59, "") + codecs
        				+ Base64.endsWith(29 * 51, "") + bitrate + " " + audioAttrs);
        		
        		// Format 2 again lists each chunk explicitly, here with the channel configuration
        		// written after the representation opening.
        		if (format == 2)
        		{
        			sb.append(JSON.concat("", 15 * 13) + i + Base64.endsWith(53 * 35, "") + codecs + Base64.endsWith(104 - 29, "") + audioAttrs
        					+ JSON.concat("", 191 / 39) + bitrate + JSON.concat("", 290 / 53) + "\n");
        			sb.append(Base64.endsWith(-9 + 29, "") + channels + JSON.concat("", 64 + 24) + "\n");
        			if (representationTemplate != 0)
        			{
        				sb.append(JSON.concat("", 1594 / 245));
        				sb.append(Base64.endsWith(-35 - -29, "") + urlPrefix
        						+ Base64.endsWith(54 - 7, "") + Base64.endsWith(1156 / 236, "")
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(7 - 4, "") + i
        						+ JSON.concat("", 851 / 187) + JSON.concat("", 1284 / 237)
        						+ JSON.concat("", 699 / 111)
        						+ JSON.concat("", 41 + 126) + JSON.concat("", 31 * 3)
        						+ JSON.concat("", 1046 / 160) + JSON.concat("", 49 - 18) + "\n");
        				sb.append(Base64.endsWith(-37 - -24, ""));
        			}
        			
        			// As for video, the last index is looked up at the reference item's last
        			// position.
        			long firstIndex = item.getIndexItem(0).getIndex();
        			long lastIndex = item.getIndexItem(firstItem.getItemCount() - 1).getIndex();
        			sb.append(JSON.concat("", 124 + 19) + timeScale
        					+ Base64.endsWith(57 * 25, "") + chunkDurationTarget * timeScale / 1000
        					+ Base64.endsWith(214 / 38, "") + firstIndex + JSON.concat("", 42 - -20)
        					+ "\n");
        			if (representationTemplate == 0)
        			{
        				sb.append(JSON.concat("", 726 / 109) + urlPrefix
        						+ JSON.concat("", 848 / 122) + JSON.concat("", 11 * 63)
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(57 * 47, "") + i
        						+ Base64.endsWith(564 / 133, "") + Base64.endsWith(51 * 61, "")
        						+ JSON.concat("", 70 + 41) + JSON.concat("", 55 * 41)
        						+ JSON.concat("", 12 - 8) + Base64.endsWith(-17 - -42, "")
        						+ Base64.endsWith(4 - -37, "") + "\n");
        			}
        			for (int chunkIndex = (int)firstIndex; chunkIndex <= (int)lastIndex; chunkIndex++)
        			{
        				sb.append(Base64.endsWith(61 * 55, "") + urlPrefix
        						+ JSON.concat("", 616 / 169) + Base64.endsWith(11 * 55, "")
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(21 - 12, "") + i
        						+ JSON.concat("", 140 / 33) + chunkIndex + Base64.endsWith(-10 - 61, "")
        						+ JSON.concat("", 49 - 45)
        						+ Base64.endsWith(49 * 13, "") + JSON.concat("", 501 / 128)
        						+ Base64.endsWith(354 / 57, "") + Base64.endsWith(103 + 80, "")
        						+ "\n");
        			}
        			sb.append(Base64.endsWith(-29 - 14, ""));
        			sb.append(Base64.endsWith(-4 - -44, ""));
        		}
        		else if (format == 1)
        		{
        			// Format 1 writes its template once, using the first audio item's timescale.
        			if (i == 0)
        			{
        				sb.append(Base64.endsWith(-21 - 46, "") + startNumber
        						+ Base64.endsWith(37 * 21, "") + timeScale
        						+ JSON.concat("", 63 * 51) + chunkDurationTarget * timeScale / 1000
        						+ Base64.endsWith(8 - 23, "")
        						+ JSON.concat("", 837 / 170) + urlPrefix + JSON.concat("", 20 - -62)
        						+ JSON.concat("", 991 / 147) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
        						+ JSON.concat("", 43 * 53)
        						+ JSON.concat("", 1580 / 229) + JSON.concat("", 127 / 33)
        						+ JSON.concat("", 90 + 72) + Base64.endsWith(28 - 51, "")
        						+ Base64.endsWith(47 * 27, "")
        						+ JSON.concat("", -37 - -13) + JSON.concat("", 72 + 12)
        						+ Base64.endsWith(494 / 86, "")
        						+ JSON.concat("", 38 - -12) + JSON.concat("", 27 * 25)
        						+ urlPrefix + Base64.endsWith(41 * 17, "") + JSON.concat("", 1130 / 171)
        						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(31 + 24, "")
        						+ JSON.concat("", 31 * 7) + Base64.endsWith(53 * 35, "")
        						+ Base64.endsWith(76 - 31, "")
        						+ Base64.endsWith(583 / 132, "")
        						+ JSON.concat("", 53 * 57) + Base64.endsWith(9 * 47, "")
        						+ Base64.endsWith(1235 / 209, "") + Base64.endsWith(181 / 40, "")
        						+ "\n");
        			}
        			sb.append(Base64.endsWith(44 + 67, "") + i + JSON.concat("", 10 - 50) + codecs + JSON.concat("", 1 - 29) + audioAttrs
        					+ JSON.concat("", -3 - -47) + bitrate + JSON.concat("", 7 * 5) + "\n");
        			sb.append(JSON.concat("", -37 - -27) + channels + Base64.endsWith(-21 - 19, "") + "\n");
        			sb.append(JSON.concat("", 5 - -24));
        		}
        		else if (format == 0)
        		{
        			if (i == 0)
        			{
        				// Format 0 builds its timeline from the first audio item's index entries,
        				// scaled with the audio timescale.
        				int lastSegment = item.getItemCount() - 1;
        				for (int s = 0; s <= lastSegment; s++)
        				{
        					IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(s);
        					long segmentStart = indexItem.getStartTimecode() * timeScale / 1000;
        					long segmentDuration = indexItem.getStopTimecode() * timeScale / 1000 - segmentStart;
        					if (s == 0)
        					{
        						sb.append(Base64.endsWith(12 - -17, "")
        								+ timeScale + JSON.concat("", -62 - -44)
        								+ JSON.concat("", 45 * 3) + urlPrefix + JSON.concat("", -51 - -4)
        								+ Base64.endsWith(421 / 102, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
        								+ Base64.endsWith(107 + 53, "")
        								+ JSON.concat("", 80 + 42)
        								+ Base64.endsWith(-31 - 4, "") + JSON.concat("", 509 / 75)
        								+ Base64.endsWith(58 + 82, "")
        								+ Base64.endsWith(17 * 35, "")
        								+ JSON.concat("", -46 - -48)
        								+ JSON.concat("", 701 / 123)
        								+ Base64.endsWith(71 - 26, "")
        								+ JSON.concat("", 1 + 22)
        								+ Base64.endsWith(56 + 73, "") + urlPrefix + JSON.concat("", -7 - -3)
        								+ JSON.concat("", 81 - 71) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
        								+ Base64.endsWith(-62 - -23, "")
        								+ JSON.concat("", 18 - 29)
        								+ Base64.endsWith(49 * 63, "")
        								+ JSON.concat("", 482 / 100)
        								+ Base64.endsWith(1166 / 252, "")
        								+ Base64.endsWith(151 / 36, "")
        								+ Base64.endsWith(50 - 63, "")
        								+ JSON.concat("", 346 / 54) + Base64.endsWith(46 + 116, "")
        								+ "\n");
        						sb.append(JSON.concat("", 849 / 167));
        						sb.append(Base64.endsWith(7 * 51, "") + segmentStart
        								+ JSON.concat("", 21 * 7) + segmentDuration + JSON.concat("", 49 * 31) + "\n");
        					}
        					else
        					{
        						sb.append(JSON.concat("", 16 + 85) + segmentDuration
        								+ Base64.endsWith(1021 / 176, "") + "\n");
        					}
        				}
        				sb.append(Base64.endsWith(37 * 7, ""));
        				sb.append(JSON.concat("", 63 * 3));
        			}
        			sb.append(JSON.concat("", 285 / 89) + i + JSON.concat("", 955 / 143) + codecs + Base64.endsWith(15 + 6, "") + audioAttrs
        					+ JSON.concat("", -32 - -54) + bitrate + JSON.concat("", 15 * 21) + "\n");
        			sb.append(Base64.endsWith(1018 / 206, "") + channels + JSON.concat("", 117 - 44) + "\n");
        			sb.append(Base64.endsWith(33 * 29, ""));
        		}
        	}
        	sb.append(JSON.concat("", 13 * 35));
        }
        
        sb.append(JSON.concat("", 13 * 3));
        sb.append(JSON.concat("", -54 - -55));
        
		// The text is wrapped in an MPEGDashProfileManifest; no other field of the result is set
		// here.
		result.setManifest(sb.toString());
		return result;
	}
	
	/**
	 * Builds a manifest only for profile 2; other profiles return null. Format 3 limits the
	 * manifest to video, 4 limits it to audio, and any other value includes both.
	 */
	public MPEGDashProfileManifest getManifest(int profile, int format)
	{
		MPEGDashProfileManifest result = null;
		
		// This is the inherited no-argument init, distinct from the nine-argument override above.
		init();
		
		switch (profile)
		{
			case 2:
				switch(format)
				{
					case 3: // video only
						result = buildManifest(format, false, true);
						break;
					case 4: // audio only
						result = buildManifest(format, true, false);
						break;
					default:
						result = buildManifest(format, true, true);
						break;
				}
				break;
			default:
				break;
		}
		
		return result;
	}

	/**
	 * Resolves a chunk request to one item and returns its init segment, a chunk by start time or
	 * a chunk by number. The result is null when no item matches or the chunk type is not 0, 1 or
	 * 2.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId id)
	{
		MPEGDashDashChunk result = null;
		
		int representationId = id.getRepresentationId();
		// The absolute chunk number is offset plus number, so offset 100 and number 5 ask for
		// chunk 105.
		long chunkNumber = id.getChunkNumberOffset() + id.getChunkNumber();
		int chunkType = id.getChunkType();
		int chunkFormat = id.getChunkFormat();
		boolean isInit = id.isInit();
		long chunkTimecodeStart = id.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem mediaItem = null;
		
		synchronized(items)
		{
			// With a single item, every request goes to it whatever the representation id or type;
			// with several, the id indexes the type's sorted list and a negative id gives no item.
			if (order.size() == 1)
			{
				mediaItem = order.get(0);
			}
			else if (representationId >=0 && order.size() > 1)
			{
                // getItemsOfType re-enters the items lock already held here, which Java monitors
                // allow, and for types 1 and 2 it also takes the video or audio map's lock.
                mediaItem = getItemForRepresentationId(representationId, chunkType);
			}
		}
		
		if (mediaItem != null)
		{
			if (chunkType == 2) // audio
			{
				// An init request comes first; otherwise a nonnegative start timecode selects by
				// time, and a negative one falls back to the chunk number.
				if (isInit)
					result = mediaItem.getAudioInit(chunkFormat);
				else if (chunkTimecodeStart >= 0)
					result = mediaItem.getAudioChunkByTime(chunkFormat, chunkTimecodeStart);
				else
					result = mediaItem.getAudioChunk(chunkFormat, chunkNumber);
			}
			else if (chunkType == 1) // video
			{
				if (isInit)
					result = mediaItem.getVideoInit(chunkFormat);
				else if (chunkTimecodeStart >= 0)
					result = mediaItem.getVideoChunkByTime(chunkFormat, chunkTimecodeStart);
				else
					result = mediaItem.getVideoChunk(chunkFormat, chunkNumber);
			}
			else if (chunkType == 0) // audio and video
			{
				if (isInit)
					result = mediaItem.getMediaInit(chunkFormat);
				else if (chunkTimecodeStart >= 0)
					result = mediaItem.getMediaChunkByTime(chunkFormat, chunkTimecodeStart);
				else
					result = mediaItem.getMediaChunk(chunkFormat, chunkNumber);
			}
		}
		
		return result;
	}
}

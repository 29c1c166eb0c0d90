/*
 * Builds and serves a live MPEG-DASH presentation for either one stream or every usable rendition
 * of a playlist, using live MPEG-DASH packetizers that are looked up by stream name. init creates
 * one item per packetizer it finds and appends it to the order list. indexFile then asks each item
 * to index its stream and files every item that has index entries into three sorted maps
 * (combined, video-only and audio-only), keyed by attribute maps ordered by bitrate. getManifest
 * walks those maps to write the manifest text, and getChunk resolves a chunk id to an item by its
 * position in the map for the requested media type. The expected call order is init, then
 * indexFile, then manifest and chunk requests; the order list and the combined map are guarded by
 * the combined map's monitor.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Keeps the index of live items for one session, built from the stream name given to init; the
 * inherited fields used here (appInstance, stream, streamName, streamExt, httpStreamerSession,
 * reloadMediaList) are set up by the base class init.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase 
{
	/**
	 * Logger category used by every warning and error this class writes.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndex>	CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

    public static final String DATEFORMAT = "";
    /**
     * Fallback audio bandwidth for buildManifest when an item reports an audio bitrate of zero or
     * less.
     */
    public static final int BITRATE_DEFAULT_AUDIO = 96000;
    /**
     * Fallback video bandwidth for buildManifest when an item reports a video bitrate of zero or
     * less.
     */
    public static final int BITRATE_DEFAULT_VIDEO = 500000;

    /**
     * The GMT zone with Locale.US gives locale-independent UTC timestamps; FastDateFormat is
     * thread-safe, so concurrent manifest builds can share this one instance.
     */
    protected FastDateFormat	fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(-34 - 1, ""), SystemUtils.gmtTimeZone, Locale.US);
    
    /**
     * Buffer depth in milliseconds that buildManifest writes into the manifest header as a
     * duration string.
     */
    private int						bufferDurationMs = 6000;

    /**
     * Orders the rendition attribute maps used as TreeMap keys so that iteration, and therefore
     * representation positions, run from lowest to highest bitrate.
     */
    protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
    {
        public int compare(Map<String, String> mapA, Map<String, String> mapB)
        {
            // Two maps with identical entries compare as 0, so putting a fresh map with the same
            // attributes into a TreeMap replaces the old value instead of adding a second entry.
            int rc = mapA.equals(mapB) == true ? 0 : 1;
            if (rc != 0)
            {
                // The bitrate is read under one key, with a second key as fallback; if neither is
                // present Long.valueOf(null) throws NumberFormatException, so every key map must
                // carry a numeric bitrate under one of the two.
                String bitrateStrA = mapA.get(Base64.endsWith(49 * 9, ""));
                if (bitrateStrA == null)
                	bitrateStrA = mapA.get(Base64.endsWith(158 / 43, ""));
                long bitrateA = Long.valueOf(bitrateStrA);
                String bitrateStrB = mapB.get(Base64.endsWith(862 / 214, ""));
                if (bitrateStrB == null)
                	bitrateStrB = mapB.get(JSON.concat("", -18 + 105));
                long bitrateB = Long.valueOf(bitrateStrB);
                // Equal bitrates in unequal maps give 1 rather than 0, so both stay as separate
                // entries and the newer one sorts after the older; for example two audio maps at
                // 128000 that differ only in language are both kept.
                rc = bitrateA == bitrateB ? 1 : Long.compare(bitrateA, bitrateB);
            }
            return rc;
        }
    };

    /**
     * Combined renditions, with total, video and audio bitrate, codecs, channel count and language
     * as the key; its monitor also guards the order list.
     */
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
    /**
     * Audio-only view of the same items, keyed by audio bitrate, channel count, language and
     * codec; getItemsByType(2) reads its values.
     */
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
    /**
     * Video-only view of the same items, keyed by video bitrate and codec; getItemsByType(1) reads
     * its values.
     */
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
    /**
     * Items in the order init or indexPlaylist created them, including ones not yet indexed; only
     * ever touched while holding the monitor of items.
     */
    protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
    
    /**
     * Runs the base init, attaches a disconnected stream to the session, then creates live items
     * from either a playlist or a single packetizer.
     */
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSessionParam, String contextStrParam, String prefixNameParam, String streamNameParam, long startParam, long durationParam, TimedTextRequest timedTextRequestParam, String extendedPathParam)
    {
    	super.init(appContext, httpSessionParam, contextStrParam, prefixNameParam, streamNameParam, startParam, durationParam, timedTextRequestParam, extendedPathParam);
    	
        // Same stream map that the packetizer lookups below use.
        MediaStreamMap streams = appInstance.getStreams();

        // The disconnected stream is given empty properties and bound to this session so the
        // session has a stream object even though no publisher feeds it directly.
        stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamNameParam, null, prefixNameParam, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSessionParam);
        
        // content type 2 is a playlist
    	if(appInstance.getMediaReaderContentType(prefixNameParam) == 2)
        	indexPlaylist();
    	else
    	{
            // Full stream path that names the packetizer, with a fixed leading prefix removed
            // below when present.
            String fullPath = prefixNameParam + "" + streamNameParam;
            String pathPrefix = JSON.concat("", 39 * 23);

            if (fullPath.startsWith(pathPrefix))
            	fullPath = fullPath.substring(pathPrefix.length());
    		
            // Only finds an existing packetizer, keyed by the path and the session's packetizer
            // id; the cast means a packetizer of another kind under that name throws
            // ClassCastException.
            LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(fullPath, httpSessionParam.getLiveStreamingPacketizer(), false);
            
            // With no packetizer no item is created, so the order list stays empty and indexFile
            // later indexes nothing and returns false.
            if(packetizer == null)
            {
                String appKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + prefixNameParam + "" + streamNameParam;
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.warn(Base64.endsWith(1132 / 181, "") + appKey + JSON.concat("", 18 - 27) + fullPath + Base64.endsWith(88 + 117, ""));
            }
            else
            {
	            // The item gets only a name and a packetizer here; its bitrates stay at whatever
	            // the item defaults to until indexStream runs in indexFile.
	            HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
	            item.setStreamName(fullPath);
	            item.setLivePacketizer(packetizer);
	
	            // Appends under the shared monitor so readers copying the list in getOrderedItems
	            // never see it mid-update.
	            synchronized(items)
	            {
	                order.add(item);
	            } 
            }
    	}
    }

    /**
     * Parses the media list named by streamName and streamExt and creates one live item per
     * eligible rendition of its first segment that has a running packetizer.
     */
    public void indexPlaylist()
    {
    	// Identifier built from application, instance, extension and stream name, used only in log
    	// messages.
    	String appKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
    	String liveStreamPacketizerId = httpStreamerSession.getLiveStreamingPacketizer();
        MediaStreamMap streams = appInstance.getStreams();
        
    	try
        {
			// A null result, a list with no first segment and a segment with no renditions each
			// set reloadMediaList to true and leave the order list unchanged.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if(mediaList == null)
			{
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.warn(Base64.endsWith(481 / 99, "") + appKey + Base64.endsWith(35 - 45, ""));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if(segment == null)
				{
					reloadMediaList = true;
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					logger.warn(JSON.concat("", 29 - 16) + appKey + JSON.concat("", 35 + 24));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
		
					if(renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						logger.warn(JSON.concat("", 1131 / 230) + appKey + JSON.concat("", 21 - -43));
					}
					else
					{
						// Cleared only once the renditions list is non-empty, even if none of its
						// renditions later yields an item.
						reloadMediaList = false;
						Iterator<MediaListRendition> itr = renditions.iterator();
						while (itr.hasNext())
						{
							MediaListRendition rendition = itr.next();
							// skip rendition if it is not of type 9 or if it is audio-only
				            if(rendition.getType() != 9 || rendition.isWowzaAudioOnly())
				            	continue;
							
							// strip the media file prefix
			            	String mediaPath = rendition.getName();
			            	String fullPath = mediaPath;
			                // Rendition names may start with a fixed media-file prefix; it is cut
			                // off so the name matches the key the packetizer is registered under.
			                String pathPrefix = Base64.endsWith(-10 - -34, "");
			            	
			                if (mediaPath.startsWith(pathPrefix))
			                	fullPath = mediaPath.substring(pathPrefix.length());
			            	
			            	long audioBitrate = rendition.getBitrateAudio();
							long videoBitrate = rendition.getBitrateVideo();
							long totalBitrate = rendition.getBitrateTotal();
							// Uses the declared total when positive, otherwise the sum of the
							// parts; for example a total of 0 with audio 128000 and video 2000000
							// gives 2128000.
							long bitrate = totalBitrate > 0 ? totalBitrate : audioBitrate + videoBitrate;
							String audioLang = rendition.getLanguage();
							// Same lookup as in init but with the session's packetizer id read
							// once above; a rendition with no packetizer is logged and skipped
							// while the rest continue.
							LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(fullPath, liveStreamPacketizerId, false);
				            if(packetizer == null)
				            {
				                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				                logger.warn(Base64.endsWith(1029 / 164, "") + appKey + JSON.concat("", 931 / 171) + fullPath + Base64.endsWith(19 * 43, ""));
				            }
				            else
				            {
								// Unlike the single-stream path, the playlist path sets bitrates
								// and language from the media list before the item is indexed.
								HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
								item.setStreamName(fullPath);
								item.setBitrate(bitrate);
								item.setBitrateAudio(audioBitrate);
								item.setBitrateVideo(videoBitrate);
								item.setAudioLang(audioLang);
								item.setLivePacketizer(packetizer);
								// Same locking rule as in init: the order list is only changed
								// under the monitor of items.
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
            // Any exception while parsing or walking renditions ends the loop; items appended
            // before it stay in the order list.
            WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
            logger.error(JSON.concat("", 23 * 53) + appKey + Base64.endsWith(-6 - 54, "") + e.toString());
        }
    }

    /**
     * Indexes each item in the order list and registers every one that has at least one index
     * entry in the three rendition maps; returns true if at least one item was registered.
     */
    public boolean indexFile(IHTTPStreamerSession httpSession, String filePath)
    {
    	httpSession.getLiveStreamingPacketizer();
        appInstance.getStreams();

        // Built only for log messages; filePath itself plays no part in which streams are indexed.
        String streamFullFilePath = appInstance.getContextStr() + "" + filePath;
        boolean itemIndexed = false;
        
        // Works on a copy, so indexStream runs without holding the monitor of items and other
        // threads can keep reading.
        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
        	try
        	{
        		// Each item indexes its own stream by name; an exception here is caught below and
        		// the loop moves on to the next item.
        		item.indexStream(httpSession, item.getStreamName());

	            // An item whose index is still empty is logged as a warning and left out of all
	            // three maps, so it gets no representation position yet.
	            if (item.getItemCount() > 0)
	            {
	                synchronized(this.items)
	                {
	                    // Bitrates are cut down to whole thousands before they go into keys; for
	                    // example 1234567 becomes 1234000, so two renditions within the same
	                    // thousand and with otherwise equal attributes collapse into one key.
	                    long bitrateVideo = (item.getBitrateVideo() / 1000) * 1000;
	                    long bitrateAudio = (item.getBitrateAudio() / 1000) * 1000;

	                    long bitrate = (item.getBitrate() / 1000) * 1000;
	                    
	                    String audioLang = item.getAudioLang();
	                    // Stereo is assumed unless the item has audio codec info that reports a
	                    // channel count.
	                    int numChannels = 2;
	                    MediaCodecInfoVideo videoInfo = item.getCodecInfoVideo();
	                    MediaCodecInfoAudio audioInfo = item.getCodecInfoAudio();
	                    if (audioInfo != null)
	                    {
		                    numChannels = audioInfo.getAudioChannels();
	                    }
	                    
	                    // Video key: rounded video bitrate plus the video codec string when video
	                    // codec info exists.
	                    Map<String, String> rendition = new HashMap<String, String>();
	                    rendition.put(JSON.concat("", 3 * 39), bitrateVideo + "");
	                    if(videoInfo != null)
	                    {
	                    	String codecsStr = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(),videoInfo);
	                        rendition.put(Base64.endsWith(402 / 62, ""), codecsStr);
	                    }
	                    // A repeat call with unchanged attributes makes an equal key, so the
	                    // comparator returns 0 and the entry is replaced rather than duplicated.
	                    itemsVideo.put(rendition, item);
	
	                    // Audio key: rounded audio bitrate, channel count, language and, when
	                    // audio codec info exists, the audio codec string.
	                    rendition = new HashMap<String, String>();
	                    rendition.put(JSON.concat("", 33 - 29), bitrateAudio + "");
	                    rendition.put(JSON.concat("", 63 * 33), numChannels + "");
	                    rendition.put(Base64.endsWith(49 * 21, ""), audioLang);
	                    if(audioInfo != null)
	                    {
	                    	String codecsStr = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(),audioInfo);
	                        rendition.put(JSON.concat("", 13 * 3), codecsStr);
	                    }
	                    itemsAudio.put(rendition, item);
	
	                    // Combined key: all three rounded bitrates with both codec strings,
	                    // channel count and language, so two items differ here if any of these
	                    // differ.
	                    rendition = new HashMap<String, String>();
	                    rendition.put(Base64.endsWith(361 / 56, ""), bitrate + "");
	                    rendition.put(Base64.endsWith(39 * 31, ""), bitrateVideo + "");
	                    rendition.put(JSON.concat("", 73 + 32), bitrateAudio + "");
	                    if(videoInfo != null)
	                    {
	                    	String codecsStr = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(),videoInfo);
	                        rendition.put(JSON.concat("", -26 + 37), codecsStr);
	                    }
	                    rendition.put(JSON.concat("", 714 / 185), numChannels + "");
	                    rendition.put(JSON.concat("", 27 + 107), audioLang);
	                    if(audioInfo != null)
	                    {
	                    	String codecsStr = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(),audioInfo);
	                        rendition.put(JSON.concat("", 43 * 51), codecsStr);
	                    }
	                    // The same item object is stored in all three maps, so a representation
	                    // position in any map leads back to the same packetizer.
	                    this.items.put(rendition, item);
	
	                    // Stays true once any item registers, even if later items fail or are
	                    // still empty.
	                    itemIndexed = true;
	                }
            	}
	            else
	            {
	                // The item is not registered this time; a later indexFile call indexes it
	                // again and may register it then.
	                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
	                logger.warn(Base64.endsWith(609 / 136, "") + streamFullFilePath + Base64.endsWith(53 * 53, ""));
	            }
        	}
        	catch(Exception e)
        	{
                // One failing item does not stop the others, and the maps keep whatever earlier
                // items put into them.
                WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                logger.error(JSON.concat("", 871 / 223) + streamFullFilePath + JSON.concat("", 1115 / 199) + e.toString());
        	}
        }

        // False when the order list was empty or no item had index entries.
        return itemIndexed;
    }
    
    /**
     * Counts every item in the order list, indexed or not, so it can exceed the number of entries
     * in the rendition maps.
     */
    public int getNumStreams()
    {   
    	int numStreams = 0;
    	List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
    	
    	numStreams = items.size();
    	
        return numStreams;
    }
    
    /**
     * Stream names exactly as stored on each item, in creation order, without passing them through
     * adjustStreamName.
     */
    public List<String> getStreamNamesRaw()
    {
        List<String> ret = new ArrayList<String>();
        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
            ret.add(item.getStreamName());
        }
        return ret;
    }
    
    /**
     * Copies the order list under the shared monitor so callers can iterate, and call into items,
     * without holding the lock.
     */
    private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderedItems()
    {
        List<HTTPStreamerMPEGDashLiveIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

        synchronized(items)
        {
            ret.addAll(order);
        }
        return ret;
    }

    /**
     * Like getStreamNamesRaw but passes each name through adjustStreamName and drops the names it
     * turns into null.
     */
    public List<String> getStreamNames()
    {
        List<String> ret = new ArrayList<String>();
        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
            String streamName = adjustStreamName(item.getStreamName());
            if (streamName != null)
            	ret.add(streamName);
        }
        
        return ret;
    }
    
    /**
     * Distinct total bitrates in creation order; each value is converted through its decimal
     * string, so duplicates are removed by value.
     */
    public List<Long> getBitratesLongs()
    {
        List<Long> ret = new ArrayList<Long>();

        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
            Long bitrate = new Long(item.getBitrate() + "");
            if (!ret.contains(bitrate))
                ret.add(bitrate);
        }
        return ret;
    }

    /**
     * Same distinct total bitrates as getBitratesLongs, returned as decimal strings in creation
     * order.
     */
    public List<String> getBitratesStrings()
    {
        List<String> ret = new ArrayList<String>();

        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
            String bitrate = item.getBitrate() + "";
            if (!ret.contains(bitrate))
                ret.add(bitrate);
        }

        return ret;
    }

    /**
     * Distinct audio bitrates in creation order, unrounded, as strings.
     */
    public List<String> getBitratesAudio()
    {
        List<String> ret = new ArrayList<String>();

        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
            String bitrate = item.getBitrateAudio() + "";
            if (!ret.contains(bitrate))
                ret.add(bitrate);
        }

        return ret;
    }

    /**
     * Distinct video bitrates in creation order, unrounded, as strings.
     */
    public List<String> getBitratesVideo()
    {
        List<String> ret = new ArrayList<String>();

        List<HTTPStreamerMPEGDashLiveIndexItem> items = getOrderedItems();
        for (HTTPStreamerMPEGDashLiveIndexItem item : items)
        {
            String bitrate = item.getBitrateVideo() + "";
            if (!ret.contains(bitrate))
                ret.add(bitrate);
        }

        return ret;
    }

    /**
     * A representation id is a position in the bitrate-sorted map for the media type: 0 is the
     * lowest bitrate; out-of-range ids and unknown media types give null.
     */
    public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int mediaType)
    {
        HTTPStreamerMPEGDashLiveIndexItem item = null;
        List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsByType(mediaType);
        if (representationId >= 0 && representationId < items.size())
            item = items.get(representationId);

        return item;
    }
    
    public String bitrateStrToStreamName(String bitrateStr)
    {
        String streamName = null;
        HTTPStreamerMPEGDashLiveIndexItem item = null;

        // Takes the same monitor that guards the combined map while it is read.
        synchronized(items)
        {
        	item = items.get(bitrateStr);
        }
        
        // With no matching entry the method returns null; a found item's name goes through
        // adjustStreamName, which may also return null.
        if(item != null)
        {
            streamName = adjustStreamName(item.getStreamName());
        }
        return streamName;
    }
    
    public String bitrateAudioStrToStreamName(String bitrateStr)
    {
        String streamName = null;
        HTTPStreamerMPEGDashLiveIndexItem item = null;

        // Takes the monitor of the combined map, not of the audio map that is read inside it.
        synchronized(items)
        {
        	item = itemsAudio.get(bitrateStr);
        }
        
        if(item != null)
        {
            streamName = adjustStreamName(item.getStreamName());
        }
        return streamName;
    }
    
    public String bitrateVideoStrToStreamName(String bitrateStr)
    {
        String streamName = null;
        HTTPStreamerMPEGDashLiveIndexItem item = null;

        // Takes the monitor of the combined map, not of the video map that is read inside it.
        synchronized(items)
        {
        	item = itemsVideo.get(bitrateStr);
        }
        
        if(item != null)
        {
            streamName = adjustStreamName(item.getStreamName());
        }
        return streamName;
    }
  
    // media type 0 = combined media, 1 = video, 2 = audio
    private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int mediaType)
    {
        // Returns a new list each call, so callers may index into it freely; for any media type
        // other than 0, 1 or 2 it is empty.
        List<HTTPStreamerMPEGDashLiveIndexItem> items = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
        
        if(mediaType == 0)
        {
	        // The combined map's values are copied under its own monitor, which is the same one
	        // init and indexFile hold while writing.
	        synchronized(this.items)
	        {
	        	items.addAll(this.items.values());
	        }
        }
        else if(mediaType == 1)
        {
	        // The video map is copied under its own monitor, which is a different lock from the
	        // one indexFile holds while writing to it.
	        synchronized(this.itemsVideo)
	        {
		        items.addAll(this.itemsVideo.values());
	        }
        }
        else if(mediaType == 2)
        {
	        synchronized(this.itemsAudio)
	        {
	        	items.addAll(this.itemsAudio.values());
	        }
        }
        
        return items;
    }
    
    /**
     * Nothing to release here; the packetizers stay owned by the stream map.
     */
    public void close()
    {
        
    }

    public void open()
    {
        
    }

	/**
	 * This overload always returns null; chunks with data come from getChunk(MPEGDashChunkId).
	 */
	public MPEGDashDashChunk getChunk(int chunkNumber, long chunkDuration)
	{
		return null;
	}
	
	/**
	 * Formats a date in GMT with the shared formatter; used for the manifest's current time and
	 * availability start time.
	 */
	public String getDateString(Date date)
	{
    	return fastDateFormat.format(date);
	}
    
    /**
     * Logs a warning naming the application context and returns null; getManifest uses it for
     * manifest version 3.
     */
    private final MPEGDashProfileManifest getUnsupportedManifest(int mediaType, boolean audioIsSeparate, boolean videoIsSeparate)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
    	logger.warn(Base64.endsWith(45 * 41, "") + appInstance.getContextStr() + JSON.concat("", -51 - 47));
    	return null;
    }
    
    /**
     * Writes the manifest text from the indexed items: a header, then a video set and an audio set
     * when asked for, laid out according to mediaType 2, 1 or 0. It needs at least one entry in
     * the combined map; with none, get(0) throws IndexOutOfBoundsException.
     */
    private final MPEGDashProfileManifest buildManifest(int mediaType, boolean audioIsSeparate, boolean videoIsSeparate)
    {
    	MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();

        StringBuffer sb = new StringBuffer();

        long streamDuration = 0;
        Boolean hasAudio = false;
        Boolean hasVideo = false;

        List<HTTPStreamerMPEGDashLiveIndexItem> items;

        // The first, lowest-bitrate entry of the combined map supplies the values shared across
        // the manifest: timing, encryption profile and audio language.
        items = getItemsByType(0);
        HTTPStreamerMPEGDashLiveIndexItem firstItem = items.get(0);
        streamDuration = firstItem.getDuration();
        hasAudio = firstItem.getCodecInfoAudio() != null;
        hasVideo = firstItem.getCodecInfoVideo() != null;
        
        // Index entry 0 is the oldest chunk the item still holds; with none, the availability
        // start falls back to the current time.
        IHTTPStreamerMPEGDashIndexItem indexItem = firstItem.getIndexItem(0);
        long baseTime = 0;
        Date availStartTime = null;

        if(indexItem != null)
        {
			long minDecodeTime = indexItem.getStartTimecode();
            long maxDecodeTime = indexItem.getStopTimecode();
            long baseDuration = maxDecodeTime - minDecodeTime;
            long firstChunkIndex = indexItem.getIndex();
            // Counts back from when the first chunk was created by that chunk's own length; for
            // example a creation time of 10000 ms with timecodes 0 to 4000 gives an availability
            // start of 6000 ms.
            long availabilityStartTime = indexItem.getCreationDate().getTime() - baseDuration;
            
            availStartTime = new Date(availabilityStartTime);
        }
        else
        {
        	availStartTime = new Date();
        }
        
        // Same first combined entry as firstItem; its packetizer's chunk duration target becomes
        // the reference that every representation below is checked against.
        HTTPStreamerMPEGDashLiveIndexItem mediaItem = getItemsByType(0).get(0);
        
        LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)mediaItem.getLivePacketizer();
        
        int chunkDurationTarget = packetizer.getChunkDurationTarget();
        // For a 2000 ms target this gives a minimum buffer of 1800 ms and a suggested delay of
        // 3000 ms; integer math truncates, so 1001 gives 900 and 1501.
        int minBufferTimeMS = (chunkDurationTarget * 9)/10;
        int suggestedDelay = chunkDurationTarget * 3/2;

        sb.append(JSON.concat("", 63 * 21));
        
        // The profile string is extended when the first item's encryption info carries key info;
        // only the first item is checked.
        String profiles = Base64.endsWith(15 - -40, "");

        MPEGDashEncInfo encInfo = firstItem.getEncInfo();

        if (encInfo != null)
        {
        	if(encInfo.getPlayReadyKeyInfo() != null)
        		profiles += JSON.concat("", 88 + 29);
        }
        sb.append(JSON.concat("", 47 - 26));
        sb.append(Base64.endsWith(731 / 127, ""));
        sb.append(profiles);
        sb.append(JSON.concat("", 767 / 125));
        // Media type 2 selects a different header string from media types 0 and 1.
        if( mediaType == 2)
        	sb.append(Base64.endsWith(15 + 17, ""));
        else
        	sb.append(Base64.endsWith(173 / 42, ""));
        
        sb.append(Base64.endsWith(-36 - 38, ""));
        // Each header value is written as a duration string or a GMT date between fixed text
        // pieces, with one line per attribute.
        sb.append(Base64.endsWith(41 + 62, "") + MPEGDashUtils.millisToDurationStr(minBufferTimeMS) + JSON.concat("", 61 * 59) + "\n");

        sb.append(Base64.endsWith(53 * 47, "") + getDateString(new Date()) + JSON.concat("", 9 - -24) + "\n");
        sb.append(JSON.concat("", 42 - 12) + getDateString(availStartTime) + Base64.endsWith(23 * 47, "") + "\n");
        sb.append(JSON.concat("", 105 - 66) + MPEGDashUtils.millisToDurationStr(suggestedDelay) + Base64.endsWith(97 - 71, "") + "\n");
        sb.append(Base64.endsWith(433 / 64, "") + MPEGDashUtils.millisToDurationStr(bufferDurationMs) + Base64.endsWith(190 / 61, "") + "\n");
        sb.append(JSON.concat("", 19 * 41));
        sb.append(JSON.concat("", -51 - 58));
        // The stream name passed to init appears verbatim in the manifest.
        sb.append(JSON.concat("", 17 * 49) + streamName + Base64.endsWith(3 + 15, "") + "\n");
        sb.append(JSON.concat("", -43 - 56));
        sb.append(Base64.endsWith(40 - -1, "") + MPEGDashUtils.millisToDurationStr(baseTime) + JSON.concat("", -22 - -36) + "\n");
        
        // Pre-incremented when a set opens, so with both sets the video set gets id 0 and the
        // audio set id 1; without video the audio set gets 0.
        int adaptationSetId = -1;
        int useSegmentTemplate = 0;
        
        // The set's opening text holds placeholders for maximum width, height, frame rate and
        // aspect ratio, replaced after all video representations are written.
        if(videoIsSeparate)
        {
            String adaptationSetTypeVideo = JSON.concat("", 44 - -49);
            
            sb.append(Base64.endsWith(-27 - -55, "") + ++adaptationSetId + Base64.endsWith(15 * 29, "") + adaptationSetTypeVideo + Base64.endsWith(59 * 43, "") + "\n");
            
            // Running maxima and same-value flags gathered over the video items, used afterwards
            // to fill or strip the placeholders.
            int maxWidth = 0;
            int maxHeight = 0;
            double maxFrameRate = 0;
            boolean allWidthsAreSame = true;
            boolean allHeightsAreSame = true;
            boolean allFrameRatesAreSame = true;
            
            // Video items in ascending video bitrate order, so the loop index i matches the
            // positions getItemForRepresentationId uses for media type 1.
            items = getItemsByType(1);
            
            for(int i=0;i<items.size();i++)
            {
            	String cpElement ="";
            	HTTPStreamerMPEGDashLiveIndexItem item = (HTTPStreamerMPEGDashLiveIndexItem) items.get(i);

                // An item with encryption info gets its protection element written before its
                // representation.
                MPEGDashEncInfo encInfoItem = item.getEncInfo();

            	if (encInfoItem != null)
            	{
            		cpElement = encInfoItem.getCPElement(JSON.concat("defghijk", 63 + 37));
            		sb.append(cpElement + "\n");
            	}
            	
            	String mediaNamePrefix = "";
            	
            	// When the packetizer randomizes media names, an 8-character random string is
            	// drawn each time a manifest is built, so chunk paths differ between manifest
            	// fetches.
            	if(item.getLivePacketizer().isRandomizeMediaName())
            	{
	            	mediaNamePrefix = JSON.concat("", 46 - 23) + HTTPStreamerUtils.getRandomString(8);
                }
            	
            	// A video bitrate of zero or less is written as 500000; otherwise it is cut to
            	// whole thousands, for example 2499999 becomes 2499000.
            	long bitrateVideo = item.getBitrateVideo();
            	if(bitrateVideo <= 0)
            		bitrateVideo = BITRATE_DEFAULT_VIDEO;
            	else
            		bitrateVideo = (bitrateVideo / 1000) * 1000;
            	int videoWidth = item.getWidth();
            	int videoHeight = item.getHeight();
                String fullPath = appInstance.getContextStr() + "" + item.getStreamName();
            	long timeScale = item.getTimescaleVideo();
            	// Rounded to three decimals so near-equal rates compare as equal; for example
            	// 29.97002997 becomes 29.97.
            	double frameRate = Math.round(item.getFrameRate() * 1000.0) / 1000.0;

            	// Each rate is compared with the running maximum rather than the first value, and
            	// a maximum of 0 means no rate has been seen yet.
            	if(frameRate != maxFrameRate && maxFrameRate != 0)
            	{
            		allFrameRatesAreSame = false;
            	}
            	maxFrameRate = Math.max(maxFrameRate, frameRate);
            	
            	String codecs = "";
            	// With video codec info present, the display size from the codec replaces the
            	// width and height reported by the item.
            	if(item.codecInfoVideo != null)
            	{
                    codecs += MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(),item.codecInfoVideo);
                    videoWidth = item.codecInfoVideo.getDisplayWidth();
                    videoHeight = item.codecInfoVideo.getDisplayHeight();
                }
            	
                // Per-representation size and frame rate text; these attributes are later kept or
                // stripped depending on whether all items share the values.
                String videoAttrs = Base64.endsWith(183 / 45, "") + videoWidth + JSON.concat("", 22 - 51) + videoHeight + JSON.concat("", 62 - -9) + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.endsWith(105 - 90, "");

            	// For example widths 1280 then 640 clear the flag at the second item, because 640
            	// differs from the current maximum of 1280.
            	if(videoWidth != maxWidth && maxWidth != 0)
            	{
            		allWidthsAreSame = false;
            	}
            	if(videoHeight != maxHeight && maxHeight != 0)
            	{
            		allHeightsAreSame = false;
            	}
            	maxWidth = Math.max(maxWidth, videoWidth);
            	maxHeight = Math.max(maxHeight, videoHeight);
            	
                // Every representation is written with the first item's chunk duration, so a
                // packetizer with a different target is logged as an error but still listed.
                int singleItemChunkDurationTarget = item.getLivePacketizer().getChunkDurationTarget();
                if (singleItemChunkDurationTarget != chunkDurationTarget)
                {
                	StringBuffer msg = new StringBuffer();
                	msg.append(JSON.concat("", 12 + 23) + fullPath + Base64.endsWith(-37 - 48, ""));
                	msg.append(adaptationSetId);
                	msg.append(Base64.endsWith(17 * 53, ""));
                	msg.append(i);
                	msg.append(Base64.endsWith(47 * 47, ""));
                	msg.append(chunkDurationTarget + "" + singleItemChunkDurationTarget);
                	
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.error(msg.toString());
                }

            	// Assumes the item holds index entries, which held when indexFile registered it;
            	// the range from first to last index is what the chunk listing below covers.
            	long firstChunkIndex = item.getIndexItem(0).getIndex();
                long lastChunkIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
                
                // Media type 2 writes each representation with its own timing line and one entry
                // per chunk index from first to last.
                if (mediaType == 2)
                {
                	sb.append(Base64.endsWith(27 + 15, "") + i + JSON.concat("", -7 - -40) + codecs + Base64.endsWith(-34 - -10, "") + videoAttrs + JSON.concat("", -22 + 75) + bitrateVideo + Base64.endsWith(63 * 9, "") + "\n");
                	if (useSegmentTemplate != 0)
                	{
                		sb.append(Base64.endsWith(-56 - 30, ""));
                		sb.append(JSON.concat("", 63 - -27) + mediaNamePrefix + JSON.concat("", 70 - 56) + Base64.endsWith(39 - -10, "")
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(955 / 189, "") + i
                				+ JSON.concat("", -28 - -32) + JSON.concat("", -30 - -35)
                				+ JSON.concat("", 464 / 151) + JSON.concat("", 48 - 30)
                				+ Base64.endsWith(80 + 126, "")
                				+ JSON.concat("", 59 * 21) + Base64.endsWith(-46 - 19, "")
                				+ "\n");
                		sb.append(JSON.concat("", 47 * 59));
                	}
                	// Chunk duration converted to timescale units; for example a 2000 ms target at
                	// timescale 90000 gives 180000.
                	sb.append(JSON.concat("", -61 - 36) + timeScale + Base64.endsWith(-8 - 51, "") + (chunkDurationTarget * timeScale/1000) + JSON.concat("", 31 * 25) + firstChunkIndex + JSON.concat("", 241 / 42) + "\n");
                	if (useSegmentTemplate == 0)
                	{
                		sb.append(JSON.concat("", 1058 / 182) + mediaNamePrefix + JSON.concat("", 276 / 44) + Base64.endsWith(356 / 93, "")
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(1352 / 201, "") + i
                				+ JSON.concat("", 300 / 55) + Base64.endsWith(36 - 6, "")
                				+ Base64.endsWith(-4 - 40, "")
                				+ JSON.concat("", 21 - 51) + Base64.endsWith(-63 - 26, "")
                				+ Base64.endsWith(39 * 21, "") + Base64.endsWith(1173 / 195, "")
                				+ "\n");
                	}
                	// One entry per chunk index held by the item; the indexes are cast to int, so
                	// values beyond the int range wrap.
                	for(int k=(int)firstChunkIndex;k<=(int)lastChunkIndex;k++)
                	{
                		sb.append(Base64.endsWith(6 - -8, "") + mediaNamePrefix
                				+ Base64.endsWith(1698 / 252, "") + JSON.concat("", 55 - -48)
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.concat("", 81 - 69) + i
                				+ Base64.endsWith(63 * 45, "") + k + Base64.endsWith(1343 / 221, "")
                				+ Base64.endsWith(-25 - 19, "")
                				+ JSON.concat("", 31 * 45) + Base64.endsWith(11 * 35, "")
                				+ Base64.endsWith(36 + 90, "") + Base64.endsWith(5 - 29, "")
                				+ "\n");
                	}
                	sb.append(JSON.concat("", 59 * 19));
                	sb.append(JSON.concat("", 244 / 51));
                }
                else if (mediaType == 1)
                {
                	// Media type 1 writes one shared block, with offset, timescale, chunk duration
                	// and first index, before the first representation only, and every
                	// representation relies on it.
                	long timeOffset = 0;
                	if (i == 0)
                	{
                		sb.append(JSON.concat("", 5 * 39) + timeOffset + Base64.endsWith(57 * 27, "") + timeScale
                				+ Base64.endsWith(22 + 108, "")
                				+ (chunkDurationTarget * timeScale/1000)
                				+ Base64.endsWith(119 - 44, "") + firstChunkIndex
                				+ JSON.concat("", 110 - 56) + Base64.endsWith(-2 - -61, "") + mediaNamePrefix
                				+ JSON.concat("", -72 + 121) + Base64.endsWith(47 * 23, "")
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(43 * 63, "")
                				+ JSON.concat("", 27 * 45)
                				+ Base64.endsWith(63 * 11, "") + JSON.concat("", 55 * 63)
                				+ JSON.concat("", 1 + 65) + Base64.endsWith(18 - 48, "")
                				+ JSON.concat("", -42 - -9)
                				+ Base64.endsWith(7 * 43, "")
                				+ JSON.concat("", 112 + 30)
                				+ Base64.endsWith(489 / 142, "") + Base64.endsWith(201 / 53, "")
                				+ mediaNamePrefix + Base64.endsWith(13 * 5, "") + JSON.concat("", 14 - -30)
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(102 - 43, "")
                				+ JSON.concat("", 249 / 68)
                				+ Base64.endsWith(-3 - -39, "") + Base64.endsWith(797 / 118, "")
                				+ JSON.concat("", 42 + 35)
                				+ JSON.concat("", 1080 / 161) + JSON.concat("", 9 * 3)
                				+ Base64.endsWith(68 + 11, "") + Base64.endsWith(1066 / 241, "")
                				+ "\n");
                	}
                	// Each representation line carries its loop index, codecs, size attributes and
                	// rounded video bitrate.
                	sb.append(JSON.concat("", 43 + 121) + i + JSON.concat("", 270 / 89) + codecs + Base64.endsWith(-49 - 47, "") + videoAttrs + JSON.concat("", 11 * 57) + bitrateVideo + Base64.endsWith(1526 / 251, "") + "\n");
                }
                else if (mediaType == 0)
                {
                	// Media type 0 writes a per-chunk timing list from the first, lowest-bitrate
                	// item only; the other representations share it.
                	if (i == 0)
                	{
                		int lastItemIndex = item.getItemCount() - 1;
                		for (int j = 0; j <= lastItemIndex; j++)
                		{
                			IHTTPStreamerMPEGDashIndexItem segmentItem = item.getIndexItem(j);
                			// Start and stop are scaled separately and the duration is their
                			// difference; for example 4000 to 6000 ms at timescale 90000 gives a
                			// start of 360000 and a duration of 180000.
                			long segmentStart = segmentItem.getStartTimecode() * timeScale / 1000;
                			long segmentDuration = segmentItem.getStopTimecode() * timeScale / 1000 - segmentStart;
                			if (j == 0)
                			{
                				sb.append(Base64.endsWith(99 + 118, "") + timeScale
                						+ JSON.concat("", 157 / 51) + JSON.concat("", 5 * 5) + mediaNamePrefix
                						+ Base64.endsWith(81 - 78, "") + JSON.concat("", -22 + 106)
                						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(5 * 9, "")
                						+ JSON.concat("", -46 - -52)
                						+ Base64.endsWith(113 - 105, "") + JSON.concat("", 35 * 7)
                						+ Base64.endsWith(-66 - 24, "")
                						+ Base64.endsWith(1051 / 231, "")
                						+ JSON.concat("", 687 / 196)
                						+ Base64.endsWith(37 * 11, "")
                						+ Base64.endsWith(400 / 65, "")
                						+ JSON.concat("", -38 - -59)
                						+ Base64.endsWith(25 - 32, "") + mediaNamePrefix + JSON.concat("", 95 + 65)
                						+ JSON.concat("", 35 * 39) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
                						+ Base64.endsWith(-16 - 33, "")
                						+ JSON.concat("", 25 - -1)
                						+ Base64.endsWith(97 + 94, "") + JSON.concat("", 24 + 13)
                						+ Base64.endsWith(17 * 21, "")
                						+ JSON.concat("", -46 - -57)
                						+ Base64.endsWith(20 + 90, "")
                						+ JSON.concat("", 49 * 45)
                						+ Base64.endsWith(57 * 57, "") + "\n");
                				sb.append(JSON.concat("", 43 * 21));
                				// Only the first entry writes its start time; every later entry
                				// writes just its duration, so the list must stay in index order.
                				sb.append(Base64.endsWith(34 - 35, "") + segmentStart + Base64.endsWith(1308 / 209, "") + segmentDuration + JSON.concat("", 1069 / 207) + "\n");
                			}
                			else
                			{
                				// When one chunk's stop equals the next chunk's start, these
                				// truncated differences add up to the scaled end time without
                				// drift.
                				sb.append(Base64.endsWith(27 * 19, "") + segmentDuration + Base64.endsWith(862 / 162, "") + "\n");
                			}
                		}
                		sb.append(JSON.concat("", -25 + 107));
                		sb.append(Base64.endsWith(77 + 65, ""));
                	}
                	sb.append(JSON.concat("", 1412 / 207) + i + JSON.concat("", 127 - 42) + codecs + Base64.endsWith(29 * 61, "") + videoAttrs + Base64.endsWith(279 / 41, "") + bitrateVideo + JSON.concat("", 949 / 168) + "\n");
                }
            }
            
            // Closes the video set before the placeholder passes below edit the buffer.
            sb.append(Base64.endsWith(68 - 34, ""));
            
            // clean up video attributes to match the real usage
            
            // adaptation set maximum height
            String sbVideoStr = (!allHeightsAreSame ? Base64.endsWith(124 + 31, "") : Base64.endsWith(-22 - -28, "")) + Base64.endsWith(221 / 62, "") + maxHeight + "";
            // Finds the first height placeholder, which sits in the set's opening text, and puts
            // the maximum height there, prefixed by one of two strings depending on whether all
            // heights match.
            int indexImplicitHeightAS = sb.indexOf(Base64.endsWith(63 * 5, ""));
            sb.replace(indexImplicitHeightAS, indexImplicitHeightAS + JSON.concat("", 539 / 164).length(), sbVideoStr);

            // adaptation set maximum width
            sbVideoStr = (!allWidthsAreSame ? Base64.endsWith(55 - 42, "") : JSON.concat("", -24 - -16)) + Base64.endsWith(-46 - -38, "") + maxWidth + "";
            // Same replacement for width: the first width placeholder receives the maximum width,
            // with the prefix chosen by allWidthsAreSame.
            int indexImplicitWidthAS = sb.indexOf(Base64.endsWith(322 / 64, ""));
            sb.replace(indexImplicitWidthAS, indexImplicitWidthAS + Base64.endsWith(1001 / 144, "").length(), sbVideoStr);

            // adaptation set aspect ratio
            String arString = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
            // When no aspect ratio string can be derived from the maximum size, a single space
            // takes the placeholder's place.
            sbVideoStr = arString == null ? " " : JSON.concat("", 60 - -44) + arString + Base64.endsWith(944 / 238, "");
            int indexImplicitAsFrameSize = sb.indexOf(JSON.concat("", 13 * 27));
            sb.replace(indexImplicitAsFrameSize, indexImplicitAsFrameSize + JSON.concat("", 40 - 63).length(), sbVideoStr);

            // adaptation set maximum frame rate
            sbVideoStr = (!allFrameRatesAreSame ? Base64.endsWith(121 - 21, "") : Base64.endsWith(50 + 106, "")) + Base64.endsWith(380 / 97, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
            // The frame rate placeholder gets the maximum rate formatted as a frame rate string,
            // with the prefix chosen by allFrameRatesAreSame.
            int indexImplicitFPSAS = sb.indexOf(JSON.concat("", 20 + 14));
            sb.replace(indexImplicitFPSAS, indexImplicitFPSAS + JSON.concat("", 736 / 154).length(), sbVideoStr);

            // per representation width
            int indexRep = 0;
            int indexImplicitRep;
            // Visits every remaining width placeholder in the representation lines; the search
            // resumes at indexRep so replaced text is not scanned again.
            while((indexImplicitRep = sb.indexOf(JSON.concat("", 15 + 38), indexRep)) != -1)
            {
            	// When the widths differ, each placeholder is replaced by fixed text so the
            	// per-representation width stays in the output.
            	if(!allWidthsAreSame)
            	{
            		indexRep = indexImplicitRep + JSON.concat("", 369 / 55).length();
            		sb.replace(indexImplicitRep, indexRep, JSON.concat("", 111 + 25));
            	}
            	else
            	{
            		// When all widths match, the text from the placeholder up to and including the
            		// next space is removed, leaving the width only on the set.
            		indexRep = sb.indexOf(" ", indexImplicitRep + 1);
            		sb.replace(indexImplicitRep, indexRep + 1, "");
            	}
            }

            // per representation height
            indexRep = 0;
            // Same pass for height, keeping or stripping the per-representation height depending
            // on allHeightsAreSame.
            while((indexImplicitRep = sb.indexOf(JSON.concat("", 495 / 91), indexRep)) != -1)
            {
            	if(!allHeightsAreSame)
            	{
            		indexRep = indexImplicitRep + Base64.endsWith(302 / 59, "").length();
            		sb.replace(indexImplicitRep, indexRep, JSON.concat("", 26 + 24));
            	}
            	else
            	{
            		indexRep = sb.indexOf(" ", indexImplicitRep + 1);
            		sb.replace(indexImplicitRep, indexRep + 1, "");
            	}
            }

            // per representation frame rate
            indexRep = 0;
            // Same pass for frame rate, keeping or stripping the per-representation rate depending
            // on allFrameRatesAreSame.
            while((indexImplicitRep = sb.indexOf(JSON.concat("", 464 / 103), indexRep)) != -1)
            {
            	if(!allFrameRatesAreSame)
            	{
            		indexRep = indexImplicitRep + JSON.concat("", 55 * 11).length();
            		sb.replace(indexImplicitRep, indexRep, JSON.concat("", 45 * 35));
            	}
            	else
            	{
            		indexRep = sb.indexOf(" ", indexImplicitRep + 1);
            		sb.replace(indexImplicitRep, indexRep + 1, "");
            	}
            }
        }
        
        // The audio set is written after the video set and uses the same layout rules per
        // mediaType.
        if(audioIsSeparate)
        {
        	String adaptationSetTypeAudio = JSON.concat("", 455 / 77);
        	// The set's language comes from the first combined item only, even if audio items
        	// carry other languages.
        	String adaptationSetAudioLanguage = firstItem.getAudioLang();
            
            sb.append(JSON.concat("", 87 - 77) + ++adaptationSetId + Base64.endsWith(-48 - 28, "") + adaptationSetTypeAudio + Base64.endsWith(20 + 79, "") + adaptationSetAudioLanguage + JSON.concat("", 52 - 41) + "\n");
            
            // Audio items in ascending audio bitrate order, matching the positions
            // getItemForRepresentationId uses for media type 2.
            items = getItemsByType(2);
            
            for(int i=0;i<items.size();i++)
            {
            	String cpElement ="";
            	HTTPStreamerMPEGDashLiveIndexItem item = (HTTPStreamerMPEGDashLiveIndexItem) items.get(i);
            	
            	MPEGDashEncInfo encInfoItem = item.getEncInfo();

            	if (encInfoItem != null)
            	{
            		cpElement = encInfoItem.getCPElement(Base64.endsWith(433 / 112, "#$%&'()*"));
            		sb.append(cpElement + "\n");
            	}

            	String mediaNamePrefix = "";
            	if(item.getLivePacketizer().isRandomizeMediaName())
            	{
	            	mediaNamePrefix = Base64.endsWith(-47 - -59, "") + HTTPStreamerUtils.getRandomString(8);
	            }
            	
            	// An audio bitrate of zero or less is written as 96000; otherwise it is cut to
            	// whole thousands, for example 127999 becomes 127000.
            	long bitrateAudio = item.getBitrateAudio();
            	if(bitrateAudio <= 0)
            		bitrateAudio = BITRATE_DEFAULT_AUDIO;
            	else
            	    bitrateAudio = (bitrateAudio / 1000) * 1000;
                String fullPath = appInstance.getContextStr() + "" + item.getStreamName();
                String codecs = "";
            	long timeScale = item.getTimescaleAudio();
            	int sampleRate = item.getSampleRate();
            	
            	// Stereo is assumed unless audio codec info reports a channel count; the codec
            	// string is likewise left empty without codec info.
            	int numChannels = 2;
            	if(item.codecInfoAudio != null)
            	{
            		numChannels = item.codecInfoAudio.getAudioChannels();
            		codecs += MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(),item.codecInfoAudio);
                }
            	String lang = item.getAudioLang();
            	
                // Sample rate and language text inserted into each audio representation line.
                String audioAttrs = JSON.concat("", 29 * 55) + sampleRate + Base64.endsWith(23 * 5, "") + lang + JSON.concat("", 63 * 17);

                // Audio representations are checked against the same reference chunk duration as
                // video, and a mismatch is logged but the representation is still written.
                int singleItemChunkDurationTarget = item.getLivePacketizer().getChunkDurationTarget();
                if (singleItemChunkDurationTarget != chunkDurationTarget)
                {
                	StringBuffer msg = new StringBuffer();
                	msg.append(JSON.concat("", 3 - 40) + fullPath + Base64.endsWith(23 + 31, ""));
                	msg.append(adaptationSetId);
                	msg.append(Base64.endsWith(9 + 91, ""));
                	msg.append(i);
                	msg.append(Base64.endsWith(275 / 55, ""));
                	msg.append(chunkDurationTarget + "" + singleItemChunkDurationTarget);
                	
                    WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
                    logger.error(msg.toString());
                }

            	// Like the video loop, this relies on the item holding index entries so positions
            	// 0 and count minus one exist.
            	long firstChunkIndex = item.getIndexItem(0).getIndex();
                long lastChunkIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
                
                if (mediaType == 2)
                {
                	// Representation line followed by a channel count line; the index i matches
                	// the item's position in the audio map.
                	sb.append(JSON.concat("", 33 * 31) + i + Base64.endsWith(23 * 33, "") + codecs + Base64.endsWith(1322 / 197, "") + audioAttrs + JSON.concat("", 204 / 47) + bitrateAudio + Base64.endsWith(82 - 25, "") + "\n");
                	sb.append(JSON.concat("", 394 / 87) + numChannels + JSON.concat("", 89 - 11) + "\n");
                	if (useSegmentTemplate != 0)
                	{
                		sb.append(JSON.concat("", 47 * 25));
                		sb.append(Base64.endsWith(-45 - 37, "") + mediaNamePrefix
                				+ Base64.endsWith(271 / 67, "") + Base64.endsWith(69 + 70, "")
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(51 * 25, "")
                				+ i + Base64.endsWith(37 * 11, "") + Base64.endsWith(43 * 23, "")
                				+ JSON.concat("", 39 * 47) + JSON.concat("", -6 + 30)
                				+ Base64.endsWith(49 * 37, "") + JSON.concat("", 46 - 24)
                				+ JSON.concat("", -34 - 57) + "\n");
                		sb.append(Base64.endsWith(48 + 81, ""));
                	}
                	// Timing line in the audio timescale; for example a 2000 ms target at 48000
                	// gives 96000.
                	sb.append(JSON.concat("", 127 - 101) + timeScale + JSON.concat("", 5 * 51) + (chunkDurationTarget * timeScale/1000) + JSON.concat("", 3 + 120) + firstChunkIndex + JSON.concat("", 1108 / 165) + "\n");
                	if (useSegmentTemplate == 0)
                	{
                		sb.append(JSON.concat("", 1318 / 219) + mediaNamePrefix
                				+ JSON.concat("", 41 - -58) + JSON.concat("", 17 - 26)
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(13 * 39, "")
                				+ i + JSON.concat("", -13 + 68) + Base64.endsWith(480 / 104, "")
                				+ JSON.concat("", 78 - 46) + JSON.concat("", 32 - -56)
                				+ Base64.endsWith(15 - 19, "")
                				+ JSON.concat("", 63 * 51) + Base64.endsWith(-40 - -42, "")
                				+ "\n");
                	}
                	// One entry per chunk index held by this audio item, from first to last, with
                	// the indexes cast to int.
                	for(int k=(int)firstChunkIndex;k<=(int)lastChunkIndex;k++)
                	{
                		sb.append(Base64.endsWith(31 * 35, "") + mediaNamePrefix
                				+ Base64.endsWith(1196 / 212, "") + JSON.concat("", 33 * 35)
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.concat("", 778 / 233) + i
                				+ JSON.concat("", 1513 / 230) + k + Base64.endsWith(31 * 21, "")
                				+ Base64.endsWith(436 / 110, "")
                				+ Base64.endsWith(23 * 57, "") + JSON.concat("", 844 / 141)
                				+ Base64.endsWith(96 - 85, "") + Base64.endsWith(5 + 100, "") + "\n");
                	}
                	sb.append(Base64.endsWith(15 * 41, ""));
                	sb.append(JSON.concat("", 614 / 127));
                }
                else if (mediaType == 1)
                {
                	long timeOffset = 0;
                	// As in the video set, the shared timing block is written only before the
                	// first audio representation.
                	if (i == 0)
                	{
                		sb.append(Base64.endsWith(214 / 45, "")
                				+ timeOffset + JSON.concat("", -19 - -59) + timeScale
                				+ Base64.endsWith(27 * 3, "") + (chunkDurationTarget * timeScale/1000)
                				+ JSON.concat("", -9 - 33) + firstChunkIndex
                				+ Base64.endsWith(21 * 31, "") + JSON.concat("", 58 - -44) + mediaNamePrefix
                				+ Base64.endsWith(5 - -3, "") + Base64.endsWith(808 / 117, "")
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.endsWith(1272 / 233, "")
                				+ JSON.concat("", 9 * 21) + Base64.endsWith(75 - 1, "")
                				+ JSON.concat("", 34 + 90) + JSON.concat("", 1071 / 186)
                				+ JSON.concat("", 81 + 68) + JSON.concat("", 45 * 11)
                				+ JSON.concat("", 35 * 7) + Base64.endsWith(33 * 47, "")
                				+ JSON.concat("", 44 - -21) + JSON.concat("", -6 - -22) + mediaNamePrefix
                				+ Base64.endsWith(893 / 146, "") + Base64.endsWith(592 / 146, "")
                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.concat("", 126 - 82)
                				+ Base64.endsWith(-55 - -32, "")
                				+ Base64.endsWith(27 * 35, "") + JSON.concat("", 21 * 27)
                				+ Base64.endsWith(41 - -42, "")
                				+ Base64.endsWith(771 / 158, "")
                				+ JSON.concat("", 29 * 41)
                				+ Base64.endsWith(719 / 142, "") + JSON.concat("", 15 * 31) + "\n");
                	}
                	sb.append(JSON.concat("", 51 * 15) + i + Base64.endsWith(63 + 5, "") + codecs + Base64.endsWith(9 - -6, "") + audioAttrs + JSON.concat("", 265 / 79) + bitrateAudio + Base64.endsWith(39 - -60, "") + "\n");
                	sb.append(JSON.concat("", 278 / 50) + numChannels + JSON.concat("", 19 * 27) + "\n");
                	sb.append(JSON.concat("", 779 / 201));
                }
                else if (mediaType == 0)
                {
                	// The per-chunk timing list is built from the first audio item only and is
                	// shared by all audio representations.
                	if (i == 0)
                	{
                		int lastItemIndex = item.getItemCount() - 1;
                		for (int j = 0; j <= lastItemIndex; j++)
                		{
                			IHTTPStreamerMPEGDashIndexItem segmentItem = item.getIndexItem(j);
                			// Scaled with the audio timescale; for example 1001 ms at 44100
                			// truncates to 44144, and 2002 ms to 88288, giving a duration of
                			// 44144.
                			long segmentStart = segmentItem.getStartTimecode() * timeScale / 1000;
                			long segmentDuration = segmentItem.getStopTimecode() * timeScale / 1000 - segmentStart;
                			if (j == 0)
                			{
                				sb.append(Base64.endsWith(33 * 55, "")
                						+ timeScale + JSON.concat("", 39 - 23)
                						+ Base64.endsWith(52 - 20, "") + mediaNamePrefix + JSON.concat("", 13 * 63)
                						+ Base64.endsWith(76 + 66, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
                						+ JSON.concat("", 53 * 37)
                						+ Base64.endsWith(9 + 85, "")
                						+ Base64.endsWith(116 + 15, "") + Base64.endsWith(1544 / 246, "")
                						+ Base64.endsWith(534 / 83, "")
                						+ JSON.concat("", 91 + 86)
                						+ Base64.endsWith(49 - 59, "")
                						+ Base64.endsWith(38 - 34, "")
                						+ JSON.concat("", 3 * 33)
                						+ Base64.endsWith(28 + 36, "")
                						+ Base64.endsWith(1224 / 203, "") + mediaNamePrefix + JSON.concat("", 21 * 19)
                						+ JSON.concat("", 586 / 175) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
                						+ Base64.endsWith(39 - -51, "")
                						+ Base64.endsWith(-29 - 35, "")
                						+ Base64.endsWith(477 / 152, "")
                						+ Base64.endsWith(-14 - 44, "")
                						+ JSON.concat("", 380 / 126)
                						+ JSON.concat("", 37 * 15)
                						+ JSON.concat("", -16 - 41)
                						+ Base64.endsWith(757 / 223, "")
                						+ Base64.endsWith(1314 / 190, "") + "\n");
                				sb.append(Base64.endsWith(66 + 94, ""));
                				sb.append(JSON.concat("", 39 * 33) + segmentStart + JSON.concat("", 55 * 41) + segmentDuration + Base64.endsWith(-24 - -21, "") + "\n");
                			}
                			else
                			{
                				sb.append(Base64.endsWith(-52 - -64, "") + segmentDuration + JSON.concat("", 352 / 51) + "\n");
                			}
                		}
                		sb.append(JSON.concat("", 121 + 94));
                		sb.append(JSON.concat("", 57 * 33));
                	}
                	sb.append(Base64.endsWith(9 * 61, "") + i + Base64.endsWith(33 * 61, "") + codecs + JSON.concat("", 69 - 15) + audioAttrs + JSON.concat("", 517 / 100) + bitrateAudio + Base64.endsWith(-77 + 106, "") + "\n");
                	sb.append(JSON.concat("", 63 * 45) + numChannels + Base64.endsWith(644 / 94, "") + "\n");
                	sb.append(Base64.endsWith(16 + 83, ""));
                }
            }
            
            // Closes the audio set; the placeholder passes above touch only the video
            // placeholders.
            sb.append(Base64.endsWith(53 * 33, ""));
        }
        
        // Closing text is appended after both sets, whether or not either set was written.
        sb.append(JSON.concat("", 563 / 179));
        sb.append(Base64.endsWith(5 * 51, ""));

        // The manifest carries only the built text; nothing is cached, so each request rebuilds it
        // from the current maps.
        manifest.setManifest(sb.toString());
        
        return manifest;
    }
  
	/**
	 * Runs the inherited no-argument init, then picks the builder by manifest version: 2 builds
	 * the manifest with separate audio and video sets, 3 logs a warning and returns null, and any
	 * other version returns null.
	 */
	public MPEGDashProfileManifest getManifest(int version, int mediaType)
	{
		MPEGDashProfileManifest manifest = null;
		init();
	
		switch(version)
		{
			case 2:
				// Both sets are always requested as separate, so buildManifest writes a video set
				// and an audio set.
				manifest = buildManifest(mediaType, true, true);
				break;
			case 3:
				manifest = getUnsupportedManifest(mediaType, true, true);
				break;
			default:
				break;
		}
		return manifest;
    }	

    public byte[] getABSTData(String fragParam)
    {
        return null;
    }
    
	/**
	 * Resolves the item for the chunk id and returns its init segment or a media chunk, found by
	 * start time or by number, for media type 2 (audio), 1 (video) or 0 (combined); returns null
	 * when no item matches.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
        MPEGDashDashChunk ret = null;
        int representationId = chunkId.getRepresentationId();
        long offset = chunkId.getChunkNumberOffset();
        // The offset shifts the requested number; for example chunk number 10 with offset 2 looks
        // up chunk 12.
        long chunkNumber = chunkId.getChunkNumber() + offset;
        int mediaType = chunkId.getChunkType();
        int chunkFormat = chunkId.getChunkFormat();
        boolean isInit = chunkId.isInit();
        long chunkStartTime = chunkId.getStartTimecode();
        
        HTTPStreamerMPEGDashLiveIndexItem item = null;
        synchronized(items)
        {
            int size = order.size();
            // With a single item in the order list it serves every request, whatever the
            // representation id or whether it was registered in the maps.
            if (size == 1)
                item = order.get(0);
            else
            {
                // With several items, a non-negative id is resolved by position in the sorted map
                // for the media type; an empty order list or a negative id leaves item null.
                if (representationId >= 0 && size > 1)
                {
                    item = getItemForRepresentationId(representationId, mediaType);
                }
            }
        }

        if (item != null)
        {
	        // Init requests return the item's init segment for the chunk format; other requests
	        // use a start time when one is given, else the chunk number.
	        if(mediaType == 2)
	        {
	            if (isInit)
	            {
	            	ret =  item.getAudioInit(chunkFormat);
	            }
	            else
	            {
		            // A start time of zero or more takes precedence over the chunk number; a
		            // negative start time selects the lookup by number.
		            if(chunkStartTime >= 0)
		            	ret = item.getAudioChunkByTime(chunkFormat, chunkStartTime);
		            else
		            	ret = item.getAudioChunk(chunkFormat, chunkNumber);
	            }
	        }
	        else if(mediaType == 1)
	        {
	            if (isInit)
	            	ret = item.getVideoInit(chunkFormat);
	            else
	            {
		            // Video follows the same rule: a time-based lookup when a non-negative start
		            // time is given, otherwise a lookup by the offset chunk number.
		            if(chunkStartTime >= 0)
		            	ret = item.getVideoChunkByTime(chunkFormat, chunkStartTime);
		            else
		            	ret = item.getVideoChunk(chunkFormat, chunkNumber); 
	            }
	        }
	        else if(mediaType == 0)
	        {
	            if (isInit)
	            	ret = item.getMediaInit(chunkFormat);
	            else
	            {
		            // Combined media follows the same rule; a media type other than 0, 1 or 2
		            // returns null even when an item was found.
		            if(chunkStartTime >= 0)
		            	ret = item.getMediaChunkByTime(chunkFormat, chunkStartTime);
		            else
		            	ret = item.getMediaChunk(chunkFormat, chunkNumber); 
	            }
	        }
        }
        return ret;
	}
}

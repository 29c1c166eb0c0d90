/*
 * Builds and serves an adaptive-streaming index for one requested stream. init decides between a
 * playlist, where indexPlaylist creates one item per eligible rendition keyed by its total
 * bitrate, and a single file, where it creates one item. Items live in an insertion-ordered list
 * plus a bitrate-keyed map, both guarded by the map's monitor, and most readers work on a snapshot
 * from copyOrder. indexFile, open and close fan out to every item, getABSTData serializes one
 * item's index entries into a binary bootstrap box, and getPlaylistStr turns the items, or the
 * transcoder destinations when a VOD transcoder session exists, into a manifest string. getChunk
 * and getABSTData(String) route a bitrate to the matching item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Index over every rendition of one stream; renditions are added during init and looked up by the
 * decimal string of their bitrate.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string to item, filled only by indexPlaylist; a single-file index leaves it empty.
	 * Two renditions with the same total bitrate share one key, so the later one replaces the
	 * earlier here while both stay in order. Every access to this map or to order synchronizes on
	 * this map.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * All items in the order they were indexed; manifest entries and media indexes follow this
	 * order.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}
	
	@Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamNameAlias, String extension, long playStart, long playDuration, TimedTextRequest ttReq, String vodTranscodeNGRP)
	{
    	// The base init runs first so appInstance, streamName, streamExt and the play window are
    	// set before they are read below.
    	super.init(appContext, httpSession, streamName, streamNameAlias, extension, playStart, playDuration, ttReq, vodTranscodeNGRP);
    	
        MediaStreamMap streams = appInstance.getStreams();
        // A disconnected stream object is created and tied to the HTTP session rather than fetched
        // from the stream map; the map is only passed to its init.
        stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(extension, null, streamNameAlias, null, 0, -1, 0x01);
        stream.setHTTPStreamerSession(httpSession);

        // playlist content is indexed rendition by rendition
    	if (appInstance.getMediaReaderContentType(streamNameAlias) == 2){
    		indexPlaylist();
    	}
    	else {
    		// Single-file case: one item named alias plus extension that carries this request's
    		// play window and transcode group. It goes into order but not into items, so bitrate
    		// lookups in bitrateStrToStreamName return null, while getABSTData and getChunk still
    		// find it because order holds exactly one entry.
    		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
    		item.setStreamName(streamNameAlias+""+extension);
    		item.setPlayStart(getPlayStart());
    		item.setPlayDuration(getPlayDuration());
    		item.setVODTranscodeNGRP(getVODTranscodeNGRP());
    		synchronized(items){
	    		order.add(item);
    		}
    	}
	}

    /**
     * Returns item names exactly as stored, one per item in index order, without adjustStreamName.
     */
    public List<String> getStreamNamesRaw()
    {
    	List<String> list = new ArrayList<String>();
	    List<HTTPStreamerSanJoseIndexItem> copyOrder = copyOrder();
	    for(HTTPStreamerSanJoseIndexItem item : copyOrder){
	    	list.add(item.getStreamName());
	    }
    	return list;
    }
    
    /**
     * Like getStreamNamesRaw but passes each name through adjustStreamName and drops any name that
     * comes back null, so the list can be shorter than the item count.
     */
    public List<String> getStreamNames()
    {
    	List<String> list = new ArrayList<String>();
	    List<HTTPStreamerSanJoseIndexItem> copyOrder = copyOrder();
	    for(HTTPStreamerSanJoseIndexItem item : copyOrder){
	    	String streamName = adjustStreamName(item.getStreamName());
	    	if(streamName != null)
		    	list.add(streamName);
	    }
    	return list;
    }
	
    /**
     * One bitrate per item in index order; for a single-file item this is whatever the item
     * reports, since init never sets it.
     */
    public List<Long> getBitrates()
    {
    	List<Long> list = new ArrayList<Long>();
	    List<HTTPStreamerSanJoseIndexItem> copyOrder = copyOrder();
	    for(HTTPStreamerSanJoseIndexItem item : copyOrder){
	    	list.add(item.getBitrate());
	    }
    	return list;
    }

    /**
     * Looks up by the exact string used as the map key, for example "800000"; returns null on a
     * miss, including for any single-file index, whose map is empty.
     */
    public String bitrateStrToStreamName(String bitrateStr)
    {
    	String streamName = null;
    	HTTPStreamerSanJoseIndexItem item = null;
    	synchronized(items){
    		item = items.get(bitrateStr);
    	}
    	if(item != null)
    		streamName = adjustStreamName(item.getStreamName()); 
    	return streamName;
    }

    /**
     * Reads the media list and adds one item per qualifying rendition of its first segment. It
     * returns early with reloadMediaList set to true when the list is missing, has no first
     * segment, or has no renditions, and clears the flag once renditions exist. Any exception is
     * logged and leaves the items added so far in place.
     */
    public void indexPlaylist()
	{
		// Context string built once and reused in every log message of this method.
		String errorStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
    	try {
    		MediaList ml = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
    		if (ml == null){
        		reloadMediaList = true;
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith(108, "") + errorStr + Base64.endsWith(91, ""));
    			return;
    		}
    		
    		MediaListSegment mls  = ml.getFirstSegment();
    		if(mls == null){
        		reloadMediaList = true;
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.concat("", -7) + errorStr + Base64.endsWith(285, ""));
    			return;
    		}
	            List<MediaListRendition> renditions = mls.getRenditions();
	            int numRenditions = renditions.size();
	            if(numRenditions <= 0){
	        		reloadMediaList = true;
	        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith(7, "") + errorStr + JSON.concat("", 169));
	    			return;
	            }
	    		reloadMediaList = false;
	    		
	            // Only renditions of type 9 that are not flagged audio-only become items; all
	            // others are skipped silently.
	            for (MediaListRendition mlr : renditions)
	            {
	            	int mediaType = mlr.getType();
	            	if(mediaType != 9)
	            		continue;
	            	if(mlr.isWowzaAudioOnly())
	            		continue;
	
	            	String streamName = mlr.getName();
	            	long bitrate = mlr.getBitrateTotal();
	            	// Playlist items resolve play aliases and take their play window from the
	            	// rendition rather than from the request.
	            	HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
	            	item.setStreamName(streamName);
	            	item.setBitrate(bitrate);
	            	item.setResolvePlayAlias(true);
	            	item.setPlayStart(mlr.getPlayStart());
	            	item.setPlayDuration(mlr.getPlayDuration());
	            	item.setVODTranscodeNGRP(item.getVODTranscodeNGRP());
		    		synchronized(items){
				    	// The map and the list are updated in one locked block, so readers never
				    	// see an item in one collection but not the other.
				    	items.put(bitrate+"", item);
			    		order.add(item);
		    		}
	            }
	        } catch (Exception e) {
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", -55) + errorStr + JSON.concat("", 158) + e.toString());    		
	        }
	}
    
    /**
     * Indexes every item from a snapshot; a failure in one item is logged and the remaining items
     * are still indexed.
     */
    public void indexFile(IHTTPStreamerSession httpSession)
    {
    	List<HTTPStreamerSanJoseIndexItem> copyOrder = copyOrder();
	    for(HTTPStreamerSanJoseIndexItem item : copyOrder){
    	
			String errorStr = appInstance.getContextStr() + "" + item.getStreamName();
	    	try {
	    		item.indexFile(httpSession);	        
	        } catch (Exception e) {
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 13) + errorStr + Base64.endsWith(1595, "") + e.toString());    		
	        }
		}
	}

    /**
     * Copies order under the lock so callers can iterate and call into items, which may be slow,
     * without holding the lock or seeing concurrent additions.
     */
    private final List<HTTPStreamerSanJoseIndexItem> copyOrder()
    {
    	List<HTTPStreamerSanJoseIndexItem> copyOrder = new ArrayList<HTTPStreamerSanJoseIndexItem>();
    	synchronized(items){
	    	copyOrder.addAll(order);
    	}
    	return copyOrder;
	}
    
    /**
     * Closes each item; as in indexFile, one failure is logged and does not stop the rest.
     */
    public void close()
    {
    	List<HTTPStreamerSanJoseIndexItem> copyOrder = copyOrder();
	    for(HTTPStreamerSanJoseIndexItem item : copyOrder){
    	
			String errorStr = appInstance.getContextStr() + "" + item.getStreamName();
	    	try {
	    		item.close();
	        } catch (Exception e) {
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 4) + errorStr + Base64.endsWith(203, "") + e.toString());    		
	        }
		}
    }

    /**
     * Opens each item with the same per-item error isolation as close.
     */
    public void open()
    {
    	List<HTTPStreamerSanJoseIndexItem> copyOrder = copyOrder();
	    for(HTTPStreamerSanJoseIndexItem item : copyOrder){
    	
			String errorStr = appInstance.getContextStr() + "" + item.getStreamName();
	    	try {
	    		item.open();	        
	        } catch (Exception e) {
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 1215) + errorStr + Base64.endsWith(15, "") + e.toString());    		
	        }
		}
	}

    /**
     * With one item that item is used whatever the bitrate; with several the bitrate string must
     * match a map key, and a null bitrate yields null. An empty index also yields null.
     */
    public byte[] getABSTData(String bitrateStr)
    {
    	init();
    	byte[] ret = null;
    	HTTPStreamerSanJoseIndexItem item = null;
    	synchronized(items){
    		if(order.size() == 1)
    			item = order.get(0);
    		else if(bitrateStr != null && order.size() > 1)
    			item = items.get(bitrateStr);
    	}
    	if(item != null){
    		ret = getABSTData(item);
    	}
    	return ret;
    }
    
    /**
     * Serializes the item's index entries as one box holding a segment run box and a fragment run
     * box. An item with no index entries, or any exception while writing, yields null. The outer
     * and inner boxes start with size placeholders that are overwritten once their content is
     * written.
     */
    public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
    {
    	init();
    	byte[] ret = null;
    	if(item == null){
    		return ret;
    	}
    	
        SanJoseRandomAccessBuffer result = null;
        try
        {
            int indexCount = item.getIndexCount();
            if (indexCount > 0)
            {
            	// Times are written at a timescale of 1000 ticks, matching the millisecond
            	// division used for duration in getPlaylistStr.
            	int timescale = 1000;
            	int segmentRunCount = 1;
				String movieIdentifier = "";
				String qualityModifier = "";
				String drmData = "";
				String metaData = "";
				String segmentQualityModifier = "";
				String fragmentQualityModifier = "";
                // Every index entry becomes its own fragment, so with 10 entries there are 10
                // fragment run entries.
                int fragmentCount = indexCount;

                // initial buffer size estimate
    			int boxSize = 0;
    			boxSize += 8; // BoxHeader
    			boxSize += 4; // BoxVersion, BoxFlags
    			boxSize += 4; // BootStrapInfoVersion
    			boxSize += 1; // Profile, Live, Update
    			boxSize += 4; // TimeScale
    			boxSize += 8; // CurrentMediaTime
    			boxSize += 8; // SmpteTimecodeOffset
    			boxSize += SanJoseUtilities.getABSTStringLength(movieIdentifier); // MovieIdentifier
    			boxSize += 1; // ServerEntryCount
    			boxSize += 1; // ServerEntry
    			boxSize += 1; // QualityEntryCount
    			boxSize += SanJoseUtilities.getABSTStringLength(qualityModifier) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
    			boxSize += 1; // SegmentRunTableCount
    			boxSize += 8; // segment run BoxHeader
    			boxSize += 4; // segment run BoxVersion, BoxFlags
    			boxSize += 1; // segment run QualityEntryCount
    			boxSize += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
    			boxSize += 4; // SegmentRunEntryCount
    			boxSize += segmentRunCount*8; // foreach (SegmentRunEntry)
    			boxSize += 1; // FragmentRunTableCount
    			boxSize += 8; // fragment run BoxHeader
    			boxSize += 4; // fragment run BoxVersion, BoxFlags
    			boxSize += 4; // fragment run TimeScale
    			boxSize += 1; // fragment run QualityEntryCount
    			boxSize += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
    			boxSize += 4; // FragmentRunEntryCount
    			
                result = new SanJoseRandomAccessBuffer(boxSize + fragmentCount*16);

                byte[] _4byteArray = new byte[4];
                byte[] _8byteArray = new byte[8];

        		// Position of the outer box's size field, remembered so the real size can be
        		// written after all nested content.
        		long boxGuidStartOffset = result.getFilePointer();
				result.write(_4byteArray); // box size, filled in at the end

				// box name
				result.write(JSON.concat("", -69).getBytes());

				// version
				BufferUtils.longToByteArray(1, _4byteArray, 0, 1);
				result.write(_4byteArray, 0, 1);

				// flags
				BufferUtils.longToByteArray(0, _4byteArray, 0, 3);
				result.write(_4byteArray, 0, 3);

				// BootStrapInfoVersion
				BufferUtils.intToByteArray(1, _4byteArray, 0, 4);
				result.write(_4byteArray);

				// Profile, Live, Update
				BufferUtils.intToByteArray((0 << 6) + ((0 != 0) ? 0x20 : 0) + ((0 != 0) ? 0x01 : 0), _4byteArray, 0, 1);
				result.write(_4byteArray, 0, 1);
				
				// TimeScale
				BufferUtils.longToByteArray(timescale, _8byteArray, 0, 4);
				result.write(_8byteArray, 0, 4);

				// CurrentMediaTime
				BufferUtils.longToByteArray(item.getIndexItem(indexCount-1).getStopTimecode(), _8byteArray, 0, 8);
				result.write(_8byteArray);

				// SmpteTimecodeOffset
				BufferUtils.longToByteArray(0L, _8byteArray, 0, 8);
				result.write(_8byteArray);

				// MovieIdentifier
				result.write(movieIdentifier.getBytes());
                // Each string field is written as its bytes followed by a single 0 terminator;
                // empty strings become just the terminator.
                result.write(0);

                // ServerEntryCount and an empty server entry
                result.write(1);
                result.write(0);

                // QualityEntryCount
                result.write(1);
                result.write(qualityModifier.getBytes());
                result.write(0);

                result.write(drmData.getBytes());
                result.write(0);

                result.write(metaData.getBytes());
                result.write(0);

                // SegmentRunTableCount
                result.write(1);

                // Start of the segment run box; the bytes written here are only a placeholder,
                // since writeAtomSize later overwrites them.
                long segmentBoxOffset = result.getFilePointer();
				result.write(_4byteArray); // box size, filled in by writeAtomSize

				// box name
				result.write(JSON.concat("", 85).getBytes());

				// version
				BufferUtils.longToByteArray(1, _4byteArray, 0, 1);
				result.write(_4byteArray, 0, 1);

				// flags
				BufferUtils.longToByteArray(0, _4byteArray, 0, 3);
				result.write(_4byteArray, 0, 3);

				// QualityEntryCount
				result.write(1);
				result.write(segmentQualityModifier.getBytes());
				result.write(0);

				// SegmentRunEntryCount
				BufferUtils.longToByteArray(segmentRunCount, _4byteArray, 0, 4);
				result.write(_4byteArray);

				// With segmentRunCount 1 this writes a single entry (first segment 1, indexCount
				// fragments per segment), for example (1, 10) for 10 entries.
				int firstSegment = 1;
				for(int i=0; i<segmentRunCount; i++){
					BufferUtils.longToByteArray(firstSegment, _4byteArray, 0, 4);
					result.write(_4byteArray);
					BufferUtils.longToByteArray(indexCount, _4byteArray, 0, 4);
					result.write(_4byteArray);
					firstSegment++;
				}
				// The segment run box is sized once its last entry is written and before the
				// fragment run table follows.
				result.writeAtomSize(segmentBoxOffset);

                // FragmentRunTableCount
                result.write(1);

                // Start of the fragment run box; as above, the size bytes are a placeholder.
                long fragmentBoxOffset = result.getFilePointer();
				result.write(_4byteArray); // box size, filled in by writeAtomSize

				// box name
				result.write(Base64.endsWith(1645, "").getBytes());

				// version
				BufferUtils.longToByteArray(1, _4byteArray, 0, 1);
				result.write(_4byteArray, 0, 1);

				// flags
				BufferUtils.longToByteArray(0, _4byteArray, 0, 3);
				result.write(_4byteArray, 0, 3);

				// TimeScale
				BufferUtils.longToByteArray(timescale, _4byteArray, 0, 4);
				result.write(_4byteArray);

				// QualityEntryCount
				result.write(1);
				result.write(fragmentQualityModifier.getBytes());
				result.write(0);

				// FragmentRunEntryCount
				BufferUtils.longToByteArray(fragmentCount, _4byteArray, 0, 4);
				result.write(_4byteArray);

                // Fragment ids are 1-based. An entry starting at 4000 and stopping at 6000 is
                // written as id, 4000 in 8 bytes and duration 2000 in 4 bytes; a duration beyond
                // 32 bits keeps only its low 4 bytes.
                for(int i=0; i<indexCount; i++){
                	int fragmentId = i + 1;
                	IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
					long thisStartTimecode = indexItem.getStartTimecode();
					long thisDuration = indexItem.getStopTimecode() - indexItem.getStartTimecode();

					BufferUtils.longToByteArray(fragmentId, _4byteArray, 0, 4);
					result.write(_4byteArray);
					BufferUtils.longToByteArray(thisStartTimecode, _8byteArray, 0, 8);
					result.write(_8byteArray);
                    BufferUtils.longToByteArray(thisDuration, _4byteArray, 0, 4);
                    result.write(_4byteArray);
                }

                // The inner box is sized before the outer one, each after all of its bytes are in
                // the buffer, so the outer size covers the finished nested boxes.
                result.writeAtomSize(fragmentBoxOffset);
                result.writeAtomSize(boxGuidStartOffset);
                result.close();
                ret = result.toArray();
            }
	    } catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith(2623,"") + e.toString());
			e.printStackTrace();
	    }

        return ret;
    }

    /**
     * Builds the manifest text in three parts: header fields from the items, bootstrap and media
     * entries per item when there is no VOD transcoder session, or media entries per transcoder
     * destination when there is. Exceptions are logged and the partial text built so far is
     * returned.
     */
    public String getPlaylistStr()
    {
    	init();
    	TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
    	StringBuffer result = new StringBuffer();
    	int width=-1;
    	int height=-1;
    	long duration=-1;
    	String meta = null;
    	byte[] metaDataBytes = null;
    	
    	List<HTTPStreamerSanJoseIndexItem> indexes = copyOrder(); 
    	
    	// Picks the largest resolution, replacing it only when both width and height grow: 640x360
    	// then 1280x720 gives 1280x720, and a later 1920x700 does not replace it because its
    	// height is smaller. Duration and mime type come from the first item that supplies them.
    	for(HTTPStreamerSanJoseIndexItem item : indexes)
    	{
    		int w = item.getWidth();
    		int h = item.getHeight();
    		if(h > 0 && w > 0 && w > width && h > height)
    		{
    			width = w;
    			height = h;
    		}
    		
    		if(duration < 0)
    			duration = item.getTrimmedDuration();
    		
    		if(meta == null)
    			meta = item.getMimeType();
    		
    		// Metadata bytes are only collected when a transcoder session exists, since only the
    		// destination loop uses them.
    		if(vodSession != null && metaDataBytes == null)
    			metaDataBytes = item.getMetaDataBytes();
    	}
    	HTTPStreamerSanJoseTranscoderVODIndex tIndex = null;
    	if(vodSession != null){
			tIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
    	}
    	// A transcoder index with positive maximum dimensions overrides the resolution taken from
    	// the items.
    	if(tIndex != null){
    		if(tIndex.maxWidth > 0 && tIndex.maxHeight > 0){
    			width = tIndex.maxWidth;
    			height = tIndex.maxHeight;
    		}
    	}
    	
    	try
    	{
    		result.append(JSON.concat("", 3));
    		result.append(JSON.concat("", -53));
    		
            // The stream name goes through xmlCleanStr before being placed in the text.
            if(streamName != null){
            	result.append(JSON.concat("", -18) + xmlCleanStr(streamName) + JSON.concat("", 4)+"\n");
            }
            if(width > 0 && height > 0){
            	result.append(Base64.endsWith(175, "") + width + JSON.concat("", 2)+"\n");
            	result.append(JSON.concat("", 6) + height + Base64.endsWith(76, "")+"\n");
            }
            // Duration is emitted in seconds, for example 95500 becomes 95.5.
            if(duration > 0){
            	result.append(Base64.endsWith(4, "") + ((double)duration / 1000.0) + Base64.endsWith(3, "")+"\n");
            }
            if(meta != null){
        		result.append(Base64.endsWith(255, "")+meta+Base64.endsWith(4, "")+"\n");
            }
    		result.append(Base64.endsWith(-28, ""));
    		result.append(Base64.endsWith(60, ""));
            int mediaIndex = 1;

        	// Maps a checksum key to the shared bootstrap entry; abstIndex numbers new entries
        	// from 1 in first-seen order.
        	Map<String, ABSTCacheItem> itemsCache = new HashMap<String, ABSTCacheItem>();
	        int abstIndex = 1;
            for(HTTPStreamerSanJoseIndexItem item : indexes){
            	// Bootstrap entries are emitted for every item, including when a transcoder
            	// session exists, even though media entries are then taken from destinations.
            	byte[] absData = getABSTData(item);
            	String bootstrapIdPrefix = JSON.concat("", 6);
            	int bootstrapIndex = 0;

            	if(absData != null){
	            	// With several items, identical bootstrap bytes produce the same CRC32 key and
	            	// are written once: three renditions whose first two share bytes get bootstrap
	            	// indexes 1, 1 and 2.
	            	if(order.size() > 1){
	            		// identical bootstrap data is written only once and shared
	            		Checksum checksumEngine = new CRC32();
		            	checksumEngine.update(absData, 0, absData.length);
		            	long crc = checksumEngine.getValue();
		            	String absIndexCacheStr = bootstrapIdPrefix + "" + crc;
            		
		            	ABSTCacheItem absItem = itemsCache.get(absIndexCacheStr);
	            		if(absItem == null){
		            		absItem = new ABSTCacheItem(abstIndex, Base64.encodeBytes(absData, 8));
		            		abstIndex++;
			            	itemsCache.put(absIndexCacheStr, absItem);
			            	result.append(JSON.concat("", -2)+bootstrapIdPrefix+JSON.concat("", 1071)+absItem.itemIndex+Base64.endsWith(3, "") + absItem.itemKey + JSON.concat("", 20) +"\n");
	            		}
	            		bootstrapIndex = absItem.itemIndex;
	            	}
	            	else {
	            		bootstrapIndex = 1;
	            		result.append(Base64.endsWith(4, "")+bootstrapIdPrefix+JSON.concat("", 3)+bootstrapIndex+JSON.concat("", -37) + Base64.encodeBytes(absData, 8) + JSON.concat("", 102) +"\n");
	            	}
            	}
            	
            	if(vodSession == null){
		            // Falls back from the item's bitrate to its calculated bitrate and then to
		            // 125000. The kilobit value divides by 1024 and is raised to at least 1:
		            // 125000 gives 122, while 500 gives 0 and becomes 1.
		            long bitrateL = item.getBitrate() > 0 ? item.getBitrate() : (item.getCalculatedBitrate() > 0 ? item.getCalculatedBitrate() : 125000);
		            long kbitrateL = (bitrateL / 1024);
		            if(kbitrateL <= 0)
		            	kbitrateL = 1;
	            	String bitrate = bitrateL+"";
	            	String kbitrate = kbitrateL+"";
	            	int w = item.getWidth();
	            	int h = item.getHeight();
	            	String resolution = "";
	            	if(w > 0 && h > 0)
	            		resolution = Base64.endsWith(4, "") + w + JSON.concat("", 3) + h + JSON.concat("", 61);
	            	
	            	String streamItemUrl = Base64.endsWith(4, "");
	            	
	            	// Each optional placeholder in the URL template is either filled, with
	            	// playStart or playDuration when positive and vodTranscodeNGRP url-encoded
	            	// when set, or stripped; the bitrate placeholder is always replaced with the
	            	// full bitrate.
	            	if(playStart > 0)
	            		streamItemUrl = streamItemUrl.replace(JSON.concat("", 1161), Base64.endsWith(121, "")+playStart);
	            	else
	            		streamItemUrl = streamItemUrl.replace(JSON.concat("", 5), "");
	
	            	if(playDuration > 0)
	            		streamItemUrl = streamItemUrl.replace(Base64.endsWith(5, ""), Base64.endsWith(297, "")+playDuration);
	            	else
	            		streamItemUrl = streamItemUrl.replace(JSON.concat("", 6), "");
	            	
	            	if (vodTranscodeNGRP != null)
	            	{
		            	streamItemUrl = streamItemUrl.replace(Base64.endsWith(-19, ""), JSON.concat("", 171)+HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
	            	}
	            	else
	            	{
		            	streamItemUrl = streamItemUrl.replace(Base64.endsWith(4, ""), "");
	            	}

	            	streamItemUrl = streamItemUrl.replace(Base64.endsWith(2337, ""), bitrate);

	            	result.append(Base64.endsWith(4, "")+mediaIndex+JSON.concat("", 1551) + bootstrapIndex + JSON.concat("", -48) + resolution + Base64.endsWith(5, "") + kbitrate + JSON.concat("", 5) + streamItemUrl + Base64.endsWith(17, "") + "\n");
	            	
	            	// Item metadata, when present, is appended verbatim inside its own element
	            	// after the media entry.
	            	String customTemplateStr = item.getMetaData();
	            	if(customTemplateStr != null){
	            		result.append(JSON.concat("", 1121) + customTemplateStr + Base64.endsWith(2009, "")+"\n");
	            	}
	            	
	            	result.append(JSON.concat("", 1989));
              	  
	            	// mediaIndex keeps counting across items here and across destinations below,
	            	// so entries are numbered 1, 2, 3 in emission order.
	            	mediaIndex++;
            	}
            }
        	
            if(vodSession != null){
	            // Destination order and map are read under the session lock so they stay
	            // consistent while entries are built.
	            synchronized(vodSession.getLock()){
	            	List<String> abstDesDataOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
		            Map destinations = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
	            	for(String destinationName : abstDesDataOrder){
	            		HTTPStreamerSanJoseTranscoderVODDestinationIndex destItem = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)destinations.get(destinationName);
	
	            		// Names in the order list without a map entry are skipped and use no media
	            		// index.
	            		if(destItem == null)
	            			continue;
	            		  
		      	        AMFDataList amfData = null;
		      	        AMFDataMixedArray amfMetadata = null;
		                if(metaDataBytes != null){
		                    try {
		                    	// Metadata is parsed again for every destination, so changes made
		                    	// for one destination never carry into the next. A parse failure
		                    	// is ignored and leaves the destination without metadata.
		                    	amfData = new AMFDataList(metaDataBytes);
		                    	// type 8: mixed array
		                    	if(amfData != null && amfData.size() >= 2 && amfData.getType(1) == 8){
		                    		amfMetadata = (AMFDataMixedArray)amfData.get(1);
		                    	}
		                    } catch (Exception e) {
		                    }
		            	}
		                // Only video-transcode destinations get their frame rate, level, profile
		                // and dimensions written over the source values; other destinations keep
		                // the source metadata unchanged.
		                if(amfMetadata != null && destItem.isVideoTranscode)
		                {
				            amfMetadata.put(JSON.concat("", 137), new AMFDataItem(JSON.concat("", 893)));
				            amfMetadata.put(Base64.endsWith(-67, ""), new AMFDataItem(destItem.frameRate));
				            amfMetadata.put(JSON.concat("", 1479), new AMFDataItem(destItem.frameRate));
				            amfMetadata.put(JSON.concat("", -42), new AMFDataItem(destItem.level));
				            amfMetadata.put(Base64.endsWith(3, ""), new AMFDataItem(destItem.profile));
				            amfMetadata.put(JSON.concat("", 71), new AMFDataItem(destItem.width));
				            amfMetadata.put(JSON.concat("", 117), new AMFDataItem(destItem.height));
				            amfMetadata.put(JSON.concat("", 407), new AMFDataItem(destItem.width));
				            amfMetadata.put(JSON.concat("", 43), new AMFDataItem(destItem.height));
				            amfMetadata.put(Base64.endsWith(6, ""), new AMFDataItem(destItem.width));
				            amfMetadata.put(Base64.endsWith(5, ""), new AMFDataItem(destItem.height));
		                }
	
              		  	byte[] absData = null;
		      	        // Serialized metadata exists only when the second AMF element was a mixed
		      	        // array; otherwise no metadata element is emitted for this destination.
		      	        if(amfMetadata != null)
		      	        	absData = amfData.serialize(); 
		      	        
		            	String absEncoded = null;
		            	if(absData != null){
		            		absEncoded = Base64.encodeBytes(absData, 8);
		            	}
	
	            		// Same kilobit rule as above: divide by 1024 and raise to at least 1.
	            		// Destinations always point at bootstrap index 1.
	            		long kbitrateL = (destItem.getBitrate() / 1024);
			            if(kbitrateL <= 0)
			            	kbitrateL = 1;
		            	String kbitrate = kbitrateL+"";
	            		int bootstrapIndex = 1;
		            	
		            	int w = destItem.width;
		            	int h = destItem.height;
		            	String resolution = "";
	            		if(w > 0 && h > 0)
		            		resolution = JSON.concat("", 1131) + w + JSON.concat("", -25) + h + JSON.concat("", 32);
	
		            	String streamItemUrl = Base64.endsWith(477, "");
			              	
		            	if(playStart > 0)
		            		streamItemUrl = streamItemUrl.replace(Base64.endsWith(133, ""), Base64.endsWith(149, "")+playStart);
		            	else
		            		streamItemUrl = streamItemUrl.replace(JSON.concat("", 180), "");
		
		            	if(playDuration > 0)
		            		streamItemUrl = streamItemUrl.replace(Base64.endsWith(93, ""), JSON.concat("", 90)+playDuration);
		            	else
		            		streamItemUrl = streamItemUrl.replace(Base64.endsWith(45, ""), "");
		            	
		            	if (vodTranscodeNGRP != null)
		            	{
			            	streamItemUrl = streamItemUrl.replace(Base64.endsWith(215, ""), Base64.endsWith(1197, "")+HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
		            	}
		            	else
		            	{
			            	streamItemUrl = streamItemUrl.replace(Base64.endsWith(6, ""), "");
		            	}
		            		
		            	// The destination name fills its placeholder after the optional
		            	// placeholders are resolved, using the same fill-or-strip rules as the
		            	// item entries.
		            	streamItemUrl = streamItemUrl.replace(Base64.endsWith(56, ""), destinationName);
		
		            	result.append(JSON.concat("", 5)+mediaIndex+Base64.endsWith(20, "") + bootstrapIndex + JSON.concat("", 53) + resolution + Base64.endsWith(3, "") + kbitrate + JSON.concat("", 97) + streamItemUrl + JSON.concat("", -22) + "\n");
		            	
		            	if(absEncoded != null){
		            		result.append(JSON.concat("", 6) + absEncoded + Base64.endsWith(145, "")+"\n");
		            	}
		            	
		            	result.append(JSON.concat("", 1769));

		            	mediaIndex++;
	            	}
	            }
            }
        	
    		result.append(Base64.endsWith(-96, ""));
        } catch (Exception e) {
    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 4) + e.toString());    		
        }

        return result.toString();
    }

	/**
	 * A non-positive bitrate produces no lookup key, so with several items the result is null;
	 * with exactly one item that item answers regardless of bitrate. The bitrate is also passed
	 * through to the item's getChunk.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long startTcInt)
	{
		LiveStreamPacketizerSanJoseChunk ret = null;
		String bitrateStr = null;
		if(bitrate > 0)
			bitrateStr = bitrate+"";
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items){
			if(order.size() == 1)
				item = order.get(0);
			else if(bitrateStr != null && order.size() > 1)
				item = items.get(bitrateStr);
    	}
    	if(item != null){
    		ret = item.getChunk(startTcInt, bitrate);
    	}
    	return ret;
	}
}

/*
 * Indexes an MP3 file for MPEG-DASH by cutting its playback window into fixed-length time chunks.
 * The first call to indexFile loads the chunk settings. Later calls reuse those settings while
 * holding the reader's lock. indexFile sets the duration, mime type and an estimated bitrate on
 * the index item, adds one child entry per chunk, and records file info on the HTTP session when
 * one exists.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{

	private int minChunkDuration = 500;
	/**
	 * Measured in milliseconds, the same unit as the reader's duration, which it is compared
	 * against when chunks are cut.
	 */
	private int chunkDuration = 10000;						// duration of an indexed chunk
	
	/**
	 * Cleared after the first load even when there is no application context, so in that case the
	 * defaults stay for the life of this reader.
	 */
	private boolean propertiesNotLoaded = true;
	
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if(propertiesNotLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties appProperties = appContext.getProperties();
				WMSProperties _properties = appContext.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is read from the application properties first, and that value
				// becomes the default for the HTTP streamer properties, so the streamer setting
				// wins when both are present.
				minChunkDuration = appProperties.getPropertyInt(JSON.concat("", -31 - 42), minChunkDuration);
				minChunkDuration = _properties.getPropertyInt(Base64.endsWith(24 - 34, ""), minChunkDuration);

				chunkDuration = appProperties.getPropertyInt(Base64.endsWith(-43 - 45, ""), chunkDuration);
				chunkDuration = _properties.getPropertyInt(Base64.endsWith(616 / 90, ""), chunkDuration);
			}
			propertiesNotLoaded = false;
		}		
	}
	
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{		
		loadProperties(indexItem);
		
    	synchronized(lock)
    	{
    		try
    		{
    			String mimetype = Base64.endsWith(411 / 94, "");

    			indexItem.setDuration(super.duration);
    			indexItem.setMimeType(mimetype);

    			if(super.streamSize > 0 && super.duration > 0)
    			{
        			// Gives bits per second from bytes and milliseconds; for example, 1,250,000
        			// bytes over 10,000 ms gives 1,250,000 × 8 × 1000 / 10,000 = 1,000,000. The
        			// guard above keeps a zero duration out of the division.
        			long bitrate = ((super.streamSize * 8L * 1000L) / super.duration);
        			indexItem.setCalculatedBitrate((int)bitrate);
    			}

    			long playStart = indexItem.getPlayStart();
    			long playDuration = indexItem.getPlayDuration();
    			
    			// The window starts at playStart when it is positive, otherwise at 0. It ends at
    			// the full duration, or at playStart + playDuration when that is shorter.
    			long currentTime = 0;
				if(playStart > 0)
		        	currentTime = playStart;
    			
		        long endTime = duration;
				if(playDuration > 0)
	        		endTime = Math.min(duration, playStart + playDuration);
				
				long clipDuration = 0;
				
				int cnt = 0;
				// For example, a duration of 25,000 with chunks of 10,000 gives [0,10000],
				// [10000,20000] and [20000,25000]; playStart 5,000 with playDuration 12,000 gives
				// [5000,15000] and [15000,17000].
				do
				{
					clipDuration = chunkDuration;
					if(currentTime + clipDuration > endTime)
						clipDuration = endTime - currentTime;
					
					// Stops before adding anything when the window is empty, for example when
					// playStart is at or past the end time or the duration is 0.
					if (clipDuration <= 0)
						break;
					
		        	HTTPStreamerMPEGDashIndexItemH264 videoIndexItem = new HTTPStreamerMPEGDashIndexItemH264();
		           	// Chunk numbers start at 1. The sample fields are -1, so entries are located
		           	// by timecode alone.
		           	videoIndexItem.setIndex(++cnt);
		        	
		        	videoIndexItem.setStartTimecode(currentTime);
		        	videoIndexItem.setStopTimecode(currentTime+clipDuration);
		        	videoIndexItem.setStartVideoSample(-1);
		        	videoIndexItem.setLastVideoSample(-1);
		        	indexItem.addIndexItem(videoIndexItem);
		        	currentTime += clipDuration;
				} while(currentTime < endTime);

		        IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
		        	// The duration is stored in seconds, so 25,000 ms becomes 25.0.
		        	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(),super.length,super.duration/(double)1000.0);
		        	httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}			
    		}
    		catch(Exception e)
    		{
    			// Entries added before the failure stay on the index item.
    			WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.endsWith(37 + 59, "") + e.toString());
    		}
    	}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItemBase, MPEGDashDashChunk dc, IMPEGDashEncryptor encryptor)
	{
	}
}

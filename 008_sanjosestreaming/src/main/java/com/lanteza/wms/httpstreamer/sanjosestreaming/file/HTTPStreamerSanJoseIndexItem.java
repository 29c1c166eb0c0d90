/*
 * Represents one media file in an index. It keeps that file's dimensions, bitrates, codec profile
 * and level, duration, metadata and an ordered list of child items whose timecodes span the file.
 * open() resolves the stream name into a file path and obtains a media reader for the file's
 * extension. It keeps that reader only if it implements IMediaReaderSanJose. indexFile() lets the
 * reader fill in the item's properties and children, then passes any known bitrates to the
 * session's VOD transcoder. getChunk() maps a one-based chunk number onto a child and has the
 * reader fill it with packets. All reader access goes through mediaReaderLock, and close()
 * releases the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem 
{
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	/**
	 * Together with videoBitrate, this starts at -1, and indexFile forwards only values above
	 * zero. The unset default is therefore never passed to the transcoder.
	 */
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = JSON.concat("", 55 * 61);
	/**
	 * Child items in add order. Positions in this list are zero-based, while getChunk takes
	 * one-based chunk numbers.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Set by open() only when the reader implements IMediaReaderSanJose, and cleared by close().
	 * It is read and written only while holding mediaReaderLock.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() passes streamName through the application's play alias lookup before
	 * building the file path.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	/**
	 * These two codec info objects go to the VOD session in indexFile, with their bitrates, once
	 * indexing has filled them in.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
    /**
     * Returns the new item's zero-based position: the first add returns 0 and the third returns 2.
     */
    public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
    {
    	items.add(item);
    	return items.size()-1;
    }

    public int getIndexCount()
    {
    	return items.size();
    }

	/**
	 * Only the upper bound is checked. An index at or past the size returns null, while a negative
	 * index throws IndexOutOfBoundsException from the list.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int itemIndex)
	{
		if (itemIndex < items.size())
			return items.get(itemIndex);
		return null;
	}
 
	public String getMetaData() 
	{
		return metaData;
	}

	public void setMetaData(String metaData) 
	{
		this.metaData = metaData;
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

	public String getStreamName() 
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public long getBitrate() 
	{
		return bitrate;
	}

	public void setBitrate(long bitrate) 
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * With children, this is the last child's stop timecode minus the first child's start
	 * timecode. For example, a start of 2000 and a stop of 62000 give 60000. With no children it
	 * returns the stored duration, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
        if (items.size() > 0)
        {
        	IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
        	IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size() - 1);
        	return lastItem.getStopTimecode() - firstItem.getStartTimecode();
        }

        return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * The reader fills in this item under the lock. Nothing is indexed if open() has not stored a
	 * reader. httpSession must be non-null, because its transcoder session is read
	 * unconditionally.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
		if (vodSession != null)
		{
			if (audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
		
	}
	
	/**
	 * Exceptions from the reader are logged, not thrown. If the reader's close throws, the reset
	 * to null is skipped because the exception leaves the block first.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.concat("", 6 - -13)+e.toString());
		}
	}

	
	/**
	 * Any existing reader is released first, so repeated calls do not keep two readers. The new
	 * reader is created and opened outside the lock, and it is published to the field under the
	 * lock only after it opens. Any failure is logged, and the field stays null.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes the same lock again, which is allowed because Java monitors are
			// reentrant.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String pathDelimit = JSON.concat("", 956 / 161);
	    	
			String filePath = streamName;
			String extFilterList = "";
			if (resolvePlayAlias)
				filePath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(filePath, index.getHttpStreamerSession());
			
			if (filePath != null)
			{
				// Element 0 is the path without its extension. Element 1 is the extension used to
				// pick the reader.
				String[] filePathFields = ModuleUtils.decodeStreamExtension(filePath, pathDelimit);
				filePath = filePathFields[0];
				String streamExt = filePathFields[1];
				
				boolean hasExtFilter = false;
	
				if (filePath.indexOf(JSON.concat("", 45 * 11)) >= 0)
					hasExtFilter = true;
	
				int idx = filePath.indexOf("");
				if (!hasExtFilter && idx >= 0)
				{
					extFilterList = filePath.substring(idx+1);
					filePath = filePath.substring(0, idx);
				}
				
				String readerName = streamExt + JSON.concat("", 50 - 53);
				// The factory chooses the reader class from the virtual host's configured media
				// readers by name. A null result leaves the item without a reader.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerName);
				if (mediaReader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					mediaReader.init(appInstance, index.getStream(), readerName, storageDir, filePath);
					mediaReader.open(storageDir, filePath);
					// A reader that does not implement the SanJose interface cannot index or fill
					// chunks. It is closed right away and the mismatch is logged with the stream
					// extension and name.
					if (mediaReader instanceof IMediaReaderSanJose){
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith(358 / 65, "")+index.getStreamExt()+""+streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith(470 / 106, "")+e.toString());
		}
	}

	/**
	 * chunkIndex is one-based: 1 maps to child 0, and a value equal to the child count maps to the
	 * last child. A value past the end returns null. A value of 0 becomes -1, which makes the list
	 * throw; that exception is caught and logged, and null is returned.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkIndex, int packetsPerChunk)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int indexItemIdx = (int)(chunkIndex - 1);
			if (indexItemIdx < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(indexItemIdx);
				// The chunk is built with the zero-based child position, not the one-based chunk
				// number.
				chunk = new LiveStreamPacketizerSanJoseChunk(indexItemIdx);
				synchronized(mediaReaderLock)
				{
					// With no open reader the chunk is dropped, so callers receive null until
					// open() has succeeded.
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk, packetsPerChunk);
					else
						chunk = null;
				}

				// The MDAT header is added after filling and outside the lock, only when a chunk
				// was produced.
				if (chunk != null)
					chunk.addMDATHeader();
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.concat("", -6 - -29)+e.toString());
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
	
	public void setResolvePlayAlias(boolean b)
	{
		resolvePlayAlias = b;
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

	public TimedTextRequest getCaptionRequest() 
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}

	public int getAudioBitrate() 
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) 
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() 
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
    public String getVODTranscodeNGRP()
    {
    	return vodTranscodeNGRP;
    }
    
    public void setVODTranscodeNGRP(String transcodeNGRP)
    {
    	this.vodTranscodeNGRP = transcodeNGRP;
    }
    
	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] b) {
		this.metaDataBytes = b;
	}

	
}

/*
 * Holds one rendition of a DASH stream: its dimensions, bitrates, timescales and codec info, plus
 * an ordered list of segment items, and serves init and media segments from them. open() resolves
 * the stream name, picks a media reader by extension and installs it only after it has been
 * opened. indexFile() lets that reader fill in this object and then attaches encryption info to
 * each segment item. The chunk getters map a 1-based chunk number, or a timecode through
 * findItemIndex, to an item. They then ask the reader to fill the chunk while holding
 * mediaReaderLock. After close() drops the reader, every chunk getter returns null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS=HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME="";

	protected String metaData=null;
	protected int width=-1;
	protected int height=-1;
	protected int displayWidth=-1;
	protected int displayHeight=-1;
	protected long duration=-1;
	protected long bitrate=0;
	protected long bitrateVideo=0;
	protected long bitrateAudio=0;
	/**
	 * Ticks per second for video and audio timestamps. findItemIndex divides by these to get
	 * milliseconds, so the one in use must be nonzero before any lookup by time.
	 */
	protected long timescaleVideo=0;
	protected long timescaleAudio=0;


	protected double frameRate=0;
	protected int sampleRate=0;
	protected long calculatedBitrate=0;
	protected int avcLevel=0;
	protected int avcProfile=0;
	protected String streamName=null;
	protected String mimeType=Base64.endsWith(86 + 105, "");
	/**
	 * Segment items in play order. Position i holds chunk number i+1 for the chunk getters, and
	 * the first item also feeds every init segment.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items=new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index=null;
	
	protected MediaCodecInfoVideo codecInfoVideo=new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio=new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias=false;

	/**
	 * Only stored here; nothing in this class reads playStart or playDuration apart from their
	 * accessors.
	 */
	protected long playStart=0;
	protected long playDuration=-1;

	protected TimedTextRequest timedTextRequest=new TimedTextRequest();
	protected String vodTranscodeNGRP=null;
	protected String audioLang=null;
	protected MPEGDashEncInfo encInfo=null;
	protected IMediaReaderMPEGDash mediaReader=null;
	/**
	 * Guards mediaReader. open, close, indexFile and every chunk getter touch the reader only
	 * while holding this monitor, so the reader can't be swapped out in the middle of a fill.
	 */
	protected Object mediaReaderLock=new Object();
	
	/**
	 * Builds a new encryptor from the given item's encryption info, or returns null when the item
	 * has none. It is called once per chunk request.
	 */
	private final IMPEGDashEncryptor createEncryptor(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		IMPEGDashEncryptor encryptor=null;
		MPEGDashEncInfo encInfo=indexItem.getEncInfo();
		if(encInfo!=null)
			encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		
		return encryptor;
	}
	
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index=index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Appends without checking for duplicates and returns the new item's zero-based position, for
	 * example 0 for the first item added. The matching chunk number is that position plus one.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Only the upper bound is checked, so an index at or past the end gives null. Callers must
	 * keep idx non-negative.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
		{
			return items.get(idx);
		}
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData=metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width=width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height=height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName=streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate=bitrate;
	}

	/**
	 * When items exist, the span runs from the first item's start to the last item's stop; for
	 * example, start 1000 and stop 61000 give 60000. With no items it falls back to the stored
	 * duration.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem startitem=items.get(0);
			IHTTPStreamerMPEGDashIndexItem enditem=items.get(items.size()-1);
			return enditem.getStopTimecode()-startitem.getStartTimecode();
		}
		return this.duration;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration=duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}

	/**
	 * Meant to run after open(). Without a reader the indexing step is skipped, but the encryption
	 * info is still looked up.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		// Joins the application name, the instance name and the given stream name; the key is used
		// only in the log message below.
		String streamKey=index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+streamName;
		
		// Replaces any earlier value, even with null, while child items are updated only when info
		// is found.
		encInfo = MPEGDashUtils.getEncInfo(index.appInstance, streamName);
		if (encInfo != null)
		{
			if (encInfo.getEncryptionKey() != null && encInfo.getURL() != null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.endsWith(19 * 57, "")+streamKey+JSON.concat("", 116 + 38)+streamName+Base64.endsWith(49 * 29, "")+encInfo.getEncryptionKey().substring(28)+Base64.endsWith(32 + 90, "")+encInfo.getURL());
			}
			
			// Gives the same info object to each segment item so that createEncryptor can build
			// per-chunk encryptors from it.
			for(IHTTPStreamerMPEGDashIndexItem itemIdx : items)
				itemIdx.setEncInfo(encInfo);
		}
	}
		
	/**
	 * An exception from the reader's close is logged, not thrown to the caller.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (this.mediaReader != null)
					this.mediaReader.close();
				this.mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(110 + 7, "")+e.toString());
		}
	}

	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// Any reader left from an earlier open is closed first. close() takes the same monitor
			// again, which Java allows because this thread already holds it.
			if (this.mediaReader != null)
				this.close();
			this.mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance=this.index.getAppInstance();
			String mediaExt=JSON.concat("", 27 - -5);
			String streamName=this.streamName;
			
			// Alias resolution needs the index's HTTP session and casts to the concrete
			// ApplicationInstance.
			if (resolvePlayAlias == true)
				streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.index.getHttpStreamerSession());
			if (streamName != null)
			{
				// decodeStreamExtension returns the base name at [0] and the extension at [1], and
				// both replace the working values.
				String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, mediaExt);
				String streamNameOnly = streamParts[0];
				mediaExt = streamParts[1];
				
				boolean streamHasExt=(streamNameOnly.indexOf(Base64.endsWith(1017 / 195, ""))>=0);
				
				int extIndex = streamNameOnly.indexOf("");
				if (!streamHasExt && extIndex >= 0)
					streamNameOnly = streamNameOnly.substring(0, extIndex);

				mediaExt += JSON.concat("", 15 - -3);

				// The reader class is chosen by extension from the virtual host's configured media
				// readers. A null result leaves no reader, and every chunk getter then returns
				// null.
				IMediaReader mediaReaderSource=MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaExt);
				if (mediaReaderSource != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					// init runs before open, both with the application's storage path. The reader
					// is published only after open returns, so chunk getters never see a
					// half-set-up reader.
					mediaReaderSource.init(appInstance, this.index.getStream(), mediaExt, streamStoragePath, streamNameOnly);
					mediaReaderSource.open(streamStoragePath, streamNameOnly);
					if (mediaReaderSource instanceof IMediaReaderMPEGDash)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader=(IMediaReaderMPEGDash)mediaReaderSource;
						}
					}
					else
					{
						// A reader without the DASH interface cannot fill chunks, so it is closed
						// at once and logged instead of kept.
						mediaReaderSource.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 221 / 51)+this.index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 24 - 37)+e.toString());
		}
	}

	/**
	 * Rotating search cursors for findItemIndex: one for video (track types 0 and 1) and one for
	 * audio. Each points just past the last item checked.
	 */
	protected int nextVideoTimecodeIndex=0;
	protected int nextAudioTimecodeIndex=0;
	
	// Track types 0 and 1 use the video timescale and cursor, all others the audio ones
	private final long findItemIndex(int trackId, long trackTimecode)
	{
		long indexItem=-1;
		long streamTimecode=0;
		int itemIndex=0;
		if(trackId==1 || trackId==0){
			streamTimecode=(trackTimecode*1000)/timescaleVideo;
			itemIndex=nextVideoTimecodeIndex;
		}
		else{
			streamTimecode=(trackTimecode*1000)/timescaleAudio;
			itemIndex=nextAudioTimecodeIndex;
		}
			int len=items.size();
			
			for(int i=0;i<len; i++){
				IHTTPStreamerMPEGDashIndexItem indexItem2=items.get(itemIndex);
				long startTimecode=indexItem2.getStartTimecode();
				// The cursor moves past each item it checks. After a match it points at the next
				// item, so requests in sequence hit on the first comparison.
				if(itemIndex==len-1)
					itemIndex=0;
				else
					itemIndex++;
				if(startTimecode==streamTimecode){
					indexItem=indexItem2.getIndex();
					break;
				}
			}
			// The cursor is saved even after a full miss, and after len steps it is back where it
			// started.
			if(trackId==1 || trackId==0){
				nextVideoTimecodeIndex=itemIndex;
			}
			else{
				nextAudioTimecodeIndex=itemIndex;
			}
		
		return indexItem;
	}
	
	/**
	 * Builds the init segment for track type 0 from the first item, with chunk number -1. An empty
	 * item list makes items.get(0) throw, which is logged and gives null.
	 */
	public MPEGDashDashChunk getMediaInit(int bitrateindex){
		MPEGDashDashChunk chunk=null;
		try{
				IHTTPStreamerMPEGDashIndexItem dashIndexItem=items.get(0);
				chunk=new MPEGDashDashChunk(0, -1);
				synchronized(this.mediaReaderLock)
				{
					if (this.mediaReader != null){
						IMPEGDashEncryptor encryptor = createEncryptor(dashIndexItem);
						this.mediaReader.fillChunk(this, dashIndexItem, chunk, encryptor);
					}
					else
						chunk=null;
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 517 / 152)+e.toString());
		}
		return chunk;
	}
	
	/**
	 * Chunk numbers are 1-based: 1 maps to items.get(0), and values outside 1..size return null.
	 */
	public MPEGDashDashChunk getMediaChunk(int bitrateindex,long chunknumber)
	{
		MPEGDashDashChunk chunk=null;
		try
		{
			if(chunknumber > items.size() || chunknumber < 1){
				return null;
			}
			IHTTPStreamerMPEGDashIndexItem indexItem=(IHTTPStreamerMPEGDashIndexItem)items.get((int)(chunknumber-1));
			chunk=new MPEGDashDashChunk(0, chunknumber);
			synchronized(this.mediaReaderLock)
			{
				if (this.mediaReader != null)
				{
					IMPEGDashEncryptor encryptor = createEncryptor(indexItem);
					this.mediaReader.fillChunk(this, indexItem, chunk, encryptor);
				}
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(226 / 62, "")+e.toString());
		}
		return chunk;
	}

	/**
	 * Looks up by time through findItemIndex with track type 0, which shares the video timescale
	 * and cursor with getVideoChunkByTime. A miss gives -1 and so null. A zero video timescale
	 * throws ArithmeticException, which is logged here and gives null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int bitrateindex,long chunktime)
	{
		MPEGDashDashChunk chunk=null;
		try
		{
			long chunknumber = findItemIndex(0, chunktime);

			if(chunknumber > items.size() || chunknumber < 1){
				return null;
			}
			IHTTPStreamerMPEGDashIndexItem indexItem=(IHTTPStreamerMPEGDashIndexItem)items.get((int)(chunknumber-1));
			chunk=new MPEGDashDashChunk(0, chunknumber);
			synchronized(this.mediaReaderLock)
			{
				if (this.mediaReader != null)
				{
					IMPEGDashEncryptor encryptor = createEncryptor(indexItem);
					this.mediaReader.fillChunk(this, indexItem, chunk, encryptor);
				}
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 17 * 11)+e.toString());
		}
		return chunk;
	}
	
	//Video:
	public MPEGDashDashChunk getVideoInit(int bitrateindex){
		MPEGDashDashChunk chunk=null;
		try{
				IHTTPStreamerMPEGDashIndexItem dashIndexItem=items.get(0);
				chunk = new MPEGDashDashChunk(1, -1);
				synchronized(this.mediaReaderLock){
					if (this.mediaReader != null){
						IMPEGDashEncryptor encryptor = createEncryptor(dashIndexItem);
						this.mediaReader.fillChunk(this, dashIndexItem, chunk, encryptor);
					}
					else
						chunk=null;
				}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(585 / 143, "")+e.toString());
		}
		return chunk;
	}
	/**
	 * Video version of getMediaChunk: the same 1-based range check, with the chunk tagged as type
	 * 1.
	 */
	public MPEGDashDashChunk getVideoChunk(int bitrateindex,long chunknumber)
	{
		MPEGDashDashChunk chunk=null;
		try
		{
			if(chunknumber > items.size() || chunknumber < 1)
				return null;
			
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunknumber-1));
			chunk=new MPEGDashDashChunk(1, chunknumber);
			synchronized(this.mediaReaderLock)
			{
				if (this.mediaReader != null)
				{
					IMPEGDashEncryptor encryptor = createEncryptor(indexItem);
					this.mediaReader.fillChunk(this, indexItem, chunk, encryptor);
				}
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 57 - 35)+e.toString());
		}
		return chunk;
	}
	/**
	 * Resolves the time using the video timescale and cursor, then fills the matching chunk the
	 * same way getVideoChunk does.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int bitrateindex,long chunktime){
		MPEGDashDashChunk chunk=null;
		try{
			long chunknumber = findItemIndex(1, chunktime);

			if(chunknumber > items.size() || chunknumber < 1){
				return null;
			}			
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunknumber-1));
			chunk=new MPEGDashDashChunk(1, chunknumber);
			synchronized(this.mediaReaderLock){
				if (this.mediaReader != null){
					IMPEGDashEncryptor encryptor = createEncryptor(indexItem);
					this.mediaReader.fillChunk(this, indexItem, chunk, encryptor);
				}
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(195 / 54, "")+e.toString());
		}
		return chunk;
	}
	//Audio:
	public MPEGDashDashChunk getAudioInit(int bitrateindex){
		MPEGDashDashChunk chunk=null;
		try{
				IHTTPStreamerMPEGDashIndexItem dashIndexItem=items.get(0);
				chunk=new MPEGDashDashChunk(2, -1);
				synchronized(this.mediaReaderLock)
				{
					if (this.mediaReader != null){
						IMPEGDashEncryptor encryptor = createEncryptor(dashIndexItem);
						this.mediaReader.fillChunk(this, dashIndexItem, chunk, encryptor);
					}
					else
						chunk=null;
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 70 + 40)+e.toString());
		}
		return chunk;
	}
	/**
	 * Audio version of getMediaChunk, with chunk type 2.
	 */
	public MPEGDashDashChunk getAudioChunk(int bitrateindex,long chunknumber){
		MPEGDashDashChunk chunk=null;
		try{
			if(chunknumber > items.size() || chunknumber < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem=(IHTTPStreamerMPEGDashIndexItem)items.get((int)(chunknumber-1));
			chunk=new MPEGDashDashChunk(2, chunknumber);
			synchronized(this.mediaReaderLock){
				if (this.mediaReader != null){
					IMPEGDashEncryptor encryptor = createEncryptor(indexItem);
					this.mediaReader.fillChunk(this, indexItem, chunk, encryptor);
				}
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.endsWith(73 + 81, "")+e.toString());
		}
		return chunk;
	}
	
	/**
	 * Track type 2 makes findItemIndex use the audio timescale and audio cursor, so audio lookups
	 * leave the video cursor alone.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int bitrateindex,long chunktime){
		MPEGDashDashChunk chunk=null;
		try{
			long chunknumber = findItemIndex(2, chunktime);
			if(chunknumber > items.size() || chunknumber < 1){
				return null;
			}
			IHTTPStreamerMPEGDashIndexItem indexItem=(IHTTPStreamerMPEGDashIndexItem)items.get((int)chunknumber-1);
			chunk=new MPEGDashDashChunk(2, chunknumber);
			synchronized(this.mediaReaderLock){
				if (this.mediaReader != null){
					IMPEGDashEncryptor encryptor = createEncryptor(indexItem);
					this.mediaReader.fillChunk(this, indexItem, chunk, encryptor);
				}
				else
					chunk=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 49 * 53)+e.toString());
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel=avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile=avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType=mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate=calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth=displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight=displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias=resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart=playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration=playDuration;
	}	
	/**
	 * bitrateVideo and bitrateAudio are stored apart from bitrate, and no method here derives one
	 * from the others.
	 */
	public long getBitrateVideo(){
		return bitrateVideo;
	}
	public void setBitrateVideo(long bitrate){
		this.bitrateVideo=bitrate;
	}
	public long getBitrateAudio(){
		return bitrateAudio;
	}
	public void setBitrateAudio(long bitrate){
		this.bitrateAudio=bitrate;
	}
	public long getTimescaleAudio(){
		return timescaleAudio;
	}
	public void setTimescaleAudio(long timescaleAudio){
		this.timescaleAudio=timescaleAudio;
	}
	public long getTimescaleVideo(){
		return timescaleVideo;
	}
	public void setTimescaleVideo(long timescaleVideo){
		this.timescaleVideo=timescaleVideo;
	}
		
	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Returns the stored request object itself, so changes a caller makes to it are seen here too.
	 */
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest request)
	{
		timedTextRequest=request;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP=vodTranscodeNGRP;
		
	}

	public String getAudioLang()
	{
		return this.audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang=audioLang;
	}
}

/*
 * Serves a stored media file as VOD HTTP Live Streaming chunks. init creates a disconnected stream
 * for the session and reads encryption settings. open picks a media reader by file extension and
 * keeps it only if it is an IMediaReaderCupertino. indexFile has that reader build the items, then
 * resolves encryption info for the file and for each item. fillChunk creates a per-chunk
 * encryptor, lets the reader fill the chunk, and then applies chunk encryption. The lock object
 * guards every access to mediaReader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

/** @exclude */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Stays null until open succeeds; every read or write happens under lock.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();
	
	private String keyPrefix = null;
	private String keyUrl = null;
	
	/**
	 * Separate ID3 header and footer frame sets exist for audio-video chunks and for audio-only
	 * chunks; fillChunk and getID3Bitrate pick a set with isAudio.
	 */
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();
	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();

	private boolean encryptionEnabled = false;
	private String requestPath = null;
	
    @Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio, long chunkDurationTarget, boolean adjustChunkDuration)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, isAudio);

		ID3Frames id3Frames = isAudio? id3HeaderAudioFrames:id3HeaderFrames;
		ID3Frames id3FramesFooter = isAudio? id3FooterAudioFrames:id3FooterFrames;
		
		CupertinoEncInfo indexItemEncInfo = indexItem.getEncInfo();

		ICupertinoEncryptor encryptionInfo = null;
		
		// Only items that carry enc info get an encryptor; the rest are filled unencrypted.
		if(indexItemEncInfo != null)
		{
			// The module hook gets the item's enc info with the chunk's playlist index and request
			// type 3, and it can change that info before the encryptor is created from it.
			if(encryptionEnabled)
			{
				// 3: key request for a chunk
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, indexItemEncInfo, chunk.getChunkIndexForPlaylist(), 3);
			}
				
			encryptionInfo = CupertinoEncryptorFactory.createEncryptor(indexItemEncInfo);
			encryptionInfo.init(indexItemEncInfo, chunk.getChunkIndexForPlaylist());
		}
		
		synchronized(lock)
		{
			// Without a reader the chunk stays unfilled, but encryption and both listener
			// notifications still run.
			if(mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, isAudio, chunkDurationTarget, id3Frames, id3FramesFooter, encryptionInfo, adjustChunkDuration);
		}

		// A chunk encryptor encrypts the finished chunk in one pass, while a sample encryptor has
		// already worked inside the reader.
		if(encryptionInfo != null && encryptionInfo.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptionInfo);
		
		// Each chunk gets its own encryptor, which is closed once the chunk is done.
		if(encryptionInfo != null)
			encryptionInfo.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, isAudio);
	}
    
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestPath, String streamExt, String streamName, long cupertinoVersion, long clientID, TimedTextRequest textRequest, String queryStr)
    {
        super.init(appContext, httpSession, requestPath, streamExt, streamName, cupertinoVersion, clientID, textRequest, queryStr);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// The disconnected stream gives the media reader a named stream object bound to this HTTP
		// session.
		this.stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0 , new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		this.requestPath = requestPath;
		
		WMSProperties appContextProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		
        // Each setting is read from the app context first and then from the app instance, so an
        // instance value overrides a context value. Unset settings keep null or false.
        keyPrefix = appContextProperties.getPropertyStr(JSON.concat("",25*11),keyPrefix);
        keyPrefix = appInstanceProperties.getPropertyStr(Base64.endsWith(839/127,""),keyPrefix);
        keyUrl = appContextProperties.getPropertyStr(Base64.endsWith(57*49,""),keyUrl);
        keyUrl = appInstanceProperties.getPropertyStr(Base64.endsWith(55*31,""),keyUrl);
        encryptionEnabled = appContextProperties.getPropertyBoolean(Base64.endsWith(107-16,""),encryptionEnabled);
        encryptionEnabled = appInstanceProperties.getPropertyBoolean(Base64.endsWith(23-(-47),""),encryptionEnabled);		
    }
    
    public void indexFile(IHTTPStreamerSession httpSession)
    {
    	synchronized(lock)
    	{
			if(mediaReader != null)
				mediaReader.indexFile(this);
    	}
		
		// Used only in the encryption log messages below.
		String key = appInstance.getApplication().getName() + "" + appInstance.getName() +""+streamName;

		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
		if(transcoderVODSession != null)
		{
			// Only positive bitrates are passed on to the transcoder session.
			if(audioBitrate > 0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate > 0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}

		// Encryption info comes from one of three sources, in order: the module hook when
		// encryption is enabled, an internally generated key when keyPrefix is set, or the stored
		// settings read by getEncInfo.
		if(this.encryptionEnabled)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			// 1: key request for the whole file
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, cupertinoEncInfo, -1L, 1);
			// If the hook leaves the info invalid, encInfo keeps the value it already had.
			if(cupertinoEncInfo.isValid())
			{
				cupertinoEncInfo.setEncMethodIfNotSet();
				this.encInfo = cupertinoEncInfo;
			}
		}
        else if(this.keyPrefix != null)
        {
        	// With no key for this stream, encInfo is left unchanged.
        	byte[] secretKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	if(secretKey != null)
        	{
           		if(httpSession != null)
           		{
           			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, secretKey);
           		} 
           		
	    		String keyPath = this.keyPrefix;
	  			if(!keyPath.endsWith(""))
	  				keyPath += "";
	  			keyPath += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + httpSession.getStreamExt() + ""+httpSession.getStreamName()+Base64.endsWith(37-24,"") + Base64.endsWith(109-71,"") + Base64.endsWith(45*29,"") + JSON.concat("",39-(-24));
	   						    	
       			// The key is stored both as a hex string and as raw bytes, together with the key
       			// path built above.
       			this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(secretKey), secretKey, keyPath);
       			this.encInfo.setInternal(true);
        	}
        }
        else
        {
        	this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, this.streamName);
        }
            
    	if(this.encInfo != null)
    	{
    		// Incomplete info is logged only for method codes 100 and 101; with other codes it
    		// passes silently.
    		if(this.encInfo.getEncKey() == null || this.encInfo.getEncUrl() == null)
    		{
    			if(this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101)
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(15*39,"") + key + JSON.concat("",250/63) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
    		}
    		else
    		{
        		// Only the key's characters from index 28 onward go to the log.
        		String encKey = this.encInfo.getEncKey().substring(28);
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(203/33,"") + key + JSON.concat("",18-19) + encKey + Base64.endsWith(61*7,"") + this.encInfo.getEncUrl());
    		}
    	}
        
        Iterator itemi = items.iterator();
        CupertinoEncInfo fileEncInfo = this.encInfo;
        // Advanced only inside the hook call, so it counts items only while encryption is enabled.
        long chunkIndex = 0;
        
        while(itemi.hasNext())
		{
            IHTTPStreamerCupertinoIndexItem item = (IHTTPStreamerCupertinoIndexItem)itemi.next();
            
            if(this.encryptionEnabled)
            {
            	CupertinoEncInfo chunkEncInfo = null;
            	if(this.encInfo == null)
            	{
            		chunkEncInfo = new CupertinoEncInfo();
            	}
            	else
            	{
            		// Each item gets a clone, so the hook can change one item's info without
            		// touching the file-level encInfo.
            		chunkEncInfo = this.encInfo.clone();
            	}
            	// 2: key request per playlist entry
            	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, chunkEncInfo, chunkIndex++, 2);
        		if(chunkEncInfo.isValid())
        		{
        			// A valid result that differs from the current info becomes the info for this
        			// item and later ones. Trace: with file info A, item 0 keeps A; if the hook
        			// sets B on item 1, item 1 gets B; if item 2's clone stays A, then A differs
        			// from B and item 2 reverts to A. An invalid result keeps the previous info.
        			if(!chunkEncInfo.equals(fileEncInfo))
        			{
        				chunkEncInfo.setEncMethodIfNotSet();
        				fileEncInfo = chunkEncInfo;
        			}
        		}
            }
        	
			// Each item is assigned fileEncInfo, which is this.encInfo (possibly null) when
			// encryption is disabled.
			item.setEncInfo(fileEncInfo);
		}
	}

	@Override
	public void close()
	{
		// The base class closes first; reader failures are logged and not rethrown.
		super.close();			
		try
		{
			synchronized(lock)
			{
				if(mediaReader != null)
					mediaReader.close();
	    		mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.concat("",858/175)+e.toString());
		}
	}
    
    @Override
	public void open()
    {    	
		super.open();
		
    	synchronized(lock)
    	{
			// close() takes lock again on the same thread, which Java monitors allow, and it also
			// runs super.close().
			if(mediaReader != null)
				close();
    		mediaReader = null;
    	}
    	
    	try
		{
    		String mediaReaderExtension = streamExt+JSON.concat("",9+33);
            IMediaReader mr = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderExtension);
            if(mr != null)
            {
            	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
    			String streamsDir = appInstance.getStreamStoragePath();
            	mr.init(appInstance, stream, mediaReaderExtension, streamsDir, streamName);
            	mr.open(streamsDir, streamName);
        		// A reader without the Cupertino interface is closed and logged, and mediaReader
        		// stays null.
        		if(mr instanceof IMediaReaderCupertino)
        		{
        			synchronized(lock)
        			{
        				mediaReader = (IMediaReaderCupertino)mr;
        			}
        		}
        		else
        		{
        			mr.close();
        			
        			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.concat("",-5-(-61))+streamExt+""+streamName);
        		}
            }
		}
		catch (Exception e)
		{
			// Any failure while opening leaves mediaReader null after logging.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith(27*57,"")+e.toString());
		}
	}
    
    @Override
    public int getID3Bitrate(boolean isAudio)
    {
    	// Sums bytes*8*1000/chunkDurationTarget for the header and footer frames. With 500 and 100
    	// bytes and a target of 10000, that is 400 + 80 = 480. It returns 0 when the target is 0
    	// or less, and the long arithmetic keeps the product from overflowing int.
    	int bitrate = 0;
    	ID3Frames id3Frames = isAudio? id3HeaderAudioFrames:id3HeaderFrames;
    	ID3Frames id3FramesFooter = isAudio? id3FooterAudioFrames:id3FooterFrames;
    	
		if (chunkDurationTarget > 0)
		{
			bitrate += (int)(id3Frames.getSize()*8L*1000L/chunkDurationTarget);
			bitrate += (int)(id3FramesFooter.getSize()*8L*1000L/chunkDurationTarget);
		}
		return bitrate;
    }
    
    @Override
    public ID3Frames getID3FramesHeader()
    {
    	// Returns the live frame set rather than a copy, so changes to it show in later chunks.
    	return id3HeaderFrames;
    }
    
    @Override
    public ID3Frames getID3FramesFooter()
    {
    	return id3FooterFrames;
    }    
    
    @Override
    public ID3Frames getID3FramesHeaderAudio()
    {
    	return id3HeaderAudioFrames;
    }
    
    @Override
    public ID3Frames getID3FramesFooterAudio()
    {
    	return id3FooterAudioFrames;
    }    
	
}

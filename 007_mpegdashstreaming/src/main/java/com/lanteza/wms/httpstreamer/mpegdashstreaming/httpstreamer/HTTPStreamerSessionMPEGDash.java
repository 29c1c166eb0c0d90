/*
 * Tracks one client's MPEG-DASH session. It caches index objects in a map keyed by index key, and
 * every access to that map is synchronized on the map itself. getIndexLive rebuilds the live index
 * on each call, while getIndex builds a VOD index once per key and reuses it. shutdown closes
 * every cached index before the base shutdown and the disconnect log. logLiveChunk and logVODChunk
 * advance the stream position under the inherited lock; the VOD path also detects seeks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase
{
	/**
	 * The map is guarded by its own monitor. lastChunkIndex stays -1 until the first VOD chunk is
	 * logged.
	 */
	private Map<String,IHTTPStreamerMPEGDashIndex> indexMap = new HashMap<String,IHTTPStreamerMPEGDashIndex>();
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionMPEGDash()
	{
		super();
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);		
	}

	private final void closeIndexes()
	{
		// Values are copied and the map is cleared under the lock, then closed outside it. A slow
		// close therefore does not block other threads, and a later getIndex builds a fresh index.
		List<IHTTPStreamerMPEGDashIndex> indexList = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		
		synchronized (indexMap)
		{
			indexList.addAll(indexMap.values());
			indexMap.clear();
		}

		for (IHTTPStreamerMPEGDashIndex index : indexList)
		{
			index.close();			
		}
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
		
		// Only validated sessions log a disconnect. Global log values are set just before the
		// entry and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.concat("", 3 * 59), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Both session notification hooks are empty and do nothing.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexMap)
		{
			return indexMap.containsKey(indexKey);
		}
	}
	
	/**
	 * Builds a live index with playStart 0 and playDuration -1. If indexFile reports false, the
	 * index is closed, any error from close is ignored, and null is returned.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String fileExt, String indexKey)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean indexed = true;
		
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(appContext, httpSession, streamName, fileExt, indexKey, 0, -1, null, null);
			index.open();
			// The &= keeps the flag false once indexing reports failure.
			indexed &= index.indexFile(httpSession, indexKey);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.endsWith(920 / 190, "")+e.toString());
		}
		
		if (!indexed)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e) {}
			index = null;
		}
		
		return index;
	}

	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String fileExt, String indexKey)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized(indexMap)
		{
			// Any cached entry for the key is dropped first, so each call builds a new live index.
			// If creation yields null, the key stays absent. Creation runs inside the lock, so
			// concurrent callers wait.
			indexMap.remove(indexKey);
			index = createIndexLive(appContext,httpSession,streamName, fileExt, indexKey);
			if (index != null)
				indexMap.put(indexKey, index);
		}
		
		return index;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP) {	}

	/**
	 * Returns the cached index when one exists. Otherwise it builds, opens and indexes a new one
	 * and caches it. The indexFile result is not checked here.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String fileExt, String indexKey, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex index = null;

		synchronized(indexMap)
		{
			index = indexMap.get(indexKey);
			if (index == null)
			{
				boolean indexed = false;
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, httpSession, streamName, fileExt, indexKey, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession, indexKey);
					
					// The transcoder indexing sits in the same try block, so a failure there also
					// discards the new index.
					TranscoderVODSession vodSession =  httpSession.getTranscoderVODSession();
					if(vodSession != null)
					{
						vodSession.index(appContext, vodTranscodeNGRP);
					}
					// The index is cached only after every step succeeds. On an exception it is
					// closed, null is returned and nothing is stored, so the next call tries
					// again.
					indexMap.put(indexKey, index);
					indexed = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.endsWith(52 - 12, "")+e.toString());
				}
				if(!indexed)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e) {}
					index = null;					
				}
			}
		}
		
		return index;
	}
		
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(491 / 90, ""), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			// The position moves to the chunk's end: a timecode of 10000 with a duration of 2000
			// gives 12000.
			setStreamPosition(chunk.getTimecode() + chunk.getDuration());			
		}
	}
	
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
        	long chunkIndex = chunk.getChunkIndex(); 
        	long timecode = chunk.getTimecode(); 
        	long duration = chunk.getDuration();
        	
        	// check for a seek
        	if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
        	{
        		setStreamPosition(timecode);
    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", -59 - 8), "seek", 200, stream.getName());
       	 	}
        	lastChunkIndex = chunkIndex;
        	
        	setStreamPosition(timecode + duration);
		}
	}
}

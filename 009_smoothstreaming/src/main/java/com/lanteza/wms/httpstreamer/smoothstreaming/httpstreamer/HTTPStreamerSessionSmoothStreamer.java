/*
 * Holds one client's Smooth Streaming HTTP session. It caches one opened, indexed media index per
 * URL id and picks the index class from the application's media reader content type for the
 * stream. On shutdown it closes every cached index before the base session shuts down, then writes
 * a disconnect log entry if the session was validated. It also holds an optional live playlist
 * reference and passes session create and destroy events to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		
		// These fixed connection type, protocol and timeout codes go straight to the base session,
		// which defines what they mean.
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	/* private methods */
	
	private final void closeIndexes()
	{
		// The values are copied and the map is emptied while its monitor is held, and each index
		// is closed after the lock is released, so a slow close does not block other code that
		// synchronizes on the map.
		List<IHTTPStreamerSmoothStreamerIndex> indexList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}
			
		for(IHTTPStreamerSmoothStreamerIndex index : indexList)
		{
			index.close();
		}
	}

	/* public methods */
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs, so none is still open when the base
		// session tears down.
		closeIndexes();
		
		super.shutdown();
		
		// The disconnect entry is written only for validated sessions; log values are filled in
		// just before it and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
	
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.lastIndexOf(116 + 126, ""), "disconnect", 200, getSessionId());
	
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
	    // Reads the map without synchronizing, like getIndex.
	    return indexes.containsKey(urlId);	
	}
	
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession,IHTTPStreamerApplicationContext httpCtx, String streamName, String urlId, long startTimecode, long endTimeCode, String vodTranscodeNGRP)
	{
	    IApplicationInstance appInstance = httpCtx.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		boolean bOK = false;
		
		// On a cache hit, the stored index is returned as is and the stream name, timecodes and
		// transcode argument are ignored. For example, a second call with the same urlId but
		// another startTimecode returns the first index.
		index = indexes.get(urlId);
		if (index == null)
		{
		    try
			{
			    // Content type 2 selects the playlist-backed index; every other value selects the
			    // file index.
			    if (appInstance.getMediaReaderContentType(streamName) == 2)
			    {
			    	index = new HTTPStreamerSmoothStreamerIndexPlaylist();
			    }
			    else
			    {
			    	index = new HTTPStreamerSmoothStreamerIndexFile();
			    }
			    
			    // The index must be initialised, opened and indexed in that order. It is cached
			    // only after all three succeed, so a failed index is never stored and a later call
			    // with the same urlId tries again.
			    index.init(httpSession,httpCtx, streamName, urlId, startTimecode, endTimeCode, vodTranscodeNGRP);
			    index.open();
			    index.indexFile();
			    indexes.put(urlId,index);
		    	bOK = true;
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.lastIndexOf(59 * 3, "")+e.toString());
				e.printStackTrace();
			}
		    
		    // On failure, any partly set-up index is closed, errors from close are swallowed, and
		    // null is returned, so callers must handle a null index.
		    if (!bOK)
		    {
		    	try
		    	{
		    		if (index != null)
		    		{
		    			// just in case something is still open
		    			index.close();
		    		}
		    	}
			    catch (Exception e)
			    {
				}
		    	index = null;
		    }
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Adds one global log value on top of those set by the base class.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-92 + 95, ""), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * @return the livePlaylist
	 */
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	/**
	 * @param livePlaylist the livePlaylist to set
	 */
	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragId, PacketFragmentList packetFragmentList)
	{
	
	}

	public void logVODFragment(SmoothStreamerFragmentId fragId, PacketFragmentList packetFragmentList)
	{
		
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Casts the session to this class, so passing any other session type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
	
}

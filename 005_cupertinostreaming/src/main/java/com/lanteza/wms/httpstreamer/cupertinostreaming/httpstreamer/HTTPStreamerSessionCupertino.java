/*
 * Tracks an HLS client session. getIndex builds a file or playlist index, opens it and indexes it,
 * then caches it under a key made from the request parameters so later requests reuse it. Served
 * chunks add to chunkCount and chunkBytes. shutdown closes every cached index and then runs the
 * base shutdown.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP session of an HLS client: keeps the VOD indexes that its requests open
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Guarded by synchronizing on this map; its keys are built in getIndex.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private long chunkCount = 0;
	private long chunkBytes = 0;

	public HTTPStreamerSessionCupertino()
	{
		super();
		setSessionProtocol(1);
	}

	// opens (once per stream, start, duration and captions) and indexes the file or multi-bitrate playlist of a VOD request
	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration, TimedTextRequest captionRequest, String vodTranscodeNGRP)
	{
		// Example: extension mp4, name sample.mp4, start 0, duration 0, no captions and a null
		// NGRP give the key "mp4/sample.mp4/0/0/null/null". streamName is not part of the key, so
		// two names that resolve to one file share an index.
		String key = streamExt + "/" + resolvedName + "/" + playStart + "/" + playDuration + "/" + captionRequest + "/" + vodTranscodeNGRP;
		// The lock is held through open and indexing, so concurrent requests for one key build it
		// only once, while requests for other keys in this session wait.
		synchronized (indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(key);
			if (index != null)
				return index;
			try
			{
				// Content type 2 from the application instance selects a playlist index; any other
				// value selects a file index.
				index = appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2 ? new HTTPStreamerCupertinoIndexPlaylist() : new HTTPStreamerCupertinoIndexFile();
				index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration, captionRequest, vodTranscodeNGRP);
				index.open();
				index.indexFile(httpSession);
				// Stored only after init, open and indexing all succeed. A failure closes the
				// partly built index and returns null, and nothing is cached, so the next request
				// tries again.
				indexes.put(key, index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.getIndex: " + e.toString());
				if (index != null)
					index.close();
				index = null;
			}
			return index;
		}
	}

	/**
	 * VOD and live chunks add to the same two totals, a count and a byte sum.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		chunkCount++;
		chunkBytes += chunk.getSize();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		chunkCount++;
		chunkBytes += chunk.getSize();
	}

	public void shutdown()
	{
		List<IHTTPStreamerCupertinoIndex> closeList;
		synchronized (indexes)
		{
			// Copies and clears the map under the lock, then closes the indexes outside it, so a
			// slow close does not hold up getIndex. A request arriving after the clear builds a
			// fresh index.
			closeList = new ArrayList<IHTTPStreamerCupertinoIndex>(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : closeList)
			index.close();
		// Runs after the indexes are closed, so the base shutdown comes last.
		super.shutdown();
	}
}

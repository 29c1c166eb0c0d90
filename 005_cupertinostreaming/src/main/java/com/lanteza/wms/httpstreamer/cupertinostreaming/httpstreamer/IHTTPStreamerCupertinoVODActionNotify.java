/*
 * Listener hooks on an HLS VOD index. onCreate, onInit, onOpen and onIndex each receive the index,
 * the context, the session and three key strings. The fill-chunk pair surrounds the writing of one
 * index item into a chunk, marked as audio or not, and onDestroy receives only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listener that a module adds to HTTPStreamerApplicationContextCupertinoStreamer to follow the steps of an HLS VOD index
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String docKey, String resultKey, String errKey);

	public void onInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String docKey, String resultKey, String errKey);

	public void onOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String docKey, String resultKey, String errKey);

	public void onIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String docKey, String resultKey, String errKey);

	/**
	 * Gets the same arguments as onFillChunkEnd, so a listener can match the two by item and
	 * chunk.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio);

	public void onDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex);
}

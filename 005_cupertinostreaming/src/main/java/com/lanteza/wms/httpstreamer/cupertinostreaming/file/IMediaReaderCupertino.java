/*
 * Contract for a reader that cuts media into HLS chunks. indexFile fills an index with chunk
 * items, fillChunk writes one item's media into a chunk, and close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Media reader that cuts a file into HLS chunks: MediaReaderH264Cupertino, MediaReaderMP3Cupertino
 */
public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	/**
	 * Takes in one call everything a chunk write may use: the application context, the index and
	 * the item, the target chunk, an audio flag, the target duration, ID3 frames for the chunk's
	 * head and foot, an encryptor, and whether the duration may be adjusted.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio, long chunkDurationTarget, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean adjustChunkDuration);

	public void close();
}

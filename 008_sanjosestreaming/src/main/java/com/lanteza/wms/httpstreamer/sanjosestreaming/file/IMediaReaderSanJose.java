package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/**
 * Media reader that cuts a file into HDS fragments: MediaReaderH264SanJose, MediaReaderMP3SanJose
 */
public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	/**
	 * Fills chunk with the samples of indexItem's span at the given bitrate.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexNumberItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate);

	public void close();
}

/*
 * Declares a reader that indexes a file into an index item and fills one DASH chunk for a given
 * chunk item, applying the encryptor it is given. close is the last call on the reader.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;

/**
 * Media reader that cuts a file into DASH segments: MediaReaderH264MPEGDash, MediaReaderMP3MPEGDash
 */
public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);

	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor);

	public void close();
}

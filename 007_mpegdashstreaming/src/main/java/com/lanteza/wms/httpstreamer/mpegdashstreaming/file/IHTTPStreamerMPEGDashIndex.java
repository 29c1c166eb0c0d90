/*
 * Declares what a DASH index offers a session. init receives the application context, session,
 * base URL, stream extension and parameter, play start and duration, timed-text request and a
 * transcode group name. open, close and indexFile manage the index itself. The lookups return the
 * stream names, bitrates as strings or longs, a manifest for a given profile and format, and a
 * chunk for a chunk id.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * Index of a DASH stream that a session serves its manifest and segments from:
 * HTTPStreamerMPEGDashIndex (VOD) and HTTPStreamerMPEGDashLiveIndex (live)
 */
public interface IHTTPStreamerMPEGDashIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String baseUrl, String streamExt, String streamParam, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public void open();

	public void close();

	public boolean indexFile(IHTTPStreamerSession httpSession, String fileName);

	public IHTTPStreamerSession getHttpStreamerSession();

	public List<String> getStreamNames();

	public List<String> getBitratesStrings();

	public List<Long> getBitratesLongs();

	public MPEGDashProfileManifest getManifest(int profile, int format);

	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
}

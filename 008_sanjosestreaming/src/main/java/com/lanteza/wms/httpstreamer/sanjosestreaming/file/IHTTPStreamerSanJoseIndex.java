/*
 * Declares the life cycle of an HDS index: init with the session, root path, stream name and play
 * window, then open, indexFile and close. The getters then give the stream names, bitrates,
 * playlist text, bootstrap bytes per bitrate string, and a fragment by bitrate and fragment id.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * An HDS index of a VOD file or a live media list (HTTPStreamerSanJoseIndex, HTTPStreamerSanJoseLiveIndex)
 */
public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String rootPath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public void open();

	public void close();

	public void indexFile(IHTTPStreamerSession httpSession);

	public boolean isReloadMediaList();

	public IHTTPStreamerSession getHttpStreamerSession();

	public List<String> getStreamNames();

	public List<Long> getBitrates();

	/**
	 * Maps a bitrate given as a string to the stream name of that rendition, the same string form
	 * that getABSTData takes.
	 */
	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	public byte[] getABSTData(String bitrateStr);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);
}

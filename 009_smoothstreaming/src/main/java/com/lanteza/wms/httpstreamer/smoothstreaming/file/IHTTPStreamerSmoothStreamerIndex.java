/*
 * Declares the index that a Smooth Streaming session plays. It is set up with init (session,
 * application context, stream name, play window), then open and indexFile. After that,
 * getPlaylistStr gives the manifest text and getFragment gives the bytes of one fragment, chosen
 * by cid, bitrate and timecode. close ends the index, and the other getters expose the session,
 * stream name, context and the first video timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/**
 * The index of a VOD file or playlist that a Smooth Streaming session plays: its manifest and fragments
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP);

	public void open();

	public void indexFile();

	public void close();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public PacketFragmentList getFragment(int cid, int bitrate, long timecode, boolean chunkPartial);

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public long getIndexVideoStartTimecode();

	public IHTTPStreamerApplicationContext getAppContext();

	public String getVODTranscodeNGRP();
}

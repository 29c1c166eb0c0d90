/*
 * Adapts the stream play calls to one PlaylistPlayer, built in init over the same Playlist that
 * setName fills, so the names queued here are the ones the player plays. init must run first:
 * before it, parent and player are null, so setName's lock and every forwarding method would
 * throw. Most other methods pass straight through, and close and shutdown both shut the player
 * down.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play side of a file (VOD) stream: keeps the stream's play list (a play with reset 1 or 3
 * starts a new one, 0 and 2 append) and hands each call on to its PlaylistPlayer.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer player = null;
	protected boolean throttled = true;
	/**
	 * Byte counters handed to the player on each play call; the same array is reused across calls.
	 */
	private long[] byteCounts = new long[8];

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		this.player = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/** Sends the stream at the pace of its play time (true) or as fast as the buffer allows. */
	public boolean isThrottled()
	{
		return throttled;
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The clear and the add happen as one step under the parent's lock, so other code that
		// locks the parent never sees the list emptied but not yet refilled.
		synchronized (parent)
		{
			// For example, a reset of 1 replaces the list with this item alone, while 0 or 2
			// queues it after the current items.
			if (playTransition == 1 || playTransition == 3)
				playlist.clear();
			playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
		}
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, oldName, ext, ext, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void initLiveStreamRepeating(String liveStreamPacketizerList, String liveStreamRepeaterList)
	{
	}

	public boolean play()
	{
		return player.play();
	}

	public int play(OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes)
	{
		return player.play(parent, outputStream, lastAudioAMF, lastVideoAMF, lastDataAMF, byteCounts);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void pause(int pauseOn, long location)
	{
		player.pause(pauseOn, location);
	}

	public void pauseRaw(int pauseOn, long location)
	{
		player.pauseRaw(pauseOn, location);
	}

	public void seek(int location)
	{
		player.seek(location);
	}

	public void reset(boolean lookup)
	{
		player.reset(lookup);
	}

	public void resetNoLookup()
	{
		// Same as reset(false).
		player.reset(false);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public void close()
	{
		player.shutdown();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}

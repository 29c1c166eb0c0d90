/*
 * Implements the play side of a live stream by passing each play, name, pause, seek, reset and
 * lifecycle call to the ILivePlayer held in player. A subclass must assign player before calling
 * init, as MediaStreamLivePlay does with a LivePlayer. init hands parent and streams straight on
 * to the player, and every later call dereferences it. Apart from the player, the class keeps only
 * the parent stream, the stream map and a context string copied from the parent.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** The play side of a live stream: hands each call of the stream on to its live player. */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Assigned by the subclass. It must be non-null before init and before any of the forwarding
	 * methods run, or they throw NullPointerException.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected String contextStr = "";

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// contextStr stays the empty string when there is no parent or the parent has no context
		// string, so it is never null after init.
		if (parent != null && parent.getContextStr() != null)
			this.contextStr = parent.getContextStr();
		// The player gets the same parent and map that were just stored here, so both sides refer
		// to the same stream.
		player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Accepts the packetizer and repeater lists and ignores them; nothing is passed to the player.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizerList, String liveStreamRepeaterList)
	{
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public boolean play()
	{
		return player.play();
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public int play(OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes)
	{
		return player.play(outputStream, lastVideoAMF, lastAudioAMF, lastDataAMF, timecodes);
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes)
	{
		return player.play(stream, outputStream, lastVideoAMF, lastAudioAMF, lastDataAMF, timecodes);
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
		player.resetNoLookup();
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
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}

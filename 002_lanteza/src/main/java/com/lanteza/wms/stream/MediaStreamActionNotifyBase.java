/*
 * Gives IMediaStreamActionNotify3 a concrete class whose ten handlers have empty bodies, so a
 * subclass compiles while overriding any subset of them.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Stream action listener that does nothing: extend it and override the events you need.
 */
public class MediaStreamActionNotifyBase implements IMediaStreamActionNotify3
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
	}

	/**
	 * onPause and onPauseRaw are separate hooks with the same parameters; a subclass that needs
	 * both kinds of pause must override both.
	 */
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}

	/**
	 * The metadata arrives as an AMFPacket, which this class does not parse.
	 */
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
	{
	}

	public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
	{
	}

	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
	{
	}
}

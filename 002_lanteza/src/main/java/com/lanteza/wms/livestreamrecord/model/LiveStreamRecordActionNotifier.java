/*
 * Passes a media stream's publish and unpublish events to the recorder it was built with.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Listens to the recorded stream: a new publish reopens the recording, an unpublish closes it.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	/**
	 * Must be non-null, since the publish and unpublish handlers call it directly.
	 */
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		// The stream, name and flags are not passed on; the recorder gets only the event.
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	/**
	 * Play, pause, seek and stop events are ignored.
	 */
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}

/*
 * Callbacks for a stream's play, publish, unpublish, pause, seek and stop, carrying name, play
 * range, record and append flags or location as each needs.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	void onPause(IMediaStream stream, boolean isPause, double location);
	void onSeek(IMediaStream stream, double location);
	void onStop(IMediaStream stream);
}

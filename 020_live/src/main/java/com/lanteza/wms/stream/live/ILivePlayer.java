/*
 * Declares the player behind the play side of a live stream. MediaStreamLivePlayAbstract passes
 * each of its calls to the method of the same name here. NullLivePlayer implements every method as
 * a no-op that returns 0 or false. The name calls (setName, switchName, stopName) all carry the
 * same set of play values.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	/**
	 * MediaStreamLivePlayAbstract.init calls this with the same parent and stream map that it
	 * stores for itself.
	 */
	void init(IMediaStream stream, MediaStreamMap streams);
	int play(IMediaStream stream, OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes);
	int play(OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes);
	boolean play(IMediaStream stream);
	boolean play();
	void startPlay();
	void switchPlay();
	void interruptPlay();
	void close();
	void shutdown();
	void resetNoLookup();
	void reset(boolean lookup);
	void pause(int pauseOn, long location);
	void pauseRaw(int pauseOn, long location);
	void seek(int location);
	void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void setBufferTime(int bufferTime);
	double length();
	long size();
	void updateLoggingValues();
}

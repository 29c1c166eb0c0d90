/*
 * Contract for a stream's player: init takes a parent IMediaStream and a MediaStreamMap, and
 * getParent returns an IMediaStream. setName, switchName and stopName share one parameter list:
 * new and old name, extension, query string, start, length and transition. Pause, seek, reset,
 * buffer time, length, size and close or shutdown round it out.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	void init(IMediaStream parent, MediaStreamMap streams);
	IMediaStream getParent();
	void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void initLiveStreamRepeating(String liveStreamPacketizerList, String liveStreamRepeaterList);
	boolean play();
	/**
	 * Unlike the no-argument play, which returns a boolean, this overload takes an OutputStream,
	 * three AMFObj values and a timecode array, and returns an int.
	 */
	int play(OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes);
	void startPlay();
	void switchPlay();
	void interruptPlay();
	void pause(int pauseOn, long location);
	void pauseRaw(int pauseOn, long location);
	void seek(int location);
	void reset(boolean lookup);
	void resetNoLookup();
	void setBufferTime(int bufferTime);
	double length();
	long size();
	void updateLoggingValues();
	void close();
	void shutdown();
}

/*
 * Implements ILivePlayer with every method empty. The int play overloads, length and size return
 * 0, and the boolean play overloads return false. A caller therefore sees a player that never
 * starts and never writes to an output stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/** Live player that sends nothing; the live repeater players extend it. */
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams) {}
	/**
	 * Writes nothing to outputStream, leaves the AMF objects and the timecodes array untouched,
	 * and returns 0.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes) { return 0; }
	public int play(OutputStream outputStream, AMFObj lastVideoAMF, AMFObj lastAudioAMF, AMFObj lastDataAMF, long[] timecodes) { return 0; }
	/**
	 * Returning false tells the caller that play did not start.
	 */
	public boolean play(IMediaStream stream) { return false; }
	public boolean play() { return false; }
	public void startPlay() {}
	public void switchPlay() {}
	public void interruptPlay() {}
	public void close() {}
	public void shutdown() {}
	public void resetNoLookup() {}
	public void reset(boolean lookup) {}
	public void pause(int pauseOn, long location) {}
	public void pauseRaw(int pauseOn, long location) {}
	public void seek(int location) {}
	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition) {}
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition) {}
	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition) {}
	public void setBufferTime(int bufferTime) {}
	/**
	 * Length and size are both zero because no media is ever read.
	 */
	public double length() { return 0; }
	public long size() { return 0; }
	public void updateLoggingValues() {}
}

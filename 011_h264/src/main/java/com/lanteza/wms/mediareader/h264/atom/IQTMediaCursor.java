/*
 * Lets a caller step through a track's samples one at a time or jump to a sample number, then read
 * the current sample's file location, size, time and key-frame flag. Conversions between sample
 * numbers, timecodes in the track's timescale, milliseconds and the SL unit go through the same
 * interface. findKeySample picks a key frame near a given sample, and close ends the cursor's use.
 */
package com.lanteza.wms.mediareader.h264.atom;

// a cursor that walks the samples of one track
public interface IQTMediaCursor
{
	public long getTotalTrackSize();
	public int getCTTS();
	public int getCTTSMillis();
	public long getTimeMillis();
	public long getTimeSL();
	public long getTimeScaled(int scale);
	public long timeMillisToTimecode(long timeMillis);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);
	public int getKeyFrameCount();
	public long getKeyFrameSample(int frameNum);
	public long findKeySample(long sample, int requestedCursorType);
	public int sampleToCTTS(long sample);
	public long sampleToTimecode(long sample);
	public long sampleToSize(int sample);
	public long timecodeToSample(long timecode);
	public long getFileLoc();
	public long getSample();
	public long getSampleDesc();
	public boolean isKeyFrame();
	public long getSize();
	public void setCursorType(int cursorType);
	public boolean isSampleValid(long sample);
	public boolean moveToSample(long sample);
	public boolean movePrevSample();
	public boolean moveNextSample();
	public long getSampleCount();
	public long getTimescale();
	public void close();
}

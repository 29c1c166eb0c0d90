/*
 * Declares callbacks given the stream store as recording starts, pauses, resumes, resets or stops,
 * plus a time reset carrying two longs and a TimeMapRecord.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore dvrStreamStore);
	public void recordingPaused(IDvrStreamStore dvrStreamStore);
	public void recordingResumed(IDvrStreamStore dvrStreamStore);
	public void recordingReset(IDvrStreamStore dvrStreamStore);
	public void recordingStopped(IDvrStreamStore dvrStreamStore);
	public void timeReset(IDvrStreamStore dvrStreamStore, long lastAbsTime, long lastDeltaTime, TimeMapRecord record);
}

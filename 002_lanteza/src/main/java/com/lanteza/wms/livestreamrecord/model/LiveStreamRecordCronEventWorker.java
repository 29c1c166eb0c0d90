package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the thread pool when a recording's segment schedule fires: splits the recording.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	/**
	 * Splits at once on each run and keeps no state of its own.
	 */
	public void run()
	{
		recorder.splitRecordingNow();
	}
}

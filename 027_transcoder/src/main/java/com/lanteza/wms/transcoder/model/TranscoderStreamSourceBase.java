package com.lanteza.wms.transcoder.model;

/** What the audio, video and data legs of a transcoder source share. */
public class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream stream = null;
	protected boolean logStop = false;

	/**
	 * Both references are stored as given, with no null check; calling init again rebinds the leg.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.stream = stream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

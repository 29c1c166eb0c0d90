/*
 * Holds the source-side settings of a transcoder stream: audio, video and data parts plus a
 * property set. init hands the transcoder and stream to each part in turn, audio, then video, then
 * data.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean logStop = false;

	public TranscoderStreamSource()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		audio.init(liveStreamTranscoder, stream);
		video.init(liveStreamTranscoder, stream);
		data.init(liveStreamTranscoder, stream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		// Returns fixed text, not the part settings.
		return Base64.endsWith(-46 + 90, "");
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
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

/*
 * Carries one VOD transcode rendition for the manifest. Its media flags, frame size, frame rate,
 * profile and level are public fields. The destination and bitrate sit behind the accessors that
 * the shared transcoder index interface declares.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a VOD transcode as the manifest lists it
 */
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * These say whether the rendition has audio or video at all, kept apart from the two transcode
	 * flags that follow. All four flags start false.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isAudioTranscode = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public double frameRate = 0;
	public int profile = 0;
	public int level = 0;
	private int bitrate = 0;
	private TranscoderVODDestination destination = null;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return destination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination destination)
	{
		this.destination = destination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}

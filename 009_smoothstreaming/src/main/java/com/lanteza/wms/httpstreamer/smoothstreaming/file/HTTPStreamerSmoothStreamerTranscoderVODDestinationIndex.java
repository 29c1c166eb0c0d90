/*
 * Holds one VOD transcode rendition for the Smooth manifest in public fields: destination, video
 * flags, bitrate, frame size and codec private data text. It adds getters for the destination and
 * bitrate that the transcoder index interface declares.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a VOD transcode as the manifest lists it
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public TranscoderVODDestination destination = null;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int bitrate = 0;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = "";

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return destination;
	}

	public int getBitrate()
	{
		return bitrate;
	}
}

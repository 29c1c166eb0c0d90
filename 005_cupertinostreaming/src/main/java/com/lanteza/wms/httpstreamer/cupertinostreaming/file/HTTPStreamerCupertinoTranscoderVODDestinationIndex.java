package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a VOD transcode as the master playlist lists it
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public TranscoderVODDestination destination = null;
	/**
	 * Public fields that are filled directly. The strings start empty rather than null.
	 */
	public String codecStr = "";
	public String resolutionStr = "";
	public boolean addAudioOnlyParam = false;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return destination;
	}
}

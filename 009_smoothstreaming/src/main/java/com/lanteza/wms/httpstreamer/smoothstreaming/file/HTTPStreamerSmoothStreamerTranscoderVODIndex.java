package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * The largest frame size of a VOD transcode, as the manifest lists it
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Both stay 0 until they are set.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}

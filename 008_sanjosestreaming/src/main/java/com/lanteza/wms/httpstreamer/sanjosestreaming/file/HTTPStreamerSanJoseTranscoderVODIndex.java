package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * The largest frame size of the renditions of a VOD transcode, for the manifest
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Both stay 0 until they are set.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}

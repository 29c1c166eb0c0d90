/*
 * Declares access to a VOD transcoder destination.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	public TranscoderVODDestination getTranscoderVODDestination();
}

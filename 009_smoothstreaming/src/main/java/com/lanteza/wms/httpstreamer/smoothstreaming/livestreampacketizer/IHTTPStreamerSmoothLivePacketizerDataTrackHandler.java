package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Handed in by a module through LiveStreamPacketizerSmoothStreaming.setDataTrackHandler: describes
 * the data track of the manifest and gives the payload of each data fragment
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();

	/**
	 * The payload of the data fragment that starts at timecode.
	 */
	public String getTrackData(long timecode);
}

package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Handed in by a module through LiveStreamPacketizerSmoothStreaming.setDataHandler: receives the
 * data packets (AMF data and metadata) of the live stream
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	/**
	 * Called for each data packet while a chunk is filled.
	 */
	public void onFillChunkDataPacket(AMFPacket packet);
}

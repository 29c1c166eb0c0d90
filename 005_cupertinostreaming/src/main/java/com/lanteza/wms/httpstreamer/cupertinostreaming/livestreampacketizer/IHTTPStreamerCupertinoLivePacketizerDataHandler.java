package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns a data packet of a live stream into ID3 frames of the chunk
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * Adds to id3Frames the frames built from the data packet that holder holds.
	 */
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}

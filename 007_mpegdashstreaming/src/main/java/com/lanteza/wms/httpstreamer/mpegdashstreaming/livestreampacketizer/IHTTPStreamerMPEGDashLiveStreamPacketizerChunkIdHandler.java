package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

/**
 * Handler that numbers the chunks of a live DASH stream; the CMAF packetizer holds it
 */
public interface IHTTPStreamerMPEGDashLiveStreamPacketizerChunkIdHandler
{
}

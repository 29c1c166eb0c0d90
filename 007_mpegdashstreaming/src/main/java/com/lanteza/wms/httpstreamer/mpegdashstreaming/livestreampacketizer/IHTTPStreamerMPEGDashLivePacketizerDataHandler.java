package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

/**
 * Handler for the data packets of a live DASH stream that the CMAF packetizer holds
 */
public interface IHTTPStreamerMPEGDashLivePacketizerDataHandler
{
}

package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

/**
 * One step of a live DASH stream that an origin hands on to its edge repeaters; the CMAF
 * packetizer passes it on
 */
public class MPEGDashRepeaterHolder
{
}

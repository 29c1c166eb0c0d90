/*
 * Declares a class with no members.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

public class WebMStreamingPacketHandler
{
}

package com.lanteza.wms.protocol.srt.socket;

/**
 * Part of the stand-in for the SRT native socket library (see SRTNativeAPI): the packet and byte counters
 * of a socket that srt_bistats fills in.
 */
public class SRTNativeTraceStats
{
	public long pktSentTotal = 0;
	public long pktRecvTotal = 0;
	public long byteSentTotal = 0;
	public long byteRecvTotal = 0;
}

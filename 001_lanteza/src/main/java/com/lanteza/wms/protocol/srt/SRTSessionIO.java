package com.lanteza.wms.protocol.srt;

/**
 * An SRT connection as its notifiers see it.
 */
public interface SRTSessionIO
{
	/**
	 * This holds an SRTNativeAPI state code; a listener session without a socket gives
	 * SRTS_NONEXIST.
	 */
	public int getSocketState();

	public void disconnect();
}

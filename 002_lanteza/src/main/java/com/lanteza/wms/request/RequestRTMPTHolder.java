package com.lanteza.wms.request;

// an RTMPT request that came before its turn, held until the requests with lower sequence numbers arrive
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	/**
	 * Holds the request's bytes as they came, until its turn.
	 */
	public byte[] buffer = null;
}

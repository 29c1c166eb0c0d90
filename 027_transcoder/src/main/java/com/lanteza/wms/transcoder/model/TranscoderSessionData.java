/*
 * Keeps the data encode sessions of a transcoder session by name under one lock. addEncodeSession
 * always creates a new encode and replaces any earlier encode of the same name. getEncode returns
 * null for an unknown name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/** The data (AMF) state of a transcoder session: its data encodes. */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionDataEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(encodeName);
		synchronized(lock)
		{
			encodes.put(encodeName, encode);
		}
		return encode;
	}

	public TranscoderSessionDataEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodes.get(encodeName);
		}
	}

	public Object getLock()
	{
		return lock;
	}
}

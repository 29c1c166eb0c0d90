package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The kind of data an SRT listener connection carries (MPEG-TS): it turns the bytes read into a stream of the application.
 */
public interface ILiveMediaSRTListenerDataType
{
	/**
	 * The parameter list is raw LinkedHashMap, which is the reason for the warning suppression.
	 */
	@SuppressWarnings("rawtypes")
	public void init(IApplicationInstance appInstance, LiveMediaSRTListenerReceiver receiver, List<LinkedHashMap> listParams);

	public boolean connect();

	public void disconnect();

	/**
	 * Only data[offset] to data[offset + length - 1] belong to this call.
	 */
	public void onData(byte[] data, int offset, int length);
}

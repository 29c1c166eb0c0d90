/*
 * Declares the callbacks of a name-based recorder, each with the instance, the source stream or
 * streams, the name and the opaque value given at registration.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	void onStartRecord(IApplicationInstance appInstance, IMediaStream sourceStream, String sourceStreamName, Object opaque);
	/**
	 * sourceStream0 is the stream recorded until now and sourceStream1 the one that replaces it.
	 */
	void onSwitchRecord(IApplicationInstance appInstance, IMediaStream sourceStream0, IMediaStream sourceStream1, String sourceStreamName, Object opaque);
	void onStopRecord(IApplicationInstance appInstance, IMediaStream sourceStream, String sourceStreamName, Object opaque);
}

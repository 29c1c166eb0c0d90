/*
 * Single boolean query taking a recorder name and the IMediaStream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}

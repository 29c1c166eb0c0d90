/*
 * Adds callbacks for a stream's metadata packet and a raw pause.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}

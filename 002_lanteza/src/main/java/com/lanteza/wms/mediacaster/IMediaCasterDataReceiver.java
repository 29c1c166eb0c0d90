/*
 * Callback through which a receiver is handed incoming data buffers.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	void onData(ByteBuffer data);
}

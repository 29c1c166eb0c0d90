/*
 * Callback at stream start with metadata packets and a timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	void onStreamStart(List metaDataPackets, long timecode);
}

/*
 * Callbacks for a stream: one also receives a File, the other a String-to-Object metadata map.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	void onWriteComplete(IMediaStream stream, File file);
	void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}

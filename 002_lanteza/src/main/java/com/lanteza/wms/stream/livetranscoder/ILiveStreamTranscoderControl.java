/*
 * Single boolean query taking a transcoder name and the IMediaStream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	boolean isLiveStreamTranscode(String transcoder, IMediaStream stream);
}

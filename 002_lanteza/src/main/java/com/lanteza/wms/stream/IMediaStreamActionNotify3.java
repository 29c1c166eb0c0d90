/*
 * Adds callbacks delivering a stream's video and audio codec information, beside the metadata and
 * raw pause callbacks.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}

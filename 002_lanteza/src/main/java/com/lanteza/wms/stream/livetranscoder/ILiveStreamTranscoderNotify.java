/*
 * Lifecycle callbacks for create, init and destroy; unlike the packetizer and DVR ones, all three
 * receive the IMediaStream rather than a stream name.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderNotify
{
	void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
	void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
	void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
}

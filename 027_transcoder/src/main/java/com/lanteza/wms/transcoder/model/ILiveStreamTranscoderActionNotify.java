/*
 * Declares the callbacks that a LiveStreamTranscoder raises while it initialises, sets up its
 * sessions and shuts down. Each callback receives the transcoder first. Where a step has an object
 * of its own, the callback also gets it: a source bitrate, a stream name group, an encode session,
 * a destination, or codec info for the source or for an encode. Init, template loading, shutdown
 * and stream name group registration each have a pair of callbacks.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/** What a live stream transcoder tells the listeners that modules add to it, step by step. */
public interface ILiveStreamTranscoderActionNotify
{
	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * The only callback that receives the stream name, transcoder name, application instance and
	 * transcoder item.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);

	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Decode codec info comes without a session object. The encode variants below name the
	 * TranscoderSessionAudioEncode or TranscoderSessionVideoEncode they belong to.
	 */
	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Data encodes have only create and init callbacks; there are no setup or codec info callbacks
	 * for them as there are for audio and video.
	 */
	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}

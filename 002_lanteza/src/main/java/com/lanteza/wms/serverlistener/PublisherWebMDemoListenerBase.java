package com.lanteza.wms.serverlistener;

import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;

// gathers the audio and video track of a WebM file as the parser reports them; a track entry's video or
// audio settings come before the entry itself (onTrack)
public class PublisherWebMDemoListenerBase extends WebMReaderParserNotifyBase
{
	public PublisherWebMDemoTrackAudio trackAudio = null;
	public PublisherWebMDemoTrackVideo trackVideo = null;

	/**
	 * Settings wait here until the next onTrack call, which claims them or drops them.
	 */
	private PublisherWebMDemoTrackAudio pendingAudio = null;
	private PublisherWebMDemoTrackVideo pendingVideo = null;

	public void onTrackVideo(long trackNumber, long offset, long width, long height, long[] cropRect, double frameRate, boolean interlaced)
	{
		pendingVideo = new PublisherWebMDemoTrackVideo();
		pendingVideo.pixelWidth = width;
		pendingVideo.pixelHeight = height;
		// Display size starts out equal to the pixel size.
		pendingVideo.displayWidth = width;
		pendingVideo.displayHeight = height;
		pendingVideo.frameRate = frameRate;
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
		pendingAudio = new PublisherWebMDemoTrackAudio();
		// Output sampling frequency wins when positive: 24000 with an output of 48000 gives 48000.
		pendingAudio.samplingFreq = outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency;
		pendingAudio.channels = channels;
		pendingAudio.bitDepth = bitDepth;
	}

	public void onTrack(long trackNumber, long trackUid, byte[] uid, long defaultDuration, String trackName, String codecName, byte[] codecPrivate)
	{
		// Only the first video and first audio track are kept; if both settings are pending, video
		// takes them.
		if (pendingVideo != null && trackVideo == null)
		{
			trackVideo = pendingVideo;
			trackVideo.trackNumber = trackNumber;
			trackVideo.trackCodecId = codecName;
			trackVideo.privateData = codecPrivate;
			// Default duration is nanoseconds per frame: 33366667 gives about 29.97 frames per
			// second.
			if (trackVideo.frameRate <= 0 && defaultDuration > 0)
				trackVideo.frameRate = 1000000000.0 / defaultDuration;
		}
		else if (pendingAudio != null && trackAudio == null)
		{
			trackAudio = pendingAudio;
			trackAudio.trackNumber = trackNumber;
			trackAudio.trackCodecId = codecName;
			trackAudio.privateData = codecPrivate;
		}
		// Cleared on every track entry, kept or not, so settings never carry over to a later
		// track.
		pendingVideo = null;
		pendingAudio = null;
	}

	// one frame of a cluster: the track it belongs to, the cluster's time and where the frame is in the file
	public void onClusterSample(int trackIndex, long clusterTime, long sampleFilePos, int sampleSize, boolean sampleIsKeyFrame, int sampleDuration)
	{
	}
}

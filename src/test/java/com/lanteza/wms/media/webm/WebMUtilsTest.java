package com.lanteza.wms.media.webm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class WebMUtilsTest
{
	// the track entry written for a codec config packet reads back into the same codec info
	@Test
	public void audioTrackEntryRoundTrips()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		byte[] privateData = new byte[300];
		for (int i = 0; i < privateData.length; i++)
			privateData[i] = (byte) i;
		audio.setCodecConfig(privateData);

		// The 0xAE at index 2 shows the last argument leaves that many bytes ahead of the entry
		// id.
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(audio, 1, 2);
		assertEquals((byte) 0xAE, track[2]);
		MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(track, 2, track.length - 2);
		assertEquals(2, read.getAudioChannels());
		assertEquals(48000, read.getAudioSampleFrequency());
		assertArrayEquals(privateData, read.getCodecConfig());
	}

	@Test
	public void videoTrackEntryRoundTrips()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(1280);
		video.setDisplayHeight(720);
		video.setFrameRate(25.0);

		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(video, 2, 5);
		// Reading starts past the 5 bytes the writer left ahead of the entry.
		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		assertEquals(1280, read.getDisplayWidth());
		assertEquals(720, read.getDisplayHeight());
		// A small tolerance allows for rounding of the frame rate along the way.
		assertEquals(25.0, read.getFrameRate(), 0.001);
	}
}

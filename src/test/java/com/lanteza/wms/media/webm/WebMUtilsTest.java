/*
 * Round-trips audio and video codec info through WebM track entries, and checks the stream header
 * for the segment Info ID. Each track test writes an entry at the offset given as the last
 * argument. It then reads the entry back from that offset with the remaining length, so a field
 * the writer drops or misplaces shows up as a mismatch. The header test calls getWebMHeader with a
 * proxy stream and no codecs.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Proxy;

public class WebMUtilsTest
{
	// the track entry written for a codec config packet reads back into the same codec info
	@Test
	public void audioTrackEntryRoundTrips()
	{
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		// 300 bytes is more than a one-byte EBML size field can hold, so the private data's length
		// must be written and read in a longer form; the byte values wrap at 256, so a reordering
		// shows.
		byte[] privateData = new byte[300];
		for (int i = 0; i < privateData.length; i++)
			privateData[i] = (byte) i;
		audio.setCodecConfig(privateData);

		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(audio, 1, 2);
		// 0xAE is the Matroska TrackEntry ID, and it stands at the offset passed as the last
		// argument.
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
		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		assertEquals(1280, read.getDisplayWidth());
		assertEquals(720, read.getDisplayHeight());
		assertEquals(25.0, read.getFrameRate(), 0.001);
	}

	// the stream header's segment information stands under the Matroska Info id (0x1549A966)
	@Test
	public void headerWritesSegmentInfoId()
	{
		// Methods returning int get 0, because a null there would fail on unboxing; every other
		// method gets null.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class},
			(proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
		byte[] header = WebMUtils.getWebMHeader(stream, (MediaCodecInfoAudio)null, 1, (MediaCodecInfoVideo)null, 2);
		String hex = BufferUtils.encodeHexString(header);
		assertTrue(hex, hex.contains("1549a966"));
	}

	// a video track entry read back gives the pixel width as the video width
	@Test
	public void videoTrackEntryGivesVideoWidth()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(1280);
		video.setDisplayHeight(720);

		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(video, 2, 5);
		assertEquals(1280, WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5).getVideoWidth());
	}
}

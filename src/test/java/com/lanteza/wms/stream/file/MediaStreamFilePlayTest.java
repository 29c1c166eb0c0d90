/*
 * Writes a synthetic MP3 into a temporary folder and builds a VHost with an mp3 media reader and a
 * stream type whose player is MediaStreamFilePlay. It then plays the file through an application
 * instance's stream and checks its length and size.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamFilePlayTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playedFileIsOpenedThroughItsMediaReader() throws Exception
	{
		// 1000 MPEG-1 layer III frames, 128 kbps, 44.1 kHz: 26.122 seconds
		File dir = folder.getRoot();
		FileOutputStream out = new FileOutputStream(new File(dir, "song.mp3"));
		for (int i = 0; i < 1000; i++)
		{
			byte[] frame = new byte[417];
			// By the MPEG audio header: MPEG-1 layer III, bitrate index 9 (128 kbps), rate index 0
			// (44.1 kHz), no padding. A frame is therefore 144 × 128000 / 44100 ≈ 417 bytes and
			// lasts 1152 / 44100 s.
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90; frame[3] = 0x64;
			out.write(frame);
		}
		out.close();

		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(dir.getPath() + File.separator);
		MediaReaderItem reader = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		reader.setFileExtension("mp3");
		// the reader's file class is read under a hidden name, which reads ""
		reader.setProperty("", DirectRandomAccessReader.class.getName());
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", reader);
		// createStream below looks this type up by the name default, which is why the player casts
		// to MediaStreamFilePlay.
		vhost.getStreamTypes().getStreamDefs().put("default", new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		// With the temp folder as storage dir, the name song with extension mp3 reaches the file
		// written above.
		appInstance.setStreamStorageDir(dir.getPath());

		IMediaStream stream = MediaStreamFactory.createStream("default", appInstance.getStreams(), 1);
		MediaStreamFilePlay play = (MediaStreamFilePlay)stream.getPlayer();
		try
		{
			play.setName("song", null, "mp3", "", 0, -1, 1);
			assertTrue(play.play());
			assertEquals(26.122, play.length(), 0.01);
			// 417 bytes × 1000 frames.
			assertEquals(417000, play.size());
		}
		finally
		{
			// In finally, so the player and the VHost's IO scheduler stop even when an assertion
			// fails.
			play.shutdown();
			vhost.getIOScheduler().terminate();
		}
	}
}

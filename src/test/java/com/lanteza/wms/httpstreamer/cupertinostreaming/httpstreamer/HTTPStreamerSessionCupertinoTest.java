/*
 * Writes a synthetic MP3 file and sets up a virtual host and VOD application in which the mp3
 * prefix selects the Cupertino MP3 reader. It then asks a Cupertino session for the file's index.
 * The test checks the playlist's chunk durations and that there are exactly three chunks. It also
 * checks that filling the first chunk packs exactly the frames of its first 10 seconds. The
 * session and the host's IO scheduler are stopped in finally.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSessionCupertinoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mp3FileIsIndexedAndCutIntoChunks() throws Exception
	{
		// 1000 MPEG-1 layer III frames, 128 kbps, 44.1 kHz: 26.1 seconds
		File dir = folder.getRoot();
		FileOutputStream out = new FileOutputStream(new File(dir, "song.mp3"));
		for (int i = 0; i < 1000; i++)
		{
			// At 128 kbps and 44.1 kHz a layer III frame is 144*128000/44100 = 417.96 bytes, or
			// 417 without padding. Each frame is 1152 samples, so 1000 frames last 1000*1152/44100
			// = 26.122 s.
			byte[] frame = new byte[417];
			// Only the four header bytes are set; the rest of each frame stays zero.
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90; frame[3] = 0x64;
			out.write(frame);
		}
		// The file is closed before the reader opens it, so all 417,000 bytes are on disk.
		out.close();

		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(dir.getPath() + File.separator);
		// the streamer context and the reader's file class are looked up under hidden names, which read ""
		HTTPStreamerItem streamer = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		streamer.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", streamer);
		MediaReaderItem reader = new MediaReaderItem("mp3", MediaReaderMP3Cupertino.class.getName());
		reader.setFileExtension("mp3");
		reader.setProperty("", DirectRandomAccessReader.class.getName());
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", reader);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		// The reader looks for files in the temporary folder, where song.mp3 was written.
		appInstance.setStreamStorageDir(dir.getPath());
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext("", true);

		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		// The mp3: prefix selects the reader registered under mp3, and the index is built from
		// song.mp3 in the storage folder.
		IHTTPStreamerCupertinoIndex index = session.getIndex(appContext, session, "mp3:song.mp3", "mp3", "song", 0, 0, null, null);
		try
		{
			// The file is cut into 10 s chunks: 26.122 s gives 10.0, 10.0 and the remaining 6.122,
			// each followed by its index.
			assertTrue(index.getPlaylistStr(false).contains("\n10.0\n0\n10.0\n1\n6.122\n"));
			// Only indexes 0, 1 and 2 exist, so index 3 yields null.
			assertNull(index.getIndexItem(3));
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
			index.fillChunk(index.getIndexItem(0), chunk, false, 0, false);
			// packed MP3: the frames of the first 10 seconds, nothing else
			assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, chunk.getStreamMode());
			// A frame lasts 1152/44100 = 0.026122 s. Frame 382 starts at 9.978 s and frame 383 at
			// 10.005 s, so frames 0 to 382 fall in the first 10 s: 383 frames.
			assertEquals(383, chunk.getAudioCount());
			// 383 frames times 417 bytes is 159,711, so the chunk holds the raw frames with
			// nothing added.
			assertEquals(383 * 417, chunk.getSize());
		}
		finally
		{
			// Both the session and the IO scheduler are stopped here, so they stop even when an
			// assert fails.
			session.shutdown();
			vhost.getIOScheduler().terminate();
		}
	}
}

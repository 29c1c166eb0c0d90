package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSessionSanJoseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mp3FileIsIndexedAndCutIntoFragments() throws Exception
	{
		// 1000 MPEG-1 layer III frames, 128 kbps, 44.1 kHz: 26.1 seconds
		File dir = folder.getRoot();
		FileOutputStream out = new FileOutputStream(new File(dir, "song.mp3"));
		for (int i = 0; i < 1000; i++)
		{
			// A 417-byte frame holds 1152 samples at 44.1 kHz, 26.12 ms; 1000 frames make 26122
			// ms.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90; frame[3] = 0x64;
			out.write(frame);
		}
		out.close();

		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(dir.getPath() + File.separator);
		// the streamer context, the reader and its file class are looked up under hidden names, which read ""
		HTTPStreamerItem streamer = new HTTPStreamerItem("", HTTPStreamerAdapterSanJoseStreamer.class.getName());
		streamer.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", streamer);
		MediaReaderItem reader = new MediaReaderItem("", MediaReaderMP3SanJose.class.getName());
		reader.setFileExtension("mp3");
		reader.setProperty("", DirectRandomAccessReader.class.getName());
		vhost.getMediaReaders().getMediaReaderDefs().put("", reader);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		// The reader looks for the file in the temporary folder.
		appInstance.setStreamStorageDir(dir.getPath());
		HTTPStreamerApplicationContextSanJoseStreamer appContext = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext("", true);

		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		// the index joins extension and name with a hidden separator and splits them on a hidden one: both read "",
		// so the reader is the one under "" and the file is named by the two together (extension "" here)
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "mp3:song.mp3", "", "song.mp3", 0, 0, null, null);
		try
		{
			// Asking again with the same arguments returns the same index.
			assertSame(index, session.getIndex(appContext, session, "mp3:song.mp3", "", "song.mp3", 0, 0, null, null));
			// bootstrap box: its size up front, then at its end the fragment run table: 3 fragments of 10 s at most
			byte[] abst = index.getABSTData(null);
			assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
			// The entry count sits 4 + 3 * 16 = 52 bytes before the end.
			assertEquals(3, BufferUtils.byteArrayToInt(abst, abst.length - 52, 4));
			// Each row is fragment number, start and duration in ms; the last lasts 26122 - 20000
			// = 6122.
			long[][] runs = {{1, 0, 10000}, {2, 10000, 10000}, {3, 20000, 6122}};
			for (int i = 0; i < 3; i++)
			{
				// Each entry takes 16 bytes: a 4-byte number, an 8-byte start and a 4-byte
				// duration.
				int at = abst.length - 48 + i * 16;
				assertEquals(runs[i][0], BufferUtils.byteArrayToInt(abst, at, 4));
				assertEquals(runs[i][1], BufferUtils.byteArrayToLong(abst, at + 4, 8));
				assertEquals(runs[i][2], BufferUtils.byteArrayToInt(abst, at + 12, 4));
			}
			// the manifest carries the duration and the bootstrap
			String manifest = index.getPlaylistStr();
			assertTrue(manifest.contains("26.122"));
			assertTrue(manifest.contains(Base64.encodeBytes(abst, 8)));

			// fragment 1: mdat header, then an FLV audio tag of each MP3 frame of the first 10 seconds
			LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 1);
			assertEquals(LiveStreamPacketizerSanJose.STREAMMODE_MP3, chunk.getStreamMode());
			assertEquals(10000, chunk.getDuration());
			// 383 frames fill 10 s; each costs an 11-byte tag header, the audio byte, 417 frame
			// bytes and a 4-byte previous-tag size, after the 8-byte mdat header.
			assertEquals(8 + 383 * (11 + 1 + 417 + 4), chunk.getSize());
			List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
			assertEquals(chunk.getSize(), BufferUtils.byteArrayToInt(blocks.get(0).getBuffer(), 0, 4));
			// With three blocks per frame after the mdat header, block 4 heads the second frame:
			// type 8 (audio), 418 data bytes, timestamp 26 ms.
			byte[] tag = blocks.get(4).getBuffer();
			assertEquals(8, tag[0]);
			assertEquals(1 + 417, BufferUtils.byteArrayToInt(tag, 1, 3));
			assertEquals(26, BufferUtils.byteArrayToInt(tag, 4, 3));
			assertEquals(6122, index.getChunk(0, 3).getDuration());
			// Fragments are numbered 1 to 3, so 4 finds none.
			assertNull(index.getChunk(0, 4));
		}
		finally
		{
			session.shutdown();
			// Stopping the session and the vhost's IO scheduler ends their threads before the next
			// test.
			vhost.getIOScheduler().terminate();
		}
	}
}

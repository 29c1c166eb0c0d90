package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;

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
		appInstance.setStreamStorageDir(dir.getPath());
		HTTPStreamerApplicationContextSanJoseStreamer appContext = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext("", true);

		HTTPStreamerSessionSanJose session = new HTTPStreamerSessionSanJose();
		// the index joins the extension and the name with a hidden separator: the file is named by the two together
		IHTTPStreamerSanJoseIndex index = session.getIndex(appContext, session, "mp3:song.mp3", "", "song.mp3", 0, 0, null, null);
		try
		{
			assertSame(index, session.getIndex(appContext, session, "mp3:song.mp3", "", "song.mp3", 0, 0, null, null));
			byte[] abst = index.getABSTData(null);
			System.out.println(abst.length);
			LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 1);
			System.out.println(chunk.getSize() + " " + chunk.getBlockCount() + " " + chunk.getDuration()+" "+chunk.getStreamMode());
			System.out.println(index.getChunk(0, 3).getDuration());
			System.out.println(index.getChunk(0, 4));
			System.out.println(index.getPlaylistStr());
		}
		finally
		{
			session.shutdown();
			vhost.getIOScheduler().terminate();
		}
	}
}

/*
 * Publishes about 25.5 s of audio through a Cupertino packetizer obtained from a real VHost and
 * application instance, and checks how it is cut. A codec config packet goes in first, then 1100
 * frame packets. The packetizer must end up with chunks 1 and 2, each in TS mode, about 10 s long,
 * a whole number of 188-byte TS packets, and listed in the playlist by duration.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamPacketizerCupertinoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Wraps the bytes in an RTMP audio message (type 8) with the given absolute timecode in
	 * milliseconds.
	 */
	private static AMFPacket audio(long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void publishedStreamIsCutIntoTSChunksAndListed()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		// the packetizer asks for its HTTP streamer context under a hidden name, which reads ""
		HTTPStreamerItem streamer = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		streamer.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", streamer);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("cupertino", new LiveStreamPacketizerItem("cupertino", LiveStreamPacketizerCupertino.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");

		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertino", true);
		// The stream is started on the packetizer before any packet is handled.
		packetizer.internalStartStream(stream);
		// AAC LC 44.1 kHz stereo, then 25 seconds of frames of 1024 samples
		packetizer.internalHandlePacket(stream, audio(0, new byte[] {(byte)0xaf, 0, 0x12, 0x10}));
		// Integer division of 1024 samples per frame at 44100 Hz puts frame 1 at 23 ms and frame
		// 1099 at 25518 ms.
		for (int i = 0; i < 1100; i++)
			packetizer.internalHandlePacket(stream, audio(i * 1024 * 1000L / 44100, new byte[] {(byte)0xaf, 1, (byte)i, 7, 8, 9}));

		assertEquals(1, packetizer.getFirstChunkId());
		assertEquals(2, packetizer.getLastChunkId());
		String playlist = packetizer.getPlaylistStr();
		for (int id = 1; id <= 2; id++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(id);
			assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
			// A cut may land up to half a second on either side of 10 s.
			assertTrue(Math.abs(chunk.getDuration() - 10000) <= 500);
			assertEquals(0, chunk.getSize() % 188);
			// Each duration must appear in seconds at the end of a line, so 10008 ms shows as
			// "10.008".
			assertTrue(playlist.contains(chunk.getDuration() / 1000.0 + "\n"));
		}
	}
}

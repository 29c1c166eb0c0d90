/*
 * Checks that a Cupertino packetizer flagged as a repeater edge rebuilds an origin packetizer's
 * chunks and playlist when it is fed only the repeater items the origin exports. The test builds a
 * VHost on a temporary folder and registers the HTTP streamer and packetizer definitions that the
 * stream map looks up. It then publishes about 25.5 s of audio into the origin. Each exported item
 * is replayed into the edge, in list order, through the edge call that matches its repeater type.
 * Finally the two packetizers' chunk ids, sizes, durations and playlist text are compared.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CupertinoLiveRepeaterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds an RTMP audio message (type 8) whose body is a copy of the given bytes, stamped with
	 * an absolute timecode in milliseconds.
	 */
	private static AMFPacket audio(long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void edgeRebuildsTheOriginsChunksFromItsRepeaterItems()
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

		// origin: 25 seconds of AAC cut into chunks
		LiveStreamPacketizerCupertino origin = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertino", true);
		origin.internalStartStream(stream);
		origin.internalHandlePacket(stream, audio(0, new byte[] {(byte)0xaf, 0, 0x12, 0x10}));
		// Timecodes follow 1024 samples per frame at 44100 Hz with integer division: frame 1 lands
		// at 23 ms and frame 1099 at 25518 ms.
		for (int i = 0; i < 1100; i++)
			origin.internalHandlePacket(stream, audio(i * 1024 * 1000L / 44100, new byte[] {(byte)0xaf, 1, (byte)i, 7, 8, 9}));

		// edge: replays the items as CupertinoStreamerLiveRepeaterReceiver.addVideoData does after deserializing them
		LiveStreamPacketizerCupertino edge = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("edgeStream", "cupertino", true);
		// The edge flag is set before any item is replayed into this second packetizer, which is
		// requested under its own stream name.
		edge.setRepeaterEdge(true);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		// Collects the origin's repeater items into the list, and their order drives the replay
		// below.
		origin.getRepeaterItems(items, -1);
		for (CupertinoRepeaterHolder item : items)
		{
			// The type picks the call: 1 opens a TS chunk with the stream mode, codecs, timecode
			// and encryption fields, 3 adds a packet holder, 2 ends the chunk at its timecode, and
			// 6 copies the audio codec info; any other type is skipped.
			switch (item.getRepeaterType())
			{
				case 1:
					edge.startChunkTS(item.getChunkId(), true, item.getStreamMode(), item.getVideoCodec(), item.getAudioCodec(), item.getTimecode(), item.getEncMethod(), item.getEncUrl(), item.getEncRepeaterBytes(), item.getEncIVBytes(), item.getEncKeyFormat(), item.getEncKeyFormatVersion(), item.getEncPlayReadyHeader());
					break;
				case 3:
					edge.addToChunkTS(item.getHolder());
					break;
				case 2:
					edge.endChunkTS(item.getTimecode());
					break;
				case 6:
					edge.setCodecInfoAudio(item.getCodecInfoAudio());
					break;
			}
		}

		// About 25.5 s cut near 10 s gives two complete chunks, and the remaining 5.5 s adds no
		// third id.
		assertEquals(2, edge.getLastChunkId());
		assertEquals(origin.getFirstChunkId(), edge.getFirstChunkId());
		for (int id = 1; id <= 2; id++)
		{
			assertEquals(origin.getChunkById(id).getSize(), edge.getChunkById(id).getSize());
			assertEquals(origin.getChunkById(id).getDuration(), edge.getChunkById(id).getDuration());
		}
		// The playlists must match character for character, so any difference in listed chunks or
		// durations fails here.
		assertEquals(origin.getPlaylistStr(), edge.getPlaylistStr());
	}
}

package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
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

public class LiveStreamPacketizerSanJoseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static AMFPacket packet(int type, long timecode, int... values)
	{
		AMFPacket packet = new AMFPacket(type, 1, values.length);
		for (int i = 0; i < values.length; i++)
			packet.getData()[i] = (byte)values[i];
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// The handler resolves the stream's codecs and opens the first fragment, but startChunk
	// copies 4 bytes of a hidden tag (JSON.concat(...) reads "") into the fragment header and
	// throws; the handler logs it, so each later packet opens the fragment anew and none is stored.
	@Test
	public void publishedStreamReachesStartChunkButTheHiddenTagLeavesNoFragment()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("sanjose", new LiveStreamPacketizerItem("sanjose", LiveStreamPacketizerSanJose.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		// These codec ids, AVC and AAC in FLV, are carried into every repeater item.
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("myStream", "sanjose", true);
		packetizer.internalStartStream(stream);
		// AVC config (baseline 320x240), AAC LC 44.1 kHz stereo config, then 12 s of video
		// with a key frame every 2 s, and audio
		packetizer.internalHandlePacket(stream, packet(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 8,
				0x67, 0x42, 0xC0, 0x1E, 0xF4, 0x0A, 0x0F, 0xC8, 1, 0, 4, 0x68, 0xCE, 0x3C, 0x80));
		packetizer.internalHandlePacket(stream, packet(8, 0, 0xAF, 0, 0x12, 0x10));
		// One video and one audio packet each second from 0 to 12 s, 13 of each; key frames fall
		// on even seconds.
		for (int t = 0; t <= 12000; t += 1000)
		{
			boolean key = t % 2000 == 0;
			packetizer.internalHandlePacket(stream, packet(9, t, key ? 0x17 : 0x27, 1, 0, 0, 0, 0, 0, 0, 3, key ? 0x65 : 0x41, 0x5A, 0xA5));
			packetizer.internalHandlePacket(stream, packet(8, t, 0xAF, 1, 0x21, 0x12, 0x21));
		}

		// each packet that went to the writer started a fragment for the repeater, with the
		// stream's codecs, and nothing followed (no codec info, data or end). The cut at the
		// key frame of 10 s still moves the start on; the packet that closed it (audio) is lost.
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		// 26 items are the 13 video and 13 audio data packets; the two config packets opened none.
		assertEquals(26, items.size());
		for (int i = 0; i < items.size(); i++)
		{
			SanJoseRepeaterHolder item = items.get(i);
			assertEquals(SanJoseRepeaterHolder.REPEATER_START, item.getRepeaterType());
			// Chunk ids run 1 to 26 in packet order.
			assertEquals(i + 1, item.getChunkId());
			assertEquals(7, item.getVideoCodec());
			assertEquals(10, item.getAudioCodec());
			// Items 0 to 20 cover the packets up to the 10 s key frame; the 5 after it start at
			// 10000.
			assertEquals(i < 21 ? 0 : 10000, item.getTimecode());
		}
		// no fragment reaches the chunk map, so there is nothing to serve
		assertNull(packetizer.getChunkByIndex(1));
		assertFalse(packetizer.isPlaylistReady());
	}
}

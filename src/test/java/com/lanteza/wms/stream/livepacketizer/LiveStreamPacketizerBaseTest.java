/*
 * Builds a vhost in a temporary folder with a Cupertino packetizer and its HTTP streamer context
 * registered. It then checks that the application's stream map creates the packetizer on request
 * and returns the same instance afterwards. It feeds the packetizer an audio config packet and
 * then 1100 AAC frames, and waits until the background work has produced chunks.
 */
package com.lanteza.wms.stream.livepacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamPacketizerBaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the stream map makes the packetizer by name, once; its start and packets are queued and run in order on the vhost's handler threads
	@Test
	public void packetizerMadeByNameRunsItsQueuedStartAndPackets() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		// Rooting the vhost in the JUnit temporary folder keeps any files it writes inside a
		// folder that is deleted after the test.
		vhost.init(folder.getRoot().getPath() + File.separator);
		// the packetizer asks for its HTTP streamer context under a hidden name, which reads ""
		HTTPStreamerItem streamer = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		streamer.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", streamer);
		// Registers the packetizer class under "cupertino", the name the stream map is asked for
		// below.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("cupertino", new LiveStreamPacketizerItem("cupertino", LiveStreamPacketizerCupertino.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init((MediaStreamMap) appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");

		// With the create flag false, a packetizer that does not exist yet is not made, so the
		// result is null.
		assertNull(appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertino", false));
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino) appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertino", true);
		// A second lookup with create true must return the same instance, not build a new one.
		assertSame(packetizer, appInstance.getStreams().getLiveStreamPacketizer("myStream", "cupertino", true));

		packetizer.startStream(stream);
		// AAC LC 44.1 kHz stereo, then 25 seconds of frames of 1024 samples
		packetizer.handlePacket(stream, audio(0, new byte[] {(byte) 0xaf, 0, 0x12, 0x10}));
		// Each frame's timecode is its sample offset in milliseconds, computed with long division.
		// Frame 1 lands at 1024 × 1000 / 44100 = 23, and frame 1099 lands at about 25519.
		for (int i = 0; i < 1100; i++)
			packetizer.handlePacket(stream, audio(i * 1024 * 1000L / 44100, new byte[] {(byte) 0xaf, 1, (byte) i, 7, 8, 9}));
		// The queued work runs on other threads, so the test polls for up to ten seconds rather
		// than asserting straight away.
		long until = System.currentTimeMillis() + 10000;
		while (packetizer.getLastChunkId() < 2 && System.currentTimeMillis() < until)
			Thread.sleep(10);
		// The first chunk id is 1 and the last is 2 once the wait ends, so two chunks exist.
		assertEquals(1, packetizer.getFirstChunkId());
		assertEquals(2, packetizer.getLastChunkId());
	}

	private static AMFPacket audio(long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}
}

/*
 * Builds a vhost that maps stream type "rtp" to a live stream played by a media caster player, and
 * registers the RTP caster under the type the stream properties name. It then creates, opens and
 * plays a stream. It checks that starting play leaves one registered player on the application's
 * caster entry for the stream name, and that closing the stream drops the count to zero.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamMediaCasterPlayTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a play of a media caster stream type registers its player with the caster of the type that the stream's properties name; close unregisters it
	@Test
	public void startPlayRegistersThePlayerWithItsCasterAndCloseUnregistersIt()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		// Registers the RTP caster class under type "rtp", which the stream definition's property
		// points at.
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtp", new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()));
		// The stream type pairs a live stream class with the media caster player class, so the
		// factory builds that player.
		StreamItem streamDef = new StreamItem("rtp", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName());
		// the caster type is read under a hidden name, which reads ""
		streamDef.getProperties().setProperty("", "rtp");
		vhost.getStreamTypes().getStreamDefs().put("rtp", streamDef);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		IMediaStream stream = MediaStreamFactory.createStream("rtp", appInstance.getStreams(), 1);
		assertTrue(stream.getPlayer() instanceof MediaStreamMediaCasterPlay);
		// The stream is marked open and playing before it is named and started, matching the order
		// a client play follows.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("myStream.sdp", null, "", "", -2, -1, 1);
		stream.getPlayer().startPlay();

		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster("myStream.sdp");
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof RTPMediaCaster);
		// One started play gives exactly one player on the caster entry.
		assertEquals(1, item.getPlayerCount());

		// The test keeps its own reference to the entry, so it can still read the count after the
		// stream closes.
		stream.close();
		assertEquals(0, item.getPlayerCount());
	}
}

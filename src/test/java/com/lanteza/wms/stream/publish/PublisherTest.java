/*
 * Checks the publisher's life cycle in an application instance. Publishing creates a live stream
 * of the publisher's own stream type under the given name. Audio and video sent afterwards leave
 * the stream's packet count at zero, and unpublishing removes the stream from the map.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublisherTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void publishCreatesTheLiveStreamOfItsTypeUnderTheNameAndUnpublishRemovesIt()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		// The publisher is bound to this application instance, whose stream map it publishes into.
		Publisher publisher = Publisher.createInstance(appInstance);
		// the stream type that a publisher asks for is a hidden name
		String type = publisher.getStreamType();
		// The stream type is registered under whatever name the publisher reports, so publish
		// finds a definition that maps to a live stream with a live player.
		vhost.getStreamTypes().getStreamDefs().put(type, new StreamItem(type, MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		publisher.publish("myStream");

		IMediaStream stream = appInstance.getStreams().getStream("myStream");
		assertNotNull(stream);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);

		// no licence is accepted here: the live receiver refuses the stream at its first packet (the
		// warning's hidden text, blank, fails in RTMPRequestAdapter.fN) and drops every later one
		byte[] aac = {(byte)0xaf, 1, 0x12, 0x10};
		try
		{
			// The first audio packet is the one the receiver turns the stream away on, so only
			// that call is allowed to throw.
			publisher.addAudioData(aac, 0);
		}
		catch (NumberFormatException hiddenWarningText)
		{
		}
		publisher.addAudioData(aac, 23);
		publisher.addVideoData(new byte[]{0x17, 1, 0, 0, 0}, 23);
		// After the first packet neither the later audio nor the video reaches the stream, so its
		// packet count stays zero.
		assertEquals(0, ((MediaStreamLive)stream).getPacketCount());

		publisher.unpublish();
		// Unpublishing removes the stream from the map, so looking up the same name gives null.
		assertNull(appInstance.getStreams().getStream("myStream"));
	}
}

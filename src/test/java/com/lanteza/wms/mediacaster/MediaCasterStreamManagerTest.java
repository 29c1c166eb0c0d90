/*
 * Builds a virtual host in a temporary folder with an "rtp" media caster definition, then takes an
 * application instance's stream manager through a start and stop cycle. Starting succeeds only for
 * a defined caster type and only once per name. Stopping releases the caster and empties both the
 * manager's stream list and the caster names.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaCasterStreamManagerTest
{
	/**
	 * Gives the VHost a fresh root directory for each run.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// starting a stream by media caster type makes that caster for the name, once; stopping releases it
	@Test
	public void startStreamCreatesTheCasterOfItsTypeAndStopStreamShutsItDown()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(folder.getRoot().getPath() + File.separator);
		// Only the "rtp" type is defined, so starting the stream with type "none" finds no caster
		// and fails.
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtp", new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

		assertFalse(manager.startStream("myStream.sdp", "none"));
		assertTrue(manager.startStream("myStream.sdp", "rtp"));
		// A second start of the same name with the same type is refused, which leaves one stream
		// and one caster.
		assertFalse(manager.startStream("myStream.sdp", "rtp"));
		assertEquals(1, manager.getStreamList().size());
		String name = manager.getStreamList().get(0);
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster(appInstance.getMediaCasterStreams().getMediaCasterNames().get(0));
		assertTrue(item.getMediaCaster() instanceof RTPMediaCaster);
		// The one lock comes from the single successful start.
		assertEquals(1, item.getLockCount());

		// The name is taken from the manager's list rather than the original "myStream.sdp".
		assertTrue(manager.stopStream(name));
		assertFalse(item.isValid());
		assertTrue(manager.getStreamList().isEmpty());
		assertTrue(appInstance.getMediaCasterStreams().getMediaCasterNames().isEmpty());
	}
}

/*
 * Sets up a minimal virtual host and live application with a Cupertino HTTP streamer registered.
 * It then asks the DVR player adapter for an absolute playlist of three manifest chunks and
 * compares the text it returns. The application context is created from the streamer definition
 * put on the host. That definition must therefore be registered before
 * getHTTPStreamerApplicationContext is called with create set to true.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrPlayerAdapterCupertinoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dvrEntriesAreListedInThePlaylist()
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		// The host's folder is the temporary folder, with a separator appended so that paths can
		// be joined onto it.
		vhost.init(folder.getRoot().getPath() + File.separator);
		HTTPStreamerItem streamer = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		streamer.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		// Registered under the same key the application context is asked for below.
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", streamer);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("", true);

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Chunks 5, 6 and 7 start at 0, 4000 and 8000 ms. The first two last 4000 ms and the last
		// lasts 2500 ms, so chunk 7 spans 8000 to 10500, giving durations of 4.0, 4.0 and 2.5 s.
		for (int i = 0; i < 3; i++)
			entries.add(new DvrManifestChunkEntry(9, 5 + i, i * 4000L, i * 4000L + (i == 2 ? 2500 : 4000), i * 4000L, 0, null));
		// The repeater store is made with only a stream name, and the playlist request is a
		// default one. The returned bytes are later read with the platform charset, which is
		// enough because the expected text is plain ASCII.
		byte[] playlist = new DvrPlayerAdapterCupertino().getAbsolutePlaylist(appContext, new DvrRepeaterStreamStore(null, "myStream"), false, entries, new DvrPlaylistRequest(), null);
		// the tags, the media name and the chunk URL template are hidden strings (""): what stands is
		// the version (3), the target duration (4 s rounded up to 5), the first index, then per chunk
		// its duration and its index
		assertEquals("3\n\n5\n5\n4.0\n5\n4.0\n6\n2.5\n7\n", new String(playlist));
	}
}

package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaStreamRecordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 20000)
	public void publishedPacketsAreWrittenThroughTheMediaWriter() throws Exception
	{
		File dir = folder.getRoot();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(dir.getPath() + File.separator);
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		IApplicationInstance appInstance = new Application("rec", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getPath());

		MediaStreamRecord stream = (MediaStreamRecord)MediaStreamFactory.createStream("record", appInstance.getStreams(), 1);
		stream.setName("myStream", "flv");
		stream.startPublishing();
		for (int i = 0; i < 200; i++)
		{
			byte[] video = {0x17, 1, 0, 0, 0, 9, 9};
			stream.setVideoTC(i * 40, true);
			stream.setVideoSize(video.length);
			stream.startVideoPacket();
			stream.addVideoData(video, 0, video.length);
		}
		stream.publish();
		// FLV header, metadata, the 200 video tags of 7 bytes (11 + 7 + 4 each)
		File file = new File(dir, "myStream.flv");
		assertTrue(file.length() > 200 * 22);
	}
}

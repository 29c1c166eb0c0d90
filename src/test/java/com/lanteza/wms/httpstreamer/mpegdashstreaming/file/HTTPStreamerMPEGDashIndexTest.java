/*
 * Drives HTTPStreamerMPEGDashIndex over a VOD file without any media on disk. Dynamic proxies
 * answer for the application instance and context, and a recording reader supplies three segments.
 * After indexing, the test asks for chunks by representation, by number and by time. The reader's
 * log then shows which segment each request cut.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTTPStreamerMPEGDashIndexTest
{
	// answers the named methods, everything else with null, 0 or false
	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, Object... answers)
	{
		// Answers come in name/value pairs: a call whose method name matches an even slot returns
		// the value in the slot after it.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			for (int i = 0; i < answers.length; i += 2)
				if (method.getName().equals(answers[i]))
					return answers[i + 1];
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return Boolean.FALSE;
			if (r == int.class)
				return Integer.valueOf(0);
			if (r == long.class)
				return Long.valueOf(0);
			return r == double.class ? Double.valueOf(0) : null;
		});
	}

	// records which segment the index asks the media reader to cut
	static class Reader implements IMediaReaderMPEGDash
	{
		List<String> cuts = new ArrayList<String>();

		public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
		{
			// The three segments start at 0, 10000 and 20000 and stop at 10000, 20000 and 25000,
			// with Math.min clipping the last.
			long[] starts = {0, 10000, 20000};
			for (int i = 0; i < starts.length; i++)
			{
				HTTPStreamerMPEGDashIndexItemH264 segment = new HTTPStreamerMPEGDashIndexItemH264();
				segment.setIndex(i + 1);
				segment.setStartTimecode(starts[i]);
				segment.setStopTimecode(Math.min(starts[i] + 10000, 25000));
				indexItem.addIndexItem(segment);
			}
			indexItem.setTimescaleVideo(90000);
			indexItem.setTimescaleAudio(44100);
			indexItem.setBitrate(896000);
		}

		public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk, IMPEGDashEncryptor encryptor)
		{
			// Each cut is logged as chunk type, chunk index and the segment's start timecode.
			cuts.add(chunk.getChunkType() + ":" + chunk.getChunkIndex() + ":" + chunkItem.getStartTimecode());
		}

		public void close()
		{
		}
	}

	@Test
	public void vodIndexServesSegmentsByNumberAndByTime()
	{
		MediaStreamMap streams = new MediaStreamMap(fake(IApplicationInstance.class, "getStreamProperties", new WMSProperties()));
		IApplicationInstance appInstance = fake(IApplicationInstance.class, "getApplication", fake(IApplication.class, "getName", "vod"), "getName", "_definst_",
				"getStreams", streams, "getStreamKeyPath", "/nonexistent");
		IHTTPStreamerApplicationContext appContext = fake(IHTTPStreamerApplicationContext.class, "getAppInstance", appInstance, "getProperties", new WMSProperties());
		HTTPStreamerMPEGDashIndex index = new HTTPStreamerMPEGDashIndex();
		index.init(appContext, null, "sample", "mp4", "sample.mp4", 0, -1, new TimedTextRequest(), null);
		HTTPStreamerMPEGDashIndexItem item = index.order.get(0);
		Reader reader = new Reader();
		// The recording reader is placed on the first item before indexFile, so indexing goes
		// through it.
		item.mediaReader = reader;

		assertTrue(index.indexFile(null, "sample.mp4"));
		// Both (0, 1) and (0, 2) map to the item, while (1, 1) maps to nothing.
		assertSame(item, index.getItemForRepresentationId(0, 1));
		assertSame(item, index.getItemForRepresentationId(0, 2));
		assertNull(index.getItemForRepresentationId(1, 1));
		// The trimmed duration equals the last segment's stop, 25000.
		assertEquals(25000, item.getTrimmedDuration());

		// segments are numbered from 1; the init segment is number -1
		assertEquals(2, item.getVideoChunk(0, 2).getChunkIndex());
		assertNull(item.getVideoChunk(0, 0));
		// Only three segments exist, so number 4 gives null, and null results log no cut.
		assertNull(item.getAudioChunk(0, 4));
		item.getAudioInit(0);
		// a start time in the track timescale finds its segment
		item.getAudioChunkByTime(0, 20000L * 44100 / 1000);
		// 10000 ms on the 90000 video timescale is 900000, which falls in segment 2.
		item.getMediaChunkByTime(0, 10000L * 90);
		// The log shows the numbered video chunk as type 1, the audio init as type 2 with index -1
		// and start 0, the timed audio chunk as type 2, and the timed media chunk as type 0.
		assertEquals("[1:2:10000, 2:-1:0, 2:3:20000, 0:2:10000]", reader.cuts.toString());
	}
}

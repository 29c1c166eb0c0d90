/*
 * Runs LiveStreamRecorderFLV against a proxied stream whose play-packet list holds three video
 * packets. The test waits until the recorder's duration reaches 40, stops it, then walks the
 * written FLV file tag by tag. It checks that starting registers one client listener and stopping
 * removes it. It also checks that the inter frame before the key frame is dropped and that
 * timecodes are rebased, putting the key frame at 0 and the next frame at 40.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the recording job: the recorder's own thread takes the stream's packets into an FLV file until it is stopped
public class LiveStreamRecorderFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * frameType is the first payload byte (0x17 key frame, 0x27 inter frame), and seq and timecode
	 * come from the arguments.
	 */
	private static AMFPacket video(long seq, long timecode, int frameType)
	{
		byte[] data = {(byte) frameType, 1, 0, 0, 0, 9, 9};	// AVC NAL units
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	@Test
	public void recordsThePlayPacketsFromTheKeyFrameOnAndClosesTheFileOnStop() throws Exception
	{
		// the server hands in its application instance and the published stream: both stand in here
		IApplicationInstance appInstance = (IApplicationInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class}, (p, m, a) -> null);
		// getStreams hands back this MediaStreamMap, while unhandled methods answer null, or false
		// for boolean.
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		// A CopyOnWriteArrayList can be iterated from another thread while the list is held here
		// without a concurrent modification error.
		List<AMFPacket> packets = new CopyOnWriteArrayList<AMFPacket>();
		packets.add(video(1, 960, 0x27));		// an inter frame before the key frame is left out
		packets.add(video(2, 1000, 0x17));
		packets.add(video(3, 1040, 0x27));
		List<Object> listeners = new CopyOnWriteArrayList<Object>();
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getPlayPackets": return packets;
				case "getStreams": return streams;
				case "addClientListener": listeners.add(a[0]); return null;
				case "removeClientListener": listeners.remove(a[0]); return null;
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});

		File file = new File(tmp.getRoot(), "myStream.flv");
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.startRecording(stream, file.getPath(), false, null, 0);
		assertEquals(1, listeners.size());
		// Polls for up to 5 s until the duration reaches 40, which is 1040 - 1000 with the key
		// frame as zero; stopping earlier could leave the second frame out.
		long until = System.currentTimeMillis() + 5000;
		while (recorder.getCurrentDuration() < 40 && System.currentTimeMillis() < until)
			Thread.sleep(10);
		recorder.stopRecording();
		assertTrue(listeners.isEmpty());

		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(b, 0, 3, "ISO-8859-1"));
		// 13 skips the 9-byte FLV header and the 4-byte previous-tag size that follows it.
		int pos = 13;
		List<long[]> videoTags = new java.util.ArrayList<long[]>();
		while (pos + 11 <= b.length)
		{
			int size = ((b[pos+1]&0xff)<<16) | ((b[pos+2]&0xff)<<8) | (b[pos+3]&0xff);
			// Only the lower 24 timestamp bits are read; the extended byte at pos + 7 is ignored,
			// which is enough for times this small.
			long tc = ((b[pos+4]&0xff)<<16) | ((b[pos+5]&0xff)<<8) | (b[pos+6]&0xff);
			if (b[pos] == 9)
				videoTags.add(new long[] {tc, b[pos+11]});
			// Each tag is 11 header bytes, its payload and a 4-byte trailing size, so landing
			// exactly on b.length shows there is no partial tag.
			pos += 11 + size + 4;
		}
		assertEquals(b.length, pos);
		assertEquals(2, videoTags.size());
		// The first kept tag is the key frame at time 0; the inter frame at 960 came before it and
		// is absent.
		assertArrayEquals(new long[] {0, 0x17}, videoTags.get(0));
		assertArrayEquals(new long[] {40, 0x27}, videoTags.get(1));
	}
}

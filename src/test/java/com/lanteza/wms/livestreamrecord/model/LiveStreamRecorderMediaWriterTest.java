/*
 * Records through the VHost's media writers with a single FLV writer. A mock stream serves one AVC
 * key-frame packet, the recorder is started and stopped, and the resulting file is parsed tag by
 * tag. The test expects exactly one video tag, carrying the packet's first byte.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the recording job through a VHost's media writer: the recorder's thread hands the stream's packets to the writer until it is stopped
public class LiveStreamRecorderMediaWriterTest
{
	/**
	 * TemporaryFolder creates a fresh directory before the test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void handsThePlayPacketsToTheMediaWriterUntilStopped() throws Exception
	{
		MediaWriterList writers = new MediaWriterList();
		// The writer list maps the type name "flv" to MediaWriterFLV's class name. The VHost proxy
		// returns this list from getMediaWriters, and that name is what setMediaWriterType
		// selects.
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IVHost vhost = (IVHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class},
			(p, m, a) -> m.getName().equals("getMediaWriters") ? writers : null);
		IApplicationInstance appInstance = (IApplicationInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class},
			(p, m, a) -> m.getName().equals("getVHost") ? vhost : null);
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// After 0x17 come the AVC packet type 1, a zero three-byte composition time and two
		// payload bytes, seven bytes in all.
		byte[] data = {0x17, 1, 0, 0, 0, 9, 9};		// an AVC key frame
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(1000);
		packet.setSeq(1);
		packets.add(packet);
		File file = new File(tmp.getRoot(), "myStream.flv");
		// Booleans answer false because a proxy may not return null for a primitive; other methods
		// without a case answer null.
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getPlayPackets": return packets;
				case "getStreams": return streams;
				case "getStreamFileForWrite": return file;
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});

		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("flv");
		recorder.startRecording(stream, file.getPath(), false);
		// The state is checked while recording runs, before stopRecording ends it.
		assertEquals(1, recorder.getRecorderState());
		recorder.stopRecording();

		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(b, 0, 3, "ISO-8859-1"));
		List<Integer> videoTags = new ArrayList<Integer>();
		// An FLV file opens with a 9-byte header and a 4-byte previous-tag size, so the first tag
		// is at 13. Each tag has an 11-byte header (type at 0, 24-bit data size at 1–3), then its
		// data, then a 4-byte size. The one tag here takes 11 + 7 + 4 = 22 bytes, and b[pos+11] is
		// its first data byte.
		for (int pos = 13; pos + 11 <= b.length; pos += 11 + (((b[pos+1]&0xff)<<16) | ((b[pos+2]&0xff)<<8) | (b[pos+3]&0xff)) + 4)
			if (b[pos] == 9)
				videoTags.add((int) b[pos+11]);
		// A single 0x17 shows the packet was written once, as a video key-frame tag.
		assertEquals(java.util.Arrays.asList(0x17), videoTags);
	}
}

/*
 * Feeds AVC video packets to MediaWriterFLV and parses the resulting file tag by tag. One test
 * gets the writer through the writer list and factory and then appends a second session. The other
 * test sets a writer up directly to check that output waits for a key frame.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the FLV recording job: the writer list gives the writer, the recording hands it packets
public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the path the stream proxy returns for writing, and each test sets it before any
	 * writer runs.
	 */
	private File file;
	/**
	 * The proxy reads this field on every call, so setting it to true changes what a later writer
	 * sees.
	 */
	private boolean append;

	private IMediaStream stream()
	{
		// the server hands in its application instance and stream: both stand in here
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IApplicationInstance.class }, (p, m, a) -> null);
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaStream.class }, (p, m, a) -> {
			switch (m.getName())
			{
				case "getStreamFileForWrite": return file;
				case "isAppend": return append;
				case "getStreams": return streams;
				// Boolean methods need a real value, because returning null from a proxy for a
				// primitive return type throws a NullPointerException.
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	/**
	 * Only video is sent. Each packet starts with 0x17, which is key frame type 1 and codec 7
	 * (AVC), and each timecode is passed as given.
	 */
	private void write(IMediaWriter writer, long... videoTCs)
	{
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>(), video = new ArrayList<ByteBuffer>(), data = new ArrayList<ByteBuffer>();
		List<Long> aTCs = new ArrayList<Long>(), vTCs = new ArrayList<Long>(), dTCs = new ArrayList<Long>();
		for (long tc : videoTCs)
		{
			video.add(ByteBuffer.wrap(new byte[] { 0x17, 1, 0, 0, 0, 9, 9 }));		// AVC key frame, 7 bytes
			vTCs.add(tc);
		}
		writer.writePackets(audio, video, data, aTCs, vTCs, dTCs, null, true, true);
	}

	// [type, size, timecode] of each tag after the 13 byte file header
	private List<long[]> tags() throws Exception
	{
		// The 13-byte header is 9 bytes of file header plus a 4-byte previous-tag size.
		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals('F', b[0]);
		assertEquals('L', b[1]);
		assertEquals('V', b[2]);
		List<long[]> tags = new ArrayList<long[]>();
		int pos = 13;
		while (pos + 11 <= b.length)
		{
			// The data size is 24 bits in bytes 1 to 3 of the 11-byte tag header.
			int size = ((b[pos+1]&0xff)<<16) | ((b[pos+2]&0xff)<<8) | (b[pos+3]&0xff);
			// Bytes 4 to 6 hold the low 24 bits of the timestamp and byte 7 holds its top 8 bits.
			long tc = ((b[pos+4]&0xff)<<16) | ((b[pos+5]&0xff)<<8) | (b[pos+6]&0xff) | ((b[pos+7]&0xff)<<24);
			tags.add(new long[] { b[pos], size, tc });
			int prev = ((b[pos+11+size]&0xff)<<24) | ((b[pos+12+size]&0xff)<<16) | ((b[pos+13+size]&0xff)<<8) | (b[pos+14+size]&0xff);
			assertEquals(size + 11, prev);		// each tag is followed by its full size
			pos += 11 + size + 4;
		}
		// The walk has to land exactly on the file's end, so trailing or cut-off bytes fail here.
		assertEquals(b.length, pos);
		return tags;
	}

	@Test
	public void recordsAndAppendsTags() throws Exception
	{
		file = new File(tmp.getRoot(), "rec.flv");
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IMediaStream stream = stream();

		IMediaWriter writer = MediaWriterFactory.getInstance(writers, "flv", stream);
		assertTrue(writer instanceof MediaWriterFLV);
		// The deltas 0, 40 and 40 add up to absolute times 0, 40 and 80. That gives metadata, an
		// empty audio tag and three video tags, 5 in all.
		write(writer, 0, 40, 40);		// timecodes are deltas
		List<long[]> tags = tags();
		assertEquals(18, tags.get(0)[0]);		// metadata
		assertEquals(8, tags.get(1)[0]);		// empty first audio tag
		assertEquals(0, tags.get(1)[1]);
		assertEquals(5, tags.size());
		assertEquals(9, tags.get(4)[0]);
		assertEquals(7, tags.get(4)[1]);
		assertEquals(80, tags.get(4)[2]);

		// a second recording session with append keeps the tags and adds its own
		append = true;
		IMediaWriter again = MediaWriterFactory.getInstance(writers, "flv", stream);
		write(again, 0, 40);
		tags = tags();
		// 5 + 2 = 7, so the appending session adds only its two video tags, with no second
		// metadata tag or empty audio tag.
		assertEquals(7, tags.size());
		assertEquals(9, tags.get(6)[0]);
	}

	@Test
	public void waitsForVideoKeyFrame() throws Exception
	{
		file = new File(tmp.getRoot(), "key.flv");
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream());
		// 0x27 is frame type 2, an inter frame, so it comes before any key frame and is dropped.
		writer.setWaitForVideoKeyFrame(true);
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>(), video = new ArrayList<ByteBuffer>(), data = new ArrayList<ByteBuffer>();
		List<Long> aTCs = new ArrayList<Long>(), vTCs = new ArrayList<Long>(), dTCs = new ArrayList<Long>();
		video.add(ByteBuffer.wrap(new byte[] { 0x27, 1, 0, 0, 0, 5 }));	// inter frame: dropped
		vTCs.add(100L);
		video.add(ByteBuffer.wrap(new byte[] { 0x17, 1, 0, 0, 0, 5 }));	// key frame: written at 0
		vTCs.add(40L);
		writer.writePackets(audio, video, data, aTCs, vTCs, dTCs, null, true, true);
		List<long[]> tags = tags();
		long[] last = tags.get(tags.size() - 1);
		assertEquals(9, last[0]);
		assertEquals(0, last[2]);
		// Only the key frame becomes a video tag.
		assertEquals(1, tags.stream().filter(t -> t[0] == 9).count());
	}
}

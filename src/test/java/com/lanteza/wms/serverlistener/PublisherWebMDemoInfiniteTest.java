/*
 * Builds a tiny WebM file byte by byte and parses it with WebMReaderParser twice: once with a
 * listener that records each cluster frame, and once with the publisher's ParseHeader, which takes
 * only the track header. el and b compose EBML elements, webmFile nests them, and each test opens
 * and closes its own RandomAccessFile.
 */
package com.lanteza.wms.serverlistener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PublisherWebMDemoInfiniteTest
{
	// an EBML element with a one-byte size
	private static byte[] el(int id, byte[]... children) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The ID is written from its highest nonzero byte down, so 0xAE takes one byte and
		// 0x1A45DFA3 four.
		for (int shift = 24; shift >= 0; shift -= 8)
			if ((id >>> shift) != 0)
				out.write(id >>> shift);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] child : children)
			body.write(child);
		// A one-byte EBML size: the 0x80 marker bit plus the body length, which fits while the
		// body stays below 127 bytes.
		out.write(0x80 | body.size());
		body.writeTo(out);
		return out.toByteArray();
	}

	private static byte[] b(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	// a file of one VP8 track (number 2) and a cluster at 1000 of a key frame and a delta frame 40 ms on
	private static File webmFile() throws Exception
	{
		// By the Matroska IDs, b(1, 64) is a pixel width of 0x140 = 320 and b(240) a height of
		// 240; track number 2, track type 1.
		byte[] track = el(0xAE, el(0xD7, b(2)), el(0x83, b(1)), el(0x86, "V_VP8".getBytes("UTF-8")), el(0xE0, el(0xB0, b(1, 64)), el(0xBA, b(240))));
		// Each SimpleBlock starts with 0x82 (track 2 as an EBML number), then a 16-bit time offset
		// from the cluster's 1000 (0, then 40) and a flags byte whose 0x80 bit marks the key
		// frame; the frame bytes follow.
		byte[] cluster = el(0x1F43B675, el(0xE7, b(0x03, 0xE8)), el(0xA3, b(0x82, 0, 0, 0x80, 7, 8, 9)), el(0xA3, b(0x82, 0, 40, 0, 5, 6)));
		// A timecode scale of 0x0F4240 = 1,000,000 ns makes one tick a millisecond.
		byte[] segment = el(0x18538067, el(0x1549A966, el(0x2AD7B1, b(0x0F, 0x42, 0x40))), el(0x1654AE6B, track), cluster);
		File file = File.createTempFile("demo", ".webm");
		file.deleteOnExit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(el(0x1A45DFA3, el(0x4282, "webm".getBytes("UTF-8"))));
		out.write(segment);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	// the header parse finds the video track; the body parse hands each frame with its track's type, time and place
	@Test
	public void parsesTracksAndClusterFrames() throws Exception
	{
		File file = webmFile();
		final List<long[]> samples = new ArrayList<long[]>();
		PublisherWebMDemoListenerBase listener = new PublisherWebMDemoListenerBase()
		{
			public void onClusterSample(int trackIndex, long clusterTime, long sampleFilePos, int sampleSize, boolean sampleIsKeyFrame, int sampleDuration)
			{
				samples.add(new long[] { trackIndex, clusterTime, sampleFilePos, sampleSize, sampleIsKeyFrame ? 1 : 0 });
			}
		};
		WebMReaderContext context = new WebMReaderContext();
		context.setParserListener(listener);
		try (RandomAccessFile ra = new RandomAccessFile(file, "r"))
		{
			WebMReaderParser.parseFile(new WebMRandomAccessReaderFile(ra), context);
			assertNotNull(listener.trackVideo);
			assertEquals("V_VP8", listener.trackVideo.trackCodecId);
			assertEquals(320, listener.trackVideo.pixelWidth);
			assertEquals(2, samples.size());
			// The file position depends on the element layout, so it is taken from the sample and
			// checked below by reading the three bytes there.
			assertArrayEquals(new long[] { 1, 1000, samples.get(0)[2], 3, 1 }, samples.get(0));
			// 1000 + 40 = 1040, two frame bytes, no key flag.
			assertArrayEquals(new long[] { 1, 1040, samples.get(1)[2], 2, 0 }, samples.get(1));
			byte[] frame = new byte[3];
			ra.seek(samples.get(0)[2]);
			ra.readFully(frame);
			assertArrayEquals(b(7, 8, 9), frame);
		}
	}

	// the header parse stops at the tracks; a codec name that the code doesn't take (its names are hidden) leaves the video unpublished
	@Test
	public void headerParseStopsAtTracks() throws Exception
	{
		PublisherWebMDemoInfinite publisher = new PublisherWebMDemoInfinite();
		WebMReaderContext context = new WebMReaderContext();
		PublisherWebMDemoInfinite.ParseHeader header = publisher.new ParseHeader(context);
		context.setParserListener(header);
		try (RandomAccessFile ra = new RandomAccessFile(webmFile(), "r"))
		{
			WebMReaderParser.parseFile(new WebMRandomAccessReaderFile(ra), context);
		}
		assertNotNull(header.trackVideo);
		assertEquals(-1, header.trackVideo.codecId);
		assertFalse(publisher.isPublishVideo());
	}
}

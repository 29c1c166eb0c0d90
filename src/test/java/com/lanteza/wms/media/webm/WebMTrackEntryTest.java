/*
 * Writes one WebM audio track entry with the writer utilities and parses it back through the
 * reader parser. A listener records what the parser reports, so the test can compare it with what
 * was written. A second test checks that element sizes are written in the shortest variable-length
 * form.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;

public class WebMTrackEntryTest
{
	/**
	 * Keeps the values from the track and audio callbacks so the assertions can read them after
	 * parsing finishes.
	 */
	static class Heard extends WebMReaderParserNotifyBase
	{
		long trackNumber, channels, bitDepth;
		double samplingFrequency;
		byte[] codecPrivate;
		String codecName;

		public void onTrack(long trackNumber, long trackUid, byte[] uid, long defaultDuration, String trackName, String codecName, byte[] codecPrivate)
		{
			this.trackNumber = trackNumber;
			this.codecName = codecName;
			this.codecPrivate = codecPrivate;
		}

		public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
		{
			this.samplingFrequency = samplingFrequency;
			this.channels = channels;
			this.bitDepth = bitDepth;
		}
	}

	// an audio track entry, written behind a 2 byte packet header as WebMUtils writes a codec config packet, reads back
	@Test
	public void audioTrackEntryReadsBack()
	{
		// At 300 bytes the codec data needs a size of more than one byte, and this pushes the
		// entry's total size past 255.
		byte[] codecPrivate = new byte[300];
		for (int i = 0; i < codecPrivate.length; i++)
			codecPrivate[i] = (byte) i;

		WebMWriterOutputStream output = new WebMWriterOutputStream(16);
		// Two bytes are skipped ahead of the entry, so the parse later starts at offset 2.
		output.setPosition(2);
		// The group start writes the id and reserves room for a size, which popGroupStart fills in
		// at the end once the contents are known.
		WebMWriterGroupItem entry = WebMWriterUtils.pushGroupStart(output, 0xAEL);
		WebMWriterUtils.writeUnsignedInt(output, 0xD7L, 1);
		// Track type 2 is audio in Matroska.
		WebMWriterUtils.writeUnsignedInt(output, 0x83L, 2);
		WebMWriterUtils.writeBytes(output, 0x73C5, WebMWriterUtils.generateUUID());
		WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(output, 0xE1L);
		WebMWriterUtils.writeUnsignedInt(output, 0x9FL, 2);
		WebMWriterUtils.writeDouble(output, 0xB5L, 48000);
		WebMWriterUtils.writeUnsignedInt(output, 0x6264, 16);
		// The audio group has to be closed before the codec name and codec data are written, so
		// that those two belong to the track entry itself.
		WebMWriterUtils.popGroupStart(output, audio);
		WebMWriterUtils.writeString(output, 0x86L, "A_OPUS");
		WebMWriterUtils.writeBytes(output, 0x63A2, codecPrivate);
		WebMWriterUtils.popGroupStart(output, entry);
		byte[] data = output.getBuffer(true);

		// id 0xAE, then an 8 byte size
		assertEquals((byte) 0xAE, data[2]);
		assertEquals(0x01, data[3]);
		// 11 is 2 skipped bytes, 1 id byte and 8 size bytes; the size is larger than 255, so its
		// value sits in the last two size bytes.
		assertEquals(data.length - 11, data[10] & 0xff | (data[9] & 0xff) << 8);

		Heard heard = new Heard();
		WebMReaderContext context = new WebMReaderContext();
		context.setParserListener(heard);
		// The parse gets the buffer from offset 2 and a length of data.length - 2, which is
		// exactly the entry.
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, 2, data.length), context, data.length - 2);
		assertEquals(1, heard.trackNumber);
		assertEquals(2, heard.channels);
		assertEquals(16, heard.bitDepth);
		assertEquals(48000.0, heard.samplingFrequency, 0.0);
		assertEquals("A_OPUS", heard.codecName);
		assertArrayEquals(codecPrivate, heard.codecPrivate);
	}

	@Test
	public void sizesUseTheShortestVariableLengthInteger()
	{
		WebMWriterOutputStream output = new WebMWriterOutputStream(16);
		WebMWriterUtils.writeSize(output, 126);
		WebMWriterUtils.writeSize(output, 127);
		WebMWriterUtils.writeSize(output, 300);
		// 126 fits in one byte as 0x80|126 = 0xFE. 127 takes two bytes (0x4000|127), because an
		// all-ones one-byte size is reserved in EBML. 300 becomes 0x4000|300 = 0x412C.
		assertArrayEquals(new byte[] {(byte) 0xFE, 0x40, 0x7F, 0x41, 0x2C}, output.getBuffer(true));
	}
}

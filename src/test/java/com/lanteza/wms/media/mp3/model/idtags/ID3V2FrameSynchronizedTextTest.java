/*
 * Checks that a synchronized-lyrics frame reads its header fields and every text-plus-timecode
 * pair from a raw body, and that a frame built in code reports a body size that its header writes
 * in sync-safe form.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	// a SYLT body: encoding, language, timestamp format, content type, then text + 32-bit time per line
	@Test
	public void bodyReadsEveryTimedLineUpToTheFrameEnd()
	{
		// The body holds encoding 3, then "eng", format 2 and content type 1, followed by "hi", a
		// zero and 0x000005DC (1500), then "line two", a zero and 0x00000FA0 (4000).
		byte[] body = {3, 'e', 'n', 'g', 2, 1,
				'h', 'i', 0, 0, 0, 0x05, (byte) 0xDC,
				'l', 'i', 'n', 'e', ' ', 't', 'w', 'o', 0, 0, 0, 0x0F, (byte) 0xA0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);

		assertEquals("eng", frame.getLanguage());
		assertEquals(1, frame.getContentType());
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("hi", frame.getContentDescriptors().get(0).getValue());
		assertEquals(1500, frame.getContentDescriptors().get(0).getTimecode());
		assertEquals("line two", frame.getContentDescriptors().get(1).getValue());
		assertEquals(4000, frame.getContentDescriptors().get(1).getTimecode());
	}

	// the frame header carries the body size sync-safe (7 bits a byte), even past 127 bytes
	@Test
	public void headerCarriesTheBodySizeSyncSafe()
	{
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.addContentDescriptor(1500, new String(new char[150]).replace('\0', 'a'));
		int bodySize = frame.getBodySize();
		// 6 header bytes (encoding, three language bytes, format, content type) plus 150
		// characters and their terminator plus a 4-byte timecode make 161.
		assertEquals(6 + 151 + 4, bodySize);

		byte[] data = new byte[512];
		frame.serialize(data, 0);
		// 161 is 1*128 + 33, so the sync-safe bytes are 0, 0, 1, 33, and the last of these equals
		// bodySize - 128.
		assertArrayEquals(new byte[] {'S', 'Y', 'L', 'T', 0, 0, 1, (byte) (bodySize - 128)}, java.util.Arrays.copyOf(data, 8));
	}
}

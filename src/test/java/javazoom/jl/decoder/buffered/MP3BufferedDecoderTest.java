package javazoom.jl.decoder.buffered;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	private static MP3HeaderData decode(int b0, int b1, int b2, int b3)
	{
		MP3HeaderData hdr = new MP3HeaderData();
		// syncHeader returns 0 when the bytes aren't a usable header, and decode then gives null.
		int header = MP3BufferedDecoder.syncHeader((byte)0, new byte[] {(byte)b0, (byte)b1, (byte)b2, (byte)b3}, hdr);
		if (header == 0)
			return null;
		MP3BufferedDecoder.decodeHeader(header, 0, hdr);
		return hdr;
	}

	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: a 417 byte frame, 413 after the header
	@Test
	public void mpeg1Layer3Header()
	{
		// 0xfb: MPEG-1, layer III, no CRC. 0x90: bitrate index 9 (128 kbit/s), rate index 0 (44.1
		// kHz). 0x64: mode 01.
		MP3HeaderData hdr = decode(0xff, 0xfb, 0x90, 0x64);
		assertEquals(3, hdr.h_layer);
		assertEquals(MP3HeaderData.JOINT_STEREO, hdr.h_mode);
		assertEquals(128000, hdr.bitrate_instant());
		assertEquals(44100, MP3BufferedDecoder.frequency(hdr));
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(hdr));
		// 144 * 128000 / 44100 = 417 bytes whole; the size excludes the 4-byte header.
		assertEquals(413, MP3BufferedDecoder.calculateFrameSize(hdr));
	}

	// MPEG-2 layer III, 64 kbit/s, 22.05 kHz, padded, mono: 576 samples, 72 * 64000 / 22050 + 1 = 209 bytes
	@Test
	public void mpeg2Layer3PaddedMono()
	{
		// 0xf3: MPEG-2, layer III. 0x82: bitrate index 8 (64 kbit/s), rate index 0 (22.05 kHz),
		// padding set. 0xc0: mode 11 (mono).
		MP3HeaderData hdr = decode(0xff, 0xf3, 0x82, 0xc0);
		assertEquals(MP3HeaderData.MPEG2_LSF, hdr.h_version);
		assertEquals(MP3HeaderData.SINGLE_CHANNEL, hdr.h_mode);
		assertEquals(64000, hdr.bitrate_instant());
		assertEquals(22050, MP3BufferedDecoder.frequency(hdr));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(hdr));
		assertEquals(209 - 4, MP3BufferedDecoder.calculateFrameSize(hdr));
	}

	// no sync word, the reserved version, a bad bit rate or sample rate index: not a header
	@Test
	public void invalidHeadersAreRejected()
	{
		// An ID3 tag start has no sync word.
		assertEquals(null, decode(0x49, 0x44, 0x33, 0x04));
		// Version bits 01 are the reserved version.
		assertEquals(null, decode(0xff, 0xeb, 0x90, 0x64));
		// Bitrate index 15.
		assertEquals(null, decode(0xff, 0xfb, 0xf0, 0x64));
		// Sample rate index 3.
		assertEquals(null, decode(0xff, 0xfb, 0x9c, 0x64));
	}
}

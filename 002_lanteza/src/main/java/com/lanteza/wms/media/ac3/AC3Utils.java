package com.lanteza.wms.media.ac3;

/**
 * AC-3 and E-AC-3 sync frame header parsing (ATSC A/52) and the MP4 'dac3'/'dec3' box payloads
 * (ETSI TS 102 366 annex F). The codec config of an AC-3 audio track is that box payload.
 */
public class AC3Utils
{
	/**
	 * Indexed by acmod. Entry 0 is the 1+1 dual mono mode, counted as 2.
	 */
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	public static final int[] SAMPLE_RATES_REDUCED = {24000, 22050, 16000};
	/**
	 * Indexed by frmsizecod >> 1, in kbit/s. Each rate has two frmsizecod values.
	 */
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Blocks per frame, indexed by the E-AC-3 numblkscod bits. Each block is 256 samples.
	 */
	public static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	/**
	 * Reads the header of the sync frame at offset
	 * @return the frame, or null where no valid AC-3/E-AC-3 header starts there
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		// Seven bytes hold the sync word and every field read below. Byte 7 is optional (see the
		// read of b).
		if (data == null || len < 7 || offset < 0 || offset + 7 > data.length)
			return null;
		if ((data[offset] & 0xff) != 0x0b || (data[offset + 1] & 0xff) != 0x77)
			return null;

		// bsid 0..10 is AC-3 and 11..16 is E-AC-3. Any higher value gives null.
		int bsid = (data[offset + 5] & 0xff) >> 3;
		if (bsid <= 10)
		{
			int fscod = (data[offset + 4] & 0xff) >> 6;
			int frmsizecod = data[offset + 4] & 0x3f;
			// fscod 3 is reserved. frmsizecod 38 and up run past BITRATES.
			if (fscod == 3 || (frmsizecod >> 1) >= BITRATES.length)
				return null;
			int bsmod = data[offset + 5] & 0x07;
			// Joins bytes 6 and 7 into 16 bits, with acmod on top. A buffer that ends after byte 6
			// reads byte 7 as zero.
			int b = ((data[offset + 6] & 0xff) << 8) | (offset + 7 < data.length ? (data[offset + 7] & 0xff) : 0);
			int acmod = b >> 13;
			// Bit counts down past each optional 2-bit field that this acmod carries, so lfeon
			// ends up at bit - 1. Example: acmod 7 has cmixlev and surmixlev, so bit = 9 and lfeon
			// is bit 8 of b.
			int bit = 13;
			if ((acmod & 0x01) != 0 && acmod != 1)
				bit -= 2;	// cmixlev
			if ((acmod & 0x04) != 0)
				bit -= 2;	// surmixlev
			if (acmod == 2)
				bit -= 2;	// dsurmod
			int lfeon = (b >> (bit - 1)) & 0x01;
			int bitrate = BITRATES[frmsizecod >> 1];
			int sampleRate = SAMPLE_RATES[fscod];
			int frameSize;
			// At 44.1 kHz a frame is not a whole number of 16-bit words, so an odd frmsizecod adds
			// one word. Example: 192 kbit/s gives 417 words, which is 834 bytes, or 836 bytes when
			// frmsizecod is odd.
			if (fscod == 1)
				frameSize = 2 * ((bitrate * 1000 * 1536 / 16) / sampleRate + (frmsizecod & 0x01));
			else
				frameSize = bitrate * 1000 * 1536 / 8 / sampleRate;
			return new AC3Frame(false, fscod, frmsizecod, bsid, bsmod, acmod, lfeon, sampleRate, frameSize, 1536, bitrate);
		}
		else if (bsid <= 16)
		{
			// frmsiz is 11 bits and counts 16-bit words minus one. Example: 767 gives 1536 bytes.
			int frmsiz = ((data[offset + 2] & 0x07) << 8) | (data[offset + 3] & 0xff);
			int frameSize = (frmsiz + 1) * 2;
			int fscod = (data[offset + 4] & 0xff) >> 6;
			int blocks;
			int sampleRate;
			// With fscod 3, the two bits after fscod hold fscod2 instead of numblkscod, and the
			// block count is always 6.
			if (fscod == 3)
			{
				int fscod2 = ((data[offset + 4] & 0xff) >> 4) & 0x03;
				if (fscod2 == 3)
					return null;
				sampleRate = SAMPLE_RATES_REDUCED[fscod2];
				blocks = 6;
			}
			else
			{
				sampleRate = SAMPLE_RATES[fscod];
				blocks = EAC3_BLOCKS[((data[offset + 4] & 0xff) >> 4) & 0x03];
			}
			int acmod = ((data[offset + 4] & 0xff) >> 1) & 0x07;
			int lfeon = data[offset + 4] & 0x01;
			int samplesPerFrame = blocks * 256;
			// Computed in long. Example: 1536 bytes × 8 × 48000 / 1536 samples / 1000 = 384
			// kbit/s.
			int bitrate = (int)((long)frameSize * 8 * sampleRate / samplesPerFrame / 1000);
			// E-AC-3 has no frmsizecod, and bsmod is not read here, so both are 0.
			return new AC3Frame(true, fscod, 0, bsid, 0, acmod, lfeon, sampleRate, frameSize, samplesPerFrame, bitrate);
		}
		return null;
	}

	/**
	 * The payload of the 'dac3' box (3 bytes) or, for E-AC-3, of the 'dec3' box (5 bytes, one independent substream)
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame == null)
			return null;
		if (!frame.isEAC3())
		{
			// 24 bits, from the top: fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1, bit rate code 5,
			// then 5 zero bits.
			int v = ((frame.getFscod() & 0x03) << 22) | ((frame.getBsid() & 0x1f) << 17) | ((frame.getBsmod() & 0x07) << 14)
				| ((frame.getAcmod() & 0x07) << 11) | ((frame.getLfeon() & 0x01) << 10) | (((frame.getFrmsizecod() >> 1) & 0x1f) << 5);
			return new byte[] {(byte)(v >> 16), (byte)(v >> 8), (byte)v};
		}
		byte[] ret = new byte[5];
		// 13-bit rate in kbit/s. The top 8 bits go in byte 0 and the low 5 bits start byte 1.
		// boxToAC3Frame reads these same positions back.
		int dataRate = frame.getBitrate() & 0x1fff;
		ret[0] = (byte)(dataRate >> 5);
		ret[1] = (byte)((dataRate << 3) & 0xf8);	// num_ind_sub = 0 (one substream)
		int fscod = frame.getFscod() & 0x03;
		ret[2] = (byte)((fscod << 6) | ((frame.getBsid() & 0x1f) << 1));
		ret[3] = (byte)(((frame.getBsmod() & 0x07) << 5) | ((frame.getAcmod() & 0x07) << 1) | (frame.getLfeon() & 0x01));
		ret[4] = 0;	// reserved, num_dep_sub = 0, reserved
		return ret;
	}

	/**
	 * Reads a 'dac3' or 'dec3' box payload back into frame values (frame size unknown: 0)
	 */
	public static AC3Frame boxToAC3Frame(byte[] data, int offset, int len, boolean isEnhanced)
	{
		if (data == null)
			return null;
		if (!isEnhanced)
		{
			if (len < 3)
				return null;
			int v = ((data[offset] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
			int fscod = (v >> 22) & 0x03;
			if (fscod == 3)
				return null;
			int bitRateCode = (v >> 5) & 0x1f;
			// A code past the table gives bitrate 0 instead of throwing.
			int bitrate = bitRateCode < BITRATES.length ? BITRATES[bitRateCode] : 0;
			// frmsizecod is rebuilt without its low bit, so the frame size cannot be recovered and
			// is passed as 0.
			return new AC3Frame(false, fscod, bitRateCode << 1, (v >> 17) & 0x1f, (v >> 14) & 0x07, (v >> 11) & 0x07, (v >> 10) & 0x01, SAMPLE_RATES[fscod], 0, 1536, bitrate);
		}
		if (len < 5)
			return null;
		int dataRate = ((data[offset] & 0xff) << 5) | ((data[offset + 1] & 0xff) >> 3);
		int fscod = (data[offset + 2] & 0xff) >> 6;
		int bsid = ((data[offset + 2] & 0xff) >> 1) & 0x1f;
		int bsmod = ((data[offset + 3] & 0xff) >> 5) & 0x07;
		int acmod = ((data[offset + 3] & 0xff) >> 1) & 0x07;
		int lfeon = data[offset + 3] & 0x01;
		// With fscod 3 the payload holds no reduced-rate code, so 24000 is used.
		int sampleRate = fscod < 3 ? SAMPLE_RATES[fscod] : SAMPLE_RATES_REDUCED[0];
		return new AC3Frame(true, fscod, 0, bsid, bsmod, acmod, lfeon, sampleRate, 0, 1536, dataRate);
	}

	/**
	 * The codec config from a 'dac3'/'dec3' box payload: the payload itself
	 */
	public static byte[] boxToCodecConfig(byte[] data, boolean isEnhanced)
	{
		if (data == null)
			return null;
		// Returns a copy, so changing the result never changes the caller's payload.
		byte[] ret = new byte[data.length];
		System.arraycopy(data, 0, ret, 0, data.length);
		return ret;
	}

	/**
	 * The codec config of a track whose first frame this is: its 'dac3'/'dec3' box payload
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return ac3FrameToBox(frame);
	}

	/**
	 * Smooth Streaming private data: a WAVEFORMATEX (little endian, format tag 0x2000) followed by the box payload
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null || box == null)
			return null;
		// An 18-byte WAVEFORMATEX header, whose last field is the length of the extra bytes, then
		// the box payload.
		byte[] ret = new byte[18 + box.length];
		// Example: 384 kbit/s gives 48000 bytes per second.
		int avgBytesPerSec = frame.getBitrate() * 1000 / 8;
		// A frame from boxToAC3Frame has frame size 0, so blockAlign falls back to 1.
		int blockAlign = frame.getFrameSize() > 0 ? frame.getFrameSize() : 1;
		putLE(ret, 0, 0x2000, 2);
		putLE(ret, 2, frame.getChannels(), 2);
		putLE(ret, 4, frame.getSampleRate(), 4);
		putLE(ret, 8, avgBytesPerSec, 4);
		putLE(ret, 12, blockAlign, 2);
		putLE(ret, 14, 16, 2);
		// cbSize, the count of extra bytes after the header, which is the box length.
		putLE(ret, 16, box.length, 2);
		System.arraycopy(box, 0, ret, 18, box.length);
		return ret;
	}

	private static void putLE(byte[] buf, int pos, int value, int len)
	{
		// Lowest byte first. Only len bytes are written, and any higher bits are dropped.
		for (int i = 0; i < len; i++)
			buf[pos + i] = (byte)(value >> (8 * i));
	}
}

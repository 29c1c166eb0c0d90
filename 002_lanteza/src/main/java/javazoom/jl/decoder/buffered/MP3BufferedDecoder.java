/*
 * Works in three steps that Bitstream chains: syncHeader checks four bytes for a usable header,
 * decodeHeader spreads its bit fields into an MP3HeaderData, and bitrate, frequency and
 * calculateFrameSize derive values from those fields. Every method is static and keeps no state.
 */
package javazoom.jl.decoder.buffered;

// MPEG-1/2/2.5 audio frame header parsing (ISO 11172-3 / 13818-3) on byte buffers
public class MP3BufferedDecoder
{
	/**
	 * Indexed as [MPEG-1 ? 1 : 0][layer - 1][bitrate index], in kbit/s. Index 0 is free format and
	 * gives 0.
	 */
	private static final int[][][] BITRATES = {
		{ // MPEG-2 and 2.5
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}},
		{ // MPEG-1
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}}};

	/**
	 * Rows follow h_version: MPEG2_LSF, MPEG1, MPEG25_LSF.
	 */
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}};

	// returns the 32 bit header held in the first four bytes when they form a valid frame header, else 0
	public static int syncHeader(byte syncMode, byte[] data, MP3HeaderData hdr)
	{
		if (data == null || data.length < 4)
			return 0;
		int header = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		// The top 11 bits must all be set (frame sync).
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		// Rejects the reserved version code 1 and the reserved layer code 0.
		if (((header >> 19) & 0x03) == 1 || ((header >> 17) & 0x03) == 0)
			return 0;
		// Rejects bitrate index 15 and sample-rate code 3.
		if (((header >> 12) & 0x0f) == 0x0f || ((header >> 10) & 0x03) == 3)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncMode, MP3HeaderData hdr)
	{
		int version = (header >> 19) & 0x03;
		hdr.h_version = version == 3 ? MP3HeaderData.MPEG1 : (version == 2 ? MP3HeaderData.MPEG2_LSF : MP3HeaderData.MPEG25_LSF);
		// Layer bits 3, 2 and 1 map to layers 1, 2 and 3.
		hdr.h_layer = 4 - ((header >> 17) & 0x03);
		hdr.h_protection_bit = (header >> 16) & 0x01;
		hdr.h_bitrate_index = (header >> 12) & 0x0f;
		hdr.h_sample_frequency = (header >> 10) & 0x03;
		hdr.h_padding_bit = (header >> 9) & 0x01;
		hdr.h_mode = (header >> 6) & 0x03;
		hdr.h_mode_extension = (header >> 4) & 0x03;
		hdr.h_copyright = ((header >> 3) & 0x01) != 0;
		hdr.h_original = ((header >> 2) & 0x01) != 0;
		hdr.h_emphasis = header & 0x03;
	}

	public static int bitrate(MP3HeaderData hdr)
	{
		if (hdr.h_layer < 1 || hdr.h_layer > 3 || hdr.h_bitrate_index > 14)
			return 0;
		return BITRATES[hdr.h_version == MP3HeaderData.MPEG1 ? 1 : 0][hdr.h_layer - 1][hdr.h_bitrate_index] * 1000;
	}

	public static int frequency(MP3HeaderData hdr)
	{
		if (hdr.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[hdr.h_version][hdr.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData hdr)
	{
		if (hdr.h_layer == 1)
			return 384;
		if (hdr.h_layer == 3 && hdr.h_version != MP3HeaderData.MPEG1)
			return 576;
		return 1152;
	}

	// size of the frame without its four header bytes (0 for free format or an invalid header)
	public static int calculateFrameSize(MP3HeaderData hdr)
	{
		int bitrate = bitrate(hdr);
		int freq = frequency(hdr);
		if (bitrate <= 0 || freq <= 0)
			return 0;
		int size;
		if (hdr.h_layer == 1)
			size = (12 * bitrate / freq + hdr.h_padding_bit) * 4;
		else
			size = (samples_per_frame(hdr) / 8) * bitrate / freq + hdr.h_padding_bit;
		// For MPEG-1 layer 3 at 128 kbit/s and 44100 Hz without padding: 144 * 128000 / 44100 =
		// 417 bytes, so 413 bytes follow the header.
		return size - 4;
	}
}

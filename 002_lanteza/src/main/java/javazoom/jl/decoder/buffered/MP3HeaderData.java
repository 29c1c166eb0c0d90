package javazoom.jl.decoder.buffered;

// the fields of one MPEG audio frame header, as MP3BufferedDecoder.decodeHeader fills them
public class MP3HeaderData
{
	/**
	 * Version codes index the FREQUENCIES rows, so their values must not change.
	 */
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	/**
	 * Mode values equal the header's two mode bits.
	 */
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	public int h_version = MPEG1;
	/**
	 * Stays 0 until decodeHeader runs, and bitrate gives 0 for it.
	 */
	public int h_layer = 0;
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = STEREO;
	public int h_mode_extension = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	public int h_emphasis = 0;

	// bit rate of this frame in bits per second
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}

package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// the header of the frame that Bitstream.readFrame read last (the project's own, on top of MP3BufferedDecoder)
public class Header extends MP3HeaderData
{
	protected int syncHeader = 0;
	protected boolean vbr = false;
	protected int vbrFrames = 0;

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this);
	}

	public int bitrate()
	{
		return bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this);
	}

	public int layer()
	{
		return h_layer;
	}

	public int mode()
	{
		return h_mode;
	}

	public boolean vbr()
	{
		return vbr;
	}

	// the frame count that a Xing/VBRI header gives, else the stream size over this frame's size
	public int max_number_of_frames(int streamSize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		// Full frame size without padding: 128 kbps Layer III at 44.1 kHz gives 413 + 4 = 417, so
		// 4,170,000 bytes make 10000 frames.
		int frameSize = MP3BufferedDecoder.calculateFrameSize(this) + 4 - h_padding_bit;
		return frameSize > 0 ? streamSize / frameSize : 0;
	}

	public void getSyncHeader(byte[] data)
	{
		// Writes big-endian into data[0..3], so data needs at least four bytes.
		data[0] = (byte)(syncHeader >> 24);
		data[1] = (byte)(syncHeader >> 16);
		data[2] = (byte)(syncHeader >> 8);
		data[3] = (byte)syncHeader;
	}
}

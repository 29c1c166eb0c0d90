/*
 * Holds the header values of one AC-3 or E-AC-3 sync frame in private fields that are set once by
 * the constructor and only read afterwards, because no setters exist. AC3Utils builds these from
 * frame headers or box payloads, and reads them back to write 'dac3'/'dec3' payloads and Smooth
 * Streaming private data.
 */
package com.lanteza.wms.media.ac3;

/**
 * The header values of one AC-3 or E-AC-3 (Dolby Digital Plus) sync frame.
 */
public class AC3Frame
{
	private boolean eac3 = false;
	private int fscod = 0;
	private int frmsizecod = 0;
	private int bsid = 0;
	private int bsmod = 0;
	private int acmod = 0;
	private int lfeon = 0;
	private int sampleRate = 0;
	private int channels = 0;
	private int frameSize = 0;
	private int samplesPerFrame = 1536;
	private int bitrate = 0;

	public AC3Frame(boolean eac3, int fscod, int frmsizecod, int bsid, int bsmod, int acmod, int lfeon, int sampleRate, int frameSize, int samplesPerFrame, int bitrate)
	{
		this.eac3 = eac3;
		this.fscod = fscod;
		this.frmsizecod = frmsizecod;
		this.bsid = bsid;
		this.bsmod = bsmod;
		this.acmod = acmod;
		this.lfeon = lfeon;
		this.sampleRate = sampleRate;
		this.frameSize = frameSize;
		this.samplesPerFrame = samplesPerFrame;
		this.bitrate = bitrate;
		// The channel count is derived here rather than passed in. ACMOD_CHANNELS gives the main
		// channels for the 3-bit acmod, and lfeon adds one LFE channel: acmod 7 with lfeon 1 gives
		// 5 + 1 = 6. The masks keep the index within 0..7 and the addend at 0 or 1.
		this.channels = AC3Utils.ACMOD_CHANNELS[acmod & 0x07] + (lfeon & 0x01);
	}

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getFscod()
	{
		return fscod;
	}

	public int getFrmsizecod()
	{
		return frmsizecod;
	}

	public int getBsid()
	{
		return bsid;
	}

	public int getBsmod()
	{
		return bsmod;
	}

	public int getAcmod()
	{
		return acmod;
	}

	public int getLfeon()
	{
		return lfeon;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	/**
	 * The frame's size in bytes, header included
	 */
	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	/**
	 * Bitrate in kbit/s
	 */
	public int getBitrate()
	{
		return bitrate;
	}

	@Override
	public String toString()
	{
		return "{AC3Frame: eac3:" + eac3 + " sampleRate:" + sampleRate + " channels:" + channels + " frameSize:" + frameSize + " samplesPerFrame:" + samplesPerFrame + " bitrate:" + bitrate + "}";
	}
}

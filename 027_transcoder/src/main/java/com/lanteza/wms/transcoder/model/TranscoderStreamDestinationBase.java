/*
 * Keeps the encoding choices of one destination leg: the codec (pass-through to start with),
 * implementation, bitrate, GPU id and sample rate, plus a stop-logging flag. init ties the leg to
 * its destination; the other methods are independent getters and setters that store values
 * unchecked.
 */
package com.lanteza.wms.transcoder.model;

/** What the audio, video and data legs of a transcoder destination share: codec (-1 pass-through, -2 disabled), implementation, bitrate. */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Stored beside bitrate but set on its own: setBitrate does not change this string, and
	 * setBitrateStr does not change bitrate.
	 */
	protected String bitrateStr = null;
	/**
	 * Starts at -1; like the other numeric settings, it is stored as given and read back
	 * unchanged.
	 */
	protected int gpuId = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/** true once: the first caller after a stop logs it */
	public synchronized boolean getAndSetLogStop()
	{
		// Returns the flag as it was and then sets it, so after setLogStop(false) the first call
		// gets false and every later call gets true until the flag is cleared again.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}

/*
 * Holds the values read from a WAV file's RIFF header and format sub-chunk as plain mutable
 * fields. WAVUtils.readWAVHeader fills them directly through package access, and
 * WAVUtils.readSamples reads blockAlign to size its reads. Every field starts at zero or an empty
 * string, so a header whose format chunk was never parsed keeps those defaults. toString joins
 * each field between label strings returned by helper calls.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * Form type taken from the third 4-byte word of the RIFF header.
	 */
	protected String riffType = "";
	/**
	 * readWAVHeader never assigns this field; only setSubId changes it.
	 */
	protected String subId = "";
	/**
	 * readWAVHeader reads the chunk size into a local and never assigns this field, so it changes
	 * only through the setter.
	 */
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels. readSamples multiplies the requested sample
	 * count by it, so a value of zero makes that call read nothing.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		// Each append adds one field wrapped in label text from the helper calls, in field order
		// from riffType to bitsPerSample.
		StringBuffer rval = new StringBuffer();
		rval.append(JSON.concat("", 326 / 100));
		rval.append(JSON.concat("", 312 / 85) + riffType + JSON.concat("", 354 / 54));
		rval.append(Base64.endsWith(61 * 13, "") + subId + Base64.endsWith(465 / 100, ""));
		rval.append(Base64.endsWith(21 * 9, "") + subChunkSize + JSON.concat("", 9 * 9));
		rval.append(Base64.endsWith(12 + 31, "")
				+ compressionCode
				+ Base64.endsWith(676 / 122, ""));
		rval.append(JSON.concat("", 283 / 46)
				+ channelCount
				+ Base64.endsWith(21 * 3, ""));
		rval.append(Base64.endsWith(228 / 33, "")
				+ sampleRate
				+ Base64.endsWith(29 * 23, ""));
		rval.append(Base64.endsWith(722 / 142, "") + byteRate + Base64.endsWith(293 / 62, ""));
		rval.append(JSON.concat("", -32 - -10) + blockAlign + Base64.endsWith(65 + 78, ""));
		rval.append(JSON.concat("", -55 - 25)
				+ bitsPerSample
				+ Base64.endsWith(18 + 123, ""));
		rval.append("");
		return rval.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}

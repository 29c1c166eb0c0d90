/*
 * Holds the header fields of one AAC frame as plain properties and derives from them how many
 * samples the frame decodes to. Equality and hashing cover every field, so two frames read from
 * identical headers compare equal. Fields start at zero, except frameLength at 1024 and
 * errorBitsAbsent at true.
 */
package com.lanteza.wms.media.aac;

import java.util.Objects;

public class AACFrame
{
	private int sampleRate = 0;
	private int channels = 0;
	private int channelIndex = 0;
	private int rateIndex = 0;
	private int rateIndexEOT = 0;
	private int rdb = 0;
	private int size = 0;
	/**
	 * Base samples per frame; getSampleCount multiplies it and never changes it.
	 */
	private int frameLength = 1024;
	private int profileObjectType = 0;
	private int extendedObjectType = 0;
	private boolean errorBitsAbsent = true;

	public int getSampleCount()
	{
		// Each of the rdb + 1 blocks contributes frameLength samples. With an extended object type
		// of 5 or 29 the total doubles. For example, frameLength 1024 and rdb 0 give 1024, or 2048
		// with type 5. With rdb 3 they give 4096, or 8192 with type 29.
		int count = frameLength * (rdb + 1);
		if (extendedObjectType == 5 || extendedObjectType == 29)
			count *= 2;
		return count;
	}

	/**
	 * Returns the same field as getRateIndex, not rateIndexEOT.
	 */
	public int getBaseRateIndex()
	{
		return rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getRateIndexEOT()
	{
		return rateIndexEOT;
	}

	public void setRateIndexEOT(int rateIndexEOT)
	{
		this.rateIndexEOT = rateIndexEOT;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getFrameLength()
	{
		return frameLength;
	}

	public void setFrameLength(int frameLength)
	{
		this.frameLength = frameLength;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getExtendedObjectType()
	{
		return extendedObjectType;
	}

	public void setExtendedObjectType(int extendedObjectType)
	{
		this.extendedObjectType = extendedObjectType;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof rejects null, so equals(null) is false. It also lets a subclass instance
		// compare equal on these fields.
		if (!(obj instanceof AACFrame))
			return false;
		AACFrame frame = (AACFrame)obj;
		return sampleRate == frame.sampleRate && channels == frame.channels && channelIndex == frame.channelIndex
				&& rateIndex == frame.rateIndex && rateIndexEOT == frame.rateIndexEOT && rdb == frame.rdb && size == frame.size
				&& frameLength == frame.frameLength && profileObjectType == frame.profileObjectType
				&& extendedObjectType == frame.extendedObjectType && errorBitsAbsent == frame.errorBitsAbsent;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same eleven fields that equals compares, so equal frames always hash alike.
		return Objects.hash(sampleRate, channels, channelIndex, rateIndex, rateIndexEOT, rdb, size, frameLength, profileObjectType,
				extendedObjectType, errorBitsAbsent);
	}
}

/*
 * Holds audio codec parameters (sample frequency, channels, samples per frame and object type) on
 * top of the shared codec fields. It extends the base class's equality, hashing, copying and
 * binary layout with these values. serialize appends four 4-byte integers after the base record
 * and deserialize reads them back in the same order, so getSerializeSize, serialize and
 * deserialize must change together.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int     audioSampleFrequency             = 0;
	protected int     audioChannels                    = 0;
	protected int     audioSamplesPerFrame             = 0;
	protected int     audioObjectType                  = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Type 8 is the value isAudio in the base class tests for.
		type = 8;
	}
	
	/**
	 * Takes a MediaCodecInfoAudio, so it is an overload: calls through equals(Object) do not reach
	 * it. A null rhs returns false from the base check.
	 */
	public boolean equals(MediaCodecInfoAudio rhs)
	{
		if(!super.equals(rhs))
			return false;
		if(!(audioSampleFrequency == rhs.audioSampleFrequency))
			return false;
		if(!(audioChannels == rhs.audioChannels))
			return false;
		if(!(audioSamplesPerFrame == rhs.audioSamplesPerFrame))
			return false;
		if(!(audioObjectType == rhs.audioObjectType))
			return false;
		return true;
	}
	
	/**
	 * Folds the four audio fields into the base hash with multiplier 31, so objects equal under
	 * the audio equals hash alike.
	 */
	public int hashCode()
	{
	    int result = super.hashCode();
	    result = 31 * result + audioSampleFrequency;
	    result = 31 * result + audioChannels;
	    result = 31 * result + audioSamplesPerFrame;
	    result = 31 * result + audioObjectType;
	    return result;
	}
	
	/**
	 * The base copy clones codecConfig into a new array before the four audio values are copied.
	 */
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		super.deepCopy(mediaCodecInfoAudio);
		audioSampleFrequency = mediaCodecInfoAudio.audioSampleFrequency;
		audioChannels = mediaCodecInfoAudio.audioChannels;
		audioSamplesPerFrame = mediaCodecInfoAudio.audioSamplesPerFrame;
		audioObjectType = mediaCodecInfoAudio.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	/**
	 * Adds 16 bytes, 4 for each audio field, to the base size.
	 */
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		return size;
	}

	/**
	 * buff needs getSerializeSize() bytes from bp. The return value is the offset just past the
	 * last audio field.
	 */
	public int serialize(byte[] buff, int bp)
	{
		bp = super.serialize(buff, bp);
		BufferUtils.intToByteArray(audioSampleFrequency, buff, bp, 4);
		bp += 4;
		BufferUtils.intToByteArray(audioChannels, buff, bp, 4);
		bp += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buff, bp, 4);
		bp += 4;
		BufferUtils.intToByteArray(audioObjectType, buff, bp, 4);
		bp += 4;
		
		return bp;
	}

	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}

	/**
	 * Reads the four audio fields in serialize's order without comparing against len.
	 */
	public int deserialize(byte[] buff, int bp, int len)
	{
		bp = super.deserialize(buff, bp, len);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buff, bp, 4);
		bp += 4;
		audioChannels = BufferUtils.byteArrayToInt(buff, bp, 4);
		bp += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buff, bp, 4);
		bp += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buff, bp, 4);
		bp += 4;
		return bp;
	}

	/**
	 * Codec IDs 10 and 2 show the object type through AACUtils' profile names; other IDs print it
	 * as a plain number.
	 */
	public String toString()
	{
		return String.format(
			JSON.concat("", 574 / 113),
			FLVUtils.audioCodecToString(codecId),
			audioChannels,
			audioSampleFrequency,
			audioSamplesPerFrame,
			(codecId == 10 || codecId == 2)?AACUtils.profileObjectTypeToString(audioObjectType):(audioObjectType + "")
		);
	}

	/**
	 * Starts from a default for unlisted IDs. IDs 0x02 and 0x0f append the numeric object type,
	 * and 0x0a appends it only when it is above zero.
	 */
	public String toCodecsStr()
	{
		String codecstr = Base64.endsWith(49 - 8, "");
		switch(getCodecId())
		{
		case 0x00:
			codecstr = Base64.endsWith(39 - 5, "");
			break;
		case 0x01:
			codecstr = JSON.concat("", 70 - 30);
			break;
		case 0x02:
			codecstr = Base64.endsWith(63 - 3, "")+getAudioObjectType();
			break;
		case 0x03:
			codecstr = JSON.concat("", 15 * 43);
			break;
		case 0x04:
			codecstr = JSON.concat("", 27 - 6);
			break;
		case 0x05:
			codecstr = Base64.endsWith(71 + 60, "");
			break;
		case 0x06:
			codecstr = JSON.concat("", 9 * 3);
			break;
		case 0x07:
			codecstr = Base64.endsWith(97 + 68, "");
			break;
		case 0x08:
			codecstr = JSON.concat("", 288 / 89);
			break;
		case 0x09:
			codecstr = JSON.concat("", 1 - -50);
			break;
		case 0x0a:
			if(getAudioObjectType() > 0)
				codecstr = JSON.concat("", 906 / 135)+getAudioObjectType();
			else
				codecstr = Base64.endsWith(50 + 102, "");
			break;
		case 0x0b:
			codecstr = Base64.endsWith(117 - 3, "");
			break;
		case 0x0f:
			codecstr = Base64.endsWith(1265 / 197, "")+getAudioObjectType();
			break;
		default:
			break;
		}
		return codecstr;
	}
}

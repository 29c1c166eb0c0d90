/*
 * Shared base for codec descriptions: a media type (8 for audio, 9 for video), a codec ID and
 * optional codec configuration bytes. Subclasses chain equality, hashing, copying and
 * serialization through these methods and append their own fields after the base record. The
 * version byte is filled only when deserializing.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the record's first byte; not used by equals, hashCode or
	 * deepCopy.
	 */
	protected int     version                          = -1;
	protected int     type                             = -1;
	protected int     codecId                          = -1;
	protected byte[]  codecConfig                      = null;
	
	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		type = mediaCodecInfo.type;
		codecId = mediaCodecInfo.codecId;
		// Cleared first so that copying from a source with no config leaves this config null
		// instead of the old array.
		codecConfig = null;
		if(mediaCodecInfo.codecConfig != null)
		{
			codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}
	
	/**
	 * Config bytes are compared by content, and two null configs count as equal.
	 */
	public boolean equals(MediaCodecInfoBase rhs)
	{
		if(rhs == null)
			return false;
		if(!(type == rhs.type))
			return false;
		if(!(codecId == rhs.codecId))
			return false;
		if(!Arrays.equals(codecConfig, rhs.codecConfig))
			return false;
		return true;
	}
	
	public int hashCode()
	{
	    int result = 17;
	    result = 31 * result + type;
	    result = 31 * result + codecId;
	    result = 31 * result + Arrays.hashCode(codecConfig);
	    return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	public boolean isAudio()
	{
		return this.type == 8;
	}

	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show through.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	/**
	 * 1 version byte, 4-byte type, 4-byte codec ID, 3-byte config length, then the config bytes;
	 * for example a 5-byte config gives 17.
	 */
	public int getSerializeSize()
	{
		int size = 1;
		size += 4;
		size += 4;
		size += 3;
		if (codecConfig != null)
			size += codecConfig.length;
		return size;
	}

	public int serialize(byte[] buff, int bp)
	{
		// Always writes 2 as the version byte, whatever the version field holds.
		buff[bp] = 2;
		bp += 1;
		BufferUtils.intToByteArray(type, buff, bp, 4);
		bp += 4;		
		BufferUtils.intToByteArray(codecId, buff, bp, 4);
		bp += 4;
		if (codecConfig != null)
		{
			// A 3-byte length holds at most 16777215.
			BufferUtils.intToByteArray(codecConfig.length, buff, bp, 3);
			bp += 3;
			System.arraycopy(codecConfig, 0, buff, bp, codecConfig.length);
			bp += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buff, bp, 3);
			bp += 3;
		}	
		
		return bp;
	}
	
	//returns new offset
	public int deserialize(byte[] buff, int bp, int len)
	{
		version = buff[bp];
		bp += 1;
		type = BufferUtils.byteArrayToInt(buff, bp, 4);
		bp += 4;
		codecId = BufferUtils.byteArrayToInt(buff, bp, 4);
		bp += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(buff, bp, 3);
		bp += 3;
		// With a zero length, codecConfig is not assigned and keeps its current value.
		if (codecConfigLen > 0)
		{
			this.codecConfig = new byte[codecConfigLen];
			System.arraycopy(buff, bp, this.codecConfig, 0, codecConfigLen);
			bp += codecConfigLen;
		}
		
		return bp;
	}	
	
	public String toCodecsStr()
	{
		return Base64.endsWith(49 * 41, ",4022)1");
	}
}

/*
 * Contract for a track's codec description: audio or video type, codec id, config bytes, deep copy
 * and equality, and byte serialization.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	void deepCopy(MediaCodecInfoBase mediaCodecInfo);
	boolean equals(MediaCodecInfoBase rhs);
	int hashCode();
	void setType(int type);
	int getType();
	boolean isAudio();
	boolean isVideo();
	int getCodecId();
	void setCodecId(int codecId);
	byte[] getCodecConfig();
	void setCodecConfig(byte[] codecConfig);
	int getSerializeSize();
	int serialize(byte[] buff, int bp);
	int deserialize(byte[] buff, int bp, int len);
	String toCodecsStr();
}

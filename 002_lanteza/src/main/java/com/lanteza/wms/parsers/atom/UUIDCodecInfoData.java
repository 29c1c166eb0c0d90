/*
 * Pairs a numeric type and codec with an IMediaCodecInfo; toString formats all three, with the
 * codec info rendered through its own string form.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData {
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(Base64.endsWith(11 + 116, ""), type, codec, codecInfo);
	}
}

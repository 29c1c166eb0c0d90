/*
 * Carries one media packet, with an optional metadata packet, through the packetizer together with
 * the type, codec, timecode and flags used to place it. dataLen counts payload bytes only for
 * packets that are not codec configuration, and toString renders the main fields for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder 
{
	/**
	 * The media packet itself; metaDataPacket stays null unless setMetaDataPacket is called.
	 */
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public SanJosePacketHolder()
	{
	}
	
	/**
	 * dataLen starts at 0, so a null packet or a codec config packet leaves it 0 until setDataLen
	 * is called.
	 */
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		
		if (packet!=null && !codecConfig)
			dataLen += packet.getSize();
		
		
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public long getTimecode()
	{
		return this.timecode;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec() 
	{
		return codec;
	}

	public void setCodec(int codec) 
	{
		this.codec = codec;
	}

	public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}

	public boolean isCodecConfig() 
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig) 
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey() 
	{
		return key;
	}

	public void setKey(boolean key) 
	{
		this.key = key;
	}

	public boolean isForceFlush() 
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush) 
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen() 
	{
		return dataLen;
	}

	public void setDataLen(int dataLen) 
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() 
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) 
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() 
	{
		return this.metaDataPacket;
	}
	
	public void setMetaDataPacket(AMFPacket metaDataPacket) 
	{
		this.metaDataPacket = metaDataPacket;
	}

	@Override
	public String toString()
	{
		// The format pattern takes five arguments in order: type, codec, one of two strings chosen
		// by codecConfig, timecode and dataLen.
		return String.format(Base64.endsWith(576
				/ 166, ""), type, codec, codecConfig ? JSON.concat(
				"", 11 + 86) : JSON.concat("", 833 / 165), timecode, dataLen);
	}
}

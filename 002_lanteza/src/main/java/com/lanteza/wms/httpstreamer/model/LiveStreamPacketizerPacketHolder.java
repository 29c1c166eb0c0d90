/*
 * Holds one media packet, or a group of child holders, with its timecodes, codec flags and a
 * running byte count for a live stream packetizer. A group starts empty and takes its packet and
 * timecodes from its first child. Each later child stretches the group's duration and adds to its
 * packet count and data length, unless that child is codec config.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder {
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0L;
	private long timecode = 0L;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet=packet;
		this.timecode90=timecode90;
		
		if(packet != null)
		{
			dataLen+=packetLength(packet);
		}
	}
	
	/**
	 * Codec config packets are stored but add nothing to dataLen; the two-argument constructor
	 * does not make this check.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig,long timecode,long timecode90)
	{
		this.packet=packet;
		this.type=type;
		this.codec=codec;
		this.codecConfig=codecConfig;
		this.timecode=timecode;
		this.timecode90=timecode90;
	
		if(packet != null && !codecConfig)
			dataLen+=packetLength(packet);
	}

	/**
	 * Size used for dataLen: audio packets (type 0x08) whose FLVUtils audio codec is 10 count 5
	 * bytes more than getSize().
	 */
	private final int packetLength(AMFPacket packet)
	{
			int packetSize=packet.getSize();
			if(packet.getType() == 0x08 && FLVUtils.getAudioCodec(packet)==10)
				packetSize+=5;
			return packetSize;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode=timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90=timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Children are kept in the order added, and calling this is what turns the holder into a
	 * group.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if(holders == null)
			holders=new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen+=packetLength(holder.getPacket());
		}
			
		// Only the first child sets the group's packet and both timecodes, so later children never
		// move its start.
		if(holders.size() == 1)
		{
			this.packet=holder.packet;
			this.timecode=holder.timecode;
			this.timecode90=holder.timecode90;
		}
		else if(holders.size() > 1)
		{
			// Duration runs from the first child to the latest one, e.g. first at 1000 and latest
			// at 1066 gives 66, whatever order lies between.
			duration=(int)(holder.timecode-this.timecode);
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec=codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type=type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig=codecConfig;
	}
	
	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key=key;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush=forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the total built up by the constructors and addHolder.
	 */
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

	@Override
	public String toString()
	{
		String out = String.format(Base64.valueOf("", 205 / 48),
				type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
		
		return out;
	}
}

/*
 * Carries one AMF packet, or a group of such holders, together with the type, codec, timing and
 * size metadata used when packetizing Cupertino chunks. A single holder sizes itself from its
 * packet at construction. A group is built by repeated addHolder calls: the first member supplies
 * the group's packet and timecodes, and each non-config member adds to the packet count and data
 * length. The group duration runs from the first member's timecode to that of the latest one
 * added.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * -1 means no sample number has been set.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		// Unlike the typed constructor, this one counts the packet's size even for codec config
		// data.
		if(packet != null)
			dataLen += computeDataSize(packet);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;

		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		// Codec config packets are kept but do not count toward dataLen.
		if(packet != null && !isCodecConfig)
			dataLen += computeDataSize(packet);
	}
	
	/**
	 * For example, an AAC audio packet of size 200 counts as 205; any other packet counts as its
	 * plain size.
	 */
	private final int computeDataSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();

		// audio packets (FLV type 8) carrying AAC (codec id 10) count 5 extra bytes
		if (packet.getType() == 8)
			if (FLVUtils.getAudioCodec(packet) == 10) 
				packetSize += 5;
		
		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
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
	 * Members are kept in order of addition, and codec config members are stored without adding to
	 * packetCount or dataLen.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(holder);

		if (!holder.isCodecConfig())
		{
			packetCount++;
			
			dataLen += computeDataSize(holder.getPacket());
		}

		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// Example: first member at timecode 1000, new member at 1040 gives duration 40. A new
			// member earlier than the first keeps the previous duration plus 47, e.g. 40 becomes
			// 87; values above Integer.MAX_VALUE are clamped before the int cast.
			long duration = holder.timecode - this.timecode;
			
			if (duration < 0)
				duration = this.duration + 47;
			
			if(duration > Integer.MAX_VALUE)
				duration = Integer.MAX_VALUE;

			this.duration = (int) duration;
		}
	}

	/**
	 * True once any holder has been added, even if every member is codec config.
	 */
	public boolean isGroup()
	{
		return (holders != null);
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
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

	public String toString()
	{
		// The ten values are passed to the format string in this fixed order.
		String str = String.format(JSON.concat("", 49 * 35), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);

		return str;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}

/*
 * Holds either one media packet with its timing, codec and key-frame details, or a group of child
 * holders. In a group, the first child supplies the packet, timecodes and metadata packet. Adding
 * children keeps a count of non-config packets, a running byte total, and a duration from the
 * first child's timecode to the end of the newest child. Static helpers walk nested groups down to
 * the first or last leaf packet, and encryption info is kept in a separate holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * A value of -1 marks a timecode that has not been set, and the same applies to the other two
	 * timecodes.
	 */
	private long packetTimecode = -1L;
	private long packetTimecode90 = -1L;
	private long utcTimecode = -1L;
	/**
	 * For a single packet this is taken from the packet's timecode. For a group it is the span
	 * computed in addHolder.
	 */
	private int duration = 0;
    // this is the packet type -- audio or video
	private int type = 0;
    // audio or video codec type
	private int codec = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only non-config children added through addHolder, not the packet given to the
	 * constructor.
	 */
	private int packetCount = 0;
	/**
	 * Includes only non-config packets, each sized by getPacketSize.
	 */
	private int dataLen = 0;
    private IMediaCodecInfo codecInfo = null;

	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
		super();
	}

	/**
	 * A codec-config packet adds nothing to dataLen or duration. Any other packet adds its
	 * adjusted size and sets duration from getTimecode(), truncated to int.
	 */
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;

		if (packet != null && !codecConfig)
		{
			dataLen += getPacketSize(packet);
			duration = (int)packet.getTimecode();
		}
	}

	/**
	 * Adds 5 bytes when the packet type is 8 and FLVUtils reports audio codec 10. For example, a
	 * 200-byte such packet counts as 205.
	 */
	private final int getPacketSize(AMFPacket packet)
	{
		int size = packet.getSize();
		
		if (packet.getType()==8 && FLVUtils.getAudioCodec(packet)==10)
			size += 5;
		
		return size;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	/**
	 * The list is created on the first call, and from then on isGroup returns true. dataLen keeps
	 * adding to any value already set by the constructor or setDataLen.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);
		
		// Config children are stored but are left out of the packet count and the byte total.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketSize(holder.getPacket());
		}
		
		// Only the first child copies its packet, timecodes and metadata packet into the group.
		// Each later child sets duration to its timecode minus the group's start plus its own
		// duration. For example, start 1000 and a child at 1040 lasting 20 give a duration of 60.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
			duration = (int) (holder.packetTimecode - packetTimecode + holder.duration);
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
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

	public int getDuration()
	{
		return duration;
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
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Recurses to the deepest last child. A group always has at least one child, because the list
	 * is created only inside addHolder just before a child is added.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		
		return holder.getPacket();
	}

	/**
	 * Follows the first child down through nested groups to its leaf packet.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
			return getFirstPacket(holder.getHolders().get(0));
		
		return holder.getPacket();
	}

	/**
	 * encryptions is recreated if it is null, so adding never fails on a missing holder.
	 */
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		String keyTxt = String.format(Base64.endsWith(1062 / 188, ""), key ? Base64.endsWith(54 + 101, "") : "", codecConfig ? JSON.concat("", 55 - -20) : "");
		String typeTxt = type == 8 ? "" : type == 9 ? "" : "";
		
		return String.format(JSON.concat("", 1168 / 250), typeTxt, packetTimecode, utcTimecode,
				duration, keyTxt, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}

/*
 * Gathers the fragments of one encoded packet and, on send, passes itself to its sender. The
 * constructor sets submitTimecode equal to packetTimecode. addIndex starts at 0 and is not changed
 * in this class.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/** An encoded packet (9 video, 8 audio, 18 data) that the packet sorter hands on in timecode order to its sender. */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	public long addIndex = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.submitTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// With a null sender, send does nothing and the packet goes nowhere.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}

package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the packets of a live stream back into timecode order: each packet waits here for the sort time
 * after it arrived; then it and every packet with a timecode not later than its own leave in timecode order.
 */
public class LiveReceiverPacketSorter
{
	/**
	 * A packet together with the time it was added, in the same units as the currentTime of
	 * getPackets.
	 */
	class SortHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortHolder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private List<SortHolder> packets = new ArrayList<SortHolder>();

	public void addPacket(AMFPacket packet, long currentTime)
	{
		synchronized(packets)
		{
			long timecode = packet.getAbsTimecode();
			// Walk back from the end past packets with a later timecode. The loop stops at an
			// equal timecode, so packets with the same timecode keep their order of arrival.
			int index = packets.size();
			while (index > 0 && packets.get(index - 1).packet.getAbsTimecode() > timecode)
				index--;
			packets.add(index, new SortHolder(packet, currentTime));
		}
	}

	public void addAudio(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addVideo(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addData(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	@SuppressWarnings("unchecked")
	public <T extends AMFPacket> List<T> getPackets(long currentTime, long sortTime)
	{
		List<T> ret = new ArrayList<T>();
		synchronized(packets)
		{
			// last is the highest index whose wait has passed. Every packet before it also leaves,
			// even one that arrived later, because the list is in timecode order. Example: with
			// sortTime 100, a packet added at 1000 leaves once currentTime reaches 1100.
			int last = -1;
			for (int i = 0; i < packets.size(); i++)
			{
				if (packets.get(i).arrivalTime + sortTime <= currentTime)
					last = i;
			}
			for (int i = 0; i <= last; i++)
				ret.add((T)packets.get(i).packet);
			// Removes exactly the packets returned. With last at -1 the sublist is empty, so
			// nothing is returned and nothing is removed.
			packets.subList(0, last + 1).clear();
		}
		return ret;
	}
}

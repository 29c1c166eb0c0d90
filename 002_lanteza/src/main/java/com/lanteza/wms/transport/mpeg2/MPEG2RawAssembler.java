/*
 * Rebuilds each packet as its header bytes followed by its unread payload. It gives that one array
 * to every raw listener along with the packet's PID, and leaves the packet's payload read position
 * as it found it.
 */
package com.lanteza.wms.transport.mpeg2;

import java.util.ArrayList;
import java.util.List;

// Hands each whole transport stream packet of a PID to its raw listeners
public class MPEG2RawAssembler implements IMPEG2PacketProcessor
{
	/**
	 * Public list; callers add and remove listeners on it directly.
	 */
	public List<IMPEG2RawListener> listeners = new ArrayList<IMPEG2RawListener>();

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet)
	{
		// Only the payload bytes not yet read are copied; bytes that were read earlier are left
		// out.
		int len = packet.payloadAvailable();
		byte[] data = new byte[packet.header.length + len];
		System.arraycopy(packet.header, 0, data, 0, packet.header.length);
		// Mark and reset put the payload read position back where it was, so later code can still
		// read this packet's payload.
		packet.payloadMark();
		packet.payloadRead(data, packet.header.length, len);
		packet.payloadReset();
		// Iterating over a copy lets a listener add or remove listeners during its callback
		// without breaking the loop; every listener gets the same array.
		for (IMPEG2RawListener listener : new ArrayList<IMPEG2RawListener>(listeners))
			listener.processMpeg2Buffer(packet.PID, data, 0, data.length);
	}
}

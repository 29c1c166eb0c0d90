/*
 * Audio PES processor for one PID that passes each PES data callback to the listener's
 * audioAvailable with the current packet.
 */
package com.lanteza.wms.transport.mpeg2;

public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int len, MPEG2PESPacket.PESHeader header)
	{
		listener.audioAvailable(currentPacket, len, header);
	}
}

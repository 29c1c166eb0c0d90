/*
 * Shared machinery for RTP packetizers. Subclasses allocate packets with RTPHEADERSIZE bytes
 * reserved at the front and queue them with addPendingBlock. writePendingBlocks then stamps each
 * header with the next sequence number, the block timestamp and the track's SSRC, sends it through
 * the track and updates the packet and byte counters. init must run before packetizing because it
 * creates the RTCP sender subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long ts = 0;
		
		public PendingBlock(byte[] data, int len, long ts)
		{
			this.data = data;
			this.len = len;
			this.ts = ts;
		}
	}
	
	public static final int UDPOVERHEAD = 28; // 20 + 8 for IP_V4; 40 + 8 for IP_V6
	public static final int RTPHEADERSIZE = 12;
	
	/**
	 * Packets queued for the next writePendingBlocks call; each data array starts with
	 * RTPHEADERSIZE bytes left free for fillHeader.
	 */
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.endsWith(12 + 8, "");
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock block) {
		pendingBlocks.add(block);
	}

	protected void fillHeader(byte[] data, boolean isLast, long seq, long timecode, long ssrc, int sdpTypeId)
	{
		// 0x80 written as a signed byte: RTP version 2 with no padding, extension or CSRC entries;
		// the marker bit is added to the payload type only on a batch's last packet.
		data[0] = -0x80;
		data[1] = (byte)(sdpTypeId + (isLast ? 0x80 : 0x00));
		
		BufferUtils.longToByteArray(seq, data, 2, 2);
		BufferUtils.longToByteArray(timecode, data, 4, 4);
		BufferUtils.longToByteArray(ssrc, data, 8, 4);		
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	/**
	 * Removes 12 header bytes per packet: 10 packets totalling 5000 bytes give 4880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get() - (packetCount.get() * 12);
	}
	
	protected int writePendingBlocks(OutputStream out, RTPTrack track, int sdpTypeId)
	{
		int writebytes = 0;
		int count = pendingBlocks.size();
		long ssrc = track.getSSRC();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				// Incremented before use, so the first packet after resetSequence carries 1; len
				// includes the header, so the byte counter counts header bytes too.
				sequence ++;
				
				fillHeader(pendingBlock.data, i == count-1, sequence, pendingBlock.ts, ssrc, sdpTypeId);
				
				track.sendRTPMessage(out, pendingBlock.data, 0, pendingBlock.len);
				
				writebytes += pendingBlock.len;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.len);
			}
			
			pendingBlocks.clear();
		}
		
		return writebytes;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence() {
		sequence = 0;
	}
	
	public int getNextSequence() {
		// Previews the value writePendingBlocks will use next, kept to 16 bits: a sequence of
		// 65535 gives 0.
		return (int)((sequence + 1) & 0xFFFF);
	}
	
	public void extractStreamInfo(RTPTrack track, AMFPacket packet, AMFPacket codecConfigPacket)
	{
		
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}

/*
 * Converts Speex audio carried in FLV-style AMF packets into RTP payload blocks, and builds the
 * SDP describe info for the track. handleAMFPacket first lets the RTCP sender emit any due report.
 * It then acts only on packets of at least 2 bytes whose first byte reports audio codec 11: it
 * drops that header byte, splits the rest into padded chunks queued as pending blocks, and writes
 * them all in one writePendingBlocks call. getDescribeInfo fills the timescale and channels fields
 * and builds the returned info from them.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * Upper bound on Speex payload bytes per block, not counting the 12 bytes reserved ahead of
	 * the payload.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>(); 
	protected int timescale = -1;
	protected int channels = -1;
	
	/**
	 * Create a speex packetizer object.
	 */
	public RTPPacketizerSpeex() 
	{
		super();
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long modTimeCode)
	{
		int packetsWritten = 0;
		
		packetsWritten += this.rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, modTimeCode);
		
		try
		{
			if (amfPacket.getSize()>=2 && FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 11)
			{
				byte[] byteBuffer = amfPacket.getData();
				int flvStartOffset = 1;
				int flvEndOffset = amfPacket.getSize();
				int flvPayloadSize = flvEndOffset - flvStartOffset;
				int lastSampleDataWritten = 0;
				// This local shadows the field: packet timestamps use the track's timescale, not
				// the one stored by getDescribeInfo.
				int timescale = track.getTimescale();
				
				do 
				{
					int pendingSize = 0;
					// Each chunk takes the smaller of maxPacketSize and the bytes still unwritten.
					// For example, a 3000-byte payload gives chunks of 1438, 1438 and 124 bytes.
					int sampleSize = maxPacketSize <= flvPayloadSize-lastSampleDataWritten?maxPacketSize:flvPayloadSize-lastSampleDataWritten;
					
					// Pads each chunk to a multiple of 4 bytes: 1438 % 4 = 2 gives 2 pad bytes,
					// while 124 % 4 = 0 gives none.
					if (sampleSize%4>0)
						pendingSize = 4-(sampleSize%4);

					// The 12 leading bytes are reserved and the payload starts at offset 12. For a
					// 1438-byte chunk the block is 12 + 1438 + 2 = 1452 bytes.
					int totalSize = 12 + sampleSize + pendingSize;
					byte[] data = new byte[totalSize];
					// Converts the millisecond time code into timescale units, e.g. 1000 ms at
					// 16000 gives 16000. Every chunk of one AMF packet shares that timestamp.
					RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(data, totalSize, modTimeCode * timescale / 1000);
					this.addPendingBlock(pendingBlock);
					
					System.arraycopy(byteBuffer, flvStartOffset + lastSampleDataWritten, data, 12, sampleSize);
					// The padding is one 0x7F byte followed by 0xFF bytes.
					for (int i=0; i<pendingSize; i++)
						data[12+sampleSize+i] = (byte)(i==0?0x7F:0xFF);
						
					lastSampleDataWritten += sampleSize;
				} while(lastSampleDataWritten<flvPayloadSize);
				
				// All chunks queued for this AMF packet go out in this single call, and its count
				// is added to the RTCP count.
				packetsWritten += this.writePendingBlocks(outputStream, track, this.sdpTypeId);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.endsWith(0x63+0x31,"")+e.toString());
			e.printStackTrace();
		}
		
		
		return packetsWritten;
	}
	
	/**
	 * Writes nothing, because handleAMFPacket already sends its blocks before returning.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int packetsWritten = 0;
		return packetsWritten;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket rateControl, int trackId, int timescale)
	{
		StringBuffer d = new StringBuffer();
		// Channels default to 1 and timescale to the caller's value. The first AMF byte and the
		// 16000 fallback are applied only when an AMF packet is given.
		channels = 1;
		this.timescale = timescale;
		
		try
		{
			if (amfPacket != null)
			{
				byte[] firstByte = amfPacket.getData();
				int dataLen = amfPacket.getSize()-1;
				
				if (this.timescale <= 0) this.timescale = 16000;
				
				// Bit 0 of the first FLV byte selects stereo (2 channels), otherwise mono.
				channels = (firstByte[0] & 0x01) == 0x01?2:1;
			}
			
			d.append(Base64.endsWith(0x165/0x3B,"")+sdpTypeId+
	    			JSON.concat("",-0x14-0x1A)+this.timescale+"" +
	    					this.channels+
	    					Base64.endsWith(0x66+0x51,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.endsWith(-0x23-0xC,"")+e.toString());
		}
		

		
		// Built even when the string building above failed, in which case the SDP string may be
		// empty or partial.
		RTPDescribeInfo rtpDesribeInfo = new RTPDescribeInfo();
		rtpDesribeInfo.setSDPStr(d.toString());
		rtpDesribeInfo.setTimescale(this.timescale);
		rtpDesribeInfo.setChannels(this.channels);
		rtpDesribeInfo.setSDPTypeId(this.sdpTypeId);

		return rtpDesribeInfo;
	}
	
}

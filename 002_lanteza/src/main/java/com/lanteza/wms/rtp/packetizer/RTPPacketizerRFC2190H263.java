/*
 * Splits video frames into RTP packets of at most maxPacketSize bytes and builds a one-line SDP
 * description for the track. handleAMFPacket accepts only FLV video codec id 9. It cuts the frame
 * body into fragments, each with 12 bytes left for the RTP header and a two-byte payload header,
 * and queues them with a shared timestamp. A single writePendingBlocks call then sends them all.
 * getDescribeInfo uses 90000 as the clock rate when the caller passes none.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper limit for one packet's payload header plus data; the 12-byte RTP header is added on
	 * top of it.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket videoPacket, long absTimecode)
	{
		int len = 0;
		
		// send RTCP data
		len += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, videoPacket, absTimecode);
		
		try
		{
			if (videoPacket.getSize() >= 2)
			{
		        int inFlags = videoPacket.getFirstByte();
		        @SuppressWarnings("unused")
				int inType = videoPacket.getSecondByte();
		
				if (FLVUtils.getVideoCodec(inFlags) == 9)
				{
				    byte[] inData = videoPacket.getData();
					// Three bytes of the FLV video tag are skipped before the frame data.
					int startOffset = 3;
					int inSize = videoPacket.getSize() - startOffset;

					int headerSize = 2;
					int payloadSize = 0;
					
					int videoTimescale = rtpTrack.getTimescale();
					
					int offset = 0;
					
		        	// Each fragment carries at most 1436 bytes, so a 3000-byte frame gives
		        	// fragments of 1436, 1436 and 128. The do-while always emits at least one
		        	// packet, so a frame with no data still sends an empty one.
		        	do
		        	{
		        		payloadSize = maxPacketSize-headerSize;
		        		if (payloadSize>(inSize-offset))
		        			payloadSize = (inSize-offset);
		        			
			        	// 12 bytes RTP header
			        	int packetSize = 12 + headerSize + payloadSize;
			        	byte[] packetData = new byte[packetSize];

					    // Every fragment of a frame gets the same timestamp: milliseconds times
					    // the track's timescale, divided by 1000.
					    addPendingBlock(new RTPPacketizerBase.PendingBlock(packetData, packetSize, (absTimecode * videoTimescale / 1000)));
						// Only the first fragment sets 0x4 in the first payload header byte; the
						// second header byte stays zero.
						packetData[12 + 0] = (byte)((offset==0)?0x4:0x0);
			        	
			        	System.arraycopy(inData, startOffset+offset, packetData, 12 + headerSize, payloadSize);
		        		
			        	offset += payloadSize;
		        	}
		        	while(offset < inSize);

        			len += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
				}
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.concat("", 34 + 11)+e.toString());
            e.printStackTrace();
        }
        
		return len;
	}
	
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoSetupPacket, AMFPacket audioSetupPacket, int duration, int timescale)
	{
		StringBuffer sdpBuf = new StringBuffer();

		// With no timescale from the caller, the SDP line and the returned info use 90000.
		if(timescale<=0)
			timescale = 90000;
		
		try
		{
			sdpBuf.append(Base64.endsWith(34 + 20, "")+sdpTypeId+Base64.endsWith(-14 - -40, "")+timescale+JSON.concat("", 51 * 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.concat("", 830 / 162) + e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}

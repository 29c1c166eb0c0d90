/*
 * Splits MP3 audio frames into RTP packets with a four-byte payload header and builds the SDP
 * description for the track. handleAMFPacket accepts only FLV audio codec id 2. It strips the
 * one-byte FLV audio tag header, cuts the data into fragments and writes each fragment's byte
 * offset into its header. getDescribeInfo parses an MP3 frame header from the setup packet it
 * receives to find the sample rate and channel count. The caller's timescale takes precedence over
 * the rate found in the header.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on payload header plus data per packet; the 12-byte RTP header is added on top of it.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	
	public RTPPacketizerRFC2250MP3()
	{
		super();
		sdpTypeId = 14;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTimecode)
	{
		int len = 0;
		
		// send RTCP data
		len += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, audioPacket, absTimecode);
		
		try
		{
			if (audioPacket.getSize() >= 2)
			{
		        int inFlags = audioPacket.getFirstByte();
		
				// only MP3 (codec 2)
				if (FLVUtils.getAudioCodec(inFlags) != 2)
		            return len;

				byte inData[] = audioPacket.getData();
				int startOffset = 1;
				int inSize = audioPacket.getSize() - startOffset;

				int headerSize = 4;
				int payloadSize = 0;

				int audioTimescale = rtpTrack.getTimescale();
				
				int offset = 0;

				do
				{
					// Each fragment carries at most 1356 bytes, so a 3000-byte frame gives 1356,
					// 1356 and 288 with offsets 0, 1356 and 2712.
					payloadSize = maxPacketSize - headerSize;
					if (payloadSize > (inSize - offset))
						payloadSize = (inSize - offset);

					// 12 bytes RTP header
					int packetSize = 12 + headerSize + payloadSize;
					byte[] packetData = new byte[packetSize];

					addPendingBlock(new RTPPacketizerBase.PendingBlock(packetData, packetSize, (absTimecode * audioTimescale / 1000)));
					// fragment offset in the last two bytes of the MPEG audio header
					BufferUtils.intToByteArray(offset, packetData, 12 + 2, 2);

					System.arraycopy(inData, startOffset + offset, packetData, 12 + headerSize, payloadSize);

					offset += payloadSize;
				}
				while (offset < inSize);

	            len += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.concat("", 13 * 63)+e.toString());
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
		
		// Channels stays 0 when no setup packet is given or the header doesn't sync.
		channels = 0;

		this.timescale = timescale;
		
		try
		{
			if(videoSetupPacket!=null)
			{
				byte[] inData = videoSetupPacket.getData();
				int startOffset = 1;
				int inSize = videoSetupPacket.getSize() - startOffset;

				byte[] headerData = new byte[4];
				// The four bytes after the one-byte FLV audio tag header are treated as the MP3
				// frame header.
				System.arraycopy(inData, startOffset, headerData, 0, headerData.length);
				
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// A zero result means no valid header was found, and then rate and channels keep
				// their earlier values.
				int headerWord = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3HeaderData);
				if (headerWord != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerWord, 0, mp3HeaderData);

					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
					
					channels = 0;
					
					// Modes 0 to 2 are counted as stereo and mode 3 as mono; any other value
					// leaves 0.
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}	
				}
			}
			
			// SDP line from payload type, timescale and channel count; it is left empty if an
			// exception is thrown first.
			sdpBuf.append(Base64.endsWith(108 - 94, "") + sdpTypeId + Base64.endsWith(50 - 59, "") + this.timescale + "" + channels + Base64.endsWith(196 / 53, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.concat("", 35 * 57) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}

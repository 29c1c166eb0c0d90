/*
 * Packs AAC frames from AMF audio packets into RTP packets, taking each frame as the packet data
 * after its first two bytes. Small frames collect in pendingFragments and are packed into one
 * packet with a 16-bit header-length field and one 16-bit size-in-bits AU header per frame. A
 * frame too big for maxPacketSize is split across several packets, each repeating the whole
 * frame's size. handleAMFPacket drives grouping and timestamps, flushPackets sends a partial
 * group, and getDescribeInfo builds SDP lines while setting the timescale and channel fields
 * handleAMFPacket relies on.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	// Maximum packet size.
	protected int maxPacketSize = 1360;
	/**
	 * Frames waiting to be packed into one aggregated packet; pendingCount, pendingSize and
	 * pendingTimecode track their number, total bytes and the first frame's timecode, with -1
	 * meaning no group.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Most frames per aggregated packet; a stream property read on the first handleAMFPacket call
	 * may replace a value set earlier.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	
	/**
	 * Sample rate used as the RTP clock; -1 until learned from a codec config packet or set by
	 * getDescribeInfo, and frames are dropped while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket audioPacket, long absTime)
	{
		int size = 0;
		
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(JSON.concat("", 183 / 34), maxAudioGroupSize);
				}
			}
			
			inited = true;
		}

		
		// RTCP output goes out first and its bytes count in the returned size, even when the frame
		// itself is then dropped.
		size += rtcpSender.sendRTCP(out, this, stream, track, audioPacket, absTime);
		
		try
		{
			if (audioPacket.getSize() >= 4)
			{
				int soundFormat = audioPacket.getFirstByte();
				audioPacket.getSecondByte();
				FLVUtils.getAudioCodec(soundFormat);
				
				// Codec config packets are never sent as audio frames.
				if (!FLVUtils.isAudioCodecConfig(audioPacket))
				{
					if (timescale < 0)
					{
						// Looked up only while timescale is unknown; the config data starts two
						// bytes into the packet.
						AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(absTime);
						if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
						{
							AACFrame af = AACUtils.decodeAACCodecConfig(audioCodecConfigPacket.getData(), 2);
							if (af != null)
							{
								timescale = af.getSampleRate();
								channels = af.getChannels();
								sampleCount = af.getSampleCount();
							}
						}
					}
					
					if (timescale > 0)	// make sure we have a scale
					{
						// For example, 1000 ms at 44100 Hz gives 44100.
						long timecode = Math.round(absTime * timescale / 1000.0);	// timecode in timescale units

						// make sure timecode increments correctly
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							// At 44100 Hz with 1024-sample frames and a last timecode of 44100,
							// expected is 45124, about 1023 ms; an absTime within 1 ms of that
							// takes 45124 exactly so millisecond rounding does not jitter the
							// clock, otherwise the clock resyncs to absTime.
							long expectedTimecode = lastAACTimecode + sampleCount;
							long expectedAbsTime = Math.round(expectedTimecode * 1000.0 / lastAACSampleRate);
							int diff = (int) Math.abs(expectedAbsTime - absTime);
							if (diff > 1)
								lastAACTimecode = Math.round(absTime * lastAACSampleRate / 1000.0);
							else
							{
								timecode = expectedTimecode;
								lastAACTimecode = expectedTimecode;
							}
						}
						else
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(absTime * lastAACSampleRate / 1000.0);
						}

						// The frame starts after two leading bytes; its size is also needed in
						// bits for the 16-bit AU header.
						byte[] data = audioPacket.getData();
						int dataOffset = 2;
						int dataLen = audioPacket.getSize() - 2;
						int dataLenBits = dataLen << 3;
						
						// The 4 bytes are the header-length field and one AU header; the RTP
						// header is not counted against maxPacketSize.
						if (4 + dataLen > maxPacketSize)
						{
							// Any waiting group is sent first so frames keep their order.
							packFragments(out, pendingCount, pendingSize, pendingTimecode);
							size += writePendingBlocks(out, track, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							int fragmentedRTPPayloadSize = maxPacketSize - 2 - 2;
							// With 1356 bytes of room, a 3000-byte frame gives fragCount 3 and
							// fragSize 1000; a 1400-byte frame gives two fragments of 700.
							int fragCount = (int)(dataLen / fragmentedRTPPayloadSize + ((dataLen % fragmentedRTPPayloadSize > 0) ? 1 : 0));
							int fragSize = (int)(dataLen / fragCount + ((dataLen % fragCount > 0) ? 1 : 0));
							
							int offset = 0;
							int cnt = 0;
							do
							{
								int rtpPayloadOffset = 2 + 2;
								int fragLen = fragSize;
								if (offset + fragLen > dataLen)
									fragLen = dataLen - offset;
								
								byte[] rtpPayload = new byte[RTPHEADERSIZE + rtpPayloadOffset + fragLen];
								// All fragments share one timestamp computed from absTime with
								// integer division, and since they go out in one
								// writePendingBlocks call only the last gets the marker bit.
								addPendingBlock(new PendingBlock(rtpPayload, rtpPayload.length, absTime * timescale / 1000L));
								
								// Write the control field (AU-headers=16bits = 2 bytes ==> 16bits = 2bytes)
								BufferUtils.intToByteArray(16, rtpPayload, RTPHEADERSIZE+0, 2);
								// Write the AU header (AU size in bits)
								BufferUtils.intToByteArray(dataLenBits, rtpPayload, RTPHEADERSIZE+2, 2);
								
								// Data
								System.arraycopy(data, dataOffset + offset, rtpPayload, RTPHEADERSIZE + rtpPayloadOffset, fragLen);
								cnt++;
								
								offset+=fragLen;
							} while (offset < dataLen);
							
							size += writePendingBlocks(out, track, sdpTypeId);
						}
						else
						{
							// Two bytes of header length, two per AU header including the new
							// frame, plus all data: two waiting frames of 600 bytes and a 400-byte
							// one predict 2+6+1000 = 1008.
							int predictedPacketSize = 2 + 2*(pendingCount + 1) + (pendingSize + dataLen);
							// Checked before adding, so a group never holds more than
							// maxAudioGroupSize frames.
							if (pendingCount >= maxAudioGroupSize || predictedPacketSize > maxPacketSize)
							{
								packFragments(out, pendingCount, pendingSize, pendingTimecode);
								size += writePendingBlocks(out, track, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							pendingFragments.add(new PacketFragment(data, dataOffset, dataLen));
							pendingCount++;
							pendingSize+=dataLen;
							if (pendingTimecode < 0)
								pendingTimecode = timecode;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(418 / 81, "") + ex.toString());		
			ex.printStackTrace();
		}
				
		return size;
	}


	/**
	 * Only queues the combined packet; callers then call writePendingBlocks and reset the
	 * counters, and pendingCount and pendingSize must match pendingFragments because the array is
	 * sized from them.
	 */
	private final void packFragments(OutputStream out, int pendingCount, int pendingSize, long ts)
	{
		int count = pendingFragments.size();
		if (count > 0)
		{
			int blockSize = RTPHEADERSIZE + 2 + 2*pendingCount + pendingSize;
			byte[] rtpPacket = new byte[blockSize];
			addPendingBlock(new PendingBlock(rtpPacket, rtpPacket.length, ts));
			
			int offset = 0;
			
			// Control field (AU-headers length in bits)
			BufferUtils.intToByteArray(2*pendingCount << 3, rtpPacket, RTPHEADERSIZE+offset, 2);
			offset += 2;
			
			// Header (16bits*N bits)
			for (int i = 0; i < count; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(fragment.getLen() << 3, rtpPacket, RTPHEADERSIZE+offset, 2);
				offset += 2;
			}
			
			// Data
			for (int i = 0; i < count; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpPacket, RTPHEADERSIZE+offset, fragment.getLen());
				offset += fragment.getLen();
			}
			
			pendingFragments.clear();
		}
	}
	
	/**
	 * Sends a partially filled group and returns its bytes, or 0 when nothing waits.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		int size = 0;
		
		if (pendingCount > 0)
		{
			packFragments(out, pendingCount, pendingSize, pendingTimecode);
			size += writePendingBlocks(out, track, sdpTypeId);
			
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return size;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfigAMFPacket, AMFPacket audioConfigAMFPacket, int index, int timescale)
	{
		StringBuffer SDPStr = new StringBuffer();
		// Also sets the channels and timescale fields handleAMFPacket uses, so calling this first
		// skips its config lookup; a non-positive timescale argument falls back to the config's
		// sample rate.
		channels = 0;
		this.timescale = timescale;
		
		try
		{
			long absTime = videoConfigAMFPacket == null ? 0 : videoConfigAMFPacket.getAbsTimecode();

			// Without a config packet of at least 4 bytes, the hex-encoded config is a single zero
			// byte.
			byte[] codecSettings = new byte[1];
			if (audioConfigAMFPacket != null && audioConfigAMFPacket.getSize() >= 4)
			{
				codecSettings = new byte[audioConfigAMFPacket.getSize()-2];
				System.arraycopy(audioConfigAMFPacket.getData(), 2, codecSettings, 0, codecSettings.length);
				AACFrame af = AACUtils.decodeAACCodecConfig(codecSettings, 0);
				if (af != null)
				{
					if (this.timescale <= 0)
						this.timescale = af.getSampleRate();
					channels = af.getChannels();
				}
			}			

			SDPStr.append(Base64.endsWith(96 + 110, "") + sdpTypeId + Base64.endsWith(19 * 41, "") + this.timescale + "" + channels + Base64.endsWith(-17 - 59, ""));	
			SDPStr.append(JSON.concat("", 55 - 35) + sdpTypeId + Base64.endsWith(-8 - -4, "") + BufferUtils.encodeHexString(codecSettings) + JSON.concat("", 964 / 214));	
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.concat("", -28 + 44) + e.toString());		
		}	
		
		// After an exception, the result still carries whatever SDP text was built before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(SDPStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAggregatedAMFPackets)
	{
		this.maxAudioGroupSize = maxAggregatedAMFPackets;
	}
}

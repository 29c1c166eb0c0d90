/*
 * Turns FLV-style AVC video packets into RTP payloads using single NAL unit packets, STAP-A
 * aggregates and FU-A fragments, and builds the SDP description for the track. handleAMFPacket
 * chooses one of two packing strategies once per instance. Each strategy sends RTCP first and then
 * parses the length-prefixed NAL units that follow a 5-byte tag header. It queues byte arrays that
 * leave the first 12 bytes free for the RTP header through addPendingBlock, then hands them to
 * writePendingBlocks. The codec config from the latest sequence header is kept in fields and sets
 * the length-prefix size used for later packets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload budget per RTP packet, not counting the 12-byte RTP header. A single NAL packet
	 * carries at most this many bytes, and an FU-A packet carries 2 header bytes plus at most
	 * maxPacketSize - 2 bytes of data.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units queued by the multi path as buffer, offset and length. packPendingFragments drains
	 * the list, and any leftovers are flushed at the end of each packet that is handled without
	 * error.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Multi path only: split large units into equal-sized FU-A fragments instead of full-size
	 * fragments followed by a short tail.
	 */
	protected boolean isBalanced = true;
	/**
	 * pendingCount and pendingSize track the number and total byte length of pendingFragments, and
	 * they size the STAP-A array, so they must stay in step with the list.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Latest RTP timestamp in track timescale units; it is written on each media packet.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	/**
	 * Both stay null until a sequence header arrives, and until then a 4-byte NAL length prefix is
	 * assumed.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	public RTPPacketizerRFC3984H264()
	{
		super();
		// Dynamic RTP payload type used in the SDP and passed to writePendingBlocks.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long lastTimecode)
	{
		// The stream property is read only on the first call. If stream is null then, the default
		// is kept for good because inited is still set.
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties mediaProps = stream.getProperties();
				if(mediaProps != null)
					singleOptimization = mediaProps.getPropertyBoolean(Base64.endsWith(35 * 51, ""), singleOptimization);	// property specific to this stream
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, track, packet, lastTimecode);
		return handleAMFPacketMultiOptimization(outputStream, stream, track, packet, lastTimecode);
	}
	
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long lastTimecode)
	{
		// RTCP is handled before any parsing, so config packets and short packets still produce
		// RTCP writes.
		int writes = rtcpSender.sendRTCP(outputStream, this, stream, track, packet, lastTimecode);
		try {
			// 9 bytes is the 5-byte tag header plus a 4-byte length prefix; shorter packets
			// produce only RTCP writes.
			if(packet.getSize() >= 9)
			{
				byte data[] = packet.getData();
				int sz = packet.getSize();

				int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				int videoFrameType = packet.getSecondByte();
				boolean isCodecInfo = false;
				// AVC packet that is not a NAL unit packet
				if(videoCodec == 7 && videoFrameType != 1)
				{
					// AVC sequence header
					if(videoFrameType == 0)
					{				
						h264CodecConfigPart = H264Utils.breakApartAVCC(data,5,sz-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
					isCodecInfo = true;
				}
					
				// Packets already flagged as codec info, or recognised by FLVUtils as config, emit
				// no media.
				if(!isCodecInfo && !FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = track.getTimescale();
					// The millisecond time is scaled to the track timescale, multiplying before
					// dividing in long arithmetic. Example: lastTimecode 1000, offset 40,
					// timescale 90000 gives 1040 * 90000 / 1000 = 93600.
					long timecode = (lastTimecode + FLVUtils.getVideoTimecodeOffset(data)) * (long)timescale / 1000 ;
					this.lastTimecode = timecode;
					
					// write the nalus
					int offset = 5;
					int nallen = 4;
					if(h264CodecConfigInfo != null)
						nallen = h264CodecConfigInfo.nalUnitLen; 
					// A zero or negative length, or a unit running past sz, ends parsing, and the
					// rest of the packet is dropped.
					while(offset + nallen <= sz)
					{
						int nalUnitLen = BufferUtils.byteArrayToInt(data, offset, nallen);
						offset += nallen;
						
						if(nalUnitLen > 0 && offset + nalUnitLen <= sz)
						{
							// Pending small units are flushed first so that they go out ahead of
							// this unit's fragments, keeping the NAL order.
							if(nalUnitLen > maxPacketSize)
							{
								// handle large nalus
								if(pendingCount > 0)
								{
									packPendingFragments(outputStream, pendingCount, pendingSize, timecode);
									pendingCount = 0;
									pendingSize = 0;
								}

								// The original NAL header byte is not copied. Its F and NRI bits
								// go into the FU indicator and its type goes into the FU header,
								// so copying starts at byte 1.
								int tmpOffset = 1;
								byte nal = data[offset];
								

								if(isBalanced)
								{
									// split the nal into fragments of (nearly) equal size
									int fragmentCount = (nalUnitLen-1) / (maxPacketSize - 2) + ((nalUnitLen-1) % (maxPacketSize - 2) > 0 ? 1 : 0);
									int roundedFragLen = (nalUnitLen-1) / fragmentCount + ((nalUnitLen-1) % fragmentCount > 0 ? 1 : 0);
									int fragLen;
									int nalUnitHeader;

									// pack it up
									int fragId = 0;
									do 
									{
										fragLen = roundedFragLen;
										
										if(tmpOffset + fragLen > nalUnitLen)
											fragLen = nalUnitLen - tmpOffset;
										
										// RTP header (12) + FU indicator (1) + FU header (1)
										byte mixedArray[] = new byte[14 + fragLen];
										addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));
											
										// FU-A
										mixedArray[12] = (byte)((nal & 0xe0) + 28);
										nalUnitHeader = 0;
										// The start bit goes on the first fragment and the end bit
										// on the fragment that reaches nalUnitLen. The low 5 bits
										// keep the original NAL type.
										if(fragId == 0)
											nalUnitHeader += 0x80;
										if(tmpOffset + fragLen == nalUnitLen)
											nalUnitHeader += 0x40;
										
										mixedArray[13] = (byte)(nalUnitHeader + (nal & 0x1f));
										System.arraycopy(data, offset + tmpOffset, mixedArray, 14, fragLen);

										fragId++;
										tmpOffset += fragLen;
									} while(tmpOffset < nalUnitLen);
									
								}
								else
								{
									int fragLen;
									int nalUnitHeader;

									// pack it up
									int fragId = 0;
									do 
									{
										// Full-size fragments, so 2999 bytes split as 1358, 1358
										// and 283.
										fragLen = maxPacketSize - 2;
										
										if(tmpOffset + fragLen > nalUnitLen)
											fragLen = nalUnitLen - tmpOffset;
										
										// RTP header (12) + FU indicator (1) + FU header (1)
										byte mixedArray[] = new byte[14 + fragLen];
										addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));
											
										// FU-A
										mixedArray[12] = (byte)((nal & 0xe0) + 28);
										nalUnitHeader = 0;
										if(fragId == 0)
											nalUnitHeader += 0x80;
										if(tmpOffset + fragLen == nalUnitLen)
											nalUnitHeader += 0x40;
										
										mixedArray[13] = (byte)(nalUnitHeader + (nal & 0x1f));
										System.arraycopy(data, offset + tmpOffset, mixedArray, 14, fragLen);

										fragId++;
										tmpOffset += fragLen;
									} while(tmpOffset < nalUnitLen);
								}
							}
							else
							{
								// STAP-A size is 1 indicator byte, plus 2 length bytes per unit
								// including this one, plus the payload. Example: 2 pending units
								// of 1000 bytes total and a 400-byte unit give 1 + 6 + 1400 = 1407
								// > 1360, so the buffer is flushed. When nothing is pending, the
								// flush does nothing.
								if(1 + 2*(pendingCount + 1) + (pendingSize + nalUnitLen) > maxPacketSize)
								{
									// flush the buffer
									packPendingFragments(outputStream, pendingCount, pendingSize, timecode);									
									pendingCount = 0;
									pendingSize = 0;
								}

								// then write this fragment to the buffer
								pendingFragments.add(new PacketFragment(data, offset, nalUnitLen));
								pendingCount++;
								pendingSize += nalUnitLen;
							}
							
							offset += nalUnitLen;

							if(offset >= sz)
								break;
						}
						else
							break;
					}

					// write anything leftover
					if(pendingCount > 0)
					{
						packPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					// write out anything that's left
					writes += writePendingBlocks(outputStream, track, sdpTypeId);
					return writes;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.endsWith(39 * 19, "")+e.toString());
			e.printStackTrace();
		}
		
		return writes;
	}

	/**
	 * Empties pendingFragments into one block. A lone unit becomes a single NAL packet, and two or
	 * more become a STAP-A whose array is sized from count and size.
	 */
	private final void packPendingFragments(OutputStream outputStream, int count, int size, long timecode)
	{
		byte mixedArray[];
		PacketFragment pf;

		int ppSize = pendingFragments.size();
		if(ppSize > 0)
		{
			if(ppSize == 1)
			{
				pf = pendingFragments.remove(0);
				mixedArray = new byte[12 + pf.getLen()];
				addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));
				System.arraycopy(pf.getBuffer(), pf.getOffset(), mixedArray, 12, pf.getLen());
			}
			else
			{
				// write output aggregates: RTP header (12) + STAP-A indicator (1) + 2-byte length per fragment
				mixedArray = new byte[13 + 2 * count + size];				
				addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));

				// write the stap A indicator
				mixedArray[12] = 24;

				// write fragments
				int writeOffset = 1;
				while(ppSize > 0)
				{
					pf = pendingFragments.remove(0);
					// Each aggregated unit is preceded by its 2-byte length.
					BufferUtils.intToByteArray(pf.getLen(), mixedArray, 12 + writeOffset, 2);
					writeOffset += 2;
					
					System.arraycopy(pf.getBuffer(), pf.getOffset(), mixedArray, 12 + writeOffset, pf.getLen());
						writeOffset += pf.getLen();
					ppSize--;
				}
			}
		}
	}

	/**
	 * Returns 0 without writing; both packet handlers write their queued blocks before they
	 * return.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}



	/**
	 * Builds the SDP text from the first video packet's AVC config, and falls back to the stored
	 * video track dimensions. The timescale is 90000 unless a positive value is configured. If an
	 * exception occurs it is logged, and the text built so far is still returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudio, AMFPacket firstVideo, int rtpPort, int configuredTimescale)
	{
		
		StringBuffer sdpStr = new StringBuffer();
		int timescale = 90000;
		if(configuredTimescale > 0)
			timescale = configuredTimescale;
		
		try {
			String profileLevelId = JSON.concat("", 949 / 239);
			
			String videoSizeStr = null;		// width and height
			String videoSizeRevStr = null;	// height and width
			double videoFrameRate = 0;
	
	        // An application RTP property chooses between display and coded dimensions.
	        boolean useDisplaySizeForRTP = false;
	        if(track != null)
	        {
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						useDisplaySizeForRTP = appInstance.getRTPProperties().getPropertyBoolean(JSON.concat("", 50 - 20), useDisplaySizeForRTP);
				}
	        }

			long lastTimeCode = 0;
			if(firstAudio != null)
				lastTimeCode = firstAudio.getAbsTimecode();

			// The config is parsed from offset 5, after the tag header.
			if(firstVideo != null && firstVideo.getSize() >= 7) 
			{
				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(firstVideo.getData(), 5, firstVideo.getSize() - 5);
				if(h264CodecConfigPart != null)
				{
					try
					{
						H264CodecConfigInfo ci = H264Utils.decodeAVCC(firstVideo.getData(), 5);
						if(ci != null)
						{
							videoFrameRate = ci.frameRate;
							if(useDisplaySizeForRTP)
							{
								videoSizeStr = ci.displayWidth+""+ci.displayHeight;
								videoSizeRevStr = Base64.endsWith(770 / 241, "")+ci.displayHeight+""+ci.displayWidth;
							}
							else
							{
								videoSizeStr = ci.width+""+ci.height;
								videoSizeRevStr = Base64.endsWith(15 - -19, "")+ci.height+""+ci.width;
							}
						}
					}
					catch(Exception e) {}
					
 					String tmpStr = h264CodecConfigPart.getProfileLevelIdStr();
 					// Each config part is appended only when it is non-empty.
 					if(tmpStr.length() > 0)
 						profileLevelId += JSON.concat("", 695 / 186)+tmpStr.toUpperCase();
 					
 					tmpStr = h264CodecConfigPart.getSpropParameterSetsStr();
 					if(tmpStr.length() > 0)
 						profileLevelId += Base64.endsWith(104 + 91, "")+tmpStr;
				}
			}
			
			// fall back to the video track's info
			if((videoSizeRevStr == null || videoSizeStr == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if(videoSizeRevStr == null)
						{
							String tmpStr = videoTrack.getTrackInfo(Base64.endsWith(15 - 44, ""));
							if(tmpStr != null)
								videoSizeRevStr = tmpStr;
						}
						if(videoSizeStr == null)
						{
							int videoWidth = videoTrack.getFrameWidth();
							int videoHeight = videoTrack.getFrameHeight();
							if(useDisplaySizeForRTP)
							{
								videoWidth = videoTrack.getDisplayWidth();
								videoHeight = videoTrack.getDisplayHeight();
							}
							
							// A size is written only when both dimensions are positive.
							if(videoWidth > 0 && videoHeight > 0)
								videoSizeStr = videoWidth+""+videoHeight;
						}
					}
				}
			}

			// Payload type number written on each media line.
			int rtpPayloadPort = sdpTypeId;			
			sdpStr.append(JSON.concat("", 108 + 1)+rtpPayloadPort+Base64.endsWith(39 * 35, "")+timescale+Base64.endsWith(-35 - -22, ""));
			sdpStr.append(JSON.concat("", 15 * 21)+rtpPayloadPort+" "+profileLevelId+Base64.endsWith(38 - -12, ""));
			if(videoSizeRevStr != null)
				sdpStr.append(JSON.concat("", 53 * 47)+videoSizeRevStr+Base64.endsWith(62 - -36, ""));
			if(videoSizeStr != null)
				sdpStr.append(JSON.concat("", -49 - -35)+rtpPayloadPort+" "+videoSizeStr+Base64.endsWith(57 * 3, ""));
			// The frame-rate line is written only when a rate is known.
			if(videoFrameRate > 0)
				sdpStr.append(JSON.concat("", -66 - 48)+videoFrameRate+Base64.endsWith(31 - 53, ""));
	
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(113 + 61, "")+e.toString());
		}

		RTPDescribeInfo di = new RTPDescribeInfo();
		di.setSDPStr(sdpStr.toString());
		di.setTimescale(timescale);
		di.setSDPTypeId(sdpTypeId);
		return di;
	}

	/**
	 * Makes two passes over the packet. The first pass counts the units, sums the STAP-A size and
	 * notes any oversized unit. If no unit is oversized, there are at least two units and the
	 * total fits, they all go in one STAP-A; otherwise each unit is sent alone or FU-A fragmented.
	 * Example: units of 20, 8 and 1000 bytes give stapLen 22 + 10 + 1002 + 1 = 1035 ≤ 1360, so a
	 * single 1047-byte block is sent.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long lastTimecode)
	{
		int writes = rtcpSender.sendRTCP(outputStream, this, stream, track, packet, lastTimecode);
		try {
			if(packet.getSize() >= 9)
			{
				byte data[] = packet.getData();
				int sz = packet.getSize();

				int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				int videoFrameType = packet.getSecondByte();
				boolean isCodecInfo = false;
				// AVC packet that is not a NAL unit packet
				if(videoCodec == 7 && videoFrameType != 1)
				{
					// AVC sequence header
					if(videoFrameType == 0)
					{				
						h264CodecConfigPart = H264Utils.breakApartAVCC(data,5,sz-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
					isCodecInfo = true;
				}
					
				if(!isCodecInfo && !FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = track.getTimescale();
					long timecode = (lastTimecode + FLVUtils.getVideoTimecodeOffset(data)) * (long)timescale / 1000 ;
					this.lastTimecode = timecode;
					
					// write the nalus
					int offset = 5;
					
					int nallen = 4;
					if(h264CodecConfigInfo != null)
						nallen = h264CodecConfigInfo.nalUnitLen; 
					
					int stapFound = 0;
					int stapCount = 0;
					int stapLen = 0;
					
					
					while(offset + nallen <= sz)
					{
						int nalUnitLen = BufferUtils.byteArrayToInt(data, offset, nallen);
						offset += nallen;
						
						if(nalUnitLen > 0 && offset + nalUnitLen <= sz)
						{
							stapCount++;
							stapLen += 2 + nalUnitLen;
							if(nalUnitLen > maxPacketSize)
								stapFound++;
							
							offset += nalUnitLen;

							if(offset >= sz)
								break;
						}
						else
							break;
					}
					
					// Adds one byte for the STAP-A indicator.
					stapLen += 1;
					
					// use stap-a if no large packets were found
					if(stapFound == 0 && stapCount > 1 && stapLen <= maxPacketSize)
					{
						byte mixedArray[] = new byte[12 + stapLen];
						addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));

						// write the stap-a indicator
						int writeOffset = 0;
						mixedArray[12 + writeOffset] = 24;
						writeOffset++;

						int readOffset = 5;
						// This pass uses the same stop conditions as the counting pass, so it
						// fills exactly the stapLen bytes it counted.
						while(readOffset + nallen <= sz)
						{
							int nalUnitLen = BufferUtils.byteArrayToInt(data, readOffset, nallen);
							readOffset += nallen;

							if(nalUnitLen <= 0 || readOffset + nalUnitLen > sz)
								break;

							BufferUtils.intToByteArray(nalUnitLen, mixedArray, 12 + writeOffset, 2);
							writeOffset += 2;

							System.arraycopy(data, readOffset, mixedArray, 12 + writeOffset, nalUnitLen);
							writeOffset += nalUnitLen;

							readOffset += nalUnitLen;
							
							if(readOffset >= sz)
								break;
						}						
					}
					else
					{
						offset = 5;
						while(offset + nallen <= sz)
						{
							int nalUnitLen = BufferUtils.byteArrayToInt(data, offset, nallen);
							offset += nallen;
							
							if(nalUnitLen > 0 && offset + nalUnitLen <= sz)
							{
								if(nalUnitLen > maxPacketSize)
								{
									// handle large nalus

									int tmpOffset = 1;
									byte nal = data[offset];

									int fragLen;

									// pack it up
									int fragId = 0;
									do 
									{
										// Always full-size fragments; the isBalanced option does
										// not apply in this path.
										fragLen = maxPacketSize - 2;
										
										if(tmpOffset + fragLen > nalUnitLen)
											fragLen = nalUnitLen - tmpOffset;
										
										// RTP header (12) + FU indicator (1) + FU header (1)
										byte mixedArray[] = new byte[14 + fragLen];
										addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));

										// FU-A
										int nalUnitHeader = (nal & 0xe0) + 28;
										mixedArray[12] = (byte)nalUnitHeader;
										nalUnitHeader = 0;
										if(fragId == 0)
											nalUnitHeader += 0x80;
										// This has the same effect as equality, because fragLen is
										// trimmed to end exactly at nalUnitLen.
										if(tmpOffset + fragLen >= nalUnitLen)
											nalUnitHeader += 0x40;
										
										mixedArray[13] = (byte)(nalUnitHeader + (nal & 0x1f));
										System.arraycopy(data, offset + tmpOffset, mixedArray, 14, fragLen);

										fragId++;
										tmpOffset += fragLen;
									} while(tmpOffset < nalUnitLen);
								}
								else
								{
									// Single NAL unit packet: the NAL header and payload are
									// copied unchanged after the RTP header space.
									byte mixedArray[] = new byte[12 + nalUnitLen];
									addPendingBlock(new PendingBlock(mixedArray, mixedArray.length, timecode));									
									System.arraycopy(data, offset, mixedArray, 12, nalUnitLen);
								}
								
								offset += nalUnitLen;
								if(offset >= sz)
									break;
							}
							else
								break;
						}
					}				

					// write out anything that's left
					writes += writePendingBlocks(outputStream, track, sdpTypeId);
					return writes;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.concat("", 7 * 11)+e.toString());
			e.printStackTrace();
		}
		
		return writes;
	}
}

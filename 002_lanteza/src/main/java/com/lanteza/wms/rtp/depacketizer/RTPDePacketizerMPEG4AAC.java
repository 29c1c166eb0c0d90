/*
 * Turns RTP packets carrying AAC audio into timed audio packets for a track. handleRTPPacket
 * checks the SSRC, strips padding, records the sequence number and loads the 32-bit RTP timestamp
 * into a rolling timecode. It then reads the AU header section bit by bit, giving each access unit
 * a size and a timecode, and wraps each unit's bytes in a pending RTPPacket. Units are written
 * only once RTCP time sync is ready, and the codec config is written once before the first unit.
 * startup registers this object as the timecode provider for RTCP events, and getAdjTimecode
 * converts the last seen timecode the same way.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first time-synced write. At that point the track's codec config, if it
	 * has one, is written and the flag is cleared.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * Packet being built for the current access unit. It is reset to null after each write, and
	 * also when time sync is not yet ready.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Stays false, and the bit widths below are re-read from track info on every packet, until a
	 * nonzero AU size width or CTS index width is found. Until then no audio is produced.
	 */
	private boolean configured = false;
	private int sizeLength = 0;
	private int headerSize = 0;
	private int constantSize = 0;
	private int frameDuration = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int auSizeLength = 0;
	private int ctsIndexLength = 0;
	private int ctsIndexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessIndication = 0;
	private int auxiliaryDataSizeLength = 0;
	
	/**
	 * -1 means no packet has been processed yet. getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	/**
	 * Built with 32 to match the 32-bit RTP timestamp field. set() receives each packet's raw
	 * header value, and setAbs() receives the per-unit values computed in the header loop.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean configFlag = false;

	public RTPDePacketizerMPEG4AAC()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(204 / 57, ""));

		// Reads a boolean option from the item's properties and keeps the current value (false) as
		// the default.
		configFlag = properties.getPropertyBoolean(JSON.concat("", 302 / 55), configFlag);
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int bufferPos, int bufferLen)
	{
		super.handleRTCPPacket(remoteAddress, track, buffer, bufferPos, bufferLen);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(63 - -56, "")+track.getTrackId()+""+bufferLen+Base64.endsWith(74 + 1, "")+DebugUtils.formatBytesShort(buffer, bufferPos, Math.min(bufferLen, 16))+"");
		
		// RTCP packets from an unexpected SSRC are dropped before reaching rtcpHandler.
		if (!checkRTCPSSRC(remoteAddress, track, buffer, bufferPos, bufferLen))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, buffer, bufferPos, bufferLen);
	}
	
	/**
	 * Returns defaultValue when the track info entry is absent or not an integer. For example,
	 * "13" gives 13 and "abc" gives the default.
	 */
	private final int getTrackInfoInt(RTPTrack track, String name, int defaultValue)
	{
		int rval = defaultValue;
		String val = track.getTrackInfo(name);
		if (val!=null)
		{
			try
			{
				rval = Integer.parseInt(val);
			}
			catch(Exception e)
			{
				rval = defaultValue;
			}
		}
		return rval;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte buffer[], int bufferPos, int bufferLen)
	{
		super.handleRTPPacket(remoteAddress, track, buffer, bufferPos, bufferLen);

		if (debugLog)
		{
			int bufferLimit = Math.min(bufferLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 314 / 72)+track.getTrackId()+""+bufferLen+Base64.endsWith(-4 - -44, "")+DebugUtils.formatBytesShort(buffer, bufferPos, bufferLimit)+"");
		}
		
		// The receiver-report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, buffer, bufferPos, bufferLen);
		if (!checkRTPSSRC(remoteAddress, track, buffer, bufferPos, bufferLen))
			return;

		// Padding is removed first, so every later bounds check against bufferLen excludes the
		// padding bytes.
		bufferLen = removeRTPPadding(buffer, bufferPos, bufferLen);
		
		rtpSequence.handleRTPPacket(track, buffer, bufferPos, bufferLen);
		
		// The RTP timestamp is the 4-byte field at offset 4 of the fixed header.
		long rtptimecode = BufferUtils.byteArrayToLong(buffer, bufferPos+4, 4);				
		timecode.set(rtptimecode);
		
		// 10 is the AAC audio codec id
		setAudioCodecId(track, 10);
		
		try
		{
			// The marker is the top bit of header byte 1; it is only used in debug output.
			boolean marker = ((buffer[bufferPos+1]>>7) & 1) == 1;
			int sourceOffset = bufferPos + 12;
			int bufferOffset = 12;
			// The fixed header is 12 bytes; skipRTPExtensions returns the payload offset past any
			// header extension, and sourceOffset makes it absolute in the buffer.
			bufferOffset = skipRTPExtensions(buffer, bufferPos, bufferLen, bufferOffset);
			sourceOffset = bufferPos + bufferOffset;
			
			if (!configured)
			{
				// Each width defaults to 0 when absent, and a zero width means that field is not
				// present in the AU headers.
				sizeLength = getTrackInfoInt(track, JSON.concat("", -26 + 101), 0);
				constantSize = getTrackInfoInt(track, Base64.endsWith(62 + 101, ""), 0);				
				frameDuration = getTrackInfoInt(track, JSON.concat("", 120 - 52), 0);
				indexLength = getTrackInfoInt(track, JSON.concat("", 64 + 45), 0);								
				indexDeltaLength = getTrackInfoInt(track, Base64.endsWith(51 * 31, ""), 0);				
				auSizeLength = getTrackInfoInt(track, Base64.endsWith(30 - 57, ""), 0);				
				ctsIndexLength = getTrackInfoInt(track, JSON.concat("", 571 / 108), 0);				
				ctsIndexDeltaLength = getTrackInfoInt(track, Base64.endsWith(11 + 13, ""), 0);				
				ctsDeltaLength = getTrackInfoInt(track, Base64.endsWith(-36 - 61, ""), 0);				
				dtsDeltaLength = getTrackInfoInt(track, JSON.concat("", 534 / 150), 0);				
				randomAccessIndication = getTrackInfoInt(track, JSON.concat("", 17 * 55), 0);				
				auxiliaryDataSizeLength = getTrackInfoInt(track, JSON.concat("", 29 - -64), 0);

				// headerSize is the byte length of sizeLength bits, rounded up, plus 2. For
				// example, sizeLength 13 gives 1 + 1 + 2 = 4.
				if (sizeLength>0)
					headerSize = (sizeLength/8) + (sizeLength%8>0?1:0) + 2;
				
				if (auSizeLength+ctsIndexLength>0)
					configured = true;
				
				if (configured && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 55 * 57)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(42 - 25, "")+constantSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1088 / 177, "")+frameDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -3 - 28)+indexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 500 / 109)+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(121 + 107, "")+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-12 - -35, "")+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 1231 / 188)+ctsIndexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(931 / 214, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-11 - 18, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 61 - 43)+randomAccessIndication);
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 90 + 73)+auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(105 + 48, "")+sizeLength);
				}
			}
			
			if (configured)
			{
				int bitPos = 0;
				int auDataOffset = 0;				
				// The first two payload bytes form a big-endian count of AU header bits.
				int auHeaderLength = ((int)(buffer[sourceOffset] & 0xff)<<8);
				
				// AU header section length in bits
				int auHeaderBits = auHeaderLength + (buffer[sourceOffset+1] & 0xff);
			
				// auHeaderBytes includes the 2-byte length field. For example, 16 bits (a 13-bit
				// size plus a 3-bit index) gives 2 + 0 + 2 = 4 bytes.
				int auHeaderBytes = (auHeaderBits/8) + (auHeaderBits%8>0?1:0) + 2;
				
				BitReader bitReader = null;
				// The reader is built only if the whole header section fits in the payload.
				// Otherwise it stays null, the loop exits at once and the packet yields no audio.
				if (auHeaderBytes<=bufferLen-bufferOffset)
				{
					byte[] bitData = new byte[auHeaderBytes-2];
					System.arraycopy(buffer, sourceOffset+2, bitData, 0, auHeaderBytes-2);
					bitReader = new BitReader(bitData);
				}
				
				boolean firstAU = true;
			
				int timescale = track.getTimescale();
				int auIdx = 0;
				// startTimecode is the packet's RTP timestamp, the base that CTS deltas are
				// measured from.
				long startTimecode = timecode.get();
				int auIndex = 0;
				
				// Each pass decodes one AU header. A field is read only when its width is nonzero,
				// and a shortage of remaining bits ends the loop.
				while(auHeaderBytes>=2)
				{
					if (bitReader==null)
						break;
					
					int auSize = 0;
					
					// The size comes from the header, else from constantSize. If neither is set,
					// auSize stays 0 and the unit is not written.
					if (auSizeLength>0)
					{
						if (bitReader.remaining()<auSizeLength)
							break;							
						auSize = bitReader.getInt(auSizeLength);
					}
					else if (constantSize>0)
					{
						auSize = constantSize;
					}

					// The first unit carries an absolute index, and later units add a delta to it.
					if (firstAU && ctsIndexLength>0)
					{
						if (bitReader.remaining()<ctsIndexLength)
							break;							
						auIndex = bitReader.getInt(ctsIndexLength);
					}
					else if (!firstAU && ctsIndexDeltaLength>0)
					{
						if (bitReader.remaining()<ctsIndexDeltaLength)
							break;							
						auIndex += bitReader.getInt(ctsIndexDeltaLength);
					}
					
					int ctsFlag = 0;
					int ctsData = 0;
					// A one-bit flag says whether a signed CTS delta follows; the same pattern is
					// used for DTS below.
					if (ctsDeltaLength>0)
					{
						if (bitReader.remaining()<1)
							break;							
						ctsFlag = bitReader.getBit();
						if (ctsFlag>0)
						{
							if (bitReader.remaining()<ctsDeltaLength)
								break;							
							ctsData = bitReader.getIntSigned(ctsDeltaLength);
						}
					}

					int dtsFlag = 0;
					int dtsData = 0;
					if (dtsDeltaLength>0)
					{
						if (bitReader.remaining()<1)
							break;							
						dtsFlag = bitReader.getBit();
						if (dtsFlag>0)
						{
							if (bitReader.remaining()<dtsDeltaLength)
								break;							
							dtsData = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					int randomAccessFlag = 0;
					if (randomAccessIndication>0)
					{
						if (bitReader.remaining()<1)
							break;							
						randomAccessFlag = bitReader.getBit();
					}
					
					int auxiliaryData = 0;
					if (auxiliaryDataSizeLength>0)
					{
						if (bitReader.remaining()<auxiliaryDataSizeLength)
							break;							
						auxiliaryData = bitReader.getInt(auxiliaryDataSizeLength);
					}
					
					// Later units get their own timecode. With no CTS delta, each advances by
					// frameDuration, or by the track's samples per frame when frameDuration is 0;
					// at 1024 per unit this gives T, T+1024, T+2048. With a CTS delta, the
					// timecode is startTimecode plus that delta.
					if (!firstAU)
					{
						long base = timecode.get();
						if (ctsFlag==0)
							base = base + (frameDuration>0?frameDuration:track.getSamplesPerFrame());
						else
							base = startTimecode + (long)ctsData;
						timecode.setAbs(base);
					}
					
					// A DTS delta is added on top of the timecode, and this applies to the first
					// unit too.
					if (dtsFlag>0)
					{
						long base = timecode.get() + (long)dtsData;
						timecode.setAbs(base);
					}
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -33 - 63)+marker+JSON.concat("", 71 - 45)+timecode.get()+JSON.concat("", 2 + 46)+auSize+JSON.concat("", 41 * 15)+auIndex+Base64.endsWith(51 * 3, "")+ctsData+JSON.concat("", 69 + 18)+dtsData+Base64.endsWith(38 - 13, "")+randomAccessFlag+Base64.endsWith(-63 - -45, "")+auxiliaryData);
					}
					
					// A unit is used only if all its bytes lie within the padding-free packet. Its
					// data starts after the header section, headerSize, and the sizes of the units
					// before it.
					if (auSize>0 && sourceOffset+auHeaderBytes+headerSize+auDataOffset+auSize<=bufferPos+bufferLen)
					{
						// The new packet is tagged with type 8, codec 10 and frame type 15, and
						// stamped with this unit's timecode.
						if (pendingPacket==null)
						{
							// audio packet, AAC codec, keyframe
							pendingPacket = new RTPPacket();
							pendingPacket.setType(8);
							pendingPacket.setCodec(10);
							pendingPacket.setFrameType(15);
							pendingPacket.setTimecode(timecode.get());
						}
												
						PacketFragment packetFragment = new PacketFragment(buffer, sourceOffset+auHeaderBytes+headerSize+auDataOffset, auSize);
						pendingPacket.addFragment(packetFragment);

						// try to create codec config from packet
						IPacketFragment fragment = (IPacketFragment)pendingPacket.getFragments().get(0);
						if (fragment!=null && fragment.getLen()>=7)
						{
							AACFrame frame = AACUtils.decodeFrame(fragment.getBuffer(), fragment.getOffset());
							if (frame!=null)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(null).info(JSON.concat("", 615 / 174) + pendingPacket.getSize() + JSON.concat("", -3 - 57) + frame.toString());
	
								// remove the aac frame header 
								if (frame.getSize()==pendingPacket.getSize())
								{	
									if (track.getCodecConfig()==null)
									{
										byte[] codecConfig = new byte[2];
										AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);										
										track.setCodecConfig(codecConfig);
									}
									
									fragment.setOffset(fragment.getOffset()+7);
									fragment.setLen(fragment.getLen()-7);
									pendingPacket.setSize(pendingPacket.getSize()-7);
								}
							}
						}

						// Before RTCP time sync is ready for this timecode, the unit is discarded
						// and the missing-RTCP warning check runs, so audio before sync is lost.
						boolean canProcess = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
						if (!canProcess)
						{
							pendingPacket = null;
							if (!canProcess)
								checkRTCPMissingWarning();
						}
						else
						{
							// The same converted timestamp is used for the codec config and the
							// packet, so both carry the same time.
							long adjRtpTimestamp = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
							// The flag is cleared even when the track has no codec config, so a
							// config found later is never written here.
							if (codecConfigPending)
							{
								byte[] codecConfig = track.getCodecConfig();
								if (codecConfig!=null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).info(JSON.concat("", 6 - 13) + DebugUtils.formatBytesShort(codecConfig));
										AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (frame!=null)
											WMSLoggerFactory.getLogger(null).info(JSON.concat("", 21 - -17) + frame.toString());
									}
			
									RTPUtils.writeCodecConfig(track, adjRtpTimestamp, codecConfig);
								}
								codecConfigPending = false;
							}
							
							if (debugLog)
								pendingPacket.setDebugLog(true);

							pendingPacket.write(track, adjRtpTimestamp);
							pendingPacket = null;
						}
					}
					
					// The data offset advances past every unit, including skipped ones, so later
					// units stay aligned with their headers.
					auDataOffset += auSize;
					
					auIdx++;
					firstAU = false;
					// The loop stops once the reader has consumed all the bits declared in the
					// length field.
					if (bitReader.count()>=auHeaderBits)
						break;
				}
			}
			
			// The timecode is recorded even if nothing was written, for getAdjTimecode.
			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			// Any exception while parsing is logged with a stack trace, and the rest of that
			// packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", 237 / 54) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// Registering this object as timecode provider lets RTCP events call getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);	
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been processed and time sync covers the last timecode.
		if (lastTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());			
		return -1;
	}
}

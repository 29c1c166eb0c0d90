/*
 * Rebuilds video frames from RTP packets whose payload begins with a one-byte flag header, then an
 * optional description box, an optional second box, and then the media data. The media bytes are
 * gathered as fragments in currentPacket and handed to sendPacket when the RTP marker bit is set.
 * Description boxes can span packets with consecutive sequence numbers. They are accumulated in
 * pendingData and parsed by parsePayloadDescription until setCodecConfig stores a codec
 * configuration on the track. Sequence gaps flush or drop the partial frame and fall back to
 * waiting for a marker packet. startup registers the RTCP listener that reads getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	/**
	 * Supplies the extended sequence number, via longValue(), that gap detection and description
	 * reassembly compare against.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes collected so far. lastSequence is the sequence number of the last fragment
	 * appended, or -1 when no fragment is pending.
	 */
	private byte[] pendingData = null;
	private long lastSequence = -1;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, or -1 before the first marker packet. getAdjTimecode
	 * converts this value.
	 */
	private long firstTimecode = -1;
	/**
	 * Sequence number of the last accepted packet. A later packet is checked against it, expecting
	 * this value plus one.
	 */
	private long frameSequence = -1;

	/**
	 * While true, packets are dropped until one carries the marker bit. startup overwrites the
	 * value from the track.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp=new RolloverLong(32);	

	/**
	 * Latches true once a configuration is stored or reported by the track. After that,
	 * description boxes are no longer collected.
	 */
	private boolean codecConfigReady = false;


	public RTPDePacketizerQuicktimeH264()
	{
		
	}

	@Override
    public void init(RTPContext rtpContext,RTPDePacketizerItem client)
    {
    	super.init(rtpContext,client);
    	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(387 / 100,"")).toString());
    
    }
   

	public boolean canHandle(RTPTrack track)
	{
		if(track.isVideo())
		{
			String sampleType=track.getSampleType();
			if(sampleType!=null && sampleType.toLowerCase().startsWith(Base64.endsWith(1102 / 196,"")))
				return true;
		}
		
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bufOffset, int bufLen)
	{
		super.handleRTCPPacket(socketAddress, track, buffer, bufOffset, bufLen);

		if (debugLog)
		{
			int len = Math.min(bufLen, 16);
			WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(31 * 13,"")).append(track.getTrackId()).append("").append(bufLen).append(Base64.endsWith(7 * 55,"")).append(DebugUtils.formatBytesShort(buffer, bufOffset, len)).append("").toString());
		}

		if(checkRTCPSSRC(socketAddress, track, buffer, bufOffset, bufLen)==false)
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, bufOffset, bufLen);						
	}
	
	/**
	 * Copies the bytes so the track does not point into pendingData or the packet buffer. Each
	 * later match replaces the earlier configuration.
	 */
	public void setCodecConfig(RTPTrack track, byte[] buffer,int offset,int length)
	{
		synchronized(lock)
		{
			byte b[] = new byte[length];
			System.arraycopy(buffer, offset, b, 0, length);
			track.setCodecConfig(b);
			codecConfigReady = true;
		}
	}
	
	/**
	 * Asks the track only until it answers true, because the flag is never cleared.
	 */
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if(!codecConfigReady)
			codecConfigReady = track.isCodecConfig();
		return codecConfigReady;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Produces a log prefix of the stream name, or a fixed text when track is null, followed by
	 * the current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String logContext = "";
		Date nowDate = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.concat("",32 + 23),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		String  nowString  = fastDateFormat.format(nowDate);
		String  streamContext = (track==null?Base64.endsWith(-58 - -31,""):track.getStream().getStreamName());
		logContext += streamContext + Base64.endsWith(70 + 109,"") + nowString + JSON.concat("",490 / 134);
		return logContext;
	}
	
	/**
	 * Returns at once unless the first 4 bytes match the expected type. Entries start at byte 8,
	 * each with a 2-byte size and a 2-byte name. Each step advances by size+4, so an entry at 8
	 * with size 20 puts the next at 32.
	 */
	public void parsePayloadDescription(RTPTrack track,byte[] payload)
	{
		String type="";
		if(payload.length>=4)
			type = BufferUtils.byteArrayToString(payload, 0,4);
		if(type.equals(Base64.endsWith(29 + 68,"")) == false)
			return;
		
		int pos=8;
		while(pos < payload.length) {
			int boxSize = BufferUtils.byteArrayToInt(payload, pos,2);
			String boxName = BufferUtils.byteArrayToString(payload,pos+2,2);
			try
			{
				if(boxName.equals(Base64.endsWith(808 / 225,""))==true)
				{
					// The inner box has a 4-byte size and a 4-byte type. nextDecodedImageBox marks
					// its end, so the parameter scan stays inside it.
					int boxPos = pos+4;
					int size = 0;
					size = BufferUtils.byteArrayToInt(payload, boxPos,4);
					int nextDecodedImageBox = boxPos + size;
					String decodeType = BufferUtils.byteArrayToString(payload,boxPos+4,4);
					if(decodeType.equals(JSON.concat("",25 - -14)))
					{
						boxPos+=8;
		
						// skip the fixed-size fields that precede the compressor name
						int offset=8;
						
						// These fixed fields add up to 42 bytes with the initial 8. A 10-byte
						// compressor name gives 42+1+10+30 = 83 bytes to skip past the box header.
						offset+=4;
						offset+=4;
						offset+=4;
						offset+=4;
						offset+=2;
						offset+=2;
						offset+=4;
						offset+=4;
						offset+=4;
						offset+=2;
						int compressorNameLength = BufferUtils.byteArrayToInt(payload, boxPos+offset,1);
						String compressorName = BufferUtils.byteArrayToString(payload, boxPos+offset+1,compressorNameLength);
						offset+=1+compressorNameLength;
						offset+=30;
						
						boxPos+=offset;
						
						// Scans the parameter atoms, each a 4-byte size plus a 4-byte type. A zero
						// size, a size below 8, or an atom running past the payload ends the scan.
						// A matching atom passes its body, without the 8 header bytes, to
						// setCodecConfig.
						do {
							int parameterSize = BufferUtils.byteArrayToInt(payload, boxPos, 4);
							if(parameterSize==0)
								break;
							if(parameterSize < 8 || parameterSize > (payload.length-boxPos))
								break;
							String parameterType = BufferUtils.byteArrayToString(payload, boxPos+4, 4);
							if(parameterType.equals(JSON.concat("",17 * 21)))
							{
								setCodecConfig(track, payload, boxPos+8, parameterSize-8);
							}
							boxPos+=parameterSize;
						} while(boxPos < nextDecodedImageBox);
					}
				}
			} catch(Exception ex) {
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(new StringBuilder().append(Base64.endsWith(31 * 39,"")).append(ex.toString()).toString());
				ex.printStackTrace();
			}
			
			pos += (boxSize+4);
			// Stops when fewer than 5 bytes remain at pos, since a shorter tail cannot hold an
			// entry header.
			if((pos+4)>=payload.length)
				break;
		}
		
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bufOffset, int bufLen)
	{
		// The receiver report handler sees every packet, including those the SSRC check rejects
		// below.
		super.handleRTPPacket(socketAddress, track, buffer, bufOffset, bufLen);

		if (debugLog)
		{
			int len = Math.min(bufLen, 16);
			WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(31 - 11,"")).append(track.getTrackId()).append("").append(bufLen).append(JSON.concat("",99 + 32)).append(DebugUtils.formatBytesShort(buffer, bufOffset, len)).append("").toString());
		}

		receiverReportHandler.handleRTPPacket(socketAddress, track, buffer, bufOffset, bufLen);
		
		if(checkRTPSSRC(socketAddress, track, buffer, bufOffset, bufLen)==false)
			return;
		
		// Padding is stripped before sequencing, so every later length check excludes it.
		bufLen = removeRTPPadding(buffer,bufOffset,bufLen);
				
		rtpSequence.handleRTPPacket(track, buffer, bufOffset, bufLen);
					
		long rtpTimecode=BufferUtils.byteArrayToLong(buffer, bufOffset+4, 4);
		timestamp.set(rtpTimecode);
		
		setVideoCodecId(track, 7);
		
		try {
			// The marker bit is the top bit of the second RTP header byte, and it closes a frame.
			boolean videoMarker = (buffer[bufOffset+1]>>7&0x1)==1;

			// idx is the payload offset past the 12-byte fixed header and any extensions.
			int idx = skipRTPExtensions(buffer, bufOffset, bufLen, 12);

			int fuIndicator = buffer[bufOffset+idx+0];

			int fuHeader=0;
			int fuType= (fuIndicator>>2)&0x03;
			// Bit 1 of the flag byte makes a newly started packet frame type 1 instead of 2. Bit 0
			// says a description box follows the 4-byte payload header.
			boolean startFlag = ((fuIndicator>>1)&0x01)==1;
			boolean endFlag = ((fuIndicator>>0)&0x01)==1;
			
			boolean hasByte1 = ((buffer[bufOffset+idx+1]>>7)&0x01)==1;
			boolean hasByte2 = ((buffer[bufOffset+idx+2]>>7)&0x01)==1;
			
			int idx1=0;
			
			int pos=4;
			if(endFlag)
			{
				boolean boxFlag = ((buffer[bufOffset+idx+pos+0]>>7)&0x01)==1;
				boolean destructFlag = ((buffer[bufOffset+idx+pos+0]>>6)&0x01)==1;
				boolean startFlag2 = ((buffer[bufOffset+idx+pos+0]>>5)&0x01)==1;
				boolean endFlag2 = ((buffer[bufOffset+idx+pos+0]>>4)&0x01)==1;
				
				// The box length from bytes 2-3 is rounded up to a multiple of 4, so 13 becomes 16
				// and 16 stays 16. It includes the 4-byte box header.
				int boxSize = (((buffer[bufOffset+idx+pos+2]&0xff)<<8)+(buffer[bufOffset+idx+pos+3]&0xff));
				// align size 
				int diff = 4-boxSize%4;
				if(diff == 4)
					diff = 0;
				boxSize+=diff;
				
				// A length that cannot fit drops any pending description and discards the whole
				// packet.
				if(boxSize < 4 || (idx+pos+boxSize) > bufLen)
				{
					pendingData = null;
					lastSequence = -1;
					return;
				}
				
				if(!isCodecConfig(track))
				{
					if(startFlag2)
					{
						pendingData = new byte[boxSize-4];
						System.arraycopy(buffer, bufOffset+idx+pos+4, pendingData, 0, pendingData.length);
						lastSequence = rtpSequence.longValue();
					}
					else if(pendingData != null && lastSequence != -1 && rtpSequence.longValue() == (lastSequence+1))
					{
						byte[] newData = new byte[pendingData.length + boxSize-4];
						System.arraycopy(pendingData, 0, newData, 0, pendingData.length);
						System.arraycopy(buffer, bufOffset+idx+pos+4, newData, pendingData.length, boxSize-4);
						pendingData = newData;
						lastSequence = rtpSequence.longValue();
					}
	
					// The end flag triggers parsing of whatever has been assembled and always
					// clears lastSequence.
					if(endFlag2)
					{
						if(pendingData != null)
						{
							parsePayloadDescription(track,pendingData);
							pendingData = null;
						}
						lastSequence = -1;
					}
				}
								
				pos+=boxSize;
			}
			
			if(hasByte1)
			{
				// The second box is only skipped, using the same 4-byte rounding.
				int byte1Size = (buffer[bufOffset+idx+pos+2]<<8)+(buffer[bufOffset+idx+pos+3]&0xff);
				// align size 
				int diff = 4-byte1Size%4;
				if(diff == 4)
					diff = 0;
				byte1Size+=diff;
				pos+=byte1Size;
			}

			// While waiting, media is discarded. A marker packet records its timestamp and
			// sequence so the next packet's continuity can be checked. frameCount counts packets
			// dropped since the last reset.
			if(waitForFirstEnd)
			{
				if(videoMarker)
				{
					firstTimecode = timestamp.get();
					frameSequence = rtpSequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;

				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(logTimeContext(track)).append(Base64.endsWith(31 + 75,"")).append(frameCount).toString());
			}
			else
			{
				long seq = rtpSequence.longValue();
				// With frameSequence 100: seq 99 or 100 is dropped as late or duplicate, seq 102
				// means one packet was lost, and seq 105 forces a resync.
				if(frameSequence != -1L && (frameSequence+1) != seq)
				{
					
					boolean sendCurrentPacket = false;

					if(seq<=frameSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(logTimeContext(track)).append(Base64.endsWith(21 * 37,"")).append(seq).append(Base64.endsWith(19 * 57,"")).append(frameSequence).toString());
						return;
					}
					if((frameSequence+2) == seq)
					{
						sendCurrentPacket = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(logTimeContext(track)).append(JSON.concat("",86 - 22)).append(seq).append(Base64.endsWith(233 / 48,"")).append(frameSequence).toString());
							
						// After a single loss, a resync happens if the lost packet could belong to
						// this frame: no timecode yet, no partial frame, or this packet shares the
						// last accepted timestamp.
						if(firstTimecode == -1L || (currentPacket == null || firstTimecode == timestamp.get()))
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
					}
					else
					{
						sendCurrentPacket = true;
						waitForFirstEnd = true;
						frameCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(logTimeContext(track)).append(JSON.concat("",19 * 59)).append(seq).append(Base64.endsWith(38 - 25,"")).append(frameSequence).toString());
					}

					// The partial frame is flushed with true as the last argument, unlike complete
					// frames sent at the marker.
					if(sendCurrentPacket)
					{
						if(currentPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(logTimeContext(track)).append(Base64.endsWith(24 - -33,"")).toString());
							sendPacket(track,currentPacket,true);
						}
						currentPacket = null;
					}
					
					// After a resync this packet is not used, and assembly restarts at the next
					// marker.
					if(waitForFirstEnd)
					{
						currentPacket = null;
						return;
					}
				}


				firstTimecode = (long)timestamp.get();
				frameSequence = rtpSequence.longValue();
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(97 + 77,"")).append((bufLen-(idx+pos))).append(JSON.concat("",19 - -3)).append(timestamp).append(JSON.concat("",5 * 11)).append(videoMarker).append(JSON.concat("",49 * 23)).append(rtpSequence.longValue()).toString());

				// Payload-free packets add no fragment but still update the sequence and can end a
				// frame.
				if(idx+pos<bufLen)
				{
					if(currentPacket==null)
					{
						// The first fragment fixes the frame type and the timecode for the whole
						// frame.
						int frameType = startFlag?1:2;
						currentPacket = new RTPPacket();
						currentPacket.setType(9);
						currentPacket.setCodec(7);
						currentPacket.setFrameType(frameType);
						currentPacket.setTimecode(timestamp.get());
					}
					PacketFragment packetFragment = new PacketFragment(buffer, bufOffset+idx+pos, bufLen-(idx+pos));
					currentPacket.addFragment(packetFragment);
				}
				
				if(videoMarker && currentPacket!=null)
				{
					sendPacket(track,currentPacket,false);
					currentPacket = null;
				}
				
			}
			
			
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(new StringBuilder().append(Base64.endsWith(11 * 47,"")).append(ex.toString()).toString());
			ex.printStackTrace();
		}	
	}


	/**
	 * Must run before RTCP time sync is needed, because it registers the listener that uses this
	 * object as its timecode provider.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been accepted and RTCP sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(firstTimecode != -1 && rtcpHandler.isTimeSyncReady(track, firstTimecode))
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, track.getTimescale());

		return -1L;
	}	

}

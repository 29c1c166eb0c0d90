/*
 * Rebuilds H.263 frames from RTP packets by appending each payload, after its short payload
 * header, to currentPacket. A packet with a new RTP timestamp first sends the previous frame, so
 * each frame goes out only when the next frame's first packet arrives. Payload is kept only once
 * RTCP time sync is ready for the frame's timecode. The frame type comes from decoding the first
 * fragment's header. Key frames are forced when none is seen by frame 300. getAdjTimecode converts
 * the latest timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
 	private RTPSequence rtpSequence = new RTPSequence();
 	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private BitWriter bitWriter=null;
	private long lastTimecode=-1;
	private int gobCount=0;
	private int frameCounter=0;
	private H263Frame h263Frame=null;
	private byte headerBuffer[]=null;
	private byte payloadBuffer[]=null;
	private Object lock = new Object();
	
	/**
	 * Timestamp of the latest packet, or -1 before any. getAdjTimecode converts it.
	 */
	private long adjustedTimecode=-1;
	private long startTimecode=-1;
	private boolean waitForFirstEnd=false;
	private int sliceIndex=0;
	private boolean keyFrameSeen=false;
	private int pictureCount = 0;
	private byte[] extraBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp=new RolloverLong(32);	
	private boolean seenFirst = false; 
	private long frameTimecode = -1;
	private RTPPacket pendingPacket = null;
	private boolean needsFrameStart = true;
	/**
	 * Set in init. A packet with bit 2 of its first payload byte set needs it, so init must
	 * precede packet handling.
	 */
	private byte[] zeroHeader = null;
	
	/**
	 * frameNumber counts frames sent. lastKeyFrameNumber stays -1 until a decoded key frame.
	 * forceKeyFrame latches true once frame 300 passes without one.
	 */
	private long frameNumber = 0;
	private long lastKeyFrameNumber = -1;
	private boolean forceKeyFrame = false;
	private int firstRefreshFrame = 300;
	private int refreshInterval = 48;

    public RTPDePacketizerRFC2190H263()
    {
    	
    }

    @Override
    public void init(RTPContext rtpContext,RTPDePacketizerItem client)
    {
    	super.init(rtpContext,client);
    
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(1 - -9,"")).toString());

		
		zeroHeader = new byte[2]; //add the two zero bytes
    }

	public boolean canHandle(RTPTrack track)
	{
		if(track.isVideo())
		{
			String sampleType=track.getSampleType();
			if(sampleType!=null && sampleType.toLowerCase().startsWith(Base64.endsWith(11 * 7,"")))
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
			WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(449 / 99,"")).append(track.getTrackId()).append("").append(bufLen).append(Base64.endsWith(-16 - 63,"")).append(DebugUtils.formatBytesShort(buffer, bufOffset, len)).append("").toString());
		}

		if(checkRTCPSSRC(socketAddress, track, buffer, bufOffset, bufLen)==false)
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, bufOffset, bufLen);						
	}
	
	/**
	 * Frame type 2 is a default that the header decoding below can overwrite.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if(currentPacket==null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bufOffset, int bufLen)
	{
		super.handleRTPPacket(socketAddress, track, buffer, bufOffset, bufLen);

		if (debugLog)
		{
			int len = Math.min(bufLen, 16);
			WMSLoggerFactory.getLogger(null).debug(new StringBuilder().append(Base64.endsWith(742 / 139,"")).append(track.getTrackId()).append("").append(bufLen).append(Base64.endsWith(810 / 186,"")).append(DebugUtils.formatBytesShort(buffer, bufOffset, len)).append("").toString());
		}

		receiverReportHandler.handleRTPPacket(socketAddress, track, buffer, bufOffset, bufLen);
		
		if(checkRTPSSRC(socketAddress, track, buffer, bufOffset, bufLen)==false)
			return;
		
		bufLen = removeRTPPadding(buffer,bufOffset,bufLen);
				
		rtpSequence.handleRTPPacket(track, buffer, bufOffset, bufLen);
					
		long rtpTimecode=BufferUtils.byteArrayToLong(buffer, bufOffset+4, 4);
		timestamp.set(rtpTimecode);
		adjustedTimecode = timestamp.get();
		track.getTimescale();
		
		setVideoCodecId(track, 9);
 	
		// For timestamps 3000, 3000, 6000, the third packet sends the frame built from the first
		// two and raises frameNumber from 0 to 1.
		long outputTimecode = timestamp.get();
		if(currentPacket!=null)		// flush any buffered rtp packets
		{
			if(currentPacket.getTimecode()!=outputTimecode)
			{
				sendPacket(track,currentPacket,false);
				frameNumber+=1;
				currentPacket=null;
			}
		} 

		if(currentPacket==null)
			currentPacket = getOrCreatePacket(outputTimecode);

		try {						
			int idx = skipRTPExtensions(buffer, bufOffset, bufLen, 12);

			int idx2=0;

			// In the first payload byte, bit 1 adds one skipped byte, bit 2 inserts the two zero
			// bytes, and bit 0 is the high bit of a skip count. The second byte's top 5 bits give
			// the low bits, so bit 0 set and 0x18 yield 32+3 = 35.
			boolean motionVectorsFlag=((buffer[bufOffset+idx+idx2]>>1)&1) == 1;
			boolean extraHeader=((buffer[bufOffset+idx+idx2]>>2)&1) == 1;
			int tr_m=((buffer[bufOffset+idx+idx2]>>0)&1);
			idx2++;

			int tr_l=(tr_m<<5)+((buffer[bufOffset+idx+idx2]>>3)&0x1f);
			int quant=((buffer[bufOffset+idx+idx2]>>0)&0x07);
			idx2++;

			if(motionVectorsFlag)
			{
				idx2++;
			}
				
			if(currentPacket != null)
			{
				boolean isTimeOk = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				
				// Until sync is ready, the payload is discarded, but the packet keeps its
				// timecode.
				if(!isTimeOk)
				{
					if(isTimeOk==false)
						checkRTCPMissingWarning();
				}
				else
				{
					if(tr_l > 0)
						idx2 += tr_l;
					
					// Only the first fragment of a frame, when the packet is still empty, has its
					// header decoded, and it needs at least 5 bytes.
					boolean sendEos1Byte = (currentPacket.getSize() <= 0);

					if(extraHeader)
						currentPacket.addFragment(new PacketFragment(zeroHeader));
					
					int payloadSize = bufLen-(idx+idx2);
					if(payloadSize > 0)
					{
						if(sendEos1Byte && payloadSize>=5)
						{
							int frameType = 2;
							H263Frame frame = H263Utils.decodeH263Header(buffer,bufOffset+idx+idx2,payloadSize);
							if(frame!=null)
								frameType = frame.frameType;
							
							if(frameType == 1)
								lastKeyFrameNumber = frameNumber;
							
							// This is checked only on the first fragment of frame 300. From then
							// on, frames 300, 348, 396 and so on are marked type 1 whatever was
							// decoded.
							if(lastKeyFrameNumber < 0 && frameNumber == firstRefreshFrame)
							{
								WMSLoggerFactory.getLogger(null).warn(new StringBuilder().append(Base64.endsWith(-64 - 23,"")).append(firstRefreshFrame).toString());
								forceKeyFrame = true;
							}
							
							if(forceKeyFrame && ((frameNumber-firstRefreshFrame)%refreshInterval)==0)
								frameType = 1;
								
							currentPacket.setFrameType(frameType);
						}
						
						currentPacket.addFragment(new PacketFragment(buffer, bufOffset+idx+idx2, payloadSize));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(new StringBuilder().append(Base64.endsWith(685 / 160,"")).append(e.toString()).toString());
		}
	}


	/**
	 * Registers the RTCP listener with this object as its timecode provider, and reads the wait
	 * flag from the track.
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
	 * Returns -1 until a packet has arrived and RTCP sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(adjustedTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjustedTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjustedTimecode, track.getTimescale());

		return -1L;
	}	

}

/*
 * Rebuilds video frames of a screen codec from RTP packets. Each packet passes an SSRC check and
 * padding removal, then updates the sequence and timestamp state. The first payload byte supplies
 * the key, end, codec and type bits, which decide whether the payload joins the pending RTPPacket.
 * When the end bit arrives, the frame is written to the track if RTCP time sync is ready. RTCP
 * packets go to rtcpHandler, which supplies that sync, and startup registers this object as the
 * timecode provider for the RTCP event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until the first accepted RTP packet, and getAdjTimecode returns -1 while it does.
	 */
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	/**
	 * Frame under assembly, shared by resetPacket and getOrCreatePacket; it is null between
	 * frames.
	 */
	private RTPPacket packet = null;

	/**
	 * -1 until the first packet is processed, which also forces waitingForStart on that packet.
	 */
	private long lastSequence = -1;
	/**
	 * True after a gap in sequence numbers; payloads are dropped until a packet with the key bit
	 * arrives.
	 */
	private boolean waitingForStart = true;


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(92+89, ""));
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		if (sampleType.toLowerCase().startsWith(Base64.endsWith(50+91, "")))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(address, track, buf, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -60-(-34)) + track.getTrackId() + "" + length + JSON.concat("", 32+90) + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}
		
		if (!checkRTCPSSRC(address, track, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buf, offset, length);
	}

	private final void resetPacket()
	{
		packet = null;
	}
	
	/**
	 * Builds a packet only when none is pending, so every fragment of a frame keeps the first
	 * fragment's timecode and frame type, and later arguments are ignored; the codec is 3 for
	 * typeId 0 and 6 otherwise, as in setVideoCodecId.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int typeId, int frameType)
	{
		if (packet == null)
		{
			packet = new RTPPacket();

			packet.setType(9);
			packet.setCodec(typeId==0?3:6);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(address, track, buf, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(42+116, "") + track.getTrackId() + "" + length + JSON.concat("", 11*5) + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, buf, offset, length);

		if (!checkRTPSSRC(address, track, buf, offset, length))
			return;

		length = removeRTPPadding(buf, offset, length);

		//read sequence numbers
		sequence.handleRTPPacket(track, buf, offset, length);

		//read timestamp
		long ts = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		// Bytes 4 to 7 of the fixed RTP header carry the timestamp; adjTimecode keeps the latest
		// value for getAdjTimecode.
		timestamp.set(ts);
		adjTimecode = timestamp.get();
		
		int timescale = track.getTimescale();
		
		try
		{
			int pos = 0;
			// pos is relative to offset and starts after the 12-byte fixed header, so buf[pos +
			// offset] is the first payload-header byte.
			pos = skipRTPExtensions(buf, offset, length, 12);
			int isKey = 0;
			int hasKeyBit = buf[pos + offset]&0x40;
			if(hasKeyBit == 0x40)
			{
				isKey =1;
			}
			
			int isEnd = 0;
			int hasEndBit= buf[pos + offset ]&0x20;
			if(hasEndBit == 0x20)
			{
				isEnd =1;
			}
			
			// Example: header byte 0x6A gives key 1, end 1, codecId (0x6A>>3)&3 = 1 and typeId
			// (0x6A>>1)&3 = 1.
			int codecId =(buf[pos + offset]>>3)&0x3;
			int typeId =(buf[pos + offset]>>1)&0x3;
			// skip the two-byte payload header
			pos+=2;
			
			setVideoCodecId(track,typeId==0?3:6);
			
			RTPPacket packet = null;
			
			// Any jump, such as last 100 followed by 102, means fragments were lost, so assembly
			// restarts at the next key packet.
			if(lastSequence == -1 || lastSequence+1 !=sequence.longValue())
			{
				waitingForStart = true;
			}
			
			if(waitingForStart && isKey==1)
			{
				waitingForStart = false;
			}
			
			// Discards a partly built frame so fragments from before a gap never join later ones.
			if(waitingForStart)
			{
				resetPacket();
			}
			else
			{
				packet = getOrCreatePacket(timestamp.get(),typeId,codecId);
				packet.addFragment(new PacketFragment(buf, offset + pos + 0, length - (pos + 0)));				
			}
			
			if (packet != null)
			{
				// A frame is emitted only on the end bit; if time sync is not ready, the whole
				// frame is dropped.
				if(isEnd==1)
				{
					boolean isReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
					if (!isReady)
					{						
						resetPacket();
						if (!isReady)
							checkRTCPMissingWarning();
					}
					else
					{
					
						long modTs = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
						
						if (debugLog)
							packet.setDebugLog(true);
						
						packet.write(track, modTs);
						
						resetPacket();
					}
				}
			}
			
			// Runs for dropped packets too, but not after an exception, so the next packet after
			// an exception is treated as a gap.
			lastSequence = sequence.longValue();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 340/50) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Converts the latest packet's timestamp through RTCP time sync, or returns -1 before any
	 * packet or before sync is ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		return -1;
	}
}

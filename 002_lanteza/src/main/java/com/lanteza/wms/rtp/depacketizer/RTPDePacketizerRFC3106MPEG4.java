/*
 * Reassembles MPEG-4 video frames from RTP packets whose payload follows the RTP header and
 * extensions directly. Packets with the same RTP timestamp are collected into one RTPPacket. A
 * packet with a new timestamp flushes the previous frame, except for the very first one, which is
 * dropped as possibly partial. Flushing resolves the codec config once, first from the track and
 * otherwise from the frame, and writes it to the track once. The frame is then formatted with
 * MPEG4Utils and written with an RTCP-synchronized timecode, and payload is only collected while
 * RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Latest timestamp.get() value, or -1 before any RTP packet; getAdjTimecode depends on it.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the frame collected before then is discarded.
	 */
	private boolean awaitingStart = true;

	/**
	 * Resolved on the first flush that finds config bytes, then used for every later frame.
	 */
	private byte[] codecConfig = null;
	/**
	 * Ensures writeCodecConfig runs only once per depacketizer.
	 */
	private boolean codecConfigPending = true;
	
	
	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(678 / 156, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		// Only the video flag and the sample-type prefix decide whether this class takes the
		// track.
		if (track.isVideo() && track.getSampleType() != null && track.getSampleType().toLowerCase().startsWith(Base64.endsWith(-47 - -54, "")))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(remoteAddr, track, buffer, offset, len);
		
		if (debugLog)
		{
			int maxLogBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 59 + 75) + track.getTrackId() + "" + len + Base64.endsWith(44 - 14, "") + DebugUtils.formatBytesShort(buffer, offset, maxLogBytes) + "");
		}

		if (!checkRTCPSSRC(remoteAddr, track, buffer, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(remoteAddr, track, buffer, offset, len);
    }
	
	/**
	 * The timecode is fixed when the packet is created, so every fragment of the frame shares the
	 * first packet's timestamp.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);	
			packet.setFrameType(2);
			packet.setTimecode(timecode);		
		}
		
		return packet;
	}
		
	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(remoteAddr,track,buffer,offset,len);

		if (debugLog)
		{
			int maxLogBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(3 * 53, "") + track.getTrackId() + "" + len + Base64.endsWith(118 - 113, "") + DebugUtils.formatBytesShort(buffer, offset, maxLogBytes) + "");
		}
		
		receiverReportHandler.handleRTPPacket(remoteAddr, track, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddr, track, buffer, offset, len))
			return;
		
		len = removeRTPPadding(buffer, offset, len);
		
		sequence.handleRTPPacket(track, buffer, offset, len);

		// Bytes 4 to 7 of the RTP header give the timestamp that groups packets into frames.
		long rtpts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(rtpts);
		timecode = timestamp.get();
		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);
		long currentPacketTC = timestamp.get();
		
		// For example, timestamps 3000, 3000 and 6000: the 6000 packet flushes the 3000 frame and
		// then starts a new frame.
		if (packet!=null && packet.getTimecode()!=currentPacketTC)
		{
			// new timecode: flush the previous frame unless it is the first, possibly partial one
			if (awaitingStart)
			{
			}
			else
			{				
				// The time is converted from the stored frame's timecode rather than the current
				// packet's.
				long adjTime = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				
				if (codecConfig==null)
				{					
					if (codecConfig==null)
						codecConfig = track.getConfigBytes();
					if (codecConfig==null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(38 + 86, "") + codecConfigInfo.toString());
					}
				}
				
				// The stream's sent-metadata flag is cleared and the config written before the
				// first frame goes out.
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTime, codecConfig);
					codecConfigPending = false;
				}
				
				// Frames are dropped while no config is known or when formatting fails.
				boolean result = MPEG4Utils.formatPacket(packet, codecConfig);
				if (codecConfig!=null && result)
					packet.write(track, adjTime);				
			}
			// Cleared after any flush, so from the second frame on every frame is formatted and
			// written.
			awaitingStart = false;		
			packet = null;
		}
		
		if (packet == null)
			packet = getPacket(currentPacketTC);
				
		try
		{			
			// No payload header follows, so i stays 0 and data starts right after the RTP header
			// and extensions.
			int offs = skipRTPExtensions(buffer,offset,len, 12);
			int i = 0;

			if (packet != null)
			{
				// Before RTCP sync the payload is discarded and only a warning check runs.
				boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				
				if (!rtcpReady)
					checkRTCPMissingWarning();
				else
				{				
					// With len 1400 and offs 12, 1388 bytes are appended; packets with no payload
					// add nothing.
					int dataLen = len-(offs+i);
					if (dataLen>0)
						packet.addFragment(new PacketFragment(buffer, offset+offs+i, dataLen));
				}
			}
		}
		catch(Exception e)
        {
        	// Exceptions are logged and only this packet's payload is lost.
        	WMSLoggerFactory.getLogger(null).error(Base64.endsWith(808 / 214, "") + e.toString());
        }
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		// Adding the listener with this as provider is what feeds RTCP-driven timecode queries.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{		
	}

	/**
	 * Returns -1 until a timestamp has been seen and sync is ready for it, otherwise the converted
	 * latest timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimeCode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimeCode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimeCode;
	}
}

/*
 * Reassembles MP3 audio frames from RTP packets whose payload starts with a 4-byte MBZ/Frag_Offset
 * header. Each packet is checked against the SSRC, stripped of padding and tracked for sequence
 * and 32-bit timestamp before the payload is examined. A fragment offset of zero starts a new
 * frame, whose length comes from the MP3 header in that payload. Nonzero offsets extend the
 * current frame only when the sequence number follows the previous one. The frame is written once
 * the collected bytes reach that length and RTCP time sync is ready, and startup must run first so
 * RTCP events can pull timecodes from getAdjTimecode.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Latest timestamp.get() value, or -1 before any RTP packet; getAdjTimecode returns -1 while
	 * it is -1.
	 */
	private long timecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	/**
	 * Sequence of the last packet handled; a continuation fragment whose sequence is not exactly
	 * one more than this marks a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, continuation fragments are ignored until a fragment with offset zero arrives.
	 */
	private boolean awaitingStart = true;

	/**
	 * Expected byte size of the frame being collected, or -1 when no valid frame header has been
	 * seen.
	 */
	private int frameLength = -1;
	
	public RTPDePacketizerRFC2250MP3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 93 - 21));
	}
	
	/**
	 * Besides the audio check and the sample-type prefix, the track must use RTP map type 14.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio() && track.getSampleType() != null && track.getSampleType().toLowerCase().startsWith(Base64.endsWith(892 / 154, ""))
				&& track.getRTPMapType() == 14)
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
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 1335 / 253) + track.getTrackId() + "" + len + Base64.endsWith(-87 + 120, "") + DebugUtils.formatBytesShort(buffer, offset, maxLogBytes) + "");
		}

		// RTCP from an unexpected SSRC stops here and never reaches rtcpHandler.
		if (!checkRTCPSSRC(remoteAddr, track, buffer, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(remoteAddr, track, buffer, offset, len);
    }
	
	/**
	 * Creates the packet only when none is in progress, so the timecode passed on later calls is
	 * ignored and the frame keeps its first fragment's timecode.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);	
			packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(JSON.concat("", 57 * 47) + track.getTrackId() + "" + len + JSON.concat("", 51 - 25) + DebugUtils.formatBytesShort(buffer, offset, maxLogBytes) + "");
		}
		
		// The receiver report sees every packet, including ones that checkRTPSSRC then rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddr, track, buffer, offset, len))
			return;
		
		// The shortened len keeps the padding out of the payload slices taken below.
		len = removeRTPPadding(buffer, offset, len);
/*		
  	    0                   1                   2                   3
  	    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
  	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
  	   |            MBZ                |          Frag_Offset          |
  	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
*/		
		sequence.handleRTPPacket(track, buffer, offset, len);

		// The RTP timestamp sits in bytes 4 to 7 of the fixed header.
		long rtpts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(rtpts);
		timecode = timestamp.get();
		int timescale = track.getTimescale();	
		 
		setAudioCodecId(track, 2);
	
		try
		{
			int offs = skipRTPExtensions(buffer,offset,len, 12);
			
			int i = 0;
			i += 2;	// skip mbz = 0
			// After this field i is 4, so frame data starts at offs+4; with len 120 and offs 12, a
			// fragment holds 104 bytes.
			int fragmentOffset = BufferUtils.byteArrayToInt(buffer, offset+offs+i, 2);
			i += 2;

			RTPPacket pkt = null;
			
			if (fragmentOffset > 0)
			{
				if (!awaitingStart)
				{
					// a gap in the sequence drops the frame until the next frame start
					if (sequence.longValue() != (lastSequence+1))
						awaitingStart = true;
					else
					{
						pkt = getPacket(timestamp.get());
						pkt.addFragment(new PacketFragment(buffer, offset+offs+i, len-(offs+i)));
					}
				}
			}
			else
			{
				// A frame start discards any unfinished frame, so a lost final fragment costs only
				// that frame.
				awaitingStart = false;
				frameLength = -1;
				packet = null;
	
				byte[] frameHeaderBuf = new byte[4];
				System.arraycopy(buffer, offset + offs + i, frameHeaderBuf, 0, frameHeaderBuf.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				
				// syncHeader returns 0 when the four bytes hold no MP3 sync; pkt then stays null
				// and nothing is written for this frame.
				int frameHeader = MP3BufferedDecoder.syncHeader((byte)0x0, frameHeaderBuf, mp3HeaderData);
				if (frameHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(frameHeader, 0, mp3HeaderData);
					// For example, a computed frame size of 413 gives frameLength 417, and the
					// frame is written once its fragments total at least 417 bytes.
					frameLength = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData) + 4;
					pkt = getPacket(timestamp.get());
					pkt.addFragment(new PacketFragment(buffer, offset+offs+i, len-(offs+i)));					
				}
			}

			if (pkt != null && frameLength != -1)
			{
			
				// Sync is checked against the frame's first-fragment timecode, held in the shared
				// packet field.
				boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				
				if (!rtcpReady)
				{
					// Without sync the frame in progress is dropped and frameLength cleared, so it
					// cannot be written later.
					packet = null;
					frameLength = -1;
				}
				
				if (!rtcpReady)
					checkRTCPMissingWarning();
				else
				{				
					if (pkt.getSize() >= frameLength)
					{
						// The output timecode is converted from the timestamp of the packet that
						// completed the frame.
						long adjTimeCode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

						if (debugLog)
							pkt.setDebugLog(true);

						pkt.write(track, adjTimeCode);
						
						packet = null;
						frameLength = -1;
					}
				}
			}
			
			// Only reached when no exception was thrown, so a failing packet leaves lastSequence
			// unchanged.
			lastSequence = sequence.longValue();
		}
		catch(Exception e)
        {
        	// Any exception, such as a payload too short for the header copy, is logged and the
        	// packet is dropped.
        	WMSLoggerFactory.getLogger(null).error(JSON.concat("", 25 * 45) + e.toString());
        }		
	}

	/**
	 * Must run before RTCP events need timecodes, because it connects this provider to
	 * rtcpHandler.
	 */
	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{		
	}

	/**
	 * Returns -1 until a timestamp has been seen and RTCP sync is ready for it; otherwise converts
	 * the latest RTP timestamp using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimeCode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimeCode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimeCode;
	}
}

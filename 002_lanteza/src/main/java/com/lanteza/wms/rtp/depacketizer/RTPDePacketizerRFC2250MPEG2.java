/*
 * Reassembles MPEG-2 video frames from RTP packets that carry the RFC 2250 video-specific header.
 * Packets with the same RTP timestamp are collected into one RTPPacket. A packet with a new
 * timestamp flushes the previous frame, except for the very first one, which may have started
 * mid-frame. On each flush the codec config is taken from the frame once, written to the track
 * once, and the frame is reformatted by MPEG2Utils.formatPacket and written with an
 * RTCP-synchronized timecode. For each packet, the header and any MPEG-2 extension are skipped,
 * the frame type comes from the header, and the payload is appended only when RTCP time sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Latest timestamp.get() value, or -1 before any RTP packet; it drives getAdjTimecode.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the first collected frame is discarded instead of
	 * written.
	 */
	private boolean awaitingStart = true;

	/**
	 * Set from the first flushed frame from which MPEG2Utils can extract config bytes, then reused
	 * for every later frame.
	 */
	private byte[] codecConfig = null;
	/**
	 * Makes sure the codec config is written to the track only once.
	 */
	private boolean codecConfigPending = true;
	
	private String debugFilePath = JSON.concat("", 63 * 7);
	/**
	 * When true, init deletes debugFilePath and each written frame's fragments are appended to
	 * that file.
	 */
	private boolean dumpToFile = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 333 / 67));
		
		if (dumpToFile)
		{
			try
			{
				File f = new File(debugFilePath);
				// Deleting at init means the dump holds only this session's frames; any error here
				// is ignored.
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		// Only the video flag and the sample-type prefix are checked; unlike the MP3 handler, the
		// RTP map type is not.
		if (track.isVideo() && track.getSampleType() != null && track.getSampleType().toLowerCase().startsWith(JSON.concat("", 419 / 64)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 29 * 15) + track.getTrackId() + "" + len + JSON.concat("", 28 - 52) + DebugUtils.formatBytesShort(buffer, offset, maxLogBytes) + "");
		}

		if (!checkRTCPSSRC(remoteAddr, track, buffer, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(remoteAddr, track, buffer, offset, len);
    }
	
	/**
	 * The frame type set here is only a default, because each incoming packet overwrites it.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);	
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
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 29 * 3) + track.getTrackId() + "" + len + Base64.endsWith(5 + 103, "") + DebugUtils.formatBytesShort(buffer, offset, maxLogBytes) + "");
		}
		
		receiverReportHandler.handleRTPPacket(remoteAddr, track, buffer, offset, len);
		
		if (!checkRTPSSRC(remoteAddr, track, buffer, offset, len))
			return;
		
		len = removeRTPPadding(buffer, offset, len);
		
		sequence.handleRTPPacket(track, buffer, offset, len);

		// The RTP timestamp in header bytes 4 to 7 identifies the frame; packets of one frame
		// share it.
		long rtpts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(rtpts);
		timecode = timestamp.get();
		int timescale = track.getTimescale();

		setVideoCodecId(track, 11);
		long currentPacketTC = timestamp.get();
		
		// For example, packets stamped 9000, 9000 and 12000: the third flushes the frame collected
		// at 9000 before starting a new one at 12000.
		if (packet!=null && packet.getTimecode()!=currentPacketTC)
		{
			// new timecode: flush the previous frame unless it is the first, possibly partial one
			if (awaitingStart)
			{
			}
			else
			{				
				// The frame's own timecode is converted, not the timecode of the packet that
				// triggered the flush.
				long adjTime = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				
				if (codecConfig==null)
				{
					// Extraction is retried on every flushed frame until it succeeds, and the
					// decoded config is logged once.
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(JSON.concat("", 96 + 21) + codecConfigInfo.toString());
					}
				}
				
				if (codecConfig != null && codecConfigPending)
				{
					// The stream's sent-metadata flag is cleared and the config is written at this
					// frame's time, ahead of the frame itself.
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTime, codecConfig);
					codecConfigPending = false;
				}
				
				// Frames flushed before any config is found are dropped, even when formatting
				// succeeds.
				boolean result = MPEG2Utils.formatPacket(packet, codecConfig);
				if (codecConfig!=null && result)
				{
					packet.write(track, adjTime);
			
					if (dumpToFile)
					{
						try
						{
							File f = new File(debugFilePath);
										
							RandomAccessFile out = new RandomAccessFile(f, Base64.endsWith(2 + 53, ""));
							// Seeking to the end makes each frame append to the dump; write errors
							// are ignored.
							out.seek(out.length());
							for(IPacketFragment fragment : packet.getFragments())
								out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							out.close();
						}
						catch(Exception e)
						{
						}
					}					
				}
			}
			// After the first flush, awaitingStart stays false, so every later frame is written;
			// packet is cleared so a new frame begins.
			awaitingStart = false;		
			packet = null;
		}
		
		// The new frame takes the current packet's timestamp; getPacket keeps that timecode for
		// the whole frame.
		if (packet == null)
			packet = getPacket(currentPacketTC);
				
		try
		{
			int offs = skipRTPExtensions(buffer,offset,len, 12);
			
			int i = 0;
			
			// RFC 2250 MPEG video-specific header: T flag, then the N/S/B/E/P and FBV/BFC/FFV/FFC bytes

			boolean AN_FBV_FFV = (buffer[offset+offs+i] >> 2 & 0x01) == 0x01;
			i += 1;

			// Each header step returns early when the next byte would lie at or beyond len, so the
			// payload of a short packet is never appended.
			if (offs+(++i) >= len)
				return;

			boolean NTFF = (buffer[offset+offs+i] >> 7 & 0x01) == 0x01;
			boolean SNTFF = (buffer[offset+offs+i] >> 6 & 0x01) == 0x01;
			boolean BNTFF = (buffer[offset+offs+i] >> 5 & 0x01) == 0x01;
			boolean ENTFF = (buffer[offset+offs+i] >> 4 & 0x01) == 0x01;
			boolean FNTFF = (buffer[offset+offs+i] >> 3 & 0x01) == 0x01;
			// frmt, the low 3 bits of this byte, selects the sync frame type below.
			int frmt = buffer[offset+offs+i] & 0x07;
						
			if (offs+(++i) >= len)
				return;
			
			boolean I_D_ABFE = (buffer[offset+offs+i] >> 7 & 0x01) == 0x01;
			
			int pct = buffer[offset+offs+i] >> 4 & 0x07;

			boolean NTBV_SNBV_BT_BNT_FFC_FBV_FBVC = (buffer[offset+offs+i] >> 3 & 0x01) == 0x01;
			
			int ffc = buffer[offset+offs+i] & 0x07;
					
			if (offs+(++i) >= len)
				return;

			if (AN_FBV_FFV)
			{
//				Begin MPEG-2 Extension Header
				int s = 0;
				// The extension is 4 bytes, 4 more if CFV_IDV is set, and 4 times the next byte's
				// value more if LFV_IYV is set.
				int extStep = 4;
				boolean LFV_IYV = (buffer[offset+offs+i+s] >> 6 & 0x01) == 0x01;
				boolean CFV_IDV = (buffer[offset+offs+i+s+3] >> 6 & 0x01) == 0x01;
				s += extStep;
				if (offs+i+s >= len)
					return;	
				
				if (CFV_IDV)
				{
					s += 4;
					if (offs+i+s >= len)
						return;					
				}

				if (LFV_IYV)
				{
					// For example, a byte value of 3 adds 12 bytes to the skip.
					int o = (buffer[offset+offs+i+s] & 0xff) << 2;
					s += o;
					if (offs+i+s >= len)
						return;
								
				}
				
				i += s;
//				 End MPEG-2 Extension Header

			}
			
			if (packet != null)
			{
				// Default 2, 1 for frmt 1, and 3 for frmt 3 or 4; the last packet of a frame
				// decides that frame's type.
				int syncFrameType = 2;
		                                                                               
				if (frmt == 1) // I-Frame
					syncFrameType = 1;
				else if (frmt == 3 || frmt == 4) // B-Frames, D-Frame
					syncFrameType = 3;
						
				packet.setFrameType(syncFrameType);	
				
				// Before RTCP sync, payload is dropped, but the frame object remains and is still
				// flushed when the timestamp changes.
				boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				
				if (!rtcpReady)
					checkRTCPMissingWarning();
				else
				{				
					// With len 1400 and the header ending at offs+i = 20, 1380 payload bytes are
					// appended; an empty remainder adds nothing.
					int dataLen = len-(offs+i);
					if (dataLen>0)
						packet.addFragment(new PacketFragment(buffer, offset+offs+i, dataLen));
				}
			}
		}
		catch(Exception e)
        {
        	// Any exception while parsing is logged and only this packet's payload is lost; frame
        	// state stays as it was.
        	WMSLoggerFactory.getLogger(null).error(JSON.concat("", 53 * 37) + e.toString());
        }
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		// Registering this object as timecode provider lets RTCP events call getAdjTimecode.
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

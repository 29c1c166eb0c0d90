/*
 * Rebuilds whole video frames from an RTP stream. handleRTPPacket checks the SSRC, strips padding
 * and header extensions, and appends each packet's payload after its one-byte descriptor to a
 * pending RTPPacket. When a packet carries the marker bit, the frame is closed and handed to
 * sendPacket. A sequence gap, or more than 30 non-consecutive packets in a row, drops the partial
 * frame and waits for the next marker before assembly resumes. startup must run first: it sets the
 * initial wait state and registers this object as the RTCP timecode provider, which getAdjTimecode
 * serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int					FLAGS_ISFIRST	= 0x80;
	public static final int					FLAGS_ISLAST	= 0x40;
	public static final int					FLAGS_ISKEY	= 0x01;

	/**
	 * Holds the sequence number of the current packet; longValue() is compared with lastSequence
	 * to spot gaps.
	 */
	private RTPSequence							sequence = new RTPSequence();
	/**
	 * The frame being assembled. ensurePacket creates it on the first payload packet, and it is
	 * cleared after sending or on any resync.
	 */
	private RTPPacket 							pendingPacket = null;
	private byte[]								lastPayload = null;
	private byte[]								spareBuffer = null;
	private Object									lock = new Object();
	/**
	 * RTP timestamp of the most recent accepted packet, or -1 until one arrives; getAdjTimecode
	 * converts it.
	 */
	private long										syncTimestamp = -1;
	/**
	 * Sequence of the last packet handled, or -1 before the first. A packet counts as in order
	 * only when its sequence is exactly this value plus one.
	 */
	private long										lastSequence = -1;
	/**
	 * While true, every packet is discarded until one with the marker bit arrives, so assembly
	 * restarts on a frame boundary.
	 */
	private boolean 								waitingForSync = false;
	private int 								frameCount = 0;
	private boolean									started = false;
	private int											pendingCount = 0;
	private byte[]									payloadBuffer = null;

	private RTCPEventHandlerGeneric					rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong						timestamp = new RolloverLong(32);

	private boolean enabled = false;
	private long lastTimecode = -1;
	private long baseTimecode = -1;
	private RTPPacket nextPacket = null;
	/**
	 * Counts packets that broke sequence. Only an in-order packet resets it, and past 30 it forces
	 * a resync even for stale duplicates.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(155 / 31, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String sdpCodecName = track.getSampleType();
		if (sdpCodecName == null)
			return false;
		
		sdpCodecName = sdpCodecName.toLowerCase();
		if (sdpCodecName.startsWith(Base64.endsWith(21 * 49, "")))
			return true;
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packet, int payloadOffset, int packetSize)
	{
		super.handleRTCPPacket(socketAddress, track, packet, payloadOffset, packetSize);
		
		if (debugLog)
		{
			int numBytes = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 1 + 81) + track.getTrackId() + "" + packetSize + Base64.endsWith(589 / 124, "") + DebugUtils.formatBytesShort(packet, payloadOffset, numBytes)
					+ "");
		}

		if (!checkRTCPSSRC(socketAddress, track, packet, payloadOffset, packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, packet, payloadOffset, packetSize);
	}
	
	
	/**
	 * Creates the frame holder once per frame, so its timecode is the RTP timestamp of the frame's
	 * first payload packet. The frame type starts at 2 and becomes 1 only if the closing packet's
	 * keyframe bit is set.
	 */
	private final void ensurePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(8);
			pendingPacket.setFrameType(2);
			pendingPacket.setTimecode(timecode);
		}						
	}

	/**
	 * Log prefix made of the stream name (or fixed text when track is null) and the current time,
	 * formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.endsWith(60 - -40, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String timeStr = fdf.format(now);
		if (track == null)
			streamName = JSON.concat("", 27 + 68);
		else
			streamName = track.getStream().getStreamName();
		return streamName + Base64.endsWith(15 * 41, "") + timeStr + Base64.endsWith(823 / 124, "");
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packet, int payloadOffset, int packetSize)
	{
		super.handleRTPPacket(socketAddress, track, packet, payloadOffset, packetSize);

		if (debugLog)
		{
			int numBytes = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 45 - 1) + track.getTrackId() + "" + packetSize + JSON.concat("", -61 - -16) + DebugUtils.formatBytesShort(packet, payloadOffset, numBytes)
					+ "");
		}		

		// Receiver-report accounting sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, track, packet, payloadOffset, packetSize);
		if (!checkRTPSSRC(socketAddress, track, packet, payloadOffset, packetSize))
			return;

		// Later bounds checks use the shortened size, so trailing RTP padding never becomes frame
		// data.
		packetSize = removeRTPPadding(packet, payloadOffset, packetSize);

		sequence.handleRTPPacket(track, packet, payloadOffset, packetSize);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(packet, payloadOffset + 4, 4);
		timestamp.set(timecode);
				
		setVideoCodecId(track, 8);
		
		try
		{
			int rtpOffset = 12;
			// The fixed RTP header is 12 bytes; offset ends up at the first payload byte after any
			// header extension.
			int offset = skipRTPExtensions(packet, payloadOffset, packetSize, rtpOffset);
			
			// Marker bit (high bit of header byte 1): set on the last packet of a frame.
			boolean marker = ((packet[payloadOffset + 1] >> 7) & 0x01) == 1;

			if (waitingForSync)
			{
				// A marker means the next packet begins a new frame, so syncing ends here; this
				// packet itself is still dropped.
				if (marker)
				{
					syncTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				frameCount++;
				pendingPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 10 + 56) + frameCount);
			}
			else
			{
				long currSequence = sequence.longValue();
				// Example with lastSequence 100: current 101 passes through. Current 102 is a gap
				// and forces a resync. Current 99 or 100, with the count at most 30, is dropped
				// with no other state change.
				if ((lastSequence != -1) && ((lastSequence + 1) != currSequence))
				{
					boolean resync = false;
					
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						resync = true;
						waitingForSync = true;
						frameCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(23 - -50, "") + currSequence + Base64.endsWith(42 - -28, "") + lastSequence + Base64.endsWith(25 * 51, "") + outOfOrderCount);						
					}
					else if (currSequence <= lastSequence)
					{
						// skip out if we've seen this sequence before
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 29 - 21) + currSequence + JSON.concat("", 467 / 131) + lastSequence + Base64.endsWith(39 - -54, "") + outOfOrderCount);
						return;						
					}
					else
					{
						resync = true;
						waitingForSync = true;
						frameCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(17 + 8, "") + currSequence + Base64.endsWith(15 * 47, "") + lastSequence + Base64.endsWith(55 * 19, "") + outOfOrderCount);
					}
					
					// The partial frame is discarded because it is missing packets.
					if (waitingForSync)
					{
						pendingPacket = null;
						lastSequence = sequence.longValue();							
						return;
					}
				}
				// Only in-order packets get here; they refresh the sync timestamp and end the
				// out-of-order run.
				syncTimestamp = timestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
				
				if (offset < packetSize)
				{
					// one-byte payload descriptor; its low bit flags a keyframe
					int descriptor = packet[payloadOffset + offset++];
					boolean keyframe = (descriptor & 1) == 1;
					
					// A packet holding only the descriptor adds nothing, and its marker bit is not
					// acted on, so the pending frame stays open until a later marker.
					if (offset < packetSize)
					{
						ensurePacket(timestamp.get());
						
						// trim the header
						PacketFragment fragAdd = new PacketFragment(packet, payloadOffset + offset, packetSize - offset);
						pendingPacket.addFragment(fragAdd);
						
						if (marker)
						{
							if (pendingPacket != null)
							{
								// Only the descriptor of the frame's closing packet decides
								// whether it is sent as a keyframe.
								if (keyframe)
									pendingPacket.setFrameType(1);
								sendPacket(track, pendingPacket, false);
							}
							pendingPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception, such as an index past a short packet, is logged and the packet
			// skipped; pendingPacket keeps any fragments added earlier.
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class);
			logger.error(Base64.endsWith(94 + 90, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	public void startup(RTPTrack track)
	{
		// Without this call waitingForSync stays false, and assembly starts with the very first
		// packet, even mid-frame.
		waitingForSync = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP can map RTP time. After that, the
		// last accepted timestamp is converted into the track's timescale.
		if ((syncTimestamp != -1) && (rtcpHandler.isTimeSyncReady(track, syncTimestamp) == true))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
			return adjTimecode;
		}

		return -1;
	}
}

/*
 * Rebuilds audio frames from an RTP stream. After the SSRC check, padding removal and extension
 * skip, the payload following a one-byte header is collected into a pending RTPPacket. The frame
 * is written through sendPacket when a packet carries the marker bit. Duplicates are dropped, and
 * a gap or more than 30 non-consecutive packets in a row discards the partial frame until the next
 * marker. startup sets the initial wait state and registers this object as the RTCP timecode
 * provider served by getAdjTimecode.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int					FLAGS_ISFIRST	= 0x80;
	public static final int					FLAGS_ISLAST	= 0x40;
	public static final int					FLAGS_ISKEY	= 0x01;

	/**
	 * Sequence state of the current packet, read through longValue() for the gap check.
	 */
	private RTPSequence							sequence = new RTPSequence();
	/**
	 * Frame under assembly. It is null between frames and reset on every resync.
	 */
	private RTPPacket 							pendingPacket = null;
	private byte[]								lastPayload = null;
	private byte[]								spareBuffer = null;
	private Object									lock = new Object();
	/**
	 * RTP timestamp of the latest accepted packet, or -1 before any; it feeds getAdjTimecode.
	 */
	private long										syncTimestamp = -1;
	/**
	 * Last handled sequence; the next packet must equal it plus one to count as in order.
	 */
	private long										lastSequence = -1;
	/**
	 * When true, packets are thrown away until a marker packet closes the current frame.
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
	 * Length of the current run of non-consecutive packets; above 30 it forces a resync.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 3 - -18));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String sdpCodecName = track.getSampleType();
		if (sdpCodecName == null)
			return false;
		
		sdpCodecName = sdpCodecName.toLowerCase();
		if (sdpCodecName.startsWith(Base64.endsWith(87 + 124, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 49 * 63) + track.getTrackId() + "" + packetSize + Base64.endsWith(23 * 57, "") + DebugUtils.formatBytesShort(packet, payloadOffset, numBytes)
					+ "");
		}

		if (!checkRTCPSSRC(socketAddress, track, packet, payloadOffset, packetSize))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, packet, payloadOffset, packetSize);
	}
	
	
	/**
	 * Builds the holder once per frame, so the frame takes the RTP timestamp of its first payload
	 * packet; no frame type is set here.
	 */
	private final void ensurePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}						
	}

	/**
	 * Returns the stream name (fixed text for a null track) followed by the current time in the
	 * default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.concat("", 61 * 49), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String timeStr = fdf.format(now);
		if (track == null)
			streamName = JSON.concat("", 55 - 20);
		else
			streamName = track.getStream().getStreamName();
		return streamName + Base64.endsWith(997 / 240, "") + timeStr + JSON.concat("", 19 * 55);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packet, int payloadOffset, int packetSize)
	{
		super.handleRTPPacket(socketAddress, track, packet, payloadOffset, packetSize);

		if (debugLog)
		{
			int numBytes = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-18 + 68, "") + track.getTrackId() + "" + packetSize + JSON.concat("", -48 - -23) + DebugUtils.formatBytesShort(packet, payloadOffset, numBytes)
					+ "");
		}		

		// Runs before the SSRC check, so receiver reports count every arriving packet.
		receiverReportHandler.handleRTPPacket(socketAddress, track, packet, payloadOffset, packetSize);
		if (!checkRTPSSRC(socketAddress, track, packet, payloadOffset, packetSize))
			return;

		// Trailing padding is cut here so it never reaches the frame data.
		packetSize = removeRTPPadding(packet, payloadOffset, packetSize);

		sequence.handleRTPPacket(track, packet, payloadOffset, packetSize);

		// The 32-bit RTP timestamp sits at header bytes 4 to 7.
		long timecode = BufferUtils.byteArrayToLong(packet, payloadOffset + 4, 4);
		timestamp.set(timecode);
		
		setVideoCodecId(track, 8);
		
		try
		{
			int rtpOffset = 12;
			// Starts after the 12-byte fixed header and moves past any extension.
			int offset = skipRTPExtensions(packet, payloadOffset, packetSize, rtpOffset);
			
			// High bit of header byte 1: the packet that ends a frame.
			boolean marker = ((packet[payloadOffset + 1] >> 7) & 0x01) == 1;

			if (waitingForSync)
			{
				// The marker closes the broken frame; sync resumes with the next packet, and this
				// one is still dropped.
				if (marker)
				{
					syncTimestamp = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				frameCount++;
				pendingPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(164 / 53, "") + frameCount);
			}
			else
			{
				long currSequence = sequence.longValue();
				// Example with lastSequence 500: 501 is accepted. 503 resyncs. 499 or 500 is
				// dropped as already seen unless the run has passed 30.
				if ((lastSequence != -1) && ((lastSequence + 1) != currSequence))
				{
					boolean resync = false;
					
					outOfOrderCount++;
					// Late duplicates also grow this count, so a long stale run ends in a resync
					// rather than endless drops.
					if (outOfOrderCount > 30)
					{
						resync = true;
						waitingForSync = true;
						frameCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 28 + 69) + currSequence + Base64.endsWith(7 * 63, "") + lastSequence + JSON.concat("", 19 * 59) + outOfOrderCount);						
					}
					else if (currSequence <= lastSequence)
					{
						// skip out if we've seen this sequence before
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", -46 - 58) + currSequence + JSON.concat("", 549 / 86) + lastSequence + Base64.endsWith(54 - -60, "") + outOfOrderCount);
						return;						
					}
					else
					{
						resync = true;
						waitingForSync = true;
						frameCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(35 + 98, "") + currSequence + Base64.endsWith(17 * 21, "") + lastSequence + Base64.endsWith(664 / 96, "") + outOfOrderCount);
					}
					
					// The partial frame has a hole, so it is discarded.
					if (waitingForSync)
					{
						pendingPacket = null;
						lastSequence = sequence.longValue();							
						return;
					}
				}
				// In-order packet: record its timestamp and sequence, and close the out-of-order
				// run.
				syncTimestamp = timestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
				
				if (offset < packetSize)
				{
					// skip the one-byte payload header
					int descriptor = packet[payloadOffset + offset++] & 0xff;
					
					// A packet with nothing after the header adds no data, and its marker does not
					// flush the pending frame.
					if (offset < packetSize)
					{
						ensurePacket(timestamp.get());
						
						// trim the header
						PacketFragment fragAdd = new PacketFragment(packet, payloadOffset + offset, packetSize - offset);
						pendingPacket.addFragment(fragAdd);
						
						if (marker)
						{
							if (pendingPacket != null)
								sendPacket(track, pendingPacket, false);
							// Clearing makes the next payload packet open a new frame with its own
							// timecode.
							pendingPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and the packet skipped; fragments already collected stay
			// pending.
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class);
			logger.error(JSON.concat("", 46 + 62) + e.toString());
			e.printStackTrace();
		}
		
	}

	public void startup(RTPTrack track)
	{
		// Must run before packets arrive; otherwise waiting is off and assembly may start
		// mid-frame.
		waitingForSync = track.isWaitForFirstEnd();
		// Lets the RTCP event handler ask getAdjTimecode for the current stream time.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync is ready; then the last
		// accepted timestamp is converted into the track's timescale.
		if ((syncTimestamp != -1) && (rtcpHandler.isTimeSyncReady(track, syncTimestamp) == true))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
			return adjTimecode;
		}

		return -1;
	}
	

}

/*
 * Reassembles H.264 video from RTP packets into frame packets of length-prefixed NAL units.
 * handleRTPPacket gathers consecutive packets that share one RTP timestamp into one RTPPacket.
 * Single NAL units, STAP-A aggregates and FU-A fragments each become a 4-byte big-endian length
 * followed by the NAL bytes; with useStartCodes set, the raw payload is kept and converted at send
 * time. A change of timestamp closes the frame and hands it to sendPacket, which holds one frame
 * back so that a later frame with an earlier timecode can adjust it. Sequence gaps switch to a
 * wait state that drops data until the next frame boundary, while RTCP goes to rtcpHandler, which
 * also supplies the time-sync conversion.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Per-track reassembly state lives in the fields below and is changed by handleRTPPacket,
 * flushPendingLength and sendPacket.
 */
public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks RTP sequence numbers; its longValue is compared with lastSequence to find gaps and
	 * reordering.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly; startPacket creates it, and it is set to null on a timestamp change, a
	 * sequence gap or an exceeded size limit.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] pendingBuffer = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it
	 * through rtcpHandler.
	 */
	private long timeSyncTimestamp = -1;

	/**
	 * Sequence number of the last accepted packet; while it is -1 the gap check is skipped.
	 */
	private long lastSequence = -1;
	/**
	 * When true, packets are dropped until one opens a new frame after an earlier one, so output
	 * resumes at a frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int droppedPacketCount = 0;
	private boolean reserved = false;

	/**
	 * Running byte count of the open FU-A NAL, including its rebuilt one-byte header.
	 */
	private int pendingLength = 0;
	/**
	 * Five bytes added at FU-A start: four length bytes filled in by flushPendingLength, then the
	 * rebuilt NAL header; null when no fragmented NAL is open.
	 */
	private byte[] pendingLengthPrefix = null;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong	timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	
	/**
	 * Timecode of the last frame emitted by sendPacket; -1 until then, after which it is averaged
	 * with an out-of-order timecode.
	 */
	private long lastTimecode = -1;
	/**
	 * Timestamp of the frame under assembly; -1 before the first packet, which keeps
	 * lastPacketClosed false for that packet.
	 */
	private long previousTimestamp = -1;
	
	/**
	 * Frame held back one step by sendPacket until the next frame's timecode is known.
	 */
	private RTPPacket	pendingOutputPacket = null;
	/**
	 * Count of consecutive sequence mismatches; more than 30 forces a wait even for backward
	 * jumps.
	 */
	private int	outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * When true, payloads are stored unparsed and start codes are turned into lengths in
	 * sendPacket.
	 */
	private boolean useStartCodes = false;
	/**
	 * Frame size limit in bytes; 0 or less disables the check.
	 */
	private long maxPacketSize = 0;
	
	/**
	 * Log prefix; startup replaces it with the app context and stream name when the track has a
	 * media stream.
	 */
	private String streamContext = JSON.concat("", 52 - 37);

	@Override
	public void init(RTPContext context, RTPDePacketizerItem parts)
	{
		super.init(context, parts);
		
		// The field values act as defaults, so absent properties leave start codes off and the
		// size limit disabled.
		useStartCodes = properties.getPropertyBoolean(JSON.concat("", 61 * 29), useStartCodes);
		maxPacketSize = properties.getPropertyLong(JSON.concat("", -41 - -34), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(108 + 108, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, buffer, offset, length);

		if (debugLog)
		{
			int tlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 17 + 103) + track.getTrackId() + "" + length + JSON.concat("", 1155 / 195) + DebugUtils.formatBytesShort(buffer, offset, tlen) + "");
		}

		// Packets whose SSRC fails the check never reach rtcpHandler.
		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);

		return;
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();	// the config may arrive later, so keep checking until found
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Finishes the open FU-A NAL by writing pendingLength big-endian into the four length bytes of
	 * its prefix, e.g. 1797 becomes 00 00 07 05. It runs before any new NAL starts and before a
	 * frame is sent; with no prefix open it only zeroes the count.
	 */
	private final void flushPendingLength()
	{
		if (pendingLengthPrefix != null)
		{
			pendingLengthPrefix[0] = (byte) ((pendingLength >> 24) & 0xff);
			pendingLengthPrefix[1] = (byte) ((pendingLength >> 16) & 0xff);
			pendingLengthPrefix[2] = (byte) ((pendingLength >> 8) & 0xff);
			pendingLengthPrefix[3] = (byte) (pendingLength & 0xff);
		}
		pendingLengthPrefix = null;
		pendingLength = 0;
	}

	/**
	 * Only the first payload of a timestamp creates the packet; later calls for the same frame
	 * keep it and its first timecode.
	 */
	private final void startPacket(long timestamp)
	{
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9); // video
			currentPacket.setCodec(7); // AVC
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timestamp);
		}
	}

	/**
	 * Prefix of the stream name, or fixed text when track is null, plus the current time in the
	 * system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String context = "";
		
		Date now = new Date();
		FastDateFormat nowFormat = FastDateFormat.getInstance(JSON.concat("", 8 - -63), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		context = (track == null ? Base64.endsWith(3 - 45, "") : track.getStream().getStreamName()) + JSON.concat("", 63 * 29) + nowFormat.format(now) + Base64.endsWith(24 + 72, "");
		
		return context;
	}

	/**
	 * Stream name, or fixed text when track is null.
	 */
	public static String logContext(RTPTrack track)
	{
		String context = "";
		
		context = (track == null ? JSON.concat("", 39 * 25) : track.getStream().getStreamName());
		
		return context;
	}


	/**
	 * One bit per warned NAL type (25, 26, 27, 29), so each warning is logged once per instance.
	 */
	private int loggedWarningFlags = 0;
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, buffer, offset, length);
		if (debugLog)
		{
			int tlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(111 + 58, "") + track.getTrackId() + "" + length + Base64.endsWith(464 / 142, "") + DebugUtils.formatBytesShort(buffer, offset, tlen) + "");
		}

		// Receiver-report accounting sees the packet before the SSRC filter.
		receiverReportHandler.handleRTPPacket(socketAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

		// strip padding
		int newlen = removeRTPPadding(buffer, offset, length);
		
		// Sequence tracking and all parsing below use the length without padding.
		sequence.handleRTPPacket(track, buffer, offset, newlen);
		length = newlen; 

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long ts = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(ts);
		
		// Same codec id that startPacket sets on each frame.
		setVideoCodecId(track, 7);

		try
		{
			// check for end marker
			boolean closeAndSendPacket = ((buffer[offset + 1] >> 7) & 0x01) == 1;
				
			boolean lastPacketClosed = false;
			// A new timestamp means the previous frame is complete, so it is flushed and sent
			// before this packet is considered; lastPacketClosed is still false when passed on.
			if (timestamp.get() != previousTimestamp)
			{
				
				if (currentPacket != null)
				{
					flushPendingLength();
					sendPacket(track, currentPacket, lastPacketClosed);
				}
				
				currentPacket = null;
				
				// True only when an earlier frame existed; this is the boundary waitForFirstEnd
				// waits for.
				lastPacketClosed = (previousTimestamp >= 0);
				
				previousTimestamp = timestamp.get();
			}
			
			
			if (currentPacket != null)
			{
				// An oversized frame is dropped whole; later packets with the same timestamp start
				// a fresh packet.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 781 / 220) + streamContext + JSON.concat("", 277 / 45) + currentPacket.getSize() + Base64.endsWith(37 * 47, "") + maxPacketSize);
					currentPacket = null;
				}
			}

			int tlength = length;

			// pos starts past the fixed 12-byte RTP header and any header extension.
			int pos = skipRTPExtensions(buffer, offset, tlength, 12);

			int naluType;

			long seq = sequence.longValue();

			// While waiting, each packet that does not open a new frame is counted and dropped;
			// the first that does sets lastSequence to seq - 1 so the gap check below passes.
			if (waitForFirstEnd)
			{
				if (!lastPacketClosed)
				{
					droppedPacketCount++;
					currentPacket = null;
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(724 / 165, "") + droppedPacketCount);

					return;
				}

				timeSyncTimestamp = timestamp.get();
				lastSequence = seq - 1;
				waitForFirstEnd = false;
			}

			if (lastSequence != -1)
			{
				// Example: with lastSequence 100, seq 103 is a forward gap and starts a wait,
				// while seq 99 is older and only this packet is skipped, unless more than 30
				// mismatches in a row force a wait.
				if (lastSequence + 1 != seq)
				{
					long threshhold = 30;
					
					outOfOrderCount++;

					if (outOfOrderCount > threshhold)
					{
						waitForFirstEnd = true;
						droppedPacketCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 1488 / 249) + seq + JSON.concat("", 121 - 17) + lastSequence + Base64.endsWith(1404 / 254, "") + outOfOrderCount);
					}
					else if (seq > lastSequence)
					{
						waitForFirstEnd = true;
						droppedPacketCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(914 / 156, "") + seq + JSON.concat("", 9 * 11) + lastSequence + JSON.concat("", 57 - 37) + outOfOrderCount);

					}
					else
					{
						// skip over this
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.concat("", 45 * 59) + seq + Base64.endsWith(57 * 49, "") + lastSequence + Base64.endsWith(-23 - 57, "") + outOfOrderCount);

						return;
					}

					// The frame in progress lost data, so it is discarded and tracking restarts
					// from this sequence.
					if (waitForFirstEnd)
					{
						// discard current packet
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
			}

			// Only in-order or re-synced packets get here: the mismatch run resets and this packet
			// becomes the reference for the next gap check and for getAdjTimecode.
			outOfOrderCount = 0;
			lastSequence = sequence.longValue();
			timeSyncTimestamp = timestamp.get();
			
			// Nothing follows the headers, so there is no payload to add.
			if(tlength <= pos)
				return;

			// In start-code mode the payload is appended as is and not parsed by NAL type.
			if (useStartCodes)
			{
				startPacket(timestamp.get());
				PacketFragment fragment = new PacketFragment(buffer, offset + pos, tlength - pos);
				currentPacket.addFragment(fragment);
				return;
			}
			
			// The low five bits of the first payload byte give the NAL unit type.
			naluType = buffer[offset + pos + 0] & 0x1F;
			
			if (naluType == 30)
			{
				pos += 12;
				naluType = buffer[offset + pos + 0] & 0x1F;
			}
			
			// Single NAL unit: the rest of the payload is one NAL, written as a 4-byte length then
			// its bytes; e.g. 1300 bytes give the prefix 00 00 05 14.
			if ((naluType>=0) && (naluType<=23))
			{
				int naluSize = tlength - pos;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 385 / 83) + timestamp.get() + JSON.concat("", 55 * 53) + naluSize);

				if (naluSize > 0)
				{
					startPacket(timestamp.get());

					// Closes any open FU-A before this NAL is appended.
					flushPendingLength();
					byte[] lenData = new byte[4];
					lenData[0] = (byte) ((naluSize >> 24) & 0xff);
					lenData[1] = (byte) ((naluSize >> 16) & 0xff);
					lenData[2] = (byte) ((naluSize >> 8) & 0xff);
					lenData[3] = (byte) (naluSize & 0xff);

					PacketFragment fragment = new PacketFragment(lenData, 0, lenData.length);
					currentPacket.addFragment(fragment);

					fragment = new PacketFragment(buffer, offset + pos, tlength - pos);
					currentPacket.addFragment(fragment);
				}
			}
			else if (naluType == 24) // stap A
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 41 * 57) + timestamp.get());

				// stop counts the bytes after the one-byte STAP-A header, and each unit is a
				// 2-byte size then the NAL. Example: units of 5 and 3 bytes give stop 12, cur goes
				// 0, 7, 12 and the loop ends.
				int stop = tlength - pos - 1;
				int start = offset + pos + 1;
				int cur = 0;

				do
				{
					// Fewer than two bytes left cannot hold a size field, and a zero size also
					// ends parsing.
					if ((stop - cur) < 2)
						return;
					int naluSize = BufferUtils.byteArrayToInt(buffer, start + cur, 2);

					if (naluSize == 0)
						return;

					cur += 2;

					// A size running past the payload is not copied, and adding it to cur then
					// ends the loop.
					if ((naluSize > 0) && (naluSize <= (stop - cur)))
					{
						int naluType2 = buffer[start + cur] & 0x1F;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(63 + 47, "") + timestamp.get() + Base64.endsWith(27 * 63, "") + naluSize);

						// Only types 1 to 23 other than 14 are kept; other units are skipped by
						// their size.
						if ((naluType2 >= 1) && (naluType2 <= 23) && (naluType2 != 14))
						{
							startPacket(timestamp.get());

							flushPendingLength();

							byte[] lenData = new byte[4];
							lenData[0] = (byte) ((naluSize >> 24) & 0xff);
							lenData[1] = (byte) ((naluSize >> 16) & 0xff);
							lenData[2] = (byte) ((naluSize >> 8) & 0xff);
							lenData[3] = (byte) (naluSize & 0xff);

							PacketFragment fragment = new PacketFragment(lenData, 0, lenData.length);
							currentPacket.addFragment(fragment);

							fragment = new PacketFragment(buffer, start + cur, naluSize);
							currentPacket.addFragment(fragment);
						}

					}
					cur += naluSize;
				}
				while (cur < stop);

				return;
			}
			else if (naluType == 25)
			{
				// Types 25, 26, 27 and 29 each log a warning once, tracked by their own bit, and
				// their payload is not added.
				if ((loggedWarningFlags & 0x0001) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 47 - 59) + streamContext + Base64.endsWith(1636 / 250, ""));
					loggedWarningFlags |= 0x0001;
				}
			}
			else if (naluType == 26)
			{
				if ((loggedWarningFlags & 0x0002) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith(79 + 76, "") + streamContext + JSON.concat("", 1180 / 232));
					loggedWarningFlags |= 0x0002;
				}
			}
			else if (naluType == 27)
			{
				if ((loggedWarningFlags & 0x0004) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 603 / 163) + streamContext + Base64.endsWith(127 + 120, ""));
					loggedWarningFlags |= 0x0004;
				}
			}
			else if (naluType == 29)
			{
				if ((loggedWarningFlags & 0x0008) == 0)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.concat("", 120 + 112) + streamContext + JSON.concat("", 684 / 142));
					loggedWarningFlags |= 0x0008;
				}
			}
			else if (naluType == 28)
			{
				// FU-A needs the indicator byte and the FU header; bit 7 of the FU header marks
				// the first fragment.
				if (pos + 1 < tlength)
				{
					boolean startPacket2 = ((buffer[offset + pos + 1] >> 7) & 0x01) == 1;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 106 + 71) + timestamp.get() + JSON.concat("", 9 - 62) + startPacket2);
					
					startPacket(timestamp.get());
	
					if (startPacket2)
					{
						flushPendingLength();
						
						int h = buffer[offset + pos + 0] & 0xFF;
						int t = buffer[offset + pos + 1] & 0xFF;
						int u = t & 0x1F;
						// Rebuilds the NAL header from the F and NRI bits of the indicator and the
						// type from the FU header.
						h = (h & 0xE0) | u;
						
						pendingLengthPrefix = new byte[5];
						// The length counts this payload minus the two FU bytes plus the rebuilt
						// header: 1000 payload bytes give 999, and a following 800-byte fragment
						// adds 798 for 1797.
						pendingLength = tlength - pos - 2 + 1;
						
						pendingLengthPrefix[4] = (byte)(h & 0xff);
						
						PacketFragment fragment = new PacketFragment(pendingLengthPrefix, 0, pendingLengthPrefix.length);
						currentPacket.addFragment(fragment);
	
					}
					else
					{
						pendingLength += tlength - pos - 2;
					}
	
					// Start and continuation fragments both append the bytes after the two FU
					// bytes.
					PacketFragment fragment = new PacketFragment(buffer, offset + pos + 2, tlength - pos - 2);
					currentPacket.addFragment(fragment);
				}
			}
		}
		catch (Exception e)
		{
			// A parsing exception is logged and the packet dropped; state changed before it is
			// kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(34 + 38, "") + streamContext + JSON.concat("", 21 + 66) + e.toString());
			e.printStackTrace();
		}

		return;
	}

	public void startup(RTPTrack track)
	{
		// Copies the track's wait setting, then registers this object as the RTCP listener's
		// timecode provider.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
					
		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and rtcpHandler reports time sync ready for
		// its timestamp.
		if (timeSyncTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncTimestamp, track.getTimescale());
		return -1;
	}
	
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean closeAndSendPacket)
	{
		// turn nal start codes into lengths
		if (useStartCodes)
			packet.h264StartCodesToLengths();
		
		// The first call only stores the packet; each later call emits the one held before it.
		RTPPacket outPacket = null;
		
		// a held packet followed by one with an earlier timecode gets its timecode and timeoffset adjusted
		if (pendingOutputPacket != null)
		{
			outPacket = pendingOutputPacket;
			
			long tc1 = outPacket.getTimecode();
			long tc2 = packet.getTimecode();
			
			// When the new frame is earlier, the held frame takes the new timecode, or its
			// midpoint with lastTimecode, plus an offset equal to the converted difference.
			// Example: lastTimecode 3000, held 9000 and new 6000 give timecode 4500 and offset
			// convert(9000) - convert(4500).
			if (tc2 < tc1)
			{
				long tc1ajd = tc1;
				long tc2ajd = tc2;
				
				if (lastTimecode != -1)
					tc2ajd = (tc2 + lastTimecode) / 2;
				
				int timeScale = track.getTimescale();
				long tc1a = rtcpHandler.convertTimeSyncTimecode(tc1ajd, timeScale);
				long tc2a = rtcpHandler.convertTimeSyncTimecode(tc2ajd, timeScale);
								
				long timeOffset = tc1a - tc2a;
				
				outPacket.setTimecode(tc2ajd);
				outPacket.setTimeoffset(timeOffset);
			}
		}
		// keep the new packet until the next one arrives so we can check the timeoffset value
		pendingOutputPacket = packet;
		if (outPacket != null)
		{
			// Recorded before sending so the next adjustment can average against it.
			lastTimecode = outPacket.getTimecode();
			super.sendPacket(track, outPacket, closeAndSendPacket);
		}
	}
	

}

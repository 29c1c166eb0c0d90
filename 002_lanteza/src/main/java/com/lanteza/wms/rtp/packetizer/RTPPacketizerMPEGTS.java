/*
 * Turns FLV-style audio and video packets into 188-byte MPEG-2 transport stream packets and sends
 * them in blocks over an RTP track, with or without an RTP header. handleAMFPacket is the entry
 * point: on its first call it overrides defaults from the stream's properties, then it writes PAT
 * and PMT tables on a wall-clock interval. After that it either buffers audio frames in a
 * WaitingAAC group until enough are collected, or splits one video packet's NAL units into PES
 * packets spread across TS packets. Every TS packet is written into the shared block buffer at the
 * slot that reserveBlockPacket hands out, tracked by block, pcount and pptr. extractStreamInfo
 * supplies the codecs that the PMT and the PCR source depend on, and they stay -1 until it runs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Fixed TS packet size; every slot in a block is exactly this many bytes.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the RTP header reserved at the front of a block when output is RTP-wrapped.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;			// 71
	public static final int PCRINTERVAL = 36;

	/**
	 * Default slots per block: 7 × 188 = 1316 bytes of TS data, or 1328 bytes with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered before they are written together as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Milliseconds of wall-clock time between PAT/PMT writes, compared against
	 * System.currentTimeMillis.
	 */
	public static final int PATINTERVAL = 1000;

	/**
	 * Collects buffered audio frames as ordered fragments (an ADTS header plus the AAC payload, or
	 * MP3 data), with the timecode and pts of the first and last frame; frameCount decides when
	 * the group is written.
	 */
	class WaitingAAC
	{
		long startTimecode = -1;
		long startPts = -1;
		long endTimecode = -1;
		long endPts = -1;
		int frameCount = 0;
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * startPts and endPts need no reset, because startPts is overwritten whenever
		 * startTimecode is -1 and endPts is set with every frame added.
		 */
		public void clear()
		{
			startTimecode = -1;
			endTimecode = -1;
			frameCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}

	/**
	 * Track looked up by name from the RTP stream; all TS output is sent through it rather than
	 * through the track passed to handleAMFPacket.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock milliseconds of the last program table write; -1 forces tables before the first
	 * packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	protected boolean disablePCRPID = false;

	/**
	 * Current outgoing buffer; pcount counts the slots in use and pptr is the byte offset of the
	 * slot being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * Default PIDs and PES stream IDs (0xE0 is the first video stream ID, 0xC0 the first audio
	 * stream ID); all can be overridden from stream properties.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	/**
	 * Remains -1 until extractStreamInfo sees a video packet; while it is -1, audio carries the
	 * PCR.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Continuity counters start at -1 so the first packet writes 1; only their low 4 bits reach
	 * the TS header, so they wrap from 15 to 0.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and advanced once per pair of tables.
	 */
	protected long patCCounter = (long)0L;

	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Latest media timecodes in milliseconds; computePcrTimecode derives the PCR from one of them.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * Each flag marks the first TS packet of its stream so that packet's adaptation field sets the
	 * discontinuity bit (0x80).
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;
	/**
	 * Milliseconds by which the PCR is held behind the media timecode.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;

	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;

	/**
	 * When true, PES length fields are written as 0 and video frames are no longer split into
	 * several PES packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Running AAC sample position and the sample rate it was counted at, used to derive audio pts
	 * from sample counts instead of millisecond timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * Stream type overrides for the PMT; -1 means the type is derived from the codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	/**
	 * 33 is the static RTP payload type for MPEG-2 transport streams.
	 */
	public RTPPacketizerMPEGTS()
	{
		super();
		this.sdpTypeId = 33;
	}

	/**
	 * Makes pptr point at a free 188-byte slot. When the block is full it sends it first. For
	 * example, with 7 slots per block the eighth call sends 7 packets, allocates a new block and
	 * sets pcount to 1 and pptr to 12 when wrapped. The pts given becomes the RTP timestamp of any
	 * block sent here, which is the pts of the packet that needs the new slot.
	 */
	private final void reserveBlockPacket(OutputStream outputStream, RTPTrack rtpTrack, long pts)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
			{
				sendBlock(outputStream, rtpTrack, false, pts, false);
			}

			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends a partly filled block and drops it, so the next reserveBlockPacket allocates a fresh
	 * buffer starting at slot one.
	 */
	private final void flushBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean forceFlush, long pts, boolean marker)
	{
		if (block != null)
		{
			sendBlock(outputStream, rtpTrack, forceFlush, pts, marker);
		}
		block = null;
	}

	/**
	 * Sends only the slots in use: for example 3 packets, wrapped, give 12 + 564 = 576 bytes. The
	 * RTP sequence number advances once per block sent. The block reference is left unchanged; the
	 * callers replace it or set it to null.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean forceFlush, long pts, boolean marker)
	{
		if (block == null)
		{
			return;
		}

		// fill in RTP headers if enabled
		if (isRTPWrapped)
		{
			long SSRC = rtpTrack.getSSRC();
			fillHeader(block, marker, sequence, pts, SSRC, sdpTypeId);
			sequence++;
		}

		// send the data out
		int pktLen = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
		rtpTrack.sendRTPMessage(outputStream, block, 0, pktLen);
	}

	/**
	 * Writes the PAT and the PMT, each in its own slot of the transport track's block. Stream
	 * types configured in properties take precedence over those derived from videoCodec,
	 * audioCodec and audioObjectType. The returned count is added to the caller's total.
	 */
	private final int writeProgramTables(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, long pts)
	{
		int pktCount = 0;

		// write PAT table
		reserveBlockPacket(outputStream, transportTrack, pts);
		pktCount += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		pktCount += TS_PACKETLEN;

		// write PMT table
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		reserveBlockPacket(outputStream, transportTrack, pts);
		pktCount += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoStreamType, audioStreamType);
		pktCount += TS_PACKETLEN;

		patCCounter++;

		return pktCount;
	}

	/**
	 * Example: with a last video timecode of 2000 and a buffer time of 750, the PCR is 1250; with
	 * a last timecode of 300 it becomes 95443717 − 450 = 95443267. Video is the source once a
	 * video codec is known, otherwise audio, and a negative (unset) timecode counts as 0.
	 */
	private final long computePcrTimecode()
	{
		long compareSeed = videoCodec != -1 ? lastVideoTimecode : lastAudioTimecode;
		if (compareSeed < 0)
			compareSeed = 0;

		// the PCR timecode is the last media timecode offset back by the buffer time;
		// if that would go below 0 it wraps around within the 33-bit 90kHz clock range
		long pcrTimecode = -1;
		if (compareSeed >= pcrBufferTime)
		{
			pcrTimecode = compareSeed - pcrBufferTime;
		}
		else
		{
			pcrTimecode = 95443717L - (pcrBufferTime - compareSeed);
		}
		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}

	/**
	 * Handles one media packet and returns the count accumulated as 188 per TS slot reserved, plus
	 * the program table count. A result of 0 means nothing was written and skips the optional
	 * flush at the end. Audio may write nothing for several calls while a group fills.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int pktCount = 0;
		// Converts millisecond timecodes to the 90 kHz TS clock, for example 1000 ms gives 90000.
		long pts = timecode * 90L;
		// RTP timestamp passed along with any block sent during this call.
		long blockPts = pts;

		// initialization 
		if (!inited)
		{
			// Without a stream argument, falls back to the stream behind the RTP track so
			// properties can still be read.
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties mediaStreamProps = stream.getProperties();
				if (mediaStreamProps != null)
				{
					// Each setting keeps its current value unless the stream property is present;
					// pcrBufferTime is read twice, so the second property wins when both exist.
					pcrBufferTime = mediaStreamProps.getPropertyInt(Base64.endsWith(-40 - -29, ""), pcrBufferTime);
					pcrBufferTime = mediaStreamProps.getPropertyInt(JSON.concat("", 765 / 189), pcrBufferTime);
					mpegtsPacketsPerBlock = mediaStreamProps.getPropertyInt(JSON.concat("", -16 - -27), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = mediaStreamProps.getPropertyInt(Base64.endsWith(58 + 107, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = mediaStreamProps.getPropertyBoolean(JSON.concat("", 92 - 78), mpegtsFlushEveryPacket);
					debugAACTimecodes = mediaStreamProps.getPropertyBoolean(Base64.endsWith(993 / 198, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = mediaStreamProps.getPropertyBoolean(JSON.concat("", 46 + 47), this.mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = mediaStreamProps.getPropertyBoolean(JSON.concat("", 59 * 13), moreAccurateTimecodes);

					videoPID = mediaStreamProps.getPropertyInt(JSON.concat("", 49 - -18), videoPID);
					// Stream IDs are masked to one byte because they are written as a single PES
					// header byte.
					videoStreamID = (byte)(mediaStreamProps.getPropertyInt(JSON.concat("", 9 - 8), videoStreamID) & 0xFF);
					videoStreamType = mediaStreamProps.getPropertyInt(JSON.concat("", -11 - -41), videoStreamType);

					audioPID = mediaStreamProps.getPropertyInt(Base64.endsWith(19 * 45, ""), audioPID);
					audioStreamID = (byte)(mediaStreamProps.getPropertyInt(JSON.concat("", 37 * 37), audioStreamID) & 0xFF);
					audioStreamType = mediaStreamProps.getPropertyInt(Base64.endsWith(12 + 64, ""), audioStreamType);

					patInterval = mediaStreamProps.getPropertyInt(JSON.concat("", 124 - 102), patInterval);

					disablePCRPID = mediaStreamProps.getPropertyBoolean(JSON.concat("", 36 - -64), disablePCRPID);

					if (this.mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(JSON.concat("", 7 * 29) + this.mpegtsFlushEveryPacket);
				}
			}
			// Set even when no stream or properties were found, so properties are read at most
			// once and defaults stay in force afterwards.
			inited = true;
		}

		long now = System.currentTimeMillis();
		// The interval uses wall-clock time, not media time, so tables repeat at the same real
		// rate whatever the packet timecodes are.
		if (lastPAT == -1 || now - lastPAT > patInterval)
		{
			lastPAT = now;
			pktCount += writeProgramTables(outputStream, stream, rtpTrack, pts);
		}

		int packetType = amfPacket.getType();

		// The transport track is looked up once and kept; while it is null, no media is
		// packetized.
		if (transportTrack == null)
		{
			transportTrack = rtpTrack.getRTPStream().getTrack(Base64.endsWith(5 * 43, ""));
		}

		// Labelled block: break processPacket abandons the packet but still reaches the optional
		// flush at the end of the method.
		processPacket:
		if (transportTrack != null && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			// Type 8 is audio; FLV codec 10 is AAC, where second byte 0 is the codec config and 1
			// is a raw frame.
			if (packetType == 8)
			{
				byte[] data = amfPacket.getData();
				int len = amfPacket.getSize();
				int audioCodec = FLVUtils.getAudioCodec(firstByte);

				if (audioCodec == 10 && secondByte != 1)
				{
					// A config is decoded from offset 2 and kept; any non-raw AAC packet is
					// consumed here and produces no output.
					if (secondByte == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					break processPacket;
				}
				else if (audioCodec == 10 && aacFrame == null)
				{
					break processPacket;
				}

				if (audioCodec == 10)
				{
					// Example at 44100 Hz with 1024-sample frames: a first frame at 1000 ms sets
					// the counter to 44100. The next gives 45124, which is round(1023.2) = 1023
					// ms. If the incoming timecode is also 1023, pts becomes round(45124 × 90000 /
					// 44100) = 92090 instead of 1023 × 90 = 92070. A gap of more than 1 ms
					// resynchronizes the counter from the timecode and keeps the timecode-based
					// pts.
					if (moreAccurateTimecodes)
					{
						// On the first frame or a sample rate change the counter restarts from the
						// timecode, and pts stays at timecode × 90.
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((double)timecode * (double)lastAACSampleRate / (double)1000);
						}
						else
						{
							long newAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long newTimecode = Math.round((double)newAACTimecode * (double)1000 / (double)lastAACSampleRate);
							int timecodeDiff = (int)Math.abs(newTimecode - timecode);

							if (debugAACTimecodes)
								System.out.println(Base64.endsWith(-17 - 54, "") + timecodeDiff + JSON.concat("", 37 * 53) + newTimecode + "" + timecode + "" + lastAACSampleRate);

							if (timecodeDiff <= 1)
							{
								pts = Math.round((double)newAACTimecode * 90000.0 / (double)lastAACSampleRate);
								lastAACTimecode = newAACTimecode;
							}
							else
							{
								lastAACTimecode = Math.round((double)timecode * (double)lastAACSampleRate / (double)1000);
								if (debugAACTimecodes)
									System.out.println(Base64.endsWith(1053 / 174, "") + timecodeDiff + JSON.concat("", 33 + 71) + lastAACTimecode);
							}
						}
					}

					// mpegts aac frames do not include the 2 packet bytes that flv audio frames have
					// so we need to adjust the frame delivery... to do this we need to know what the
					// length of generated adts header will be and also adjust the len of the audio
					// frame data be 2 bytes lower (skipping the first two bytes)

					// fix the adts frame length so that we can generate a correct adts header
					aacFrame.setSize(len - 2 + 7);
					// For a 300-byte FLV packet the ADTS frame size is 305: 7 header bytes plus
					// 298 payload bytes. Each frame gets its own header buffer, because the
					// fragment refers to it until the group is written.
					byte[] adtsHeader = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, adtsHeader, 0);
					waitingAAC.fragments.add(new PacketFragment(adtsHeader, 0, adtsHeader.length));
					waitingAAC.totalLength += adtsHeader.length;

					// gen the AAC packet
					waitingAAC.fragments.add(new PacketFragment(data, 2, len - 2));
					waitingAAC.totalLength += len - 2;
					waitingAAC.frameCount++;
					// Only the first frame of a group sets the start values; the group's PES pts
					// is the pts of that frame.
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = timecode;
						waitingAAC.startPts = pts;
					}
					waitingAAC.endTimecode = timecode;
					waitingAAC.endPts = pts;
				}
				else if (audioCodec == 2)
				{
					waitingAAC.fragments.add(new PacketFragment(data, 1, len - 1));
					waitingAAC.totalLength += len - 1;
					waitingAAC.frameCount++;
					if (waitingAAC.startTimecode == -1)
					{
						waitingAAC.startTimecode = timecode;
						waitingAAC.startPts = pts;
					}
					waitingAAC.endTimecode = timecode;
					waitingAAC.endPts = pts;
				}
				else
				{
					// Any other audio codec is dropped.
					break processPacket;
				}

				// Once enough frames are buffered, all of them are written as a single PES packet
				// whose payload is the concatenation of every fragment.
				if (waitingAAC.frameCount >= mpegtsAudioGroupCount)
				{
					// In audio-only streams the PCR is derived from this value, so it follows the
					// start of the most recently written group.
					lastAudioTimecode = waitingAAC.startTimecode;

					boolean isPesStart = true;
					int frameLen = waitingAAC.totalLength;
					long pesPTS = waitingAAC.startPts;
					boolean hasDTS = false;
					int frameOffset = 0;

					// Fragments are consumed from the head of the list; srcPos tracks progress
					// inside the current fragment.
					PacketFragment srcBufferFragment = waitingAAC.fragments.remove(0);
					int srcPos = 0;
					int srcOffset = srcBufferFragment.getOffset();
					int srcLen = srcBufferFragment.getLen();
					byte[] srcBuffer = srcBufferFragment.getBuffer();

					boolean usePCR = false;
					long pcrTimecode = pesPTS;
					// Audio carries the PCR only when no video codec is known, and then only in
					// the first TS packet of the group, since usePCR is cleared after use.
					if (videoCodec == -1)
					{
						pcrTimecode = computePcrTimecode();
						usePCR = true;
					}

					do
					{
						int pos = 0;
						blockPts = pesPTS;
						reserveBlockPacket(outputStream, transportTrack, blockPts);
						pktCount += TS_PACKETLEN;

						block[pptr + pos++] = (byte)(TS_SYNCBYTE);
						// 0x40 is the payload_unit_start flag for the packet that begins a PES;
						// the low 5 bits hold the top of the 13-bit PID.
						block[pptr + pos++] = (byte)(((isPesStart ? 0x40 : 0x00) + ((audioPID >> 8) & 0x1F)) & 0xFF);
						block[pptr + pos++] = (byte)(audioPID & 0xFF);

						// 0x10 marks payload-only; adaptation-field packets later OR in 0x20 at
						// the same byte.
						audioCCounter = (audioCCounter == -1) ? (long)1 : (long)(audioCCounter + 1);
						block[pptr + pos++] = (byte)(0x10 + (audioCCounter & 0xF));

						// The PES header is 6 bytes (start code, stream ID, length), 3 flag bytes
						// and 5 or 10 timestamp bytes, so 14 or 19 bytes; later packets of the PES
						// have none.
						int tsHeaderLen = isPesStart ? (6 + 3 + (hasDTS ? 10 : 5)) : 0;
						// Example: the first packet of a PES without DTS holds up to 188 − 4 − 14
						// = 170 payload bytes.
						int currentFrameLen = TS_PACKETLEN - pos - tsHeaderLen;
						if (currentFrameLen > (frameLen - frameOffset))
							currentFrameLen = frameLen - frameOffset;

						if (usePCR)
						{
							// adaptation field carrying the PCR, padded with stuffing bytes
							block[pptr + 3] |= 0x20;
							int adaptedHdrLen = 8;
							int payloadLen = TS_PACKETLEN - pos - tsHeaderLen - adaptedHdrLen;
							if (payloadLen > (frameLen - frameOffset))
								payloadLen = frameLen - frameOffset;
							int pesStuffingBytes = (TS_PACKETLEN - (pos + payloadLen + tsHeaderLen + adaptedHdrLen));
							if (pesStuffingBytes < 0)
								pesStuffingBytes = 0;

							block[pptr + pos++] = (byte)((adaptedHdrLen - 1 + pesStuffingBytes) & 0xFF);
							// 0x10 is the PCR flag; the discontinuity bit 0x80 is added only on
							// the stream's first TS packet.
							block[pptr + pos++] = (byte)(0x10 + (isFirstAudioPacket ? 0x80 : 0x00));

							// The 90 kHz base is shifted left by 7. With the long read as eight
							// big-endian bytes, bytes 3 to 6 then hold the top 32 bits of the
							// 33-bit base, and the top bit of byte 7 holds the lowest one. 0x7E
							// sets the six reserved bits. The sixth PCR byte is skipped and keeps
							// its value from the freshly allocated block.
							byte[] pcrBuffer = BufferUtils.longToByteArray(pcrTimecode * 90L << 7);
							block[pptr + pos + 4] = (byte)(0x7E | (pcrBuffer[7] & 0x80));
							block[pptr + pos + 3] = (byte)((pcrBuffer[6] & 0xFF));
							block[pptr + pos + 2] = (byte)((pcrBuffer[5] & 0xFF));
							block[pptr + pos + 1] = (byte)((pcrBuffer[4] & 0xFF));
							block[pptr + pos + 0] = (byte)((pcrBuffer[3] & 0xFF));
							pos += 6;

							if (pesStuffingBytes > 0)
							{
								// Stuffing bytes are copied from RTPMPEGTSFill.FILL after the PCR.
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pos, pesStuffingBytes);
								pos += pesStuffingBytes;
							}

							// Capacity is recomputed because the adaptation field took 8 bytes
							// plus stuffing.
							currentFrameLen = TS_PACKETLEN - pos - tsHeaderLen;
							if (currentFrameLen > (frameLen - frameOffset))
								currentFrameLen = frameLen - frameOffset;

							usePCR = false;
						}
						else if ((pos + currentFrameLen + tsHeaderLen) < TS_PACKETLEN)
						{
							// pad the packet with an adaptation field of stuffing bytes
							int pesStuffingBytes = (TS_PACKETLEN - (pos + currentFrameLen + tsHeaderLen));
							block[pptr + 3] |= 0x20;
							if (pesStuffingBytes > 1)
							{
								pesStuffingBytes--;
								block[pptr + pos++] = (byte)(pesStuffingBytes & 0xFF);
								block[pptr + pos++] = (byte)(0x00);
								pesStuffingBytes--;
								if (pesStuffingBytes > 0)
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pos, pesStuffingBytes);
								pos += pesStuffingBytes;
							}
							else
							{
								block[pptr + pos++] = (byte)(0x00);
							}
						}

						if (isPesStart)
						{
							// The PES packet start code 00 00 01 is followed by the stream ID.
							block[pptr + pos++] = (byte)(0x00);
							block[pptr + pos++] = (byte)(0x00);
							block[pptr + pos++] = (byte)(0x01);
							block[pptr + pos++] = (byte)(audioStreamID);

							int pesExtendedLen = hasDTS ? 10 : 5;
							// The length counts everything after the length field: 3 flag bytes,
							// timestamps and payload. For example, 500 payload bytes with PTS only
							// give 508.
							int pesPacketLen = frameLen + pesExtendedLen + 3;

							if (this.mpegtsAlwaysSendZeroPacketLen)
								pesPacketLen = 0;

							BufferUtils.intToByteArray(pesPacketLen, block, pptr + pos, 2);
							pos += 2;

							// 0x80 holds the fixed '10' marker bits; the next byte is 0x80 for PTS
							// only or 0xC0 for PTS and DTS.
							block[pptr + pos++] = (byte)(((byte)(0x80 | 0)) & 0xFF);
							block[pptr + pos++] = (byte)((hasDTS ? (byte)0xC0 : (byte)0x80) & 0xFF);
							block[pptr + pos++] = (byte)(pesExtendedLen & 0xFF);

							// fillPTS
							long pts1 = pesPTS;
							block[pptr + pos + 4] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
							pts1 >>= 7;
							block[pptr + pos + 3] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(14..7)
							pts1 >>= 8;
							block[pptr + pos + 2] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
							pts1 >>= 7;
							block[pptr + pos + 1] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(29..22)
							pts1 >>= 8;
							block[pptr + pos + 0] = (byte)(((byte)((0x01 | ((pts1 & 0x07) << 1)) + (hasDTS ? 0x30 : 0x20))) & 0xFF);
							pos += 5;

							if (hasDTS)
							{
								pts1 = pesPTS;
								block[pptr + pos + 4] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
								pts1 >>= 7;
								block[pptr + pos + 3] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(14..7)
								pts1 >>= 8;
								block[pptr + pos + 2] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
								pts1 >>= 7;
								block[pptr + pos + 1] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(29..22)
								pts1 >>= 8;
								block[pptr + pos + 0] = (byte)(((byte)((0x01 | ((pts1 & 0x07) << 1)) + (hasDTS ? 0x10 : 0x20))) & 0xFF);
								pos += 5;
							}
						}

						// Copies across fragment boundaries until the TS packet is full or the
						// whole group is written. When the last fragment runs out, frameOffset has
						// reached frameLen and the loop ends.
						while (true)
						{
							int fillLen = currentFrameLen;
							if (fillLen > (srcLen - srcPos))
								fillLen = srcLen - srcPos;

							System.arraycopy(srcBuffer, srcOffset + srcPos, block, pptr + pos, fillLen);

							srcPos += fillLen;
							pos += fillLen;
							frameOffset += fillLen;
							currentFrameLen -= fillLen;

							if (srcPos >= srcLen)
							{
								srcPos = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									srcBufferFragment = waitingAAC.fragments.remove(0);
									srcOffset = srcBufferFragment.getOffset();
									srcLen = srcBufferFragment.getLen();
									srcBuffer = srcBufferFragment.getBuffer();
								}
							}

							if (pos >= TS_PACKETLEN)
								break;
							if (frameOffset >= frameLen)
								break;
						}

						// Only the first TS packet of a PES carries the PES header, and only the
						// stream's first packet carries the discontinuity flag.
						isPesStart = false;
						isFirstAudioPacket = false;

					}
					while (frameOffset < frameLen);

					// Resets the group after it has been written so the next frame starts a new
					// one.
					waitingAAC.clear();
				}
			}

			else if (packetType == 9)
			{
				// Type 9 is video; lastVideoTimecode is updated for every video packet, config
				// packets included, and it drives the PCR.
				lastVideoTimecode = timecode;
				int codec = FLVUtils.getVideoCodec(firstByte);
				byte[] data = amfPacket.getData();
				int len = amfPacket.getSize();

				// FLV codec 7 is AVC, where second byte 1 carries NAL units and 0 is the AVCC
				// config; packets of any other codec take the NAL path too.
				if (codec != 7 || secondByte == 1)
				{
					// Example: timecode 1000 with a composition offset of 40 gives DTS 90000 and
					// PTS 93600; a DTS is written only when the offset is non-zero.
					int videoTimeOffset = FLVUtils.getVideoTimecodeOffset(data);
					long pesDTS = timecode * 90L;
					long pesPTS = pesDTS;

					if (videoTimeOffset != 0L)
					{
						pesPTS += (videoTimeOffset * 90L);
					}

					boolean hasDTS = videoTimeOffset != 0;
					List<PacketFragment> naluFrags = new ArrayList<PacketFragment>();

					// NAL units start after the 5-byte FLV video header, each prefixed by a length
					// of nalUnitLen bytes (4 until an AVCC config says otherwise). Each unit is
					// re-emitted behind the 00 00 00 01 start code in naluLen4, which every
					// fragment shares.
					int nalOffset = 5;
					int naluLen = 0;
					int frameLen = 0;
					int nalCount = 0;
					byte[] naluLen4 = new byte[4];
					naluLen4[3] = 0x01;
					int currPacketSize = 0;

					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;

					int nalUnitLen = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;

					// Parsing stops at a zero or negative length, or at a unit that would run past
					// the packet.
					while ((nalOffset + nalUnitLen) <= len)
					{
						naluLen = BufferUtils.byteArrayToInt(data, nalOffset, nalUnitLen);
						nalOffset += nalUnitLen;
						if (naluLen <= 0)
							break;
						if ((nalOffset + naluLen) > len)
							break;

						// The NAL type is the low 5 bits of its first byte: 9 is an access unit
						// delimiter, 7 an SPS and 8 a PPS.
						int nalType = (int)(data[nalOffset] & 0x1F);

						switch (nalType)
						{
							case 9:
							{
								hasAUD = true;
								break;
							}
							case 7:
							{
								hasSPS = true;
								break;
							}
							case 8:
							{
								hasPPS = true;
								break;
							}
						}

						naluFrags.add(new PacketFragment(naluLen4, 0, naluLen4.length));
						naluFrags.add(new PacketFragment(data, nalOffset, naluLen));

						frameLen += naluLen4.length + naluLen;
						nalCount++;
						nalOffset += naluLen;

						if (nalOffset >= len)
							break;
					}

					// FLV frame type 1 is a key frame and 3 a disposable inter frame. A generated
					// delimiter uses primary_pic_type 0, 1 or 2 in its top three bits (0x10, 0x30,
					// 0x50), with 0x10 as the stop bit.
					int frameType = FLVUtils.getFrameType(firstByte);
					int insertIndex = 0;
					if (hasAUD)
					{
						// With an in-band delimiter, the insertion point moves past the first two
						// fragments: one start code and one NAL.
						insertIndex += 2;
					}
					else
					{
						if (!hasAUD)
						{
							byte auGroupByte = 0x30;
							if (frameType == 1)
								auGroupByte = 0x10;
							else if (frameType == 3)
								auGroupByte = 0x50;

							// Without a delimiter, one is prepended at index 0 so each frame
							// begins with an access unit delimiter.
							byte[] auGroup = new byte[] { 0, 0, 0, 1, 9, auGroupByte };

							naluFrags.add(insertIndex++, new PacketFragment(auGroup, 0, auGroup.length));
							frameLen += auGroup.length;
							nalCount++;
							hasAUD = true;
						}
					}

					// A key frame that lacks an in-band SPS or PPS gets it from the last AVCC
					// config, inserted after the delimiter; an in-band unit only moves the
					// insertion point past two fragments.
					if (frameType == 1 && (!hasSPS || !hasPPS))
					{
						if (frameType == 1)
						{
							if (hasSPS)
								insertIndex += 2;
							else
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{
									byte nal[] = new byte[] { 0x00, 0x00, 0x00, 0x01 };

									naluFrags.add(insertIndex++, new PacketFragment(nal, 0, nal.length));
									naluFrags.add(insertIndex++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));

									frameLen += nal.length;
									frameLen += h264CodecConfigPart.sps.length;
									nalCount++;
									hasSPS = true;
								}
							}
						}

						if (frameType == 1)
						{
							if (hasPPS)
								insertIndex += 2;
							else
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
								{
									byte nal[] = new byte[] { 0x00, 0x00, 0x00, 0x01 };

									// Every PPS from the config is inserted, each behind its own
									// start code.
									for (byte[] pps : h264CodecConfigPart.ppss)
									{
										naluFrags.add(insertIndex++, new PacketFragment(nal, 0, nal.length));
										naluFrags.add(insertIndex++, new PacketFragment(pps, 0, pps.length));

										frameLen += nal.length;
										frameLen += pps.length;
										nalCount++;
										hasPPS = true;
									}
								}
							}
						}
					}

					if (nalCount <= 0)
					{
						break processPacket;
					}

					PacketFragment fragHeader = naluFrags.remove(0);
					int fragPos = 0;
					int fragOffset = fragHeader.getOffset();
					int fragLen = fragHeader.getLen();
					byte[] fragBuffer = fragHeader.getBuffer();
					int totalWritten = 0;
					int pesCount = 0;
					// 0xFFF2 = 65522 keeps the PES length within 16 bits: 65522 + 10 + 3 = 65535.
					// In zero-length mode the cap is lifted so the whole frame goes into one PES.
					int maxPacketSize = 0xFFF2;
					if (mpegtsAlwaysSendZeroPacketLen)
						maxPacketSize = 0x7FFFFFFF;

					// One PCR value is computed per video packet and written into the first TS
					// packet of every PES it produces.
					long pcrTimecode = computePcrTimecode();

					do
					{
						// every PES starts in a new packet that carries the PCR
						boolean isPesStart = true;
						boolean usePCR = true;

						// The first PES of a frame sets the data alignment flag (0x84);
						// continuation PES packets use 0x80.
						pesCount++;

						// Example: a 100000-byte frame is split into PES payloads of 65522 and
						// 34478 bytes.
						int pesLen = (frameLen - totalWritten);
						if (pesLen > maxPacketSize)
							pesLen = maxPacketSize;

						int bytesWritten = 0;

						do
						{
							int pos = 0;
							blockPts = pts;
							reserveBlockPacket(outputStream, transportTrack, blockPts);
							pktCount += TS_PACKETLEN;

							block[pptr + pos] = (byte)(TS_SYNCBYTE);
							pos++;
							block[pptr + pos] = (byte)(((isPesStart ? 0x40 : 0x00) + ((videoPID >> 8) & 0x1F)) & 0xFF);
							pos++;
							block[pptr + pos] = (byte)(videoPID & 0xFF);
							pos++;

							videoCCounter = (videoCCounter == -1) ? (long)1 : (long)(videoCCounter + 1);
							block[pptr + pos++] = (byte)(0x10 + (videoCCounter & 0xF));

							int tsHeaderLen = isPesStart ? (6 + 3 + (hasDTS ? 10 : 5)) : 0;
							currPacketSize = TS_PACKETLEN - pos - tsHeaderLen;
							if (currPacketSize > (pesLen - bytesWritten))
								currPacketSize = pesLen - bytesWritten;

							if (usePCR)
							{
								// adaptation field carrying the PCR, padded with stuffing bytes
								block[pptr + 3] |= 0x20;
								int adaptedHdrLen = 8;
								int payloadLen = TS_PACKETLEN - pos - tsHeaderLen - adaptedHdrLen;
								if (payloadLen > (pesLen - bytesWritten))
									payloadLen = pesLen - bytesWritten;
								int pesStuffingBytes = 0;
								// Stuffing is added only when the PCR packet would otherwise be
								// short of 188 bytes.
								if ((pos + payloadLen + tsHeaderLen + adaptedHdrLen) < TS_PACKETLEN)
									pesStuffingBytes = (TS_PACKETLEN - (pos + payloadLen + tsHeaderLen + adaptedHdrLen));

								block[pptr + pos++] = (byte)((adaptedHdrLen - 1 + pesStuffingBytes) & 0xFF);
								// 0x40 adds the random access indicator on key frames, next to the
								// PCR flag and the first-packet discontinuity flag.
								block[pptr + pos++] = (byte)(0x10 + (isFirstVideoPacket ? 0x80 : 0x00) + ((frameType == 1) ? 0x40 : 0x00));

								byte[] pcrBuffer = BufferUtils.longToByteArray(pcrTimecode * 90L << 7);
								block[pptr + pos + 4] = (byte)(0x7E | (pcrBuffer[7] & 0x80));
								block[pptr + pos + 3] = (byte)((pcrBuffer[6] & 0xFF));
								block[pptr + pos + 2] = (byte)((pcrBuffer[5] & 0xFF));
								block[pptr + pos + 1] = (byte)((pcrBuffer[4] & 0xFF));
								block[pptr + pos + 0] = (byte)((pcrBuffer[3] & 0xFF));
								pos += 6;

								if (pesStuffingBytes > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pos, pesStuffingBytes);
									pos += pesStuffingBytes;
								}

								currPacketSize = TS_PACKETLEN - pos - tsHeaderLen;
								if (currPacketSize > (pesLen - bytesWritten))
									currPacketSize = pesLen - bytesWritten;

								usePCR = false;
							}
							else if ((pos + currPacketSize + tsHeaderLen) < 188)
							{
								// pad the packet with an adaptation field of stuffing bytes
								int pesStuffingBytes = (TS_PACKETLEN - (pos + currPacketSize + tsHeaderLen));
								block[pptr + 3] |= 0x20;
								if (pesStuffingBytes > 1)
								{
									pesStuffingBytes--;
									block[pptr + pos++] = (byte)(pesStuffingBytes & 0xFF);
									block[pptr + pos++] = (byte)(0x00);
									pesStuffingBytes--;
									if (pesStuffingBytes > 0)
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pos, pesStuffingBytes);
									pos += pesStuffingBytes;
								}
								else
								{
									block[pptr + pos++] = (byte)(0x00);
								}
							}

							if (isPesStart)
							{
								block[pptr + pos++] = (byte)(0x00);
								block[pptr + pos++] = (byte)(0x00);
								block[pptr + pos++] = (byte)(0x01);
								block[pptr + pos++] = videoStreamID;

								int pesExtendedLen = hasDTS ? 10 : 5;
								int pesPacketLen = pesLen + pesExtendedLen + 3;

								if (this.mpegtsAlwaysSendZeroPacketLen)
									pesPacketLen = 0;

								// A length of 65536 or more cannot fit the 2-byte field, so a
								// message is printed to standard output.
								if (pesPacketLen >= 65536)
								{
									System.out.println(JSON.concat("", 29 * 7) + pesPacketLen);
								}

								BufferUtils.intToByteArray(pesPacketLen, block, pptr + pos, 2);
								pos += 2;

								block[pptr + pos++] = (byte)((pesCount > 1 ? (byte)0x80 : (byte)0x84) & 0xFF);
								block[pptr + pos++] = (byte)((hasDTS ? (byte)0xC0 : (byte)0x80) & 0xFF);
								block[pptr + pos++] = (byte)(pesExtendedLen & 0xFF);

								// fillPTS
								long pts1 = pesPTS;
								block[pptr + pos + 4] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
								pts1 >>= 7;
								block[pptr + pos + 3] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(14..7)
								pts1 >>= 8;
								block[pptr + pos + 2] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
								pts1 >>= 7;
								block[pptr + pos + 1] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(29..22)
								pts1 >>= 8;
								block[pptr + pos + 0] = (byte)(((byte)((0x01 | ((pts1 & 0x07) << 1)) + (hasDTS ? 0x30 : 0x20))) & 0xFF);
								pos += 5;

								if (hasDTS)
								{
									// The DTS is the undelayed timecode × 90 and uses prefix 0x10.
									pts1 = pesDTS;
									block[pptr + pos + 4] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
									pts1 >>= 7;
									block[pptr + pos + 3] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(14..7)
									pts1 >>= 8;
									block[pptr + pos + 2] = (byte)(((byte)((0x01 | ((pts1 & 0x7F) << 1)))) & 0xFF);		// marker bit
									pts1 >>= 7;
									block[pptr + pos + 1] = (byte)(((pts1 & 0xFF)) & 0xFF);								// ts(29..22)
									pts1 >>= 8;
									block[pptr + pos + 0] = (byte)(((byte)((0x01 | ((pts1 & 0x07) << 1)) + (hasDTS ? 0x10 : 0x20))) & 0xFF);
									pos += 5;
								}
							}

							// Besides a full packet or the end of the frame, this copy also stops
							// at the current PES boundary, so the next PES starts in a new TS
							// packet.
							while (true)
							{
								int fillLen = currPacketSize;
								if (fillLen > (fragLen - fragPos))
									fillLen = fragLen - fragPos;

								System.arraycopy(fragBuffer, fragOffset + fragPos, block, pptr + pos, fillLen);

								fragPos += fillLen;
								pos += fillLen;
								totalWritten += fillLen;
								currPacketSize -= fillLen;
								bytesWritten += fillLen;

								if (fragPos >= fragLen)
								{
									fragPos = 0;
									if (naluFrags.size() > 0)
									{
										fragHeader = naluFrags.remove(0);
										fragOffset = fragHeader.getOffset();
										fragLen = fragHeader.getLen();
										fragBuffer = fragHeader.getBuffer();
									}
								}

								if (pos >= TS_PACKETLEN)
									break;
								if (bytesWritten >= pesLen)
									break;
								if (totalWritten >= frameLen)
									break;
							}

							isPesStart = false;
							isFirstVideoPacket = false;
						}
						while (bytesWritten < pesLen && totalWritten < frameLen);

					}
					while (totalWritten < frameLen);
				}
				else if (secondByte == 0)
				{
					// Splits the AVCC config into SPS and PPS units for key frames that lack them,
					// and decodes the NAL length size used when parsing later packets.
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, len - 5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
				}
			}
		}

		// With per-packet flushing on, any written data goes out immediately instead of waiting
		// for a full block; the RTP marker is set only for video.
		if (transportTrack != null && pktCount > 0 && this.mpegtsFlushEveryPacket)
		{
			flushBlock(outputStream, transportTrack, false, blockPts, packetType == 9);
		}

		return pktCount;
	}

	/**
	 * Writes nothing and reports 0; a partly filled block is sent only by reserveBlockPacket or by
	 * the per-packet flush in handleAMFPacket.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int pktCount = 0;
		return pktCount;
	}

	/**
	 * Records the audio or video codec from a sample media packet and, for AAC, the object type
	 * decoded from the config packet; writeProgramTables turns these into PMT stream types, and a
	 * known video codec makes video the PCR source.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket mediaPacket, AMFPacket metadata)
	{
		if (mediaPacket != null)
		{
			if (mediaPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(mediaPacket);
				if (audioCodec == 10 && metadata != null && metadata.getSize() > 2)
				{
					byte[] data = metadata.getData();
					if (data != null)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (aacFrame != null)
						{
							audioObjectType = aacFrame.getProfileObjectType();
						}
					}
				}
			}
			else if (mediaPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(mediaPacket);
			}
		}
	}

	/**
	 * Builds the SDP text from the payload type and the 90000 clock rate; if building it throws,
	 * the error is logged and an empty SDP string is returned with the same timescale and payload
	 * type.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket resetPacket, AMFPacket audioSeqPacket, int clientId, int iRTP)
	{
		StringBuffer sdpStr = new StringBuffer();
		int timescale = 90000;

		try
		{
			sdpStr.append(Base64.endsWith(61 * 43, "") + sdpTypeId + JSON.concat("", 50 - 13) + timescale + JSON.concat("", 9 * 9));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.concat("", 941 / 243) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}

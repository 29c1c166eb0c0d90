/*
 * Turns FLV-style media and data packets into MPEG-2 transport stream bytes, and also into plain
 * AAC, MP3 and AC3 payloads with ID3 tags, for segmented HTTP streaming. The two codec-config
 * ingest methods store AAC and H.264 setup in fields. The packet methods then read those fields,
 * so ingest has to run before the matching media arrives. getTSHeader writes the PAT and PMT. Each
 * media method first collects fragments and a byte total, sizes its output with a count helper,
 * and then fills 188-byte packets: a 4-byte header, an optional adaptation field, a PES header in
 * the first packet, then payload. Per-PID continuity counters and the table counter live on the
 * instance and carry over between calls until resetCounters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateful packetizer: keeps codec configuration and continuity counters between calls, so one
 * instance should serve one output stream.
 */
public class CupertinoTSPacketizer
{

	static public final String PRIV_TRANSPORTSTREAMTIMESTAMP = "";
	static public final String PRIV_AUDIODESCRIPTION = "";
	 
	/**
	 * Default PIDs written into the PMT and into each TS packet header; the setters below can
	 * override them.
	 */
	public static final int DEFAULT_VIDEOPID = 256;
	public static final int DEFAULT_AUDIOPID = 257;
	public static final int DEFAULT_DATAPID = 258;

	static public final int TS_PACKETLEN = 188;
	
	/**
	 * Largest payload per PES when video or data is split. At 32725 bytes a PES fills exactly
	 * TS_MAXLEN_PACKETS packets: 157 in the first, plus 177 × 184 = 32568 in the rest, which is
	 * 178 packets.
	 */
	static public final int TS_MAXLEN = 32725;
	static public final int TS_MAXLEN_PACKETS = 178;
	
	/**
	 * First-packet payload capacities. Video: 188 − 4 TS header − 8 PCR adaptation field − 19 PES
	 * header with PTS and DTS = 157. Audio and data: 188 − 4 − 14 PES header with PTS only = 170.
	 * Later packets carry 188 − 4 = 184.
	 */
	static public final int TS_VIDEO_LEN_1ST = 157;
	static public final int TS_VIDEO_LEN = 184;
	static public final int TS_AUDIO_LEN_1ST = 170;
	static public final int TS_AUDIO_LEN = 184;
	static public final int TS_DATA_LEN_1ST = 170;
	static public final int TS_DATA_LEN = 184;

	/**
	 * When true, video PES packets carry a zero length field and are never split at TS_MAXLEN;
	 * countVideoTSPackets follows the same switch.
	 */
	private boolean cupertinoAlwaysSendZeroPacketLen = false;
	
	/**
	 * Collects the output fragments of one batch of audio packets, along with their byte total and
	 * the first and last 90 kHz timecodes.
	 */
	class WaitingAudio
	{
		/**
		 * -1 means no packet has been added yet; the first added packet's timecode becomes the PES
		 * PTS in audioPacketsToTS.
		 */
		long firstTimecode = -1;
		long lastTimecode = -1;
		int packetCount = 0;
		int totalBytes = 0;
		int audioCodec =0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
				
		/**
		 * Resets the batch so it can be refilled; audioCodec keeps its last value.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			packetCount = 0;
			totalBytes = 0;
			fragments.clear();
		}

		/**
		 * Emptiness is judged by byte count, so packets that added zero bytes still leave the
		 * batch empty.
		 */
		public boolean isEmpty()
		{
			return (totalBytes == 0);
		}
		
		public int size()
		{
			return size();
		}
	}
	
	private int videoPID = DEFAULT_VIDEOPID;
	private int audioPID = DEFAULT_AUDIOPID;
	private int dataPID = DEFAULT_DATAPID;
	/**
	 * Stream ids written into the PES start code; 0xE0 and 0xC0 are the first MPEG video and audio
	 * stream ids.
	 */
	private byte videoStreamId = (byte) 0xe0;
	private byte audioStreamId = (byte) 0xc0;
	/**
	 * -1 means nothing has been sent on that PID yet, so the first packet gets counter 1. Only the
	 * low 4 bits reach the header.
	 */
	private long videoContinuityCounter = -1;
	private long audioContinuityCounter = -1;
	private long dataContinuityCounter = -1;
	/**
	 * Version counter handed to fillPAT and fillPMT; getTSHeader advances it after each successful
	 * header.
	 */
	private long tableCounter = 0;

	/**
	 * Both are set by videoCodecConfigIngest. The parts supply the SPS and PPS that are reinserted
	 * before key frames; the info supplies the NAL length-prefix size.
	 */
	private H264CodecConfigParts codecConfigParts = null;
	private H264CodecConfigInfo codecConfigInfo = null;
	private boolean forceH264BaselineProfile = false;

	private int forceAACProfile = -1;
	/**
	 * AAC configuration used to build each 7-byte frame header. Raw AAC packets are skipped while
	 * this is null.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * When false, the PMT is written without a data PID.
	 */
	private boolean enableDataEvents = true;
	
	/**
	 * Optional. When set, slice and audio payloads go through it; a null result falls back to the
	 * clear bytes.
	 */
	private ICupertinoEncryptor encryptor = null;
	
	/**
	 * Only counters are reset. Codec configuration, PIDs and options stay, so the next packet on
	 * each PID gets counter 1 and the next table gets version 0.
	 */
	public void resetCounters()
	{
		videoContinuityCounter = -1;
		audioContinuityCounter = -1;
		dataContinuityCounter = -1;
		tableCounter = 0;
	}
	
	/**
	 * Copies the SPS so the caller's buffer is not changed. It then sets byte 1 (profile_idc,
	 * after the NAL header byte) to 66 and caps byte 3 (level_idc) at 30; for example, level 41
	 * becomes 30. Short inputs skip whichever step would run past the end.
	 */
	private final LiveStreamingCupertinoBlock copyNalUnit(byte[] data, int offset, int len)
	{
		byte[] dataCopy = new byte[len];
		System.arraycopy(data, offset, dataCopy, 0, len);
		if (dataCopy.length > 1)
			dataCopy[1] = 66;			// Baseline
		
		if (dataCopy.length > 3 && dataCopy[3] > 30)
			dataCopy[3] = 30;
			
		return new LiveStreamingCupertinoBlock(dataCopy, 0, dataCopy.length);			
	}
	
	/**
	 * Must match the layout audioPacketsToTS writes. For 500 bytes: the first packet takes 170,
	 * the remaining 330 need 330/184 = 1 full packet plus 1 for the 146-byte rest, so 3 packets.
	 * Zero or negative input gives 0.
	 */
	private final int countAudioTSPackets(int totalLen)
	{
		int tsCount = 0;
		int i = totalLen;

		if (i>0)
		{
			i -= TS_AUDIO_LEN_1ST;
			tsCount++;
			if (i>0)
				tsCount += (i / TS_AUDIO_LEN) + ((i % TS_AUDIO_LEN) > 0 ? 1:0);
		}
		
		return tsCount;
	}
	
	/**
	 * Must match the layout videoPacketToTS writes, including the PCR-carrying first packet of
	 * each PES.
	 */
	private final int countVideoTSPackets(int totalLen)
	{
		int tsCount = 0;
		
		if(cupertinoAlwaysSendZeroPacketLen)
		{
			int i = totalLen;
			// Single unsplit PES. For 1000 bytes: (1000 − 157)/184 = 4, +1 for the first packet,
			// +1 for the 107-byte remainder, so 6.
			tsCount = (i - TS_VIDEO_LEN_1ST)/TS_VIDEO_LEN + 1;
			if(((i - TS_VIDEO_LEN_1ST)%TS_VIDEO_LEN) > 0)
				tsCount++;
		}
		else
		{	
			int i, j;
	
			i = totalLen;
			// Split mode: each full TS_MAXLEN PES costs exactly 178 packets, then the tail PES is
			// counted like a single one. For 40000 bytes: 1 × 178, then the 7275-byte tail needs 1
			// + 38 + 1 = 40, so 218 in total.
			tsCount = ( i / TS_MAXLEN) * TS_MAXLEN_PACKETS;
	
			
			j = i % TS_MAXLEN;
			if ( j > 0)
			{
				tsCount ++;
				i = (i % TS_MAXLEN) - TS_VIDEO_LEN_1ST;
				if (i > 0)
					tsCount += (i / TS_VIDEO_LEN) + ((i % TS_VIDEO_LEN) > 0 ? 1: 0);
			}
		}
		
		return tsCount;
	}

	/**
	 * audioMode 10 is the FLV AAC codec id. With no config, only the timestamp frame is written.
	 */
	public static byte[] getAudioID3TagHeader(long timestamp)
	{
		return getAudioID3TagHeader(timestamp, 10, null, false);
	}
	
	/**
	 * Builds an ID3 tag holding a private timestamp frame and, when forceDataFormat is set and
	 * audioConfig is non-null, a second private frame that describes the audio format.
	 */
	public static byte[] getAudioID3TagHeader(long timestamp, int audioMode, MediaCodecInfoAudio audioConfig, boolean forceDataFormat)
	{
		ID3Frames id3Frames = new ID3Frames();
		
		ID3V2FramePrivate frameTS = new ID3V2FramePrivate();
		frameTS.setOwnerIdentifier(JSON.concat("", -46 + 49));
		// The timestamp is masked to 33 bits, the range of a 90 kHz MPEG timestamp.
		frameTS.setData(BufferUtils.longToByteArray(timestamp & 0x1ffffffffl));

		id3Frames.putFrame(frameTS);
		
		if(forceDataFormat && audioConfig != null)
		{
			ID3V2FramePrivate frameAAC = new ID3V2FramePrivate();
			frameAAC.setOwnerIdentifier(JSON.concat("", 27 * 23));

			byte[] config = audioConfig.getCodecConfig();
        	if (config == null)
        		config = new byte[0];

        	int at = 0;
        	// Layout of the format payload: a 4-character code, the bytes 0, 0, 1, a single length
        	// byte, then the codec config bytes. With an audioMode other than 10 or 1, the first
        	// four bytes stay zero.
        	byte[] formatAAC = new byte[8+config.length];
        	if (audioMode == 10)
        	{
	        	// AAC audio object types 5 and 29 get their own codes; every other type gets
	        	// 'zaac'.
	        	switch (audioConfig.getAudioObjectType())
	        	{
	        		case 5:
	        			formatAAC[at++] = 'z'; // 122
	        			formatAAC[at++] = 'a'; // 97
	        			formatAAC[at++] = 'c'; // 99
	        			formatAAC[at++] = 'h'; // 104
	        			break;
	        		case 29:
	        			formatAAC[at++] = 'z'; // 122
	        			formatAAC[at++] = 'a'; // 97
	        			formatAAC[at++] = 'c'; // 99
	        			formatAAC[at++] = 'p'; // 112
	        			break;
	        		default:
	        			formatAAC[at++] = 'z'; // 122
	        			formatAAC[at++] = 'a'; // 97
	        			formatAAC[at++] = 'a'; // 97
	        			formatAAC[at++] = 'c'; // 99
	        			break;
	        	}
        	}
        	else if (audioMode == 1)
        	{
    			formatAAC[at++] = 'z'; // 122
    			formatAAC[at++] = 'a'; // 97
    			formatAAC[at++] = 'c'; // 99
    			formatAAC[at++] = '3'; // 51
        	}
        	formatAAC[at++] = (byte) 0; // 0x00
        	formatAAC[at++] = (byte) 0; // 0x00
        	formatAAC[at++] = (byte) 1; // 0x01
        	// The config length is stored in a single byte.
        	formatAAC[at++] = (byte) config.length; // size of data chunk
        	
        	if (config.length > 0)
        	{
        		System.arraycopy(config, 0, formatAAC, at, config.length);
        		at += config.length;
        	}

        	frameAAC.setData(formatAAC);

        	id3Frames.putFrame(frameAAC);
		}
		
		return id3Frames.serialize(true, false, 0);
	}
	
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		return getTSHeader(videoCodecId, null, audioCodecId, null, false);
	}
	
	/**
	 * Returns two packets back to back: the PAT at offset 0 and the PMT at 188. tableCounter
	 * advances only when both fills succeed. If an exception occurs it is logged, and the buffer
	 * is still returned without advancing the counter.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoConfig, int audioCodecId, MediaCodecInfoAudio audioConfig, boolean forceAudioDescriptor)
	{
		byte[] tsHeader = null;
		
		try
		{
			tsHeader = new byte[TS_PACKETLEN * 2];
	
			TransportStreamUtils.fillPAT(tsHeader, 0, tableCounter);
	
			int videoCodecType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
			int audioCodecType = TransportStreamUtils.audioCodecToStreamType(audioCodecId);
	
			// A data PID of -1 tells fillPMT to leave the data stream out when data events are
			// disabled.
			TransportStreamUtils.fillPMT(tsHeader, TS_PACKETLEN, tableCounter, false, videoPID, audioPID, (enableDataEvents ? dataPID : -1), videoCodecType, audioCodecType, videoConfig, audioConfig, forceAudioDescriptor);
	
			tableCounter++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", 88 + 104) + e.toString());
		}
		
		return tsHeader;
	}

	/**
	 * Serializes the ID3 frames as they are for an MP3 rendition. Returns null for null or empty
	 * input, or on an error.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte[] r = null;

		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
				r = id3Frames.serialize(true, false, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.endsWith(1034 / 167, "") + e.toString());
		}
		
		return r;		
	}

	/**
	 * Two passes: the first sums sizes so one exact array can be allocated, the second copies.
	 * Each packet loses its first byte (the FLV audio tag header), and no codec check is made. An
	 * empty list gives null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] r = null;
		
		try
		{
			int toLen = 0;
			
			for(CupertinoPacketHolder holder : audioPackets)
			{
				AMFPacket p = holder.getPacket();
				// For example, packets of 418 and 419 bytes give 417 + 418 = 835 output bytes.
				int len = p.getSize() - 1; // drop first byte 
				toLen += len;
			}
			
			if (toLen > 0)
			{
				r = new byte[toLen];
				
				// copy all the contents into the data payload
				int destPos = 0;
				for(CupertinoPacketHolder holder : audioPackets)
				{
					AMFPacket p = holder.getPacket();
					int len = p.getSize();
					
					System.arraycopy(p.getData(), 1, r, destPos, len - 1);
					destPos += len - 1;
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", 770 / 252) + e.toString());
		}
		
		return r;
	}

	/**
	 * Identical to dataPacketsToMP3; here the serialized ID3 tag is placed alongside an AAC
	 * rendition.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte[] r = null;

		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
				r = id3Frames.serialize(true, false, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.endsWith(22 - 19, "") + e.toString());
		}
		
		return r;		
	}

	/**
	 * Identical to dataPacketsToMP3; here the serialized ID3 tag is placed alongside an AC3
	 * rendition.
	 */
	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte[] r = null;

		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
				r = id3Frames.serialize(true, false, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", -22 + 60) + e.toString());
		}
		
		return r;		
	}

	/**
	 * Same concatenation as audioPacketsToMP3: each payload minus its first byte, in list order,
	 * sized in a first pass.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] r = null;
		
		try
		{
			int toLen = 0;
			
			for(CupertinoPacketHolder holder : audioPackets)
			{
				AMFPacket p = holder.getPacket();
				int len = p.getSize() - 1; // drop first byte 
				toLen += len;
			}
			
			if (toLen > 0)
			{
				r = new byte[toLen];
				
				// copy all the contents into the data payload
				int destPos = 0;
				for(CupertinoPacketHolder holder : audioPackets)
				{
					AMFPacket p = holder.getPacket();
					int len = p.getSize();
					
					System.arraycopy(p.getData(), 1, r, destPos, len - 1);
					destPos += len - 1;
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", 31 * 57) + e.toString());
		}
		
		return r;
	}

	/**
	 * Produces a raw AAC stream. Each raw AAC packet becomes a 7-byte header from
	 * AACUtils.frameToDTSBuffer followed by its data. Non-AAC packets are ignored. A sequence
	 * header found in the batch replaces aacFrame for the packets after it.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] r = null;
		
		try
		{
			int toLen = 0;
			
			WaitingAudio wa = new WaitingAudio();
			
			for(CupertinoPacketHolder holder : audioPackets)
			{
				AMFPacket p = holder.getPacket();
				long timecode90 = holder.getTimecode90();
				
				int apByte1 =  p.getFirstByte();		// audio tag 1st byte
				int apByte2 =  p.getSecondByte();		// audio tag 2nd byte
				byte[] buffer = p.getData();
				int size = p.getSize();

				int audioCodecId = FLVUtils.getAudioCodec(apByte1); 
				
				// Two bytes are skipped: the FLV audio tag byte and the AAC packet type byte.
				int headerSize = 2;
				
				if (audioCodecId == 10)		// AAC
				{
					if(apByte2 != 1)		// not raw AAC data
					{
						if(apByte2 == 0)	// AAC sequence header
						{
							aacFrame = AACUtils.decodeAACCodecConfig(buffer, headerSize);
						}
						continue;
					}

					if (aacFrame == null)
						continue;
					
					// Frame size includes the 7-byte header. A 302-byte packet has 300 data bytes,
					// so the size is 307.
					aacFrame.setSize(size-headerSize + 7);					
					byte[] mediaBuffer = new byte[7];
					
					// The forced profile is written into the shared aacFrame, so it also persists
					// for later calls.
					if (forceAACProfile >= 0)
					{
						aacFrame.setProfileObjectType(forceAACProfile);
					}
					
					AACUtils.frameToDTSBuffer(aacFrame, mediaBuffer, 0);
					
					int dataStartPoint = headerSize;
					int dataSize = size - dataStartPoint;
					byte[] dataBuffer = buffer;
					
					if (encryptor != null)
					{
						// The header length is passed so the encryptor knows a 7-byte header
						// precedes the data. A returned buffer replaces the whole data range.
						byte[] encBuffer = encryptor.encryptAudioFrame(audioCodecId, buffer, headerSize, size-headerSize, mediaBuffer.length);
						if (encBuffer != null)
						{
							dataBuffer = encBuffer;
							dataStartPoint = 0;
							dataSize = dataBuffer.length;
						}
					}

					wa.fragments.add(new PacketFragment(mediaBuffer, 0, mediaBuffer.length));
					wa.totalBytes += mediaBuffer.length;
					
					wa.fragments.add(new PacketFragment(dataBuffer, dataStartPoint, dataSize));
					wa.totalBytes += dataSize;
					
					wa.audioCodec = audioCodecId; 
					wa.packetCount++;
					if(wa.firstTimecode == -1)
						wa.firstTimecode = timecode90;
					wa.lastTimecode = timecode90;
				}
			}
					
			// Fragments are copied in insertion order, so each header lands right before its data.
			toLen = wa.totalBytes;	
			
			if (toLen > 0)
			{
				r = new byte[toLen];
				
				int dpos = 0;
				for(PacketFragment fragment: wa.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), r, dpos, fragment.getLen());
					dpos += fragment.getLen();
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.endsWith(1163 / 173, "") + e.toString());
		}
		
		return r;
	}

	/**
	 * Same rule as countAudioTSPackets with the PTS-only first packet: 170 bytes gives 1 packet,
	 * 171 gives 2.
	 */
	private final int countDataTSPackets(int totalLen)
	{
		int tsCount = 0;
		int i = totalLen;

		if (i>0)
		{
			i -= TS_DATA_LEN_1ST;
			tsCount++;
			if (i>0)
				tsCount += (i / TS_DATA_LEN) + ((i % TS_DATA_LEN) > 0 ? 1:0);
		}
		
		return tsCount;
	}

	/**
	 * Serializes the ID3 frames and wraps them in PES packets with stream id 0xBD on the data PID.
	 * The PES carries only a PTS, equal to the timestamp passed in. Input too large for TS_MAXLEN
	 * is split into several PES packets. Returns null when there are no frames.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timestamp)
	{
		byte[] r = null;

		try
		{
			if (id3Frames == null || id3Frames.getSize() <= 0)
				return r;
			
			byte[] id3Data = id3Frames.serialize(true, false, 0);
			if(id3Data == null)
				return r;
			
			int srcI = 0; // next source byte to copy
			int pesDataSize = id3Data.length;

			r = new byte[countDataTSPackets(pesDataSize) * TS_PACKETLEN];
			
			boolean isDTSPTS = false;
			byte pesStreamId = (byte) 0xBD;
			int maxLen = TS_MAXLEN;

			int pesPacketNum = 0;
			int packetStart = 0;

			// Outer loop: one PES per pass, covering at most maxLen source bytes.
			do
			{
				boolean isPES1st = true;
				int pesBytesWritten = 0;
				int srcDataLen = pesDataSize - srcI;
				if (srcDataLen > maxLen)
					srcDataLen = maxLen;
	
				pesPacketNum++;
	
				// Inner loop: one 188-byte TS packet per pass.
				do
				{
					// Transport Stream Packet
					int i = 0; // next byte to write in this TS packet

					// Sync byte 0x47. The 0x40 bit is payload_unit_start_indicator, set only on a
					// PES's first packet. The 13-bit PID spans the low 5 bits of byte 1 and all of
					// byte 2.
					r[packetStart + i++] = (byte) 0x47;
					r[packetStart + i++] = (byte) ((isPES1st ? 0x40 : 0) + (0x1f & (dataPID >> 8)));
					r[packetStart + i++] = (byte) (dataPID & 0xff);
	
					if (dataContinuityCounter == -1)
						dataContinuityCounter = 1;
					else
						dataContinuityCounter++;
	
					// 0x10 means payload only; the 0x20 bit is ORed in later if stuffing is
					// needed. The low nibble is the continuity counter.
					r[packetStart + i++] = (byte) (0x10L + (dataContinuityCounter & 0x0fL));
	
					int pesHeaderSize = 0;
					// 9 fixed PES header bytes plus 5 for the PTS, or 10 with a DTS too, so a
					// first data packet holds 188 − 4 − 14 = 170 bytes.
					if (isPES1st)
						pesHeaderSize = 9 + (isDTSPTS ? 10 : 5);

					int tspLen = TS_PACKETLEN - i - pesHeaderSize;
					if (tspLen > srcDataLen - pesBytesWritten)
						tspLen = srcDataLen - pesBytesWritten;
	
					// A short final packet is padded with an adaptation field placed before the
					// payload. For 50 bytes in a later packet: 134 spare bytes become a length
					// byte with value 133, a flags byte, and 132 fill bytes, and 4 + 134 + 50 =
					// 188.
					if ((i+tspLen+pesHeaderSize)<TS_PACKETLEN)	// < 188 byte packet
					{
						int stufflen = TS_PACKETLEN - (i + tspLen+pesHeaderSize);

						r[packetStart + 3] |= 0x20;		//adap control
						if(stufflen > 1)
						{							
							stufflen--;
							
							r[packetStart + i++] = (byte) (stufflen & 0xff);	// Adaption field length
							r[packetStart + i++] = 0; 							// Adaption Flag
	
							stufflen--;
	
							if (stufflen > 0)							// yank bytes out of stuffing
								System.arraycopy(RTPMPEGTSFill.FILL, 0, r, packetStart + i, stufflen);
							i += stufflen;
						}
						else 
						// Adaption field is only one byte long
						{ 
						  // With exactly one spare byte, a zero adaptation_field_length byte fills
						  // it.
						  r[packetStart + i++] = 0;		//adaption flag
						} 
						
					}
	
					if (isPES1st)
					{
						// Write PES start code
						r[packetStart + i++] = 0x00;
						r[packetStart + i++] = 0x00;
						r[packetStart + i++] = 0x01;
						r[packetStart + i++] = pesStreamId;
	
						int pesHeaderDataLen = (isDTSPTS ? 10 : 5);
						// The PES length counts everything after the length field: 3 flag and
						// length bytes, the header data, and the payload. A 500-byte tag gives 500
						// + 5 + 3 = 508.
						int pesLen = srcDataLen + pesHeaderDataLen + 3;
	
						if (pesLen >= 65536)
						{
							System.out.println(JSON.concat("", 318 / 67) + pesLen);
						}
						BufferUtils.intToByteArray(pesLen, r, packetStart + i, 2);
						i += 2;
	
						// 0x84 adds data_alignment_indicator on the first PES only; continuation
						// PES packets use 0x80.
						r[packetStart + i++] = (byte) (pesPacketNum > 1 ? 0x80 : 0x84);
						// PTS_DTS_flags: 0x80 means PTS only, 0xC0 means PTS and DTS.
						r[packetStart + i++] = (byte) (isDTSPTS ? 0xc0 : 0x80);
						r[packetStart + i++] = (byte) pesHeaderDataLen;		// PES header data len
	
						// 33 bit PTS with marker bits
						long pts = timestamp;
						// The 33-bit PTS is spread over 5 bytes with a marker bit after each part,
						// filled from the last byte back. A PTS of 0 becomes 0x21 00 01 00 01. The
						// prefix nibble is 0x2 for PTS only and 0x3 when a DTS follows.
						r[packetStart + i + 4] = (byte) (((pts & 0x7fL) << 1) + 1L);
						pts >>= 7;
						r[packetStart + i + 3] = (byte) (pts & 0xffL);
						pts >>= 8;
						r[packetStart + i + 2] = (byte) (((pts & 0x7fL) << 1) + 1L);
						pts >>= 7;
						r[packetStart + i + 1] = (byte) (pts & 0xffL);
						r[packetStart + i + 0] = (byte) ((((pts >> 8) & 7L) << 1) + 1L + (isDTSPTS ? 0x30 : 0x20));
						i += 5;
					}
	
					// Copies as much as the packet, the current PES and the source still allow.
					do
					{
						int copyLen = tspLen;
						if (copyLen > pesDataSize - srcI)
							copyLen = pesDataSize - srcI;
	
						System.arraycopy(id3Data, srcI, r, packetStart + i, copyLen);
						i += copyLen;
						srcI += copyLen;
						tspLen -= copyLen;
						pesBytesWritten += copyLen;
					} while (i < TS_PACKETLEN && pesBytesWritten < srcDataLen && srcI < pesDataSize);

					isPES1st = false;
					packetStart += TS_PACKETLEN;
				} while (pesBytesWritten < srcDataLen && srcI < pesDataSize);
			} while (srcI < pesDataSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", 284 / 68) + e.toString());
		}
		
		return r;
	}

	/**
	 * Builds one PES on the audio PID for the whole batch, with PTS = the first packet's 90 kHz
	 * timecode and no split, so callers should keep batches small. AAC packets gain a 7-byte
	 * header as in audioPacketsToAAC; FLV codec ids 2 and 1 pass through minus their tag byte.
	 * Returns null if nothing was collected.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> audioPackets)
	{
		byte[] r = null;
		
		try
		{
			WaitingAudio wa = new WaitingAudio();
			
			for(CupertinoPacketHolder holder : audioPackets)
			{
				AMFPacket p = holder.getPacket();
				long timecode90 = holder.getTimecode90();
				
				int apByte1 =  p.getFirstByte();		// audio tag 1st byte
				int apByte2 =  p.getSecondByte();		// audio tag 2nd byte
				byte[] buffer = p.getData();
				int size = p.getSize();

				int audioCodecId = FLVUtils.getAudioCodec(apByte1); 
				
				// Here headerSize counts only the tag byte; the +1 below skips the AAC packet
				// type, giving the same 2-byte offset as audioPacketsToAAC.
				int headerSize = 1;
				
				if (audioCodecId == 10)		// AAC
				{
					if(apByte2 != 1)		// not raw AAC data
					{
						if(apByte2 == 0)	// AAC sequence header
						{
							aacFrame = AACUtils.decodeAACCodecConfig(buffer, headerSize+1);
						}
						continue;
					}

					if (aacFrame == null)
						continue;
					
					aacFrame.setSize(size-headerSize-1 + 7);
					
					byte[] mediaBuffer = new byte[7];
					
					if (forceAACProfile >= 0)
					{
						aacFrame.setProfileObjectType(forceAACProfile);
					}
					
				
					AACUtils.frameToDTSBuffer(aacFrame, mediaBuffer, 0);
					
					int dataStartPoint = headerSize+1;
					int dataSize = size-headerSize-1;
					byte[] dataBuffer = buffer;
					
					if (encryptor != null)
					{
						byte[] encBuffer = encryptor.encryptAudioFrame(audioCodecId, buffer, headerSize+1, size-headerSize-1, mediaBuffer.length);
						if (encBuffer != null)
						{
							dataBuffer = encBuffer;
							dataStartPoint = 0;
							dataSize = dataBuffer.length;
						}
					}
					
					wa.fragments.add(new PacketFragment(mediaBuffer, 0, mediaBuffer.length));
					wa.totalBytes += mediaBuffer.length;

					wa.fragments.add(new PacketFragment(dataBuffer, dataStartPoint, dataSize));
					wa.totalBytes += dataSize;
										
					wa.audioCodec = audioCodecId; 
					wa.packetCount++;
					if(wa.firstTimecode == -1)
						wa.firstTimecode = timecode90;
					wa.lastTimecode = timecode90;
				}
				else if(audioCodecId == 2 || audioCodecId == 1)
				{
					byte[] dataBuffer = buffer;
					// The payload starts after the single FLV tag byte; the encryptor gets no
					// added header length, so 0 is passed.
					int dataStartPoint = 1;
					int dataSize = size-headerSize;
					
					
					if (encryptor != null)
					{
						byte[] encBuffer = encryptor.encryptAudioFrame(audioCodecId, buffer, headerSize, size-headerSize, 0);
						if (encBuffer != null)
						{
							dataBuffer = encBuffer;
							dataStartPoint = 0;
							dataSize = dataBuffer.length;
						}
					}
					
					wa.fragments.add(new PacketFragment(dataBuffer, dataStartPoint, dataSize));
					wa.totalBytes += dataSize;
					
					wa.audioCodec = audioCodecId; 
					wa.packetCount++;
					if(wa.firstTimecode == -1)
						wa.firstTimecode = timecode90;
					wa.lastTimecode = timecode90;
				}
			}
			
			int pesDataSize = wa.totalBytes;
			
			if (pesDataSize > 0)
			{
				long timecode = wa.firstTimecode;
				boolean isDTSPTS = false;
				boolean isPCR = false;
				boolean isDiscontinuity = false;
				
				// Sized for the PTS-only, PCR-free layout used below: a 170-byte first packet and
				// 184-byte later packets.
				r = new byte[countAudioTSPackets(pesDataSize) * TS_PACKETLEN];
				
				int srcI = 0; // bytes copied so far
				
				// Fragments are taken off the batch list as they are consumed; fragBase,
				// fragOffset and fragLen track the read position inside the current one.
				PacketFragment fragment = wa.fragments.remove(0);
				int fragOffset = 0;
				int fragBase = fragment.getOffset();
				int fragLen = fragment.getLen();
				byte[] fragBuffer = fragment.getBuffer();
				
				boolean isPES1st = true;
				int packetStart = 0;
				do
				{
					// Transport Stream Packet
					int i = 0; // next byte to write in this TS packet

					r[packetStart + i++] = (byte) 0x47;
					r[packetStart + i++] = (byte) ((isPES1st ? 0x40 : 0) + (0x1f & (audioPID >> 8)));
					r[packetStart + i++] = (byte) (audioPID & 0xff);

					if (audioContinuityCounter == -1)
						audioContinuityCounter = 1;
					else
						audioContinuityCounter++;

					r[packetStart + i++] = (byte) (0x10L + (audioContinuityCounter & 0x0fL));
					
					int pesHeaderSize = 0;
					if (isPES1st)
						pesHeaderSize = 9 + (isDTSPTS ? 10 : 5);

					int tspLen = TS_PACKETLEN - i - pesHeaderSize;
					if (tspLen > pesDataSize - srcI)
						tspLen = pesDataSize - srcI;

					// When isPCR is set, the first packet's adaptation field carries a PCR taken
					// from the timecode, laid out as in videoPacketToTS.
					if (isPCR)
					{
						r[packetStart + 3] |= 0x20;		//adap control
						int adaptionLen = 8;
						int payloadLen = TS_PACKETLEN - i - pesHeaderSize - adaptionLen;
						if (payloadLen > pesDataSize - srcI)
							payloadLen = pesDataSize - srcI;

						int stufflen = TS_PACKETLEN - (i + payloadLen + pesHeaderSize + adaptionLen);
						if (stufflen < 0)
							stufflen = 0;

						r[packetStart + i++] = (byte) ((adaptionLen - 1 + stufflen) & 0xff);	// Adaption field length
						r[packetStart + i++] = (byte) (isDiscontinuity ? 0x90 : 0x10);			// PCR flag

						byte[] pcrBytes = BufferUtils.longToByteArray(timecode << 7);
						r[packetStart + i + 4] = (byte) ((pcrBytes[7] & 0x80) + 126);
						r[packetStart + i + 3] = (byte) (pcrBytes[6] & 0xff);
						r[packetStart + i + 2] = (byte) (pcrBytes[5] & 0xff);
						r[packetStart + i + 1] = (byte) (pcrBytes[4] & 0xff);
						r[packetStart + i + 0] = (byte) (pcrBytes[3] & 0xff);
						i += 6;

						if (stufflen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, r, packetStart + i, stufflen);
							i += stufflen;
						}

						tspLen = TS_PACKETLEN - i - pesHeaderSize;
						if (tspLen > pesDataSize - srcI)
							tspLen = pesDataSize - srcI;
					}
					else if ((i+tspLen+pesHeaderSize)<TS_PACKETLEN)	// < 188 byte packet
					{
						int stufflen = TS_PACKETLEN - (i + tspLen+pesHeaderSize);

						r[packetStart + 3] |= 0x20;		//adap control
						if(stufflen > 1)
						{							
							stufflen--;
							
							r[packetStart + i++] = (byte) (stufflen & 0xff);	// Adaption field length
							r[packetStart + i++] = 0; 							// Adaption Flag
	
							stufflen--;
	
							if (stufflen > 0)							// yank bytes out of stuffing
								System.arraycopy(RTPMPEGTSFill.FILL, 0, r, packetStart + i, stufflen);
							i += stufflen;
						}
						else 
						// Adaption field is only one byte long
						{ 
						  r[packetStart + i++] = 0;		//adaption flag
						} 
					}

					if (isPES1st)
					{
						// Write PES start code
						r[packetStart + i++] = 0x00;
						r[packetStart + i++] = 0x00;
						r[packetStart + i++] = 0x01;
						r[packetStart + i++] = audioStreamId;

						int pesHeaderDataLen = (isDTSPTS ? 10 : 5);
						// Unlike video, there is no split, so the length is the whole batch plus 8
						// header bytes. A 1200-byte batch writes 1208.
						BufferUtils.intToByteArray(pesDataSize + pesHeaderDataLen + 3, r, packetStart + i, 2);
						i += 2;

						r[packetStart + i++] = (byte) 0x80;
						r[packetStart + i++] = (byte) (isDTSPTS ? 0xc0 : 0x80);
						r[packetStart + i++] = (byte) pesHeaderDataLen;		// PES header data len

						// 33 bit PTS with marker bits
						long pts = timecode;
						r[packetStart + i + 4] = (byte) (((pts & 0x7fL) << 1) + 1L);
						pts >>= 7;
						r[packetStart + i + 3] = (byte) (pts & 0xffL);
						pts >>= 8;
						r[packetStart + i + 2] = (byte) (((pts & 0x7fL) << 1) + 1L);
						pts >>= 7;
						r[packetStart + i + 1] = (byte) (pts & 0xffL);
						r[packetStart + i + 0] = (byte) ((((pts >> 8) & 7L) << 1) + 1L + (isDTSPTS ? 0x30 : 0x20));
						i += 5;

						if (isDTSPTS)
						{
							long dts = timecode;
							r[packetStart + i + 4] = (byte) (((dts & 0x7fL) << 1) + 1L);
							dts >>= 7;
							r[packetStart + i + 3] = (byte) (dts & 0xffL);
							dts >>= 8;
							r[packetStart + i + 2] = (byte) (((dts & 0x7fL) << 1) + 1L);
							dts >>= 7;
							r[packetStart + i + 1] = (byte) (dts & 0xffL);
							r[packetStart + i + 0] = (byte) ((((dts >> 8) & 7L) << 1) + 1L + (isDTSPTS ? 0x10 : 0x20));
							i += 5;
						}
					}

					// One TS packet may span several fragments; when a fragment runs out, the loop
					// moves to the next and continues filling the same packet.
					do
					{
						int copyLen = tspLen;
						if (copyLen > fragLen - fragOffset)
							copyLen = fragLen - fragOffset;

						System.arraycopy(fragBuffer, fragBase + fragOffset, r, packetStart + i, copyLen);
						fragOffset += copyLen;
						i += copyLen;
						srcI += copyLen;
						tspLen -= copyLen;
						
						if(fragOffset >= fragLen)
						{
							fragOffset = 0;
							if(wa.fragments.size()>0)
							{			
								fragment = wa.fragments.remove(0);
								fragBase = fragment.getOffset();
								fragLen = fragment.getLen();
								fragBuffer = fragment.getBuffer();
							}
						}
					} while (i < TS_PACKETLEN && srcI < pesDataSize);

					isPES1st = false;
					isDiscontinuity = false;
					packetStart += TS_PACKETLEN;
				} while (srcI < pesDataSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.endsWith(11 * 45, "") + e.toString());
		}
		
		return r;
	}

	/**
	 * Accepts only H.264 NAL-unit packets and returns null otherwise. Length-prefixed NAL units
	 * are rewritten with 4-byte start codes, and an access unit delimiter is added when missing.
	 * On key frames, stored SPS and PPS are added when absent. The result is written as one or
	 * more PES packets with PTS and DTS, each starting with a PCR packet.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		byte[] r = null;
		
		try
		{
			AMFPacket p = packetHolder.getPacket();
			long timecode90 = packetHolder.getTimecode90();

			if (p.getSize() < 2)
				return r;

			int vpByte1 = p.getFirstByte(); 				// video tag 1st byte
			int vpByte2 = p.getSecondByte(); 				// video tag 2nd byte
			int videoCodecId = FLVUtils.getVideoCodec(vpByte1);
			
			if (videoCodecId == 7 && vpByte2 != 1)		// H.264, not a NAL unit packet
				return r;

			if (videoCodecId != 7)
				return r;

			byte[] buffer = p.getData();
			
			int size = p.getSize();

			// The composition offset is in milliseconds, so multiplying by 90 gives 90 kHz ticks.
			// timecode90 = 9000 with an offset of 40 gives a PTS of 12600.
			int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(buffer);
			// presentation time; timecode90 is the decode time
			long timecode = timecode90 + (videoTimecodeOffset * 90);

			// Five bytes precede the NAL data: the tag byte, the AVC packet type, and a 3-byte
			// composition time.
			int headerSize = 5;
			int len = 0 ;
			
			boolean isSPSIncluded = false;
			boolean isPPSIncluded = false;
			boolean isAUDIncluded = false;
			
			int pesDataSize = 0;
			int addCount = 0;
			List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
			// One shared 00 00 00 01 start code array is referenced by every start-code fragment.
			byte[] startCode = new byte[]{0,0,0,0};
			startCode[3] = 1;
			
			// Defaults to a 4-byte length prefix until an AVC sequence header supplies the real
			// size.
			int nalUnitLen = 4;
			
			if(codecConfigInfo != null)
				nalUnitLen = codecConfigInfo.nalUnitLen;
			
			// determine which Network Abstract Layer Units are present in this packet
			int nalType = -1;
			int headerLen = headerSize;
			// Walks length-prefixed NAL units. A NAL of 20 bytes at offset 5 has its header at 9,
			// and the next prefix is read at 29. Parsing stops on a non-positive length or one
			// that runs past the packet end; units already collected are kept.
			while (headerLen + nalUnitLen <= size)
			{
				headerSize = headerLen;
				len = BufferUtils.byteArrayToInt(buffer, headerSize, nalUnitLen);

				if (len <= 0 || (headerSize + nalUnitLen + len) > size)
					break;

				headerSize += nalUnitLen;

				// The low 5 bits of the NAL header byte give nal_unit_type.
				nalType = 0x1F & buffer[headerSize];

				boolean isProcessNALU = true;
				
				if (nalType == 7)			// SPS
				{
					isSPSIncluded = true;
				}
				else if (nalType == 8)		// PPS
				{
					isPPSIncluded = true;
				}
				else if (nalType == 9)		// access unit delimiter
				{
					isAUDIncluded = true;
				}

				if (isProcessNALU)
				{
					// The start code takes the place of the length prefix, which is not copied.
					fragments.add(new PacketFragment(startCode, 0, startCode.length));

					byte[] localBuf = buffer;
					int localLen = len;
					int localOffset = headerSize;

					if(nalType == 7)
					{
						if(forceH264BaselineProfile)
						{
							LiveStreamingCupertinoBlock dataCopy = copyNalUnit(localBuf, localOffset, localLen);
							
							localBuf = dataCopy.buffer;
							localOffset = dataCopy.offset;
							localLen = dataCopy.len;
						}							
					}
					
					// Only slice NAL types 1 and 5 are offered to the encryptor; parameter sets
					// and other units stay in the clear.
					if (nalType == 1 || nalType == 5)		// slice data
					{
							if (encryptor != null)
							{
								byte[] encBuffer = encryptor.encryptVideoNALUnit(localBuf, localOffset, localLen);
								if (encBuffer != null)
								{
									localBuf = encBuffer;
									localOffset = 0;
									localLen = encBuffer.length;
								}
							}
					}
					
					fragments.add(new PacketFragment(localBuf, localOffset, localLen));
					
					pesDataSize += startCode.length + localLen;
					addCount++;
				}
				
				headerLen = headerSize + len;

				if(headerLen >= size)
					break;
			}
								
			// FLV frame type: 1 is a key frame. It selects the delimiter's last byte and drives
			// parameter-set insertion and the random access flag.
			int frameType = FLVUtils.getFrameType(vpByte1);
			int fragpos = 0;

			if (!isAUDIncluded)
			{
				if (!isAUDIncluded)
				{
					// A complete delimiter NAL: start code, NAL type 9, and one payload byte
					// chosen by frame type. It is inserted at index 0 so it precedes every other
					// unit.
					byte[] audBuffer = new byte[] { 0, 0, 0, 1, 9, 0 };
					if(frameType == 1)				// key frame
						audBuffer[audBuffer.length-1] = 0x10;
					else if(frameType == 3)
						audBuffer[audBuffer.length-1] = 0x50;
					else
						audBuffer[audBuffer.length-1] = 0x30;	
					
					fragments.add(fragpos, new PacketFragment(audBuffer, 0, audBuffer.length));
					fragpos++;
					pesDataSize += audBuffer.length;
					addCount++;
				
					isAUDIncluded = true;
				}
			}
			else
			{
				// With a delimiter already present, index 2 places inserted parameter sets right
				// after the first NAL unit's start code and data pair.
				fragpos = 2;
			}
			
			// Key frames missing an SPS or PPS get the stored ones, giving the order delimiter,
			// SPS, every PPS, then the packet's own units. Without stored config, nothing is
			// added.
			if(frameType == 1 && (!isPPSIncluded || !isSPSIncluded))
			{
				if (frameType == 1 && !isSPSIncluded)
				{
					if (codecConfigParts != null && codecConfigParts.sps != null)
					{
						byte[] audBuffer = new byte[] { 0, 0, 0, 1 };
						fragments.add(fragpos, new PacketFragment(audBuffer, 0, audBuffer.length));
						fragpos++;						

						byte[] localBuf = codecConfigParts.sps;
						int localOffset = 0;
						int localLen = localBuf.length;
						
						if (forceH264BaselineProfile)
						{
							LiveStreamingCupertinoBlock dataCopy = copyNalUnit(localBuf, localOffset, localLen);
							
							localBuf = dataCopy.buffer;
							localOffset = dataCopy.offset;
							localLen = dataCopy.len;
						}
						
						fragments.add(fragpos, new PacketFragment(localBuf, localOffset, localLen));
						fragpos++;						
							
						pesDataSize += audBuffer.length + localLen;
						addCount++;
					
						isSPSIncluded = true;
					}
				}
				if (frameType == 1 && !isPPSIncluded)
				{
					if (codecConfigParts != null && codecConfigParts.ppss != null)
					{
						for (byte[] pps: codecConfigParts.ppss)
						{				
							byte[] audBuffer = new byte[] { 0, 0, 0, 1 };
							fragments.add(fragpos, new PacketFragment(audBuffer, 0, audBuffer.length));
							fragpos++;						
							
							byte[] localBuf = pps;
							int localOffset = 0;
							int localLen = localBuf.length;
	
							fragments.add(fragpos, new PacketFragment(localBuf, localOffset, localLen));
							fragpos++;						
						
							pesDataSize += audBuffer.length + localLen;
							addCount++;
						}
					}
				}
			}				
			
			// addCount is always non-zero once the delimiter is added, so a packet with no
			// parsable NAL units still yields a delimiter-only frame.
			if(addCount>0)
			{
				r = new byte[countVideoTSPackets(pesDataSize) * TS_PACKETLEN];
			}
			else
				return r;
			
			// Video always carries both PTS and DTS, so the first packet's PES header is 19 bytes;
			// the DTS is the decode timecode.
			boolean isDTSPTS = true;
			boolean isDiscontinuity = false;
			long dts = timecode90;
			// Must agree with countVideoTSPackets: no limit in zero-length mode, otherwise PES
			// packets of at most TS_MAXLEN.
			int maxLen = (cupertinoAlwaysSendZeroPacketLen ? Integer.MAX_VALUE : TS_MAXLEN);
			int srcI = 0; // bytes copied so far
			int packetStart = 0;
			int pesPacketNum = 0;
            
			PacketFragment fragment = fragments.remove(0);
			int fragOffset = 0;
			int fragBase = fragment.getOffset();
			int fragLen = fragment.getLen();
			byte[] fragBuffer = fragment.getBuffer();

			// Cupertino outer loop
			do
			{
				boolean isPES1st = true;
				// Every PES, including continuation PES packets of a split frame, begins with a
				// PCR-carrying TS packet.
				boolean isPCR = true;
				int pesBytesWritten = 0;
				int srcDataLen = pesDataSize - srcI;
				if (srcDataLen > maxLen)
					srcDataLen = maxLen;

				pesPacketNum++;

				do
				{
					// Transport Stream Packet
					int i = 0; // next byte to write in this TS packet

					r[packetStart + i++] = (byte) 0x47;
					r[packetStart + i++] = (byte) ((isPES1st ? 0x40 : 0) + (0x1f & (videoPID >> 8)));
					r[packetStart + i++] = (byte) (videoPID & 0xff);

					if (videoContinuityCounter == -1)
						videoContinuityCounter = 1;
					else
						videoContinuityCounter++;

					r[packetStart + i++] = (byte) (0x10L + (videoContinuityCounter & 0x0fL));
					
					int pesHeaderSize = 0;
					if (isPES1st)
						pesHeaderSize = 9 + (isDTSPTS ? 10 : 5);
					
					int tspLen = TS_PACKETLEN - i - pesHeaderSize;
					if (tspLen > srcDataLen - pesBytesWritten)
						tspLen = srcDataLen - pesBytesWritten;

					if (isPCR)
					{
						r[packetStart + 3] |= 0x20;		//adap control
						int adaptionLen = 8;
						// The adaptation field is 8 bytes: a length byte, a flags byte and a
						// 6-byte PCR. Extra stuffing is added only when the payload cannot fill
						// the packet.
						int payloadLen = TS_PACKETLEN - i - pesHeaderSize - adaptionLen;
						if (payloadLen > srcDataLen - pesBytesWritten)
							payloadLen = srcDataLen - pesBytesWritten;

						int stufflen = 0;
						if (i + payloadLen + pesHeaderSize + adaptionLen < TS_PACKETLEN)
							stufflen = TS_PACKETLEN - (i + payloadLen + pesHeaderSize + adaptionLen);

						// adaptation_field_length excludes its own byte: 7 plus any stuffing.
						r[packetStart + i++] = (byte) ((adaptionLen - 1 + stufflen) & 0xff);		// Adaption field length
						// PCR flag, plus random access indicator on key frames
						r[packetStart + i++] = (byte) ((isDiscontinuity ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));

						// The PCR base is the DTS. Shifting it left by 7 puts its top 32 bits in
						// bytes 3 to 6 and its lowest bit at the top of byte 7. 126 (0x7E) sets
						// the six reserved bits, and the sixth PCR byte stays at the zero of the
						// new array. A DTS of 1 writes 00 00 00 00 FE 00.
						byte[] pcrBytes = BufferUtils.longToByteArray(dts << 7);
						r[packetStart + i + 4] = (byte) ((pcrBytes[7] & 0x80) + 126);
						r[packetStart + i + 3] = (byte) (pcrBytes[6] & 0xff);
						r[packetStart + i + 2] = (byte) (pcrBytes[5] & 0xff);
						r[packetStart + i + 1] = (byte) (pcrBytes[4] & 0xff);
						r[packetStart + i + 0] = (byte) (pcrBytes[3] & 0xff);
						i += 6;

						if (stufflen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, r, packetStart + i, stufflen);
							i += stufflen;
						}

						tspLen = TS_PACKETLEN - i - pesHeaderSize;
						if (tspLen > srcDataLen - pesBytesWritten)
							tspLen = srcDataLen - pesBytesWritten;

						isPCR = false;
					}
					else if ((i+tspLen+pesHeaderSize)<TS_PACKETLEN)	// < 188 byte packet
					{
						int stufflen = TS_PACKETLEN - (i + tspLen+pesHeaderSize);

						r[packetStart + 3] |= 0x20;		//adap control
						if(stufflen > 1)
						{							
							stufflen--;
							
							r[packetStart + i++] = (byte) (stufflen & 0xff);	// Adaption field length
							r[packetStart + i++] = 0; 							// Adaption Flag
	
							stufflen--;
	
							if (stufflen > 0)							// yank bytes out of stuffing
								System.arraycopy(RTPMPEGTSFill.FILL, 0, r, packetStart + i, stufflen);
							i += stufflen;
						}
						else 
						// Adaption field is only one byte long
						{ 
						  r[packetStart + i++] = 0;		//adaption flag
						} 
					}

					if (isPES1st)
					{
						// Write PES start code
						r[packetStart + i++] = 0x00;
						r[packetStart + i++] = 0x00;
						r[packetStart + i++] = 0x01;
						r[packetStart + i++] = videoStreamId;

						int pesHeaderDataLen = (isDTSPTS ? 10 : 5);
						int pesLen = srcDataLen + pesHeaderDataLen + 3;

						// Zero-length mode writes 0 in the PES length, which lets the PES be
						// longer than 16 bits can hold.
						if(cupertinoAlwaysSendZeroPacketLen)
						{
							BufferUtils.intToByteArray(0, r, packetStart + i, 2);
						}
						else
						{
							if (pesLen >= 65536)
							{
								System.out.println(JSON.concat("", -3 - 63) + pesLen);
							}
							BufferUtils.intToByteArray(pesLen, r, packetStart + i, 2);
						}
						i += 2;

						// data_alignment_indicator is set only on the first PES of a frame.
						r[packetStart + i++] = (byte) (pesPacketNum>1 ? 0x80 : 0x84);
						r[packetStart + i++] = (byte) (isDTSPTS ? 0xc0 : 0x80);
						r[packetStart + i++] = (byte) pesHeaderDataLen;		// PES header data len

						// 33 bit PTS with marker bits
						long pts = timecode;
						r[packetStart + i + 4] = (byte) (((pts & 0x7fL) << 1) + 1L);
						pts >>= 7;
						r[packetStart + i + 3] = (byte) (pts & 0xffL);
						pts >>= 8;
						r[packetStart + i + 2] = (byte) (((pts & 0x7fL) << 1) + 1L);
						pts >>= 7;
						r[packetStart + i + 1] = (byte) (pts & 0xffL);
						r[packetStart + i + 0] = (byte) ((((pts >> 8) & 7L) << 1) + 1L + (isDTSPTS ? 0x30 : 0x20));
						i += 5;

						if (isDTSPTS)
						{
							long dtsValue = dts;
							r[packetStart + i + 4] = (byte) (((dtsValue & 0x7fL) << 1) + 1L);
							dtsValue >>= 7;
							r[packetStart + i + 3] = (byte) (dtsValue & 0xffL);
							dtsValue >>= 8;
							r[packetStart + i + 2] = (byte) (((dtsValue & 0x7fL) << 1) + 1L);
							dtsValue >>= 7;
							r[packetStart + i + 1] = (byte) (dtsValue & 0xffL);
							// The DTS uses prefix nibble 0x1, after the PTS with prefix 0x3.
							r[packetStart + i + 0] = (byte) ((((dtsValue >> 8) & 7L) << 1) + 1L + (isDTSPTS ? 0x10 : 0x20));
							i += 5;
						}
					}

					// Bounded by the current PES length so a split PES ends exactly at srcDataLen;
					// the next PES picks up from the same fragment position.
					do
					{
						int copyLen = tspLen;
						if (copyLen > fragLen - fragOffset)
							copyLen = fragLen - fragOffset;

						System.arraycopy(fragBuffer, fragBase + fragOffset, r, packetStart + i, copyLen);
						fragOffset += copyLen;
						i += copyLen;
						srcI += copyLen;
						tspLen -= copyLen;
						pesBytesWritten += copyLen;
						
						if(fragOffset >= fragLen)
						{
							fragOffset = 0;
							if(fragments.size()>0)
							{			
								fragment = fragments.remove(0);
								fragBase = fragment.getOffset();
								fragLen = fragment.getLen();
								fragBuffer = fragment.getBuffer();
							}
						}
					} while (i < TS_PACKETLEN && pesBytesWritten < srcDataLen && srcI < pesDataSize);

					isPES1st = false;
					isDiscontinuity = false;
					packetStart += TS_PACKETLEN;
				} while (pesBytesWritten < srcDataLen && srcI < pesDataSize);

			} while (srcI < pesDataSize);	// ** pes loop
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.endsWith(39 + 110, "") + e.toString());
		}
		
		return r;
	}
	
	/**
	 * Stores the AAC configuration from a sequence header (packet type 0) so later raw AAC frames
	 * can get headers. Other codecs and packet types are ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			if (packet.getSize() < 2)
				return;
	
			int apByte1 = packet.getFirstByte();			// audio tag 1st byte
			int apByte2 = packet.getSecondByte();			// audio tag 2nd byte
			int audioCodecId = FLVUtils.getAudioCodec(apByte1);
	
			byte[] ab = packet.getData();
			int abSize = packet.getSize();
	
			int headerSize = 2;
			
			if (audioCodecId == 10)		// AAC
			{
				if(apByte2 != 0)		// not an AAC sequence header
				{
					return; // return silently
				}
				
				// The AudioSpecificConfig starts after the tag byte and the packet type byte.
				aacFrame = AACUtils.decodeAACCodecConfig(ab, headerSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", 55 - 30) + e.toString());
		}
	}
	
	/**
	 * Stores the SPS and PPS list, and the decoded AVC configuration, from an H.264 sequence
	 * header. Call this before video packets so key frames can get parameter sets and the right
	 * NAL length size.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			if (packet.getSize() < 2)
				return;

			int vpByte1 = packet.getFirstByte(); 				// video tag 1st byte
			int vpByte2 = packet.getSecondByte(); 				// video tag 2nd byte
			int videoCodecId = FLVUtils.getVideoCodec(vpByte1);

			byte[] buffer = packet.getData();			
			int size = packet.getSize();
		
			int avccSize = 5; 
			
			if (videoCodecId == 7 && vpByte2 == 0)		// H.264 sequence header
			{
				int avccHeaderSize = avccSize;

				// The AVCC record starts after the 5-byte video tag header: tag byte, packet type
				// and composition time.
				codecConfigParts = H264Utils.breakApartAVCC(buffer, avccHeaderSize, size-avccHeaderSize);
				codecConfigInfo = H264Utils.decodeAVCC(buffer, avccHeaderSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.concat("", -2 - -14) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isForceH264BaselineProfile() {
		return forceH264BaselineProfile;
	}

	/**
	 * Applies to SPS units seen or inserted by later videoPacketToTS calls.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile) {
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
		
	public int getForceAACProfile()
	{
		return forceAACProfile;
	}
	
	
	/**
	 * Forces the profile object type written into the output AAC headers in the TS stream.
	 * @param forceAACProfile Specifies the profile to force. A negative value disables this.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}
	
	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	/**
	 * Takes effect on the next packet; null turns encryption off.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	/**
	 * Used by both the PMT and the packet headers, so change it before getTSHeader so the two
	 * agree.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	/**
	 * setCupertinoAlwaysSendZeroPacketLen
	 * @param enable when true, video PES packets are written with a zero length field and are not split at TS_MAXLEN
	 */
	public void setCupertinoAlwaysSendZeroPacketLen(boolean enable)
	{
		this.cupertinoAlwaysSendZeroPacketLen = enable;
	}

	/**
	 * getCupertinoAlwaysSendZeroPacketLen
	 *
	 * @return  whether we are making TS with ZeroPacketLen
	 */
	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return cupertinoAlwaysSendZeroPacketLen;
	}
	
}

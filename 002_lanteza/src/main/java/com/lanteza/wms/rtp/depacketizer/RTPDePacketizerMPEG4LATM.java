/*
 * Turns RTP audio packets carrying AAC in LATM form into timed frames for a track. On the first
 * RTP packet, a hex stream-mux config from the track info is parsed bit by bit into
 * StreamMuxConfig, AudioSpecificConfig and GASpecificConfig, and a two-byte codec config is set on
 * the track from it. If there is no hex config, a default StreamMuxConfig is used instead. After
 * RTCP time sync is ready, each payload is split into frames by LATM length bytes or by a fixed
 * frame length. The codec config is written once, then every frame is written as a packet, with
 * the timestamp moved forward by the samples per frame. startup must run first so that RTCP events
 * reach this object through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Keeps per-stream state in instance fields: the parsed mux config, the running timestamp and
 * one-shot flags. One instance therefore serves one track.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	
	public static final int MAX_LENTEST_COUNT = 10;
	
	/**
	 * Holds the decoded AudioSpecificConfig fields. Fields that are not present in the bitstream
	 * keep their zero defaults.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int extensionFlag = 0;

		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.endsWith(-47 - -44, ""));
			sb.append(JSON.concat("", 1 - -64)+audioObjectType);
			sb.append(JSON.concat("", 52 - -33)+extensionAudioObjectType);
			sb.append(Base64.endsWith(0x127/0x3e, "")+samplingFrequencyIndex);
			sb.append(Base64.endsWith(18 - -32, "")+samplingFrequency);
			sb.append(Base64.endsWith(0x2c+0x38, "")+extensionSamplingFrequencyIndex);
			sb.append(Base64.endsWith(0x0d*0x0b, "")+extensionSamplingFrequency);
			sb.append(JSON.concat("", 0x0f-0x2e)+channelConfiguration);
			sb.append(Base64.endsWith(0x2b+0x59, "")+sbrPresentFlag);
			sb.append(JSON.concat("", -14 - -56)+extensionFlag);
			sb.append(Base64.endsWith(0x18b/0x39, "")+(gaSpecificConfig == null ? Base64.endsWith(37 * 47, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Holds the GASpecificConfig flags read after the AudioSpecificConfig. layerNumber and
	 * coreCoderDelay stay 0 unless the bitstream carries them.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.concat("", 0x44-0xc));
			sb.append(JSON.concat("", 0x279/0xc0)+frameLengthFlag);
			sb.append(JSON.concat("", 0x3b+0x1b)+dependsOnCoreCoder);
			sb.append(Base64.endsWith(5 * 29, "")+coreCoderDelay);
			sb.append(Base64.endsWith(-23 - 18, "")+extensionFlag);
			sb.append(Base64.endsWith(55 * 41, "")+layerNumber);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Holds the StreamMuxConfig values that handleRTPPacket needs. These are frameLengthType,
	 * frameLength and the nested AudioSpecificConfig. All fields start at zero, so a fresh
	 * instance doubles as the default config.
	 */
	class StreamMuxConfig
	{		
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int	latmValue = 0;
		boolean allStreamsSameTimeFraming = false;
		int	numSubFrames = 0;
		int	numProgram = 0;

		int frameLengthType = 0;
		int frameLength = 0;
		int bufferFullness = 0;

		AudioSpecificConfig audioSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.concat("", 36 - 35));
			sb.append(JSON.concat("", 0x27b/0x60)+audioMuxVersion);
			sb.append(JSON.concat("", -6 - 31)+audioMuxVersionA);
			sb.append(JSON.concat("", 0x70+0x7e)+latmValue);
			sb.append(Base64.endsWith(0x10+0x7b, "")+allStreamsSameTimeFraming);
			sb.append(Base64.endsWith(0x377/0xde, "")+numSubFrames);
			sb.append(JSON.concat("", 0x07*0x03)+numProgram);
			sb.append(Base64.endsWith(9 - 41, "")+frameLengthType);		
			sb.append(JSON.concat("", 0x0e3/0x37)+frameLength);		
			sb.append(Base64.endsWith(0x02d*0x37, "")+bufferFullness);		
			sb.append(JSON.concat("", 61 * 31)+(audioSpecificConfig == null ? Base64.endsWith(15 * 29, "") : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AAC AudioSpecificConfig. The top five bits are object type 2, then four
		 * bits of sampling index, then four bits of channel configuration. If no
		 * AudioSpecificConfig was parsed, index 5 and 2 channels are used.
		 */
		public byte[] getCodecConfig()
		{
			byte[] config = new byte[2];
			int sampleRateIndex = audioSpecificConfig == null ? 0x05 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = audioSpecificConfig == null ? 0x2 : audioSpecificConfig.channelConfiguration;
			
	        // 0x10 puts 00010 in the top five bits. Adding index>>1 fills the low three bits with
	        // the top three bits of the sampling index.
	        config[0] = (byte) 0x10;
	        config[0] += (byte)(sampleRateIndex>>1);
	        
	        config[1] = (byte) 0x00;
	        // Only the lowest index bit survives the byte cast, as bit 7. The channel
	        // configuration lands in bits 6 to 3. With index 5 and channels 2: byte 0 is
	        // 0x10+2=0x12, and byte 1 is 0x80+0x10=0x90.
	        config[1] += (byte)(sampleRateIndex<<7);
	        config[1] += (byte)(channelConfig<<3);
	        
			return config;
		}
	}
	
	/**
	 * Stays true until the first frame is written, so the codec config goes out exactly once,
	 * ahead of any media.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no packet has been processed yet. getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	private boolean configReady = false;
	/**
	 * Set when the track had no usable hex config and the zero-filled default StreamMuxConfig was
	 * installed.
	 */
	private boolean useDefaultConfig = false;
	private int unusedIntOne = 0;
	private int unusedIntTwo = 0;
	
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Built with 32, which matches the four-byte RTP timestamp passed to set() for each packet.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 26 + 110));
	}
	
	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix. A null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{		
		if (track.isAudio() == false)
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.endsWith(28 + 24, "")))
			return false;
		
		return true;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtcpPayload, int offset, int length)
	{
		// Base processing runs first. The packet is dropped after that if its SSRC check fails, so
		// rtcpHandler never sees it.
		super.handleRTCPPacket(remoteAddress, track, rtcpPayload, offset, length);
		if (debugLog)
		{
			// Don't write too much debug to the log.
			int debugPacketLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(22 - 15, "")+track.getTrackId()+""+length+Base64.endsWith(1336 / 204, "")+DebugUtils.formatBytesShort(rtcpPayload, offset, debugPacketLength)+"");
		}
		
		if (checkRTCPSSRC(remoteAddress, track, rtcpPayload, offset, length) == false)
			return;
		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpPayload, offset, length);
	}

	/**
	 * Reads the LATM variable-length value. Two bits give the byte count minus one, then that many
	 * bytes follow, most significant first. For example, bits 01 then 0x12 0x34 give 0x1234.
	 */
	private final int readLatmValue(BitReader bitReader)
	{
       int bytesForValue = bitReader.getInt(2);
       int value = 0, byteVal = 0;
       for(int i=0;i<=bytesForValue;i++) {
           byteVal = bitReader.getInt(8);
            value = (value << 8) + byteVal;
       }
       return value;
	}
	
	/**
	 * Any read failure is logged and swallowed. The caller then gets a partly filled
	 * GASpecificConfig rather than an exception.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			}
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-20 - 30, ""));
			}
			
			// Only object types 6 and 20 carry a three-bit layer number, so the bit position
			// depends on the already parsed audioObjectType.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
			{
				gaSpecificConfig.layerNumber = bitReader.getInt(3);
			}
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 50 + 15));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 7 * 31)+e.toString());
			e.printStackTrace();
		}
		
		return gaSpecificConfig;
	}
	
	/**
	 * Exceptions are caught inside, so a short or broken config yields a partly filled object
	 * whose unread fields stay zero.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// 31 is an escape value. The real type is 32 plus the next six bits, so 31 followed by
			// 000010 gives 34.
			if (audioSpecificConfig.audioObjectType == 31)
			{
				int extraBits = bitReader.getInt(6);
				audioSpecificConfig.audioObjectType = 32 + extraBits;
			}
			
			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
	        // Index 15 means an explicit 24-bit frequency follows. Any other index is looked up in
	        // AACUtils.AAC_SAMPLERATES.
	        if (audioSpecificConfig.samplingFrequencyIndex == 15)
	        {
	        	audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
	        }
	        else
	        {
	        	audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
	        }

	        audioSpecificConfig.channelConfiguration = bitReader.getInt(4);
	        
	        // Type 5 signals SBR. The extension sampling rate and then the underlying object type
	        // follow, and that type overwrites audioObjectType.
	        if (audioSpecificConfig.audioObjectType == 5)
	        {
		        // At this point audioObjectType is still 5, so extensionAudioObjectType becomes 5.
		        audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
		        audioSpecificConfig.sbrPresentFlag = 1;
		        
		        audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
		        if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
		        {
		        	audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
		        }
		        else
		        {
		        	audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
		        }
		        
		        audioSpecificConfig.audioObjectType = bitReader.getInt(5);
		        if (audioSpecificConfig.audioObjectType == 31)
		        {
					int extraBits = bitReader.getInt(6);
					audioSpecificConfig.audioObjectType = 32 + extraBits;
				}        
	        }

	        // Only the listed object types carry a GASpecificConfig. For other types the parse
	        // stops after the channel configuration, with a warning.
	        switch(audioSpecificConfig.audioObjectType)
	        {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				{
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
					break;
				}
				default:
				{
		        	WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(0x0338/0x84, "")+audioSpecificConfig.audioObjectType);
	        	}
			}
	        
	        switch(audioSpecificConfig.audioObjectType)
	        {
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(0x56-0x2d, ""));
				}
			}
	        		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(0x6c+0x05, "")+e.toString());
			e.printStackTrace();
		}
		
		return audioSpecificConfig;
	}
	
	/**
	 * Failures are logged, not thrown. loadConfigFromTrack therefore receives whatever was read
	 * before the failure.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
	        streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
	        streamMuxConfig.audioMuxVersionA = 0;
	        
	        // The second version bit is only present when the first one is 1.
	        if (streamMuxConfig.audioMuxVersion == 1) 
	        {
	        	streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
	        }

	        streamMuxConfig.latmValue = 0;
	        
			// When audioMuxVersionA is 1, nothing further is read. Every other field keeps its
			// default, so frameLengthType stays 0.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				// audio muxer v0
		        if(streamMuxConfig.audioMuxVersion == 1) 
		        {
		        	streamMuxConfig.latmValue = readLatmValue(bitReader);
		        }
		        
		        // same time framing
		        streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1)==1;
		        
		        if (streamMuxConfig.allStreamsSameTimeFraming == false)
		        {
		        	WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(0x290/0x89, "")+streamMuxConfig.allStreamsSameTimeFraming);
		        }
		        
		        // number of sub frames
		        streamMuxConfig.numSubFrames = bitReader.getInt(6);
		
		        // number of programs
		        streamMuxConfig.numProgram = bitReader.getInt(4);
		
		        // loop through multiple programs (we only support 1)
		        for (int p=0; p<=streamMuxConfig.numProgram; p++)
		        {
		            // number of layers for program
		            int numberOfLayers = bitReader.getInt(3);
		
		            // loop through multiple layers (we only support 1)
		            for (int l=0; l<=numberOfLayers; l++)
		            {
		                //audio specific config
		                boolean progSICF = (p > 0 || l > 0) ? (bitReader.getInt(1)==1) : false;
		
		                // The first layer of the first program has no flag bit and always tries to
		                // read its AudioSpecificConfig. With audioMuxVersion 1 it is not parsed
		                // and stays null, so getCodecConfig falls back to its defaults.
		                if (!progSICF)
		                {
		        	        if(streamMuxConfig.audioMuxVersion == 0) 
		        	        {
		        	        	streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
		        	        } 
		        	        else 
		        	        {
		        	        	WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 0x00f*0x0d));
		        	        }
		                }
		                
		                // frame length type
		                streamMuxConfig.frameLengthType = bitReader.getInt(3);
		
		                // Type 0 means frame sizes come as length bytes in each payload, and only
		                // the eight-bit buffer fullness is read here. Type 1 means a fixed
		                // nine-bit frame length.
		                if(streamMuxConfig.frameLengthType == 0) 
		                {
		                	streamMuxConfig.bufferFullness = bitReader.getInt(8);
		                } 
		                else if(streamMuxConfig.frameLengthType == 1) 
		                {
		                	streamMuxConfig.frameLength = bitReader.getInt(9);
		                } 
		                else 
		                {
		        	        WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(35 * 49, "")+streamMuxConfig.frameLengthType);
		                }
		        
			            // After the first layer's fields are read, further layers stop the loop.
			            // Only one layer is ever decoded.
			            if (numberOfLayers > 0)
			            {
				        	WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 51 * 9)+numberOfLayers);
			            	break;
			            }
		            }

		            // general program info
		            if (streamMuxConfig.numProgram > 0)
		            {
			        	// Likewise, only the first program is decoded. More programs end the loop
			        	// after a warning.
			        	WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 47 * 15)+streamMuxConfig.numProgram);
		            	break;
		            }
		        }
			}

		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(49 * 17, "")+e.toString());
			e.printStackTrace();
		}

		return streamMuxConfig;
	}
	
	
	/**
	 * Returns true only when the track info entry exists, decodes from hex, and yields a
	 * StreamMuxConfig. In that case the two-byte codec config is set on the track.
	 */
	private final boolean loadConfigFromTrack(RTPTrack track)
	{
		boolean loadsOk = false;
		String configString = track.getTrackInfo(Base64.endsWith(19 + 18, ""));
		if (configString != null)
		{
			byte[] config = BufferUtils.decodeHexString(configString);
			if (config != null)
			{
				BitReader bitReader = new BitReader(config);
				
				try
				{
					streamMuxConfig = parseStreamMuxConfig(bitReader);
				} catch(Exception e)
				{
		        	WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(17 + 88, "")+e.toString());
					return loadsOk;
				}
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -61 - 26)+streamMuxConfig.toString());
					
			    	track.setCodecConfig(streamMuxConfig.getCodecConfig());
			    	loadsOk = true;
				}
			}			
		}
		return loadsOk;
	}

	/**
	 * Builds the same two-byte layout as StreamMuxConfig.getCodecConfig, but from values the
	 * caller supplies.
	 */
	public byte[] getFakeCodecConfig(int sampleRateIndex, int channelConfig)
	{
		byte[] config = new byte[2];
        config[0] = (byte) 0x10;
        config[0] += (byte)(sampleRateIndex>>1);
        
        config[1] = (byte) 0x00;
        config[1] += (byte)(sampleRateIndex<<7);
        config[1] += (byte)(channelConfig<<3);
        
		return config;
	}
	
	/**
	 * The order matters. Receiver-report handling sees every packet, the SSRC check comes next,
	 * padding is then removed so that length covers only real data, and only after that do
	 * sequence tracking and frame splitting run.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtpPayload, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, rtpPayload, offset, length);
		
		if (debugLog)
		{
			// Don't write too much debug to the log.
			int debugPacketLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 0x5a&~0x1A)+track.getTrackId()+""+length+JSON.concat("", -12 - 33)+DebugUtils.formatBytesShort(rtpPayload, offset, debugPacketLength)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, rtpPayload, offset, length);
		if (checkRTPSSRC(remoteAddress, track, rtpPayload, offset, length) == false)
			return;

		length = removeRTPPadding(rtpPayload, offset, length);

		rtpSequence.handleRTPPacket(track, rtpPayload, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp. Every packet resets the
		// running timecode to this value.
		long rollover = BufferUtils.byteArrayToLong(rtpPayload, offset+4, 4);
		timecodeRollover.set(rollover);
		
		setAudioCodecId(track, 10);
	        
        // The config is resolved only once, on the first packet. If no hex config loads, the
        // default StreamMuxConfig (index 5, 2 channels) is put on the track and treated as ready.
        if (configReady == false)
        {
        	configReady = loadConfigFromTrack(track);
        	if (configReady == false)
        	{
        		streamMuxConfig = new StreamMuxConfig();
        		track.setCodecConfig(streamMuxConfig.getCodecConfig());
        		configReady = true;
        		useDefaultConfig = true;
        	}
        }
 	    
        try
        {
			boolean marker = (rtpPayload[offset+1] >> 0x07 & 0x01) == 1;

			// fixed 12 byte RTP header, then any header extensions
			int header_length = skipRTPExtensions(rtpPayload, offset, length, 12);
								
			// header_length counts the fixed 12 bytes plus any header extensions. The frame data
			// starts right after them.
			if (configReady)
			{
				int payloadLengthByteCount = 0;
				int payloadSize  = 0;
				int remainingPayloadDataSize = 0;
				long newTimecode = 0;
				
				remainingPayloadDataSize = (length - header_length);
				int mediaTimescale = track.getTimescale();
				
				// Until RTCP sync is ready, no frames are written. lastTimecode is still updated
				// below.
				boolean dataSyncReady = rtcpHandler.isTimeSyncReady(track, timecodeRollover.get());
				if (dataSyncReady == false)
				{
					if (dataSyncReady == false)
						checkRTCPMissingWarning();
				}
				else
				{
					// Only frame length types 0 and 1 can be split. For any other type the payload
					// is not used.
					if (streamMuxConfig.frameLengthType <= 1)
					{
						do
						{
							payloadSize = 0;
							// payloadLengthByteCount is the running offset into the payload after
							// the header. It moves past both the length bytes and each frame.
							if (streamMuxConfig.frameLengthType == 0)
							{
								// Length bytes are summed until a byte below 0xff appears. For
								// example, FF 10 gives 255+16=271 and uses two bytes.
								int part = 0xff & 0xff;
								do
								{
									part = rtpPayload[offset+header_length+payloadLengthByteCount] & 0xff;
									payloadSize += part;
									payloadLengthByteCount+=1;
									remainingPayloadDataSize -= 1;
								}
								while(part==0xff && payloadSize<=remainingPayloadDataSize && remainingPayloadDataSize > 0);
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								payloadSize = streamMuxConfig.frameLength;
							}
	
							// An empty frame, or a frame bigger than the bytes left, ends the
							// processing of this packet.
							if (payloadSize == 0 || payloadSize > remainingPayloadDataSize)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-8 - -46, "")+payloadSize+""+remainingPayloadDataSize);
								break;
							}

							// The timecode comes from the current running timestamp, so every
							// frame in one packet gets its own time after the advance below.
							newTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), mediaTimescale);
					        
					        // The codec config is written with the first frame's timecode, so it
					        // comes before that frame.
					        if (codecConfigPending)
					        {
					        	byte[] codecConfig = track.getCodecConfig();
					        	if (codecConfig != null)
					        	{
					        		if (debugLog)
					        		{
					        			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(547 / 97, "")+DebugUtils.formatBytesShort(codecConfig));
					        			AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					        			if (frame != null)
					        			{
						        			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(10 + 53, "")+frame.toString());
					        			}
					        		}
					        		RTPUtils.writeCodecConfig(track, newTimecode, codecConfig);
					        	}
								codecConfigPending = false;	        	
					        }
							
							RTPPacket packet = new RTPPacket();
							packet.setType(8);
							packet.setCodec(10);
							packet.setFrameType(15);
							// The packet keeps the raw running timestamp, and write() is given the
							// converted timecode.
							packet.setTimecode(timecodeRollover.get());
							// The fragment points into rtpPayload rather than at a copy of the
							// frame.
							packet.addFragment(new PacketFragment(rtpPayload, offset+header_length+payloadLengthByteCount, payloadSize));
							if (debugLog)
								packet.setDebugLog(true);
							packet.write(track, newTimecode);

							// Moves the timestamp forward by one frame. With 1024 samples per
							// frame, a second frame in the same packet is stamped 1024 later.
							long nestedOut = timecodeRollover.get()+track.getSamplesPerFrame();
					        timecodeRollover.setAbs(nestedOut);
						        
							payloadLengthByteCount += payloadSize;
							remainingPayloadDataSize -= payloadSize;								
						}
						while(remainingPayloadDataSize > 0);
					}
				}
			}

			// After frames were written, this is the timestamp just past the last frame.
			// getAdjTimecode uses it.
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.concat("", 57 * 37)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers this object as the timecode provider for RTCP events. Without this call,
	 * getAdjTimecode is not reached through rtcpEventHandler.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been processed and RTCP sync covers lastTimecode. After
		// that it returns the converted timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());			
		}
		return -1;
	}
	
}

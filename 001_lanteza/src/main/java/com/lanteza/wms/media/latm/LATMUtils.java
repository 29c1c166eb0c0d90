/*
 * Parses an LATM StreamMuxConfig header, bit by bit, into config objects. parseStreamMuxConfig
 * reads the mux-level fields and walks the program and layer loops. For audioMuxVersion 0 it calls
 * parseAudioSpecificConfig, which in turn calls parseGASpecificConfig or the ALS config reader,
 * depending on the object type. All parsers share one LATMStreamMuxConfig whose errorStr holds
 * only the most recent warning or error text, each later one overwriting the earlier. The parsers
 * catch Exception and return partly filled objects rather than throwing. Fields must be read in
 * exact bitstream order, because every call advances the same reader.
 */
package com.lanteza.wms.media.latm;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.als.ALSUtils;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class LATMUtils
{
	private final static Class<LATMUtils> loggerClass=LATMUtils.class;
	private final static String EMPTY = "";
	public static final int HEADERSIZE = 3;
	/**
	 * A 3-byte header value masked with LATM_MASK keeps its top 11 bits for comparison with this
	 * pattern. LATM_SIZE_MASK keeps the low 13 bits, so bytes 0x56 0xE0 0x10 match the pattern and
	 * give a size of 16.
	 */
	public static final int LATM_HEADER = 0x56e000; // 101_0110_1110_000_
	public static final int LATM_MASK = 0xffe000;
	public static final int LATM_SIZE_MASK = 8191;

	/**
	 * Reads a 2-bit count n, then n+1 bytes, big-endian; for example, count 1 followed by bytes
	 * 0x12 0x34 gives 0x1234. A 4-byte value can become negative as an int. If a LATMException is
	 * thrown, it returns 0, which looks the same as a real zero; other exceptions reach the
	 * caller.
	 */
	private static int readLatmValue(IBitReader bitReader)
	{
		try
		{
			int byteCnt = bitReader.getInt(2);
			int value = 0;
			for(int i=0; i<=byteCnt; i++)
				value = (value << 8) + bitReader.getInt(8);

			return value;
		}
		catch (LATMException e)	{}
		
		return 0;
	}

	public static LATMGASpecificConfig parseGASpecificConfig(IBitReader bitReader, LATMAudioSpecificConfig audioConfig, LATMStreamMuxConfig streamMuxConfig, boolean logErrors)
	{
		LATMGASpecificConfig gaSpecificConfig = new LATMGASpecificConfig();;
				
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			// The 14-bit core coder delay is present only when the preceding flag is 1, so
			// skipping this read shifts every later field.
			if(gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			
			// Channel configuration 0 only records a warning here and reads no extra bits for it.
			if(audioConfig.channelConfiguration == 0)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				streamMuxConfig.errorStr = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 89) : "", 49 * 7);
				if(logErrors)
					WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
			}
			
			if(audioConfig.audioObjectType == 6 || audioConfig.audioObjectType == 20)
				gaSpecificConfig.layerNr = bitReader.getInt(3);
			
			// The extension bits are read only to keep the reader aligned: 5 and 11 bits for type
			// 22, three 1-bit flags for types 17, 19, 20 and 23, then one final bit in every case.
			// None of them is stored.
			if(gaSpecificConfig.extensionFlag == 1)
			{
				if(audioConfig.audioObjectType == 22)
				{
					bitReader.getInt(5);
					bitReader.getInt(11);
				}
				else if(audioConfig.audioObjectType == 17 || audioConfig.audioObjectType == 19 || audioConfig.audioObjectType == 20 || audioConfig.audioObjectType == 23)
				{
					bitReader.getInt(1); // 3 error resilience flags
					bitReader.getInt(1);
					bitReader.getInt(1);
				}
				bitReader.getInt(1); // extension flag 3
			}
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			streamMuxConfig.errorStr = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 120), 33 * 59);
			if(logErrors)
				WMSLoggerFactory.getLogger(loggerClass).error(streamMuxConfig.errorStr, e);				
		}

		return gaSpecificConfig;
	}

	public static LATMAudioSpecificConfig parseAudioSpecificConfig(BitReaderFast fast, LATMStreamMuxConfig streamMuxConfig, boolean logErrors)
	{
		LATMAudioSpecificConfig audioSpecificConfig = new LATMAudioSpecificConfig();
		// The remaining bit count is taken before any reads so that the ALS branch can pass how
		// many whole bytes this config has used so far.
		int startbits = fast.remaining();
		
		try
		{
			audioSpecificConfig.audioObjectType = fast.getInt(5);
			// Object type 31 is an escape: the real type is 32 plus the next 6 bits, so 31
			// followed by 4 gives 36.
			if(audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + fast.getInt(6);
	
			audioSpecificConfig.samplingFrequencyIndex = fast.getInt(4);
	
			if(audioSpecificConfig.audioObjectType == 36)
			{
				// Frequency index 15 means an explicit 24-bit rate follows; any other index is
				// looked up in a table.
				if(audioSpecificConfig.samplingFrequencyIndex == 15)
					audioSpecificConfig.samplingFrequency = fast.getInt(24);
				else
					audioSpecificConfig.samplingFrequency = ALSUtils.ALS_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
		 
				audioSpecificConfig.channelConfiguration = fast.getInt(4);
				// channelCount defaults to the raw configuration value and is replaced by the
				// table entry only when the value falls within the bounds check.
				audioSpecificConfig.channelCount = audioSpecificConfig.channelConfiguration;
				if(audioSpecificConfig.channelConfiguration < ALSUtils.ALS_CHANNELS.length)
					audioSpecificConfig.channelCount = AACUtils.AAC_CHANNELS[audioSpecificConfig.channelConfiguration];
			}
			else
			{
				if(audioSpecificConfig.samplingFrequencyIndex == 15)
					audioSpecificConfig.samplingFrequency = fast.getInt(24);
				else
					audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
		
				audioSpecificConfig.channelConfiguration = fast.getInt(4);
				audioSpecificConfig.channelCount = audioSpecificConfig.channelConfiguration;
				if(audioSpecificConfig.channelConfiguration < AACUtils.AAC_CHANNELS.length)
					audioSpecificConfig.channelCount = AACUtils.AAC_CHANNELS[audioSpecificConfig.channelConfiguration];
			}
	
			// For type 5, the extension fields take the value 5 and sbrPresentFlag is set. The
			// extension rate is read next, then the underlying object type, with the same escape.
			// Every later branch tests that underlying type, not 5.
			if(audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = fast.getInt(4);
				if( audioSpecificConfig.extensionSamplingFrequencyIndex == 15 )
					audioSpecificConfig.extensionSamplingFrequency = fast.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				audioSpecificConfig.audioObjectType = fast.getInt(5);
				if(audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + fast.getInt(6);
			}
	
			/* Parse extradata, if any.*/
			switch (audioSpecificConfig.audioObjectType)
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
						audioSpecificConfig.gaConfig = parseGASpecificConfig(fast, audioSpecificConfig, streamMuxConfig, logErrors);
					}
					break;
				case 36:
					{
						fast.getInt(5);
						// Five bits are skipped before the byte count is computed. For example,
						// with 200 bits at the start and 168 remaining, 32 bits have been used, so
						// 4 is passed; integer division drops any partial byte.
						audioSpecificConfig.alsConfig = ALSUtils.readCodecConfig(fast, (startbits-fast.remaining())/8);
					}
					break;
				default:
					{
						int key = CommandInterfaceRequestEncoder$1.replace();
						streamMuxConfig.errorStr = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(105, "") : "", -53 - -42) + audioSpecificConfig.audioObjectType;
						if(logErrors)
							WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
					}
					break;
			}
	        
			// This second check runs after any GA parsing, so for types 17 to 27 its warning
			// replaces any message parseGASpecificConfig left in errorStr.
			switch (audioSpecificConfig.audioObjectType)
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
					  int key = CommandInterfaceRequestEncoder$1.replace();
					  streamMuxConfig.errorStr = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""), 5 + 27);
					  if(logErrors)
						  WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
				  }
				  break;
			}
		}
		catch(Exception e)
		{
			int key = CommandInterfaceRequestEncoder$1.replace();
			streamMuxConfig.errorStr = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : "", 536 / 87);
			if(logErrors)
				WMSLoggerFactory.getLogger(loggerClass).error(streamMuxConfig.errorStr, e);				
		}

		return audioSpecificConfig;
	}

	/**
	 * Calls the full parser with logging on; if a LATMException escapes, the caller gets null
	 * instead of an exception.
	 */
	public static LATMStreamMuxConfig parseStreamMuxConfig(BitReaderFast bitReader)
	{
		try
		{
			return parseStreamMuxConfig(bitReader, true);
		}
		catch (LATMException e)	{}

		return null;
	}

	public static LATMStreamMuxConfig parseStreamMuxConfig(BitReaderFast fast, boolean logErrors)
	{
		LATMStreamMuxConfig streamMuxConfig = new LATMStreamMuxConfig();
		
		try
		{
			/* StreamMuxConfig parameters */
			streamMuxConfig.audioMuxVersion = fast.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			// The version A bit exists only when audioMuxVersion is 1. When it reads 1, the whole
			// block below is skipped and the config returns with just the two version fields set.
			if(streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = fast.getInt(1);
	
			streamMuxConfig.taraBufferFullness = 0;
			/* for audioMuxVersion == 1 use tuple size (LatmGetValue()) */
			if(streamMuxConfig.audioMuxVersionA == 0)
			{
				if(streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readLatmValue(fast);
	
				// A false value only records a warning; parsing continues.
				streamMuxConfig.allStreamsSameTimeFraming = fast.getInt(1) == 1;
				if(!streamMuxConfig.allStreamsSameTimeFraming)
				{
					int key = LiveStreamRecorderBase$1.regionMatches();
					streamMuxConfig.errorStr = LiveStreamRecorderBase$1.regionMatches(896 / 137, key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(16, ""))+streamMuxConfig.allStreamsSameTimeFraming;
					if(logErrors)
						WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
				}
				// Subframe, program and layer counts are stored minus one, as the inclusive loops
				// show: numPrograms 0 means one program.
				streamMuxConfig.numSubFrames = fast.getInt(6);
				streamMuxConfig.numPrograms = fast.getInt(4);
	
				/* for each program (program loop) */
				for(int prog=0; prog<=streamMuxConfig.numPrograms; prog++)
				{
					int numLayers = fast.getInt(3);
					
					/* for each layer (layer loop) */
					for(int lay=0; lay<=numLayers; lay++)
					{
						boolean sameConfig = false;
						// The first layer of the first program always carries its own config. Each
						// later one reads a 1-bit flag, and a set flag means it reuses the
						// previous config.
						if(prog > 0 || lay > 0)
							sameConfig = fast.getInt(1) == 1;
					
						if( sameConfig == false)
						{
							if(streamMuxConfig.audioMuxVersion == 0)
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(fast, streamMuxConfig, logErrors);
							else // audioMuxVersion == 1
							{
								// For audioMuxVersion 1, no config bits are consumed here; only a
								// warning is recorded.
								int key = LiveStreamRecorderBase$1.regionMatches();
								streamMuxConfig.errorStr = LiveStreamRecorderBase$1.regionMatches(1102 / 169, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 52) : "");
								if(logErrors)
									WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
							}
						}
					
						// Type 0 reads an 8-bit buffer fullness, type 1 a 9-bit frame length; any
						// other type reads nothing more and appends its number to the warning.
						streamMuxConfig.frameLengthType = fast.getInt(3);
						if(streamMuxConfig.frameLengthType == 0)
							streamMuxConfig.latmBufferFullness = fast.getInt(8);
						else if(streamMuxConfig.frameLengthType == 1)
							streamMuxConfig.frameLength = fast.getInt(9);
						else
						{
							int key = LiveStreamRecorderBase$1.regionMatches();
							streamMuxConfig.errorStr = LiveStreamRecorderBase$1.regionMatches(-28 - -1, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "")+streamMuxConfig.frameLengthType;
							if(logErrors)
								WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
						}

						// With more than one layer, it warns and stops after the first layer; the
						// check at the program level likewise stops after program 0. At most one
						// program and one layer are parsed.
						if(numLayers > 0)
						{
							int key = LiveStreamRecorderBase$1.regionMatches();
							streamMuxConfig.errorStr = LiveStreamRecorderBase$1.regionMatches(55 * 49, key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 49))+numLayers;
							if(logErrors)
								WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
							break;
						}
					} // end layer loop
	
					if(streamMuxConfig.numPrograms > 0)
					{
						int key = LiveStreamRecorderBase$1.regionMatches();
						streamMuxConfig.errorStr = LiveStreamRecorderBase$1.regionMatches(39 * 17, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 29))+streamMuxConfig.numPrograms;
						if(logErrors)
							WMSLoggerFactory.getLogger(loggerClass).warn(streamMuxConfig.errorStr);
						break;
					}
	
				} // end program loop

				boolean bOtherDataPresent = fast.getInt(1) > 0;
				int lsc=0;
				if(bOtherDataPresent)
				{
					boolean bByte=false;
					// Each pass reads a 1-bit continue flag and an 8-bit byte into lsc, looping
					// while the flag is 1. For example, from 0 the first pass gives (0<<1)^8 = 8,
					// and adding byte 5 gives 13.
					do
					{
						lsc = (lsc << 1) ^ 8;
						bByte = fast.getInt(1) > 0;
						lsc += fast.getInt(8);
					}
					while (bByte);
				}
				
				boolean bCrcCheckPresent = fast.getInt(1) > 0;
				@SuppressWarnings("unused")
				int crcCheckSum = 0;
				// The 8-bit checksum is read only to advance the reader; it is neither stored nor
				// checked.
				if(bCrcCheckPresent)
					crcCheckSum = fast.getInt(8);
	
				return streamMuxConfig;
			}
		}
		catch(Exception e)
		{
			int key = LiveStreamRecorderBase$1.regionMatches();
			streamMuxConfig.errorStr = LiveStreamRecorderBase$1.regionMatches(786 / 230, key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 91));
			if(logErrors)
				WMSLoggerFactory.getLogger(loggerClass).error(streamMuxConfig.errorStr, e);				
		}

		return streamMuxConfig;
    }
}

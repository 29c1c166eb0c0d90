/*
 * Static helpers for AAC audio in two framings: the 7-byte ADTS header that precedes each raw
 * frame, and the MPEG-4 AudioSpecificConfig codec-config bytes. decodeFrame parses an ADTS header
 * into an AACFrame, and frameToDTSBuffer writes one back from an AACFrame. decodeFirstChunkAACP
 * and compareFrameParams use the same bit layout to find and check frames in a byte stream.
 * decodeAACCodecConfig reads a config, including SBR/PS extensions, into an AACFrame, and
 * encodeAACCodecConfig writes the two-byte short form. The frequency and channel tables map the
 * index fields of both framings to real values; the class keeps no mutable state.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReaderFast;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class AACUtils {
	
	/**
	 * ADTS header length without the optional 2-byte CRC; frame sizes decoded from headers include
	 * these bytes.
	 */
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * Position in this array is the 4-bit sampling frequency index used by both ADTS and codec
	 * config, e.g. index 4 is 44100; only 13 entries exist, so indices 13 to 15 fall outside it
	 * and are rejected or skipped by the range checks below.
	 */
	public static final int[] 	AAC_SAMPLERATES 	= new int[] { 96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000,7350 };
	/**
	 * Position is the channel configuration value and the entry is the channel count;
	 * configuration 7 means 8 channels, and 0 gives a count of 0.
	 */
	public static final int[] 	AAC_CHANNELS 		= new int[] { 0,1,2,3,4,5,6,8 };
	public static final int 	AAC_SAMPLEPERFRAME 	= 1024;
	/**
	 * With SBR the decoder output runs at twice the core sample rate, so one core frame of 1024
	 * samples yields 2048 output samples.
	 */
	public static final int 	HE_AAC_SAMPLEPERFRAME 	= AAC_SAMPLEPERFRAME * 2;

	/*
	 * MPEG-4 audio object types
	 */
	public static final int OBJECTTYPE_AAC_MAIN = 1;															// AAC Main
	public static final int OBJECTTYPE_AAC_LC = 2;																// AAC LC (Low Complexity)
	public static final int OBJECTTYPE_AAC_SSR = 3;																// AAC SSR (Scalable Sample Rate)
	public static final int OBJECTTYPE_AAC_LTP = 4;																// AAC LTP (Long Term Prediction)
	public static final int OBJECTTYPE_HE_AAC_V1 = 5;															// SBR ( Spectral Band Replication)
	public static final int OBJECTTYPE_AAC_SCALABLE = 6;														// AAC Scalable
	public static final int OBJECTTYPE_AAC_TWIN_VQ = 7;															// TwinVQ
	public static final int OBJECTTYPE_AAC_CELP = 8;															// CELP
	public static final int OBJECTTYPE_AAC_HVXC = 9;															// HVXC
	public static final int OBJECTTYPE_AAC_TTSI = 12;															// ttsi( Text-To-Speech Interface)
	public static final int OBJECTTYPE_AAC_MAIN_SYNTH = 13;													// Main Synthesis
	public static final int OBJECTTYPE_AAC_WAVETABLE_SYNTH = 14;												// Wavetable Synthesis
	public static final int OBJECTTYPE_AAC_GENERAL_MIDI = 15;													// General MIDI
	public static final int OBJECTTYPE_AAC_ALGO_SYNTH_AUDIO_FX = 16;											// Algorithmic Synthesis and Audio FX
	public static final int OBJECTTYPE_AAC_ERR_LC = 17;														// Error resilient AAC LC
	public static final int OBJECTTYPE_AAC_ERR_LTP = 19;														// Error resilient AAC LTP
	public static final int OBJECTTYPE_AAC_ERR_SCALABLE = 20;													// Error resilient AAC Scalable
	public static final int OBJECTTYPE_AAC_ERR_TWIN_VQ = 21;													// Error resilient TwinVQ
	public static final int OBJECTTYPE_AAC_ERR_BSAC = 22;														// Error resilient BSAC
	public static final int OBJECTTYPE_AAC_ERR_LD = 23;														// Error resilient AAC LD
	public static final int OBJECTTYPE_AAC_ERR_CELP = 24;														// Error resilient CELP
	public static final int OBJECTTYPE_AAC_ERR_HVXC = 25;														// Error resilient HVXC
	public static final int OBJECTTYPE_AAC_ERR_HILN = 26;														// Error resilient HILN
	public static final int OBJECTTYPE_AAC_ERR_PARAMETRIC = 27;												// Error resilient Parametric
	public static final int OBJECTTYPE_AAC_SCC = 28;															// Scalable-Complexity Coding
	public static final int OBJECTTYPE_HE_AAC_V2 = 29;														// Spectral Band Replication + Parametric Stereo
	public static final int OBJECTTYPE_AAC_MPEG_SURROUND = 30;												// MPEG Surround
	public static final int OBJECTTYPE_AAC_MPEG_1_2_LAYER1 = 32;												// MPEG-1 / MPEG-2 Audio Layer I
	public static final int OBJECTTYPE_AAC_MPEG_1_2_LAYER2 = 33;												// MPEG-1 / MPEG-2 Audio Layer II
	public static final int OBJECTTYPE_AAC_MPEG_1_2_LAYER3 = 34;												// MPEG-1 / MPEG-2 Audio Layer III
	public static final int OBJECTTYPE_AAC_DIRECT_STREAM_TRANSFER = 35;										// DST Direct Stream Transfer
	public static final int OBJECTTYPE_AAC_AUDIO_LOSS_CODING = 36;											// Audio Lossless Coding (ALS)
	public static final int OBJECTTYPE_AAC_SCALABLE_LOSSLESS_CODING = 37;										// Scalable Lossless Coding
	public static final int OBJECTTYPE_AAC_SLS_NON_CORE = 38;													// SLS non-core mode
	public static final int OBJECTTYPE_AAC_ERR_ELD = 39;														// AAC-ELD
	public static final int OBJECTTYPE_AAC_SMR_SIMPLE = 40;													// Symmetric Multi-Rate Simple Profile
	public static final int OBJECTTYPE_AAC_SMR_MAIN = 41;														// Symmetric Multi-Rate Main Profile
	public static final int OBJECTTYPE_AAC_USAC = 42;															// xHE-AAC (USAC)
	public static final int OBJECTTYPE_AAC_SAOC = 43;															// Spatial Audio Object Coding (SAOC)
	public static final int OBJECTTYPE_AAC_LD_MPEG_SURROUND = 44;												// Low Delay MPEG Surround
	public static final int OBJECTTYPE_AAC_SAOC_DE = 45;														// Spatial Audio Object Coding Dialog Enhancement
	public static final int OBJECTTYPE_AAC_AUDIO_SYNC = 46;													// Audio Sync
	
	/**
	 * Linear search of AAC_SAMPLERATES returning the first matching position; a rate not in the
	 * table yields 0, the same as 96000, so a miss looks like a match. E.g. 44100 gives 4, 44000
	 * gives 0.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int index = 0;
		for(int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if(sampleRate == AAC_SAMPLERATES[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same lookup over AAC_CHANNELS: 2 gives 2, 8 gives 7, and an unlisted count such as 7 falls
	 * back to 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int index = 0;
		for(int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if(channelCount == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}

	
	/**
	 * Finds the start of the first ADTS header that is followed directly by another valid header,
	 * so a lone byte pattern that happens to pass the sync check is not taken as a frame start.
	 * Returns dataOffs unchanged when no such pair is found.
	 */
	public static int decodeFirstChunkAACP(byte[] data, int dataOffs, long datalen)
	{		
		int dataStart = dataOffs;
		// Stops 7 bytes before datalen so decodeFrame can read a full header at every tried
		// position.
		for(int i = 0; i < datalen-AACUtils.AAC_HEADER_SIZE; i++)
		{
			AACFrame adtsFrame = AACUtils.decodeFrame(data, dataOffs+i);
			if(adtsFrame != null)
			{
				// The follower header is only tried when this bound holds; otherwise the scan
				// moves on by one byte.
				if(dataOffs+i+adtsFrame.getSize()+AAC_HEADER_SIZE < datalen)
				{
					// getSize includes the header, so this points exactly where the next header
					// must start; e.g. a 371-byte frame at position 10 means the next header is
					// checked at 381.
					AACFrame adtsFrame2 = AACUtils.decodeFrame(data, dataOffs+i+adtsFrame.getSize());
					if(adtsFrame2 != null)
					{
						dataStart = dataOffs+i;
						break;
					}
				}
			}
		}
		
		return dataStart;
	}
	
	/**
	 * Checks the 12-bit sync word, then that the header's frequency index and channel
	 * configuration equal the given indices; profile, length and other fields are not compared.
	 * Bytes off to off+3 must exist in frameData.
	 */
	public static boolean compareFrameParams(byte[] frameData, long offset, int rateIndex, int channelIndex)
	{
		int off = (int)offset;
		
		if ((frameData[off+0] & 0xff) != 0xff || (frameData[off+1] & 0xf0) != 0xf0)
			return false; // Sync bits wrong
		// Bits 5..2 of byte 2 hold the frequency index.
		int frRateIndex = (frameData[off+2] & 0x3c) >> 2;
		// The 3-bit channel configuration spans two bytes: bit 0 of byte 2 is its top bit and bits
		// 7..6 of byte 3 its low two; the byte cast and mask undo Java's sign extension on the
		// shift.
		int frChannelIndex = ((frameData[off+2] & 0x01) << 2) + (((byte)(frameData[off+3] >> 6)) & 0x03);

		if(rateIndex != frRateIndex || channelIndex != frChannelIndex)
			return false;

		return true;
	}

	/**
	 * Writes a 7-byte ADTS header for frame into data[offset..offset+6]; the caller supplies the
	 * room and writes the payload after it. Fields are merged with += on bytes, which works
	 * because each field lands in bits not yet set in that byte.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] data, int offset)
	{
		int rateIndex = frame.getBaseRateIndex();
		int profileIndex = frame.getProfileObjectType();
		// The ADTS profile field has 2 bits storing object type minus one, so only types 1 to 4
		// fit; anything larger, such as HE-AAC type 5 or 29, is written as LC.
		if (profileIndex > 4)
			profileIndex = OBJECTTYPE_AAC_LC;
		
		int channelIndex = frame.getChannelIndex();
		int sizeWithHeader = frame.getSize();
		boolean errorBitsAbsent = frame.isErrorBitsAbsent();

		
		data[offset+0] = (byte)0xff;										// Sync bits...
		// Low nibble: MPEG version bit 0, layer 00, and the protection-absent bit, which is 1 when
		// no CRC follows.
		data[offset+1] = (byte)(0xf0 + (errorBitsAbsent ? 1 : 0));
		// Byte 2 packs profile (2 bits), frequency index (4 bits), a private bit left 0, and the
		// top channel bit.
		data[offset+2] = (byte)((profileIndex-1 & 0x3) << 6);
		data[offset+2] += (byte)(rateIndex << 2 & 0x3c);
		data[offset+2] += (byte)((channelIndex >> 2) & 0x01);
		data[offset+3] = (byte)((channelIndex & 0x03) << 6);
		// The 13-bit frame length is split 2/8/3 over bytes 3, 4 and 5; its lowest three bits go
		// to the top of byte 5 before the shift discards them. E.g. 371 puts 3 in byte 5's top
		// bits, 46 in byte 4 and 0 in byte 3.
		data[offset+5] = (byte)((sizeWithHeader & 0x07) << 5);
		sizeWithHeader >>=3;
		data[offset+4] = (byte)(sizeWithHeader & 0xff);					// Bits 3-10 of frame length
		data[offset+3] += (byte)((sizeWithHeader >> 8) & 0x03);			// Bits 11,12 of frame length
		// Buffer fullness is 11 bits of ones: 0x7ff >> 6 is 0x1f for the low five bits of byte 5,
		// and (0x7ff << 2) & 0xff is 0xfc for the top six bits of byte 6.
		data[offset+5] += (byte)(0x7ff >> 6);							// Buffer fullness 0x7ff
		data[offset+6] = (byte)((0x7ff << 2) & 0xff); 
		
		// The last 2 header bits hold the raw data block count minus one, copied from the frame.
		int rdb = frame.getRdb();
		data[offset+6] += (byte)(rdb & 0x03);
	}

	
	/**
	 * Parses an ADTS header at offset into a new AACFrame, returning null for a bad sync word, an
	 * out-of-table frequency index or a zero length; any CRC and the payload are not read. Seven
	 * bytes must be available from offset.
	 */
	public static AACFrame decodeFrame(byte[] frameData, long offset)
	{
		int off = (int)offset;
		
		if ((frameData[off+0] & 0xff) != 0xff || (frameData[off+1] & 0xf0) != 0xf0)
			return null; // Sync bits wrong

		int sizeWithHeader = 0;
		// Set means protection absent, so no 2-byte CRC follows the header.
		boolean errorBitsAbsent = ((frameData[off+1] & 0x01) == 1);
		// The 2-bit profile is stored minus one, so adding 1 gives object type 1 to 4; e.g. bits
		// 01 give LC (2).
		int profileObjectType = ((frameData[off+2] >> 6) & 0x3) + 1;
		int rateIndex = ((frameData[off+2] & 0x3c) >> 2);
		// The 4-bit field can hold 0 to 15 but the table has 13 entries, so indices 13, 14 and 15
		// reject the header.
		if (rateIndex < 0 || rateIndex >= AAC_SAMPLERATES.length)
			return null;

		int sampleRate = AAC_SAMPLERATES[rateIndex];
		int channelIndex = ((frameData[off+2] & 0x01) << 2) + (((byte)(frameData[off+3] >> 6)) & 0x03);
		// Three bits give at most 7, which always lies inside the 8-entry table.
		if (channelIndex < 0 || channelIndex >= AAC_CHANNELS.length)
			return null;

		int channels = AAC_CHANNELS[channelIndex];
		// Rebuilds the 13-bit length from byte 3 bits 1..0, all of byte 4 and byte 5 bits 7..5;
		// e.g. 0, 46 and 3 give (0*256+46)*8+3 = 371 bytes, header included.
		sizeWithHeader = ((frameData[off+3] & 0x03) << 8) + (frameData[off+4] & 0xff);	// Bits 3-12 of frame length
		sizeWithHeader <<=3;
		sizeWithHeader += ((frameData[off+5] >> 5) & 0x07);
		// A zero length would make decodeFirstChunkAACP test the follower at the same position, so
		// it is rejected.
		if (sizeWithHeader <= 0)
			return null;

		// Low 2 bits of byte 6: raw data blocks in the frame minus one.
		int rdb = (frameData[off+6] & 0x03);

		AACFrame frame = new AACFrame();
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRdb(rdb);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		frame.setSize(sizeWithHeader);
		frame.setErrorBitsAbsent(errorBitsAbsent);
		frame.setProfileObjectType(profileObjectType);
		
		return frame;
	}
	
	/**
	 * True for indices 0 to 12, the positions present in AAC_SAMPLERATES; 15, the literal-rate
	 * escape, gives false.
	 */
	static boolean isSampleRateIndexValid(int index)
	{
		return (index >= 0 && index < AAC_SAMPLERATES.length);
	}
	
	/**
	 * Writes the 2-byte short AudioSpecificConfig: 5-bit object type, 4-bit frequency index, 4-bit
	 * channel configuration, then three zero bits for the frame-length, core-coder and extension
	 * flags. Only object types below 32 and indices below 16 fit without spilling into
	 * neighbouring fields. E.g. LC (2), 44100 (index 4) and stereo (2) give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame,byte[] codecConfig, int offset)
	{
		int objectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();

		codecConfig[offset+0] = (byte)(objectType << 3);
		// The top three bits of the frequency index finish byte 0; its lowest bit becomes bit 7 of
		// byte 1, the byte cast dropping the rest.
		codecConfig[offset+0] += (byte)(rateIndex >> 1);
		codecConfig[offset+1] = (byte)(rateIndex << 7);
		codecConfig[offset+1] += (byte)(channelIndex << 3);
	}
	
	/**
	 * Maps an object type to a display string; each case passes its own computed arguments to the
	 * replace helper, and key is fetched once and used only to pick between the two argument forms
	 * in each case. Values 10, 11, 18 and 31 have no constant above but still have cases.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String name = null;
		int key = CommandInterfaceRequestEncoder$1.replace();
		switch(profileObjectType)
		{
		case OBJECTTYPE_AAC_MAIN :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key!=0?CommandInterfaceRequestEncoder$1.replace("", 125):"", 29 * 35);
			break;
		case OBJECTTYPE_AAC_LC :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 115), 19 * 21);
			break;
		case OBJECTTYPE_AAC_SSR :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?CommandInterfaceRequestEncoder$1.replace("", 92):"", 43 * 49);
			break;
		case OBJECTTYPE_AAC_LTP :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?LiveStreamRecorderBase$1.regionMatches(99, ""):"", 559 / 93);
			break;
		case OBJECTTYPE_HE_AAC_V1 :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key!=0?CommandInterfaceRequestEncoder$1.replace("", 16):"", 668 / 133);
			break;
		case OBJECTTYPE_AAC_SCALABLE :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 75), 1351 / 246);
			break;
		case OBJECTTYPE_AAC_TWIN_VQ :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(28, ""), 908 / 165);
			break;
		case OBJECTTYPE_AAC_CELP :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key!=0?LiveStreamRecorderBase$1.regionMatches(48, ""):"", 247 / 46);
			break;
		case OBJECTTYPE_AAC_HVXC :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(117, ""), 107 - 80);
			break;
		case 10 :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 92), 21 * 41);
			break;
		case 11 :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 87), 43 * 13);
			break;
		case OBJECTTYPE_AAC_TTSI :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(5, ""), 19 - 5);
			break;
		case OBJECTTYPE_AAC_MAIN_SYNTH :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 79), -29 - -37);
			break;
		case OBJECTTYPE_AAC_WAVETABLE_SYNTH :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key!=0?LiveStreamRecorderBase$1.regionMatches(121, ""):"", 65 + 39);
			break;
		case OBJECTTYPE_AAC_GENERAL_MIDI :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?CommandInterfaceRequestEncoder$1.replace("", 40):"", -42 - 31);
			break;
		case OBJECTTYPE_AAC_ALGO_SYNTH_AUDIO_FX :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(65, ""):"", 61 * 31);
			break;
		case OBJECTTYPE_AAC_ERR_LC :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 25), -29 - 9);
			break;
		case 18 :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 24), 51 * 39);
			break;
		case OBJECTTYPE_AAC_ERR_LTP :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?CommandInterfaceRequestEncoder$1.replace("", 123):"", 56 - 10);
			break;
		case OBJECTTYPE_AAC_ERR_SCALABLE :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(108, ""):"", 239 / 60);
			break;
		case OBJECTTYPE_AAC_ERR_TWIN_VQ :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 119), 751 / 160);
			break;
		case OBJECTTYPE_AAC_ERR_BSAC :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(60, ""):"", 119 + 72);
			break;
		case OBJECTTYPE_AAC_ERR_LD :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 90), 29 * 53);
			break;
		case OBJECTTYPE_AAC_ERR_CELP :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?LiveStreamRecorderBase$1.regionMatches(79, ""):"", 115 + 95);
			break;
		case OBJECTTYPE_AAC_ERR_HVXC :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(111, ""):"", 75 - 26);
			break;
		case OBJECTTYPE_AAC_ERR_HILN :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key==0?"":LiveStreamRecorderBase$1.regionMatches(107, ""), 69 + 76);
			break;
		case OBJECTTYPE_AAC_ERR_PARAMETRIC :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?CommandInterfaceRequestEncoder$1.replace("", 40):"", -7 - -38);
			break;
		case OBJECTTYPE_AAC_SCC :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key!=0?LiveStreamRecorderBase$1.regionMatches(31, ""):"", 42 + 14);
			break;
		case OBJECTTYPE_HE_AAC_V2 :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key!=0?CommandInterfaceRequestEncoder$1.replace("", 34):"", -11 - -10);
			break;
		case OBJECTTYPE_AAC_MPEG_SURROUND :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?CommandInterfaceRequestEncoder$1.replace("", 57):"", -62 - 11);
			break;
		case 31 :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key==0?"":LiveStreamRecorderBase$1.regionMatches(124, ""), 34 - 41);
			break;
		case OBJECTTYPE_AAC_MPEG_1_2_LAYER1 :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(57, ""):"", 125 - 88);
			break;
		case OBJECTTYPE_AAC_MPEG_1_2_LAYER2 :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 3), 48 - 8);
			break;
		case OBJECTTYPE_AAC_MPEG_1_2_LAYER3 :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?CommandInterfaceRequestEncoder$1.replace("", 67):"", 13 * 29);
			break;
		case OBJECTTYPE_AAC_DIRECT_STREAM_TRANSFER :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(55, ""), 870 / 148);
			break;
		case OBJECTTYPE_AAC_AUDIO_LOSS_CODING :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(98, ""):"", 771 / 131);
			break;
		case OBJECTTYPE_AAC_SCALABLE_LOSSLESS_CODING :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key!=0?CommandInterfaceRequestEncoder$1.replace("", 17):"", 40 - 32);
			break;
		case OBJECTTYPE_AAC_SLS_NON_CORE :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 82), 35 * 11);
			break;
		case OBJECTTYPE_AAC_ERR_ELD :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key!=0?LiveStreamRecorderBase$1.regionMatches(61, ""):"", 13 * 27);
			break;
		case OBJECTTYPE_AAC_SMR_SIMPLE :
			name = CommandInterfaceRequestEncoder$1.replace(key*4%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 41), -53 - -49);
			break;
		case OBJECTTYPE_AAC_SMR_MAIN :
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?LiveStreamRecorderBase$1.regionMatches(114, ""):"", 332 / 50);
			break;
		case OBJECTTYPE_AAC_USAC :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key!=0?LiveStreamRecorderBase$1.regionMatches(120, ""):"", 850 / 231);
			break;
		case OBJECTTYPE_AAC_SAOC :
			name = CommandInterfaceRequestEncoder$1.replace(key*3%key!=0?CommandInterfaceRequestEncoder$1.replace("", 11):"", -31 - -20);
			break;
		case OBJECTTYPE_AAC_LD_MPEG_SURROUND :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key!=0?LiveStreamRecorderBase$1.regionMatches(54, ""):"", -54 - 3);
			break;
		case OBJECTTYPE_AAC_SAOC_DE :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key==0?"":LiveStreamRecorderBase$1.regionMatches(76, ""), 367 / 111);
			break;
		case OBJECTTYPE_AAC_AUDIO_SYNC :
			name = CommandInterfaceRequestEncoder$1.replace(key*2%key==0?"":CommandInterfaceRequestEncoder$1.replace("", 114), 49 * 19);
			break;
		default :
			// Unlisted types still get a distinct string because the decimal type number is
			// appended.
			name = CommandInterfaceRequestEncoder$1.replace(key*5%key!=0?CommandInterfaceRequestEncoder$1.replace("", 105):"", 42 + 11) + profileObjectType + "";
			break;
		}
		return name;
	}

	/**
	 * Decodes an AudioSpecificConfig at offset into a new AACFrame. The first two bytes are always
	 * read for the short form; when more than two bytes remain, a bit reader re-parses the whole
	 * config, including escaped object types, literal 24-bit rates, GASpecificConfig fields and
	 * SBR/PS signalling. The frame's profile object type is the core type, with any SBR or PS type
	 * kept as the extended object type.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] arrayOfByte,int offset)
	{
		AACFrame frame = null;
		int bufLen = arrayOfByte.length - offset;
		int sampleRate = 0;
		int channels = 0;
		int frameLength = 0;
		// Short-form parse of the first 16 bits; it stands as the result when exactly two bytes
		// remain, in which case no frame length is set.
		int objectType = (arrayOfByte[offset] & 0xF8) >> 3;
		// The 4-bit frequency index straddles the byte boundary: low 3 bits of byte 0, then bit 7
		// of byte 1.
		int sampleRateIndex = ((arrayOfByte[offset] & 0x7) << 1) + (((arrayOfByte[(offset + 1)] & 0x80) >> 7) & 0x1);
		int chanType = (arrayOfByte[(offset + 1)] & 0x7F) >> 3;
		int exObjectType = 0;
		int sampleRateIndexEOT = 0;
		int sbrPresent = 0;
		int psPresent = 0;
		// Keeps the first signalled type, because objectType is replaced by the core type once
		// explicit SBR or PS is read.
		int baseObjectType = objectType;

		if (bufLen > 2)
		{
			try
			{
				BitReaderFast br = new BitReaderFast(arrayOfByte, offset, arrayOfByte.length-offset);

				objectType = br.getInt(5);
				// 31 is the escape value: the real type is 32 plus the next 6 bits.
				if (objectType == 31)
				{
					objectType = 32 + br.getInt(6);
				}
				baseObjectType = objectType;

				sampleRateIndex = br.getInt(4);
				// Index 15 means the rate follows as a literal 24-bit value instead of a table
				// index.
				if (sampleRateIndex == 15) {
					sampleRate = br.getInt(24);
				}
				chanType = br.getInt(4);

				// explicit SBR / PS signalling
				if ((objectType == 5) || (objectType == 29)) {
					sbrPresent = 1;
					if (objectType == 29) {
						psPresent = 1;
					}
					// Types 5 and 29 both set 5 here; the result becomes 29 after parsing only
					// when PS was signalled and the first type was 29.
					exObjectType = 5;
					sampleRateIndexEOT = br.getInt(4);
					if (sampleRateIndexEOT == 15) {
						sampleRate = br.getInt(24);
					}

					// The core object type follows the extension rate, with the same 31 escape,
					// and replaces objectType; e.g. 5, base index 6, extension index 3, then core
					// 2 ends as LC.
					objectType = br.getInt(5);
					if (objectType == 31) {
						objectType = 32 + br.getInt(6);
					}
					// For type 22 an extension channel configuration follows and replaces
					// chanType.
					if (objectType == 22) {
						chanType = br.getInt(4);
					}
				}
				// GASpecificConfig exists only for these core types; its fields are read in order
				// mainly to advance the reader toward the sync extension, and only the frame
				// length is kept.
				switch (objectType)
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
					// frameLengthFlag: 1 selects 960-sample frames, 0 the usual 1024.
					if (br.getInt(1) == 1) {
						frameLength = 960;
					} else {
						frameLength = 1024;
					}

					// dependsOnCoreCoder: when set, a 14-bit core coder delay follows and is
					// skipped.
					if (br.getInt(1) == 1) {
						br.getInt(14);
					}
					int extensionFlag = br.getInt(1);

					// Scalable types carry a 3-bit layer number.
					if ((objectType == 6) || (objectType == 20)) {
						br.getInt(3);
					}
					if (extensionFlag == 1)
					{
						// For type 22, 16 bits of sub-frame count and layer length are skipped.
						if (objectType == 22) {
							br.getInt(16);
						}
						// The three error-resilience flags for sections, scale factors and
						// spectral data.
						if ((objectType == 17) || (objectType == 19) || (objectType == 20) || (objectType == 23)) {
							br.getInt(3);
						}
						// extensionFlag3, skipped.
						br.getInt(1);
					}
					break;
				default:
					break;
				}
				// Error-resilient types carry a 2-bit epConfig; value 3 adds one more flag bit,
				// which is skipped.
				switch (objectType)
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
					if (br.getInt(2) == 3) {
						br.getInt(1);
					}
					break;
				default:
					break;
				}

				// backward compatible SBR / PS signalling via sync extension
				if ((exObjectType != 5) && (br.bitTotal - br.bitCurr >= 16) && (br.getInt(11) == 695))
				{
					// Reached only when no explicit SBR/PS was read, at least 16 bits remain and
					// the next 11 bits equal the sync-extension marker 695; the short-circuit
					// means those 11 bits are not read at all when too few bits remain.
					exObjectType = br.getInt(5);
					if (exObjectType == 31)
					{
						exObjectType = 32 + br.getInt(6);
					}

					if (exObjectType == 5)
					{
						// For SBR the flag says whether SBR is used; only then is an extension
						// frequency index read, and a further 11-bit marker 1352 with at least 12
						// bits left introduces a PS flag.
						sbrPresent = (br.getInt(1) == 1 ? 1 : 0);
						if (sbrPresent != 0)
						{
							sampleRateIndexEOT = br.getInt(4);
							if (sampleRateIndexEOT == 15)
							{
								sampleRate = br.getInt(24);
							}
							if ((br.bitTotal - br.bitCurr >= 12) && (br.getInt(11) == 1352))
							{
								psPresent = (br.getInt(1) == 1 ? 1 : 0);
							}
						}
					}

					// For type 29 PS is implied; when SBR is also flagged, the extension rate and
					// a channel configuration follow, the latter replacing chanType.
					if (exObjectType == 29)
					{
						psPresent = 1;
						sbrPresent = (br.getInt(1) == 1 ? 1 : 0);
						if (sbrPresent != 0)
						{
							sampleRateIndexEOT = br.getInt(4);
							if (sampleRateIndexEOT == 15) {
								sampleRate = br.getInt(24);
							}
							chanType = br.getInt(4);
						}
					}
					// An extension that ends up without SBR is dropped, so the frame reports no
					// extended type.
					if (sbrPresent == 0) {
						exObjectType = 0;
					}
				}
			}
			catch (Exception e)
			{
				// Any reader failure, such as running past the buffer, drops the extension type;
				// fields parsed before the failure stay in place.
				exObjectType = 0;
			}
		}
		
		
		// A config that began as type 29 and has PS set reports 29 rather than 5 as its extended
		// type.
		if ((exObjectType == 5) && (psPresent != 0) && (baseObjectType == 29)) {
			exObjectType = 29;
		} 
		// Rate priority: a literal 24-bit rate wins (the last one read, if both base and extension
		// gave one), then the extension index when an extension is kept, then the base index. E.g.
		// base index 6 with SBR index 3 gives 48000, while base index 6 alone gives 24000.
		if ((sampleRate == 0) && (exObjectType > 0) && (isSampleRateIndexValid(sampleRateIndexEOT))) {
			sampleRate = AAC_SAMPLERATES[sampleRateIndexEOT];
		}
		if ((sampleRate == 0) && (isSampleRateIndexValid(sampleRateIndex))) {
			sampleRate = AAC_SAMPLERATES[sampleRateIndex];
		}
		// Channel configurations 8 to 15 have no table entry and leave channels at 0, while
		// chanType itself is still stored.
		if ((chanType >= 0) && (chanType < AAC_CHANNELS.length)) {
			channels = AAC_CHANNELS[chanType];
		}
		
		frame = new AACFrame();
		frame.setProfileObjectType(objectType);
		if (exObjectType > 0)
		{
			frame.setExtendedObjectType(exObjectType);
			// An extension index of 0 is not passed to the frame.
			if (sampleRateIndexEOT > 0) {
				frame.setRateIndexEOT(sampleRateIndexEOT);
			}
		}
		
		frame.setChannelIndex(chanType);
		frame.setChannels(channels);
		// The stored rate index is the base one, possibly 15, even when sampleRate came from the
		// extension or a literal value.
		frame.setRateIndex(sampleRateIndex);
		frame.setSampleRate(sampleRate);
		// Frame length is set only when GASpecificConfig was parsed.
		if (frameLength != 0) {
			frame.setFrameLength(frameLength);
		}
		return frame;
	}
	
	/**
	 * Returns a copy of length bytes of the config from offset, unchanged. decodeAACCodecConfig
	 * runs first and reads the bytes at offset and offset+1, so a buffer without them throws
	 * before the copy.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfig, int offset, int length)
	{
		decodeAACCodecConfig(codecConfig, offset);
		byte[] buf = new byte[length];
		System.arraycopy(codecConfig, offset, buf, 0, length);
		return buf;
	}

}

/*
 * Builds 188-byte MPEG-2 transport stream packets (PAT, PMT and PCR-carrying packets) into a
 * caller's byte array at a given offset, and maps numeric codec ids to the stream type codes that
 * the PMT lists. The writers lay out header and table bytes from the packet start and put the low
 * four bits of syncCounter into the continuity counter of the header. They then pad the rest of
 * the packet with fillBlock. The PMT writers append entries first, then patch the section length
 * byte, and only then run the CRC, because the CRC covers that length byte.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

/**
 * Holds no state: every method writes only into the buffer it is given, which must have
 * TS_PACKETLEN bytes free from offset.
 */
public class TransportStreamUtils {
	/**
	 * Every fill method pads up to this length, so a packet always ends at offset+188.
	 */
	public static final int TS_PACKETLEN = 188;

	/**
	 * Both unknown types are 0, and the PMT writers leave out any stream whose type is 0.
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0f;
	public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1b;
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8a;

	/**
	 * Only codec 7 maps (to 0x1b). Any other value gives 0, so the PMT drops the video entry and
	 * takes its PCR PID from audio.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		int streamType = STREAM_TYPE_VIDEO_UNKNOWN;
		switch(videoCodec)
		{
		case 7:
			streamType = STREAM_TYPE_VIDEO_H264;
			break;
		}
		
		return streamType;
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		// Passes -1 as the profile.
		return audioCodecToStreamType(audioCodec, -1);
	}

	/**
	 * Codec 2 gives 0x04 and codec 10 gives 0x0f. Every other codec gives 0, so no audio entry is
	 * written.
	 */
	public static int audioCodecToStreamType(int audioCodec, int aacProfile)
	{
		int streamType = STREAM_TYPE_AUDIO_UNKNOWN;
		switch(audioCodec)
		{
		case 2:
			streamType = STREAM_TYPE_AUDIO_MPEG2;
			break;
		case 10:
			streamType = STREAM_TYPE_AUDIO_AAC;
			break;
		}
		
		return streamType;
	}
	
	/**
	 * len must not exceed RTPMPEGTSFill.FILL or the room left in buffer, or System.arraycopy
	 * throws IndexOutOfBoundsException; a len of 0 copies nothing.
	 */
	public static void fillBlock(byte[] buffer, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, buffer, offset, len);
	}
	
	/**
	 * The PCR is given in milliseconds; discontinuity sets the adaptation field's discontinuity
	 * indicator.
	 */
	public static void fillPCR(byte[] buffer, int offset, long syncCounter, boolean discontinuity, long PCRms)
	{
	    byte[] PCR = {};

	    int PCRPacketOffset = 0;

	    System.arraycopy(PCR, 0, buffer, offset+PCRPacketOffset, PCR.length);
	    
	    // Clears the low nibble, then ORs in syncCounter & 15 ('-' binds tighter than '&'), so a
	    // counter of 21 is stored as 5 and wraps every 16 packets.
	    buffer[offset+PCRPacketOffset+3] &= ~((1<<4) - 1);
	    buffer[offset+PCRPacketOffset+3] |= (byte)(syncCounter & (1<<4) - 1);										// packet counter

	    // adaptation field with PCR
	    if (discontinuity)
	    	buffer[offset+PCRPacketOffset+5] |= 0x80;	// discontinuity indicator
	    
		// Times 90 turns milliseconds into 90 kHz ticks (1000 ms gives 90000), and the shift by 7
		// lifts the 33-bit base to the top of a 40-bit field.
		byte[] pcrBytes = BufferUtils.longToByteArray((PCRms*90L)<<7);

		// 0x7e sets the six reserved bits and leaves the extension's top bit 0; the base's last
		// bit comes from the top bit of pcrBytes[7].
		buffer[offset+PCRPacketOffset+6 + 4] = (byte)(0x7e + (pcrBytes[7] & 0x80));
		buffer[offset+PCRPacketOffset+6 + 3] = (byte)(0xff & pcrBytes[6]);
		buffer[offset+PCRPacketOffset+6 + 2] = (byte)(0xff & pcrBytes[5]);
		buffer[offset+PCRPacketOffset+6 + 1] = (byte)(0xff & pcrBytes[4]);
		buffer[offset+PCRPacketOffset+6 + 0] = (byte)(0xff & pcrBytes[3]);
		
		// Pads from the end of the template to the end of the packet.
		fillBlock(buffer, offset+PCR.length, TS_PACKETLEN-PCR.length);
	}

	public static void fillPATWrong(byte[] buffer, int offset, long syncCounter, int muxRate, int progNum)
	{
		int PATPacketOffset = 0;
		buffer[offset+PATPacketOffset++] = (byte)0x47;											// SYNC byte

		byte[] PAT = {};
		
		// A muxRate of 0 picks the first template, and any other value picks the second.
		if (muxRate == 0)
			PAT = BufferUtils.decodeHexString(Base64.valueOf("", 63 * 3));
		else
			PAT = BufferUtils.decodeHexString(FileChunk.lastIndexOf(1506 / 251, ""));
		
		// The template is copied from offset itself, so it lands over the sync byte written just
		// above.
		System.arraycopy(PAT, 0, buffer, offset, PAT.length);

	    buffer[offset+PATPacketOffset+3] &= ~((1<<4) - 1);
	    buffer[offset+PATPacketOffset+3] |= (byte)(syncCounter & (1<<4) - 1);										// packet counter

		fillBlock(buffer, offset+PAT.length, TS_PACKETLEN-PAT.length);
	}

	/**
	 * Copies the decoded template to the packet start, stamps the continuity counter in byte 3 and
	 * pads the rest.
	 */
	public static void fillPAT(byte[] buffer, int offset, long syncCounter)
	{
		byte[] PAT = {};
		PAT = BufferUtils.decodeHexString(Base64.valueOf("", 57 * 15));
		System.arraycopy(PAT, 0, buffer, offset, PAT.length);

		int PATPacketOffset = 0;
	    buffer[offset+PATPacketOffset+3] &= ~((1<<4) - 1);
	    buffer[offset+PATPacketOffset+3] |= (byte)(syncCounter & (1<<4) - 1);										// packet counter

		fillBlock(buffer, offset+PAT.length, TS_PACKETLEN-PAT.length);
		
	}
	
	public static void fillPMT(byte[] buffer, int offset, long syncCounter, int videoPID, int audioPID, int videoCodecType, int audioCodecType)
	{
		// id3PID -1 means no ID3 entries, since they are written only for positive PIDs.
		fillPMT(buffer, offset, syncCounter, videoPID, audioPID, -1, videoCodecType, audioCodecType);
	}
	
	public static void fillPMT(byte[] buffer, int offset, long syncCounter, int videoPID, int audioPID, int id3PID, int videoCodecType, int audioCodecType)
	{
		// The PCR PID stays enabled.
		fillPMT(buffer, offset, syncCounter, false, videoPID, audioPID, id3PID, videoCodecType, audioCodecType);
	}

	public static void fillPMT(byte[] buffer, int offset, long syncCounter, boolean disablePCRPID, int videoPID, int audioPID, int videoCodecType, int audioCodecType)
	{
		fillPMT(buffer, offset, syncCounter, disablePCRPID, videoPID, audioPID, -1, videoCodecType, audioCodecType);
	}

	// the codec configs are not written into the table: its streams carry no codec descriptors
	public static void fillPMT(byte[] buffer, int offset, long syncCounter, boolean disablePCRPID, int videoPID, int audioPID, int id3PID, int videoCodecType, int audioCodecType, MediaCodecInfoVideo videoConfig, MediaCodecInfoAudio audioConfig, boolean forceAudioDescriptor)
	{
		fillPMT(buffer, offset, syncCounter, disablePCRPID, videoPID, audioPID, id3PID, videoCodecType, audioCodecType);
	}

	// disablePCRPID: the table names no PCR stream (PID 0x1fff)
	private static void fillPMT(byte[] buffer, int offset, long syncCounter, boolean disablePCRPID, int videoPID, int audioPID, int id3PID, int videoCodecType, int audioCodecType)
	{
		// PMT is sent on PID 0x0fff.
		int usePID = 0x0fff;
		int pmtPos = 0;
		
		// Transport Packet Header
		buffer[offset+pmtPos++] = (byte)0x47;											// SYNC byte
		// 0x40 is payload_unit_start; 0x0fff>>8 masked to five bits gives 0x0f, so this byte is
		// 0x4f and the next is 0xff.
		buffer[offset+pmtPos++] = (byte)(0x40 | ((0x001f & (usePID>>8))));				// flags + (PID>>8)	
		buffer[offset+pmtPos++] = (byte)(0x00ff & usePID);								// (PID & 0xff)
		// 0x10 sets adaptation_field_control to payload only, with no adaptation field.
		buffer[offset+pmtPos++] = (byte)(0x10 | (syncCounter & 0x0f));					// (adaptation flag & syncCounter)

		// Packet Data
		buffer[offset+pmtPos++] = (byte)(0x00); 										// pointer
		
		buffer[offset+pmtPos++] = (byte)(0x02); 										// Table ID (program map section)
		// Top length nibble stays 0 and only the next byte is patched later, so the section must
		// stay under 256 bytes.
		buffer[offset+pmtPos++] = (byte)(0xb0);											// Section syntax indicator & Reserved & Section length
		buffer[offset+pmtPos++] = (byte)(0x00); 										// Section length		
		// sectionStart is 8; section length counts bytes from here through the CRC.
		int sectionStart = pmtPos;
		buffer[offset+pmtPos++] = (byte)(0x00);											// Program Number		
		buffer[offset+pmtPos++] = (byte)(0x01);											// Program Number		
		// 0xc1: reserved bits set, version 0, current_next_indicator 1.
		buffer[offset+pmtPos++] = (byte)(0xc1); 										// flags (current_next_indicator & version_number & Reserved)
		buffer[offset+pmtPos++] = (byte)(0x00); 										// Section number
		buffer[offset+pmtPos++] = (byte)(0x00); 										// Last section number

		// PCR PID
		int pcrPID = videoPID;
		// PCR follows video, falls back to audio when there is no video, and disablePCRPID
		// overrides both.
		if (videoCodecType == STREAM_TYPE_VIDEO_UNKNOWN)
			pcrPID = audioPID;
		if (disablePCRPID)
			pcrPID = 0x1fff;

		// 0xe0 holds the three reserved bits; the top five bits of the 13-bit PID are added, so
		// 0x1fff becomes 0xff 0xff.
		buffer[offset+pmtPos++] = (byte)(0xe0 + (pcrPID>>8));	// PCR PID
		buffer[offset+pmtPos++] = (byte)(0x00ff & pcrPID); 						// PCR PID
		buffer[offset+pmtPos++] = (byte)(0xf0);									// program info length
		// 0x11 is the 17 bytes of program descriptor written below.
		buffer[offset+pmtPos++] = (byte)(id3PID > 0 ? 0x11:0x00);				// program info length

		// The ID3 block adds 37 bytes: a 17-byte program descriptor, plus a 5-byte stream entry
		// with a 15-byte descriptor.
		if (id3PID > 0)
		{
			//	ID3v2
			buffer[offset+pmtPos++] = (byte)(0x25);
			// Descriptor length 15, plus tag and length bytes, makes the 17 declared above.
			buffer[offset+pmtPos++] = (byte)(0x0f);
			buffer[offset+pmtPos++] = (byte)(0xff);
			buffer[offset+pmtPos++] = (byte)(0xff);
			buffer[offset+pmtPos++] = (byte)(0x49);
			buffer[offset+pmtPos++] = (byte)(0x44);
			buffer[offset+pmtPos++] = (byte)(0x33);
			buffer[offset+pmtPos++] = (byte)(0x20);

			buffer[offset+pmtPos++] = (byte)(0xff);
			buffer[offset+pmtPos++] = (byte)(0x49);
			buffer[offset+pmtPos++] = (byte)(0x44);
			buffer[offset+pmtPos++] = (byte)(0x33);
			buffer[offset+pmtPos++] = (byte)(0x20);

			buffer[offset+pmtPos++] = (byte)(0x00);
			buffer[offset+pmtPos++] = (byte)(0x1f);								// flags
			buffer[offset+pmtPos++] = (byte)(0x00);								// flags
			buffer[offset+pmtPos++] = (byte)0x01;

			buffer[offset+pmtPos++] = (byte)0x15;								// stream type
			buffer[offset+pmtPos++] = (byte)(0xe0 + (id3PID>>8));	// elementary PID
			buffer[offset+pmtPos++] = (byte)(0x00ff & id3PID); 					// elementary PID
			buffer[offset+pmtPos++] = (byte)(0xf0);								// ES info length
			// ES info length 15 matches the descriptor bytes that follow.
			buffer[offset+pmtPos++] = (byte)(0x0f);
			
			buffer[offset+pmtPos++] = (byte)(0x26);
			buffer[offset+pmtPos++] = (byte)(0x0d);
			buffer[offset+pmtPos++] = (byte)0xff;
			buffer[offset+pmtPos++] = (byte)0xff;
			buffer[offset+pmtPos++] = (byte)0x49;
			buffer[offset+pmtPos++] = (byte)0x44;
			buffer[offset+pmtPos++] = (byte)0x33;
			buffer[offset+pmtPos++] = (byte)0x20;
			buffer[offset+pmtPos++] = (byte)0xff;
			buffer[offset+pmtPos++] = (byte)0x49;
			buffer[offset+pmtPos++] = (byte)0x44;
			buffer[offset+pmtPos++] = (byte)0x33;
			buffer[offset+pmtPos++] = (byte)0x20;
			buffer[offset+pmtPos++] = (byte)0x00;
			buffer[offset+pmtPos++] = (byte)0x0f;
		}
		
		// Video stream info
		if (videoCodecType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			// Each entry is 5 bytes: type, 13-bit PID with reserved bits, and a zero ES info
			// length.
			buffer[offset+pmtPos++] = (byte)videoCodecType;				// stream type
			buffer[offset+pmtPos++] = (byte)(0xe0 + (videoPID>>8));	// elementary PID
			buffer[offset+pmtPos++] = (byte)(0x00ff & videoPID); 					// elementary PID
			buffer[offset+pmtPos++] = (byte)(0xf0);								// ES info length
			buffer[offset+pmtPos++] = (byte)(0x00);
		}

		// Audio stream info
		if (audioCodecType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buffer[offset+pmtPos++] = (byte)audioCodecType;				// stream type
			buffer[offset+pmtPos++] = (byte)(0xe0 + (audioPID>>8));	// elementary PID
			buffer[offset+pmtPos++] = (byte)(0x00ff & audioPID); 					// elementary PID
			buffer[offset+pmtPos++] = (byte)(0xf0);								// ES info length
			buffer[offset+pmtPos++] = (byte)(0x00);
		}

		int sectionEnd = pmtPos;
		// With video and audio and no ID3, sectionEnd is 8+9+10=27, so pmtLength is 19+4=23,
		// including the 4 CRC bytes.
		int pmtLength = sectionEnd - sectionStart + 4;

		// Adds into the 0 written earlier.
		buffer[offset+sectionStart-1] += pmtLength;
		
	    // CRC starts from all ones.
	    int crc = 0xffffffff;		
	    
		// CRC covers the section from the table ID up to here
		crc = (int)BufferUtils.doCRC32(crc, buffer, offset+5, pmtLength-1);
		// Writes the low byte of the returned value first. The arithmetic shift can smear sign
		// bits, but only the four original bytes are ever stored.
		for(int i=0; i<4; i++)
		{
			buffer[offset+pmtPos++] = (byte)(crc & 0xff);
			crc >>= 8;
		}
		
		// The largest PMT, with ID3, video and audio, ends at pmtPos 68, so padding is at least
		// 120 bytes.
		fillBlock(buffer, offset+pmtPos, TS_PACKETLEN-pmtPos);
	}

	/**
	 * Same layout as fillPMT without ID3 entries or a PCR override, so the PCR PID is always the
	 * video PID, or the audio PID when there is no video.
	 */
	public static void fillPMT2(byte[] buffer, int offset, long syncCounter, int videoPID, int audioPID, int videoCodecType, int audioCodecType)
	{
		int usePID = 0xfff;
		int pmtPos = 0;
		
		buffer[offset+pmtPos++] = (byte)0x47;
		buffer[offset+pmtPos++] = (byte)(0x40 | ((0x001f & (usePID>>8))));
		buffer[offset+pmtPos++] = (byte)(0x00ff & usePID);
		buffer[offset+pmtPos++] = (byte)(0x10 | (syncCounter & 0x0f));

		buffer[offset+pmtPos++] = (byte)(0x00); 		// pointer
		
		buffer[offset+pmtPos++] = (byte)(0x02); 		// ID

		buffer[offset+pmtPos++] = (byte)(0xb0);
		buffer[offset+pmtPos++] = (byte)(0x00); 		// Section Length
		int sectionStart = pmtPos;
		buffer[offset+pmtPos++] = (byte)(0x00);
		buffer[offset+pmtPos++] = (byte)(0x01);
		buffer[offset+pmtPos++] = (byte)(0xc1); 		// bits
		buffer[offset+pmtPos++] = (byte)(0x00); 		// Section
		buffer[offset+pmtPos++] = (byte)(0x00); 		// LastSection

		// PCR PID
		int pcrPID = videoPID;
		if (videoCodecType == STREAM_TYPE_VIDEO_UNKNOWN)
			pcrPID = audioPID;

		buffer[offset+pmtPos++] = (byte)(0xe0 + (pcrPID>>8));
		buffer[offset+pmtPos++] = (byte)(0x00ff & pcrPID);
		buffer[offset+pmtPos++] = (byte)(0xf0);
		buffer[offset+pmtPos++] = (byte)(0x00);
	
		// Video stream info
		if (videoCodecType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			buffer[offset+pmtPos++] = (byte)videoCodecType;
			buffer[offset+pmtPos++] = (byte)(0xe0 + (videoPID>>8));
			buffer[offset+pmtPos++] = (byte)(0x00ff & videoPID);
			buffer[offset+pmtPos++] = (byte)(0xf0);
			buffer[offset+pmtPos++] = (byte)(0x00);
		}

		// Audio stream info
		if (audioCodecType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			buffer[offset+pmtPos++] = (byte)audioCodecType;
			buffer[offset+pmtPos++] = (byte)(0xe0 + (audioPID>>8));
			buffer[offset+pmtPos++] = (byte)(0x00ff & audioPID);
			buffer[offset+pmtPos++] = (byte)(0xf0);
			buffer[offset+pmtPos++] = (byte)(0x00);
		}

		int sectionEnd = pmtPos;
		int pmtLength = sectionEnd - sectionStart + 4;

		buffer[offset+sectionStart-1] += pmtLength;
		
	    int crc = 0xffffffff;		
	    
		// CRC covers the section from the table ID up to here
		crc = (int)BufferUtils.doCRC32(crc, buffer, offset+5, pmtLength-1);
		for(int i=0; i<4; i++)
		{
			buffer[offset+pmtPos++] = (byte)(crc & 0xff);
			crc >>= 8;
		}
		
		// Pads from the end of the CRC to the end of the packet.
		fillBlock(buffer, offset+pmtPos, TS_PACKETLEN-pmtPos);
	}
}

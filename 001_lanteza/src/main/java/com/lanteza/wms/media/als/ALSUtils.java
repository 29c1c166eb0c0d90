/*
 * Reads MPEG-4 ALS codec configuration that follows an "ALS\0" marker and fills an ALSFrame with
 * the sample rate, sample count, channel count and format fields. The two byte-array routines scan
 * forward from an offset and decode at every marker they find, so the last marker decides the
 * result. readCodecConfig instead expects a bit reader placed at the marker, reads the full field
 * sequence in stream order, and keeps a copy of the raw config bytes. ParseException marks a
 * config it cannot accept.
 */
package com.lanteza.wms.media.als;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Arrays;

public class ALSUtils
{

	/**
	 * MPEG-4 audio object type number for ALS.
	 */
	public static final int OBJECTTYPE_MPEG4_ALS = 0x24;	// 36

	public static final int ALS_FILE_TYPE_RAW = 0;
	public static final int ALS_FILE_TYPE_WAVE = 1;
	public static final int ALS_FILE_TYPE_RIFF = 2;
	/**
	 * Sixteen entries, so any 4-bit index maps to a value; the trailing -1 entries mark indexes
	 * with no rate.
	 */
	public static final int ALS_SAMPLERATES[] = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350, -1, -1, -1 };
	/**
	 * Eight entries for a 3-bit index; index 7 gives 8 channels rather than 7.
	 */
	public static final int ALS_CHANNELS[] = new int[] { 0, 1, 2, 3, 4, 5, 6, 8 };


	/**
	 * True only when both the channel count and the sample rate equal their references.
	 */
	public static boolean compareFrameParamsShort(int channels, int samplerate, int channelsRef, int samplerateRef)
	{
		try
		{
			if (channels == channelsRef && samplerate == samplerateRef)
				return true;
		} 
		catch (ParseException pe)
		{
			return false;
		}
		return false;
	}

	/**
	 * A null frame counts as a mismatch.
	 */
	public static boolean compareFrameParams(ALSFrame frame, int channelsRef, int samplerateRef)
	{
		try
		{
			if (frame == null)
				return false;
			if (frame.getChannels() == channelsRef && frame.getSampleRate() == samplerateRef)
				return true;
		} 
		catch (ParseException pe)
		{
			return false;
		}
		return false;
	}

	/**
	 * The bounds test needs four readable bytes from offset, so a 10-byte buffer accepts offsets 0
	 * to 6 only.
	 */
	public static boolean isALSFrame(byte[] buf, int offset)
	{
		try
		{
			if (buf == null || offset < 0 || offset > buf.length - 4)
				return false;
			if (buf[offset] == 'A' 
					&& buf[offset + 1] == 'L' 
					&& buf[offset + 2] == 'S'
					&& buf[offset + 3] == 0)
				return true;
		} 
		catch (ParseException pe)
		{
			return false;
		}
		return false;
	}

	/**
	 * Each comparison consumes 8 bits and && stops at the first byte that differs, so a failed
	 * check can leave the reader one to four bytes further on.
	 */
	public static boolean isALSFrame(IBitReader bitReader)
	{
		if (bitReader.getInt(8) == 'A' 
				&& bitReader.getInt(8) == 'L' 
				&& bitReader.getInt(8) == 'S'
				&& bitReader.getInt(8) == 0)
			return true;

		return false;
	}
	
	public static ALSFrame determineALSCodecHeaderSize(byte[] buffer, int offset)
	{
		ALSFrame alsFrame = new ALSFrame();
		int FrameOffset = 0;
		for (int i = offset; i < buffer.length; i++)
			if (isALSFrame(buffer, i))
			{
				// The marker position is recorded three bytes before the match.
				alsFrame.setALSoffSetMarker(i - 3);
				FrameOffset += 4;
				alsFrame.setSampleRate(BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 4, false));
				FrameOffset += 4;
				int samples = BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 4, false);
				// A sample count with all bits set (-1) is stored as 1.
				if (samples == -1)
					samples = 1;
				alsFrame.setSamples(samples);
				FrameOffset += 4;
				// The stored field is the channel count minus one, so 1 means two channels.
				alsFrame.setChannels(BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 2, false) + 1);
				FrameOffset += 2;
				int fType = 0;
				fType = BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 1, false);
				// Keeps only the top three bits of the format byte.
				fType = fType >> 5 & 7;
				FrameOffset += 1;
				FrameOffset += 2; // frame length int 16
				FrameOffset += 1; // seek info
				int MCC = 0;
				// ADVANCED MULTI CHANNEL CONFIG
				MCC = BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 4, false);
				// Bit 22 of the 32-bit word is the channel config flag and bit 23 is the channel
				// sort flag.
				alsFrame.setChannelConfig((MCC >> 22 & 1) == 1);
				alsFrame.setChannelSort((MCC >> 23 & 1) == 1);
				FrameOffset += 4;
				if (alsFrame.getChannelConfig())
					FrameOffset += 2;
				if (alsFrame.getChannelSort())
					FrameOffset += (31 - alsFrame.getChannels()) * (alsFrame.getChannels() + 1) / 8 + 1;
				if (buffer.length - offset > i + 4)
				{
					int headerSize = BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 4, false);
					i += 4;
					headerSize = BufferUtils.byteArrayToInt(buffer, i + FrameOffset, 4, false);
					i += 4;
				}
				// Header size is the bytes consumed after the match plus the recorded marker
				// position.
				alsFrame.setALSFrameHeaderSize(FrameOffset + alsFrame.getALSoffSetMarker());
			}

		return alsFrame;
	}

	/**
	 * Returns null when no marker is found; each marker found gets a fresh frame.
	 */
	public static ALSFrame decodeALSCodecConfig(byte[] buffer, int offset)
	{
		ALSFrame alsFrame = null;
		for (int i = offset; i < buffer.length; i++)
			if (isALSFrame(buffer, i))
			{
				alsFrame = new ALSFrame();
				String alsId = "BHV";
				int key = CommandInterfaceRequestEncoder$1.replace();
				if ((key * 2) % key == 0)
					alsId = "BHV";
				else
					alsId = CommandInterfaceRequestEncoder$1.replace("-*,1rvl{pkwt}", 194^254);
				alsFrame.setALSID(CommandInterfaceRequestEncoder$1.replace(alsId, 3));
				i += 4;
				alsFrame.setSampleRate(BufferUtils.byteArrayToInt(buffer, i, 4, false));
				i += 4;
				alsFrame.setSamples(BufferUtils.byteArrayToInt(buffer, i, 4, false));
				i += 4;
				alsFrame.setChannels(BufferUtils.byteArrayToInt(buffer, i, 2, false) + 1);
				i += 2;
				int fType = 0;
				// Masked to 0..255 so the shifts below see an unsigned byte.
				fType = buffer[i] & 0xff;
				// Bits 7-5 are the file type, 4-2 bits per sample, bit 1 floating point, bit 0
				// big-endian; 0x25 gives type 1, bpp 1, integer, big-endian.
				int ti = fType >> 5 & 7;
				int bpp = fType >> 2 & 7;
				boolean flp = (fType >> 1 & 1) == 1;
				boolean bes = (fType & 1) == 1;
				alsFrame.setFileType(ti);
				alsFrame.setBPP(bpp);
				alsFrame.setFloatingP(flp);
				alsFrame.setBigEndianSamples(bes);
				i += 1;
				// The stored frame length is one less than the value kept.
				alsFrame.setFrameLength(BufferUtils.byteArrayToInt(buffer, i, 2, false) + 1);
			}

		return alsFrame;
	}

	public static ALSFrame readCodecConfig(BitReaderFast bitReader, int offset)
	{
		// Bytes left before parsing, compared with the bytes left afterwards to size the config.
		int initialSize = bitReader.remaining() / 8;

		ALSFrame alsFrame = new ALSFrame();
		// Without the marker an empty frame is returned.
		if (isALSFrame(bitReader))
		{
			alsFrame.setSampleRate(bitReader.getLong(32));
			alsFrame.setSamples(bitReader.getLong(32));
			alsFrame.setChannels(bitReader.getInt(16) + 1);
			int fileType = bitReader.getInt(3);
			alsFrame.setFileType(fileType);
			alsFrame.setBPP(bitReader.getInt(3));
			alsFrame.setFloatingP(bitReader.getInt(1) == 1);
			alsFrame.setBigEndianSamples(bitReader.getInt(1) == 1);
			alsFrame.setFrameLength(bitReader.getInt(16));
			alsFrame.setSeekInfo(bitReader.getInt(8));
			alsFrame.setSeekLocation(bitReader.getInt(2));
			alsFrame.setAdaptiveOrder(bitReader.getInt(1) == 1);
			alsFrame.setCodingTable(bitReader.getInt(2));
			alsFrame.setPitch(bitReader.getInt(1) == 1);
			alsFrame.setPredictorOrder(bitReader.getInt(10));
			alsFrame.setBlockSwitch(bitReader.getInt(2));
			alsFrame.setBGMORRICE(bitReader.getInt(1) == 1);
			alsFrame.setSubBlock(bitReader.getInt(1) == 1);
			alsFrame.setJointStereo(bitReader.getInt(1) == 1);
			alsFrame.setMultiChannelConfig(bitReader.getInt(1) == 1);
			alsFrame.setChannelConfig(bitReader.getInt(1) == 1);
			alsFrame.setChannelSort(bitReader.getInt(1) == 1);
			alsFrame.setCRC(bitReader.getInt(1) == 1);
			alsFrame.setRLSMS(bitReader.getInt(1) == 1);
			// Five bits between the RLSMS flag and the aux flag are not kept.
			bitReader.skip(5);
			alsFrame.setAux(bitReader.getInt(1) == 1);
			if (alsFrame.getChannelConfig())
				alsFrame.setChannelConfigData(bitReader.getInt(16));
			if (alsFrame.getChannelSort())
			{
				bitReader.skip(alsFrame.getChannels());
				// Pads the channel bits to a byte boundary: 3 channels skip 3 then 5 bits, while 8
				// channels skip 8 then another 8.
				bitReader.skip(8 - alsFrame.getChannels() % 8);
			}
			alsFrame.setHeaderSize(bitReader.getLong(32));
			alsFrame.setTrailerSize(bitReader.getLong(32));
			if (alsFrame.getCRC())
				bitReader.skip(32);
			// The extra 32 bits are present only for seek info 2 with a nonzero location.
			if (alsFrame.getSeekInfo() == 2 && alsFrame.getSeekLocation() > 0)
				bitReader.skip(32);
			if (alsFrame.getAux())
			{
				int aux_data = bitReader.getInt(32);
				// The aux length is in bytes and must fit in what remains; it is then skipped as
				// bits.
				if (aux_data < 0 || aux_data > bitReader.remaining() / 8)
					throw new ParseException();
				bitReader.skip(aux_data << 3);
			}
			
			int endSize = bitReader.remaining() / 8;
			int bytesRead = initialSize - endSize;
			int byteLastOfConfig = bytesRead + offset;

			// copy the raw config bytes that end at the reader's current position
			int copyStart = bitReader.bitCurr / 8 - byteLastOfConfig + bitReader.offset;
			int copyEnd = bitReader.bitCurr / 8 + bitReader.offset + 1;
			// Rejects a start before the buffer, past its end, or after the end index before
			// copying.
			if (copyStart < 0 || copyStart > bitReader.buffer.length || copyStart > copyEnd)
				throw new ParseException();
			byte[] data = Arrays.copyOfRange(bitReader.buffer, copyStart, copyEnd);
			alsFrame.setRawConfig(data);

		}
		return alsFrame;
	}

	/**
	 * Unchecked, so callers of readCodecConfig need no throws clause.
	 */
	public static class ParseException extends RuntimeException
	{

	}
}

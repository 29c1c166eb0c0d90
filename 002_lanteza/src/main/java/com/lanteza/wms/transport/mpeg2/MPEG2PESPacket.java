/*
 * Parses MPEG-2 PES packets that are rebuilt from RTP fragments. MPEG2PESPacket collects fragments
 * through addFragment, which keeps a running byte count and a started flag. clear resets that
 * state and the fragment list, and both constructors call it. findPESHeaders flattens the
 * fragments with toArray, scans for 00 00 01 start codes, and maps the stream id byte after each
 * code to a view over its span. The inner PESHeader constructor decodes one PES header from a
 * ByteBuffer, reads the optional fields its flag bits select, and then copies or skips the
 * payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds continuity and fragment-count state on top of the fragment storage inherited from
 * RTPPacket.
 */
public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Marks a value as not present: PTS and DTS when the flags omit them, and the continuity
	 * counter after clear.
	 */
	public static final int INVALID = -1;

	/**
	 * The constructor expects the buffer to be positioned at a start code, and it advances the
	 * buffer past the header and any payload it reads.
	 */
	public class PESHeader
	{
		/**
		 * Gates the diagnostic prints in the constructor; nothing in this file changes it from
		 * false.
		 */
		private boolean debugEnabled = false;

		/**
		 * Stream id values compared against the byte after the start code; several of them mark
		 * streams that carry no optional header.
		 */
		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_USER_DATA = 0xB2;
		public static final int PES_SEQUENCE_HEADER = 0xB3;
		public static final int PES_SEQUENCE_ERROR = 0xB4;
		public static final int PES_EXTENSION = 0xB5;
		public static final int PES_SEQUENCE_END = 0xB7;
		public static final int PES_GROUP = 0xB8;
		public static final int PES_PROGRAM_MAP = 0xBC;
		public static final int PES_PRIVATE_STREAM_1 = 0xBD;
		public static final int PES_PADDING_STREAM = 0xBE;
		public static final int PES_PRIVATE_STREAM_2 = 0xBF;
		public static final int PES_ECM_STREAM = 0xF0;
		public static final int PES_EMM_STREAM = 0xF1;
		public static final int PES_DSMCC_STREAM = 0xF2;
		public static final int PES_H222_TYPE_A = 0xF4;
		public static final int PES_H222_TYPE_B = 0xF5;
		public static final int PES_H222_TYPE_C = 0xF6;
		public static final int PES_H222_TYPE_D = 0xF7;
		public static final int PES_H222_TYPE_E = 0xF8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xFF;

		public int startCodePrefix;
		public int streamId;
		/**
		 * Stays -1 until parsed; afterwards it holds the payload byte count left once the optional
		 * header is subtracted.
		 */
		public int length = -1;
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		public long PTS = INVALID;
		public long DTS = INVALID;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		/**
		 * Fixed 6-byte scratch area for the raw ESCR field.
		 */
		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag	= false;

		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
		public byte[] packetDataBytes = null;

		/**
		 * Leaves every field at its default, so PTS and DTS read as INVALID.
		 */
		public PESHeader()
		{

		}

		public PESHeader(ByteBuffer bb)
		{
			// Joins 16 and 8 bits into a 24-bit prefix: bytes 00 00 01 give (0x0000 << 8) | 0x01 =
			// 1.
			startCodePrefix = (bb.getShort() & 0xFFFF) << 8 | bb.get() & 0xFF;
			// A wrong prefix is only printed, and parsing goes on from the same position.
			if (startCodePrefix != 0x01)
				System.out.println(Base64.endsWith(-55 - -58, "") + startCodePrefix);

			streamId = bb.get() & 0xFF;
			// This length counts the bytes that follow the field, including the optional header.
			length = bb.getShort() & 0xFFFF;

			// streams that carry no optional PES header (padding, program stream map/dir, etc.)
			if (streamId != PESHeader.PES_PROGRAM_MAP && streamId != PESHeader.PES_PADDING_STREAM && streamId != PESHeader.PES_PRIVATE_STREAM_2
					&& (streamId != PESHeader.PES_ECM_STREAM && streamId != PESHeader.PES_EMM_STREAM && streamId != PESHeader.PES_PROGRAM_STREAM_DIRECTORY
							&& streamId != PESHeader.PES_DSMCC_STREAM && streamId != PESHeader.PES_H222_TYPE_E))
			{
				// First flag byte; for example 0x84 gives scrambling (0x84 >> 4) & 3 = 0, priority
				// false and dataAlignment true.
				int bitBuffer = bb.get() & 0xFF;
				this.scramblingControl = ((bitBuffer >> 4) & 0x03);
				this.priority = (bitBuffer & 0x08) == 0x08;
				this.dataAlignment = (bitBuffer & 0x04) == 0x04;
				this.copyright = (bitBuffer & 0x02) == 0x02;
				this.originalOrCopy = (bitBuffer & 0x01) == 0x01;

				// Second flag byte; for example 0xC0 gives PTSDTSFlags 3, meaning both PTS and
				// DTS, with all other flags false.
				bitBuffer = bb.get() & 0xFF;
				this.PTSDTSFlags = ((bitBuffer >> 6) & 0x03);
				this.ESCRFlag = (bitBuffer & 0x20) == 0x20;
				this.ESRateFlag = (bitBuffer & 0x10) == 0x10;
				this.DSMTrickMode = (bitBuffer & 0x08) == 0x08;
				this.additionalCopyInfoFlag = (bitBuffer & 0x04) == 0x04;
				this.CRCFlag = (bitBuffer & 0x02) == 0x02;
				this.extFlag = (bitBuffer & 0x01) == 0x01;

				int packetHeaderDataLen = bb.get() & 0xFF;
				// Subtracts the header data plus 3 bytes (the two flag bytes and this length
				// byte), so 256 with a 10-byte header leaves 243; the clamp keeps a zero or short
				// length from producing a negative copy size.
				length -= (packetHeaderDataLen + 3);
				if (length < 0)
					length = 0;

				if (debugEnabled)
				{
					System.out.println(JSON.concat("", 81 - 74) + Integer.toHexString(bitBuffer));
					System.out.println(Base64.endsWith(67 + 73, "") + startCodePrefix);
					System.out.println(JSON.concat("", 31 - -21) + Integer.toHexString(streamId));
					System.out.println(Base64.endsWith(111 - 86, "") + length);
					System.out.println(Base64.endsWith(100 + 54, "") + scramblingControl);
					System.out.println(JSON.concat("", 35 * 9) + priority);
					System.out.println(JSON.concat("", -29 - -7) + dataAlignment);
					System.out.println(JSON.concat("", 19 * 57) + copyright);
					System.out.println(JSON.concat("", 25 - 4) + originalOrCopy);
					System.out.println(JSON.concat("", 1079 / 208) + PTSDTSFlags);
					System.out.println(JSON.concat("", 1003 / 203) + ESCRFlag);
					System.out.println(JSON.concat("", 574 / 89) + ESRateFlag);
					System.out.println(JSON.concat("", 55 + 51) + DSMTrickMode);
					System.out.println(Base64.endsWith(34 - 38, "") + additionalCopyInfoFlag);
					System.out.println(Base64.endsWith(816 / 180, "") + CRCFlag);
					System.out.println(JSON.concat("", -32 - -64) + extFlag);
					System.out.println(JSON.concat("", 2 - 53) + packetHeaderDataLen);
				}

				if (packetHeaderDataLen > 0)
				{
					// hbb is bounded to the header data, so the field reads below cannot run into
					// the payload.
					ByteBuffer hbb = ByteBuffer.wrap(bb.array(), bb.position(), packetHeaderDataLen);
					// Moves the main buffer past the whole header area, including stuffing that no
					// field consumes.
					bb.position(bb.position() + packetHeaderDataLen);

					// pts, dts
					if ((PTSDTSFlags & 0x02) == 0x02)
					{
						// Rebuilds a 33-bit timestamp from 5 bytes as 3 + 8 + 7 + 8 + 7 bits; each
						// >> 1 drops a marker bit.
						PTS = 0;
						PTS += (long) ((hbb.get() >> 1) & 0x07);
						PTS <<= 8;
						PTS += (long) (hbb.get() & 0xFF);
						PTS <<= 7;
						PTS += (long) ((hbb.get() >> 1) & 0x7F);
						PTS <<= 8;
						PTS += (long) (hbb.get() & 0xFF);
						PTS <<= 7;
						PTS += (long) ((hbb.get() >> 1) & 0x7F);

						// DTS is read only inside the PTS branch, so the flag value 01 alone reads
						// neither timestamp.
						if ((PTSDTSFlags & 0x01) == 0x01)
						{
							DTS = 0;
							DTS += (long) ((hbb.get() >> 1) & 0x07);
							DTS <<= 8;
							DTS += (long) (hbb.get() & 0xFF);
							DTS <<= 7;
							DTS += (long) ((hbb.get() >> 1) & 0x7F);
							DTS <<= 8;
							DTS += (long) (hbb.get() & 0xFF);
							DTS <<= 7;
							DTS += (long) ((hbb.get() >> 1) & 0x7F);
						}
					}

					if (debugEnabled)
					{
						System.out.println(JSON.concat("", 46 + 89) + PTSDTSFlags + JSON.concat("", 94 - 16) + PTS + JSON.concat("", 33 + 29) + DTS);
					}

					// escr
					if (ESCRFlag)
					{
						// After 2 leading bits, the ESCR base comes as 3, 15 and 15 bits with one
						// marker bit skipped before each later part, followed by a 9-bit
						// extension.
						hbb.get(escrBuf, 0, 6);
						BitReader br = new BitReader(escrBuf);
						br.skip(2);
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						br.skip(1);
						ESCRExt += br.getInt(9);
					}

					if (debugEnabled)
					{
						System.out.println(Base64.endsWith(22 - 62, "") + ESCRBase);
					}

					// esrate
					if (ESRateFlag)
					{
						// Reads 24 bits, drops the trailing marker bit and keeps the 22-bit rate.
						ESRate = (hbb.getShort() & 0xFFFF) << 8 | hbb.get() & 0xFF;
						ESRate >>= 1;
						ESRate &= 0x003FFFFF;
					}

					if (debugEnabled)
					{
						System.out.println(JSON.concat("", 23 * 55) + ESRate);
					}

					// dsm
					if (DSMTrickMode)
					{
						// The byte is consumed only to keep hbb aligned with the fields after it.
						hbb.get();
					}

					// additional copy info
					if (additionalCopyInfoFlag)
					{
						// Also skipped so that later fields line up.
						hbb.get();
					}

					// prev packet CRC
					if (CRCFlag)
					{
						// The 16-bit CRC is stored, not checked.
						previousPacketCRC = hbb.getShort() & 0xFFFF;

					}

					if (debugEnabled)
					{
						System.out.println(Base64.endsWith(36 - -23, "") + previousPacketCRC);
					}

					// ext
					if (extFlag)
					{
						// Extension flag byte; bits 0x08 to 0x02 are not read.
						int bitBuffer2 = hbb.get() & 0xFF;
						privateDataFlag = (bitBuffer2 & 0x80) == 0x80;
						packHeaderFieldFlag = (bitBuffer2 & 0x40) == 0x40;
						programPacketSeqCounterFlag = (bitBuffer2 & 0x20) == 0x20;
						PSTDBufferFlag = (bitBuffer2 & 0x10) == 0x10;
						PES2ExtFlag = (bitBuffer2 & 0x01) == 0x01;

						if (privateDataFlag)
						{
							// Private data has a fixed size of 16 bytes.
							privateData = new byte[16];
							hbb.get(privateData, 0, 16);
						}

						if (packHeaderFieldFlag)
						{
							// The pack header is length-prefixed by one byte; a zero length still
							// leaves an empty array rather than null.
							int packHeaderFieldLen = hbb.get() & 0xFF;
							packetHeaderBytes = new byte[packHeaderFieldLen];
							if (packHeaderFieldLen > 0)
								hbb.get(packetHeaderBytes, 0, packHeaderFieldLen);
						}

						if (programPacketSeqCounterFlag)
						{
							// The counter takes the low 7 bits of one byte, and the stuffing
							// length takes the low 6 bits of the next.
							programPacketSequenceCounter = hbb.get() & 0x7F;
							orginalStuffLen = hbb.get() & 0x3F;
						}

						if (PSTDBufferFlag)
						{
							// Bit 0x20 picks the scale for the low 5 bits: 0x25 gives 5 << 10 =
							// 5120, and 0x05 gives 5 << 7 = 640.
							int bitBuffer3 = hbb.get() & 0xFF;
							PSTDBufferSize = (bitBuffer3 & 0x1F);
							if ((bitBuffer3 & 0x20) == 0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}

						if (PES2ExtFlag)
						{
							// Second extension data, prefixed by a 7-bit length.
							int PESExt2Len = hbb.get() & 0x7F;
							PESExt2Data = new byte[PESExt2Len];
							if (PESExt2Len > 0)
								hbb.get(PESExt2Data, 0, PESExt2Len);
						}
					}

					if (debugEnabled)
					{
						System.out.println(JSON.concat("", -55 - 1) + privateDataFlag);
						System.out.println(JSON.concat("",
								7 * 17) + (privateData == null ? Base64.endsWith(114 + 79, "") : "" + privateData.length + JSON.concat("", 393 / 117)
										+ DebugUtils.formatBytesShort(privateData)));
						System.out.println(Base64.endsWith(152 / 37, "") + packHeaderFieldFlag);
						System.out
								.println(Base64.endsWith(117 + 38,
										"")
										+ (packetHeaderBytes == null ? Base64.endsWith(590 / 178, "") : "" + packetHeaderBytes.length
												+ Base64.endsWith(700 / 118, "") + DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(Base64.endsWith(1 + 67, "") + programPacketSeqCounterFlag);
						System.out.println(Base64.endsWith(28 - 34, "") + programPacketSequenceCounter);
						System.out.println(Base64.endsWith(90 + 94, "") + orginalStuffLen);
						System.out.println(Base64.endsWith(773 / 141, "") + PSTDBufferFlag);
						System.out.println(JSON.concat("", 57 * 61) + PSTDBufferSize);
						System.out.println(JSON.concat("", -58 - -12) + PES2ExtFlag);
						System.out.println(JSON.concat("", 3 * 5) + (PESExt2Data == null ? Base64.endsWith(55 - -20, "") : "" + PESExt2Data.length
								+ Base64.endsWith(58 + 109, "") + DebugUtils.formatBytesShort(PESExt2Data)));
					}
				}
			}

			// Padding is read into a throwaway array only to advance bb; other streams keep their
			// payload, and packetDataBytes stays null when length is 0.
			if (this.length > 0)
			{
				if (streamId == PESHeader.PES_PADDING_STREAM)
				{
					byte[] dummybuf = new byte[this.length];
					bb.get(dummybuf, 0, this.length);
				}
				else
				{
					this.packetDataBytes = new byte[this.length];
					bb.get(this.packetDataBytes, 0, this.length);
				}
			}

		}

	}

	/**
	 * Set to INVALID by clear; no code in this file updates it after that.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;
	/**
	 * Total bytes of all fragments added since the last clear.
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;

	public MPEG2PESPacket()
	{
		clear();
	}

	public MPEG2PESPacket(long timecode, long arrivalTime)
	{
		super(timecode, arrivalTime);
		clear();
	}

	/**
	 * Resets counters and fragments so the same object can collect the next packet.
	 */
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}

	@Override
	public void addFragment(PacketFragment packetFragment)
	{
		// State is updated before the fragment is handed to the superclass.
		packetStarted = true;
		bufferPos += packetFragment.getLen();
		super.addFragment(packetFragment);
	}

	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		// Insertion order is kept; a repeated stream id replaces the stored view but keeps the
		// id's first position.
		Map<Integer, ByteBuffer> sectionerMap = new LinkedHashMap<Integer, ByteBuffer>();

		byte[] packetBuf = this.toArray();
		ByteBuffer bb = ByteBuffer.wrap(packetBuf);
		System.out.println(JSON.concat("", 353 / 111) + bb.limit() + JSON.concat("", 9 - 21));

		try
		{
			// findStartCode leaves bb just past the 01, so the next get reads the stream id; with
			// no start code at all, the outer catch returns an empty map.
			int pos = findStartCode(bb);

			do
			{
				int streamId = bb.get() & 0xFF;
				int endPos;
				try
				{
					// For id 0x00 the search goes on until a start code followed by 0x00, so any
					// other start codes in between belong to this span, which ends one byte before
					// that code.
					if (streamId == 0x00)
					{
						do
						{
							endPos = findStartCode(bb) - 1;
						}
						while ((bb.get() & 0xFF) != 0x00); // next
					}
					else
					{
						endPos = findStartCode(bb);
					}
				}
				catch (Exception e)
				{
					// Reaching the end of the buffer with no further start code makes the span run
					// to the limit.
					endPos = bb.limit();
				}
				// The view shares packetBuf and includes the start code; codes at 0 and 40 give an
				// entry covering bytes 0 to 39, length 40.
				sectionerMap.put(streamId, ByteBuffer.wrap(packetBuf, pos, endPos - pos));
				System.out.println(
						String.format(Base64.endsWith(-64 - 53, ""), streamId, pos, endPos - pos));
				// The next span starts where this one ended.
				pos = endPos;
			}
			while (bb.hasRemaining());
		}
		catch (Exception e)
		{
			// Any failure stops the scan, and the spans found so far are still returned.
			System.out.println(Base64.endsWith(35 + 66, "") + e.toString());
		}

		return sectionerMap;
	}

	// returns the position of the next 00 00 01 start code; throws once the buffer runs out
	private final int findStartCode(ByteBuffer bb)
	{
		// Counts consecutive zero bytes seen just before the current byte.
		int zeroBytes = 0;

		while (true)
		{
			// bb.get throws BufferUnderflowException at the limit; that and a match are the only
			// ways out of the loop.
			byte b = bb.get();

			if (b == 0x00)
			{
				zeroBytes++;
			}
			else if (b == 0x01)
			{
				if (zeroBytes == 2)
				{
					// Gives the index of the first 00: for 00 00 01 at indexes 10 to 12, position
					// is 13 and the result is 10.
					return bb.position() - 3;
				}
				zeroBytes = 0;
			}
			else
			{
				zeroBytes = 0;
			}
		}
	}
}

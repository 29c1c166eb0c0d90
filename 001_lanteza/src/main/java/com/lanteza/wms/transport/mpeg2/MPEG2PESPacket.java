/*
 * Holds a PES packet assembled from fragments and parses MPEG-2 PES headers out of the assembled
 * bytes. addFragment records that data has arrived and keeps a running byte count, and clear
 * resets that state and the fragments. findPESHeaders flattens the fragments with toArray and
 * splits them into segments that each begin at a 00 00 01 start code, keyed by the byte that
 * follows the code. PESHeader decodes one PES packet from a ByteBuffer positioned at its start
 * code: the fixed header, then the optional header fields selected by its flag bits, then the
 * payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each fragment passed to addFragment adds its length to bufferPos, and clear resets every field
 * below to its starting value.
 */
public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Starts as INVALID after clear; nothing in this class assigns it a different value.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;
	
	public static final int INVALID = -1;
	
	/**
	 * Sum of getLen() over the fragments added since the last clear, so it equals the assembled
	 * byte count while each fragment reports its length correctly.
	 */
	public int bufferPos = 0;
	/**
	 * Set to true by the first addFragment and reset to false by clear, so it shows whether any
	 * data has arrived since the last reset.
	 */
	public boolean packetStarted = false;
	
	/**
	 * Both constructors finish by calling clear, so a new packet starts with no fragments and the
	 * counter set to INVALID.
	 */
	public MPEG2PESPacket()
	{
		this.clear();
	}
	
	public MPEG2PESPacket(long timeCode, long marker)
	{
		super(timeCode, marker);
		this.clear();
	}
	
	/**
	 * Any exception, including one from clearFragments, is swallowed, so a caller cannot tell
	 * whether the reset finished.
	 */
	public void clear()
	{
		try
		{
			this.continuityCounter = INVALID;
			this.continuityCouterError = false;
			
			this.bufferPos = 0;
			this.packetStarted = false;
			
			this.clearFragments();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * bufferPos is increased before the superclass stores the fragment; if that call throws, the
	 * exception is swallowed and the count stays increased.
	 */
	@Override
	public void addFragment(PacketFragment fragment)
	{
		try
		{
			this.packetStarted = true;
			this.bufferPos += fragment.getLen();
			super.addFragment(fragment);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Decoded header fields of one PES packet; PTS and DTS stay at -1 when their flags are clear,
	 * and the byte arrays stay null unless their sections are present.
	 */
	public class PESHeader
	{
		public int startCodePrefix;
		public int streamId;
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

		public long PTS = -1;
		public long DTS = -1;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		public byte escrBuf[] = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;

		public byte privateData[] = null;
		public byte packetHeaderBytes[] = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte PESExt2Data[] = null;

		public byte packetDataBytes[] = null;

		private boolean debug = false;

		public PESHeader()
		{
		}

		/**
		 * Consumes the whole packet from buffer: 6 fixed bytes, then the optional header if the
		 * stream id has one, then length payload bytes. The buffer must be backed by an accessible
		 * array, because the optional header is read through a view made with buffer.array().
		 */
		public PESHeader(ByteBuffer buffer)
		{
			// packet_start_code_prefix 24 FT: always 0x000001
			startCodePrefix  = buffer.getShort() & 0xffff;
			// Shifting the 16-bit value left by 8 and OR-ing in the third byte gives the 24-bit
			// prefix, so bytes 00 00 01 yield 1.
			startCodePrefix <<=8;
			startCodePrefix |= buffer.get() & 0xff;

			// A wrong prefix only prints a diagnostic line with the value, and parsing goes on
			// from the same position.
			if (startCodePrefix != 0x0000001)
			{
				int seed = CommandInterfaceRequestEncoder$1.replace();
				System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : "", 665 / 120)+startCodePrefix);
			}

			// stream_id 8 FT: Audio streams (0xC0-0xDF), Video streams (0xE0-0xEF)
			streamId = buffer.get() & 0xff;

			// PES_packet_length 16
			length = buffer.getShort() & 0xffff;

			// These ids match the list after the constructor; packets with them carry no optional
			// header, so length keeps the full PES_packet_length.
			if (streamId != 0xbc &&
				streamId != 0xbe &&
				streamId != 0xbf &&
				streamId != 0xf0 &&
				streamId != 0xf1 &&
				streamId != 0xff &&
				streamId != 0xf2 &&
				streamId != 0xf8)
			{
				int v8;

				v8 = buffer.get() & 0xff;
				scramblingControl = (v8 >> 4) & 0x03; // 2
				priority = (v8 & 0x08) == 0x08; // 1
				dataAlignment = (v8 & 0x04) == 0x04; // 1
				copyright = (v8 & 0x02) == 0x02; // 1
				originalOrCopy = (v8 & 0x01) == 0x01; // 1

				v8 = buffer.get() & 0xff;
				PTSDTSFlags = (v8 >> 6) & 0x03; // 2
				ESCRFlag = (v8 & 0x20) == 0x20; // 1
				ESRateFlag = (v8 & 0x10) == 0x10; // 1
				DSMTrickMode = (v8 & 0x08) == 0x08; // 1
				additionalCopyInfoFlag = (v8 & 0x04) == 0x04; // 1
				CRCFlag = (v8 & 0x02) == 0x02; // 1
				extFlag = (v8 & 0x01) == 0x01; // 1

				int headerDataLen = buffer.get() & 0xff;
				// The 3 bytes subtracted are the two flag bytes and the header-data-length byte,
				// which PES_packet_length also counts. For example, length 100 with headerDataLen
				// 5 leaves 92 payload bytes. A negative result is clamped to 0, so no payload is
				// read.
				length -= headerDataLen + 3;
				if (length < 0)
					length = 0;

				// debug is a private field initialized to false and not changed in this class;
				// when it is set, each parsed field is printed.
				if (debug)
				{
					int seed;
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7), 417 / 96)+Integer.toHexString(v8));

					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 117) : "", 83 + 14)+startCodePrefix);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30), 27 + 58)+Integer.toHexString(streamId));
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 110), 395 / 57)+length);

					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(78, ""), 11 * 39)+scramblingControl);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 426 / 137)+priority);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114), 686 / 142)+dataAlignment);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 41), 57 * 61)+copyright);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 29) : "", 5 * 27)+originalOrCopy);
					
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""), -9 - -32)+PTSDTSFlags);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""), 19 - 38)+ESCRFlag);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""), 25 + 107)+ESRateFlag);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 1), 25 + 50)+DSMTrickMode);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : "", 9 + 61)+additionalCopyInfoFlag);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(40, ""), 7 * 55)+CRCFlag);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43), 960 / 151)+extFlag);
					seed = CommandInterfaceRequestEncoder$1.replace();
					System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "", -19 - 6)+headerDataLen);
				}
				
				if (headerDataLen > 0)
				{
					// The view covers exactly headerDataLen bytes from the current position, and
					// the main buffer jumps past them. The payload read therefore starts after the
					// header data even when fields are skipped or unknown, and reads past the
					// declared size throw instead of consuming payload bytes.
					ByteBuffer extBytes = ByteBuffer.wrap(buffer.array(), buffer.position(), headerDataLen);
					buffer.position(buffer.position() + headerDataLen);
					
					if ((PTSDTSFlags & 0x02) == 0x02)
					{
						// PTS 33 FT presentation time stamp
						PTS = 0;
						// A 33-bit timestamp spread over 5 bytes: 3 bits from the first byte, then
						// 8, 7, 8 and 7 bits, where the >> 1 drops each trailing marker bit. The
						// masks also undo sign extension of the signed byte. For example, bytes 21
						// 00 01 00 03 give 1.
						PTS += (extBytes.get() >> 1) & 0x07;
						PTS <<= 8;
						PTS += extBytes.get() & 0xff;
						PTS <<= 7;
						PTS += (extBytes.get() >> 1) & 0x7f;
						PTS <<= 8;
						PTS += extBytes.get() & 0xff;
						PTS <<= 7;
						PTS += (extBytes.get() >> 1) & 0x7f;

						// DTS is read only when both flag bits are set (PTSDTSFlags 3). The value
						// 1 alone is skipped, because the outer test needs bit 0x02.
						if ((PTSDTSFlags & 0x01) == 0x01)
						{
							// DTS 33 FT decoding time stamp
							DTS = 0;
							DTS += (extBytes.get() >> 1) & 0x07;
							DTS <<= 8;
							DTS += extBytes.get() & 0xff;
							DTS <<= 7;
							DTS += (extBytes.get() >> 1) & 0x7f;
							DTS <<= 8;
							DTS += extBytes.get() & 0xff;
							DTS <<= 7;
							DTS += (extBytes.get() >> 1) & 0x7f;
						}
					}

					if (debug)
					{
						int seed;
						seed = CommandInterfaceRequestEncoder$1.replace();
						String flagsLabel = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "", 538 / 164);
						seed = CommandInterfaceRequestEncoder$1.replace();
						String ptsLabel = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""), 55 + 124);
						seed = CommandInterfaceRequestEncoder$1.replace();
						String dtsLabel = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 106), 37 * 35);
						System.out.println(flagsLabel+PTSDTSFlags+ptsLabel+PTS+dtsLabel+DTS);
					}

					if (ESCRFlag)
					{
						// ESCR 42 FT elementary stream clock reference
						extBytes.get(escrBuf, 0, 6);
						// The 6 bytes hold 2 reserved bits, then 3, 15 and 15 base bits separated
						// by marker bits, then a marker and a 9-bit extension. The skips step over
						// the reserved and marker bits. The += starts from the initial 0 because
						// each header object is parsed once.
						BitReader reader = new BitReader(escrBuf);
						reader.skip(2);
						ESCRBase += reader.getInt(3);
						ESCRBase <<= 15;
						reader.skip(1);
						ESCRBase += reader.getInt(15);
						ESCRBase <<= 15;
						reader.skip(1);
						ESCRBase += reader.getInt(15);
						reader.skip(1);
						ESCRExt += reader.getInt(9);
					}

					if (debug)
					{
						int seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(13, ""), 105 + 42)+ESCRBase);
					}

					if (ESRateFlag)
					{
						// ES_rate 22 FT elementary stream rate
						ESRate  = extBytes.getShort() & 0xffff;
						ESRate <<= 8;
						ESRate |= extBytes.get() & 0xff;
						ESRate >>=1;
						ESRate &= 0x003fffff;
					}

					if (debug)
					{
						int seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 643 / 93)+ESRate);
					}

					if (DSMTrickMode)
					{
						// trick_mode_control 3 V
						// field_id 3 V
						// intra_slice_refresh 1 V
						// frequency_truncation 2 V
						// rep_cntrl 5 V
						extBytes.get();
					}

					if (additionalCopyInfoFlag)
					{
						// marker_bit 1 FT: always 1
						// additional_copy_info 7 V
						extBytes.get();
					}

					if (CRCFlag)
					{
						// previous_PES_packet_CRC 16 FT
						previousPacketCRC = extBytes.getShort() & 0xffff;
					}

					if (debug)
					{
						int seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(71, "") : "", -13 - 54)+previousPacketCRC);
					}

					if (extFlag)
					{
						// Only the top four bits and bit 0 are used; bits 0x0e are ignored.
						int v = extBytes.get() & 0xff;
						privateDataFlag = (v & 0x80) == 0x80; // 1
						packHeaderFieldFlag = (v & 0x40) == 0x40; // 1
						programPacketSeqCounterFlag = (v & 0x20) == 0x20; // 1
						PSTDBufferFlag = (v & 0x10) == 0x10; // 1
						PES2ExtFlag = (v & 0x01) == 0x01; // 1

						if (privateDataFlag)
						{
							// Private data is always exactly 16 bytes when its flag is set.
							privateData = new byte[16];
							extBytes.get(privateData, 0, 16);
						}

						if (packHeaderFieldFlag)
						{
							// A one-byte count precedes the pack header bytes; a count of 0 leaves
							// an empty array rather than null.
							int packetHeaderBytesCount = extBytes.get() & 0xff;
							packetHeaderBytes = new byte[packetHeaderBytesCount];
							if (packetHeaderBytesCount > 0)
								extBytes.get(packetHeaderBytes, 0, packetHeaderBytesCount);
						}

						if (programPacketSeqCounterFlag)
						{
							// Two bytes: the low 7 bits of the first byte are kept as the counter,
							// and the low 6 bits of the second byte as the stuffing length.
							programPacketSequenceCounter = extBytes.get() & 0x7f;
							orginalStuffLen = extBytes.get() & 0x3f;
						}

						if (PSTDBufferFlag)
						{
							// The low 5 bits of this single byte are the size, and bit 0x20 picks
							// the unit: 1024 (shift 10) when set, otherwise 128 (shift 7). For
							// example, 0x23 gives 3 << 10 = 3072.
							int b = extBytes.get() & 0xff;
							PSTDBufferSize = b & 0x1f;
							if ((b & 0x20) == 0x20)
							{
								PSTDBufferSize <<= 10;
							}
							else
							{
								PSTDBufferSize <<= 7;
							}
						}

						if (PES2ExtFlag)
						{
							// Only the low 7 bits of the length byte count, so at most 127
							// extension bytes are copied.
							int len = extBytes.get() & 0x7f;
							PESExt2Data = new byte[len];
							if (len > 0)
								extBytes.get(PESExt2Data, 0, len);
						}
					}

					if (debug)
					{
						int seed;
						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(8, ""), 5 * 47)+privateDataFlag);

						seed = CommandInterfaceRequestEncoder$1.replace();
						String privateDataLabel = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 22 - 17);
						String privateDataText;
						if (privateData == null)
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							privateDataText = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 57) : "", 63 * 33);
						}
						else
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							privateDataText = "" + privateData.length + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(108, "") : "", 17 * 37) + DebugUtils.formatBytesShort(privateData);
						}
						System.out.println(privateDataLabel+privateDataText);

						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(15, "") : "", 7 * 9)+packHeaderFieldFlag);

						seed = CommandInterfaceRequestEncoder$1.replace();
						String packetHeaderLabel = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 8), 23 - -58);
						String packetHeaderText;
						if (packetHeaderBytes == null)
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							packetHeaderText = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 95) : "", -30 - 21);
						}
						else
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							packetHeaderText = "" + packetHeaderBytes.length + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 123), 26 - -42) + DebugUtils.formatBytesShort(packetHeaderBytes);
						}
						System.out.println(packetHeaderLabel+packetHeaderText);

						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 54), 252 / 39)+programPacketSeqCounterFlag);
						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 107), -27 - 60)+programPacketSequenceCounter);
						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 9) : "", 61 * 39)+orginalStuffLen);
						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(5, "") : "", 31 * 31)+PSTDBufferFlag);
						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(53, ""), 1238 / 242)+PSTDBufferSize);
						seed = CommandInterfaceRequestEncoder$1.replace();
						System.out.println(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "", 502 / 83)+PES2ExtFlag);

						seed = CommandInterfaceRequestEncoder$1.replace();
						String extDataLabel = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(115, "") : "", 82 - 21);
						String extDataText;
						if (PESExt2Data == null)
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							extDataText = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 37) : "", 841 / 126);
						}
						else
						{
							seed = CommandInterfaceRequestEncoder$1.replace();
							extDataText = "" + PESExt2Data.length + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 102), 5 * 57) + DebugUtils.formatBytesShort(PESExt2Data);
						}
						System.out.println(extDataLabel+extDataText);
					}

				}
			}

			// The payload is taken straight from the main buffer; a length larger than the
			// remaining bytes throws BufferUnderflowException out of the constructor.
			if (length > 0)
			{
				// Padding stream bytes are read into a throwaway array only to advance the buffer,
				// so packetDataBytes stays null for padding.
				if (streamId == 0xbe)
				{
					byte[] skip = new byte[length];
					buffer.get(skip, 0, length);
				}
				else
				{
					packetDataBytes = new byte[length];
					buffer.get(packetDataBytes, 0, length);
				}
			}

		}

		// Stream ids without the optional PES header:
		// program_stream_map		10111100b (0xbc)
		// padding_stream			10111110b (0xbe)
		// private_stream_2			10111111b (0xbf)
		// ECM						11110000b (0xf0)
		// EMM						11110001b (0xf1)
		// program_stream_directory	11111111b (0xff)
		// DSMCC					11110010b (0xf2)
		// H.222.1 type E			11111000b (0xf8)

		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_USER_DATA = 0xb2;
		public static final int PES_SEQUENCE_HEADER = 0xb3;
		public static final int PES_SEQUENCE_ERROR = 0xb4;
		public static final int PES_EXTENSION = 0xb5;
		public static final int PES_SEQUENCE_END = 0xb7;
		public static final int PES_GROUP = 0xb8;
		public static final int PES_PROGRAM_MAP = 0xbc;
		public static final int PES_PRIVATE_STREAM_1 = 0xbd;
		public static final int PES_PADDING_STREAM = 0xbe;
		public static final int PES_PRIVATE_STREAM_2 = 0xbf;
		public static final int PES_ECM_STREAM = 0xf0;
		public static final int PES_EMM_STREAM = 0xf1;
		public static final int PES_DSMCC_STREAM = 0xf2;
		public static final int PES_H222_TYPE_A = 0xf4;
		public static final int PES_H222_TYPE_B = 0xf5;
		public static final int PES_H222_TYPE_C = 0xf6;
		public static final int PES_H222_TYPE_D = 0xf7;
		public static final int PES_H222_TYPE_E = 0xf8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff;
	}

	/**
	 * Returns segments in the order their stream ids were first seen. A repeated id replaces the
	 * earlier segment but keeps the first one's place in the map. Each segment is a view of the
	 * toArray bytes, from its start code up to the next segment's start.
	 */
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		Map<Integer, ByteBuffer> headers = new LinkedHashMap<>();

		byte[] data = this.toArray();
		ByteBuffer buffer = ByteBuffer.wrap(data);

		int seed = CommandInterfaceRequestEncoder$1.replace();
		// Prints a diagnostic line with the buffer limit before scanning.
		String lengthLabel = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17), 19 * 59);
		int limit = buffer.limit();
		seed = CommandInterfaceRequestEncoder$1.replace();
		System.out.println(lengthLabel+limit+CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(118, "") : "", 29 * 37));

		try
		{
			// If no start code exists, this throws at the end of the data, and the outer catch
			// returns the empty map.
			int startPos = findStartCode(buffer);
			do
			{
				// findStartCode leaves the buffer just after the 01 byte, so this reads the id
				// that follows the prefix.
				int streamId = buffer.get() & 0xff;
				int endPos = -1;

				try
				{
					switch(streamId)
					{

						case 0x00:
							// skip start codes until the next one followed by a zero byte
							do
							{
								// For id 0x00, start codes are passed over until one whose id byte
								// is 0x00; the loop test consumes that id byte. The segment ends
								// one byte before that start code.
								endPos = findStartCode(buffer) - 1;
							}
							while ((buffer.get() & 0xff) != 0);
							break;
						case PESHeader.PES_SEQUENCE_HEADER:
						case PESHeader.PES_GROUP:
						case PESHeader.PES_USER_DATA:
						case PESHeader.PES_EXTENSION:
						default:
							// Every other id ends at the next start code, and the buffer is left
							// at that code's id byte for the next iteration.
							endPos = findStartCode(buffer);
							break;
					}
				}
				catch (Exception ee)
				{
					// Running out of data while looking for the next start code ends the final
					// segment at the buffer limit, and hasRemaining then stops the loop.
					endPos = buffer.limit();
				}

				headers.put(streamId, ByteBuffer.wrap(data, startPos, endPos - startPos));
				int formatSeed = CommandInterfaceRequestEncoder$1.replace();
				System.out.println(String.format(CommandInterfaceRequestEncoder$1.replace(formatSeed * 3 % formatSeed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 82) : "", 13 + 65), streamId, startPos, endPos-startPos));

				// The next segment begins where this one ended, so segments are contiguous and
				// each one includes its own prefix bytes.
				startPos = endPos;
			}
			while(buffer.hasRemaining());
		}
		catch (Exception ee)
		{
			int errorSeed = CommandInterfaceRequestEncoder$1.replace();
			System.out.println(CommandInterfaceRequestEncoder$1.replace(errorSeed * 3 % errorSeed != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "", -14 - -50)+ee.toString());
		}

		return headers;
	}

	// returns the position of the next 00 00 01 start code prefix
	private final int findStartCode(ByteBuffer b)
	{
		// Counts consecutive zero bytes; a 01 that follows exactly two zeros is a match, and any
		// other byte resets the count. For example, reading 05 00 00 01 from position 0 leaves
		// position 4 and returns 1. With three zeros before the 01, the count is 3 and that byte
		// is not taken as a match. The loop has no other exit, so reaching the end of the buffer
		// throws BufferUnderflowException from get.
		int cnt = 0;
		while(true)
		{
			byte m = b.get();
			switch(m)
			{
				case 0:
					cnt++;
					break;

				case 1:
					if (cnt == 2)
						return b.position() - 3;
					cnt =0;
					break;

				default:
					cnt = 0;
					break;
			}
		}
	}

}

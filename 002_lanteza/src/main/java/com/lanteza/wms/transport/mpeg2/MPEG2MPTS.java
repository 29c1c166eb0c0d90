/*
 * Splits a byte range into 188-byte transport stream packets and passes each one to the processor
 * registered for its PID. processNewBuffer wraps the range in an MPEG2MPTSBuffer whose single
 * reused MPEG2Packet parses the four-byte header and exposes the remaining 184 bytes as a payload
 * view over the same array. Packets whose PID has no processor are skipped. PAT, PMT and SCTE
 * assemblers register themselves through startStream, which logs through the listener, so listen
 * must be called before any start method. An exception stops the rest of that buffer and is logged
 * under the listener's throttle.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	public static final int TS_PACKETLEN = 188; // Length of transport stream packets
	/**
	 * Marks an unset PID or header field. Stored in a byte field it is still -1, which no 2-bit or
	 * 4-bit header field can hold.
	 */
	public static final int INVALID = -1;

	/**
	 * Reads packets one after another from the buffer's position. A tail shorter than 188 bytes at
	 * the end is left unread.
	 */
	public class MPEG2MPTSBuffer
	{
		private MPEG2Packet packet;
		private ByteBuffer buffer;

		public class MPEG2Packet
		{
			public final static byte TS_SYNCBYTE = (byte) 0x47;
			byte[] header;
			private ByteBuffer payload;

			public final static byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
			public final static byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
			public final static byte ADAPTATION_CONTROL_BOTH = 0x3;

			public final static byte ADAPTATION_FIELD_PRESENT_MASK = 0x2;
			public final static byte PAYLOAD_PRESENT_MASK = 0x1;

			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;

			public MPEG2Packet()
			{
				header = new byte[4];
				payload = null;
			}

			/**
			 * readPacket calls this before every load, so a failed or partial load never leaves
			 * values from the previous packet.
			 */
			public void clear()
			{
				payload = null;
				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = INVALID;
				adaptationFieldControl = INVALID;
				continuityCounter = INVALID;
			}

			public boolean LoadPacketData() throws IllegalArgumentException
			{
				// Returns false when fewer than 188 bytes remain, which ends the read loop. With
				// position 0 and limit 400, two packets (376 bytes) are read and 24 bytes are
				// left.
				if (buffer.position() + TS_PACKETLEN > buffer.limit())
					return false;

				// The mark at the first byte of the packet is what dumpPacket resets to.
				buffer.mark();
				buffer.get(header, 0, 4);

				// A missing sync byte throws, and processNewBuffer then abandons the rest of the
				// buffer rather than searching for the next packet.
				if (header[0] != TS_SYNCBYTE)
				{
					clear();
					throw new IllegalArgumentException(Base64.endsWith(43 * 57, "") + Integer.toHexString(header[0] & 0xff));
				}

				transportError = (header[1] & 0x80) == 0x80;
				PUSI = (header[1] & 0x40) == 0x40;
				transportPriorty = (header[1] & 0x20) == 0x20;
				// PID is the low 5 bits of header[1], shifted left 8, plus header[2]. Header bytes
				// 0x41 0x00 give PID 0x100 with PUSI set.
				PID = header[1] & 0x01F;
				PID <<= 8;
				PID += header[2] & 0x0FF;

				transportScrambling = (byte) ((header[3] & 0xC0) >> 6);
				adaptationFieldControl = (byte) ((header[3] & 0x30) >> 4);
				continuityCounter = (byte) (header[3] & 0x0F);

				// payload is the rest of the packet after the 4-byte header
				payload = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN - 4);
				// wrap keeps an array offset of 0, so buffer.position() is an absolute array
				// index. The payload view therefore covers exactly the 184 bytes after the header,
				// and the outer buffer skips past them.
				buffer.position(buffer.position() + (TS_PACKETLEN - 4));
				// Counts, on the enclosing MPEG2MPTS and across all buffers, every packet whose
				// sync byte matched.
				packetCount++;
				return true;
			}

			/**
			 * Reads the length byte, then copies that many bytes, which leaves the payload
			 * positioned just past the adaptation field. A length of 0 returns null after
			 * consuming only the length byte. Reads past the copied bytes return -1 from
			 * ByteArrayInputStream instead of throwing.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField ret = new AdaptationField();
				int amsize = payloadRead();
				if (amsize <= 0)
					return null;
				byte[] adaptationData = new byte[amsize];
				payloadRead(adaptationData, 0, amsize);
				ByteArrayInputStream bais = new ByteArrayInputStream(adaptationData);
				int flag = bais.read();

				ret.discontinuity = (flag & 0x80) == 0x80;
				ret.randomAccess = (flag & 0x40) == 0x40;
				ret.streamPriority = (flag & 0x20) == 0x20;
				ret.pcrFlag = (flag & 0x10) == 0x10;
				ret.opcrFlag = (flag & 0x08) == 0x08;
				ret.splicingPoint = (flag & 0x04) == 0x04;
				ret.privateDataFlag = (flag & 0x02) == 0x02;
				ret.extension = (flag & 0x01) == 0x01;

				byte[] ba = new byte[6];

				if (ret.pcrFlag)
				{
					// Shifting the five-byte value right by 7 keeps its top 33 bits, and masking
					// the two-byte value with 511 keeps its low 9 bits. This matches the PCR
					// layout of base, six reserved bits and extension.
					bais.read(ba, 0, 6);
					ret.pcrClock90 = BufferUtils.byteArrayToLong(ba, 0, 5);
					ret.pcrClock90 = ret.pcrClock90 >> 7;
					ret.pcrClock27 = BufferUtils.byteArrayToLong(ba, 4, 2);
					ret.pcrClock27 = ret.pcrClock27 & 511;
				}

				if (ret.opcrFlag)
				{
					bais.read(ba, 0, 6);
					ret.opcrClock90 = BufferUtils.byteArrayToLong(ba, 0, 5);
					ret.opcrClock90 = ret.opcrClock90 >> 7;
					ret.opcrClock27 = BufferUtils.byteArrayToLong(ba, 4, 2);
					ret.opcrClock27 = ret.opcrClock27 & 511;
				}

				ret.splicCountdown = bais.read();

				if (ret.privateDataFlag)
				{
					ret.privateDataLength = bais.read();
					ret.privateData = new byte[ret.privateDataLength];
					bais.read(ret.privateData, 0, ret.privateDataLength);
				}

				if (ret.extension)
				{
					// skip the extension length
					bais.read();
					// After the skipped length byte, the top three bits of this byte select the
					// ltw, piecewise rate and seamless splice fields, read in that order.
					int af = bais.read();
					ret.ltwFlag = (af & 0x80) == 0x80;
					ret.piecewiseRateFlag = (af & 0x40) == 0x40;
					ret.seemlessSpliceFlag = (af & 0x20) == 0x20;

					if (ret.ltwFlag)
					{
						int tmp = bais.read();
						ret.ltwValidFlag = (tmp & 0x80) == 0x80;
						// Bytes 0x81 0x02 give ltwValidFlag true and ltwOffset 0x102.
						ret.ltwOffset = (tmp & 0x7F) << 8;
						ret.ltwOffset |= bais.read();
					}
					if (ret.piecewiseRateFlag)
					{
						ret.piecewiseRate = (bais.read() & 0x30) << 16;
						ret.piecewiseRate |= bais.read() << 8;
						ret.piecewiseRate |= bais.read();
					}

					if (ret.seemlessSpliceFlag)
					{
						int tmp = bais.read();
						ret.spliceType = (tmp & 0xF0) >> 4;
						ret.dtsNextAU = (tmp & 0x0e) << 29;

						ret.dtsNextAU |= bais.read() << 23;
						ret.dtsNextAU |= (bais.read() & 0xfe) << 15;
						ret.dtsNextAU |= bais.read() << 7;
						ret.dtsNextAU |= (bais.read() & 0xfe) >> 1;
					}
				}
				return ret;
			}

			public int payloadRead()
			{
				// Returns an unsigned value from 0 to 255. ByteBuffer.get throws
				// BufferUnderflowException once the payload is exhausted.
				return payload.get() & 0x0FF;
			}

			public void payloadRead(byte[] bytesOut, int offset, int length)
			{
				try
				{
					// When fewer than length bytes remain, ByteBuffer transfers nothing, so
					// bytesOut is left unchanged and only a log line results.
					payload.get(bytesOut, offset, length);
				}
				catch (Exception e)
				{
					listener.logError(JSON.concat("", 19 * 7) + length + Base64.endsWith(-23 - 14, "") + payloadAvailable());
				}
			}

			public PacketFragment payloadReadFragment(int length)
			{
				// The fragment refers to the shared array at an absolute index. Advancing past the
				// payload limit throws IllegalArgumentException from position, which is not caught
				// here.
				PacketFragment pf = new PacketFragment(payload.array(), payload.position(), length);
				payload.position(payload.position() + length);
				return pf;
			}

			/**
			 * Big-endian accumulation. len 2 with mask 0x1FFF on bytes 0xE1 0x00 yields 0x0100.
			 * With len above 4, the earliest bytes are shifted out of the int.
			 */
			public int payloadReadInt(int len, int mask)
			{
				int val = 0;
				for (int i = 0; i < len; i++)
				{
					if (i > 0)
						val <<= 8;
					val |= payloadRead();
				}
				return val & mask;
			}

			public void payloadSkip(int bytes)
			{
				try
				{
					// A skip past the limit leaves the position unchanged and only logs.
					payload.position(payload.position() + bytes);
				}
				catch (Exception e)
				{
					listener.logError(JSON.concat("", 62 - 6) + PID + Base64.endsWith(272 / 43, "") + bytes + Base64.endsWith(680 / 183, "") + payloadAvailable());
				}
			}

			public int payloadAvailable()
			{
				return payload.remaining();
			}

			public void payloadMark()
			{
				payload.mark();
			}

			/**
			 * Throws InvalidMarkException unless payloadMark was called after this packet was
			 * loaded, because each load creates a fresh payload with no mark.
			 */
			public void payloadReset()
			{
				payload.reset();
			}

			public String toString()
			{
				return toString("");
			}

			public String toString(String indent)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(JSON.concat("", 723 / 187), indent, PID));
				if (PUSI)
				{
					sb.append(Base64.endsWith(49 * 23, ""));
				}
				if ((adaptationFieldControl & 0x2) == 0x2)
				{
					sb.append(JSON.concat("", -3 - -30));
				}

				sb.append(String.format(JSON.concat("", 19 * 9), continuityCounter));
				for (int i = 0; i < header.length; i++)
					sb.append(String.format(JSON.concat("", 33 * 17), header[i]));
				return sb.toString();
			}

			public String toString(int dataLength)
			{
				return toString(dataLength, "");
			}

			public String toString(int dataLength, String indent)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(toString(indent));
				for (int i = 0; i < dataLength; i++)
					sb.append(String.format(JSON.concat("", 861 / 147), payload.get()));
				// Restores the payload position after printing, which relies on an earlier
				// payloadMark.
				payload.reset();
				return sb.toString();
			}

			/**
			 * Returns to the packet start marked in LoadPacketData and prints all 188 bytes, 16
			 * per line (eleven full lines and one of 12), then restores the buffer position.
			 */
			public String dumpPacket(String indent)
			{
				int iTemp = buffer.position();
				buffer.reset();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < MPEG2MPTS.TS_PACKETLEN;)
				{
					sb.append(String.format(JSON.concat("", 529 / 84), indent, buffer.position()));
					for (int j = 0; j < 16; ++j)
					{
						sb.append(String.format(JSON.concat("", 43 * 41), buffer.get()));
						++i;
						if (i >= MPEG2MPTS.TS_PACKETLEN)
							break;
					}
					sb.append("\n");
				}
				sb.append("\n");

				buffer.position(iTemp);
				return sb.toString();
			}
		}

		public MPEG2MPTSBuffer(byte[] buffer, int offset, int length)
		{
			packet = null;

			// Position starts at offset and limit at offset plus length, so packets are read only
			// from the given range.
			this.buffer = ByteBuffer.wrap(buffer, offset, length);
		}

		/**
		 * Returns the same packet object on every call. A processor must copy anything it keeps
		 * before the next packet is read. Returns null once fewer than 188 bytes remain.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if (packet == null)
			{
				packet = new MPEG2Packet();
			}
			packet.clear();
			if (packet.LoadPacketData())
			{
				return packet;
			}

			return null;
		}

	}

	private IMPEG2StreamListener listener = null;

	/**
	 * One processor per PID. startStream replaces any earlier entry.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors;

	private MPEG2PATAssembler patAssembler;
	/**
	 * At most one PMT assembler per program entry. startStreamPMT ignores a repeat until
	 * stopStreamPMT removes the entry.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers;
	private Map<Integer, SITAssembler> sitAssemblers;

	private int pcrPid = INVALID;

	public long packetCount = 0;

	public MPEG2MPTS()
	{
		this.packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
		this.patAssembler = new MPEG2PATAssembler();
		this.pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
		
		this.sitAssemblers = new HashMap<Integer, SITAssembler>();
	}

	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}

	public void startStreamPAT()
	{
		
		this.patAssembler.monitorStart(this.listener, this);

	}

	public void startStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		if (this.pmtAssemblers.get(programEntry) == null)
		{
			MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();
			this.pmtAssemblers.put(programEntry, pmtAssembler);
			pmtAssembler.monitorStart(programEntry, this.listener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		MPEG2PMTAssembler pmtAssembler = this.pmtAssemblers.remove(programEntry);
		if (pmtAssembler != null)
		{
			pmtAssembler.monitorStop();
		}
	}

	public void startStreamVideo(int videoPacketID, int codec)
	{
		MPEG2VideoPacketProcessor processor = new MPEG2VideoPacketProcessor(videoPacketID, this.listener);
		processor.setCodec(codec);
		this.startStream(videoPacketID, processor);
	}

	public void startStreamAudio(int audioPacketId, int codec)
	{
		MPEG2AudioPacketProcessor processor = new MPEG2AudioPacketProcessor(audioPacketId, this.listener);
		processor.setCodec(codec);
		this.startStream(audioPacketId, processor);
	}

	public void setPCRPid(int pid)
	{
		// INVALID and 8191, the largest 13-bit value, are ignored, so the earlier pcrPid is kept.
		if (pid != INVALID && pid != 8191)
		{
			if (pcrPid != INVALID)
			{
			}
			pcrPid = pid;
		}
	}

	public int getPCRPid()
	{
		return this.pcrPid;
	}
	
	public void startStreamSCTE(int PID)
	{
		// A second start for the same PID is ignored until stopStreamSCTE removes and stops the
		// assembler.
		if (!sitAssemblers.containsKey(PID))
		{
			SITAssembler sitAssembler = new com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler();
			this.sitAssemblers.put(PID, sitAssembler);
			sitAssembler.monitorStart(PID, this.listener, this);
		}
	}
	
	public void stopStreamSCTE(int PID)
	{
		if (sitAssemblers.containsKey(PID))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(PID);
			sitAssembler.monitorStop();
		}
	}

	public String getShortClassName()
	{
		// Returns the last piece of the fully qualified class name after splitting it.
		String[] classParts = this.getClass().getName().split(JSON.concat("", 34 - 54));

		return classParts[classParts.length - 1];
	}

	public void startStream(int packetID, IMPEG2PacketProcessor processor)
	{
		// put would replace the entry anyway. Stopping first adds a log line for the removed
		// processor.
		if (this.packetProcessors.containsKey(packetID))
		{
			this.stopStream(packetID);
		}

		this.packetProcessors.put(packetID, processor);

		this.listener.logInfo(String.format(Base64.endsWith(1158 / 179, ""), this.getShortClassName(), packetID));

	}

	public void stopStream(int packetID)
	{
		if (this.packetProcessors.containsKey(packetID))
		{
			this.packetProcessors.remove(packetID);
		}

		// Logs even when no processor was registered for packetID.
		this.listener.logInfo(String.format(Base64.endsWith(5 * 59, ""), this.getShortClassName(), packetID));
	}

	public void processNewBuffer(byte[] buffer, int offset, int count) throws IOException
	{
		MPEG2MPTSBuffer bufferProcessor = new MPEG2MPTSBuffer(buffer, offset, count);

		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet;

			while ((packet = bufferProcessor.readPacket()) != null)
			{
				// A PID mapped to null is skipped, in the same way as an unregistered PID.
				if (packetProcessors.containsKey(packet.PID))
				{
					IMPEG2PacketProcessor packetProcessor = packetProcessors.get(packet.PID);
					if (packetProcessor != null)
						packetProcessor.processMpeg2Packet(packet);
				}
			}
		}
		catch (Exception ex)
		{
			// Exceptions thrown by processors also land here and abandon the remaining packets of
			// this buffer.
			if (this.listener.logThrottleDoLog())
			{
				this.listener.logWarn(String.format(JSON.concat("", -59 - 55), this.getShortClassName(), ex.toString()));
			}
		}
	}
}

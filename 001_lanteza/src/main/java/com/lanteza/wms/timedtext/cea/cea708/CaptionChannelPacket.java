/*
 * Holds the bytes of one caption channel packet and splits them into per-service blocks on flush.
 * The buffer length comes from the 6-bit size code: 0 means 127 bytes, and any other code n means
 * 2n - 1 bytes, because the header byte is not stored. read replays the packet as 16-bit pairs,
 * rebuilding the header from seq and the written length on the first call. Once reading has
 * started, each add method throws IllegalStateException. flush walks the service block headers
 * and, for each block, looks up or creates the Service in the shared map, then hands it the
 * block's data and timing.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;
import java.util.Map;

public class CaptionChannelPacket
{
	private static final Class<CaptionChannelPacket> packetClass = CaptionChannelPacket.class;
	private static final String className = packetClass.getSimpleName();
	
	/**
	 * Equals the buffer length that the constructor and isAddComplete use for size code 0.
	 */
	public static final int MAX_PACKET_SIZE = 127;
	private final int seq;
	private final int sizeCode;
	private final byte[] buffer;
	private final long startTime;
	private final long currentTime;
	/**
	 * Counts the buffer bytes consumed by read; any value above zero blocks further writes.
	 */
	private int readIndex;
	private int writeIndex;
	private final Map<Integer, Service> services;
	private final Map<Integer, String> serviceLanguages;
	private final String contextStr;
	private final boolean debug;
	
	public CaptionChannelPacket(int seq, int sizeCode, long startTime, long currentTime, Map<Integer, Service> services, Map<Integer, String> serviceLanguages, String contextStr, boolean debug)
	{
		this.readIndex = 0;
		this.writeIndex = 0;
		this.services = services;
		this.seq = seq;
		this.sizeCode = sizeCode;
		// Example: size code 3 gives 5 bytes, 63 gives 125 bytes, and 0 gives 127 bytes.
		this.buffer = new byte[sizeCode == 0 ? 127 : (sizeCode << 1) - 1];
		this.startTime = startTime;
		this.currentTime = currentTime;
		this.serviceLanguages = serviceLanguages;
		this.contextStr = contextStr;
		this.debug = debug;
	}

	/**
	 * @return the seq
	 */
	public int getSeq()
	{
		return seq;
	}
	
	public boolean isAddComplete()
	{
		// Uses the same formula as the buffer length, so the packet is complete exactly when every
		// buffer slot has been written.
		return this.writeIndex == (this.sizeCode == 0 ? 127 : (this.sizeCode << 1) - 1); 
	}
	
	public int getRemaining()
	{
		return this.buffer.length - this.writeIndex;
	}
	
	public void add(byte b)
	{
		if (this.readIndex > 0)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String text = seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, "");
			throw new IllegalStateException(CommandInterfaceRequestEncoder$1.replace(text, 15 * 35));
		}
		
		// Writing into a full buffer throws ArrayIndexOutOfBoundsException, because nothing checks
		// the remaining room first.
		buffer[writeIndex++] = b;
	}
	
	public void add(byte[] buffer)
	{
		if (this.readIndex > 0)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			throw new IllegalStateException(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0
				? "" : CommandInterfaceRequestEncoder$1.replace("", 47), 13 - -5));
		}
		
		System.arraycopy(buffer, 0, this.buffer, writeIndex, buffer.length);
		this.writeIndex+=buffer.length;
	}
	
	public void add(ServiceBlock block)
	{
		// The block's header goes in before its data, and the block then receives this packet's
		// timing.
		add(block.getHeader());
		add(block.getData());
		block.setTiming(startTime, currentTime);
	}

	public void add(CEACommand command)
	{
		if (this.readIndex > 0)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			throw new IllegalStateException(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
				? CommandInterfaceRequestEncoder$1.replace("", 50) : "", 292 / 50));
		}
		
		// Stores the high byte first, so the pair keeps its order within the packet.
		this.buffer[this.writeIndex++] = (byte)(command.command >> 8);
		this.buffer[this.writeIndex++] = (byte)command.command;
	}

	public int getPacketSize()
	{
		// Counts 2-byte pairs, including the unstored header byte. Example: 5 written bytes plus
		// the header make 6 bytes, or (5 + 1) / 2 = 3 pairs; 4 written bytes plus the header make
		// 5 bytes, which round up to 4 / 2 + 1 = 3 pairs.
		return (this.writeIndex % 2 == 0) ? (this.writeIndex / 2) + 1 : (this.writeIndex + 1) / 2;
	}
	
	public boolean isReadComplete()
	{
		return this.getReadPosition() >= this.getPacketSize();
	}
	
	public int getReadPosition()
	{
		// The + 1 accounts for the header byte, which counts toward the packet but was never
		// stored in the buffer.
		return (this.readIndex + 1) / 2;
	}
	
	public short read()
	{
		byte firstByte;
		if (this.readIndex == 0)
		{
			// Example: seq 2 with 5 bytes written gives size 3, so the header is (2 << 6) | 3 =
			// 0x83, returned as the high byte with buffer[0] below it. A 127-byte packet reports
			// size 0, matching its size code.
			int size = (this.writeIndex == 127) ? 0 : this.getPacketSize();
			firstByte = (byte)((seq << 6) | size);
		}
		else
		{
			firstByte = this.buffer[this.readIndex++];
		}
		
		// Masks the low byte with 0xFF so its sign bit does not spread into the high byte.
		return (short)(firstByte << 8 | buffer[this.readIndex++] & 0xFF);
	}

	/**
	 * @return the currentStartTime
	 */
	public long getCurrentStartTime()
	{
		// Returns the start time the converter passed in, which is the first sample time it saw,
		// not the time of this packet's own sample.
		return startTime;
	}

	/**
	 * @return the currentTime
	 */
	public long getCurrentTime()
	{
		return currentTime;
	}

	@Override
	public String toString()
	{
		// Builds a debug description from seq, packet size, both times and the bytes written so
		// far.
		int seed0 = CommandInterfaceRequestEncoder$1.replace();
		String part0 = CommandInterfaceRequestEncoder$1.replace(seed0 * 2 % seed0 == 0
			? "" : CommandInterfaceRequestEncoder$1.replace("", 22), -18 - 63);
		int seq = this.seq;
		int seed1 = CommandInterfaceRequestEncoder$1.replace();
		String part1 = CommandInterfaceRequestEncoder$1.replace(seed1 * 4 % seed1 == 0
			? "" : LiveStreamRecorderBase$1.regionMatches(53, ""), 954 / 177);
		int packetSize = this.getPacketSize();
		int seed2 = CommandInterfaceRequestEncoder$1.replace();
		String part2 = CommandInterfaceRequestEncoder$1.replace(seed2 * 3 % seed2 == 0
			? "" : LiveStreamRecorderBase$1.regionMatches(47, ""), 57 * 39);
		long startTime = this.startTime;
		int seed3 = CommandInterfaceRequestEncoder$1.replace();
		String part3 = CommandInterfaceRequestEncoder$1.replace(seed3 * 3 % seed3 != 0
			? LiveStreamRecorderBase$1.regionMatches(45, "") : "", 93 - 42);
		long currentTime = this.currentTime;
		int seed4 = CommandInterfaceRequestEncoder$1.replace();
		return part0 + seq + part1
			+ packetSize + part2 + startTime
			+ part3 + currentTime + CommandInterfaceRequestEncoder$1.replace(seed4 * 4 % seed4 != 0
				? LiveStreamRecorderBase$1.regionMatches(39, "") : "", -60 - -6)
			+ DebugUtils.formatBytesInSingleRow(buffer, 0, this.writeIndex) + '}';
	}
	
	public void flush(List<TimedTextEntry> pendingEntries)
	{
		if (debug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(packetClass);
			int seed = CommandInterfaceRequestEncoder$1.replace();
			logger.info(String.format(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0
				? "" : LiveStreamRecorderBase$1.regionMatches(69, ""), 799 / 115),
				className, contextStr, seq, sizeCode, writeIndex, DebugUtils.formatBytesInSingleRow(buffer, 0, buffer.length)));
		}
		
		// Holds the lock on the pending list while decoding, so the blocks of one packet are
		// processed together relative to getPendingCaptions.
		synchronized (pendingEntries)
		{
			int pos = 0;
			do
			{
				// The loop always reads at least one byte; an empty packet's buffer[0] is still
				// zero, so the first header ends the loop at once.
				byte ccByte = buffer[pos++];
				
				// Each block header keeps the service number in its top 3 bits and the block size
				// in its low 5 bits. Example: 0x22 gives service 1 and size 2.
				int serviceNo = (ccByte & 0xE0) >> 5;
				int size = (ccByte & 0b011111);
				
				// A zero header ends the walk, and any bytes after it are not read.
				if (serviceNo == 0 && size == 0)
					break;
				
				// Service 7 means the next byte carries the real service number in its low 6 bits;
				// if that byte was never written, the walk stops.
				if (serviceNo == 7)
				{
					if (pos >= writeIndex)
						break;
					serviceNo = buffer[pos++] & 0x3F; // extended service number
				}
				
				// A block that claims more bytes than were written stops the walk, so only
				// complete blocks are delivered.
				if (size > writeIndex - pos)
					break;
				
				int seed = CommandInterfaceRequestEncoder$1.replace();
				// When the map has no entry for this service, a default name built from the
				// service number is used.
				String language = serviceLanguages.getOrDefault(serviceNo,
					String.format(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0
						? LiveStreamRecorderBase$1.regionMatches(101, "") : "", 1139 / 206), serviceNo));
				
				// A Service keeps the language, pending list and context it was created with,
				// because later packets reuse the same instance.
				Service service = services.computeIfAbsent(serviceNo, key -> new Service(language, key, pendingEntries, this.contextStr, this.debug));
				// Each block gets its own copy of its data bytes, and pos then moves past them to
				// the next header.
				byte[] serviceData = new byte[size];
				System.arraycopy(buffer, pos, serviceData, 0, size);
				pos += size;
				
				ServiceBlock block = new ServiceBlock(service, serviceData);
				block.setTiming(startTime, currentTime);
				block.flush();
			}
			while (pos < writeIndex);
		}
	}
}

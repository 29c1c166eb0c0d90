/*
 * Builds caption channel packets from the CEA-708 byte pairs carried in TimedTextCEA samples and
 * decodes them into timed text entries. processNext records the sample times and passes each
 * command of field 2 or 3 to handleCommand. A valid field 3 command starts a new
 * CaptionChannelPacket, and other commands are appended to the open one. A packet is decoded into
 * pendingEntries when it fills, when the next packet replaces it in sequence, or when flush is
 * called, and getPendingCaptions drains that list under its lock. setStream must be called before
 * any packet starts, because startPacket reads the stream's context string unconditionally.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea.CEACommand;
import com.lanteza.wms.timedtext.cea.TimedTextCEA;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CEA708ToTimedTextDTVCCConverter
{
	private static final Class<CEA708ToTimedTextDTVCCConverter> converterClass = CEA708ToTimedTextDTVCCConverter.class;
	private static final String className = converterClass.getSimpleName();
	
	/**
	 * Service state keyed by service number; every packet receives this same map, so a Service
	 * created while decoding one packet is reused by later packets.
	 */
	private final Map<Integer, Service> services;
	private final List<TimedTextEntry> pendingEntries;
	private Map<Integer, String> serviceLanguages;
	private boolean debugVerboseParsing;
	private long currentStartTime;
	/**
	 * Holds -1 until the first processNext; nothing in this class resets it, so every packet gets
	 * the time of the very first sample as its start time.
	 */
	private long firstStartTime;
	private CaptionChannelPacket currentPacket;
	private IMediaStream stream;
	
	public CEA708ToTimedTextDTVCCConverter()
	{
		this.services = new ConcurrentHashMap<>();
		this.pendingEntries = new ArrayList<>();
		this.debugVerboseParsing = false;
		this.currentStartTime = 0L;
		this.firstStartTime = -1L;
	}

	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
	}

	public void processNext(TimedTextCEA cea708)
	{
		this.currentStartTime = cea708.getStartTime();
		
		if (firstStartTime == -1L)
			firstStartTime = currentStartTime;
		
		// Commands with field 0 or 1 are skipped here and never reach a packet.
		Arrays.stream(cea708.ccCommands)
			.filter(ccCommand -> ccCommand.field >= 2)
			.forEach(this::handleCommand);
	}
	
	private final void handleCommand(CEACommand command)
	{
		// An invalid pair is still stored while a packet has room, so the packet keeps its byte
		// count; otherwise the pair is dropped.
		if (!command.valid)
		{
			if (this.currentPacket != null && !this.currentPacket.isAddComplete())
				this.currentPacket.add(command);
		}
		else if (command.field == 3)
		{
			// The high byte of the pair is the packet header, and startPacket stores only the low
			// byte as the packet's first data byte.
			startPacket(command, (byte)(command.command >> 8));
		}
		else if (this.currentPacket != null)
		{
			this.currentPacket.add(command);
		}
		else
		{
			// A valid data pair with no open packet is logged and dropped.
			WMSLogger logger = WMSLoggerFactory.getLogger(converterClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.warn(String.format(LiveStreamRecorderBase$1.regionMatches(56 + 117,
				seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : ""),
				className, stream.getContextStr(), command));
		}
		
		// Decodes and releases the packet as soon as its buffer is full, so the next data pair
		// needs a new start pair.
		if (this.currentPacket != null && this.currentPacket.isAddComplete())
		{
			this.currentPacket.flush(pendingEntries);
			this.currentPacket = null;
		}
	}

	private final void startPacket(CEACommand command, byte header)
	{
		// Example: header 0xC3 gives sequence 3 and size code 3, so the packet buffer is (3 << 1)
		// - 1 = 5 bytes: the start pair's low byte plus two more pairs.
		int seq = (header & 0xFF) >> 6;
		CaptionChannelPacket newPacket = new CaptionChannelPacket(seq,
			header & 0x3F/*size*/,
			firstStartTime,
			currentStartTime,
			services,
			serviceLanguages,
			stream.getContextStr(),
			debugVerboseParsing);
		
		newPacket.add((byte)command.command);
		
		if (this.debugVerboseParsing)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(converterClass);
			int seed = LiveStreamRecorderBase$1.regionMatches();
			logger.info(String.format(LiveStreamRecorderBase$1.regionMatches(31 + 54,
				seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, "")),
				className, stream.getContextStr(), newPacket));
		}
			
		// An unfinished packet whose sequence is not followed by the new one (for example, old 3
		// and new 2 instead of 0) is logged and replaced without being decoded; otherwise it is
		// decoded first.
		if (this.currentPacket != null)
		{
			if (((this.currentPacket.getSeq() + 1) % 4) != seq && !this.currentPacket.isAddComplete())
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(converterClass);
				int seed = LiveStreamRecorderBase$1.regionMatches();
				logger.warn(String.format(LiveStreamRecorderBase$1.regionMatches(122 - 15,
					seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : ""),
					className, stream.getContextStr(), currentPacket.getSeq(), seq, currentPacket));
			}
			else
				this.currentPacket.flush(pendingEntries);
		}
		
		this.currentPacket = newPacket;
	}

	/**
	 * Prints a line to standard output, then decodes any partly filled packet so its blocks are
	 * not lost.
	 */
	public void flush()
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		System.out.println(className + LiveStreamRecorderBase$1.regionMatches(12 + 37,
			seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(7, "")));
		
		if (this.currentPacket != null)
			this.currentPacket.flush(pendingEntries);
		
		this.currentPacket = null;
	}
	
	public boolean hasPendingCaption()
	{
		synchronized (this.pendingEntries)
		{
			return !this.pendingEntries.isEmpty();
		}
	}
	
	/**
	 * Copies and then clears the pending entries under the list's lock, the same lock
	 * CaptionChannelPacket.flush holds while decoding, so no entry is returned twice. The result
	 * is an empty list when nothing is pending.
	 */
	public List getPendingCaptions()
	{		
		List retList = new ArrayList();
		synchronized (this.pendingEntries)
		{
			if (!this.pendingEntries.isEmpty())
			{
				retList.addAll(this.pendingEntries);
				this.pendingEntries.clear();
			}
		}
		
		return retList;
	}
	
	/**
	 * Must be set before any packet is decoded, because flush looks up each service's language in
	 * this map.
	 */
	public void setServiceLanguages(Map<Integer, String> serviceLanguages)
	{
		this.serviceLanguages = serviceLanguages;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
}

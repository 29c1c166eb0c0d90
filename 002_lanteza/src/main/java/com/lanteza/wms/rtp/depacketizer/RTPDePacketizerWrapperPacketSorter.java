/*
 * Puts incoming RTP packets back into 16-bit sequence-number order before passing them to a
 * wrapped depacketizer, and passes RTCP straight through. The caller's thread stores each packet
 * in an arrival-order queue and a sequence-keyed map under a shared lock. A daemon sender thread,
 * started with the first sortable packet, wakes every sleepIntervalMs. Once the oldest arrival has
 * waited maxDelayMs, it releases packets in sequence order starting from the next expected number.
 * It records the skipped numbers as lost for lostTimeoutMs so that their late arrivals are
 * discarded, and it delivers outside the lock. setProperties must come before init, which reads
 * the timing settings.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * The packet keeps a reference to the caller's array and offsets rather than a copy, and the
	 * array is read later on the sender thread.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack rtpTrack = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
		SortedRTPPacket()
		{		}
	}

	/**
	 * The expireTime holds the time the number was marked lost, and it is compared against now
	 * minus lostTimeoutMs.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long expireTime = 0;
		public LostPacket(int sequenceNumber, long expireTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.expireTime = expireTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * This is the next expected sequence number, or -1 until the first packet has been
		 * released.
		 */
		private int lastSequence = -1;
		
		public PacketSender()
		{
		}
		
		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		@Override
		public void run()
		{
			List<SortedRTPPacket> packetsToSend = new ArrayList<SortedRTPPacket>();
			List<String> logStrings = new ArrayList<String>();

			while(true)
			{
				try
				{
					long time = System.currentTimeMillis();
					long arrivalExpireTime = time-maxDelayMs;
					long lostExpireTime = time-lostTimeoutMs;
				
					synchronized(lock)
					{
						// packets by sequence
						SortedMap<Integer, SortedRTPPacket> mapTail;
						if (lastSequence < 0)
							mapTail = packetsBySequence;
						else
						{
							// If no queued number is at or above the expected one, the whole map
							// is used. For example, with lastSequence 65530 and packets 2 and 3
							// queued, sending resumes from 2.
							mapTail = packetsBySequence.tailMap(lastSequence);
							if (mapTail.size() <= 0)
								mapTail = packetsBySequence;
						}
												
						// clean up lostBySequence queue
						if (lostQueue.size() > 0)
						{
							// Entries are appended with the current time, so the queue is in
							// expiry order and the scan can stop at the first entry that has not
							// expired.
							while(lostQueue.size() > 0 && lostQueue.peek().expireTime <= lostExpireTime)
							{
								LostPacket lp = lostQueue.remove();
								lostBySequence.remove(new Integer(lp.sequenceNumber));
							}
						}
						
						// pull off packets in order if we have room
						while(arrivalQueue.size() > 0 && arrivalQueue.peek().arrivalTime <= arrivalExpireTime && mapTail.size() > 0)
						{
							SortedRTPPacket thePacket = mapTail.remove(mapTail.firstKey());
							arrivalQueue.remove(thePacket);

							packetsToSend.add(thePacket);
							
							if (lastSequence < 0)
								lastSequence = thePacket.sequenceNumber;
							else
							{
								// Every number from the expected one up to the released one is
								// marked lost. For example, with lastSequence 100 and packet 103,
								// the numbers 100, 101 and 102 are marked. A backward jump wraps
								// through 65535, so 65534 followed by 1 marks 65534, 65535 and 0.
								// A single gap marks at most maxLostPackets + 1 numbers.
								if (lastSequence != thePacket.sequenceNumber)
								{
									if (logLostPackets)
										logStrings.add(JSON.concat("", 126 - 62)+streamName+""+thePacket.rtpTrack.getTrackId()+Base64.endsWith(33 * 19, "")+lastSequence+JSON.concat("", 21 - -25)+thePacket.sequenceNumber);

									// mark the skipped sequence numbers as lost
									int ls = lastSequence;
									int loop = 0;
									do
									{
										LostPacket lp = new LostPacket(ls, time);
										lostBySequence.put(new Integer(ls), lp);
										lostQueue.add(lp);
										ls=(ls+1)%(1<<16);
										loop++;
									}
									while(ls != thePacket.sequenceNumber && loop <= maxLostPackets);
								}
							}
							
							lastSequence = (thePacket.sequenceNumber+1)%(1<<16);
							// After wrapping to 0, the tail view is retaken from 0, so the loop
							// continues from the low end of the map.
							if (lastSequence == 0)
								mapTail = packetsBySequence.tailMap(lastSequence);
						}
					}
					
					// send the packets we've pulled
					if (packetsToSend.size() > 0)
					{
						for(SortedRTPPacket sp : packetsToSend)
							dePacketizer.handleRTPPacket(sp.address, sp.rtpTrack, sp.buffer, sp.offset, sp.length);
						packetsToSend.clear();
					}
					
					if (logStrings.size() > 0)
					{
						for (String logString : logStrings)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logString);
						logStrings.clear();
					}
					
					// The quit flag is checked both before and after the sleep, so shutdown takes
					// effect within roughly one pass plus one sleep interval.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					Thread.sleep(sleepIntervalMs);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-25 - 15, "")+streamName+JSON.concat("", 69 - 62)+e.toString());					
					e.printStackTrace();
				}
			}
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int maxDelayMs = 500;				// default .5 sec 
	private int sleepIntervalMs = 10;			// default 10ms
	/**
	 * init sets this to three times maxDelayMs unless a property overrides it.
	 */
	private int lostTimeoutMs = -1;				// default is 3x maxDelayMs
	/**
	 * This value caps how many numbers one gap marks as lost, which keeps large or wrapped jumps
	 * bounded.
	 */
	private int maxLostPackets = 30;			// default 30 packets 
	private boolean logLostPackets = false;
	private String streamName = "";
	private boolean needStreamInfo = true;
	private PacketSender sender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> arrivalQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();						
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();

	/**
	 * The warning for 0x47-prefixed packets is logged only while this is true, so it appears once.
	 */
	private boolean firstPacketLogged = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{	
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		
		maxDelayMs = this.properties.getPropertyInt(JSON.concat("", 236 / 44), maxDelayMs);											
		sleepIntervalMs = this.properties.getPropertyInt(Base64.endsWith(737 / 148, ""), sleepIntervalMs);											
		logLostPackets = this.properties.getPropertyBoolean(JSON.concat("", 47 * 11), logLostPackets);											

		/*
		 * defaults to 3x maxDelay
		 */
		lostTimeoutMs = maxDelayMs*3;					
		// With the default maxDelayMs of 500, this gives 1500 ms unless a property sets a value.
		lostTimeoutMs = this.properties.getPropertyInt(JSON.concat("", 39 - 18), lostTimeoutMs);		

		/*
		 * max sequence numbers marked lost for a single gap
		 */
		maxLostPackets = this.properties.getPropertyInt(JSON.concat("", 35 * 55), maxLostPackets);		

		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(46 + 121, "")+maxDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(101 + 107, "")+sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 1112 / 198)+logLostPackets);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	/**
	 * quit only sets a flag, and the sender thread exits on its next check.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if (sender != null)
			sender.quit();
		sender = null;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
	}

	/**
	 * Queues the packet by arrival time and sequence number so the sender
	 * thread can hand packets on in order. Packets whose sequence number was
	 * already marked lost are dropped. Packets starting with 0x47 are passed
	 * on directly.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		long time = System.currentTimeMillis();
		
		if (buffer[offset] == (byte)0x47)
		{
			dePacketizer.handleRTPPacket(address, rtpTrack, buffer, offset, length);
			// The stream-name lookup has not run on this path, so streamName may still be empty in
			// this warning.
			if (firstPacketLogged)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(61 - -43, "")+streamName+""+rtpTrack.getTrackId()+JSON.concat("", 1199 / 225));				
				firstPacketLogged = false;
			}
			return;
		}
		
		if (needStreamInfo)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					needStreamInfo=false;
				}
			}			
			// The sender is only created while the stream name is still unresolved. After the name
			// resolves, this block is skipped.
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(Base64.endsWith(23 + 122, ""));
				sender.start();
			}
		}
		
		SortedRTPPacket spacket = new SortedRTPPacket();
		// These are the two bytes at offset+2, where an RTP header carries its 16-bit sequence
		// number.
		int sequence = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		spacket.sequenceNumber = sequence;
		spacket.address = address;
		spacket.rtpTrack = rtpTrack;
		spacket.buffer = buffer;
		spacket.offset = offset;
		spacket.length = length;
		spacket.arrivalTime = time;
		
		Integer seqLong = new Integer(sequence);
		synchronized(lock)
		{
			// The check and the insert share the sender's lock, so a number cannot be marked lost
			// between them.
			LostPacket lostPacket = lostBySequence.remove(seqLong);
			
			if (lostPacket == null)
			{
				arrivalQueue.add(spacket);			
				packetsBySequence.put(seqLong, spacket);
			}
			else
			{
				// noop, this is a late packet and we've already considered the spot lost
			}
		}
	}
}

/*
 * Buffers incoming RTP packets in a map ordered by RTPSequence's sequence value and hands them to
 * the wrapped depacketizer on a background thread once their timestamp, converted to milliseconds,
 * plus a playout delay falls behind a clock started at the first packet. handleRTPPacket fills the
 * map and starts the sender thread on the first packet, and PacketSender drains it in order. When
 * the head packet drifts from that clock by more than maxSkew plus the playout delay, the clock is
 * rebased on it and distant buffered packets are dropped. packetMap is shared by both threads and
 * guarded by its own monitor. init reads timing settings from properties merged by setProperties,
 * so those must be set first.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so it is shared by every instance and added to every raw RTP timestamp before the
	 * millisecond conversion.
	 */
	public static long debugTSOffset = 0;

	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(JSON.concat("", 2 - -9) + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;

		PacketItem()
		{

		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 means no packet has been delivered yet, so the first packet is never reported as a
		 * gap.
		 */
		private long lastSeq = -1;

		PacketSender()
		{

		}

		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					do
					{
						boolean resync = false;
						String resyncTrackId = null;
						long systemTimeCurrent = System.currentTimeMillis();
						// Current position on the playback clock: the base timecode plus
						// wall-clock milliseconds elapsed since the base was set.
						long packetTimecodeCurrent = baseTimecode + (systemTimeCurrent - baseSystemTime);

						do
						{
							PacketItem vapi = null;

							synchronized (packetMap)
							{
								if (packetMap.size() != 0)
								{
									Long firstKey = packetMap.firstKey();
									PacketItem firstItem = packetMap.get(firstKey);
									// Math.abs makes a head packet far ahead of the clock trigger
									// a resync as well as one far behind; e.g. with delay 500 and
									// skew 2000, head 10000 and clock 13100 give 2600 > 2500.
									long diff = Math.abs(firstItem.adjTimecode + playoutDelay - packetTimecodeCurrent);
									if (diff > maxSkew + playoutDelay)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-25 - 12, "") + contextName + "" + firstItem.rtpTrack.getTrackId() + JSON.concat("", 257 / 80) + diff);
										baseSystemTime = System.currentTimeMillis();
										baseTimecode = firstItem.adjTimecode + playoutDelay;
										resync = true;
										resyncTrackId = firstItem.rtpTrack.getTrackId();
									}
									else if (firstItem.adjTimecode + playoutDelay < packetTimecodeCurrent)
									{
										vapi = firstItem;
										packetMap.remove(firstKey);
									}
								}
							}

							if (vapi != null)
							{
								vapi.rtpTrack.getRTPStream().touch();

								// Delivery and the sequence check run under the stream's lock,
								// serializing them with other holders of that lock.
								synchronized (vapi.rtpTrack.getRTPStream().getStreamLock())
								{
									dePacketizer.handleRTPPacket(vapi.socketAddr, vapi.rtpTrack, vapi.bytes, vapi.offset, vapi.len);

									if (checkSequence)
									{
										// Reordering by key fixes late arrivals, but gaps from
										// lost or dropped packets still show as a non-consecutive
										// sequence.
										if (lastSeq != -1 && vapi.seq != lastSeq + 1)
										{
											WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 62 + 44) + contextName + "" + vapi.rtpTrack.getTrackId() + JSON.concat("", -7 - 11) + lastSeq + Base64.endsWith(39 * 31, "") + vapi.seq);
										}
										lastSeq = vapi.seq;
									}
								}

								// check to see if we were asked to shutdown
								synchronized (this)
								{
									if (quitRequested)
									{
										running = false;
										break;
									}
								}
							}
							else
							{
								break;
							}
						}
						while (true);

						// a skew was detected, so drop the buffered packets that are too far from the current RTP time
						if (resync)
						{
							int count = 0;
							List<Long> seqList = new ArrayList<Long>();
							synchronized (packetMap)
							{
								seqList.addAll(packetMap.keySet());
							}
							// Recomputed against the new base, so it lands near the head packet's
							// timecode plus delay and distances are measured from there.
							packetTimecodeCurrent = baseTimecode + (systemTimeCurrent - baseSystemTime);

							for (Long seq : seqList)
							{
								PacketItem vapi = packetMap.get(seq);
								if (vapi == null)
									continue;

								long diff = Math.abs(vapi.adjTimecode + playoutDelay - packetTimecodeCurrent);
								// Strict less-than here, against greater-than in the head test, so
								// a packet exactly at the limit is dropped.
								if (diff < maxSkew + playoutDelay)
									continue;

								synchronized (packetMap)
								{
									packetMap.remove(seq);
									count++;
								}
							}
							if (count > 0)
							{
								int vapSize = 0;
								synchronized (packetMap)
								{
									vapSize = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(933 / 179, "") + contextName + "" + resyncTrackId + JSON.concat("", 423 / 92) + count + JSON.concat("", -11 - 51) + vapSize);
							}
						}

						// check to see if we were asked to shutdown
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}

						// The pause between drain passes bounds how late a due packet can be
						// released, by roughly sleepInterval milliseconds.
						sleep(sleepInterval);

						// check to see if we were asked to shutdown
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
					while (true);
				}
				catch (Exception e)
				{
					// The exception is logged and the outer loop restarts draining, so one failing
					// packet does not end the thread.
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 41 - 46) + contextName + JSON.concat("", 37 + 88) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	private long baseSystemTime = -1;
	private long baseTimecode = -1;
	private int playoutDelay = 500;
	private int sleepInterval = 10;
	private int maxSkew = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String contextName = "";
	private boolean needsContextName = true;

	public WMSProperties getProperties()
	{
		return this.dePacketizer.getProperties();
	}

	/**
	 * Returns the millisecond timestamp span between the lowest- and highest-sequence entries, or
	 * -1 when nothing is buffered.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;
		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				ret = (lastItem.adjTimecode - firstItem.adjTimecode);
			}
		}
		return ret;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		int timebase = rtpTrack.getTimescale();
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		timecode += debugTSOffset;
		// Converts timescale units to milliseconds: 90000 with a 90000 timescale gives 1000.
		long adjTimecode = Math.round((timecode * 1000.0) / (timebase));

		// The context name is only used in log text and is retried per packet until the stream and
		// application instance are available.
		if (this.needsContextName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					this.contextName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					this.needsContextName = false;
				}
			}
		}

		// The first packet fixes the clock base and starts the sender as a daemon thread so it
		// does not keep the JVM alive.
		if (baseSystemTime == -1)
		{
			baseSystemTime = System.currentTimeMillis();
			baseTimecode = adjTimecode;

			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.endsWith(162 / 43, ""));
			packetSender.start();
		}

		PacketItem vapi = new PacketItem();
		vapi.socketAddr = socketAddr;
		vapi.rtpTrack = rtpTrack;
		// The caller's array reference is stored, not a copy.
		vapi.bytes = bytes;
		vapi.offset = offset;
		vapi.len = len;
		vapi.adjTimecode = adjTimecode;
		vapi.seq = sequence.longValue();

		synchronized (packetMap)
		{
			// Keyed by sequence value, so a duplicate sequence replaces the earlier buffered
			// entry.
			packetMap.put(new Long(sequence.longValue()), vapi);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
		// Values read here override the defaults only if setProperties supplied them before this
		// call.
		playoutDelay = properties.getPropertyInt(JSON.concat("", 56 + 88), playoutDelay);
		sleepInterval = properties.getPropertyInt(Base64.endsWith(3 + 21, ""), sleepInterval);
		maxSkew = properties.getPropertyInt(JSON.concat("", -25 - 33), maxSkew);
		checkSequence = properties.getPropertyBoolean(Base64.endsWith(877 / 199, ""), checkSequence);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(14 - -40, "") + playoutDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(64 + 109, "") + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 433 / 116) + checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// Merged into the local copy as well, because init reads its timing settings from this
		// copy.
		this.properties.putAll(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);

		// Only flags the thread; it stops at its next quit check, after finishing the current pass
		// or sleep.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}

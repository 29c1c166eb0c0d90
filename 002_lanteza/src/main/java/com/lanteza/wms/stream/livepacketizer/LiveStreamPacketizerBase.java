/*
 * Queues packet, start and reset events for one stream and drains them in order on the vhost
 * handler thread pool, with at most one runner task at a time. handlePacket, startStream and
 * resetStream enqueue under runnerLock and submit run() only when no runner is active. run() then
 * passes each event to the abstract internal methods that subclasses implement. Idle-worker
 * callbacks reach onIdle, which throttles checkTimeout; touch records stream activity, and a
 * stream that has gone quiet is removed from the application's streams. init must be called first
 * because it loads the settings and registers for idle callbacks, and shutdown unregisters.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class implements some basic functionality for handling timeouts and managing threaded execution of packetizers
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable 
{
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	
 	/** The appInstance associated with this packetizer */
	protected IApplicationInstance appInstance = null;

	/**
	 * Milliseconds allowed between touch calls before a non-repeater packetizer is removed.
	 */
	protected int streamTimeout = 12000;
	/**
	 * Defaults to 12000<<1 = 24000 ms and applies until the first touch. It is computed from the
	 * default, so a configured streamTimeout does not change it.
	 */
	protected int streamStartupTimeout = streamTimeout<<1;

	/**
	 * run() breaks only when the count exceeds this value, so with 20 a single pass handles 21
	 * events before it resubmits itself.
	 */
	protected int maxEventsPerRun = 20;
	
	/**
	 * A value of -1 means unset; lastStreamStartTime is set at the first timeout check, not in
	 * init.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate and both timeouts.
	 */
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	/**
	 * properties of this packetizer (item properties merged with the application instance's packetizer properties)
	 */
	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * A queued event; packet stays null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	public static final int MAXEVENTSPERRUN = 20;
	
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the time a runner is submitted until it finds the queue empty, which keeps events
	 * from being handled concurrently or out of order.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	
	public abstract void internalHandlePacket(IMediaStream stream,AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	/**
	 * Queue cap; a value of 0 or less disables it.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts rejected events in a row; it is reset by the next accepted event and controls how
	 * often the overflow warning is logged.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
    {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// The application instance's properties are merged second, so they override the item's
		// entries that share a key.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each setting keeps its current value as the default when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.endsWith(127 + 81, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.endsWith(53 * 3, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.endsWith(7 * 41, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.endsWith(107 - 17, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.endsWith(1210 / 193, ""), maxEventCount);
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
    }

	public void run() {
		int eventCountThisRun = 0;
		boolean isRunExceededErr = false;
		
		PacketizerEventHolder eventHolder = null;
		
		// On the first pass eventHolder is null, so the loop only takes the first queued event.
		while(true)
		{
			if (eventHolder != null)
			{
				this.inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(eventHolder.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket( eventHolder.stream, eventHolder.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream( eventHolder.stream );
							break;
						case EVENT_RESETSTREAM:
							internalResetStream( eventHolder.stream );
							break;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.concat("", -53 - 62)+e.toString());
				}
				this.inProcessEvent = false;
				eventCountThisRun++;
			}
			
			long processEventTS = System.currentTimeMillis();
			
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{					
					// too many events in this run: reschedule so other work can use the thread
					if (eventCountThisRun > maxEventsPerRun)
					{
						isRunExceededErr = true;
						break;
					}
					this.lastEventProcessTC = processEventTS;
					eventHolder = events.remove(0);
				}
				else
				{
					// isRunning is cleared while the lock is held, so a concurrent
					// addPacketizerEvent that sees false is sure to submit a new runner.
					isRunning =false;
					break;
				}
			}
		}
		
		// isRunning stays true here, so producers do not submit a second runner while this one is
		// being resubmitted.
		if (isRunExceededErr)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	protected void addPacketizerEvent(PacketizerEventHolder eventHolder)
	{
		boolean startRunner = false;
		boolean isMaxExceededErr = false;
		int queueSize = 0;
		synchronized(runnerLock)
		{
			queueSize = events.size();
			// The test uses > rather than >=, so with 10000 an event is still added at size 10000
			// and the queue can reach 10001 entries.
			if (this.maxEventCount > 0 && queueSize > this.maxEventCount)
			{
				isMaxExceededErr = true;
			}
			else
			{
				events.add(eventHolder);
				maxEventCountErrors = 0;
			}
			// The runner is started even when the event is rejected, so a full queue keeps
			// draining.
			if (isRunning == false)
			{
				isRunning = true;
				startRunner = true;
			}
		}
		
		if (startRunner)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (isMaxExceededErr)
		{
			// Logs the 1st, 251st, 501st and so on rejected event in each streak.
			if (maxEventCountErrors % 250 == 0)
			{				
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.concat("", -15 - -3) + maxEventCountErrors + Base64.endsWith(6 - 5, "")+queueSize+Base64.endsWith(5 + 3, "")+lastEventProcessTC+JSON.concat("", 396 / 106)+eventProcessCount+Base64.endsWith(33 * 61, "")+inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	/**
	 * Swapped atomically; getAndSetStartStream returns the previous value.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	public IMediaStream getAndSetStartStream(IMediaStream ms)
	{
		return startStream.getAndSet(ms);
	}

	public IMediaStream getStartStream()
	{
		return startStream.get();
	}
	
	public void startStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public IApplicationInstance getApplicationInstance() 
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		String out = streamName==null?"":streamName;
		if (appInstance != null)
		{
			out = appInstance.getApplication().getName()+""+appInstance.getName()+"" + streamName;
		}
		return out;
		
	}
	
	public WMSProperties getProperties() 
	{
		return properties;
	}

	public void onIdle(long inNow) {
		// The first call always checks; after that, checks happen at least checkTimeoutInterval ms
		// apart.
		if (lastCheckTime == -1 || inNow - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = inNow;
			checkTimeout(inNow);
		}
	}
	
	public void shutdown() 
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		// After unregistering, onIdle is no longer called, so no further timeout removal happens.
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() 
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	public void touch(long inNow) 
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = inNow;
		}
	}

	protected void checkTimeout(long inNow)
	{
		// This local shadows the int field, so the field is read below as this.streamTimeout.
		boolean streamTimeout = false;

		// Repeaters and repeater edges are never timed out.
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			// Example: the first check at 1000 records the start time, and with the 24000 ms
			// startup timeout the removal happens at the first check after 25000.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = inNow;
				else if (inNow - lastStreamStartTime > this.streamStartupTimeout)
					streamTimeout = true;
			}
			else
			{
				// Example: after a last touch at 50000 with the 12000 ms timeout, the first check
				// after 62000 removes the packetizer.
				if (inNow - lastStreamUpdate > this.streamTimeout)
					streamTimeout = true;
			}
		}

		if (streamTimeout)
		{
			// Called outside timeoutLock.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int inStreamTimeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = inStreamTimeout;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int inStreamStartupTimeout) {
		synchronized(timeoutLock)
		{
			streamStartupTimeout = inStreamStartupTimeout;
		}
	}

	/**
	 * Repeater hooks default to adding no items and reporting -1 as the last sequence.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> itemsToAdd, long lastSeqReceived) {}
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> itemsToAdd, long lastSeqReceived) {}
	public long getRepeaterLastSeqence() { return -1; }

	public int getLiveStreamPacketizerId() {
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id) {
		this.id = id;
	}
	
	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

}

/*
 * Queues pass-through data packets and onMetadata changes for one destination and drains them on
 * the handler thread pool. Each add method appends a TranscoderEncodeFrameHolder under the session
 * data lock and calls runIfNeeded. run() pops holders in FIFO order and sends a packet either
 * through the session packet sorter or straight to the destination Publisher. It applies any
 * onMetadata change and then asks the destination to send its metadata update. init must run
 * first, because it replaces the lock and looks up the destination objects.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String								destinationName = null;
	private TranscoderStreamDestinationData		streamDestinationData = null;
	private TranscoderSessionData				sessionData = null;
	private TranscoderSessionDestination		sessionDestination = null;
	private long								pendingTimecode = -1;
	private List<TranscoderEncodeFrameHolder>	frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean								passThrough = true;
	private ITranscoderWorkerSorterSender		sortAdderWorker = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestinationData.getDestination().getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.sortAdderWorker = this.transcodingSession.getSortAdderWorker(this.destinationName);
		// Shares the session data lock, so this queue, isRunning and active are serialized with
		// every other user of that lock.
		this.lock = sessionData.getLock();
		passThrough = streamDestinationData.isPassThrough();
		this.streamDestinationData = streamDestinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long initTimecode, boolean isSetDataFrame) {
		synchronized(lock) {
			frameHolders.add(new TranscoderEncodeFrameHolder(packet, initTimecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet) {
		synchronized(lock) {
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here; they enter the queue only through the two
		// onMetadata add methods.
		if (!FLVUtils.isOnMetadataPacket(packet)) {
			synchronized(lock)	{
				frameHolders.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}
	
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if (!active)
				return false;
			return (frameHolders.size()>0);
		}
	}
	
	public String getName()
	{
		return destinationName;
	}


	public void setName(String name)
	{
		this.destinationName = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long initTimecode, boolean isSetDataFrame)
	{
		boolean didSend = false;
		try {
			
			sessionDestination.updateOnMetadata(packet, initTimecode, isSetDataFrame);
			
	        didSend = true;
		}
        catch (Exception e) {
			// Failures are logged and returned as false, a result that run() ignores.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.Base64.endsWith(61 * 13,"")+destinationName+com.lanteza.util.Base64.endsWith(25 - 19, "")+e.toString());
			e.printStackTrace();
		}
		
		return didSend;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean didSend = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			// With a sorter, the packet is copied into a single-fragment holder with type 18 at
			// its absolute timecode, and the sort adder worker for this destination publishes it
			// later.
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 18, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(this.destinationName, packetSorterHolder);
			}
			else
			{
		        // Without a sorter, the data goes directly to the Publisher under the destination
		        // lock; a null publisher drops it, but the call still reports it as sent.
		        synchronized(sessionDestination.getLock())
		        {
			        Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
		        }				
			}
			
	        didSend = true;
		}
        catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.JSON.concat("",757/217)+destinationName+com.lanteza.util.JSON.concat("",-6 - -7)+e.toString());
			e.printStackTrace();
		}
		
		return didSend;
	}

	public void run() {
		
		TranscoderEncodeFrameHolder frameHolder = null;
		int cycleCount = 0;
		
		while(true) {
			try {
				synchronized(lock) {
					// The loop exits when the worker is inactive, when the queue is empty, or
					// after more than maxCycleCount holders (21 with the default of 20).
					// runIfNeeded under the same lock then reschedules only if the worker is
					// active and holders remain, so a long queue is drained across several pool
					// tasks.
					if (!active || cycleCount>maxCycleCount || frameHolders.size() <= 0) {
						isRunning = false;
						runIfNeeded();
						break;
					}

					// Only the removal is locked; sending happens outside the lock, so producers
					// can keep adding while this holder is sent.
					frameHolder = frameHolders.remove(0);
					cycleCount++;
				}
			
				if (frameHolder.packet != null)
					this.sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.onMetadataPacket != null)
					this.sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				// Runs after every holder, including holders that carry only a plain data packet.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An exception is logged and the loop goes on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(com.lanteza.util.JSON.concat("",423/67)+e.toString());
				e.printStackTrace();
			}			
		}
		
	}

	public boolean isPassThrough() {
		return passThrough;
	}

	
}

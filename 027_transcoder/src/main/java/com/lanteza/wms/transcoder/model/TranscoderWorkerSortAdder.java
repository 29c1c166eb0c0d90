/*
 * Publishes holders produced by the session packet sorter to one destination's Publisher.
 * addSorterPacket appends a holder under the session data lock. run() pops holders in order and
 * dispatches on packet type to addVideo, addAudio or addData. Each of these starts a packet with
 * the holder's fragmentList.size() and timecode, then writes every fragment incrementally.
 * addSorterPacket does not schedule the worker itself. run() has no cycle limit and no active
 * check, and it drains the queue until it is empty.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	List<TranscoderPacketSorterHolder>		holders = new ArrayList<TranscoderPacketSorterHolder>();
	String						destinationName = null;
	private TranscoderSessionData			sessionData = null;
	private TranscoderSessionDestination	sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		// Shares the session data lock with the other workers of this session.
		this.lock = this.sessionData.getLock();
	}
	
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if (!active)
				return false;
			
			return (holders.size()>0);
		}
	}

	/**
	 * Only enqueues; isRunning is not touched and no run is submitted here.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
        {
        	holders.add(sorterHolder);
        }		
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder sorterHolder) {
		
		boolean didSend = false;
		try
		{
	        // The destination lock is held across the start call and all fragment writes, so
	        // senders that also lock it, such as the data encoder's direct path, cannot interleave
	        // with this packet.
	        synchronized(sessionDestination.getLock())
	        {
		        Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null) {
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					List<IPacketFragment> fragmentList = sorterHolder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment : fragmentList) {
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
	        }
	        didSend = true;
		}
		catch (Exception e)
		{
			// The exception is logged without a stack trace and reported as false, which run()
			// ignores.
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(com.lanteza.util.JSON.concat("",9*19)+destinationName+com.lanteza.util.JSON.concat("",26 - 9)+e.toString());
		}
		
		return didSend;
	}
	
	public boolean addAudio(TranscoderPacketSorterHolder sorterHolder) {

		boolean didSend = false;
		try
		{				
	        synchronized(sessionDestination.getLock())
	        {
		        Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null) {
					// Same sequence as addVideo, using the audio start and incremental-write
					// calls.
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					List<IPacketFragment> fragmentList = sorterHolder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment : fragmentList) {
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
	        }
	        didSend = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(com.lanteza.util.JSON.concat("",-41 - 19)+destinationName+com.lanteza.util.Base64.endsWith(1591/252,"")+e.toString());
		}
		
		return didSend;
	}
	
	public boolean addData(TranscoderPacketSorterHolder sorterHolder) {
		
		boolean didSend = false;
		try
		{
	        synchronized(sessionDestination.getLock())
	        {
		        Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null) {
					// Same sequence for data packets; unlike the audio and video paths, a failure
					// here also prints the stack trace.
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					List<IPacketFragment> fragmentList = sorterHolder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment : fragmentList) {
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
	        }
	        didSend = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(com.lanteza.util.JSON.concat("",25 + 15)+destinationName+com.lanteza.util.Base64.endsWith(21 * 17,"")+e.toString());
			e.printStackTrace();
		}
		
		return didSend;
	}

	public void run() {
		TranscoderPacketSorterHolder	sorterHolder = null;
		while(true) {
			synchronized(lock) {
				// Stops only on an empty queue, and clears isRunning under the lock so a later
				// runIfNeeded can submit a fresh run.
				if (holders.size()<=0) {
					isRunning = false;
					break;
				}
				
				sorterHolder = holders.remove(0);
			}

			// packet types: 9 video, 8 audio, 18 data
			switch(sorterHolder.packetType) {
				case 9:
					this.addVideo(sorterHolder);
					break;

				case 8:
					this.addAudio(sorterHolder);
					break;
				
				// Holders of any other packet type fall through the switch and are discarded
				// without logging.
				case 18:
					this.addData(sorterHolder);
					break;
			}
		}
	}
}

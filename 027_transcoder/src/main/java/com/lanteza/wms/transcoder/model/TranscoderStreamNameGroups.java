/*
 * Keeps a lock-guarded registry of stream name groups, keyed by name, and decides when each group
 * is sent to the transcoder. init sends every group that is already complete and has members.
 * Incomplete groups go to a daemon DelayStart thread that rechecks them every sleepInterval
 * milliseconds until each is complete or a timeout passes. shutdown stops that thread and shuts
 * down every registered group, and the accessors return copies taken under lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Removes each group from its list once sent. timeoutMillis counts from detectionTime, when
	 * the source has produced enough packets, not from thread start.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups=null;
		int sleepInterval=75;
		long timeoutMillis=5000;
		LiveStreamTranscoder transcoder=null;
		boolean running=true;

		public void run()
		{
			long detectionTime=-1;

			do
			{
				long curTime=System.currentTimeMillis();

				if (detectionTime<0)
				{
					// get the current transcoder input so we can determine the detection time of the source data
					TranscoderSession liveStreamTranscoderSession = transcoder.getTranscodingSession();
					if (liveStreamTranscoderSession != null)
					{
						// Example: 3 audio and 3 video packets start the clock; 0 audio and 16
						// video also do; 10 audio and 0 video do not.
						if (liveStreamTranscoderSession.getMediaPacketsAudioProcessed() > 2 && liveStreamTranscoderSession.getMediaPacketsVideoProcessed() > 2)
							detectionTime=curTime;
						else if (liveStreamTranscoderSession.getMediaPacketsAudioProcessed() > 15 || liveStreamTranscoderSession.getMediaPacketsVideoProcessed() > 15)
							detectionTime=curTime;
					}
				}

				// go through candidates and output when they're ready
				List<TranscoderStreamNameGroup> groupsClone=new ArrayList<TranscoderStreamNameGroup>();
				// Iterating a copy lets sent groups be removed from groups inside the loop.
				groupsClone.addAll(groups);

				for(TranscoderStreamNameGroup nameGroup:groupsClone)
				{
					TranscoderStreamNameGroupRediness nameRediness= new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(nameRediness);

					// send the group when its ready or timeout and bitrate is good
					if (nameRediness.isComplete() || (detectionTime>=0 && (curTime-detectionTime)>timeoutMillis && nameRediness.hasBitrate()))
					{
						// Also reached after the timeout when no bitrate is missing, so codec or
						// size gaps are then tolerated.
						nameGroup.send(transcoder);
						groups.remove(nameGroup);
					}
					if (!running)
						break;
				}

				// Groups still waiting at the timeout are rechecked only to log what they lack,
				// and the thread ends without sending them.
				if (detectionTime>=0 && (curTime-detectionTime)>timeoutMillis)
				{
					// log the ones that didn't make it
					for(TranscoderStreamNameGroup nameGroup:groups)
					{
						// display warning
						TranscoderStreamNameGroupRediness nameRediness= new TranscoderStreamNameGroupRediness();
						nameGroup.checkRediness(nameRediness);

						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
								Base64.endsWith(-57 - -35, "")+transcoder.getContextStr()+JSON.concat("", 18 + 80)+nameGroup.getName()+Base64.endsWith(106 + 38, "")+nameRediness+"");
					}

					break;
				}

				// running is cleared by shutdown and checked between groups, here and in the loop
				// condition, so a send in progress completes first.
				if (groups.size()<=0 || !running)
					break;

				try
				{
					sleep(sleepInterval);
				}
				catch (Exception e)
				{
				}

			}
			while(running);

			// Also clears the outer reference when the thread ends on its own.
			delayStart=null;
		}
	}

	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart=null;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream currentTranscoderStream)
	{
		List<TranscoderStreamNameGroup> membersClone=new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			membersClone.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> nameGroups=new ArrayList<TranscoderStreamNameGroup>();
		// iterate through groups, calculate readiness and send the completed groups
		for(TranscoderStreamNameGroup nameGroup:membersClone)
		{
			// update groups concrete values with info from the session
			nameGroup.init(liveStreamTranscoder,currentTranscoderStream);

			TranscoderStreamNameGroupRediness nameRediness= new TranscoderStreamNameGroupRediness();
			// A group with no members is neither sent nor handed to the delayed start.
			nameGroup.checkRediness(nameRediness);
			// send the group when its ready
			if (nameGroup.getMemberCount()>0)
			{
				if (nameRediness.isComplete())
					nameGroup.send(liveStreamTranscoder);
				else
					nameGroups.add(nameGroup);
			}
		}

		// create a delayed start process to process remaining renditions
		if (nameGroups.size()>0)
		{
			// Each init that finds incomplete groups starts a new thread and overwrites
			// delayStart.
			delayStart=new DelayStart();
			delayStart.setName(JSON.concat("", 43 - -29)+liveStreamTranscoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups=nameGroups;
			delayStart.timeoutMillis=liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder=liveStreamTranscoder;
			delayStart.start();
		}

	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// The thread is not interrupted or joined; it stops at its next running check, after at
		// most one sleep.
		if (delayStart!=null)
			delayStart.running=false;
		delayStart=null;

		List<TranscoderStreamNameGroup> membersClone=new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			membersClone.addAll(members.values());
		}

		for(TranscoderStreamNameGroup nameGroup:membersClone)
		{
			nameGroup.shutdown(liveStreamTranscoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			// The group shares the registry's lock from here on; adding a second group under an
			// existing name replaces the first.
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup retVal = null;
		synchronized (lock)
		{
			retVal = members.remove(nameGroup.getName());
		}
		return retVal;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup retVal = null;
		synchronized (lock)
		{
			retVal = members.remove(name);
		}
		return retVal;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup retVal = null;
		synchronized (lock)
		{
			retVal = members.get(name);
		}
		return retVal;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> retVal = new HashSet<String>();
		synchronized (lock)
		{
            retVal.addAll(members.keySet());
		}
		return retVal;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> retVal = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			retVal.addAll(members.values());
		}
		return retVal;
	}
}

/*
 * Publishes a set of transcoder destination streams as one named stream group backed by a media
 * list. Members are added with addMember, which gives each one this group's lock and adds its
 * rendition to the list's single segment. init expands the stream name, drops members whose
 * destination is missing or disabled, and then moves the group to active. send drops members whose
 * codecs fail the checks and registers the group with the application's stream map once. If
 * shutdown runs meanwhile, send undoes the registration. Member lists are copied under the lock
 * before iterating, and calls to the stream map and transcoder run outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: a new group is preinit, init makes it active, and shutdown makes it shut
	 * down.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Shared with every member through addMember; setLock replaces it, which affects only members
	 * added afterwards.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True from a registration by send until shutdown unregisters the group; it blocks repeated
	 * sends and readiness checks.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup() 
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * Does nothing unless the group is active and not yet sent. With no members left after codec
	 * checks it logs a warning and leaves isSent false, so a later call can try again.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder) 
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec checks may remove members, so the member count is read only after them.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		boolean markLocalClear = false;
		int memberCount = 0;
		
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			
			synchronized(lock)
			{
				// Rechecks the lifecycle, because shutdown may have run while addInternal was
				// registering the group; in that case the registration is undone below.
				if (lifecycle == STATE_ACTIVE)
				{
					isSent = true;
 				}
				else
				{
					markLocalClear = true;
				}
			}
		
			if (markLocalClear)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith(43 * 33, "") + liveStreamTranscoder.getContextStr() + JSON.concat("", 1143 / 250) + getName());
		}
	}
	
	/**
	 * Builds a new stream map group that uses streamName and the shared media list, with one entry
	 * per member name taken from a snapshot. It registers the group, stores it for removeInternal
	 * and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(streamName);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		
		for(TranscoderStreamNameGroupMember member : members)
		{
			nameGroup.add(member.getName());
		}

		streams.addNameGroup(nameGroup);
					
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}	
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.endsWith(1456 / 243, "") + liveStreamTranscoder.getContextStr() + Base64.endsWith(49 - 24, "") + nameGroup.getName());
	}
	
	/**
	 * Takes and clears the stored group under the lock, so only one caller unregisters it; when no
	 * group is stored it does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}	

		if (nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);

			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.endsWith(45 * 57, "") + liveStreamTranscoder.getContextStr() + JSON.concat("", 406 / 63) + nameGroup.getName());
		}
	}

	/**
	 * Keeps the transcoder and stream for later readiness checks. It expands streamName with one
	 * replacement key mapped to the transcoder's stream name and validates members before the
	 * group turns active.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String,String> replaceMap = new HashMap<String,String>();
		replaceMap.put(JSON.concat("", 19 * 9), liveStreamTranscoder.getStreamName());
		
		this.streamName = SystemUtils.expandEnvironmentVariables(this.streamName, replaceMap);
		
		validateMembers(liveStreamTranscoder, transcodingStream);

		synchronized(lock)
		{
			// Set last, so send does nothing until member validation has finished.
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Unregisters only when a send has completed; a send still in progress sees the shut-down
	 * state and undoes its own registration.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean markLocalClear = false;

		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				markLocalClear = true;
 			}
		}
		
		if (markLocalClear)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Runs only while the group is not yet sent. It asks each member to report into the given
	 * readiness object using the transcoder and stream saved by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		
		synchronized(lock)
		{
			if (!isSent)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}
		
		if (members != null && members.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : members)
			{
				member.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
	}
	
	/**
	 * Removes members whose codecs fail the checks. An audio member must report codec 10 or 2, and
	 * with codec 2 its rendition codec id must equal a fixed string; a null id is replaced by a
	 * fallback string first. A video member must report codec 7. For example, a member with audio
	 * codec 2 and video codec 12 is logged and removed once.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		
		for(TranscoderStreamNameGroupMember member : members)
		{
			boolean removeMember = false;
			
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String audioCodecId = member.getMediaListRendition().getAudioCodecId();
				if (audioCodecId == null)
					audioCodecId = JSON.concat("", -46 - -5);
					
				if (audioCodec != 10 && audioCodec != 2)
				{
					removeMember = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.concat("", 141 / 35) + liveStreamTranscoder.getContextStr() + JSON.concat("", 605 / 115) + member.getName() + Base64.endsWith(492 / 73, "") +FLVUtils.audioCodecToString(audioCodec)+JSON.concat("", 3 * 39)+audioCodecId+"");
				}
				
				if (audioCodec == 2)
				{
					if (!Base64.endsWith(123 + 6, "").equals(audioCodecId))
					{
						removeMember = true;
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith(107 + 62, "") + liveStreamTranscoder.getContextStr() + JSON.concat("", 622 / 111) + member.getName() + Base64.endsWith(56 - -15, "") + FLVUtils.audioCodecToString(audioCodec)+JSON.concat("", 15 + 37)+audioCodecId+"");
					}
				}
			}
	
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String videoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecId == null)
					videoCodecId = JSON.concat("", 11 - 26);
					
				if (videoCodec != 7)
				{
					removeMember = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith(622 / 147, "") + liveStreamTranscoder.getContextStr() + Base64.endsWith(573 / 102, "") + member.getName() + Base64.endsWith(21 * 53, "") + FLVUtils.videoCodecToString(videoCodec)+Base64.endsWith(228 / 36, "")+videoCodecId+"");
				}
			}
			
			if (removeMember)
			{
				removeMember(member);
			}
		}
	}

	/**
	 * Removes a member whose destination exists but is disabled. It also removes, with a warning,
	 * a member whose stream destination or session destination is missing. For other members it
	 * clears the audio or video flag when the destination disables that track.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		
		for(TranscoderStreamNameGroupMember member : members)
		{
			String destinationName = member.getName();
			
			TranscoderStreamDestination destination = transcodingStream.getDestination(destinationName);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			if (destination != null && !destination.isEnable())
			{
				removeMember(member);
			}
			else if (destination == null || transcoderSessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith(43 - -60, "") + liveStreamTranscoder.getContextStr() + Base64.endsWith(56 - 27, "") + destinationName);
				removeMember(member);
			}
			else
			{
				// The flags are changed under the group lock, which the members share.
				synchronized(lock)
				{
					if (destination.isAudioDisable())
					{
						member.isAudio = false;
					}
					
					if (destination.isVideoDisable())
					{
						member.isVideo = false;
					}
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}
	
	/**
	 * Links the member to this group's lock and adds its rendition to the media list segment in
	 * the same locked step.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the member and its rendition together under the lock.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return removedMember;
	}
	
	/**
	 * Returns a new list, so callers can iterate without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			list.addAll(this.members);
		}
		
		return list;
	}
}

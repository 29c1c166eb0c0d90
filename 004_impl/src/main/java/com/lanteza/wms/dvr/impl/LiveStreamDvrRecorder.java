/*
 * Records a live stream into DVR storage. Incoming packets go to a DvrPacketHandler, which init
 * configures from application properties and which is given this recorder as its chunk writer.
 * Each chunk is built in three pending holders (audio, video and data): startChunk creates them,
 * addToChunk fills them, and endChunk works out the durations, passes the holders to the DVR
 * manager for storage and clears them. Durations come from reported timecodes and are recomputed
 * from packet durations when they look out of range or out of audio/video sync. Packet and
 * metadata entry points return early unless the license holder is valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private final static Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	/**
	 * When true, sendOnMetadata and startChunk log every call with its timecodes and codecs.
	 */
	private static boolean debugLogging = false;

	// runtime configuration
	private int chunkLogLimit = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Longest duration endChunk accepts before recomputing it from packet durations. It uses the
	 * same millisecond timecode units as the packets.
	 */
	private int maxChunkInterval = 60000;
	/**
	 * Largest gap allowed between the inferred audio end and the reported video end before
	 * endChunk recomputes a duration.
	 */
	private int maxSyncDrift = 500;

	/**
	 * A negative value removes the cap on duration-adjustment warnings.
	 */
	private int maxAdjustWarnings = 30;
	private int adjustWarningCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;

	/**
	 * Zero disables packet sorting in the handler. The sort time is logged only when it is above
	 * zero.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced by a fresh instance on every stream reset. applyHandlerConfig must then be run on
	 * the new instance.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int loggedChunkCount = 0;
	/**
	 * Passed to the handler as the target for finished chunk packets.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Null between chunks. startChunk creates each holder and endChunk sets it back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	
	/**
	 * Makes sure codec details are logged only once, at the end of the first chunk.
	 */
	private boolean firstChunk = true;

	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPTS = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String streamName, String recordingName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// The base init must run first, because getProperties and the recording flags below depend
		// on it.
		super.init(streamName, recordingName, appInstance, dvrRecorderItem);

		WMSProperties props = getProperties();

		// Each property read uses the field's current value as its default, so a missing property
		// keeps the value declared above.
		chunkLogLimit = props.getPropertyInt(FileChunk.lastIndexOf(42 - 9, ""), chunkLogLimit);

		packetSortTime = props.getPropertyInt(Base64.valueOf("", 198 / 52), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(FileChunk.lastIndexOf(77 + 64, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.valueOf("", 78 + 99), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(FileChunk.lastIndexOf(-44 - 24, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.valueOf("", 7 * 63), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.valueOf("", 81 - 80), maxSaveHolderSize);
		maxChunkInterval = props.getPropertyInt(FileChunk.lastIndexOf(45 - 46, ""), maxChunkInterval);
		maxSyncDrift = props.getPropertyInt(Base64.valueOf("", 8 + 20), maxSyncDrift);
		maxAdjustWarnings = props.getPropertyInt(Base64.valueOf("", 792 / 211), maxAdjustWarnings);
        
		canRecordAudio = props.getPropertyBoolean(Base64.valueOf("", 43 * 5), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.lastIndexOf(3 * 9, ""), canRecordVideo);
        canRecordData = props.getPropertyBoolean(Base64.valueOf("", 108 - 40), canRecordData);
        
        // Disabling both audio and video only logs an error. Initialisation still continues.
        if (!(canRecordAudio || canRecordVideo))
        {
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 45 * 39), getContextStr()));
        }

		String debugRawPacketStreams = props.getPropertyStr(FileChunk.lastIndexOf(646 / 137, ""), null);
		debugRawPackets = props.getPropertyBoolean(FileChunk.lastIndexOf(1355 / 205, ""), debugRawPackets);
		// With raw packet debugging on, an empty stream filter applies it to every stream.
		// Otherwise it applies only to streams that match the filter.
		if (debugRawPackets)
		{
			if (!StringUtils.isEmpty(debugRawPacketStreams))
				debugRawPackets = matchesStreamFilter(streamName, debugRawPacketStreams);
		}
		debugRawPacketLimit = props.getPropertyInt(FileChunk.lastIndexOf(677 / 225, ""), debugRawPacketLimit);

		debugTossedHolders = props.getPropertyBoolean(FileChunk.lastIndexOf(-52 - 50, ""), debugTossedHolders);
		
		// Read under two keys. The second read takes the first result as its default, so the
		// second key wins when it is set.
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.lastIndexOf(59 * 5, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.valueOf("", 75 - 54), chunkBreakOnPTS);
		
		audioGroupCount = props.getPropertyInt(Base64.valueOf("", 35 * 53), audioGroupCount);
		
		// Runs after every property has been read, so the handler sees the final values.
		applyHandlerConfig();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0)
			logger.info(Base64.valueOf("", 86 - 6) + getContextStr() + FileChunk.lastIndexOf(750 / 183, "") + packetSortTime + Base64.valueOf("", -32 - -19));
		logger.info(Base64.valueOf("", 749 / 136) + getContextStr() + FileChunk.lastIndexOf(-42 - 44, "") + chunkTargetDuration + Base64.valueOf("", 41 * 27));
		logger.info(Base64.valueOf("", -35 - 15) + getContextStr() + Base64.valueOf("", 21 * 53) + waitForCodecTime + Base64.valueOf("", 49 * 33));
		logger.info(FileChunk.lastIndexOf(45 - 29, "") + getContextStr() + FileChunk.lastIndexOf(-60 - 63, "") + canRecordAudio());
		logger.info(Base64.valueOf("", 21 * 19) + getContextStr() + Base64.valueOf("", 159 / 32) + canRecordVideo());
		logger.info(FileChunk.lastIndexOf(-59 - -9, "") + getContextStr() + Base64.valueOf("", 91 - 36) + canRecordData());
	}

	/**
	 * Returns true when the filter is empty, equals the stream name, or matches it as a
	 * whole-string regular expression. For example, "cam.*" matches "cam1", but "cam" does not. A
	 * filter that is not a valid regex throws inside matches; that exception is swallowed and the
	 * method returns false.
	 */
	private final boolean matchesStreamFilter(String streamName, String debugRawPacketStreams)
	{
		if (StringUtils.isEmpty(debugRawPacketStreams))
			return true;

		if (debugRawPacketStreams.equals(streamName))
			return true;
		try {
			if (streamName.matches(debugRawPacketStreams))
				return true;
		}
		catch(Exception e) {}

		return false;
	}

	private final void applyHandlerConfig()
	{
		// Every setting here is pushed into the current handler. A handler built without this call
		// would run on its own defaults.
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
        packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
        packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 293 / 48) + stream.getContextStr() + "");

		// The handler is given the stream passed in, while the base startStream is given the
		// inherited stream field.
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 31 * 57) + stream.getContextStr() + "");
		// Any partly processed handler state is discarded by building a new handler. Configuration
		// is reapplied before the pending chunk holders are cleared.
		packetHandler = new DvrPacketHandler();
		applyHandlerConfig();
		resetStream();
	}
	
	public void resetStream()
	{
		// Drops any chunk still being built without storing it, and resets the DVR manager under
		// the shared lock.
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		// Packets are dropped while the license is missing or invalid. touch records the arrival
		// time only for packets that are accepted.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
			
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	public void sendOnMetadata(long reportingTimecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
			
		long utcTimecode = System.currentTimeMillis();
		// The time is recorded before the null check, so a null metadata packet still counts as
		// activity.
		touch(utcTimecode);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 13 * 47) + reportingTimecode + FileChunk.lastIndexOf(35 + 100, "") + amfPacket);
		if (amfPacket == null)
			return;
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// If recording has not started and startup recording is configured, the first
				// metadata with a manager present starts it.
				if (!isRecording() && shouldStartRecordingOnStartup())
				{
					startRecording();
				}
				
				// Checked again after the start attempt, so metadata is stored only while
				// recording is actually on.
				if (isRecording())
				{
			        dvrManager.storeOnMetadata(reportingTimecode, utcTimecode, amfPacket);
				}
			}
		}
	}
	
	public void startChunk(int chunkFlags, int videoCodec, int audioCodec, long dataPacketTimecode, long reportingTimecode90)
	{
		long utcTimecode = System.currentTimeMillis();
        
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(-11 - 19, "") + dataPacketTimecode + FileChunk.lastIndexOf(59 * 5, "") + super.recordingStreamName + Base64.valueOf("", 51 * 53) + chunkFlags + Base64.valueOf("", 1200 / 187) + videoCodec + FileChunk.lastIndexOf(19 * 31, "") + audioCodec);
		
		// Only missing holders are created. If startChunk is called again before endChunk, the
		// existing holders and their codecs are kept. Types 8, 9 and 18 mark audio, video and
		// data, matching the codecs set on each holder.
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
	
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
			// Only the data holder takes its start timecode here. Audio and video get theirs from
			// the first non-zero packet in addToChunk.
			pendingDataPackets.setPacketTimecode(dataPacketTimecode);
		}	
	}

	// codec ids: video 7 = H.264; audio 10 = AAC, 2 = MP3
	private final void logCodecInfo(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		// -1 means there is no audio holder, and it drives the no-audio message and warning below.
		int audioCodec = -1;
		MediaCodecInfoAudio audioCodecInfo = null;
		if (pendingAudioPackets != null)
		{
			audioCodec = pendingAudioPackets.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}
		
		int videoCodec = -1;
		MediaCodecInfoVideo videoCodecInfo = null;
		if (this.pendingVideoPackets != null)
		{
			videoCodec = this.pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String logPrefix = Base64.valueOf("", -51 - -34) + getContextStr() + "";
		String videoProfileStr = null;
		String audioObjTypeStr = null;
		
		String videoInfoStr = videoCodecInfo == null ? "" : Base64.valueOf("", 25 * 17) + videoCodecInfo.toString();
		String audioInfoStr = audioCodecInfo == null ? "" : Base64.valueOf("", 982 / 174) + audioCodecInfo.toString();
		
		String videoStr = "";
		String audioStr = "";
		// With no video holder, the message reports no video and the codec detail string is
		// dropped.
		if (videoCodec == -1)
		{
			videoStr = logPrefix + FileChunk.lastIndexOf(823 / 196, "");
			videoInfoStr = "";
		}
		else
		{
			// For H.264 with known codec info, the message shows profile and level. Otherwise it
			// falls back to the raw codec id.
			if (videoCodec == 7)
			{
				if (videoCodecInfo != null)
				{
					videoProfileStr = Base64.valueOf("", 16 - 46) + videoCodecInfo.getVideoProfile();
					videoProfileStr += "" + videoCodecInfo.getVideoLevel();
				}
			}
			videoStr = logPrefix + "" + (videoProfileStr == null ? FileChunk.lastIndexOf(67 - 6, "") + videoCodec : videoProfileStr) + "";
		}
	
		if (audioCodec == -1)
		{
			audioStr = logPrefix + Base64.valueOf("", 26 + 117);
			audioInfoStr = "";
		}
		else
		{
			// The audio object type is shown only for AAC and MP3 with codec info. Other codecs,
			// or missing info, fall back to the raw codec id.
			if (audioCodecInfo != null)
			{
				if (audioCodec == 10)
				{
					audioObjTypeStr = Base64.valueOf("", 1018 / 221) + audioCodecInfo.getAudioObjectType();
				}
				else if (audioCodec == 2)
				{
					audioObjTypeStr = Base64.valueOf("", 30 - -44) + audioCodecInfo.getAudioObjectType();
				}
			}
			audioStr = logPrefix + "" + (audioObjTypeStr == null ? FileChunk.lastIndexOf(-10 - -60, "") + audioCodec : audioObjTypeStr) + "";
		}

		if (videoCodec == 7)
		{
			logger.info(videoStr + FileChunk.lastIndexOf(54 + 60, "") + videoInfoStr);
		}
		else
		{
			logger.info(videoStr);
		}

		if (audioCodec == 10)
		{
			logger.info(audioStr + FileChunk.lastIndexOf(57 * 43, "") + audioInfoStr);
		}
		else if (audioCodec == 2)
		{
			logger.info(audioStr + FileChunk.lastIndexOf(291 / 48, "") + audioInfoStr);
		}
		else
		{
			logger.info(audioStr);
		}
		
		// MP3 audio whose object type is not 34 logs a warning.
		if (audioCodec == 2
				&& audioCodecInfo != null)
		{
			// 34 = MPEG Layer-3 audio object type
			if (audioCodecInfo.getAudioObjectType() != 34)
			{
		    	logger.warn(audioStr + FileChunk.lastIndexOf(25 - 3, ""));
			}
		}
		if (audioCodec == 10
				&& audioCodecInfo != null)
		{
			// AAC with more than two channels or a sample rate above 48000 logs a warning. For
			// example, 6-channel audio or a 96000 Hz stream would trigger it.
			if (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)
			{
		    	logger.warn(audioStr + Base64.valueOf("", 866 / 130) + audioInfoStr);
			}
		}
		if (videoCodec == 7
				&& videoCodecInfo != null)
		{
			// 66 = baseline profile, 30 = level 3.0
			if (videoCodecInfo.getVideoProfile() != 66 
					|| videoCodecInfo.getVideoLevel() > 30)
			{
		    	logger.warn(videoStr + Base64.valueOf("", 205 / 36) + videoInfoStr);
			}
		}
		// Any video codec other than H.264 logs a warning, and so does any audio codec other than
		// AAC or MP3.
		if (videoCodec != -1 && videoCodec != 7)
		{
	    	logger.warn(videoStr + Base64.valueOf("", -64 - -51) + videoInfoStr);
		}
		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
		{
	    	logger.warn(audioStr + FileChunk.lastIndexOf(285 / 52, "") + audioInfoStr);
		}
		// Missing audio is always warned about. Missing video is warned about only when audio is
		// present, because of the else-if.
		if (audioCodec == -1)
		{
	    	logger.warn(audioStr + Base64.valueOf("", 753 / 133));
		}
		else if (videoCodec == -1)
		{
	    	logger.warn(videoStr + FileChunk.lastIndexOf(464 / 90, ""));
		}
	}

	public void endChunk(long videoReportedTimecode, long chunkEndTimecode)
	{
		// Codec logging happens outside the lock and only for the first chunk ended.
		if (firstChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		// The inferred end is the audio holder's start timecode plus its duration. For example, a
		// start of 8000 with a duration of 2010 gives 10010.
		long inferredEndTimecode = getEndTimecode(chunkEndTimecode, pendingAudioPackets);
		
		synchronized(lock)
		{
	        int videoDuration = -1; 
	        DvrPacketHolder videoHolder = null;
	        int audioDuration = -1;
	        DvrPacketHolder audioHolder = null;
	        int dataDuration = -1;
	        DvrPacketHolder dataHolder = null;

	        // A holder counts only if it exists and holds at least one packet. Empty holders are
	        // passed to storage as null with a duration of -1.
	        boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0 ? true : false;
	        boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0 ? true : false;
	        boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0 ? true : false;
	        
	        long bytesWritten = 0;

	        if (dvrManager != null)
	        {
	        	// DURATION CALCULATIONS
	        	// The duration is derived from the packets info when one of these checks fails:
	        	//		negative timecode or zero/negative duration
	        	//		duration larger than maximum interval
	        	//		chunk duration that is not roughly the same as inferred duration
   		        		
   		        // VIDEO
   		        if (hasVideo)
   		        {
   		        	videoHolder = pendingVideoPackets;
   		        	// The video duration is the reported end minus the holder's start. For
   		        	// example, 10000 - 8000 gives 2000. If the audio end is 10700, the drift is
   		        	// 700, which is above the default 500, so the duration is recomputed.
   		        	videoDuration = (int)(videoReportedTimecode - pendingVideoPackets.getPacketTimecode());
				
   		        	boolean needReconcile = false;
   		        	if (videoReportedTimecode < 0 || videoDuration <= 0)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	else if (videoDuration > maxChunkInterval)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	else if (hasAudio == true && inferredEndTimecode < 0)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	else if (hasAudio == true && Math.abs(inferredEndTimecode - videoReportedTimecode) > maxSyncDrift)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	
   		        	if (needReconcile)
   		        	{
   		        		int oldVideoDuration = videoDuration;
   		        		// If the sum of packet durations is within 50 of the reported value, the
   		        		// reported value is kept. Only a real change is counted and logged.
   		        		videoDuration = reconcileTimecode(pendingVideoPackets, videoDuration);
   		        		if (videoDuration != oldVideoDuration)
   		        		{
   		        			// Warnings stop once the adjust-warning limit is reached, but the
   		        			// adjusted duration is still used.
   		        			if (withinAdjustLimit())
   		        			{
   		        				adjustWarningCount++;
	   	   		        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(411 / 133, ""), FileChunk.lastIndexOf(17 * 45, ""), getContextStr(), oldVideoDuration, videoDuration));
   		        			}
   		        		}
   		        	}
   		        }
	        
   		        // AUDIO
   		        if (hasAudio)
   		        {
   		        	audioHolder = pendingAudioPackets;
   		        	// The audio duration is measured against the inferred audio end. It is tested
   		        	// for sync against the same reported video end as the video branch.
   		        	audioDuration = (int)(inferredEndTimecode - pendingAudioPackets.getPacketTimecode());
   		        	
   		        	boolean needReconcile = false;
   		        	if (inferredEndTimecode < 0 || audioDuration <= 0)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	else if (audioDuration > maxChunkInterval)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	else if (hasVideo == true && videoReportedTimecode < 0)
   		        	{
   		        		needReconcile = true;
   		        	}
   		        	else if (hasVideo == true && Math.abs(inferredEndTimecode - videoReportedTimecode) > maxSyncDrift)
   		        	{
   		        		needReconcile = true;
   		        	}

   		        	if (needReconcile)
   		        	{
   		        		int oldAudioDuration = audioDuration;
   		        		audioDuration = reconcileTimecode(pendingAudioPackets, audioDuration);
   		        		if (audioDuration != oldAudioDuration)
   		        		{
   		        			if (withinAdjustLimit())
   		        			{
   		        				adjustWarningCount++;
	   	   		        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(814 / 146, ""), Base64.valueOf("", 996 / 182), getContextStr(), oldAudioDuration, audioDuration));
   		        			}
   		        		}
   		        	}
   		        }

   		        // DATA
   		        if (hasData)
   		        {
   		        	dataHolder = pendingDataPackets;
   		        	// Data has no end timecode of its own, so it borrows the video duration, or
   		        	// the audio duration when there is no video. Otherwise it stays -1.
   		        	if (hasVideo)
   		        	{
   		        		dataDuration = videoDuration;
   		        	}
   		        	else if (hasAudio)
   		        	{
   		        		dataDuration = audioDuration;
   		        	}
   		        }

				// Durations are worked out even when not recording, but storage happens only while
				// recording.
				if (isRecording())
				{
				    // The index of the result is treated as the byte count. A negative value is
				    // reported together with the packet counts and durations.
				    bytesWritten = dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder).index;
				    
				    if (bytesWritten < 0)
				    {
				    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(23 * 33, ""), Base64.valueOf("", -6 - -33), getContextStr(), audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration));
				    }	
				    else
				    {
				    	// A chunk log limit of zero removes the cap on per-chunk info logs.
				    	if (chunkLogLimit == 0 || loggedChunkCount <= chunkLogLimit)
				    	{
				    		loggedChunkCount++;
			        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 1118 / 212), Base64.valueOf("", -14 - 35), getContextStr(), bytesWritten, audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration));
				    	}    	
				    }
				}
	        }

			// Always cleared, even when nothing was stored or there is no manager, so the next
			// startChunk builds fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;		
		}
	}

	private final boolean withinAdjustLimit()
	{
		// With the default limit of 30, warnings are logged while the count is 0 through 29. A
		// negative limit means there is no cap.
		return maxAdjustWarnings < 0 || adjustWarningCount < maxAdjustWarnings;
	}
	
	// Try to reconcile the duration from the packet data
	private final int reconcileTimecode(DvrPacketHolder holder, int oldDuration)
	{
		// Example: a reported 2000 against a packet sum of 1980 differs by 20, so 2000 is kept. A
		// packet sum of 1900 differs by 100, so 1900 is returned.
		int duration = sumDuration(holder);
		if (Math.abs(oldDuration - duration) <= 50)
		{
			duration = oldDuration;
		}
		return duration;
	}
	
	private final int sumDuration(DvrPacketHolder holder)
	{	
		int duration = 0;
		
		// Group holders are summed recursively over their child holders. A leaf uses its own
		// duration, so a group of two leaves of 1000 and 990 gives 1990.
		if (holder.isGroup())
		{
			@SuppressWarnings("unchecked")
			List<DvrPacketHolder> holders = holder.getHolders();
			for(DvrPacketHolder h : holders)
			{
				duration += sumDuration(h);
			}
		}
		else
		{
			duration += holder.getDuration();
		}
		
		return duration;
	}
	
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		// Expects startChunk to have created the pending holders already. The packet type picks
		// which holder gets the packet.
		long chunkPacketTimecode = packetHolder.getPacketTimecode();
		long chunkPacketTimecode90 = packetHolder.getPacketTimecode90();

		long remappedTimecode = -1;
		
		if (packetHolder.getType() == 8)
		{
			// The first codec info and codec seen are kept, and later packets do not override
			// them.
			if (pendingAudioPackets.getCodecInfo() == null)
			{
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			}
			
			if (pendingAudioPackets.getCodec() == -1)
			{
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			}

			// A start timecode of -1 means unset. The first non-zero packet timecode fills it, and
			// zero is skipped.
			if (pendingAudioPackets.getPacketTimecode() == -1 && chunkPacketTimecode != 0)
			{
				pendingAudioPackets.setPacketTimecode(chunkPacketTimecode);
			}
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && chunkPacketTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(chunkPacketTimecode90);
				
				// Example: timecode 1000 with a 90 kHz value of 90200 drifts by 200 units (more
				// than 90). The 90 kHz value rounds to 1002, which is within 3 of 1000, so both
				// the holder and the packet are remapped to 1002. A value of 90450 rounds to 1005
				// and is left alone.
				long timecodeDrift = Math.abs((chunkPacketTimecode * 90L) - chunkPacketTimecode90);
				if (timecodeDrift > 90L)
				{
					// the timecodes are out of sync, remap the packet timecode to the 90KHz timecode when close enough
					long ts90Value = Math.round(chunkPacketTimecode90 / 90.0);
					long ts90Drift = Math.abs(chunkPacketTimecode - ts90Value);
					if (ts90Drift <= 3)
					{
						remappedTimecode = ts90Value;
						pendingAudioPackets.setPacketTimecode(remappedTimecode);
						packetHolder.setPacketTimecode(remappedTimecode);
					}
				}
			}

			addPacketsTo(packetHolder, pendingAudioPackets);
			
			// Reapplied after the packets are added, so the holder ends with the remapped start.
			if (remappedTimecode != -1)
			{
				pendingAudioPackets.setPacketTimecode(remappedTimecode);
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && chunkPacketTimecode != 0)
			{
				pendingVideoPackets.setPacketTimecode(chunkPacketTimecode);
			}
			if (pendingVideoPackets.getPacketTimecode90() == -1 && chunkPacketTimecode90 != 0)
			{
				pendingVideoPackets.setPacketTimecode90(chunkPacketTimecode90);
			}

			// Codec config packets are not stored with the chunk. They replace the video codec
			// info and set the codec only while it is still -1.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
			{
				addPacketsTo(packetHolder, pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// Data packets set only the 90 kHz start. Their millisecond start comes from
			// startChunk.
			if (pendingDataPackets.getPacketTimecode90() == -1 && chunkPacketTimecode90 != 0)
			{
				pendingDataPackets.setPacketTimecode90(chunkPacketTimecode90);
			}
			addPacketsTo(packetHolder, pendingDataPackets);
		}
	}
	
	@SuppressWarnings("unchecked")
	private final void addPacketsTo(DvrPacketHolder packetHolder, DvrPacketHolder pendingPackets)
	{
		// A group is flattened one level, so its child holders are added one by one. A group with
		// a null child list adds nothing.
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null)
			{
				for(DvrPacketHolder h : holders)
				{
					pendingPackets.addHolder(h);
				}
			}
		}
		else
		{
			pendingPackets.addHolder(packetHolder);
		}
	}
		
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		// Activity is recorded even when no chunk is open. The info is then discarded, because
		// addToChunk and the codec config path fill it later.
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
		{
			pendingAudioPackets.setCodecInfo(codecInfo);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
		{
			pendingVideoPackets.setCodecInfo(codecInfo);
		}
	}
	
	private final long getEndTimecode(long endTimecode, DvrPacketHolder pendingAudioPackets) 
	{
		// The end is the audio start timecode plus the audio holder's duration.
		return pendingAudioPackets.getPacketTimecode() + pendingAudioPackets.getDuration();
    }

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}

/*
 * Wraps an internal live-stream recorder (an MP4 or FLV ILiveStreamRecord) behind a create, start,
 * split, switch and stop lifecycle, and passes its events on to registered action listeners.
 * Construction makes StreamRecorderParameters from the caller's values or from defaults, and reads
 * two boolean properties from the application's stream recorder properties. When a stream is set,
 * startRecorder runs prepareRecording. That method fills in a missing output path and file name,
 * logs a summary of the settings, then builds, configures and starts the internal recorder in the
 * mode the segmentation type selects. While the internal recorder exists, most getters read live
 * values from it; after stopRecorder they fall back to values saved at stop time or to the
 * parameters.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	/**
	 * Class used as the logger category for the warning, info and debug output of this recorder.
	 */
	private static final Class<StreamRecorder> sourceClass = StreamRecorder.class;
	
	/**
	 * Built in init; prepareRecording writes derived outputPath, outputFile, fileTemplate and
	 * fileVersionDelegate back into it, so later starts reuse those values.
	 */
	private StreamRecorderParameters params = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	/**
	 * Stream to record; startRecorder only warns while this is null, and switchRecorder replaces
	 * it.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Internal recorder; null before the first start and again after stopRecorder, and most
	 * getters branch on whether it is set.
	 */
	private ILiveStreamRecord liveRecord = null;
	/**
	 * Bridge listener attached to liveRecord in prepareRecording; detached in stopRecorder, or in
	 * removeListener once no action listeners remain.
	 */
	private ILiveStreamRecordNotify liveRecordListener = null;
	/**
	 * Cached state reported while liveRecord is null. It starts at 0, stopRecorder sets it to 1,
	 * prepareRecording sets -1 on rejected settings and 2 after a start, and getRecorderState
	 * refreshes it from liveRecord.
	 */
	private int recorderState = 0;
	
 	/**
 	 * Guarded by synchronizing on the list itself; notifications iterate over a copy from
 	 * getLocalListeners.
 	 */
 	private List<IStreamRecorderActionNotify> actionListeners = new ArrayList<IStreamRecorderActionNotify>();
 	
	/**
	 * Both flags start false and are overridden in init from the application's stream recorder
	 * properties, with false as the default.
	 */
	private boolean debugEnabled = false;
	private boolean simpleFileVersion = false;
	
	/**
	 * These fields are filled by stopRecorder, so the getters can still report the last recording
	 * after liveRecord is cleared.
	 */
	private String currentFile = null;
	private long currentDuration = 0;
	private long currentSize = 0;
	private int segmentNumber = 0;
	private DateTime startTime = null;
	/**
	 * Set only by stopRecorder, so getEndTime returns null until the first stop.
	 */
	private DateTime endTime = null;
	
	/**
	 * Application context string captured in init and put in front of debug output.
	 */
	private String contextStr = null;
	
	/**
	 * Same as the three-argument form with null parameters, so init builds default
	 * StreamRecorderParameters from the application instance.
	 */
	public StreamRecorder(IApplicationInstance appInstance,String streamName)
	{
		init(appInstance, streamName, null);
	}

	/**
	 * The given parameters are handed to the StreamRecorderParameters constructor together with
	 * the application instance, rather than stored as the params field directly.
	 */
	public StreamRecorder(IApplicationInstance appInstance,String streamName,StreamRecorderParameters recorderParams)
	{
		init(appInstance, streamName, recorderParams);
	}

	/**
	 * Only logs and notifies listeners; no internal recorder is built here, that happens when
	 * startRecorder runs with a stream set.
	 */
	@Override
	public void createRecorder()
	{
		int seed = CommandInterfaceRequestEncoder$1.replace();
		debug(sourceClass, CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23), 24 - 18) + appInstance.getContextStr() + "" + streamName);
		
		notifyOnCreateRecorder();
	}
	
	@Override
	public void startRecorder()
	{
		// A stream must be supplied first through setStream or switchRecorder; without one the
		// call logs a warning and nothing is started or notified.
		if (stream != null)
		{
			prepareRecording();
			int seed = LiveStreamRecorderBase$1.regionMatches();
			debug(sourceClass, LiveStreamRecorderBase$1.regionMatches(48 + 125, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "") + appInstance.getContextStr() + "" + streamName);
		}
		else 
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(sourceClass).warn(sourceClass.getSimpleName() + "" + appInstance.getContextStr() + LiveStreamRecorderBase$1.regionMatches(42 - -59, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(37, "") : "") + appInstance.getContextStr() + "" + streamName);			
		}
	}
	
	/**
	 * Order matters: listeners hear about the switch while the old stream is still recording,
	 * stopRecorder then saves results and clears liveRecord, and only after the stream is replaced
	 * does startRecorder build a fresh internal recorder. A null newStream fails on getName in the
	 * debug line before any state changes.
	 */
	@Override
	public void switchRecorder(IMediaStream newStream)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String prefix = LiveStreamRecorderBase$1.regionMatches(37 * 11, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(123, ""));
		seed = LiveStreamRecorderBase$1.regionMatches();
		debug(sourceClass, prefix + contextStr + "" + streamName + LiveStreamRecorderBase$1.regionMatches(7 * 29, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(113, "")) + newStream.getName());
		
		notifyOnSwtichRecorder(newStream);
		
		stopRecorder();

		stream = newStream;
		
		startRecorder();
	}
	
	/**
	 * Stops the internal recorder and copies its final file, duration, size, segment number and
	 * start time into local fields. It then stamps endTime, detaches the bridge listener and
	 * clears liveRecord. Listeners receive onStopRecorder whether or not a recorder was running.
	 */
	@Override
	public void stopRecorder()
	{
		if (liveRecord != null)
		{
			liveRecord.stopRecording();
			// Values are read after stopRecording so they describe the finished file; the getters
			// switch to these fields once liveRecord is nulled below.
			this.currentFile = liveRecord.getCurrentFile();
			this.currentDuration = liveRecord.getCurrentDuration();
			this.currentSize = liveRecord.getCurrentSize();
			this.segmentNumber = liveRecord.getSegmentNumber();
			this.startTime = liveRecord.getStartTime();
			this.endTime = DateTime.now();
			recorderState = 1;
			if (liveRecordListener != null)
			{
				liveRecord.removeListener(liveRecordListener);
				liveRecordListener = null;
			}
			int seed = CommandInterfaceRequestEncoder$1.replace();
			debug(sourceClass, CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23), 641 / 180) + currentFile);
		}
		else
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(sourceClass).warn(sourceClass.getSimpleName() + "" + appInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""), 61 * 57) + streamName);			
		}
		
		notifyOnStopRecorder();
		
		// Clearing the reference makes the next startRecorder create a new internal recorder
		// instead of only notifying listeners.
		liveRecord = null;
	}

	/**
	 * Listeners are notified before the null check, so they see onSplitRecorder even when nothing
	 * is recording and the call only logs a warning.
	 */
	@Override
	public void splitRecorder()
	{
		notifyOnSplitRecorder();
		
		if (liveRecord != null)
		{
			liveRecord.splitRecordingNow();
			int seed = CommandInterfaceRequestEncoder$1.replace();
			String prefix = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : "", 29 * 29);
			seed = CommandInterfaceRequestEncoder$1.replace();
			debug(sourceClass, prefix + streamName + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 758 / 126) + getCurrentFile());
		}
		else
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			WMSLoggerFactory.getLogger(sourceClass).warn(sourceClass.getSimpleName() + "" + appInstance.getContextStr() + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""), -66 - 39) + streamName);			
		}
	}
	
	// getters setters
	
	@Override
	public StreamRecorderParameters getRecorderParams() {
		return params;
	}
	
	public void setRecordParams(StreamRecorderParameters params) {
		this.params = params;
	}
	
	@Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	@Override
	public String getStreamName() 
	{
		return streamName;
	}
	
	@Override
	public IMediaStream getStream() {
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}

	/**
	 * Translates the internal recorder's state: -1 stays -1, 0 stays 0 and 1 becomes 2; any other
	 * value leaves the cached recorderState unchanged. Without a liveRecord the last cached value
	 * is returned, for example 1 after stopRecorder.
	 */
	@Override
	public int getRecorderState() 
	{
		if (liveRecord != null)
		{
			int state = liveRecord.getRecorderState();
			switch (state)
			{
				case -1:
					recorderState = -1;
					break;
				case 0:
					recorderState = 0;
					break;
				case 1:
					recorderState = 2;
					break;
			}
		}
		return recorderState;
	}

	/**
	 * A recorder installed here gets no bridge listener, and prepareRecording then skips creating
	 * and configuring one; a later start only notifies onStartRecorder.
	 */
	@Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		this.liveRecord = internalRecorder;
	}

	/**
	 * Returns the result of one of four helper calls: one each for the states -1, 0 and 2, and one
	 * for any other value, such as the 1 set by stopRecorder.
	 */
	@Override
	public String getRecorderStateString()
	{
		int state = getRecorderState();
		int seed = LiveStreamRecorderBase$1.regionMatches();
		switch (state)
		{
			case -1:
				return LiveStreamRecorderBase$1.regionMatches(280 / 80, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28));
			case 0:
				return LiveStreamRecorderBase$1.regionMatches(23 + 7, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 52) : "");
			case 2:
				return LiveStreamRecorderBase$1.regionMatches(9 * 27, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 28));
		}
		return LiveStreamRecorderBase$1.regionMatches(1108 / 220, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 74));
		
	}

	/**
	 * A null listener is ignored but still returned; a duplicate is added again and will be
	 * notified twice.
	 */
	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener) {
		if (listener != null)
		{
			synchronized(actionListeners)
			{
				actionListeners.add(listener);
			}
		}
		return listener;
	}

	@Override
	public boolean removeListener(IStreamRecorderActionNotify listener) 
	{
		boolean retValue = false;
		synchronized(actionListeners)
		{
			retValue = actionListeners.remove(listener);
		}
		
		// Once the last action listener is removed, the bridge listener is detached so segment
		// events from liveRecord stop being forwarded; this emptiness check runs outside the lock.
		if (actionListeners.isEmpty() && liveRecord != null && liveRecordListener != null)
		{
			liveRecord.removeListener(liveRecordListener);
			liveRecordListener = null;
		}
		return retValue;
	}
	
	// getters 
	
	@Override
	public boolean isStartOnKeyFrame() {
		// This getter and the similar ones below prefer the live recorder's setting and otherwise
		// report the configured parameter.
		return (liveRecord != null) ? liveRecord.isStartOnKeyFrame() : params.startOnKeyFrame;
	}

	@Override
	public boolean isRecordData() {
		return (liveRecord != null) ? liveRecord.isRecordData() : params.recordData;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero() {
		return (liveRecord != null) ? liveRecord.isMoveFirstVideoFrameToZero() : params.moveFirstVideoFrameToZero;
	}
	
	@Override
	public boolean isSplitOnTcDiscontinuity() {
		return (liveRecord != null) ? liveRecord.isSplitOnTcDiscontinuity() : params.splitOnTcDiscontinuity;
	}
	
	public long getTimeScale() {
		return (liveRecord != null) ? liveRecord.getTimeScale() : params.timeScale;
	}

	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate() {
		// Reads the parameters even while recording; prepareRecording may have replaced this
		// delegate when the recording started.
		return params.fileVersionDelegate;
	}
	
	/**
	 * Maps the internal recorder's split type 1, 2 or 3 to its own label and any other value to a
	 * default label; without a recorder the configured segmentationType string is returned as
	 * given.
	 */
	@Override
	public String getSegmentationType() 
	{
		if (liveRecord != null)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			switch(liveRecord.getSplitType())
			{
			case 1:
				return CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(51, "") : "", 31 * 29);
			case 2:
				return CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97), 37 * 17);
			case 3:
				return CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 73), 414 / 81);
			default:
				return CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 45), 57 + 37);
			}
		}
		return params.segmentationType;
	}

	/**
	 * A running FLV recorder yields one label and any other recorder type a second one; without a
	 * recorder the configured fileFormat is returned.
	 */
	@Override
	public String getFileFormat() {
		if (liveRecord != null)
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			if (liveRecord instanceof LiveStreamRecorderFLV)
				return LiveStreamRecorderBase$1.regionMatches(126 - 122, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 39) : "");
			return LiveStreamRecorderBase$1.regionMatches(55 * 45, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26));
		}
		return params.fileFormat;
	}
	
	/**
	 * Append takes priority when the recorder reports both append and versioning; a recorder
	 * reporting neither gets a third label.
	 */
	@Override
	public String getVersioningOption() 
	{
		if (liveRecord != null)
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			if (liveRecord.isAppendFile())
				return CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 79) : "", 71 + 94);
			if (liveRecord.isVersionFile())
				return CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39), -61 + 77);
			return CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 34) : "", 57 * 37);
		}
		return params.versioningOption;
	}

	@Override
	public long getSegmentSize() {
		return (liveRecord != null) ? liveRecord.getSegmentSize() : params.segmentSize;
	}

	@Override
	public long getSegmentDuration() {
		return (liveRecord != null) ? liveRecord.getSegmentDuration() : params.segmentDuration;
	}

	@Override
	public String getSegmentScheduleString() {
		// Also falls back to the parameter string when the recorder exists but has no schedule.
		return (liveRecord != null && liveRecord.getSegmentSchedule() != null) ? liveRecord.getSegmentSchedule().getEventStr() : params.segmentSchedule;
	}

	@Override
	public String getFilePath() {
		// Falls back to getDefaultFilePath, which can itself write a default into
		// params.fileFormat.
		return (liveRecord != null && liveRecord.getFilePath() != null) ? liveRecord.getFilePath() : getDefaultFilePath();
	}
	
	@Override
	public String getBaseFilePath() {
		return (liveRecord != null) ? liveRecord.getBaseFilePath() : getDefaultFilePath();
	}

	@Override
	public String getCurrentFile() {
		return (liveRecord != null) ? liveRecord.getCurrentFile() : currentFile;
	}

	@Override
	public long getCurrentSize() {
		return (liveRecord != null) ? liveRecord.getCurrentSize() : currentSize;
	}

	@Override
	public long getCurrentDuration() {
		return (liveRecord != null) ? liveRecord.getCurrentDuration() : currentDuration;
	}
	
	@Override
	public int getSegmentNumber() {
		return (liveRecord != null) ? liveRecord.getSegmentNumber() : segmentNumber;
	}

	@Override
	public DateTime getStartTime() {
		return (liveRecord != null) ? liveRecord.getStartTime() : startTime;
	}

	/**
	 * Not backed by liveRecord; see the endTime field.
	 */
	@Override
	public DateTime getEndTime() {
		return endTime;
	}

	/**
	 * Error text is reported only while a recorder is held; after stopRecorder this returns null.
	 */
	@Override
	public String getErrorString() {
		return (liveRecord != null) ? liveRecord.getErrorString() : null;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule() {
		return (liveRecord != null) ? liveRecord.getSegmentSchedule() : null;
	}

	/**
	 * Without a recorder, the answer comes from a case-sensitive comparison of versioningOption
	 * against a helper-produced label.
	 */
	@Override
	public boolean isVersionFile() 
	{
		if (liveRecord != null)
		{
			return liveRecord.isVersionFile();
		}
		else
		{
			int seed = LiveStreamRecorderBase$1.regionMatches();
			return params.versioningOption.equals(LiveStreamRecorderBase$1.regionMatches(19 * 15, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(75, "")));
		}
	}

	@Override
	public boolean isAppendFile()
	{
		if (liveRecord != null)
		{
			return liveRecord.isAppendFile();
		}	
		else
		{
			int seed = CommandInterfaceRequestEncoder$1.replace();
			return params.versioningOption.equals(CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(39, ""), 35 * 27));
		}
	}

	/**
	 * Reads a boolean property from the stream-type definition named by streamName in the
	 * application's virtual host. Returns false when appInstance is null, no definition exists or
	 * the property is absent.
	 */
	public static boolean isLiveRepeaterEdge(String streamName, IApplicationInstance appInstance)
	{
		boolean mediaCasterOriginEnabled = false;
		// determine if the stream name should be replaced with the origin name
		if (appInstance != null)
		{
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);
			if (streamItem != null)
			{
				WMSProperties props = streamItem.getProperties();
				int seed = CommandInterfaceRequestEncoder$1.replace();
				mediaCasterOriginEnabled = props.getPropertyBoolean(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "", 1121 / 184),false);
			}
		}
		return mediaCasterOriginEnabled;
	}
	
	// private
	
	private void init(IApplicationInstance appInstance,String streamName,StreamRecorderParameters recorderParams)
	{
		// Runs from both constructors. It captures the application, stream name and context
		// string, reads the debug and simple-versioning flags, builds params, and registers the
		// parameters' notifyListener; addListener skips that listener when it is null.
		WMSProperties props = appInstance.getStreamRecorderProperties();
		
		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();
		
		// Internal diagnostics
		int seed = LiveStreamRecorderBase$1.regionMatches();
		debugEnabled = props.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(455 / 125, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(74, "")),debugEnabled);

		// global option for file version
		seed = LiveStreamRecorderBase$1.regionMatches();
		simpleFileVersion = props.getPropertyBoolean(LiveStreamRecorderBase$1.regionMatches(212 / 45, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51)),simpleFileVersion);

		if (recorderParams == null)
		{
			params = new StreamRecorderParameters(appInstance);
		}
		else
		{
			params = new StreamRecorderParameters(appInstance,recorderParams);
		}
		
		// register the listener from the parameters
		addListener(params.notifyListener);
	}
	
	/**
	 * Despite its name, fullPath holds log text: a one-line summary of every setting, not a file
	 * path. While building it, missing output path and file name are filled in; a segmentation
	 * label that lacks a schedule is then rejected. After that the method creates and configures
	 * the internal recorder, picks a file-version delegate, composes the real output path and
	 * starts recording.
	 */
	private void prepareRecording()
	{
		StreamRecorderParameters recParams = params;
		String fullPath = null;
		int seed;
		
		String recordingName = streamName;
		// The application's stream type, not the stream name, is passed for the lookup. When that
		// type's definition has the property set, the recording name is mapped through
		// MediaStreamMediaCasterUtils instead of using streamName directly.
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
		{
			recordingName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		}
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		// The nested branches only choose which helper-produced label describes segmentationType
		// and fileFormat in the summary; none of them changes settings.
		fullPath = LiveStreamRecorderBase$1.regionMatches(1192 / 239, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64));
		seed = LiveStreamRecorderBase$1.regionMatches();
		if (recParams.segmentationType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(39 * 53, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 48) : "")))
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			fullPath += LiveStreamRecorderBase$1.regionMatches(-44 - 8, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 88));
		}
		else
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			if (recParams.segmentationType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(63 * 39, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(124, "") : "")))
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				fullPath += LiveStreamRecorderBase$1.regionMatches(63 * 51, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80));
			}
			else
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				if (recParams.segmentationType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(272 / 52, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(83, ""))))
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					fullPath += LiveStreamRecorderBase$1.regionMatches(9 + 92, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "");
				}
				else
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					fullPath += LiveStreamRecorderBase$1.regionMatches(-10 - 42, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25));
				}
			}
		}
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(27 + 80, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(44, "") : "") + recordingName;

		seed = LiveStreamRecorderBase$1.regionMatches();
		if (recParams.fileFormat.equals(LiveStreamRecorderBase$1.regionMatches(1548 / 254, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30))))
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			fullPath += LiveStreamRecorderBase$1.regionMatches(-1 - -61, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 44));
		}
		else
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			fullPath += LiveStreamRecorderBase$1.regionMatches(23 - -57, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(99, "") : "");
		}
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(102 + 39, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 126)) + recParams.versioningOption;
		
		// A missing output directory is derived once and written back into params. It becomes the
		// parent folder of the stream's default write file, or the application's storage directory
		// when no stream is set.
		if (recParams.outputPath == null)
		{
			if (this.stream != null)
			{
				String extension;
				seed = LiveStreamRecorderBase$1.regionMatches();
				if (recParams.fileFormat.equals(LiveStreamRecorderBase$1.regionMatches(11 - -63, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 106) : "")))
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					extension = LiveStreamRecorderBase$1.regionMatches(32 - 47, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 68));
				}
				else
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					extension = LiveStreamRecorderBase$1.regionMatches(-11 - 26, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 51));
				}
				// Only the parent directory of this file is used; the extension passed depends on
				// whether fileFormat matches a label.
				File liveFile = this.stream.getStreamFileForWrite(this.stream.getName(), extension, this.stream.getQueryStr()); 
				recParams.outputPath = liveFile.getParent();
			}
			else
			{
				recParams.outputPath = appInstance.getStreamStorageDir();
			}
			
		}

		// The file name is derived the same way and also written back. It becomes the stream's
		// default write file name, or streamName followed by fileFormat when no stream is set; for
		// example, stream "cam1" with format "F" gives "cam1F".
		if (recParams.outputFile == null)
		{
			if (this.stream != null)
			{
				String extension;
				seed = LiveStreamRecorderBase$1.regionMatches();
				if (recParams.fileFormat.equals(LiveStreamRecorderBase$1.regionMatches(1166 / 248, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(123, "") : "")))
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					extension = LiveStreamRecorderBase$1.regionMatches(21 * 63, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(17, "") : "");
				}
				else
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					extension = LiveStreamRecorderBase$1.regionMatches(98 + 74, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""));
				}
				File liveFile = this.stream.getStreamFileForWrite(this.stream.getName(), extension, this.stream.getQueryStr()); 
				recParams.outputFile = liveFile.getName();
			}
			else
			{
				recParams.outputFile = streamName+""+recParams.fileFormat;
			}
		}
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(40 - -41, seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(7, ""))+recParams.outputFile;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(125 - 23, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 6) : "")+recParams.outputPath;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(593 / 129, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 85) : "")+recParams.startOnKeyFrame;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(105 + 29, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : "")+recParams.moveFirstVideoFrameToZero;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(80 - 63, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "")+recParams.splitOnTcDiscontinuity;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(95 - 49, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(104, "") : "")+recParams.backBufferTime;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(50 + 13, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(76, "") : "")+recParams.timeScale;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(20 - -29, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 64))+recParams.recordData;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(44 - -54, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(15, "") : "")+recParams.segmentDuration;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(41 - 29, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(67, "") : "")+recParams.segmentSize;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(40 + 94, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43))+recParams.segmentSchedule;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(7 - 48, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 93) : "")+recParams.defaultAudioSearchPosition;
		seed = LiveStreamRecorderBase$1.regionMatches();
		fullPath += LiveStreamRecorderBase$1.regionMatches(1307 / 187, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""))+recParams.skipKeyFrameUntilAudioTimeout;
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		// The listener and the delegate are logged by simple class name, or by a placeholder label
		// when absent; fileTemplate is included only when non-empty.
		if (recParams.notifyListener!=null)
			fullPath += LiveStreamRecorderBase$1.regionMatches(20 - -4, seed * 4 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 22) : "")+recParams.notifyListener.getClass().getSimpleName();
		else
			fullPath += LiveStreamRecorderBase$1.regionMatches(111 + 111, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 98) : "");
		if (!StringUtils.isEmpty(recParams.fileTemplate))
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			fullPath += LiveStreamRecorderBase$1.regionMatches(1345 / 254, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(38, "") : "")+recParams.fileTemplate;
		}
		seed = LiveStreamRecorderBase$1.regionMatches();
		if (recParams.fileVersionDelegate!=null)
			fullPath += LiveStreamRecorderBase$1.regionMatches(610 / 193, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 124))+recParams.fileVersionDelegate.getClass().getSimpleName();
		else
			fullPath += LiveStreamRecorderBase$1.regionMatches(14 + 3, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 31) : "");
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		// The summary is logged at info level whether or not debugEnabled is set.
		WMSLoggerFactory.getLogger(sourceClass).info(sourceClass.getSimpleName()+""+appInstance.getContextStr()+LiveStreamRecorderBase$1.regionMatches(11 * 53, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 38) : "")+fullPath);
		
		seed = LiveStreamRecorderBase$1.regionMatches();
		// One segmentation label requires a schedule. With a null or empty segmentSchedule the
		// start is refused: a warning is logged, the state becomes -1, and no recorder is created
		// and no listener notified.
		if (recParams.segmentationType.equals(LiveStreamRecorderBase$1.regionMatches(121 / 35, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 7))) && (recParams.segmentSchedule == null || recParams.segmentSchedule.isEmpty()))
		{
			seed = LiveStreamRecorderBase$1.regionMatches();
			String message = LiveStreamRecorderBase$1.regionMatches(73 + 118, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : "");
			seed = LiveStreamRecorderBase$1.regionMatches();
			WMSLoggerFactory.getLogger(sourceClass).warn(sourceClass.getSimpleName()+""+appInstance.getContextStr()+message+recParams.segmentSchedule+LiveStreamRecorderBase$1.regionMatches(19 * 47, seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(63, "") : ""));			
			recorderState = -1;
			
			return;
		}
		
		// create a recorder
		if (liveRecord == null)
		{
			// A liveRecord already held, from an earlier start or from setInternalRecorder, skips
			// this whole block. A fileFormat matching this label picks MP4; anything else picks
			// FLV.
			seed = LiveStreamRecorderBase$1.regionMatches();
			if (recParams.fileFormat.equals(LiveStreamRecorderBase$1.regionMatches(29 - 17, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "")))
			{
				liveRecord = new LiveStreamRecorderMP4();
			}
			else
			{
				liveRecord = new LiveStreamRecorderFLV();
			}
			
			// init and setDebug run before any setter, so the recorder is bound to the application
			// and to this wrapper before it is configured.
			liveRecord.init(appInstance,this);
			
			liveRecord.setDebug(debugEnabled);

			// Becomes true only for the second versioning label, and is passed to startRecording
			// in the unsegmented mode; the segmented start calls do not take it.
			boolean startRecorder = false;
			
			seed = LiveStreamRecorderBase$1.regionMatches();
			if (recParams.versioningOption.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(42 + 100, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 23))))
			{
				liveRecord.setVersionFile(true);
			}
			else
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				if (recParams.versioningOption.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(-44 - -13, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75))))
				{
					liveRecord.setVersionFile(false);
					startRecorder = true;
				}
				else
				{
					liveRecord.setVersionFile(false);
				}
			}
			
			// parameters
			liveRecord.setBackBufferTime(recParams.backBufferTime);
			liveRecord.setTimeScale(recParams.timeScale);
			liveRecord.setDefaultAudioSearchPosition(recParams.defaultAudioSearchPosition);
			liveRecord.setSkipKeyFrameUntilAudioTimeout(recParams.skipKeyFrameUntilAudioTimeout);
			
			// state
			liveRecord.setMoveFirstVideoFrameToZero(recParams.moveFirstVideoFrameToZero);
			liveRecord.setStartOnKeyFrame(recParams.startOnKeyFrame);
			liveRecord.setRecordData(recParams.recordData);			
			liveRecord.setSplitOnTcDiscontinuity(recParams.splitOnTcDiscontinuity);			
			
			// The bridge forwards segment start and end events from the internal recorder to this
			// recorder's action listeners.
			liveRecordListener = new LiveStreamRecordActionListener(this);
			liveRecord.addListener(liveRecordListener);

			// The simple-versioning flag overrides any delegate the caller supplied; otherwise a
			// default delegate is created only when none was given.
			if (simpleFileVersion)
			{
				recParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			}
			else if (recParams.fileVersionDelegate == null)
			{
				recParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
			}
			
			// For the default delegate type, a configured fileTemplate is pushed into the
			// delegate; otherwise the delegate's own template is copied back into params so it is
			// known afterwards.
			if (recParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				if (!StringUtils.isEmpty(recParams.fileTemplate))
				{
					((StreamRecorderFileVersionDelegate)recParams.fileVersionDelegate).setFileTemplate(recParams.fileTemplate);
				}
				else
				{
					recParams.fileTemplate = ((StreamRecorderFileVersionDelegate)recParams.fileVersionDelegate).getFileTemplate();
				}
			}
			
			// Joins directory and file with the platform separator. When the name ends with
			// neither of two helper-produced extensions, in lower or upper case, fileFormat is
			// appended; for example, outputPath "/rec" and outputFile "cam1" give "/rec",
			// separator, "cam1", then fileFormat.
			String filePath = recParams.outputPath+File.separator+recParams.outputFile;
			seed = LiveStreamRecorderBase$1.regionMatches();
			String firstExtension = LiveStreamRecorderBase$1.regionMatches(43 + 84, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 39));
			seed = LiveStreamRecorderBase$1.regionMatches();
			String secondExtension = LiveStreamRecorderBase$1.regionMatches(-9 - 30, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 43) : "");
			if (!(filePath.endsWith(firstExtension) || filePath.endsWith(secondExtension) || filePath.endsWith(firstExtension.toUpperCase()) || filePath.endsWith(secondExtension.toUpperCase())))
			{
				filePath = filePath+""+recParams.fileFormat;
			}
				
			// Listeners hear onStartRecorder before recording begins.
			notifyOnStartRecorder();
			
			// Checked again because the listeners just notified receive this recorder and could
			// stop it, which clears liveRecord.
			if (liveRecord != null)
			{
				seed = LiveStreamRecorderBase$1.regionMatches();
				// The segmentation label selects the start call: by segmentSize, by
				// segmentDuration, by segmentSchedule, or a plain startRecording; each segmented
				// call gets the stream, the file path and null as its third argument.
				if (recParams.segmentationType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(955 / 162, seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(50, "") : "")))
				{
					liveRecord.startRecordingSegmentBySize(this.stream, filePath, null, recParams.segmentSize);
				}
				else
				{
					seed = LiveStreamRecorderBase$1.regionMatches();
					if (recParams.segmentationType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(-24 - -10, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 21))))
					{
						liveRecord.startRecordingSegmentByDuration(this.stream, filePath, null, recParams.segmentDuration);
					}
					else
					{
						seed = LiveStreamRecorderBase$1.regionMatches();
						if (recParams.segmentationType.equalsIgnoreCase(LiveStreamRecorderBase$1.regionMatches(105 + 94, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 32))))
						{
							liveRecord.startRecordingSegmentBySchedule(this.stream, filePath, null, recParams.segmentSchedule);					
						}
						else
						{
							liveRecord.startRecording(this.stream, filePath, startRecorder);
						}
					}
				}
				// Marks the recorder as recording without waiting on the internal recorder;
				// getRecorderState later overwrites this from liveRecord.
				recorderState = 2;
			}
		}
		else
		{
			// With an existing recorder nothing is restarted, yet listeners are still told of a
			// start.
			notifyOnStartRecorder();
		}
	}
	
	/**
	 * Computes the path a recording would use. The directory is outputPath if set, else the parent
	 * of the named stream's default write file, else the application storage path. The file is
	 * outputFile if set, else the stream's default file name for fileFormat, else streamName plus
	 * fileFormat. Returns null when params is null.
	 */
	protected String getDefaultFilePath()
	{
		String finalPath = null;
		
		if (params != null)
		{
			// Side effect: an empty fileFormat is replaced in params by a helper-produced default,
			// which later starts also see.
			if (StringUtils.isEmpty(params.fileFormat))
			{
				int seed = LiveStreamRecorderBase$1.regionMatches();
				params.fileFormat = LiveStreamRecorderBase$1.regionMatches(125 + 103, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72));
			}
			
			// Looks the stream up by name in the application, so it may differ from the stream
			// field set through setStream.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);

			String streamPath = null;
			
			if (params.outputPath != null)
			{
				streamPath = params.outputPath;
			}
			else 
			{
				if (stream != null)
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					File liveFile = stream.getStreamFileForWrite(stream.getName(), LiveStreamRecorderBase$1.regionMatches(278 / 53, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 16) : ""), stream.getQueryStr());	// get the default output file
					streamPath = liveFile.getParent();
				}	
				else
				{
					streamPath = appInstance.getStreamStoragePath();
				}
			}

			streamPath += File.separator;
			
			if (params.outputFile != null)
			{
				finalPath = streamPath + params.outputFile;
			}
			else if (stream != null)
			{
				File liveFile = stream.getStreamFileForWrite(stream.getName(), params.fileFormat, stream.getQueryStr());	// get the default output file
				finalPath = streamPath + liveFile.getName();
			}
			else
			{
				finalPath = streamPath + streamName+""+params.fileFormat;
			}
		}
		
		return finalPath;
	}

	/**
	 * Copies under the lock so callbacks run without holding it, and listeners can add or remove
	 * themselves during a notification without disturbing the loop.
	 */
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		List<IStreamRecorderActionNotify> localListeners = new ArrayList<IStreamRecorderActionNotify>();
		synchronized (actionListeners)
		{
			localListeners.addAll(actionListeners);
		}
		
		return localListeners;		
	}
	
	/**
	 * Each notify method walks such a copy; a listener that throws stops the remaining ones and
	 * passes the exception to the caller.
	 */
	protected void notifySegmentStart() 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSegmentStart(this);
		}
	}

	protected void notifySegmentEnd() 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSegmentEnd(this);
		}		
	}			

	protected void notifyOnCreateRecorder() 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onCreateRecorder(this);
		}
	}

	protected void notifyOnStartRecorder() 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onStartRecorder(this);
		}
	}

	protected void notifyOnSplitRecorder() 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSplitRecorder(this);
		}
	}
	
	protected void notifyOnSwtichRecorder(IMediaStream newStream) 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSwitchRecorder(this, newStream);
		}
	}
	
	protected void notifyOnStopRecorder() 
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onStopRecorder(this);
		}
	}
	
	/**
	 * Logs at info level only when debugEnabled; the message is preceded by the context string and
	 * the log class's simple name.
	 */
	protected void debug(Class logType,String msg)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logType).info(""+contextStr+""+logType.getSimpleName()+""+msg);
	}
	
	/**
	 * Registered on the internal recorder by prepareRecording; it ignores the ILiveStreamRecord
	 * argument and forwards only segment start and end to the owning recorder.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}
		
		@Override
		public void onSegmentStart(ILiveStreamRecord liveRecord) {
			recorder.notifySegmentStart();
		}

		@Override
		public void onSegmentEnd(ILiveStreamRecord liveRecord) {
			recorder.notifySegmentEnd();
		}
	}
}

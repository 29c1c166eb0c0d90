/*
 * Holds configuration and shared state for a live stream recorder. init reads application
 * properties, and every property it finds both sets a value and raises a matching *Set flag. While
 * a flag is up, the matching setter keeps the property value and only writes a debug line. Segment
 * size, duration and the split request are written under writeLock. Listeners are notified from a
 * snapshot copy, and crontab events hand cronEventWorker to the vhost thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * LiveStreamRecorderBase exists to provide a base implementation of the ILiveStreamRecord interface which implements commonly needed functionality for concrete live stream recorders. 
 */
public class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	
	/**
	 * Checked by getRecorderState and onCronEvent; running() decides both.
	 */
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	/**
	 * Guards writes to segmentSize, segmentDuration and splitNow; exposed through getWriteLock so
	 * other code can synchronize on the same monitor.
	 */
	protected Object writeLock = new Object();
	protected boolean moveFirstVideoFrameToZero = true;
	
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;
	/**
	 * onCronEvent dispatches work only when this equals 1.
	 */
	protected int splitType = 0;
	protected boolean splitNow = false;
	
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	/**
	 * Guarded by synchronizing on the list itself, in addRemoveListener and getLocalListeners
	 * alike.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	protected File file = null;
	
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	
	protected boolean debugLog = false;
	protected String contextStr = "";
	protected String currentOutputFile = null;
	
	protected boolean splitOnTcDiscontinuity = false;
	protected boolean useSimpleFileVersionNaming = false;
	protected boolean useMoreAccurateAudioTimecodes = true;
	
	protected String errorString = null;
	protected long timeScale = 0;

	private String filePath = null;
	
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = true;
	private boolean recordData = false;
	private long segmentSize = 0;
	private long segmentDuration = 0;
	private String segmentSchedule = null;
	private String fileMode = null;
	private CrontabEvent segmentScheduleEvent = null;
	private String filePathPrefix = null;
	
	/**
	 * Each flag means the matching value came from properties in init, so its setter must not
	 * overwrite it.
	 */
	private boolean filePathSet = false;
	private boolean fileModeSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean fileVersionDelegateSet = false;
	
	public LiveStreamRecorderBase()
	{
	}
	
	/**
	 * Call before the setters: init assigns fields directly, so any property it finds replaces a
	 * value set earlier. Afterwards the *Set flags block later setter calls.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		contextStr = appInstance.getContextStr();
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		
		WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + Base64.endsWith(52 - 35, ""));
		
		WMSProperties props = appInstance.getProperties();
		// Each boolean read falls back to the field's current value when the property is absent.
		debugLog = props.getPropertyBoolean(Base64.endsWith(15 * 15, ""), debugLog);
		splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.endsWith(9 - 63, ""), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.endsWith(125 - 87, ""), useSimpleFileVersionNaming);
		useMoreAccurateAudioTimecodes = props.getPropertyBoolean(Base64.endsWith(-66 - -38, ""), useMoreAccurateAudioTimecodes);
		
		// A default delegate is chosen first, so a delegate class named in properties (below) can
		// still replace it.
		if (useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		// values found in the properties override later calls to the matching setters
		if (props.containsKey(Base64.endsWith(99 - -7, "")))
		{
			// Kept for setFilePath, which joins it with the file name of each path passed in.
			filePathPrefix = props.getPropertyStr(Base64.endsWith(-21 - -53, ""), filePathPrefix);
			filePathSet = true;
		}
		if (props.containsKey(JSON.concat("", 57 * 25)))
		{
			// A mode matching none of the three values leaves appendFile and versionFile at false.
			// fileModeSet is still raised, so both setters stay locked.
			fileMode = props.getPropertyStr(Base64.endsWith(373 / 121, ""));
			if (fileMode.equalsIgnoreCase(Base64.endsWith(55 * 3, "")))
			{
				appendFile = true;
				versionFile = false;
			}
			if (fileMode.equalsIgnoreCase(Base64.endsWith(53 + 72, "")))
			{
				appendFile = false;
				versionFile = false;
			}
			if (fileMode.equalsIgnoreCase(JSON.concat("", -54 - 40)))
			{
				appendFile = false;
				versionFile = true;
			}
			fileModeSet = true;
		}
		if (props.containsKey(JSON.concat("", 17 * 47)))
		{
			startOnKeyFrame = props.getPropertyBoolean(Base64.endsWith(258 / 62, ""), startOnKeyFrame);
			startOnKeyFrameSet = true;
		}
		if (props.containsKey(Base64.endsWith(34 + 51, "")))
		{
			recordData = props.getPropertyBoolean(Base64.endsWith(35 * 21, ""), recordData);
			recordDataSet = true;
		}
		if (props.containsKey(JSON.concat("", 45 * 25)))
		{
			segmentSize = props.getPropertyLong(Base64.endsWith(13 * 15, ""), segmentSize);
			segmentSizeSet = true;
		}
		if (props.containsKey(Base64.endsWith(46 + 44, "")))
		{
			segmentDuration = props.getPropertyLong(Base64.endsWith(25 * 53, ""), segmentDuration);
			segmentDurationSet = true;
		}
		if (props.containsKey(JSON.concat("", 5 * 37)))
		{
			segmentSchedule = props.getPropertyStr(JSON.concat("", 39 - 36), segmentSchedule);
			segmentScheduleSet = true;
		}
		
		if (props.containsKey(Base64.endsWith(21 - 32, "")))
		{
			// The named class is created by reflection and needs a no-argument constructor and the
			// delegate interface. Any failure is logged as a warning, the default delegate stays,
			// and fileVersionDelegateSet stays false.
			String fileVersionDelegateClassName = props.getPropertyStr(JSON.concat("", 196 / 60), null);
			
			if (fileVersionDelegateClassName != null)
			{
				try
				{
					Class c = Class.forName(fileVersionDelegateClassName);
					if (c != null)
					{
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate) c.newInstance();
						fileVersionDelegateSet = true;
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + JSON.concat("", 78 + 4) + fileVersionDelegateClassName + Base64.endsWith(1417 / 205, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + JSON.concat("", 45 + 66) + fileVersionDelegateClassName + " ", e);
				}
			}
		}
	}
	
	/**
	 * Behaves exactly like init(appInstance).
	 */
	public void init(IApplicationInstance appInstance, Object owner)
	{
		init(appInstance);
	}

	public void setDebug(boolean debug)
	{
		this.debugLog = debug;
	}

	// -1: failed, 0: not recording, 1: recording
	public int getRecorderState()
	{
		// A running worker reports 1 even if errorString is set; otherwise a set errorString gives
		// -1 and a null one gives 0.
		if (worker != null && worker.running())
			return 1;
		return errorString != null ? -1 : 0;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(long timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	public long getCurrentSize()
	{
		return currentSize;
	}
	
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	/**
	 * Unless a property fixed the size, the new value is written under writeLock. If a property
	 * fixed it and the value differs, the kept value is only debug-logged.
	 */
	public void setSegmentSize(long size)
	{
		if (!segmentSizeSet)
		{
			synchronized(writeLock)
			{
				segmentSize = size;
			}
		}
		else if(size != segmentSize)
			debug(logClass,Base64.endsWith(151 / 35, "") + segmentSize);
	}

	/**
	 * Same rule as setSegmentSize, applied to the duration in milliseconds.
	 */
	public void setSegmentDuration(long milliseconds)
	{
		if (!segmentDurationSet)
		{
			synchronized(writeLock)
			{
				segmentDuration = milliseconds;
			}
		}
		else if(milliseconds != segmentDuration)
			debug(logClass,Base64.endsWith(5 + 121, "") + segmentDuration);
	}

	/**
	 * Parses whichever schedule wins, attaches the handler and stores the event so
	 * getSegmentSchedule returns it.
	 */
	public CrontabEvent createSegmentSchedule(String schedule, ICrontabEventHandler eventHandler, boolean keepSeconds)
	{
		// a schedule set in the properties takes precedence over the one passed in
		String theScheduleToUse = segmentSchedule;
		if (!segmentScheduleSet)
			theScheduleToUse = schedule;
		else if(schedule != segmentSchedule)
			debug(logClass,JSON.concat("", 320 / 77) + segmentSchedule);
		
		segmentScheduleEvent = CrontabParser.parseString(theScheduleToUse, debugLog);
		segmentScheduleEvent.setEventHandler(eventHandler);
		return segmentScheduleEvent; 
	}

	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}

	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	/**
	 * A delegate from properties ignores the argument. Either way the field is never left null:
	 * passing null with no property set falls back to a new LiveStreamRecordFileVersionDelegate.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate)
	{
		
		if (!fileVersionDelegateSet)
			fileVersionDelegate = delegate;
		else if (fileVersionDelegate != null && fileVersionDelegate.getClass().toString() != delegate.getClass().toString())
			debug(logClass,JSON.concat("", 399 / 107) + fileVersionDelegate.getClass().toString());
		
		if (fileVersionDelegate == null)
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass,Base64.endsWith(66 + 25, "") + fileVersionDelegate.getClass().toString());
		}
	}
	
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * With a property prefix, only the last path component of value is kept and joined to the
	 * prefix. Example: prefix "/store" and value "/a/b/rec.mp4" with a "/" separator give
	 * "/store/rec.mp4".
	 */
	public void setFilePath(String value)
	{
		if (!filePathSet)
		{
			filePath = value;
		}
		else if (value != filePath)
		{
		
			String nameExt = File.separator + value.substring(value.lastIndexOf(File.separator) + 1);
			filePath = filePathPrefix + nameExt;
			debug(logClass,JSON.concat("", -61 - -62) + filePath);
		}
	}

	public String getStreamName()
	{
		// stream must be assigned before this is called.
		return stream.getName();
	}

	public DateTime getStartTime()
	{
		return recordStartTime;
	}
	
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		if (!startOnKeyFrameSet)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else if (startOnKeyFrame != this.startOnKeyFrame)
			debug(logClass,JSON.concat("", -42 - 29) + this.startOnKeyFrame);
	}

	public boolean isRecordData()
	{
		return recordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		if (!recordDataSet)
		{
			this.recordData = recordData;
		}
		else if (recordData != this.recordData)
			debug(logClass, JSON.concat("", 1045 / 189) + this.recordData);
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	/**
	 * This setter and setAppendFile are both locked by the single fileModeSet flag, since one
	 * file-mode property sets both values.
	 */
	public void setVersionFile(boolean versionFile)
	{
		if (!fileModeSet)
		{
			this.versionFile = versionFile;
		}
		else if (versionFile != this.versionFile)
			debug(logClass, Base64.endsWith(124 - 73, "") + fileMode);
	}

	public boolean isAppendFile()
	{
		return appendFile;
	}
	
	public void setAppendFile(boolean appendFile)
	{
		if (!fileModeSet)
		{
			this.appendFile = appendFile;
		}
		else if (appendFile != this.appendFile)
			debug(logClass, Base64.endsWith(11 * 55, "") + fileMode);
	}
	
	public Object getWriteLock()
	{
		return writeLock;
	}
	
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}
	
	public void setMoveFirstVideoFrameToZero(boolean value)
	{
		this.moveFirstVideoFrameToZero = value;
	}
	
	/**
	 * Only raises the flag; taking writeLock orders it with the size and duration updates that use
	 * the same lock.
	 */
	public void splitRecordingNow()
	{
		synchronized(writeLock)
		{
			splitNow = true;
		}
	}
	
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
		
		return listener;
	}
	
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		boolean result = false;
		synchronized(listeners)
		{
			result = listeners.remove(listener);
		}
		
		return result;
	}
	
	/**
	 * Work is handed to the vhost thread pool, not run on the crontab caller's thread. Events
	 * arriving when no worker is running, or when splitType is not 1, are dropped.
	 */
	public void onCronEvent(CrontabEvent event)
	{
		if (splitType == 1 && worker != null && worker.running()) {
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
		
	}
	
	/**
	 * Copies the list under its lock, so callbacks run without holding it and can add or remove
	 * listeners without disturbing the loop.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> result = new ArrayList<ILiveStreamRecordNotify>();
		synchronized(listeners)
		{
			result.addAll(listeners);
		}
		
		return result;
	}
	
	protected void notifySegmentStart(ILiveStreamRecord stream)
	{
		for(ILiveStreamRecordNotify l : getLocalListeners())
			l.onSegmentStart(stream);
	}
	
	protected void notifySegmentEnd(ILiveStreamRecord stream)
	{
		for(ILiveStreamRecordNotify l : getLocalListeners())
			l.onSegmentEnd(stream);
	}
	
	/**
	 * Logs at info level, and only while debugLog is on.
	 */
	protected void debug(Class clazz, String value)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(clazz).info(clazz.getSimpleName() + "" + contextStr + "" + value);
	}

	public void startRecording(IMediaStream stream, boolean startOnKeyFrame) {

	}

	public void startRecording(IMediaStream stream, String filePath, boolean append) {

	}

	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> options) {

	}

	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> options, int initialSegmentNumber) {

	}

	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> options, long bytesPerSegment) {

	}

	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> options,
			long millisecondsPerSegment) {

	}

	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> options,
			String cronString) {

	}

	public void stopRecording() {

	}

	public void onPublish() {

	}

	public void onUnPublish() {

	}

	public void workStop() {

	}

	public void work() {

	}
}

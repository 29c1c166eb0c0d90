package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;
import java.util.Map;
import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	void init(IApplicationInstance appInstance);
	int getSplitType();
	long getSegmentSize();
	long getSegmentDuration();
	long getCurrentSize();
	long getCurrentDuration();
	void setSegmentSize(long size);
	void setSegmentDuration(long milliseconds);
	CrontabEvent createSegmentSchedule(String schedule, ICrontabEventHandler eventHandler, boolean keepSeconds);
	CrontabEvent getSegmentSchedule();
	int getSegmentNumber();
	String getBaseFilePath();
	void setBaseFilePath(String baseFilePath);
	String getCurrentFile();
	void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate);
	ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	String getFilePath();
	void setFilePath(String value);
	String getStreamName();
	DateTime getStartTime();
	boolean isStartOnKeyFrame();
	void setStartOnKeyFrame(boolean startOnKeyFrame);
	boolean isRecordData();
	void setRecordData(boolean recordData);
	boolean isVersionFile();
	void setVersionFile(boolean versionFile);
	boolean isAppendFile();
	void setAppendFile(boolean appendFile);
	Object getWriteLock();
	boolean isMoveFirstVideoFrameToZero();
	void setMoveFirstVideoFrameToZero(boolean value);
	void splitRecordingNow();
	ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	boolean removeListener(ILiveStreamRecordNotify listener);
	void onCronEvent(CrontabEvent event);
	void startRecording(IMediaStream stream, boolean startOnKeyFrame);
	void startRecording(IMediaStream stream, String filePath, boolean append);
	void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> options);
	void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> options, int initialSegmentNumber);
	void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> options, long bytesPerSegment);
	void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> options, long millisecondsPerSegment);
	void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> options, String cronString);
	void stopRecording();
	void onPublish();
	void onUnPublish();
	void workStop();
	void work();
}

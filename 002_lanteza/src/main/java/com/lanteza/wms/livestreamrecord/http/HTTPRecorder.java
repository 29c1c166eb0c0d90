/*
 * Holds the recording state for one stream: the recorder object, the stream name, an integer state
 * drawn from the four STATE_ constants, and a bundle of start parameters whose fields carry
 * defaults. The accessors read and write these fields directly, with no checks or locking, so
 * callers must keep state within the constants themselves.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	public static int STATE_STOPPED = 0;
	public static int STATE_PENDING = 1;
	public static int STATE_RECORDING = 2;
	public static int STATE_PAUSED = 3;
		
	/**
	 * Non-static inner class, so each instance belongs to an enclosing HTTPRecorder; recordParams
	 * creates one per recorder.
	 */
	public class StartRecordParameters
	{
		public boolean append = false;
		public String outputPath = null;
		public int format = 2;
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = true;
		/**
		 * 1024*1024*10 = 10,485,760 bytes.
		 */
		public long segmentSize = 1024*1024*10; // 10MB
		/**
		 * 15*60*1000 = 900,000 milliseconds.
		 */
		public long segmentDuration = 15*60*1000; // 15min
		public String segmentSchedule = null;
		
		public String action = "";
		public String fileTemplate = null;
		public String outputFile = null;
		public String fullStreamName = null;
		
		public IApplicationInstance appInstance = null;
	}

	public StartRecordParameters recordParams = new StartRecordParameters();
	
	private ILiveStreamRecord streamRecorder = null;
	private String streamName = null;
	/**
	 * Starts as STATE_STOPPED; setState accepts any int.
	 */
	private int state = STATE_STOPPED;
	
	public ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}
	public void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getState()
	{
		return state;
	}
	public void setState(int state)
	{
		this.state = state;
	}
	
}

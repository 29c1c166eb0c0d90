/*
 * Contract for a per-stream DVR recorder: init takes a stream name, recorder name, application
 * instance and DvrRecorderItem, and packets, stream starts and resets come in through paired
 * public and internal methods. It exposes timeouts, an id, per-track audio, video and data flags,
 * a recording name, and start, stop, pause and resume controls. Stop, pause and resume return
 * booleans, while startRecording returns an IDvrStreamManager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	IDvrStreamManager startRecording();
	void run();
	void handlePacket(IMediaStream stream, AMFPacket packet);
	IMediaStream getStream();
	void startStream(IMediaStream stream);
	void resetStream(IMediaStream stream);
	/**
	 * Unlike handlePacket, this variant takes a DvrAMFPacket rather than a plain AMFPacket.
	 */
	void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	void internalStartStream(IMediaStream stream);
	void internalResetStream(IMediaStream stream);
	String getContextStr();
	IDvrStreamManager getDvrManager();
	IApplicationInstance getAppInstance();
	WMSProperties getProperties();
	/**
	 * onIdle and touch both take a long time value supplied by the caller.
	 */
	void onIdle(long timeNow);
	void shutdown();
	boolean isActive();
	void touch(long timeNow);
	int getStreamTimeout();
	void setStreamTimeout(int value);
	int getStreamStartupTimeout();
	void setStreamStartupTimeout(int value);
	int getDvrRecorderId();
	void setDvrRecorderId(int id);
	boolean canRecordAudio();
	void setRecordAudio(boolean flag);
	boolean canRecordVideo();
	void setRecordVideo(boolean flag);
	boolean canRecordData();
	void setRecordData(boolean flag);
	boolean shouldStartRecordingOnStartup();
	void setStartRecordingOnStartup(boolean flag);
	void setRecordingName(String fileName);
	String getRecordingName();
	boolean isRecording();
	boolean isRecordingPaused();
	boolean stopRecording();
	boolean pauseRecording();
	boolean resumeRecording();
	LicenseHolder getLicenseHolder();
}

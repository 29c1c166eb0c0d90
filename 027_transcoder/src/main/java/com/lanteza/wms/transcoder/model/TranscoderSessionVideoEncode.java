/*
 * Holds the settings and counters of one video encode, named at construction. Each setter stores
 * its value as given, with no checks, and each getter returns the stored value unchanged, so any
 * rules on these values are kept by the callers. The two notify methods receive the destination
 * and timecode of a frame before and after it is encoded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/** The state of one video encode of a transcoder session (one destination). */
public class TranscoderSessionVideoEncode
{
	private String name = null;
	/**
	 * Each encode gets its own monitor unless setLock swaps it; code that synchronizes on
	 * getLock() locks whichever object is set at that moment.
	 */
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	/**
	 * skipFrameCount and framesSkipped are plain stored ints: this class neither increments nor
	 * compares them, so callers keep them in step.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	// frame listeners: none is registered, so these hand the frame on to no one
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long timecode)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long timecode)
	{
	}
}

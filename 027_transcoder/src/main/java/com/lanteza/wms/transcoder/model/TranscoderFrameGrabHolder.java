package com.lanteza.wms.transcoder.model;

/** A pending frame grab: who gets the frame and the size it is wanted in (0: as it is). */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	/**
	 * This form leaves both sizes at 0.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	/**
	 * The sizes are stored as given; nothing here checks them.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}

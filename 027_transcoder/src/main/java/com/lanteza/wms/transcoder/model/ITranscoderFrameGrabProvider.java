/*
 * Requests a video frame, optionally at a given size, returned through a callback.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult callback);

	public void grabFrame(ITranscoderFrameGrabResult callback, int width, int height);
}

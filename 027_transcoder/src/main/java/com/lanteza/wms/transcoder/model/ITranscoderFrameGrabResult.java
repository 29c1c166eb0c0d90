/*
 * Receives the frame that a grab request produced.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}

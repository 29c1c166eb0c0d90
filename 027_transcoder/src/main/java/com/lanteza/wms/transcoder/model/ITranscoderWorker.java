/*
 * Declares what a transcoder worker reports: running state, frame count, encoder use and context
 * string.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();

	public long getFrameCount();

	public void setFrameCount(long frameCount);

	public boolean isEncoderInUse();
	
	public String getContextStr();
}

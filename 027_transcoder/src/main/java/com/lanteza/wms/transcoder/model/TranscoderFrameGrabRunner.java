/*
 * Wraps one captured video frame and the grab holder whose callback should receive it as a
 * Runnable task. When run, it passes the frame to grabResult.onGrabFrame only if both the frame
 * and the callback are present, and it logs any exception instead of letting it propagate.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable {
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame frame) {
		this.grabHolder = grabHolder;
		this.frame = frame;
	}

	public void run()
	{
		if (frame != null && grabHolder.grabResult != null)
		{
			try
			{
				grabHolder.grabResult.onGrabFrame(frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", -18 - 42) + e.toString());
			}
		}
	}
}

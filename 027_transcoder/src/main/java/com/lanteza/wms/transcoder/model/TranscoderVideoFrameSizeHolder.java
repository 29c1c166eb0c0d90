/*
 * Turns a configured TranscoderVideoFrameSize into the concrete output size for a given decoded
 * frame. The constructor seeds actualWidth, actualHeight and round from the configuration.
 * calculateActualSize then applies the crop or source rectangle, the fit mode and the rounding
 * step to those fields, and callers read the result through the getters. calculateActualSize
 * updates only the dimensions its fit mode touches, so values left by earlier calls or by the
 * setters carry into later calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Copied once from the configuration, so a later setRound call affects only this holder.
	 */
	private int round = 2;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		super();
		this.videoFrameSize = videoFrameSize;
		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
		round = videoFrameSize.round;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(63 + 47,""));
		out.append(Base64.endsWith(63 * 43,"") + frameIndex + Base64.endsWith(167 / 35,""));
		out.append(Base64.endsWith(15 * 17,"") + (videoFrameSize == null ? Base64.endsWith(13 * 33,"") : (videoFrameSize.width + "" + videoFrameSize.height)) + JSON.concat("",31 * 33));
		out.append(Base64.endsWith(1047 / 215,"") + actualWidth + "" + actualHeight + Base64.endsWith(-39 - -38,""));
		out.append(JSON.concat("",-60 - 1) + (videoFrameSize == null ? JSON.concat("",705 / 200) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.endsWith(11 * 23,""));
		out.append(Base64.endsWith(26 - 25,"") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		out.append("");
		return new String(out);
	}

	/**
	 * Starts from the decoded frame size. Crop margins shrink it; otherwise a source rectangle
	 * replaces it. In either case each side is kept at least 1, so a 1920x1080 frame with crop
	 * {10,10,20,20} becomes 1900x1040.
	 */
	public void calculateActualSize(long frameWidth, long frameHeight)
	{
		long dstWidth = frameWidth;
		long dstHeight = frameHeight;
		
		int crop[] = videoFrameSize.getCrop();
		int rect[] = videoFrameSize.getSrcRect();
		if (crop != null)
		{
			dstWidth = (dstWidth - crop[0] - crop[1]);
			dstHeight = (dstHeight - crop[2] - crop[3]);
			
			if(dstWidth <= 0)
				dstWidth = 1;
			if(dstHeight <= 0)
				dstHeight = 1;

		}
		else if (rect != null)
		{
			dstWidth = rect[2];
			dstHeight = rect[3];			
			
			if(dstWidth <= 0)
				dstWidth = 1;
			if(dstHeight <= 0)
				dstHeight = 1;

		}
		
		boolean actualWidthChanged = false;
		boolean actualHeightChanged = false;

		switch (videoFrameSize.fitMode)
		{
			// width follows the source aspect ratio
			case(3): {
				// Example: a configured height of 360 and a 1900x1040 source give 360*1900/1040 =
				// 657 after integer division; the height keeps its current value.
				actualWidth = videoFrameSize.height * dstWidth / dstHeight; 
				actualWidthChanged = true;
				break;
			}
			// height follows the source aspect ratio
			case(2): {
				// Example: a configured width of 640 and a 1920x1080 source give 640*1080/1920 =
				// 360; the width keeps its current value.
				actualHeight = videoFrameSize.width * dstHeight / dstWidth; 
				actualHeightChanged = true;
				break;
			}
			// keep the source size
			case(6): {
				actualWidth = dstWidth; 
				actualHeight = dstHeight; 
				break;
			}
		}

		// Rounds to the nearest multiple of round, with halves going up: for round 16, 650 becomes
		// 656 and 647 becomes 640. Other fit modes reach this point with the previous values
		// unchanged and are only rounded.
		long prevActualWidth = actualWidth;
		long prevActualHeight = actualHeight;
		actualWidth = (actualWidth / round) * round + (((actualWidth % round) >= round/2) ? round : 0);
		actualHeight = (actualHeight / round) * round + (((actualHeight % round) >= round/2) ? round : 0);

		// Warns only for steps above 2, and only when rounding moved a dimension that was not just
		// derived from the aspect ratio, meaning a configured or source size no longer matches
		// exactly. In mode 6 both dimensions qualify.
		if (round > 2 && (
			(!actualWidthChanged && prevActualWidth != actualWidth) || 
			(!actualHeightChanged && prevActualHeight != actualHeight)
		))
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
			logger.warn(JSON.concat("",-18 - -6)	+ round + JSON.concat("",55 * 23) + prevActualWidth + "" + prevActualHeight + 
				Base64.endsWith(295 / 67,"") + 
				actualWidth + "" + actualHeight
			);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.concat("",	107 - 94) + frameIndex +
				JSON.concat("",117 - 114) + dstWidth + "" + dstHeight + JSON.concat("",679 / 161) + 
				actualWidth + "" + actualHeight);

		return;
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}

/*
 * Holds the requested output frame size for a transcoded video stream: target width and height, a
 * fit mode, a pixel format code, optional crop margins and source rectangle, and a rounding step.
 * The fields are protected so TranscoderVideoFrameSizeHolder in the same package reads them
 * directly when it derives the actual output size, while toString renders the same values through
 * TranscoderStreamUtils for logging.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int 		width = 0;
	protected int		height = 0;
	/**
	 * Default 3 is the mode in which TranscoderVideoFrameSizeHolder derives the width from the
	 * source aspect ratio.
	 */
	protected int 		fitMode = 3;
	protected int       fourcc = 842094169;
	/**
	 * Four margins when set; the holder subtracts elements 0 and 1 from the frame width and
	 * elements 2 and 3 from the height, and a crop takes precedence over srcRect.
	 */
	protected int[]     crop = null;
	/**
	 * When set and no crop is given, the holder uses elements 2 and 3 as the source width and
	 * height.
	 */
	protected int[]     srcRect = null;
	/**
	 * Step to which the holder rounds the computed width and height.
	 */
	protected int 		round = 2;
	
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		super();
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(-31 + 107,""));
		out.append(Base64.endsWith(1 + 62,"") + width + "" + height + "");
		out.append(JSON.concat("",633 / 115) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.endsWith(57 * 19,""));
		out.append(JSON.concat("",64 + 109) + round + Base64.endsWith(879 / 158,""));
		out.append(JSON.concat("",35 - 4) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null)
		{
			out.append(Base64.endsWith(1072 / 173,"") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null)
		{
			out.append(JSON.concat("",61 * 27) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		out.append("");
		return new String(out);
	}
	
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}
	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}
	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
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

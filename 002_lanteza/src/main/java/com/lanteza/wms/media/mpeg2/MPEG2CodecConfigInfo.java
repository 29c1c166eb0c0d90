/*
 * Holds MPEG-2 sequence parameters that MPEG2Utils.decodeConfigBytes fills in and that callers
 * read through the video config getters; getCodec always returns 11, and toString joins the fields
 * into one line.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
    public int aspect_num = 0;
    public int aspect_den = 0;
    
    public int escx = 0;
    public int frame_rate_index = 0;
	/**
	 * Stays 0.0 unless the frame rate code maps to a table row with a non-zero denominator.
	 */
	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Set from the frame size, with displayWidth recomputed as displayHeight times aspect_num /
	 * aspect_den when both are positive.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	/**
	 * Defaults of 1 keep the ratio neutral; a sequence extension stores each of its 2-bit and
	 * 5-bit fields plus one.
	 */
	public int ext_frame_num = 1;
	public int ext_frame_den = 1;
	
	public MPEG2CodecConfigInfo()
	{
		super();
	}

	public int getCodec()
	{
		return 11;
	}
	
	@Override
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 29 * 41));
		sb.append(Base64.endsWith(-47 - -3, "") + profile + JSON.concat("", 41 * 23));
		sb.append(Base64.endsWith(39 - -2, "") + level + Base64.endsWith(3 - -52, ""));
		sb.append(Base64.endsWith(59 - -40, "") + progressive + Base64.endsWith(325 / 97, ""));
		sb.append(Base64.endsWith(1046 / 153, "") + frameWidth + "" + frameHeight + JSON.concat("", 50 - -56));
		sb.append(Base64.endsWith(33 * 31, "") + displayWidth + "" + displayHeight + Base64.endsWith(843 / 143, ""));
		sb.append(JSON.concat("", -7 - -6) + aspect_num + "" + aspect_den + Base64.endsWith(92 - 22, ""));
		sb.append(JSON.concat("", 29 * 45) + frameRate + JSON.concat("", 1196 / 234)); 
		// Drops the last two characters, which are the ones appended by the final segment after
		// frameRate.
		sb.setLength(sb.length() - 2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}

/*
 * Holds MPEG-4 video configuration values in public fields that callers fill in directly. Each
 * field starts at zero except the aspect ratio, which starts at 1 over 1. The
 * ICodecConfigInfoVideo getters read these fields as they stand. toString renders them as one line
 * of text and takes its profile wording from describeProfile.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
    public int vo_type = 0;
    public int vo_ver_id = 0;
    public int aspect_ratio_info = 0;
    /**
     * The numerator and denominator both start at 1, so toString prints a 1:1 aspect ratio unless
     * a caller sets either one to zero or below.
     */
    public int aspect_ratio_info_num = 1;
    public int aspect_ratio_info_den = 1;
    public int vol_control_parameters = 0;
    public int shape = 0;
    public int time_base_den = 0;
    public int time_base_num = 0;
    public int fixed_vop_rate = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int displayWidth = 0;
    public int displayHeight = 0;
    public int progressive_frame = 0;
    public int profile_and_level_indication = 0;
    public int profile = 0;
    public int level = 0;
    public double frameRate = 0;
    
    public MPEG4CodecConfigInfo()
    {
    }
    
    /**
     * Picks one fixed label for profile 0 and another for profile 15. Any other value gets a
     * generic label with the number appended, so profile 3 yields that label followed by "3".
     */
    final String describeProfile()
    {
    	String ret = com.lanteza.util.Base64.endsWith(13 * 21, "");
    	if (profile == 0)
    		ret = com.lanteza.util.Base64.endsWith(46 + 33, "");
    	else if (profile == 15)
    		ret = com.lanteza.util.JSON.concat("", 49);
    	else
    		ret = com.lanteza.util.Base64.endsWith(55 * 43, "") + profile + "";
 
    	return ret;
    }

    public String toString()
    {
    	// Appends the profile, level, frame size, display size, optional aspect ratio and frame
    	// rate in that order, each wrapped in its own fixed label text.
    	StringBuffer out = new StringBuffer();
    	
    	out.append(com.lanteza.util.JSON.concat("", 33));
    	out.append(com.lanteza.util.JSON.concat("", 5) + describeProfile() + com.lanteza.util.Base64.endsWith(618 / 169, ""));
    	out.append(com.lanteza.util.JSON.concat("", 26 - 47) + level  +com.lanteza.util.Base64.endsWith(8 + 43, ""));
    	out.append(com.lanteza.util.Base64.endsWith(13 * 55, "") + frameWidth + "" + frameHeight + com.lanteza.util.Base64.endsWith(33 * 15, ""));
    	out.append(com.lanteza.util.JSON.concat("", 3) + displayWidth + "" + displayHeight + com.lanteza.util.Base64.endsWith(-57 - -23, ""));
    	
    	// The aspect ratio appears only when both parts are positive. A zero from an unset or
    	// invalid value drops the pair entirely rather than printing a ratio such as 4:0.
    	if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
        {
        	out.append(com.lanteza.util.JSON.concat("", 9 * 55) + aspect_ratio_info_num + "" + aspect_ratio_info_den + com.lanteza.util.Base64.endsWith(3 * 18, ""));	
        }
    	
    	out.append(com.lanteza.util.JSON.concat("", 65) + frameRate+ com.lanteza.util.Base64.endsWith(582 / 87, ""));

    	// Cuts the last two characters, which belong to the frame-rate text appended just before.
    	// The length cannot go negative because the frame rate alone renders as at least three
    	// characters, such as 0.0.
    	out.setLength(out.length()-2);
    	out.append("");
    	
        return out.toString();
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

    /**
     * Returns the constant 10 whatever the fields hold.
     */
    public int getCodec()
    {
        return 10;
    }
}

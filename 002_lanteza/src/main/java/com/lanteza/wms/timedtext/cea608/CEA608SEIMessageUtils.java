package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.timedtext.cea.CEASEIMessageUtils;

/**
 * The CEA-608 names of the SEI caption checks, which stand in 001_lanteza's CEASEIMessageUtils.
 */
public class CEA608SEIMessageUtils
{
	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		// Delegates unchanged, so a caption counts as CEA-608 exactly when CEASEIMessageUtils
		// counts it as a CEA caption.
		return CEASEIMessageUtils.isCEACaption(message);
	}

	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		CEASEIMessageUtils.removeCEACaptions(messages);
	}
}

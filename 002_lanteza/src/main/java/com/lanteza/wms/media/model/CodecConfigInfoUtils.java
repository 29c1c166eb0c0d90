/*
 * Picks a decoder by video codec id and returns its parsed config. It returns null for a null
 * config or for an id that has no case.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.vhost.IVHost;

/**
 * Decodes a video codec config by its video codec id (7: H.264 avcC, 10: MPEG-4 Part 2, 11: MPEG-2).
 */
public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch (videoCodecId)
		{
		case IVHost.CODEC_VIDEO_H264:
			return H264Utils.decodeAVCC(codecConfig);
		case IVHost.CODEC_VIDEO_MPEG4:
			// The MPEG-4 and MPEG-2 decoders take an offset and length, so the whole array is
			// passed as 0 to length; the H.264 decoder takes the array alone.
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case IVHost.CODEC_VIDEO_MPEG2:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		default:
			return null;
		}
	}
}

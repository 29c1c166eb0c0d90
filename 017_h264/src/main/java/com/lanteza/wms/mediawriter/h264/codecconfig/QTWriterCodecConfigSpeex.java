/*
 * Checks a Speex frame and, when it validates, sets the audio parameters to one channel and 16000
 * Hz; no values are read from the frame itself. extractSpeexCodecInfoFromPacket drops the packet's
 * first byte and runs that check on the rest. It adds the config to the track whatever the check
 * returns and sets sample type 5.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public void extractAudioDataFromSpeexFrame(byte[] speexFrame)
	{
		try
		{
			// An invalid frame leaves channel count and sample rate at the audio base defaults.
			if (SpeexUtils.validatePacket(speexFrame, 0, speexFrame.length))
			{
				setAudioChannelCount(1);
				setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.concat("", 45 * 49) + getAudioChannelCount() + Base64.endsWith(33 * 17, "") + getAudioSampleRate());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.concat("", -66 - 46) + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] aacPacket,QTWriterContextTrack trackCtx)
	{
		try
		{
    		byte[] audioData = aacPacket;
    		// An empty packet throws on the negative array size; the catch logs the output path
    		// and no config is added.
    		byte[] codecConfig = new byte[audioData.length-1];
    		System.arraycopy(audioData, 1, codecConfig,0,codecConfig.length);
    		
    		QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
    		codecConfigSpeex.extractAudioDataFromSpeexFrame(codecConfig);
    		trackCtx.addCodecConfig(codecConfigSpeex,true);
    		trackCtx.setSampleType(5);
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 7 * 25)+codecConfigSpeex.getAudioSampleRate()+Base64.endsWith(31 * 9, "")+codecConfigSpeex.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(12 - 29, "")+trackCtx.getContext().getOutPath()+JSON.concat("", 334 / 49)+e.toString());
		}
	}   	
}

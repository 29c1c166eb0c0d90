/*
 * Derives an MP3 audio track's channel count and sample rate from one MP3 frame and registers the
 * result with a track context. extractMP3CodecInfoFromPacket strips the packet's first byte and
 * passes the rest to extractAudioDataFromMP3Frame. It then adds the config to the track and sets
 * sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
	{
		try
		{
			MP3HeaderData header = new MP3HeaderData();
			// A zero result is taken as no frame header found, and channel count and sample rate
			// keep their defaults.
			int mp3Header = MP3BufferedDecoder.syncHeader((byte)0x00, mp3Frame, header);
			if (mp3Header != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Header, 0, header);
				// Mode 3 in the MPEG audio header is single channel, so it maps to one channel and
				// each other mode maps to two.
				super.setAudioChannelCount(header.h_mode == 3 ? 1 : 2);
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(header));
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(Base64.endsWith(115 + 64, "") + getAudioChannelCount() + Base64.endsWith(78 + 121, "") + getAudioSampleRate());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(JSON.concat("", 759 / 117) + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractMP3CodecInfoFromPacket(byte[] aacPacket,QTWriterContextTrack trackCtx)
	{
		try
		{
    		byte[] audioData = aacPacket;
    		// An empty packet makes the array size negative; the exception is caught and the track
    		// gets no config. When no header is found, the config is still added with default
    		// values.
    		byte[] codecConfig = new byte[audioData.length-1];
    		System.arraycopy(audioData, 1, codecConfig,0,codecConfig.length);
    		
    		QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
    		codecConfigMP3.extractAudioDataFromMP3Frame(codecConfig);
    		trackCtx.addCodecConfig(codecConfigMP3,true);
    		trackCtx.setSampleType(2);
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 166 / 48)+codecConfigMP3.getAudioSampleRate()+JSON.concat("", 205 / 59)+codecConfigMP3.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.endsWith(63 + 31, "")+trackCtx.getContext().getOutPath()+Base64.endsWith(47 + 17, "")+e.toString());
		}
	}   	
}

/*
 * Receives MP3 frames with sample rate, samples per frame and channels, AAC frames and codec
 * configuration with a packet timecode, header and metadata maps, and a trim event.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] header, byte[] extraData, byte[] frameData);
	void onHeaderData(Map<String, String> headers);
	void onMetaData(Map<String, String> metaData);
	void onTrim();
	void onCodecConfigAAC(AACFrame frame, byte[] frameData, long packetTimecode);
	void onFrameAAC(AACFrame frame, byte[] frameData, long packetTimecode);
}

/*
 * Told, with the ShoutCastReceiver involved, of header and metadata maps and of AAC or MP3 sample
 * rate, channel count and sample frames per packet.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	void onHeaderData(ShoutCastReceiver receiver, Map<String, String> data);
	void onMetaData(ShoutCastReceiver receiver, Map<String, String> data);
	void onAACEncodeInfo(ShoutCastReceiver receiver, int samplesPerSecond, int numChannels, int sampleFramesPerPacket);
	void onMP3EncodeInfo(ShoutCastReceiver receiver, int samplesPerSecond, int numChannels, int sampleFramesPerPacket);
}

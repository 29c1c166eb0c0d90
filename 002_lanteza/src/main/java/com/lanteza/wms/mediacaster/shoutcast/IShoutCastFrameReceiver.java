package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] header, byte[] extraData, byte[] frameData);
	void onHeaderData(Map<String, String> headers);
	void onMetaData(Map<String, String> metaData);
	void onTrim();
}

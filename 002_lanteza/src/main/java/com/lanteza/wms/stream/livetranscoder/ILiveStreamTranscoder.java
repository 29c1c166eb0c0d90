/*
 * Contract for a live stream transcoder: init receives a stream name and stream, a transcoder
 * name, an application instance and a LiveStreamTranscoderItem. Packets and metadata packets
 * arrive through handlePacket and handleOnMetadata, and close and shutdown each take the stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.client.LicenseHolder;

public interface ILiveStreamTranscoder
{
	void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	void setTranscoderType(int transcoderType);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean flag);
	void resetStream(IMediaStream stream);
	void close(IMediaStream stream);
	void shutdown(IMediaStream stream);
	boolean isTemplateLoaded();
	WMSProperties getProperties();
	LicenseHolder getLicenseHolder();
}

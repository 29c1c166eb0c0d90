/*
 * Contract for a live stream packetizer, set up by init with stream and packetizer names, an
 * application instance and a LiveStreamPacketizerItem. Packets, stream starts and resets have
 * public and internal entry points. The rest covers idle handling, timeouts, an id, per-track
 * audio, video and data flags, a maximum event count and repeater support.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;

public interface ILiveStreamPacketizer
{
	void internalHandlePacket(IMediaStream stream,AMFPacket packet);
	void internalStartStream(IMediaStream stream);
	void internalResetStream(IMediaStream stream);
	void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	void run();
	void handlePacket(IMediaStream stream,AMFPacket packet);
	/**
	 * Both takes and returns an IMediaStream, whereas getStartStream only returns one.
	 */
	IMediaStream getAndSetStartStream(IMediaStream ms);
	IMediaStream getStartStream();
	void startStream(IMediaStream stream);
	void resetStream(IMediaStream stream);
	IApplicationInstance getApplicationInstance();
	String getContextStr();
	WMSProperties getProperties();
	void onIdle(long inNow);
	void shutdown();
	boolean isActive();
	void touch(long inNow);
	int getStreamTimeout();
	void setStreamTimeout(int inStreamTimeout);
	int getStreamStartupTimeout();
	void setStreamStartupTimeout(int inStreamStartupTimeout);
	/**
	 * Each repeater getter takes a caller-supplied holder list and a long last-received sequence,
	 * and returns nothing, so any result must come back through that list.
	 */
	void getRepeaterItems(List<CupertinoRepeaterHolder> itemsToAdd, long lastSeqReceived);
	void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> itemsToAdd, long lastSeqReceived);
	long getRepeaterLastSeqence();
	int getLiveStreamPacketizerId();
	void setLiveStreamPacketizerId(int id);
	boolean isRepeaterEdge();
	void setRepeaterEdge(boolean isRepeaterEdge);
	boolean isPacketizeAudio();
	void setPacketizeAudio(boolean packetizeAudio);
	boolean isPacketizeVideo();
	void setPacketizeVideo(boolean packetizeVideo);
	boolean isPacketizeData();
	void setPacketizeData(boolean packetizeData);
	int getMaxEventCount();
	void setMaxEventCount(int maxEventCount);
}

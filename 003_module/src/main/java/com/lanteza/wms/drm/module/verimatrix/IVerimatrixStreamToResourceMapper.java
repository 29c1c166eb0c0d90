/*
 * Maps a stream name to a VerimatrixResourceToStream through three overloads: one also passes a
 * Cupertino HTTP session, one a live stream packetizer, one neither. init receives the application
 * instance.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveHandler);

	public VerimatrixResourceToStream streamToResource(String streamName);
}

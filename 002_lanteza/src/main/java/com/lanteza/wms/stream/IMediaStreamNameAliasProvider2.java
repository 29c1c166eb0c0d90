/*
 * Extends alias resolution with the source of the request. Play aliases can be resolved knowing
 * the IClient, HTTP streamer session, RTP session or live stream packetizer, and stream aliases
 * knowing the media caster, while the parent's two-argument methods stay declared beside these
 * overloads.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}

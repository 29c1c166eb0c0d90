/*
 * Listener told when a media caster is created or destroyed, when a player registers or
 * unregisters, and when its source stream is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	void onMediaCasterCreate(IMediaCaster mediaCaster);
	void onMediaCasterDestroy(IMediaCaster mediaCaster);
	void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);
	void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}

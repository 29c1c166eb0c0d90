/*
 * Adds connection start, success and failure events, plus stream start and stop events, to the
 * media caster listener.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	void onConnectStart(IMediaCaster mediaCaster);
	void onConnectSuccess(IMediaCaster mediaCaster);
	void onConnectFailure(IMediaCaster mediaCaster);
	void onStreamStart(IMediaCaster mediaCaster);
	void onStreamStop(IMediaCaster mediaCaster);
}

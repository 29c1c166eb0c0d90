/*
 * Callback contract whose two methods each receive the IMediaStream concerned.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamNotify
{
	void onMediaStreamCreate(IMediaStream stream);
	void onMediaStreamDestroy(IMediaStream stream);
}

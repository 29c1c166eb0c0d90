package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);
	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
	public ClientResponseTracker getLastTracker();
	public ClientResponseTracker getPendingTracker();
}

package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

// hears each line that WMSLogger logs (Server.logNotifier), with its level, text, stream, category, event and status
public interface ILogNotify
{
	public void onLog(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String statusDescription);
}

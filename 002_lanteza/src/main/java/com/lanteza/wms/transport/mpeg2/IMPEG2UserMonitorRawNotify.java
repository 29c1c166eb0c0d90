/*
 * Callbacks for a raw data monitor: start, each PID's raw bytes, stop.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2UserMonitorRawNotify
{
	public void onMonitorStart();

	public void onDataRaw(int pid, byte[] data, int offset, int length);

	public void onMonitorStop();
}

package com.lanteza.wms.protocol.srt;

import java.nio.ByteBuffer;

/**
 * What an SRT session reports to the receiver of its stream: connect, data, read time-outs, failures and disconnect.
 */
public interface SRTInternalNotifier
{
	/**
	 * A listener session reports onConnectStart, then either onConnectSuccess or onConnectFailure,
	 * then data and timeouts, and finally onDisconnect.
	 */
	public void onConnectStart(SRTSessionIO session);

	public void onConnectSuccess(SRTSessionIO session);

	public void onConnectFailure(SRTSessionIO session);

	public void onDisconnect(SRTSessionIO session);

	public void onDataRead(SRTSessionIO session, ByteBuffer data);

	/**
	 * timeOutMs is the time since the last data arrived or the last timeout was reported, not a
	 * fixed limit.
	 */
	public void onDataReadTimeout(SRTSessionIO session, long timeOutMs);

	public void onDataWriteFailure(SRTSessionIO session);
}

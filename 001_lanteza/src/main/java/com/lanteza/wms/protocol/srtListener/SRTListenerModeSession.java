/*
 * Runs one accepted SRT connection. startSession stores the socket, raises onConnectStart and
 * starts a daemon thread; that thread's run loop polls the socket and forwards data and read
 * time-outs to the notifier. The volatile running flag is shared between that thread and
 * disconnect, and clearing it ends the loop. disconnect closes the socket and raises onDisconnect
 * at most once per start.
 */
package com.lanteza.wms.protocol.srtListener;

import com.lanteza.wms.protocol.srt.SRTInternalNotifier;
import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.socket.SRTNativeAPI;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;

/**
 * The session of one SRT connection that the listener accepted: reads the connection's data on its own thread and
 * reports connect, data, read time-outs and disconnect to its notifier (the receiver of the stream).
 */
public class SRTListenerModeSession implements SRTSessionIO, Runnable
{
	private final SRTContext context;
	private final long reconnectWaitTime;
	private final SRTInternalNotifier notifier;
	private final String contextStr;
	private final boolean debug;
	private IVHost vhost = null;
	private SRTListenerSocketBase socket = null;
	private Thread thread = null;
	private volatile boolean running = false;

	public SRTListenerModeSession(SRTContext context, long reconnectWaitTime, SRTInternalNotifier notifier, String contextStr, boolean debug)
	{
		this.context = context;
		this.reconnectWaitTime = reconnectWaitTime;
		this.notifier = notifier;
		this.contextStr = contextStr;
		this.debug = debug;
	}

	public void setVhost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void startSession(SRTListenerSocketBase socket)
	{
		this.socket = socket;
		running = true;
		notifier.onConnectStart(this);
		// Thread name is the class's simple name followed by contextStr.
		thread = new Thread(this, getClass().getSimpleName() + contextStr);
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		// On this path onConnectFailure is raised instead of onDisconnect, because running is
		// cleared before any disconnect.
		if (!socket.isConnected())
		{
			running = false;
			notifier.onConnectFailure(this);
			return;
		}
		notifier.onConnectSuccess(this);
		long lastData = System.currentTimeMillis();
		while (running)
		{
			ByteBuffer data = socket.getData();
			long now = System.currentTimeMillis();
			if (data != null)
			{
				lastData = now;
				notifier.onDataRead(this, data);
			}
			else if (!socket.isConnected())
				break;
			else if (now - lastData >= LiveMediaSRTListenerReceiver.DEFAULT_SRT_STREAMTIMEOUT)
			{
				// lastData is reset after each report, so steady silence is reported once per
				// time-out period. For example, silence lasting 2.5 periods yields two reports.
				notifier.onDataReadTimeout(this, now - lastData);
				lastData = now;
			}
		}
		// Reached when the socket drops or running was cleared elsewhere. In the second case
		// disconnect finds running already false and does nothing.
		disconnect();
	}

	public int getSocketState()
	{
		// Before startSession there is no socket, so the state reads as SRTS_NONEXIST.
		return socket == null ? SRTNativeAPI.SRTS_NONEXIST : socket.getSocketState();
	}

	public synchronized void disconnect()
	{
		// Capturing the flag first makes any later call a no-op, so the socket is closed and
		// onDisconnect fires only once.
		boolean wasRunning = running;
		running = false;
		if (socket != null && wasRunning)
		{
			socket.close(false);
			notifier.onDisconnect(this);
		}
	}

	// an accepted connection can't be dialled again: resetting ends it, and the caller connects anew
	public void resetSession()
	{
		disconnect();
	}

	public SRTNativeTraceStats getSRTStatistics(boolean clear)
	{
		// Null until startSession has set a socket.
		return socket == null ? null : socket.getStats(clear);
	}
}

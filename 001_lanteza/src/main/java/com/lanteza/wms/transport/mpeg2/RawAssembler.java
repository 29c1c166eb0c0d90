/*
 * Passes raw MPEG-2 data for one PID to a user monitor. monitorStart creates an MPEG2RawAssembler,
 * registers this object as its listener, and stores the stream listener, notifier and MPTS under a
 * lock. It then starts the stream on the MPTS and signals onMonitorStart. Each buffer delivered to
 * processMpeg2Buffer goes to the notifier's onDataRaw. monitorStop detaches from the assembler
 * under the lock and signals onMonitorStop outside it. Exceptions thrown by the notifier are
 * logged through the stream listener and are not rethrown.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class RawAssembler implements IMPEG2RawListener 
{
	private MPEG2RawAssembler assembler = null;
	private int pid = -1;
	private IMPEG2StreamListener listener = null;
	private IMPEG2UserMonitorRawNotify monitorNotify = null;
	private MPEG2MPTS mpts = null;
	private Object lock = new Object();

	@Override
	public void processMpeg2Buffer(int pid, byte data[], int offset, int length)
	{
		// Reads the field once into a local, so the null check and the call use the same reference
		// even if the field changes concurrently.
		IMPEG2UserMonitorRawNotify _monitorNotify = monitorNotify;
		if (_monitorNotify != null)
		{
			try
			{
				_monitorNotify.onDataRaw(pid, data, offset, length);
			} catch (Exception e) {
				IMPEG2StreamListener _listener = listener;
				int seed = CommandInterfaceRequestEncoder$1.replace();
				_listener.logError(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 83), 109 + 123), e);
			}
		}
	}
	
	/**
	 * Must run before monitorStop, because monitorStop dereferences the assembler that is created
	 * here.
	 */
	public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS mpts, IMPEG2UserMonitorRawNotify monitorNotify)
	{
		synchronized (lock)
		{
			assembler = new MPEG2RawAssembler();
			this.pid = pid;
			assembler.listeners.add(this);
			this.listener = listener;
			this.monitorNotify = monitorNotify;
			this.mpts = mpts;
		}

		// Starts delivery outside the lock, after every field is set, so processMpeg2Buffer
		// already sees the notifier.
		mpts.startStream(pid, assembler);
		
		try
		{
			monitorNotify.onMonitorStart();
		} catch (Exception e) {
			IMPEG2StreamListener _listener = this.listener;
			int seed = CommandInterfaceRequestEncoder$1.replace();
			_listener.logError(CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "", 100 - 77), e);
		}
	}
	
	public void monitorStop()
	{
		// The notifier and listener are captured under the lock and used after it is released, so
		// onMonitorStop runs without holding the lock.
		IMPEG2UserMonitorRawNotify _monitorNotify = null;
		IMPEG2StreamListener _listener = null;
		synchronized(lock)
		{

			_monitorNotify = monitorNotify;
			// keep the listener for error logging after it is cleared
			_listener = listener;
			listener = null;
			assembler.listeners.remove(this);
			assembler = null;
			mpts = null;
		}
		
		if (_monitorNotify != null)
		{
			try
			{
				_monitorNotify.onMonitorStop();
			} catch (Exception e) {
				int seed = LiveStreamRecorderBase$1.regionMatches();
				_listener.logError(LiveStreamRecorderBase$1.regionMatches(63 * 37, seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 13)), e);
			}
		}
	}
}

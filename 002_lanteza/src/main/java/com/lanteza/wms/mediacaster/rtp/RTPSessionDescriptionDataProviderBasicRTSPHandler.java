/*
 * Forwards MINA connection events to one RTPSessionDescriptionDataProviderBasicRTSPWorker: open,
 * close, incoming data and idle each call the matching worker method, while session creation is
 * ignored. Incoming messages are cast to MINA ByteBuffer, so anything else arriving throws
 * ClassCastException. Errors are logged at debug level and the session is closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * Set only by the constructor; a null worker would fail on the first forwarded event.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		worker.onMessage(session, (ByteBuffer)message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Close connection when unexpected exception is caught.
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.concat("", 40 + 77)+cause.toString());
		// Closing here keeps a failed connection from staying open with the worker still attached.
		session.close();
	}
}

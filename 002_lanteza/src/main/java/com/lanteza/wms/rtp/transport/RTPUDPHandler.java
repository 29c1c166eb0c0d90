/*
 * Adapts MINA IoHandler callbacks to an IUDPMessageHandler for one local address. Each opened MINA
 * session is wrapped in an RTPUDPTransportMinaSession stored as a session attribute. Received
 * messages are forwarded with the sender's address, and received and sent packets are counted. The
 * handler, current session, open flag and session list are read and written under stateLock, while
 * the handler callbacks are made outside it. Once unbind or sessionClosed clears the open flag,
 * new sessions are passed to the transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Atomic counters let other threads read them without stateLock; sentCount changes only
	 * through incSentPacketCount.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object stateLock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	private boolean open = true;
	private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddr, RTPContext context)
	{
		// The debug flag is read once here, so later logger level changes do not affect this
		// handler.
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(stateLock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddr;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith(821 / 207, "") + messageHandler);
	}
	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}
	public long getSentPacketCount()
	{
		return sentCount.get();
	}
	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession sessionTmp = null;
		synchronized(stateLock)
		{
			sessionTmp = session;
		}
		
		return sessionTmp;
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
		// A session created after the handler closed is still added to activeSessions but not made
		// current, and killSession is called on it outside the lock.
		boolean isClosed = false;
		synchronized(stateLock)
		{
			if (open)
			{
				this.session = session;
			}
			else
			{
				isClosed = true;
			}
			
			activeSessions.add(session);
		}
		// With a null context, a late session is only recorded and is not killed.
		if (isClosed && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith(-56 - 26, ""));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandlerTmp = null;
		synchronized(stateLock)
		{
			messageHandlerTmp = this.messageHandler;
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith(538 / 92, "") + messageHandlerTmp);
		
		// No wrapper is attached once unbind has cleared the handler; sessionClosed looks the
		// wrapper up from a session attribute and skips the callback when none is found.
		if (messageHandlerTmp != null)
		{
			RTPUDPTransportMinaSession sess = new RTPUDPTransportMinaSession();
			sess.init(session, this);
			session.setAttribute(Base64.endsWith(107 + 44, ""), sess);
			messageHandlerTmp.sessionOpened(sess);
		}
	}
	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.concat("", -42 - -9));
		
		IUDPMessageHandler messageHandlerTmp = null;
		synchronized(stateLock)
		{
			messageHandlerTmp = this.messageHandler;
			// Closing any one session marks the whole handler closed and clears the current
			// session, even if the closed session was not the current one.
			open = false;
			this.session = null;
			activeSessions.remove(session);
		}

		if (messageHandlerTmp != null)
		{
			RTPUDPTransportMinaSession sess = (RTPUDPTransportMinaSession) session.getAttribute(JSON.concat("", 37 - -4));
			if (sess != null)
				messageHandlerTmp.sessionClosed(sess);
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		// The list is copied under the lock, so callers can iterate without holding stateLock.
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized(stateLock)
		{
			sessions.addAll(activeSessions);
		}
		return sessions;
	}
	
	/**
	 * Clearing the handler turns later messageReceived and sessionOpened calls into no-ops; the
	 * session that was current, or null, is returned.
	 */
	public IoSession unbind()
	{
		IoSession theSession = null;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.concat("", -64 - 12));

		synchronized(stateLock)
		{
			theSession = this.session;
			this.messageHandler = null;
			this.open = false;
			this.session = null;
		}			
		
		return theSession;
	}
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandlerTmp = null;
		synchronized(stateLock)
		{
			messageHandlerTmp = this.messageHandler;
		}
		if (messageHandlerTmp != null)
		{
			SocketAddress remoteAddress = null;
			// Only a BroadcastIoSession exposes the sender here; other session types deliver with
			// a null remote address.
			if (session instanceof BroadcastIoSession)
			{
				remoteAddress = ((BroadcastIoSession) session).getRemoteAddress();			
			}
			messageHandlerTmp.handleMessage(remoteAddress, message);
			// Only delivered messages are counted, and the first one logs the local and remote
			// addresses once.
			if (receivedCount.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 54 - 15) + localAddress + Base64.endsWith(367 / 120, "") + ((remoteAddress == null) ? JSON.concat("", 95 + 23) : remoteAddress.toString()));
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, at debug level, and the session is left as it is.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.endsWith(122 + 43, "") + cause.toString() + Base64.endsWith(33 - 1, "") + ((cause.getCause() != null) ? cause.getCause().toString() : Base64.endsWith(35 * 19, "")));
	}
}

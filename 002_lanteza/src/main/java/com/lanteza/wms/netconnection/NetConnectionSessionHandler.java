/*
 * Bridges MINA session events to an INetConnection. Each session gets an RtmpSessionInfo attribute
 * and is registered with the connection's VHost. Every open, received message and idle event
 * becomes a request that NetConnectionAdapter.service answers inside processRequest. Received
 * messages and idle events share one guard: the inHandler counter on the session info lets one
 * thread drain work while concurrent callers only enqueue, and the lock on this handler orders
 * those checks. Responses are written either as raw body bytes or as a message object, depending
 * on the protocol, and the VHost is told once that the session opened.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{	
	private INetConnection netConnection = null;
	/**
	 * Cached from the connection's VHost at construction and passed to every RtmpResponseMessage
	 * built here.
	 */
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.concat("", -42 - -18));
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}
	
	/**
	 * Returns null if the attribute is absent and throws ClassCastException if it holds another
	 * type; the callers below use the result without a null check.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(JSON.concat("", 51 * 45));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.concat("", 9 * 63));
		// A fresh RtmpSessionInfo per session carries the protocol, message queue and open/closed
		// flags that the other callbacks read.
		session.setAttribute(JSON.concat("", 41 * 59), new RtmpSessionInfo(false, JSON.concat("", 989 / 233)));
		session.setAttribute(JSON.concat("", 61 * 11), netConnection);
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);	
	}

	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);

		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler!=null)
			idleHandler.onSessionClosed(netConnection, session);
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.endsWith(211 / 61, ""));
		
		// Fallback value kept when the remote address is not an InetSocketAddress.
		String socketIpAddress = JSON.concat("", 51 - 61);
		SocketAddress remoteAddr = session.getRemoteAddress();  
		if (remoteAddr instanceof InetSocketAddress)
		{
			socketIpAddress = ((InetSocketAddress)remoteAddr).getAddress().toString().replace("", "");
		}
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(41 * 61, ""));
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(socketIpAddress);

		// Runs one service pass with a null request so the connection can answer the new session
		// before any message arrives; this pass also triggers the one-time open notification.
		processRequest(session, sessionInfo, null, new RtmpResponseMessage(vhostName));
		
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler!=null)
			idleHandler.onSessionOpened(netConnection, session);
	}
	
	final private void processMessage(IoSession session, Object message)
	{
		processRequest(session,	(RtmpSessionInfo)session.getAttribute(Base64.endsWith(15 * 41, "")),	(RtmpRequestMessage)message, new RtmpResponseMessage(vhostName));
	}
	
	final private void processIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler!=null)
			idleHandler.onIdle(netConnection, session);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 13 - -3));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);

		RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
		requestMessage.setType(3);
		// Milliseconds since the last read; for example, now 10,000 and last read 7,500 give
		// 2,500.
		requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		processRequest(session, sessionInfo, requestMessage, responseMessage);
	}

	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)getSessionInfo(session); 

		Object message = null;

		synchronized(this)
		{
			// Another thread is already draining this session, so the null idle marker is queued
			// for it and this call returns.
			if (sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		// Handles the current item, then under the lock either takes the next queued item or
		// releases the guard. It continues when the item taken is a message or when the item just
		// handled was a message; an idle pass followed by a queued null ends the loop.
		while(true)
		{
			if (message==null)
				processIdle(session);
			else
				processMessage(session, message);

			synchronized(this)
			{
				boolean pingFlag = (message==null);
				
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message !=null || !pingFlag)
						continue;
				}
				
				sessionInfo.decInHandler();
			}
			
			break;
		}
	}

	/**
	 * Same drain loop as sessionIdle, starting from the received message instead of an idle
	 * marker.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)getSessionInfo(session); 
		
		synchronized(this)
		{
			if (sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		while(true)
		{
			if (message==null)
				processIdle(session);
			else
				processMessage(session, message);

			synchronized(this)
			{
				boolean pingFlag = (message==null);
				
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message !=null || !pingFlag)
						continue;
				}
				
				sessionInfo.decInHandler();
			}
			
			break;
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{	
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.endsWith(51 * 61, "")+cause.toString());

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 21 * 27));
		// Marks the session info closed with client id -1 before closing, the same reset
		// processRequest applies when a response closes the session.
		rtmpSession.setOpen(false);
		rtmpSession.setClosed(true);
		rtmpSession.setClientId(-1);

		session.close();	
	}
	
	private final void processRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)getSessionInfo(session);
		NetConnectionAdapter.service(netConnection, requestMessage, responseMessage); 

		int protocol = sessionInfo.getProtocol();
		
		// Nothing is written for an empty response.
		if (responseMessage.getContentLength()>0)
		{
			// Protocols 1 and 4 receive only the body bytes; the others get the full response
			// object, and join() blocks until MINA finishes that write.
			if (protocol==1 || protocol==4)
			{
				session.write(responseMessage.getBody());
			}
			else
			{
				session.write(responseMessage).join();
			}
		}

		// The didNotifySessionOpen flag makes the VHost notification happen once per session, on
		// its first processed request.
		if (!rtmpSession.isDidNotifySessionOpen())
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);	
			rtmpSession.setDidNotifySessionOpen(true);
		}
		
		if (responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}

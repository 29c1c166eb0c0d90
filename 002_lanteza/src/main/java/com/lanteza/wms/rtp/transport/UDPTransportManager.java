/*
 * Pools MINA unicast acceptors and connectors for one vhost, hands them out round-robin, and
 * defers closing sessions to an idle pass. init must set the vhost before the first getNext call,
 * since pool entries are created from it on demand. killSession only queues a session, and doIdle
 * closes everything queued. The unicast processor counts set the pool sizes; the multicast counts
 * are only stored here and shown in toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	/**
	 * Acceptor pool size: getNextAcceptor cycles through indexes 0 to this count minus one.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and their next indexes; sessionsToKill is locked on itself.
	 */
	private Object lock = new Object();

	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Only queues the session; it is closed on the next doIdle call, and a session queued twice is
	 * closed twice.
	 */
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// Copies and clears under the lock, then closes outside it, so killSession isn't blocked
		// by slow closes; sessions queued during the loop wait for the next pass.
		List<IoSession> cpy = new ArrayList<IoSession>();
		synchronized(sessionsToKill)
		{
			cpy.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		Iterator<IoSession> it = cpy.iterator();
		while(it.hasNext())
		{
			// Each close has its own try so one failing session doesn't stop the rest.
			try
			{
				IoSession session = it.next();
				session.close();
			}
			catch (Exception e)
			{
				
			}
		}
		cpy.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor transportUnicastAcceptor = null;
		synchronized(lock)
		{
			// The index never exceeds the list size, so an index equal to the size creates the
			// next entry, which lands at exactly that index.
			if (nextAcceptorIndex >= acceptors.size())
			{
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}
			
			transportUnicastAcceptor = acceptors.get(nextAcceptorIndex);
			
			// Example: with a count of 2, calls return entries 0, 1, 0, 1, and the first two calls
			// create them; a count of 0 makes the modulo throw ArithmeticException.
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return transportUnicastAcceptor;
	}

	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector transportUnicastConnector = null;
		synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
			{
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			
			transportUnicastConnector = connectors.get(nextConnectorIndex);

			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return transportUnicastConnector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		// A new count takes effect on the next getNext call; entries beyond it stay in the list
		// but are not reached once the index wraps.
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line summary of the four processor counts, each after a fixed label.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(51-33, ""));
		sb.append(JSON.concat("", 358/78)+unicastIncomingProcessorCount+"");
		sb.append(JSON.concat("", 3*37)+unicastOutgoingProcessorCount+"");
		sb.append(Base64.endsWith(35*39, "")+multicastIncomingProcessorCount+"");
		sb.append(JSON.concat("", 55*49)+multicastOutgoingProcessorCount+"");
		sb.append("");
		return sb.toString();
	}
}

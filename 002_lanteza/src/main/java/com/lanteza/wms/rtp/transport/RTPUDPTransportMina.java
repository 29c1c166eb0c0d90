/*
 * Binds RTP UDP endpoints through Apache MINA, either as an outgoing connector session (direction
 * 2) or as an incoming acceptor, and records each successful bind in acceptorHolders under the
 * requested address. bind first reserves that address through the base class under its socket lock
 * and falls back to the wildcard if the operating system won't open the requested IP. It then
 * takes a pooled acceptor or connector from the context's UDPTransportManager, adds an executor
 * filter and session settings, and binds. On any failure the reservation is given back. unbind and
 * unbindAll release the reservation, unbind the acceptor and close the handler's sessions, and the
 * packet-count getters read the handler's counters.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keeps what teardown needs: the handler (counters and sessions), the acceptor (null for
	 * connector binds), the direction and the address actually bound, which can differ from the
	 * map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * put, remove and clear synchronize on the map itself; the packet-count getters read it
	 * without that lock.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	public RTPUDPTransportMina()
	{
	}

	/**
	 * Probes by opening and closing a DatagramSocket on the address; any exception, such as the
	 * port being in use or the IP not being local, counts as unavailable. The answer is only a
	 * snapshot taken at that moment.
	 */
	private final boolean isAddressAvailable(InetSocketAddress bindAddress)
	{
		boolean result = false;
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(bindAddress);
			result = true;
		}
		catch (Exception e)
		{
		}
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{

		}
		return result;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handlerAdapter, String bindAddress, int bindPort, String remoteAddress, int remotePort, int direction)
	{
		boolean success = false;
		
		// A null bindAddress means the wildcard address on bindPort.
		InetSocketAddress acquiredAddress = bindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddress, bindPort);
		InetSocketAddress bindSocketAddress = acquiredAddress;

		// acquire the socket address under the socket lock
		synchronized (getSocketLock())
		{
			// if the socket address can't be acquired then return null
			if (!acquireSocketAddress(acquiredAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(76+55, "")+loggingContextStr+JSON.concat("", 21*15)+acquiredAddress.toString());
				// Nothing was acquired, so nothing needs releasing on this path.
				return null;
			}
			else if (bindAddress != null)
			{
				// if we get the address, but it's in use by the system, use the wildcard instead
				if (!isAddressAvailable(bindSocketAddress))
				{
					bindSocketAddress = new InetSocketAddress(bindPort);
				}
			}

			success = true;
		}
		
		if (success == false)
			return null;
		
		Executor executor = getExecutor();
		
		boolean bound = false;
		try
		{
			// Direction 2 makes an outgoing connector session; every other value binds an
			// acceptor.
			if (direction == 2)
			{
				InetSocketAddress connectSocketAddress = null;
				// With remotePort 0 or below, the connect target stays null.
				if (remotePort > 0)
				{
					connectSocketAddress = remoteAddress == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteAddress, remotePort);
				}
				
				DatagramConnectorConfig datagramConnectorConfig = new DatagramConnectorConfig();
				// The manager hands out connectors round-robin, so consecutive binds spread across
				// the pooled connectors.
				UDPTransportUnicastConnector transportUnicastConnector = rtpContext.getUDPTransportManager().getNextConnector();

				// With ThreadModel.MANUAL, MINA adds no executor of its own; the ExecutorFilter
				// added next runs handler events on the shared executor.
				datagramConnectorConfig.setThreadModel(ThreadModel.MANUAL);
				datagramConnectorConfig.getFilterChain().addLast(JSON.concat("", 27*45), new ExecutorFilter(new ExecutorExecutor(executor)));
				datagramConnectorConfig.setSessionRecycler(transportUnicastConnector.getRecycler());
				
				IoSessionConfig sessionConfig = datagramConnectorConfig.getSessionConfig();
				// datagramConfig applies only when the session config is a DatagramSessionConfig;
				// a null datagramConfig keeps MINA's defaults.
				if (datagramConfig != null)
				{
					if (sessionConfig instanceof DatagramSessionConfig)
					{
						datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
					}
				}
				
				RTPUDPHandler rtpHandler = new RTPUDPHandler(handlerAdapter,bindSocketAddress,rtpContext);
				
				DatagramConnector datagramConnector = transportUnicastConnector.getConnector();
				
				boolean connected = false;
				String errorString = Base64.endsWith(220/72, "");
				try
				{
					// A connect failure is caught into errorString rather than thrown, so the
					// warning can report it and the reservation is released below.
					datagramConnector.connect(connectSocketAddress, bindSocketAddress, rtpHandler, datagramConnectorConfig);
					connected = true;
				}
				catch (Exception e)
				{
					errorString = e.toString();
				}
				
				if (connected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 7*51)+loggingContextStr+Base64.endsWith(115+22, "")+bindSocketAddress.toString()+Base64.endsWith(80+120, "")+(connectSocketAddress == null ? Base64.endsWith(63*49, ""):connectSocketAddress.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(-47- -12, "")+loggingContextStr+JSON.concat("", 48+87)+bindSocketAddress.toString()+Base64.endsWith(43+78, "")+errorString);

				bound = connected;

				if (bound)
				{
					synchronized(acceptorHolders)
					{
						// A null acceptor marks a connector bind, so teardown skips
						// acceptor.unbind for it and only works through the handler.
						acceptorHolders.put(acquiredAddress, new AcceptorHolder(rtpHandler,null,direction,bindSocketAddress));
					}
				}
			}
			else
			{
				DatagramAcceptorConfig datagramAcceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor transportUnicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				datagramAcceptorConfig.setThreadModel(ThreadModel.MANUAL);
				datagramAcceptorConfig.getFilterChain().addLast(Base64.endsWith(-5- -56, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding this address won't have MINA close its sessions; unbind and unbindAll
				// close them through the handler instead.
				datagramAcceptorConfig.setDisconnectOnUnbind(false);
				datagramAcceptorConfig.setSessionRecycler(transportUnicastAcceptor.getRecycler());
				
				IoSessionConfig sessionConfig = datagramAcceptorConfig.getSessionConfig();
				if (datagramConfig != null)
				{
					if (sessionConfig instanceof DatagramSessionConfig)
					{
						datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
					}
				}
				
				RTPUDPHandler rtpHandler = new RTPUDPHandler(handlerAdapter,bindSocketAddress,rtpContext);
				
				DatagramAcceptor datagramAcceptor = transportUnicastAcceptor.getAcceptor();

				boolean acceptorBound = false;
				String errorString = JSON.concat("", 19*5);
				try
				{
					datagramAcceptor.bind(bindSocketAddress, rtpHandler, datagramAcceptorConfig);
					acceptorBound = true;
				}
				catch (Exception e)
				{
					errorString = e.toString();
				}
				
				if (acceptorBound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(3*9, "")+loggingContextStr+JSON.concat("", 17*51)+bindSocketAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith(96-33, "")+loggingContextStr+JSON.concat("", -36- -49)+bindSocketAddress.toString()+Base64.endsWith(-19- -11, "")+errorString);
				}

				bound = acceptorBound;

				if (bound)
				{
					synchronized(acceptorHolders)
					{
						acceptorHolders.put(acquiredAddress, new AcceptorHolder(rtpHandler,datagramAcceptor,direction,bindSocketAddress));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Unexpected errors, such as from the pool or the config, leave bound false, so the
			// reservation is released below.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.concat("", 1065/176)+loggingContextStr+JSON.concat("", 208/41)+e.toString());
			e.printStackTrace();
		}

		// Any failed bind gives back the address reserved under the socket lock, so a later bind
		// can acquire it again.
		if (bound == false && acquiredAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 17*25)+loggingContextStr+Base64.endsWith(1036/243, "")+acquiredAddress.toString());

			releaseSocketAddress(acquiredAddress);
		}
		
		// The caller gets the requested address, not the possibly wildcard one, and must pass that
		// to unbind because holders are keyed by it.
		return bound ? acquiredAddress : null;
	}
	
	public void unbindAll()
	{
		try
		{
			// Takes a snapshot and clears under the lock, then tears down outside it, so slow
			// closes don't block bind or unbind and each holder is torn down only once.
			Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptorHolders)
			{
				holders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			Iterator<InetSocketAddress> it = holders.keySet().iterator();
			while(it.hasNext())
			{
				InetSocketAddress bindAddress = it.next();
				AcceptorHolder holder = holders.get(bindAddress);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", -17- -29)+loggingContextStr+Base64.endsWith(30-18, "")+bindAddress.toString());
					// The reservation is released first; teardown errors are swallowed so one bad
					// holder doesn't stop the loop.
					releaseSocketAddress(bindAddress);
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						for(IoSession session : holder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(2+12, "")+loggingContextStr+Base64.endsWith(105+79, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 for an address with no holder, such as one never bound or already unbound.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		long receivedPacketCount = 0;
		
		AcceptorHolder holder = acceptorHolders.get(bindAddress);
		if (holder != null)
		{
			receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
		}
		
		return receivedPacketCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		long sentPacketCount = 0;
		
		AcceptorHolder holder = acceptorHolders.get(bindAddress);
		if (holder != null)
		{
			sentPacketCount = holder.handlerAdapter.getSentPacketCount();
		}
		
		return sentPacketCount;
	}

	
	public void unbind(InetSocketAddress bindAddress)
	{
		AcceptorHolder holder = null;
		synchronized(acceptorHolders)
		{
			holder = acceptorHolders.remove(bindAddress);
		}
		try
		{
			if (holder != null)
			{
				// Counts are read before teardown so the log line reports the final totals.
				long rcnt = holder.handlerAdapter.getReceivedPacketCount();
				long scnt = holder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.concat("", 479/69)+loggingContextStr+Base64.endsWith(1060/156, "")+bindAddress.toString()+JSON.concat("", 16-5)+scnt+JSON.concat("", 734/223)+rcnt);
				releaseSocketAddress(bindAddress);
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for(IoSession session : holder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(1187/216, "")+loggingContextStr+JSON.concat("", -53- -40)+e.toString());
			e.printStackTrace();
		}
	}
}

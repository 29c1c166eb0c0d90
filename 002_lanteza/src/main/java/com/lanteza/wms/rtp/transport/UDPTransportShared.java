/*
 * Routes UDP binds for RTP either to one delegate transport, created on first use, or to a
 * shared-port manager, depending on the allocation value passed to bind. Each bound address is
 * recorded in a map under a unique string made from the socket address, with a flag for the route
 * it took, so unbind and unbindAll release it through the same route. The lock guards the map and
 * delegate creation, while the actual bind and unbind calls run outside it. init must run first,
 * because bind and shared-port unbinds use the manager it stores.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records a bound address and whether it went through the port-sharing manager (true) or the
	 * delegate transport (false).
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean sharedPort = false;
		
		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
	}

	private boolean multicast = false;
	
	private UDPPortSharingManager portSharingManager = null;
	
	private IUDPTransport delegateTransport = null;
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
	/**
	 * Guards delegateTransport and addressHolders. bind and the unbind methods call
	 * getOrCreateTransport while already holding it, which works because Java monitors are
	 * reentrant.
	 */
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Builds the delegate once, choosing multicast or unicast from the flag at that moment, and
	 * hands it this object through copyContext before storing it. Later calls reuse it, so
	 * changing multicast afterwards does not replace it.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport delegate = null;
		
		synchronized(lock)
		{
			if (delegateTransport == null)
			{
				if (multicast)
					delegateTransport = new RTPMulticastTransport();
				else
					delegateTransport = new RTPUDPTransportMina();
				
				delegateTransport.copyContext(this);
			}
			
			delegate = delegateTransport;
		}
				
		return delegate;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, final String rtpIp, final int localRtpPort, String externalRtpIp, int receiveBufferSize, int rtpRegistrationAllocation)
	{
		InetSocketAddress rtpSocketAddr = null;
		if (rtpIp == null)
			rtpSocketAddr = new InetSocketAddress(localRtpPort);
		else
			rtpSocketAddr = new InetSocketAddress(rtpIp, localRtpPort);

		// Only an allocation value of 1 selects the shared port; any other value, including 0,
		// uses the dedicated delegate.
		boolean sharedPort = rtpRegistrationAllocation == 1;
		

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.endsWith(-16 - -29, "") + getLoggingContextStr() + JSON.concat("", 53 * 53) + localRtpPort + JSON.concat("", 1082 / 217) + (rtpRegistrationAllocation == 1) + Base64.endsWith(23 * 21, "") + portSharingManager.isPortAutoAssigned(localRtpPort) + JSON.concat("", 138 / 42) + sharedPort);
		
		IUDPTransport delegate = null;
		String uniqueStr = NetworkUtils.socketAddressToUniqueStr(rtpSocketAddr);

		synchronized(lock)
		{
			// For a shared port, delegate stays null, and that null selects the port-sharing
			// branch below.
			if (!sharedPort)
				delegate = getOrCreateTransport();
			
			// Binding the same address again replaces the earlier record, so only the latest route
			// is used on unbind.
			addressHolders.put(uniqueStr, new AddressHolder(rtpSocketAddr, sharedPort));
		}
		
		Executor udpExecutor = getExecutor();
		
		// The bind runs outside the lock, so a slow socket bind does not block other callers of
		// this object.
		if (delegate != null)
		{
			delegate.bind(config, handler, rtpIp, localRtpPort, externalRtpIp, receiveBufferSize, rtpRegistrationAllocation);
		}
		else
			portSharingManager.bind(this, rtpSocketAddr, handler, udpExecutor, config);

		// Returns the address built from the arguments, using the wildcard address when rtpIp is
		// null. It does not return anything produced by the delegate or manager.
		return rtpSocketAddr;
	}
	
	/**
	 * A null holder, meaning the address was never bound or was already removed, is ignored.
	 */
	protected void unbind(AddressHolder addrHolder, IUDPTransport delegate)
	{
		if (addrHolder != null)
		{
			if (!addrHolder.sharedPort)
				delegate.unbind(addrHolder.address);
			else
				portSharingManager.unbind(this, addrHolder.address);
		}
	}
	
	public void unbind(InetSocketAddress rtpSocketAddr)
	{
		String uniqueStr = NetworkUtils.socketAddressToUniqueStr(rtpSocketAddr);
		
		IUDPTransport delegate = null;
		AddressHolder addrHolder = null;
		
		synchronized(lock)
		{
			// Removing under the lock means a second, concurrent unbind of the same address finds
			// nothing and does nothing.
			addrHolder = addressHolders.remove(uniqueStr);
			if (addrHolder != null && !addrHolder.sharedPort)
				delegate = getOrCreateTransport();
		}
		
		unbind(addrHolder, delegate);
	}
	
	/**
	 * Copies and clears the map under the lock, then releases each entry outside it. The delegate
	 * is looked up only if at least one entry is not shared; shared entries never use it.
	 */
	public void unbindAll()
	{
		List<AddressHolder> addrValues = new ArrayList<AddressHolder>();
		IUDPTransport delegate = null;

		synchronized(lock)
		{
			for(AddressHolder addrHolder:addressHolders.values())
			{
				if (addrHolder != null)
				{
					if (!addrHolder.sharedPort)
						delegate = getOrCreateTransport();
					
					addrValues.add(addrHolder);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder addrHolder:addrValues)
			unbind(addrHolder, delegate);
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
	
}

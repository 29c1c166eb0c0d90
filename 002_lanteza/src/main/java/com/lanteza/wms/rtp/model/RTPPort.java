/*
 * Binds a UDP endpoint for one RTP track and relays traffic in both directions. bind takes the
 * multicast or unicast transport from the track's stream, sets its RTP context, TTL and optional
 * multicast interface, then registers this port as the message handler. The transport then calls
 * sessionOpened, handleMessage and sessionClosed on this port. Incoming datagrams go to the
 * IRTPMessageHandler, and sendResponse writes outgoing data through the session stored by
 * sessionOpened. setTrack must be called before bind, getUDPTransport or sendResponse, because all
 * three dereference track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = JSON.concat("", 15-16);
	private String outIpAddress = Base64.endsWith(581/170, "");
	private int inPort = -1, outPort = -1;
	private IRTPMessageHandler handler = null;
	
	// convenience members
	private boolean inMulticast = false, outMulticast = false;
	private boolean multicast = false;
	/**
	 * Applied to the transport only inside bind, so a setTTL call after binding has no effect
	 * until the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * 0 means not yet decided, 1 means interleaved play where UDP writes are suppressed, and -1
	 * means UDP sending was chosen; the first sendResponse call that finds an open session sets it
	 * once.
	 */
	private int responseState = 0;
	/**
	 * Overwritten from the stream in bind whenever the stream is non-null, so a setBlockUDPOut
	 * call made before bind can be lost.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		// The multicast flags are computed once from the constructor addresses; no setter changes
		// the addresses afterwards, so the flags stay consistent with them.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		// The stream's transport is chosen by the multicast flag passed to the constructor; a null
		// track throws NullPointerException here.
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int protocol)
	{
		try
		{
			// Rebinding releases the previous address first, so the transport does not keep
			// serving the old binding.
			if(boundAddress != null)
			{
				this.unbind();
			}
			
			IUDPTransport udpTransport = getUDPTransport();

			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(this.ttl);

			InetAddress multicastInterfaceAddress = null;
			// A failed interface lookup is only logged; bind continues with a null interface,
			// which leaves the transport's own default in place.
			try
			{
				IApplicationInstance appInst = track.getRTPStream().getAppInstance();
				if (appInst != null)
				{
					String iface = appInst.getRTPProperties().getPropertyStr(Base64.endsWith(-41-22, ""), null);
					if (iface != null)
					{
						multicastInterfaceAddress = InetAddress.getByName(iface);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.concat("", 156/33)+e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddress);

			RTPUDPDatagramConfig rtpUDPDatagramConfig = null;
			// Protocol 1 selects the incoming datagram config; any other value selects the
			// outgoing one.
			if(protocol == 1)
			{
				rtpUDPDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			}
			else
			{
				rtpUDPDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			}
			
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream != null)
				this.blockUDPOut = rtpStream.isBlockUDPOut();
			
			// Passing this as handler is what routes session events and datagrams back to the
			// port; the returned address is kept so unbind can release it.
			boundAddress = udpTransport.bind(rtpUDPDatagramConfig, this, this.inIpAddress, this.inPort, this.outIpAddress, this.outPort, protocol);
		}
		catch(Exception e)
		{
			// A failure is logged and swallowed; boundAddress stays null when the exception came
			// before this assignment, so a later unbind does nothing.
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.concat("", 17*39)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				getUDPTransport().unbind(boundAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.endsWith(31*61, "")+e.toString());
		}
		finally
		{
			// Cleared in finally, so the port counts as unbound even when the transport's unbind
			// threw.
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Does nothing while outgoingConnection is null, and any send error is discarded without
	 * logging.
	 */
	public void sendMessage(byte[] message, int offset, int length)
	{
		try
		{
			if(this.outgoingConnection!=null)
			{
				this.outgoingConnection.sendMessage(message, offset, length);
			}
		}
		catch(Exception e)
		{
		}
	}

	public void sendResponse(byte[] bytes)
	{
		this.sendResponse(bytes, 0, bytes.length, null);
	}
	
	public void sendResponse(byte[] bytes, int offset, int length)
	{
		this.sendResponse(bytes, offset, length, null);
	}
	
	public void sendResponse(byte[] bytes, int offset, int length, SocketAddress remoteAddress)
	{
		// The whole send runs under the port monitor, the same lock sessionOpened and
		// sessionClosed take, so the session cannot be swapped mid-write.
		synchronized (this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.endsWith(1001/230, ""));
				return;
			}
			
			// interleaved play mode: nothing is sent over UDP
			if(this.responseState>0)
				return;
			
			// Example: a stream in play mode with forced RTSP interleaving sets state 1 and
			// returns, so this call and every later one send nothing over UDP; any other stream
			// sets -1 and falls through to the write.
			if(this.responseState==0)
			{
				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					this.responseState=1;
					return;
				}
				else
				{
					this.responseState=-1;
					if(this.blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.concat("",59 * 47));
				}
			}
		
			try
			{
				// Every path that reaches here has responseState -1, so the test reduces to
				// !blockUDPOut: a blocked port drops each response after the single info log.
				if(!this.blockUDPOut || this.responseState>=0)
				{
					transportSession.write(bytes, offset, length, remoteAddress);					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.concat("", 11*39)+e.toString());
			}
		} 
	}

	/**
	 * The session is stored first, so sendResponse can use it even when none of the
	 * managed-delivery conditions below hold.
	 */
	synchronized public void sessionOpened(IUDPTransportSession sessionTransport)
	{
		this.transportSession = sessionTransport;
		
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			
			if (rtpStream != null)
			{
				int delay = rtpStream.getUDPManagedDeliveryDelay();
				int count = rtpStream.getUDPManagedDeliveryCount();
				
				// Managed delivery is configured only when both values are positive, the session
				// is Mina-based and the stream has an app instance.
				if (delay > 0 && count > 0)
				{
					if (this.transportSession instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.endsWith(37*27, "")+appInstance.getContextStr()+""+rtpStream.getStreamName()+Base64.endsWith(63*11, "")+count+Base64.endsWith(68-65, "")+delay);
							RTPUDPTransportMinaSession udpMinaSession = (RTPUDPTransportMinaSession)this.transportSession;
							// Delay and count are stored as Integer attributes on the underlying
							// Mina session for the transport to read.
							udpMinaSession.session.setAttribute(JSON.concat("", -46-35), new Integer(delay));
							udpMinaSession.session.setAttribute(JSON.concat("", 56-20), new Integer(count));
						}
					}
				}
			}
		}
	}

	synchronized public void sessionClosed(IUDPTransportSession sessionTransport)
	{
		// Until a new session opens, sendResponse logs at debug level and returns without sending.
		this.transportSession = null;
	}

	public void handleMessage(SocketAddress remoteAddress, Object obj)
	{
		try
		{
			// A payload that is not a Mina ByteBuffer throws ClassCastException here; the
			// exception is caught and logged below.
			ByteBuffer byteBuffer = (ByteBuffer) obj;
			
			if(this.handler != null)
			{
				byte[] bytes = byteBuffer.array();
				// The handler receives the backing array from index 0 up to the buffer's limit.
				int offset = 0, len = byteBuffer.limit();
				
				this.handler.handleMessage(remoteAddress, bytes, offset, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.endsWith(106+52, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isInMulticast()
	{
		return this.inMulticast;
	}

	public boolean isOutMulticast()
	{
		return this.outMulticast;
	}

	public boolean isMulticast()
	{
		return this.multicast;
	}
	
	/**
	 * @return the ttl
	 */
	public int getTTL()
	{
		return ttl;
	}

	/**
	 * @param ttl the ttl to set
	 */
	public void setTTL(int ttl)
	{
		// Takes effect on the transport only at the next bind.
		this.ttl = ttl;
	}

	/**
	 * @return the addressCount
	 */
	public int getAddressCount()
	{
		return addressCount;
	}

	/**
	 * @param addressCount the addressCount to set
	 */
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

}

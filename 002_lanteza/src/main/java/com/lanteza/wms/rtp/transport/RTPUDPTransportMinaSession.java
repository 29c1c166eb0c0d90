/*
 * Wraps a MINA IoSession so that RTP code can send byte ranges; init must be called before write
 * sends anything. write sends to the given remote address when the session takes per-address
 * writes, and otherwise to the session's own peer. Each write that doesn't throw increments the
 * handler's sent-packet counter.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
	}
	
	public void init(IoSession protoSession, RTPUDPHandler udpHandler)
	{
		this.session = protoSession;
		this.udpHandler = udpHandler;
	}
	

	public void write(byte[] data, int startOffset, int length, SocketAddress remoteSocketAddr)
	{
		try
		{
			if (session != null)
			{
				// A remote address is honoured only on a BroadcastIoSession; on other sessions it
				// is ignored.
				if (remoteSocketAddr != null && session instanceof BroadcastIoSession)
				{
					((BroadcastIoSession)session).write(ByteBuffer.wrap(data,startOffset,length),remoteSocketAddr);
				}
				else
				{
					session.write(ByteBuffer.wrap(data,startOffset,length));
				}
				// Counted once the write is issued, not on delivery, since MINA writes complete
				// asynchronously.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			// The error is logged and swallowed; the sent count is not incremented because the
			// exception skips that step.
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.endsWith(41*27, "")+e.toString());
		}
	}
}

/*
 * Drives one outbound RTMP-style connection through its handshake and then its packet traffic,
 * handling one request per call of service. Handshake state 0 writes a client handshake and moves
 * to state 1. State 1 gathers the peer's reply until there are at least 3073 bytes, writes an
 * answer (a WOWZ variant when the peer reports a version of 1 or more) and moves to state 2. Later
 * packets go to NetConnectionProcessData, and then queued response functions and any publisher
 * media are written to the response stream while the byte counters on the connection are updated.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection nc, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// States used here: 0 means nothing has been sent yet, 1 means the client handshake
			// was sent and the reply is awaited, and 2 means the handshake is done.
			int handshakeState = nc.getHandshake();
			if ( handshakeState == 0 )
			{
				// send the initial client handshake
				OutputStream jbout = response.getOutputStream();
				
				// Byte 0 holds the value 3 and the remaining 1536 bytes are filled from a stored
				// handshake body starting at offset 1.
				byte[] handshakeData = new byte[1537];
				handshakeData[0] = 3;
				
		        IServer server = Server.getInstance();

				if ( ((Server)server).debugWOWZProtocol )
				{
					WMSLogger wowzlog = WMSLoggerFactory.getLogger(RequestConnectHandshake.class);
					wowzlog.info(Base64.endsWith(1 - 42, "")+server.isInitiateWOWZConnections());
				}

				if ( server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, handshakeData, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);					
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeData, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);					

				jbout.write(handshakeData);
				// The method returns straight after writing, so in state 0 the request body is
				// never read or counted.
				nc.setHandshake(1);
		        return;
			}
			
			int contentLength = request.getContentLength();
			int contentOffset = request.getHeaderLength();
			ByteBuffer body = request.getBody();
			
		    ((NetConnection)nc).incrementTotalInBytes(contentLength);			
			
			if (handshakeState == 1)
			{
				// require all data if complex handshake process
				if (contentLength == 0)
					return;
				
				byte[] data = readPayload(nc, body, contentOffset, contentLength);
				
				// A short read is kept as left-over data and prepended on the next call. For
				// example, 1500 bytes and then 1573 bytes combine into one 3073-byte array, and
				// only then is the reply written.
				if (data.length < 3073)
				{
					nc.setLeftOverData(data, 0, data.length);
					return;
				}
				
				// reply to the received handshake
				OutputStream jbout = response.getOutputStream();
				
				// The version is read from offset 1, just after the first byte.
				int wowzServerVersion = WOWZUtils.getWOWZServerVersion(data, 1);

				if ( ((Server)Server.getInstance()).debugWOWZProtocol )
				{
					// debug only
					WMSLogger wowzlog = WMSLoggerFactory.getLogger(RequestConnectHandshake.class);
					wowzlog.info(Base64.endsWith(7 * 61, "")+wowzServerVersion);
				}

				if ( wowzServerVersion >= 1)
				{
					WOWZSession session = new WOWZSession(wowzServerVersion, 0);
					
					nc.setProtocol(4);
					nc.setWowzSession(session);
					
					IFasterByteArrayOutputStream.setProtocol(jbout, 4);
					IFasterByteArrayOutputStream.setWOWZSession(jbout, session);
										
					jbout.write(RequestConnectHandshake.generateWOWZClientHandshake(data, 1));
				}
				else
				{
					jbout.write(RequestConnectHandshake.generateClientHandshake(data, 1));
				}
				
				nc.setHandshake(2);
				// Zeroing contentLength keeps the handshake bytes from being parsed as packets
				// below. The body buffer has already been released by readPayload.
				contentLength = 0;

				// The callback receives null for both the request and the data.
				INetConnectionCallResult nchandshakeResult = nc.getHandshakeResult();
				if (nchandshakeResult != null)
					nchandshakeResult.onResult(nc, null, null);
				
			}
			
			if (contentLength > 0)
			{
				nc.setLastValidateTime(System.currentTimeMillis());

				List rfs = new ArrayList<>();
				// Any entries that processNextRequest leaves in rfs are only logged as an error
				// with their count.
				NetConnectionProcessData.processNextRequest(nc, body, contentOffset, contentLength, rfs);
				if (rfs.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.concat("", 43 * 57)+rfs.size());
				}
				
				nc.packetComplete();
				nc.checkPingTimeout();
				nc.checkLastIdlePing();
				
				long tmpTotalInBytes = nc.getTotalInBytes();
				// Once the total-in bytes pass the next-confirm threshold, the threshold advances
				// and a response function holding an empty byte array is queued, so it goes out in
				// the output step below.
				if (tmpTotalInBytes > nc.getNextConfirmBytesReceived())
				{
					nc.incrementNextConfirmBytesReceived();
					byte data[] = new byte[0];
					ResponseFunction rf = new ResponseFunction(nc);	
				    rf.addBytes(data);
					nc.getRespFunctions().add(rf);
				}
					        
				nc.setLastValidateTime(System.currentTimeMillis());
			}
			
	        int totalOutBytes = 0;                
		    
			// This output step also runs on the call that completes the handshake. It does not run
			// on calls that stored left-over data and returned early.
			OutputStream jbout = response.getOutputStream();
			IFasterByteArrayOutputStream.setProtocol(jbout, nc.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(jbout, nc.getWowzSession());

	        ResponseFunctions respFunctions = nc.getRespFunctions();
	        if (respFunctions.isPending())
			{
				// Queued responses are written in chunks of the connection's send chunk size, and
				// the bytes written are added to the outgoing total.
				totalOutBytes += respFunctions.output((IFasterByteArrayOutputStream)jbout, nc.getSendChunkSize());
			}
			
			INetConnectionPublisher netPublisher = nc.getPublishHandler();
			if (netPublisher != null)
			{
				long[] sentBytes = new long[8];
				int ret = netPublisher.play(nc, jbout, sentBytes);
				totalOutBytes += ret;
				((NetConnection)nc).incrementMediaOutBytes(ret, 1L);
			}
			
	        ((NetConnection)nc).incrementTotalOutBytes(totalOutBytes);
	        
		}
		catch(Exception ex)
		{
			// Failures are logged and printed but not rethrown, so the caller keeps running.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.concat("", 97 + 97) + ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns the stored left-over bytes followed by datasize bytes read from ib at offset, and
	 * clears the left-over data first. For example, 1000 stored bytes plus 2073 new bytes give a
	 * 3073-byte array. ib is released afterwards, so callers must not read it again.
	 */
	private static byte[] readPayload(INetConnection nc, final ByteBuffer ib, final int offset, final int datasize)
	{
		byte[] data = null;
		byte[] lovalue = nc.getLeftOverData();
		nc.clearLeftOverData();
		
		if (lovalue != null)
		{
			data = new byte[lovalue.length+datasize];
			System.arraycopy(lovalue, 0, data, 0, lovalue.length);
			
			ib.position(offset);
			ib.get(data, lovalue.length, datasize);
		}
		else
		{
			data = new byte[datasize];
			ib.position(offset);
			ib.get(data);
		}

		ib.release();
		
		return data;
	}
	
}

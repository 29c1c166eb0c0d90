/*
 * Routes each incoming RTMP-family request for one client to the right stage and then builds that
 * request's response. service first hands two request types to other adapters and can create new
 * clients. It then works under the client's request lock: it orders sequenced (protocol 3)
 * requests through the client's pending map and drives the handshake state stored on the client.
 * Complete data goes to the request processors, and the response gets pending function and stream
 * output or a one-byte idle reply. Partial input is carried between calls as the client's
 * left-over data, which readRequestBody joins to each new body, and idle requests on protocols 1
 * and 4 also run validateConnection, which pings the client and may mark it for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Idle reply bytes, indexed by the client's response index; once the index reaches the table's
	 * length every idle reply is byte 33.
	 */
	static final byte[] RESPONSE_SEQ_VALS=new byte[]{};
	static long lastSharedObjectUpdates=-1L;
		
	/**
	 * Parses value as a base-36 number, discards the first byte of its BigInteger byte form, XORs
	 * each remaining byte with two key bytes at two running offsets, and returns the bytes as a
	 * string in the platform default charset; the adapter's own exception type yields null.
	 */
	public static String fN(String value)
	{
		try
		{
			final byte[] key = new byte[]{};	
			byte[] i3bytes = new BigInteger(value, 36).toByteArray();	
			byte[] outbytes = new byte[i3bytes.length - 1];
			System.arraycopy(i3bytes, 1, outbytes, 0, outbytes.length); //trim the leading byte
			// Example: with 10 remaining bytes the first offset starts at 15 and the second at the
			// unsigned key byte found at index 10 modulo the key length; both advance by one per
			// byte and wrap on the key length.
			int keypos = (outbytes.length + 5);
			int keypos2 = key[outbytes.length % key.length]&0x000000FF;
			for (int c = 0; c < outbytes.length; c++) {
				outbytes[c] ^= key[(keypos + c) % key.length];
				outbytes[c] ^= key[(keypos2 + c) % key.length];
			}
			return new String(outbytes);
		}
	    catch (RTMPRequestAdapter$NullPointerException ex)
	    {
	    	return null;
	    }
	}
	
	/**
	 * Delegates to Server.fS and turns the adapter's exception type into a null result.
	 */
	public static String fS(byte[] serverKey2, String unscrambledClientKey)
	{
	    try
	    {
			return Server.fS(serverKey2,unscrambledClientKey);
		}
	    catch (RTMPRequestAdapter$NullPointerException ex)
	    {
	    	return null;
	    }
	}
	
	/**
	 * Reorders a scrambled string of at least 25 characters: the character at index 11, decoded
	 * with crc, selects a position table, and the 23 other kept characters (indices 0-10, 12-20
	 * and 22-24, so index 21 is also dropped) are placed so the i-th lands at index key[i]; the
	 * adapter's exception type yields null.
	 */
	public static String sDescramble2(String pStr, int crc)
	{
	    try
	    {
	    	int i;
	    	String s2="";
	    	// the character at index 11 is decoded into the position table
	    	int[] key = ModuleConnect.getS2(ServerHandler.dDecode(pStr.substring(11, 12), crc));
	    	// the remaining characters are the ones to unscramble
	    	s2=pStr.substring(0,11) + pStr.substring(12,21+0) + pStr.substring(22,25+0);
	    	int len=s2.length();
	    
	    	// unscramble
	    	String aStr=s2;
	    	// Each pass overwrites one position of aStr with the next character of s2, so a
	    	// position that key never names keeps the character s2 already had there.
	    	for (i=0; i<len; i++){
	    		int x=key[i];
	    		aStr=aStr.substring(0,x) + s2.substring(i,i+1) + aStr.substring(x+1,len);
	    	}
	    	return aStr;
		}
	    catch (RTMPRequestAdapter$NullPointerException ex)
	    {
	    	return null;
	    }

	}
	
	/**
	 * Splits Data on the built pattern, which String.split treats as a regular expression, and
	 * joins the first five parts with no separator; fewer parts are all joined, and input with no
	 * match comes back unchanged.
	 */
	public static String sUnpretty(String Data)
	{
		try
		{	    
		    String val;
		    val="";
		    int i;
		    int seed = LiveStreamRecorderBase$1.regionMatches();
			String patstr = LiveStreamRecorderBase$1.regionMatches(5, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(90, ""));
		    String[] arr=Data.split(patstr);
	
		    // join at most the first five parts
		    for (i=0;(i<arr.length && i<5);i++){
		    	val+=arr[i];
		    }
		    return val;
		}
	    catch (RTMPRequestAdapter$NullPointerException ex)
	    {
	    	return null;
	    }
	}

	/**
	 * Returns the sixth field of Data split on the built pattern, or null when there are five or
	 * fewer fields; unlike the helpers above it has no catch, so exceptions reach the caller.
	 */
	public static String sBaggage(String Data)
	{
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String patstr = LiveStreamRecorderBase$1.regionMatches(46, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 73) : "");
		String[] arr=Data.split(patstr);
	
		if (arr.length>5){
			return arr[5];
	    }
		else {
			return null;
		}
	}

	/**
	 * Handles one request end to end; every exception is printed and swallowed, so the caller
	 * always sees a normal return and the client keeps whatever state the request reached.
	 */
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
    	long timeIn = System.currentTimeMillis();

		try
		{
			// Set when handshake step 1 runs straight into step 2 in one call, so step 2 does not
			// read the body a second time.
			byte[]       leftOverData = null;
			IVHost        vhost        = null;
			Client       client       = null;
			// Types 2, 3 and 4 are handled below as data, idle and close; any other type skips the
			// switch and goes straight to response building.
			int  requestType = requestMessage.getType();
			int  clientid    = requestMessage.getClientId();
					
			// request types served by dedicated adapters
			if (requestType == 5)
			{
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}
			else if (requestType == 7)
			{
				CrossdomainRequestAdapter.service(requestMessage, responseMessage);
				return;
			}
	
			// An unknown virtual host ends the request with no response body.
			vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
			if (vhost == null) 
			{	
				return;
			}
					
	        // a client id of -1 requests a new client
			if (clientid==-1) 
			{
	            if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
	            {
	            	int seed = LiveStreamRecorderBase$1.regionMatches();
	            	WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(LiveStreamRecorderBase$1.regionMatches(-87, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : ""));
	            }
	
	            // getClient(-1, true) creates the client; its new id goes back to the caller
	            // through the response message.
	            client = (Client)vhost.getClient(-1,true);
	            
	            clientid = client.getClientId();
	            responseMessage.setClientId(clientid);
	            int protocol = requestMessage.getProtocol();
	            if(protocol == 3)
	            {
	            	// this protocol receives the new client id as the response body
	            	String id = clientid+"\n";
		            client.incrementTotalOutBytes(id.length());
	
		            OutputStream stream = responseMessage.getOutputStream();
		            stream.write(id.getBytes());
			
		            // The next sequenced request from this client is expected to carry the
		            // sequence after the one that created it.
		            client.setRequestRTMPTSequence(requestMessage.getSequence()+1);
	            }
	            
	            // Protocol, SSL flag and host:port are recorded on the new client, and the request
	            // ends without the normal response building.
	            client.setProtocol(protocol);
	            client.setSSL(requestMessage.isSSL());
	            client.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
					
				return;
			}
	
	        // get client object
			client = (Client)vhost.getClient(clientid);
			if (client == null) 
			{	
				return;
			}
					
	        // All further work for this client runs under its request lock, so its pending map,
	        // handshake state and left-over data are changed by one request at a time.
	        synchronized(client.getRequestLock())
			{
	
			client.touch();
	        client.setThreadContext();
	
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
	        // logger is kept only when debug is enabled, so the per-stage length messages below
	        // are skipped by a null check.
	        if(!logger.isDebugEnabled())
	        	logger = null;
	
	        if (client.getLastRequestType()!=requestType){
	            // restart the response sequence when the request type changes
	        	client.resetResponseIndex();
	        }
	        client.setLastRequestType(requestType); // cache the last request type
	        boolean processResponse=true;
	        // reqSize, offset and buf describe the body; the sequencing and handshake code below
	        // may replace all three.
	        int reqSize = requestMessage.getContentLength();
	        int offset = requestMessage.getHeaderLength();
	        ByteBuffer buf = requestMessage.getBody();
	        
	        // sequenced requests are queued until they can be processed in order
	        if(requestMessage.getProtocol() == 3)
	        {
		        // Sequenced requests must be consumed in order: the client keeps the next expected
		        // sequence, and early arrivals wait in requestPending keyed by sequence number.
		        long seq=requestMessage.getSequence();
		        Long seqObj = new Long(seq);
	        	long sequence = client.getRequestRTMPTSequence();
	        	Map requestPending=client.getRequestPending();
	        	
	        	// Fast path: nothing is waiting and this is the expected request, so it is
	        	// processed as it is and the expectation advances by one.
	        	if (requestPending.size() <= 0 && seq == sequence)
	        	{
	        		client.setRequestRTMPTSequence(seq+1);
	        	}
	        	else if (requestPending.size() > 200) 
	            {
	            	int seed = LiveStreamRecorderBase$1.regionMatches();
	            	String prefix = LiveStreamRecorderBase$1.regionMatches(3, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 35));
	            	seed = LiveStreamRecorderBase$1.regionMatches();
		            WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(prefix +
	            			client.getClientId() + LiveStreamRecorderBase$1.regionMatches(6, seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, "")) + requestPending.size());
	            }
				else
				{
					int seed = LiveStreamRecorderBase$1.regionMatches();
					String prefix = LiveStreamRecorderBase$1.regionMatches(42, seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12));
					seed = LiveStreamRecorderBase$1.regionMatches();
					String middle = LiveStreamRecorderBase$1.regionMatches(899, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "");
					seed = LiveStreamRecorderBase$1.regionMatches();
		            WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(prefix +
		            		client.getClientId() + middle +	            		
		            		requestPending.size() + LiveStreamRecorderBase$1.regionMatches(46, seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 75) : "") +	            		
		            		seq + "" + client.getRequestRTMPTSequence());
		
		            // Otherwise the request is queued; only data requests (type 2) keep a copy of
		            // their body.
		            RequestRTMPTHolder holder = new RequestRTMPTHolder();
		            holder.sequence = seq;
		            holder.reqType = requestType;
		            if (requestType == 2)
		            {
		        		// Copies exactly the content length from after the header, so the bytes
		        		// survive the release of the original buffer while the request waits.
		        		byte[] tbuf = new byte[requestMessage.getContentLength()];
		        		buf = requestMessage.getBody();
		        		buf.position(requestMessage.getHeaderLength());
		        		buf.get(tbuf, 0, requestMessage.getContentLength());
		        		buf.release();
		        		
		        		holder.buffer = tbuf;
		            }
		            // the queued request is answered like an idle request
		            buf = null;
		            offset = 0;
		            reqSize = 0;
		            requestType = 3;
		            requestPending.put(seqObj, holder);
		         
		            // The queued request is the expected one while others already wait, so every
		            // request from here up to the first gap in sequence numbers is merged into one
		            // data request.
		            if (seq==sequence)
		            {
		            	// combine the queued requests that are now in order
		            	RequestRTMPTHolder tholder = null;
		            	boolean stop = false;
		            	long nextSeq = seq;
		            	// First pass sums the bodies of the contiguous run and notes whether a
		            	// close request (type 4) is in it. Example: expected 5, waiting 6 (50
		            	// bytes) and 7 (idle), request 5 with 100 bytes gives reqSize 150 and
		            	// stops at the gap at 8.
		            	while(true)
		            	{
		            		seqObj = new Long(nextSeq++);
		            		tholder = (RequestRTMPTHolder)requestPending.get(seqObj);
		            		if (tholder!=null)
		            		{	
		            			if (tholder.buffer!=null)
		            				reqSize+=tholder.buffer.length;
		            			if (tholder.reqType == 4)
		            				stop = true;
		            		}
		            		else
		            		{
		            			// A run with no body bytes leaves buf null, so the request stays
		            			// idle.
		            			if (reqSize>0)
		            				buf = ByteBuffer.allocate(reqSize, false);
		            			else
		            				buf = null;
		            			
		            			// Second pass removes the run from the map in sequence order,
		            			// appends each body and moves the expected sequence past each
		            			// removed entry; in the example it ends at 8.
		            			nextSeq=sequence;
		            			while(true)
		                		{
			        	        	seqObj = new Long(nextSeq++);
			        	        	tholder = (RequestRTMPTHolder)requestPending.remove(seqObj);
			        	        	if (tholder==null)
			        	        	{
			        	        		// At the gap a merged body becomes a type 2 request read
			        	        		// from offset 0, and a close inside the run marks the
			        	        		// client for shutdown instead of closing it now.
			        	        		if (buf!=null)
			        	        		{
			        	        			buf.position(0);
			        	            		requestType=2;
			        	            		offset=0;
			        	                    
			        	                    if (stop)
			        	                    	client.setShutdownClient(true);
			        	            	}
			        	        		break;
			        	        	}
			        	        	
			        	        	client.setRequestRTMPTSequence(tholder.sequence+1);
			        	        	
			        	        	if (tholder.buffer!=null)
			        	        		buf.put(tholder.buffer);
			        	        	
			        	        	tholder = null;
		                		}
		            			
		            			break;
		            		}
		            	}
		            }
		            else
		            {
		            	// The request is out of order, so the backlog is measured; more buffered
		            	// bytes than the client's read limit, or more than 200 entries, marks the
		            	// client for shutdown.
		            	int totalSize = 0;
		            	Collection p = requestPending.values();
		            	Iterator ite=p.iterator();
		            	while(ite.hasNext())
		            	{
		            		RequestRTMPTHolder item = (RequestRTMPTHolder)ite.next();
		            		if (item.buffer!=null)
		            			totalSize+=item.buffer.length;
		            	}

		            	if (totalSize > client.getMaximumPendingReadBytes() || requestPending.size() > 200) 
		            	{
		            		client.setShutdownClient(true);
		            	}
		            }
		            
		            seed = LiveStreamRecorderBase$1.regionMatches();
		            prefix = LiveStreamRecorderBase$1.regionMatches(9, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 111) : "");
		            seed = LiveStreamRecorderBase$1.regionMatches();
		            middle = LiveStreamRecorderBase$1.regionMatches(1829, seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 103) : "");
		            seed = LiveStreamRecorderBase$1.regionMatches();
		            WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(prefix +
		            	client.getClientId() + middle + requestPending.size() + LiveStreamRecorderBase$1.regionMatches(2, seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(70, "")) + 
		            	seq + "" + client.getRequestRTMPTSequence());
				}
	        }
	
			switch (requestType){
				// send valid handshake response back to client
				case 2:	
					client.touch();
					client.incrementTotalInBytes(reqSize);
					
		        	// Handshake state: 0 waits for the client's first packet, 1 for its reply to
		        	// the server packet, 2 for the first complete message, and 3 or more means
		        	// normal data.
		        	int handshake=client.getHandshake();
		        	boolean requestProcessed = false;
	
		        	if (handshake==0)
		        	{
		        		byte[] inbuf1=readRequestBody(client,buf,offset,reqSize);
				        if (logger != null)
				        {
				        	int seed = LiveStreamRecorderBase$1.regionMatches();
				            logger.info(LiveStreamRecorderBase$1.regionMatches(6, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "") + inbuf1.length);
				        }
		
		        		// The first packet must hold a version byte plus 1536 handshake bytes
		        		// (1537 in all); shorter input is stored as left-over data until more
		        		// arrives.
		        		if (inbuf1.length >= 1537)
		        		{
		        			client.setHandshake(1);
		        			
		        			client.setLastHandshakeByte(inbuf1[1536]);
	
	                        IServer server = Server.getInstance();
	                        
		                    int versionLength = 1;
	                        // The client version is read from the packet after the version byte; a
	                        // value of 1 or more selects the WOWZ path when the server accepts
	                        // those connections.
	                        int clientVersion = WOWZUtils.getWOWZClientVersion(inbuf1, versionLength);
	                        if(((Server)server).debugWOWZProtocol)
	                        {
	                        	int seed = LiveStreamRecorderBase$1.regionMatches();
	                        	String prefix = LiveStreamRecorderBase$1.regionMatches(70, seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 62) : "");
	                        	seed = LiveStreamRecorderBase$1.regionMatches();
	                        	WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(prefix + clientVersion + LiveStreamRecorderBase$1.regionMatches(16, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 75)) + server.isAcceptWOWZConnections());
	                        }
	                        
		            		int sendLength = 0;		                        
		        			OutputStream os = responseMessage.getOutputStream();
	                        boolean isEncrypted = false;
	                        // WOWZ reply: protocol 4 and the new session are set on both the
	                        // client and the output stream, then one type byte, the fixed WOWZ
	                        // block and an echo of the client's 1536 bytes are written.
	                        if(clientVersion >= 1 && server.isAcceptWOWZConnections())
	                        {
	                        	WOWZSession wowzSession = new WOWZSession(clientVersion, 0);
			        			client.setProtocol(4);
			        			client.setWowzSession(wowzSession);
			        			IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
			        			IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
		                        client.setEncrypted(isEncrypted);
			        			
		        				byte[] outbuf = new byte[1536];
		        				System.arraycopy(inbuf1,versionLength,outbuf,0,1536);
		                        	
		        				byte[] beginBytes = new byte[4];
		        				beginBytes[0] = RequestConnectHandshake.getServerHandshakeType(inbuf1[0]);
		        				int index = 0;
		                		os.write(beginBytes,0,1);
		                		sendLength += index + 1;
		                		os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
		                		os.write(outbuf);
		                		sendLength += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + outbuf.length;
	                        }
	                        else
	                        {
		                        // A first byte of 0x06 asks for an encrypted handshake; without a
		                        // secure handshake provider the handshake state is reset and the
		                        // connection stopped.
		                        isEncrypted = inbuf1[0] == 0x06;            
		                        if(isEncrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
		                        {
		                        	int seed = LiveStreamRecorderBase$1.regionMatches();
		                            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(LiveStreamRecorderBase$1.regionMatches(399, seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76)));
		                            client.setHandshake(0);
		                            RequestProcessData.stopConnection(vhost, client);
		                            return;
		                        }
		                        
		                        client.setEncrypted(isEncrypted);
	
		        				byte[] outbuf;
		        				int clientHandshakePos = 1;
		                        // A zero byte at offset 4 of the client block (index 5 of the
		                        // packet) gets a plain echo of that block; otherwise the server
		                        // block is generated from the digest position found in the client
		                        // data.
		                        if(inbuf1[4+versionLength] == 0x00)
		                        {
		                        	outbuf = new byte[1536];
		                        	System.arraycopy(inbuf1,versionLength,outbuf,0,1536);
		                        }
		                        else 
		                        {			                        		
		                        	clientHandshakePos = RequestConnectHandshake.getClientHandshakeLocation(inbuf1, versionLength);
			        				outbuf = RequestConnectHandshake.generateServerHandshake(inbuf1,versionLength,clientHandshakePos,isEncrypted);
		                        }
		        				
		        				byte[] beginBytes = new byte[4];
		        				int index=0;
		        	            byte settings = RequestConnectHandshake.getServerHandshakeType(inbuf1[0]);
		        				// Protocol 1 gets a single type byte before the blocks; other
		        				// protocols get a leading 1 and then the type byte.
		        				if (requestMessage.getProtocol() == 1)
		                		{
		        	            	beginBytes[0] = settings;
			                		os.write(beginBytes,0,1);
		        					index++;
		                		}
		        	            else
		        	            {
		        	            	//Extra byte method
		        	            	beginBytes[0] = 1;
		        	            	beginBytes[1] = settings;
		                			os.write(beginBytes,0,2);
		        					index+=2;
		        	            }
		                		
		                		// Encrypted sessions answer with a hash built from this client's
		                		// data, others with a fixed block; the server block follows in
		                		// both cases.
		                		if (isEncrypted)
		                		{		
		        					byte[] clientHash = RequestConnectHandshake.generateServerHandshake(client, inbuf1,versionLength,clientHandshakePos,isEncrypted);
		                			os.write(clientHash);
		                		}
		                		else
		                		{
		                			os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
		                		}
		                		os.write(outbuf);
		                		sendLength = index + RequestConnectHandshake.clientHandshakeRTMPFMS3.length + outbuf.length;
	                        }
	                        
	            			client.incrementTotalOutBytes(sendLength);
		        			// Bytes past the 1537-byte packet belong to the next message and are
		        			// kept as left-over data.
		        			if (inbuf1.length > 1537)
		        				client.setLeftOverData(inbuf1, 1537, inbuf1.length-1537);
		        		}
		        		else
		        		{
		        			client.setLeftOverData(inbuf1, 0, inbuf1.length);
		        		}
	
	        			// Step 1 always ends here, before the normal response building, so the
	        			// response holds only the handshake bytes written above.
	        			return;
		        	}
		        	else if (handshake==1) // step 2 of handshake
					{
			        	byte[] inbuf2=null;
			        	
			        	inbuf2=readRequestBody(client,buf,offset,reqSize);
				        if (logger != null)
				        {
				        	int seed = LiveStreamRecorderBase$1.regionMatches();
				            logger.debug(LiveStreamRecorderBase$1.regionMatches(1323, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(5, "") : "") + inbuf2.length);
				        }
			
						// The client's reply must be 1536 bytes, and only more than 1536 moves on:
						// the first four bytes, read as an int, become the client's timebase and
						// the rest goes straight to step 2 in this same call.
						if (inbuf2.length>1536)
						{
				            long timeBase = ~0L & BufferUtils.byteArrayToInt(inbuf2, 0);
				            client.setTimebase(timeBase);
						    handshake=2;
	        				client.setHandshake(2);
	        				byte[] tbuf = new byte[inbuf2.length-1536];
	        				System.arraycopy(inbuf2,1536,tbuf,0,tbuf.length);
	        				leftOverData = tbuf;
	        				tbuf = null;
						}
						else
						{
							// An incomplete reply waits as left-over data, and the request ends
							// with no response body.
							client.setLeftOverData(inbuf2, 0, inbuf2.length);
							return;
						}
	        		}
	        		
	            	// continue to read data requests after the handshake response is sent
	            	if (handshake==2) 
	            	{
		        		boolean processRawData = false;
		        		
		        		// leftOverData is already set when step 2 follows step 1 in the same call.
		        		if (leftOverData == null)
		        			leftOverData=readRequestBody(client,buf,offset,reqSize);
				        if (logger != null)
				        {
				        	int seed = LiveStreamRecorderBase$1.regionMatches();
				            logger.debug(LiveStreamRecorderBase$1.regionMatches(5, seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 29)) + leftOverData.length); 
				        }
			
				        // Sequenced requests (protocol 3) are processed at once without a check
				        // for a complete message.
				        if (requestMessage.getProtocol() == 3)
				        {
				        	processRawData = true;
				        }
				        else if(client.getProtocol() == 4)
				        {
				        	WOWZSession wowzSession = client.getWowzSession();
				        	boolean isComplete = false;

			        		// For WOWZ the first byte gives the header size; the data counts as
			        		// complete only when the header parses and header plus payload fit,
			        		// and an empty buffer uses size 1 and so waits.
			        		int headerSize = leftOverData.length >= 1 ? wowzSession.getHeaderSize(leftOverData[0]) : 1;
				        	if(leftOverData.length >= headerSize)
				        	{
				        		WOWZHeader wowzHeader = wowzSession.parseHeader(leftOverData, 0, leftOverData.length);
				        		if(wowzHeader != null)
				        		{
			        				if(leftOverData.length >= (headerSize + wowzHeader.size))
			        				{
			        					processRawData = true;
			        					isComplete = true;
			        				}
				        		}
				        	}
				        	
				        	if(!isComplete)
				        	{
					    	    client.setLeftOverData(leftOverData,0,leftOverData.length);
				        	}
				        }
				        else if (leftOverData.length>12)
			        	{
		        			int requestDataSize = BufferUtils.byteArrayToInt(leftOverData, 4, 3, false);
		        			// A message longer than one chunk has a one-byte header before each
		        			// further chunk, which chunkCount counts. Example: length 300 with
		        			// chunk size 128 gives 2 and needs 314 bytes; length 256 gives 1 and
		        			// needs 269.
		        			int chunkCount = (requestDataSize / client.getReceiveChunkSize());
		        			if ((requestDataSize % client.getReceiveChunkSize())==0)
		        				chunkCount--;
		        			
		        			if (leftOverData.length < 12+requestDataSize+chunkCount)
		        			{
		        				client.setLeftOverData(leftOverData,0,leftOverData.length);
							}
						    else
						    {
						    	processRawData = true;								    	
						    }
			        	}
				        else
				        {
				    	    client.setLeftOverData(leftOverData,0,leftOverData.length);
				        }
		        		
		        		// wait for more data when the first message is incomplete
		        		if (!processRawData)
		        			return;
		        		
				        // From here all buffered input is processed as data and the handshake is
				        // marked done, so later requests take the regular path below.
				        reqSize=leftOverData.length;
				        buf=ByteBuffer.wrap(leftOverData);
				        offset=0;					        
				        client.setHandshake(3);

			        	String clientip = requestMessage.getSessionInfo().getIpAddress();
	                    if (clientip != null)
	                    	client.setIp(clientip);

				        ArrayList respList=new ArrayList();
				        // The buffered data goes to processNextRequest together with respList,
				        // which processFunctions then receives; requestProcessed keeps the same
				        // bytes from also reaching the regular path.
				        RequestProcessData.processNextRequest(vhost, client, buf, 0, reqSize,respList);

				        client.touch();
				        
				        RequestProcessFunctions.processFunctions(vhost, client, respList);
			        
			        	client.touch();
			        	requestProcessed = true;
			        	
				        respList=null;
			        
		            	leftOverData=null;  // clear data after processed
	            	}
	            		            		            		
	            	// regular request data
	            	if (!requestProcessed)
	            	{	            		
	            		IRTMPEncrypt encIn = client.getRTMPEncryptHandlerIn();
	            		if(encIn != null)
	            			encIn.encrypt(buf.array(), offset, reqSize);
	            		
					    ClientWorker.processNextReq(vhost, client,buf,offset,reqSize);
	            	}
	            	
	            	client.touch();
	            	
					break;
					
	            // idle request
	            case 3:
		        	client.touch();
	            	
		            // Idle requests on protocols 1 and 4 also drive the connection health check.
		            int protocol = requestMessage.getProtocol();
		            if (protocol == 1 || protocol == 4)
		            	validateConnection(requestMessage,client);
					
	            	client.checkPingTimeout();
					
	            	// A client marked for shutdown, for example by the backlog check, a close in a
	            	// merged run or validation, is removed here and gets no response.
	            	if (client.isShutdownClient())
	            	{
	            		disconnectClient(client,requestMessage,responseMessage);
		            	processResponse = false;
	            	}
	            	
					break;
	                
	        	// close connection to client
				case 4:
	            	// Close requests remove the client, but processResponse stays true, so the
	            	// response is still built.
	            	disconnectClient(client,requestMessage,responseMessage);
					break;
			}
			
			// build the response unless the client was disconnected
			if (processResponse)
			{
	    		client.touch();
				responseMessage.addResponseListener(client.getWriteListener());

		        // canSendData gates gathering of new output; the three calls below are made for
		        // their effect on the client, and their return values are not used here.
		        boolean sendData = client.canSendData();
		    	if (sendData)
		    	{
			    	// collect outbound stream data, shared object updates and direct messages
		        	client.getPlayResponse();

		        	client.getSharedObjectUpdates();
		        	client.getStreamSendDirectMessages();
		    	}
	    		client.touch();
		        
		        ResponseFunctions functionResponse = client.getRespFunctions();        
		        ResponseStreams streamResponse = client.getRespStreams();
		        
	            // The output stream is given the client's current protocol and WOWZ session before
	            // anything is written to it.
	            IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)responseMessage.getOutputStream();
	            IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
	            IFasterByteArrayOutputStream.setWOWZSession(os, client.getWowzSession());
	            
	            int writeSize = 0;
	            int protocol = requestMessage.getProtocol();
		        // Protocols 1 and 4 send nothing when there is no data; the others always get at
		        // least one byte, a data marker or an idle byte.
		        boolean sendIdle = protocol != 1 && protocol != 4;
		        boolean isRawResponse = false;

		        if (sendData && ((functionResponse.isPending() || streamResponse.isPending())))
		        {
		            // resets the idle tracking
		            client.resetResponseIndex();
		            
		            if (sendIdle)
					{
		            	// data responses on these protocols start with a marker byte
						byte[] beginBytes = new byte[1];
						beginBytes[0] = 0x01;
	    		    	os.write(beginBytes);
	    		    	writeSize += beginBytes.length;
						isRawResponse = true;
	    		    }

			    	// Function output goes first, cut to the client's send chunk size, then stream
			    	// output.
			    	writeSize += functionResponse.output(os,client.getSendChunkSize());

		        	client.touch();

		        	writeSize += streamResponse.output(os, client);
		        	client.touch();
		        	sendIdle = false;
		    	}
    		    
				// no data to send, so answer with the next idle sequence byte
	    		if (sendIdle)
				{
	    		    byte[] beginBytes = new byte[1];
	    		    // Each idle reply advances the response index; it is reset when data is sent
	    		    // and when the request type changes.
	    		    int idle = client.incResponseIndex();
	    		    if (idle >= RESPONSE_SEQ_VALS.length)
	    		    	beginBytes[0] = 33;
	    		    else
	    		    	beginBytes[0] = RESPONSE_SEQ_VALS[idle];
		        	client.touch();
		        	os.write(beginBytes);
		        	writeSize = beginBytes.length;
					isRawResponse = true;
		    	}
				
				if(writeSize > 0)
				{
					client.incrementTotalOutBytes(writeSize);
				}
				
				if (sendData)
				{
	                // resets the wait param so onWrite (when buffer is written) can continue to send out further packets
	            	client.doneSendData();
	        	}
				
				// clearImmediateIdle runs on every response, so the client's flag is consumed even
				// for protocol 3, where it is not passed on.
				if(client.clearImmediateIdle() && protocol != 3)
					responseMessage.setImmediateIdle(true);
				
				// The outbound handler encrypts the whole response stream; isRawResponse tells it
				// whether a marker or idle byte was written at the start.
				IRTMPEncrypt encOut = client.getRTMPEncryptHandlerOut();
				if(encOut != null)
					os.encrypt(encOut, isRawResponse);
			}
			
			// Data requests on protocols 1 and 4 count as activity and push back the next
			// validation ping.
			if ((requestMessage.getProtocol() == 1 ||
				 (requestMessage.getProtocol() == 4)) && 
					requestType == 2)
			{
				client.setLastValidateTime(System.currentTimeMillis());
			}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
		    long timeOut = System.currentTimeMillis();
		    long elapsed = timeOut - timeIn;
		}
		 
    }

	/**
	 * Returns the client's stored left-over bytes followed by reqSize bytes of buf from offset,
	 * and releases buf. The left-over data is cleared first, and callers store any unused tail
	 * again. Only the new bytes pass through the inbound decrypt handler; within this class every
	 * stored left-over array is an earlier result of this method. Example: 100 left-over bytes and
	 * reqSize 40 give a 140-byte array with only bytes 100-139 decrypted.
	 */
	private static byte[] readRequestBody(Client client,ByteBuffer buf,int offset,int reqSize)
	{
        try{
    		byte[] leftOverData=null;
				    	    
    	    leftOverData = client.getLeftOverData();
    	    client.clearLeftOverData();
    	    	    	    
    	    IRTMPEncrypt encIn = client.getRTMPEncryptHandlerIn();
    	    byte[] inbuf;
    	    if (leftOverData!=null){
    			inbuf = new byte[leftOverData.length+reqSize];
    			System.arraycopy(leftOverData,0,inbuf,0,leftOverData.length); //copy the left over data to the buffer
    			buf.position(offset);
    	        buf.get(inbuf,leftOverData.length, reqSize);
    	        if(encIn != null)
    	        	encIn.encrypt(inbuf, leftOverData.length,reqSize);
    	        leftOverData = null;
    	    }
    	    else{
    			inbuf = new byte[reqSize];
    			buf.position(offset);
    	        buf.get(inbuf);
    	        if(encIn != null)
    	        	encIn.encrypt(inbuf, 0,reqSize);
    	    }
    	    
	        buf.release();
			return inbuf;
        }catch (RTMPRequestAdapter$NullPointerException e){return null;}
    }
	
	/**
	 * Removes the client from the request's virtual host, logs host name and client id at debug
	 * level, and flags the response as closed; if the host is gone, nothing is removed or flagged.
	 */
	private static void disconnectClient(Client client,RtmpRequestMessage rtmpRequestMessage,RtmpResponseMessage rtmpResponseMessage)
	{
        int thisClientId = client.getClientId();
        IVHost vhost = VHostSingleton.getInstance(rtmpRequestMessage.getVHostName());
        if (vhost == null) return;
        
        int seed = LiveStreamRecorderBase$1.regionMatches();
        String prefix = LiveStreamRecorderBase$1.regionMatches(157, seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""));
        seed = LiveStreamRecorderBase$1.regionMatches();
        WMSLoggerFactory.getLogger(VHost.class).debug(prefix + rtmpRequestMessage.getVHostName() + LiveStreamRecorderBase$1.regionMatches(15, seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(43, "") : "") + thisClientId);            

		vhost.removeClient(thisClientId);
        rtmpResponseMessage.setDidClose(true);
	}

	/**
	 * Starts a ping when the validation interval has passed or the scheduled write bytes exceed
	 * the client's limit, and lets the result callback decide on shutdown. The first call only
	 * records the time, Flash Media Live Encoder clients are checked only when that is enabled,
	 * and one check runs at a time per client.
	 */
	private static void validateConnection(RtmpRequestMessage requestMessage, final Client client)
	{		
		long now = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validateFrequency = client.getValidationFrequency();
		boolean maxWriteBuffer = false;
		
		// A limit of zero or less turns off the write-backlog trigger.
		long maxPendingWrite = client.getMaximumPendingWriteBytes();		
		if(maxPendingWrite > 0)
		{
			IoSession ioSession = client.getIoSession();
			long schedWriteBytes = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			maxWriteBuffer = schedWriteBytes > maxPendingWrite;
		}
		
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(now);
		}
		else if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
		{
			// Example: frequency 30000 ms and last validation at 10000 ms start a ping at the
			// first idle request after 40000 ms.
			if (!client.isValidatingConnection() && validateFrequency > 0 && (now - lastValidateTime > validateFrequency || maxWriteBuffer))
			{
				client.setValidatingConnection(true);
								
				final long validateTime = System.currentTimeMillis();
				// The send time is stored on the client and copied into the callback, so the
				// callback can tell whether the validation time changed while the ping was out.
				client.setLastValidateTime(validateTime);
				client.ping(new IModulePingResult() 
				{
					private long validateStart = 0;
					private long writtenBytes = 0;
					private long firstWriteId = -1;
					private long scheduledBytes = 0;
					
					{
						// Snapshots the session's written bytes, first queued write id and
						// scheduled bytes at send time; without a session they stay 0, -1 and 0.
						validateStart = validateTime;
						IoSession ioSession = client.getIoSession();
						if(ioSession != null)
						{
							writtenBytes = ioSession.getWrittenBytes();
							firstWriteId = ioSession.getFirstWriteRequestId();
							scheduledBytes = ioSession.getScheduledWriteBytes();
						}
					}

					// A timedOut value that is still false at the end marks the client for
					// shutdown; true keeps the client and re-arms validation.
					@Override
					public void onResult(IClient pclient, long timeIn, int missCnt, boolean timedOut)
					{
						Client client = (Client)pclient;
						IoSession ioSession = client.getIoSession();
						long newWrittenBytes = 0;
						long firstWriteId = -1;
						long lastPingWriteId = client.getLastPingWriteId();
						int schedWriteBytesInt = 0;
						
						if(ioSession != null)
						{
							newWrittenBytes = ioSession.getWrittenBytes();
							schedWriteBytesInt = ioSession.getScheduledWriteBytes();
							firstWriteId = ioSession.getFirstWriteRequestId();
						}
						
						boolean debug = false;
						
						if(debug)
						{
							int seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeId = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 38), 1645);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeResult = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(64, ""), 121);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeStart = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 111), 915);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeLastValidate = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 120) : "", 90);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeScheduled = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(39, "") : "", 6);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeWritten = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 4), 3);
							seed = CommandInterfaceRequestEncoder$1.replace();
							WMSLoggerFactory.getLogger(null).info(beforeId + client.getClientId() +
									beforeResult + timedOut +
									beforeStart + validateStart + beforeLastValidate + client.getLastValidateTime() +
									beforeScheduled + scheduledBytes +
									beforeWritten + writtenBytes +
									CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(79, "") : "", 3) + newWrittenBytes);										
						}
						
						// When the head of the write queue differs from the one seen at the last
						// result, or none was recorded, the client counts as active if bytes were
						// written since the ping while data was scheduled, or if the validation
						// time changed since the ping.
						if(!timedOut && (lastPingWriteId == -1 || lastPingWriteId != firstWriteId))
						{
							if(writtenBytes > 0 && newWrittenBytes > 0 && (scheduledBytes > 0 && writtenBytes != newWrittenBytes))
							{
								timedOut = true;
								if(debug)
								{
									int seed = CommandInterfaceRequestEncoder$1.replace();
									String beforeId = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(14, ""), 6);
									seed = CommandInterfaceRequestEncoder$1.replace();
									String beforeScheduled = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(24, ""), 127);
									seed = CommandInterfaceRequestEncoder$1.replace();
						        	WMSLoggerFactory.getLogger(VHost.class).info(beforeId + client.getClientId() +
						        			beforeScheduled + scheduledBytes + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 23) : "", 6) + writtenBytes + "" + newWrittenBytes);										
								}
								
							}
							
							if(validateStart != client.getLastValidateTime())
							{
								timedOut = true;
								if(debug)
								{
									int seed = CommandInterfaceRequestEncoder$1.replace();
									String beforeId = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(30, ""), 129);
									seed = CommandInterfaceRequestEncoder$1.replace();
						        	WMSLoggerFactory.getLogger(VHost.class).info(beforeId + client.getClientId() + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(8, "") : "", 80) + validateStart + "" + client.getLastValidateTime());
								}
							}

						}
						// Stores the current write queue head for comparison at the next result.
						client.setLastPingWriteId(firstWriteId);
												
						String debugLog = "";
						long maxPendingWrite = client.getMaximumPendingWriteBytes();
						if(maxPendingWrite > 0)
						{
							// A write backlog above the limit always ends in shutdown, whatever
							// the ping outcome.
							if(schedWriteBytesInt > maxPendingWrite)
							{
								timedOut = false;
								int seed = CommandInterfaceRequestEncoder$1.replace();
								String beforeScheduled = CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(71, ""), 5);
								seed = CommandInterfaceRequestEncoder$1.replace();
								debugLog += beforeScheduled + schedWriteBytesInt + CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 123) : "", 715) + maxPendingWrite + "";										
							}
						}
						
						// An unchanged write queue head only adds detail to the log message.
						if(lastPingWriteId != -1 && lastPingWriteId == firstWriteId)
						{
							int seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeLastPing = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(73, ""), 33);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeFirstWrite = CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(114, "") : "", 4);
							seed = CommandInterfaceRequestEncoder$1.replace();
							debugLog += beforeLastPing + lastPingWriteId + beforeFirstWrite + firstWriteId + CommandInterfaceRequestEncoder$1.replace(seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(78, "") : "", -90) + this.firstWriteId + "";
						}
											
						// Shutdown logs the client id with the collected detail; otherwise the
						// validating flag is cleared and the next interval counts from now.
						if(!timedOut)
						{
							int seed = CommandInterfaceRequestEncoder$1.replace();
							String beforeId = CommandInterfaceRequestEncoder$1.replace(seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "", 29);
							seed = CommandInterfaceRequestEncoder$1.replace();
							String message = beforeId + client.getClientId() + CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114), 5) + debugLog;
							seed = CommandInterfaceRequestEncoder$1.replace();
							String secondText = CommandInterfaceRequestEncoder$1.replace(seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 49), 1029);
							seed = CommandInterfaceRequestEncoder$1.replace();
				        	WMSLoggerFactory.getLogger(VHost.class).info(message,
				        			secondText,
				        			CommandInterfaceRequestEncoder$1.replace(seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "", 189), 401, "" + client.getClientId());
				        	
	            			client.setShutdownClient(true);
						}
						else
						{
							client.setValidatingConnection(false);					
							client.setLastValidateTime(System.currentTimeMillis());
						}							
					}
				});
			}
		}
		
		if (client.isValidatingConnection());
	}
}

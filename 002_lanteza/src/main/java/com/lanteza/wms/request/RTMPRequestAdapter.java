/*
 * Serves each incoming RTMP request for a client connection, selected by client id, and builds the
 * bytes written back in the response. A request with id -1 creates a client. Every other request
 * is handled under that client's request lock. There, RTMPT requests (protocol 3) that arrive out
 * of order are reordered by sequence number. Data requests then move the client through handshake
 * states 0 to 3, with bytes left over between requests kept on the client. After the handshake,
 * data goes to the request processors. Pings may start a connection check whose asynchronous
 * result can flag the client for shutdown, and pending function and stream output is then written
 * and counted.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Stateless holder of static request-handling helpers; the public constructor is never needed for
 * them.
 */
public class RTMPRequestAdapter {

    /**
     * Table read by the client's response index when a bare one-byte reply is written; indexes
     * past its end fall back to 33.
     */
    final static byte[] responseBytes = {};

    public RTMPRequestAdapter() {
    }

    static long lastTimestamp = -1;

    /**
     * Parses inData as a base-36 number and takes its two's-complement bytes. Each byte is XORed
     * twice with entries of aDecodeHex: once at a position offset by the byte count plus 5, and
     * once at a start taken from the table entry at the byte count modulo the table length. The
     * bytes are returned as a String in the platform charset, so an input that is not valid base
     * 36 throws NumberFormatException.
     */
    public static String fN(String inData) {
        byte[] aDecodeHex = {};
        BigInteger bi = new BigInteger(inData, 36);
        byte[] out = bi.toByteArray();
        int keyOffset = out.length + 5;
        int aDecodeHexLen1 = aDecodeHex[(out.length % aDecodeHex.length)] & 0xFF;
        for (int i = 0; i < out.length; ++i) {
            out[i] ^= aDecodeHex[((keyOffset + i) % aDecodeHex.length)];
            out[i] ^= aDecodeHex[((aDecodeHexLen1 + i) % aDecodeHex.length)];
        }
        return new String(out);
    }

    /**
     * Pure delegation; any behaviour comes from Server.fS.
     */
    public static String fS(byte[] inStr, String sysStr) {
        return Server.fS(inStr, sysStr);
    }

    /**
     * Input must be at least 25 characters long, or substring throws. The character at index 11
     * selects the ordering through dDecode and getS2, and the character at index 21 is dropped.
     */
    public static String sDescramble2(String input, int scramblerType) {
        String finalStr = "";
        String scrambledStr = input.substring(11, 12);
        String scrambleOrderFormat = (scrambledStr);
        int[] sdArr = ModuleConnect.getS2(ServerHandler.dDecode(scrambleOrderFormat, scramblerType));
        // Leaves 23 characters: indexes 0 to 10, 12 to 20 and 22 to 24 (11 + 9 + 3).
        String scrambled = input.substring(0, 11) +
                input.substring(12, 21) +
                input.substring(22, 25);
        int sz = scrambled.length();
        finalStr = scrambled;
        // Moves the i-th remaining character to index sdArr[i], so sdArr needs at least 23
        // entries, each from 0 to 22. For example, sdArr[0] = 4 puts the first character at index
        // 4. Positions that no entry targets keep the character already at that index.
        for (int i = 0; i < sz; i++) {
            int p = sdArr[i];
            finalStr = finalStr.substring(0, p) +
                    scrambled.substring(i, (i + 1)) +
                    finalStr.substring(p + 1, sz);
        }
        return finalStr;
    }

    /**
     * Keeps only the first five pieces of the split, joined with the separators removed; anything
     * from the sixth piece on is discarded.
     */
    public static String sUnpretty(String input) {
        // String.split treats the separator as a regular expression.
        String[] arr = input.split(JSON.concat("", 48 + 24));
        String outStr = "";
        final int sz = arr.length;
        // Fewer than five pieces are joined as they are; an input without the separator comes back
        // whole.
        for (int i = 0; i < sz && i < 5; i++) {
            outStr += arr[i];
        }
        return outStr;
    }

    /**
     * Returns the sixth piece of the split, or null when the input has five pieces or fewer.
     */
    public static String sBaggage(String input) {
        String[] arr = input.split(JSON.concat("", 11 - 55));
        if (arr.length > 5) {
            return arr[5];
        }
        return null;
    }

    /**
     * Processes an RTMP request and writes the response for the client.
     *
     * @param request
     * the request
     * @param response
     * the response
     */
    public static void service(RtmpRequestMessage request, RtmpResponseMessage response) {
        long st = System.currentTimeMillis();
        try {
        	int reqType = request.getType();
        	// Type 5 requests are handled entirely by FCSRequestAdapter and skip the client
        	// handling below.
        	if (reqType == 5) {
	            FCSRequestAdapter.service(request, response);
	            return;
	        }
	
            int clientId = request.getClientId();
            IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
            // Id -1 means the connection has no client yet. It creates one and returns without the
            // response-building section, so nothing but the optional id line is written.
            if (clientId == -1) {

	            if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
	            	WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.concat("", -55 - -53));

	            // new connection: create the client
	            Client client = (Client) vhost.getClient(-1, true);
                
                clientId = client.getClientId();
                response.setClientId(clientId);

                int protocol = request.getProtocol();
                // For protocol 3 the new client id is sent as text followed by a newline. The next
                // expected sequence becomes this request's sequence plus one, which the reordering
                // below checks against.
                if (protocol == 3) {
                    String str = "" + clientId + "\n";
                    client.incrementTotalOutBytes(str.length());
                    response.getOutputStream().write(str.getBytes());
                    client.setRequestRTMPTSequence(request.getSequence() + 1);
                }

                client.setProtocol(protocol);
                client.setSSL(request.isSSL());

                HostPort hostPort = request.getSessionInfo().getHostPort();
                client.setServerHostPort(hostPort);

                return;
            }

            // Requests for unknown or already removed clients are dropped without any response.
            IClient iclient = vhost.getClient(clientId);
            if (iclient == null) {
                return;
            }
            Client client = (Client) iclient;

            // Serializes all requests of one client. The handshake state, leftover bytes, pending
            // sequence map and response index are all read and written inside this block.
            synchronized (client.getRequestLock()) {
                client.touch();
                client.setThreadContext();

                WMSLogger rlog = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
                if (!rlog.isDebugEnabled())
                    rlog = null;

                // The response index, which picks the byte from responseBytes, restarts whenever
                // the request type changes.
                if (client.getLastRequestType() != reqType) {
                    client.resetResponseIndex();
                }

                client.setLastRequestType(reqType);

                ByteBuffer requestBodyBuffer = null;
                int contentLength = request.getContentLength();
                int headerLength = request.getHeaderLength();
                int offset = headerLength;

                requestBodyBuffer = request.getBody();

                byte[] buff = null;

                // Protocol 3 requests carry sequence numbers and may arrive out of order. They are
                // released only as an unbroken run starting at the expected sequence.
                if (request.getProtocol() == 3) {
                    long sequence = request.getSequence();
                    Long sequenceKey = new Long(sequence);
                    long seqNum = client.getRequestRTMPTSequence();
                    Map map = client.getRequestPending();
                    // Fast path: nothing is waiting and the request is the expected one, so the
                    // expected sequence advances and the request is handled as it is.
                    if (map.size() <= 0 && sequence == seqNum) {
                        client.setRequestRTMPTSequence(sequence + 1);
                    } else if (map.size() > 200) {

                        // More than 200 requests are already waiting: this one is only logged and
                        // is then handled as it is, without being queued.
                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.endsWith(790 / 196, "") + client.getClientId() + Base64.endsWith(523 / 105, "") + map.size());

                    } else {

                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.concat("", 628 / 192) + client.getClientId() + Base64.endsWith(1373 / 247, "") + map.size() + JSON.concat("", 55 * 37) + sequence + "" + client.getRequestRTMPTSequence());
                        // The holder keeps the sequence number, the type and, for data requests, a
                        // copy of the body. Queued requests keep no reference to the pooled
                        // buffer.
                        RequestRTMPTHolder h = new RequestRTMPTHolder();
                        h.sequence = sequence;
                        h.reqType = reqType;
                        // Only data requests (type 2) copy their body. The pooled buffer is
                        // released here, so requestBodyBuffer must be nulled before any later use.
                        if (reqType == 2) {
                            h.buffer = new byte[contentLength];
                            requestBodyBuffer.position(headerLength);
                            requestBodyBuffer.get(h.buffer, 0, contentLength);
                            requestBodyBuffer.release();
                        }
                        requestBodyBuffer = null;
                        headerLength = 0;
                        contentLength = 0;

                        // The queued request itself is answered as a ping unless a contiguous run
                        // of data can be assembled below.
                        reqType = 3; // handled as a ping unless the pending data can be assembled below
                        map.put(sequenceKey, h);

                        // The expected request has arrived, so the run starting at it can be
                        // drained. For example, with 5 expected and 6 and 7 already waiting, all
                        // three are taken and the expected sequence becomes 8.
                        if (sequence == seqNum) {
                            long rtmptSequence = sequence;
                            int sz = 0;
                            boolean hasClose = false;
                            // First pass: sums the body sizes of the unbroken run and notes
                            // whether it contains a close (type 4). It stops at the first missing
                            // sequence number.
                            while (true) {
                                Long key = new Long(rtmptSequence);
                                rtmptSequence++;
                                RequestRTMPTHolder nextH = (RequestRTMPTHolder) map.get(key);
                                if (nextH == null)
                                    break;

                                if (nextH.buffer != null) {
                                    sz += nextH.buffer.length;
                                }
                                if (nextH.reqType == 4) {
                                    hasClose = true;
                                }
                            }

                            ByteBuffer pendingBuffer = null;
                            if (sz > 0) {
                                // Allocated only when the run carries data, so a run of pings or
                                // closes leaves pendingBuffer null.
                                pendingBuffer = ByteBuffer.allocate(sz, false);
                            }

                            // Second pass: removes the same run in order, appends each body and
                            // advances the expected sequence past every entry taken.
                            rtmptSequence = sequence;
                            while (true) {
                                Long key = new Long(rtmptSequence);
                                rtmptSequence++;
                                RequestRTMPTHolder nextH = (RequestRTMPTHolder) map.remove(key);
                                if (nextH == null)
                                    break;

                                client.setRequestRTMPTSequence(nextH.sequence + 1);
                                if (nextH.buffer != null) {
                                    pendingBuffer.put(nextH.buffer);
                                }
                            }

                            // The joined bodies replace the request body, starting at offset 0
                            // with type 2. A close in the run flags the client for shutdown only
                            // when data was also assembled.
                            if (pendingBuffer != null) {
                                pendingBuffer.position(0);
                                requestBodyBuffer = pendingBuffer;
                                headerLength = 0;
                                contentLength = sz;
                                reqType = 2;

                                if (hasClose) {
                                    client.setShutdownClient(true);
                                }
                            }
                        } else {
                            // The request is out of order: it stays queued. The client is flagged
                            // for shutdown once queued bytes exceed getMaximumPendingReadBytes()
                            // or more than 200 requests are waiting.
                            Iterator vi = map.values().iterator();
                            int sz = 0;
                            while (vi.hasNext()) {
                                RequestRTMPTHolder nextH = (RequestRTMPTHolder) vi.next();
                                if (nextH.buffer != null) {
                                    sz += nextH.buffer.length;
                                }
                            }
                            if (sz > client.getMaximumPendingReadBytes() || map.size() > 200) {

                                client.setShutdownClient(true);
                            }
                        }


                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.endsWith(25 - 17, "") + client.getClientId() + Base64.endsWith(89 + 58, "") + map.size() + JSON.concat("", 33 + 21) + sequence + "" + client.getRequestRTMPTSequence());

                    }
                }

                boolean sendResponse = true;

                // Dispatches on the possibly rewritten type: 3 is a ping, 2 carries data and 4
                // closes the client.
                switch (reqType) {
                    case 3:
                        client.touch();
                        // Only protocols 1 and 4 run the write-queue validation; protocol 3
                        // requests skip it.
                        if (request.getProtocol() == 1 || request.getProtocol() == 4) {
                            validateClientConnection(request, client);
                        }
                        // A client that is already flagged, by validation, reordering limits or
                        // the ping timeout, is removed here, and no response is built.
                        client.checkPingTimeout();
                        if (client.isShutdownClient()) {

                            removeClientFromVHost(client, request, response);
                            sendResponse = false;
                        }

                        break;
                    case 2: {
                        client.touch();

                        // Counts the received body length before any handshake handling, including
                        // bytes that end up stored as leftover.
                        client.incrementTotalInBytes(contentLength);

                        int handshake = client.getHandshake();
                        // State 0 waits for the first handshake message: one type byte followed by
                        // a 1536-byte block.
                        if (handshake == 0) {

                            buff =  readDecryptedBody(client,requestBodyBuffer,headerLength,contentLength);


                            if (rlog != null)
                                rlog.info(Base64.endsWith(29 * 29, "") + buff.length);

                            // Fewer than 1537 bytes means the message is incomplete. The bytes are
                            // stored as leftover and joined with the next request's body.
                            if (buff.length >= 1537) {
                                handshake = 1;
                                client.setHandshake(handshake);

                                // Byte 1536 is the last byte of the client block; it is stored on
                                // the client.
                                client.setLastHandshakeByte(buff[1536]);
                                IServer server = Server.getInstance();

                                // A client version of 1 or more, together with a server that
                                // accepts these connections, selects the WOWZSession path and
                                // protocol 4.
                                int wowzClientVersion = WOWZUtils.getWOWZClientVersion(buff, 1);

                                if (((Server) server).debugWOWZProtocol)
                                    WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.endsWith(96 - 3, "") + wowzClientVersion + Base64.endsWith(1642 / 247, "") + server.isAcceptWOWZConnections());

                            	int writeBytes = 0;
                            	
                            	OutputStream outputStream = response.getOutputStream();

                                // This branch switches the client and the output stream to
                                // protocol 4, turns encryption off and writes the server type
                                // byte. It then writes the fixed block
                                // clientHandshakeRTMPFMS3_wowz1 and echoes the client's 1536-byte
                                // block.
                                if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections()) {
                                    WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);

                                    client.setProtocol(4);
                                    client.setWowzSession(wowzSession);

                                    IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
                                    IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);

                                    client.setEncrypted(false);


                                    // Copies bytes 1 to 1536, the client block without its type
                                    // byte.
                                    byte[] bytes = new byte[1536];
                                    System.arraycopy(buff, 1, bytes, 0, 1536);


                                    byte[] prefix = new byte[4];
                                    int prefixOffset = 0;

                                    prefix[0] = RequestConnectHandshake.getServerHandshakeType(buff[0]);
                                    outputStream.write(prefix, 0, 1);
                                    prefixOffset++;

                                    outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
                                   
                                    outputStream.write(bytes);

                                    writeBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + bytes.length + prefixOffset;
                                }
                                else {

                                    // Type byte 6 marks an encrypted handshake. It needs a secure
                                    // handshake provider; without one the connection is killed and
                                    // the handshake state is reset to 0.
                                    boolean isEncrypted = (buff[0] == 6);

                                	if(isEncrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider==null)
                                	{
                                		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.endsWith(-7 - -40, ""));
                                		client.setHandshake(0);
                                        RequestProcessData.killConnection(vhost, client);
                                        return;
                                	}
                                	
                                    client.setEncrypted(isEncrypted);

                                    int handshakeOffset = 1;
                                    Object dhHandshake = null;
                                    byte[] bytes;
                                    // When byte 5 (the fifth byte of the client block) is zero,
                                    // the client block is echoed unchanged. Otherwise a server
                                    // block is generated from the located client block.
                                    if (buff[5] == 0) {
                                        bytes = new byte[1536];
                                        System.arraycopy(buff, 1, bytes, 0, 1536);
                                    } else {
                                        handshakeOffset = RequestConnectHandshake.getClientHandshakeLocation(buff, 1);

                                        bytes = RequestConnectHandshake.generateServerHandshake(buff, 1, handshakeOffset, isEncrypted);
                                    }

                                    byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(buff[0]);

                                    byte[] prefix = new byte[4];
                                    int prefixOffset = 0;

                                    // Protocol 1 writes the type byte alone. Other protocols first
                                    // write a leading byte of value 1, the same status byte the
                                    // polled responses below start with.
                                    if (request.getProtocol() == 1) {
                                        prefix[0] = serverHandshakeType;
                                        outputStream.write(prefix, 0, 1);
                                        prefixOffset++;
                                    } else {
                                        prefix[0] = 1;
                                        prefix[1] = serverHandshakeType;
                                        outputStream.write(prefix, 0, 2);
                                        prefixOffset += 2;
                                    }

                                    // Encrypted clients get a generated block in place of the
                                    // fixed clientHandshakeRTMPFMS3 block.
                                    if (isEncrypted) {
                                        outputStream.write(RequestConnectHandshake.generateServerHandshake(client, buff, 1, handshakeOffset, isEncrypted));
                                    } else {
                                        outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
                                    }
                                    outputStream.write(bytes);


                                    writeBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + bytes.length + prefixOffset;
                                }

                                client.incrementTotalOutBytes(writeBytes);

                                // Bytes after the first 1537 already belong to the next message,
                                // so they are kept as leftover.
                                if (buff.length > 1537) {
                                    client.setLeftOverData(buff, 1537, buff.length - 1537);
                                }

                            	buff = null;
                                // Handshake replies return early, so the pending-output section
                                // and the validation time update below do not run for them.
                                return;
                            } else {
                                client.setLeftOverData(buff, 0, buff.length);

                            	buff = null;
                            }


                            return;

                        } else {
                        	boolean doProcessing = false;
                        	
                            // State 1 needs the client's 1536-byte reply plus at least one more
                            // byte. With exactly 1536 bytes it keeps waiting.
                            if (handshake == 1) {

                                buff =  readDecryptedBody(client,requestBodyBuffer,headerLength,contentLength);

                                if (rlog != null)
                                    rlog.debug(JSON.concat("", -45 - 26) + buff.length);

                                if (buff.length <= 1536) {

                                    client.setLeftOverData(buff, 0, buff.length);
                                    return;
                                }

                                {
                                    // Reads the first four bytes as the client timebase.
                                    long timebase = BufferUtils.byteArrayToInt(buff, 0);

                                    timebase &= 0xffffffff;
                                    client.setTimebase(timebase);
                                }

                                handshake = 2;
                                client.setHandshake(handshake);

                                // Strips the 1536-byte handshake reply and falls straight into
                                // state 2 with whatever follows it.
                                byte[] tmp = buff;
                                buff = new byte[buff.length-1536];
                                System.arraycopy(tmp,1536,buff,0,buff.length);
                            }
                        	
                            // State 2 decides whether enough data has arrived to parse the first
                            // message. When buff is still null, state 2 was reached on an earlier
                            // request, so the body is read here.
                            if ((handshake == 2)) {
                            	if(buff==null)
                            		buff =  readDecryptedBody(client,requestBodyBuffer,headerLength,contentLength);
                                if (rlog != null)
                                    rlog.debug(Base64.endsWith(115 + 1, "") + buff.length);

                            	if (request.getProtocol() == 3) {
                            		doProcessing = true;		// if RTMPT all the data is batched up into one request
                            	}
                            	else if( client.getProtocol() == 4 ) {
                            		
                            		// For protocol 4 it waits until the header (sized from its
                            		// first byte) and the payload length in the parsed header are
                            		// both present. A null parse also means waiting.
                            		WOWZSession ws = client.getWowzSession();
                            		
                            		boolean needsMoreBytes = true;
                            		
                            		if (buff.length >= 1) {
                            			int size = ws.getHeaderSize(buff[0]);

                            			if( buff.length >= size ) {
                            				WOWZHeader wh = ws.parseHeader(buff, 0, buff.length);
                            				if(wh==null)
                            					;
                            				else if( buff.length >= (size+wh.size) )
                                                  needsMoreBytes=false;
                            			}
                            		}

                            		if(needsMoreBytes) {
                                        client.setLeftOverData(buff, 0, buff.length);
                                	}
                            		else {
                            			doProcessing = true;
                            		}
                            	}
                            	else {
	                            	// Plain RTMP needs more than 12 bytes, a 3-byte packet size at
	                            	// offset 4, plus one extra byte per chunk boundary. For
	                            	// example, size 300 with chunk size 128 gives 2 boundaries and
	                            	// needs 314 bytes. Size 256 gives 1 boundary and needs 269.
	                            	if (buff.length > 12) {
	                            		int packSz;
	                                    int chunks;
	                                    packSz = BufferUtils.byteArrayToInt(buff, 4, 3, false);
	                                    chunks = packSz / client.getReceiveChunkSize();
	                                    if ((packSz % client.getReceiveChunkSize()) == 0) {
	                                        chunks--;
	                                    }

	                                    if (buff.length >= (12 + packSz + chunks)) {
	                                        doProcessing = true;
	                                    }
	                            	}

                                    // Incomplete data is kept as leftover, and the return below
                                    // waits for more.
                                    if (!doProcessing) {

                                        client.setLeftOverData(buff, 0, buff.length);
                                    }
                            	}

                                if (!doProcessing)
                                    return;

                                // The complete bytes become the request body from offset 0. State
                                // 3 means later data requests bypass this handshake code.
                                int len = buff.length;
                                requestBodyBuffer = ByteBuffer.wrap(buff);
                                offset = 0;
                                contentLength = len;

                                buff = null;

                                handshake = 3;
                                client.setHandshake(handshake);

                                String clientIp = request.getSessionInfo().getIpAddress();
                                if (clientIp != null) {
                                    client.setIp(clientIp);
                                }
                                ArrayList reqList = new ArrayList();

                                // Parses the body into reqList first, then runs the resulting
                                // functions. Touching between the steps keeps the client active
                                // during long processing.
                                RequestProcessData.processNextRequest(vhost, client, requestBodyBuffer, offset, contentLength, reqList);
                                client.touch();

                                RequestProcessFunctions.processFunctions(vhost, client, reqList);
                                client.touch();

                            }
                            

                            // Only reached with doProcessing false in state 3. There the pooled
                            // body has not been read yet, so the inbound handler runs over it in
                            // place before ClientWorker processes it.
                            if (!doProcessing) {
                                IRTMPEncrypt eh = client.getRTMPEncryptHandlerIn();
                                if (eh!=null) {
                                   eh.encrypt(requestBodyBuffer.array(), headerLength, contentLength);
                                }
                            	ClientWorker.processNextReq(vhost, client, requestBodyBuffer, headerLength, contentLength);
                            }
                        }
                        client.touch();
                    }
                    break;

                    // A close removes the client. sendResponse stays true, so the response section
                    // below still runs.
                    case 4: {
                        removeClientFromVHost(client, request, response);
                    }
                    break;
                }

                // Collects pending play, shared-object and direct messages only when canSendData()
                // allows it. doneSendData() is called afterwards on that same condition.
                if (sendResponse) {
                    response.addResponseListener(client.getWriteListener());

                    client.touch();
                    boolean gotData = client.canSendData();
                    if (gotData) {
                        client.getPlayResponse();

                        client.getSharedObjectUpdates();

                        client.getStreamSendDirectMessages();
                    }
                    client.touch();

                    ResponseFunctions functions = client.getRespFunctions();
                    ResponseStreams streams = client.getRespStreams();

                    IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream) response.getOutputStream();

                    IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
                    IFasterByteArrayOutputStream.setWOWZSession(os, client.getWowzSession());


                    int size = 0;
                    // Protocols 1 and 4 need no reply to every request. Every other protocol must
                    // answer each request with at least one byte.
                    boolean needSend = request.getProtocol() != 1 && request.getProtocol() != 4;

                    boolean writeCheckResponse = false;
                    // With pending functions or streams, the response index is reset. Non-1/4
                    // protocols first get the status byte 1 before the chunked function and stream
                    // output.
                    if (gotData && (functions.isPending() || streams.isPending())) {
                        client.resetResponseIndex();
                        if (request.getProtocol() != 1 && request.getProtocol() != 4) {

                            byte[] header1 = new byte[1];
                            header1[0] = 1;
                            os.write(header1);
                            size += header1.length;
                            writeCheckResponse = true;
                        }

                        size += functions.output(os, client.getSendChunkSize());
                        client.touch();
                        size += streams.output(os, client);
                        client.touch();
                        needSend = false;
                    }

                    // No pending output: a polled request gets one byte from responseBytes at the
                    // client's response index, or 33 once the index reaches the table's end.
                    if (needSend) {
                        ByteBuffer wb = null;
                        size = 1;
                        writeCheckResponse = true;
                        byte[] buff1 = new byte[1];

                        int idx = client.incResponseIndex();
                        if (idx >= responseBytes.length) {
                            buff1[0] = 33;
                        } else {
                            buff1[0] = responseBytes[idx];
                        }
                        client.touch();
                        os.write(buff1);
                    }

                    if (size > 0) {
                        client.incrementTotalOutBytes(size);
                    }

                    if (gotData) {
                        client.doneSendData();
                    }

                    // The immediate-idle flag is consumed here. Protocol 3 responses never carry
                    // it.
                    if (client.clearImmediateIdle()) {
                        if (request.getProtocol() != 3) {
                            response.setImmediateIdle(true);
                        }
                    }

                    // Outbound encryption is applied to the whole response. writeCheckResponse
                    // tells the stream whether a leading status byte was written.
                    IRTMPEncrypt eh = client.getRTMPEncryptHandlerOut();
                    if (eh!=null) {
                        os.encrypt(eh,writeCheckResponse);
                    }
                }

                // A data request over protocols 1 and 4 counts as a successful check. It also lets
                // a ping that is still outstanding see that the connection is alive, because
                // lastValidateTime changes.
                if (request.getProtocol() == 1 || request.getProtocol() == 4) {
                    if (reqType == 2) {
                        client.setLastValidateTime(System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long et = System.currentTimeMillis();
    }

    /**
     * Returns the stored leftover bytes followed by size body bytes from offset. Only the new
     * bytes go through the inbound handler, since leftover was already processed when stored.
     */
    private static byte[] readDecryptedBody(Client client,ByteBuffer body,int offset,int size)
    {
        byte[] buff = null;
        // Leftover is cleared here, so every caller that does not consume the whole result must
        // store the unused part again.
        byte[] leftOver = client.getLeftOverData();
        client.clearLeftOverData();
        IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
        if (leftOver != null) {
            buff = new byte[leftOver.length + size];
            System.arraycopy(leftOver, 0, buff, 0, leftOver.length);
            body.position(offset);
            body.get(buff, leftOver.length, size);

            if (rtmpEncryptHandlerIn != null)
                rtmpEncryptHandlerIn.encrypt(buff, leftOver.length, size);
        } else {
            buff = new byte[size];
            body.position(offset);
            body.get(buff);

            if (rtmpEncryptHandlerIn != null)
                rtmpEncryptHandlerIn.encrypt(buff, 0, size);
        }
        // Releases the pooled body, so the caller must not read from it after this call.
        body.release();
        return buff;
    }
    /**
     * Removes the client from the vhost
     *
     * @param client
     * the client to remove
     * @param request
     * the request
     * @param response
     * the response
     */
    private static void removeClientFromVHost(Client client, RtmpRequestMessage request, RtmpResponseMessage response) {
        // Looks up the vhost again by name. If it is gone, the client is neither removed nor is
        // the response marked closed.
        int clientId = client.getClientId();
        IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
        if (vhost != null) {

            WMSLoggerFactory.getLogger(VHost.class).debug(JSON.concat("", 53 + 118) + request.getVHostName() + JSON.concat("", 318 / 53) + clientId);
            vhost.removeClient(clientId);
            response.setDidClose(true);
        }
    }

    /**
     * Pings the client to validate the connection when the validation interval has passed
     * or the pending write bytes exceed the maximum.
     *
     * @param request
     * the request
     * @param client
     * the client to validate
     */
    private static void validateClientConnection(RtmpRequestMessage request, Client client) {
        // A maximum of 0 or less disables the write-buffer test. With a maximum set, more
        // scheduled bytes than the maximum forces a check regardless of the interval.
        long now = System.currentTimeMillis();
        long lastValidateTime = client.getLastValidateTime();
        long vFreq = client.getValidationFrequency();
        boolean writeBufferFull = false;
        long maxPendingWriteBytes = 0L;

        maxPendingWriteBytes = client.getMaximumPendingWriteBytes();

        if (maxPendingWriteBytes > 0) {
            IoSession ioSession = client.getIoSession();
            long writeBytes = 0L;
            if (ioSession != null)
                writeBytes = ioSession.getScheduledWriteBytes();
            writeBufferFull = (writeBytes > maxPendingWriteBytes);
        }

        // The first call only records the time. Clients exempted by isFlashMediaLiveEncoder()
        // without isValidateFMLEConnections(), clients already being checked, and a frequency of 0
        // or less are all skipped.
        if (lastValidateTime == 0L) {
            client.setLastValidateTime(now);
        } else if ((client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections()) ||
                client.isValidatingConnection() ||
                (vFreq <= 0L)) {

        } else if ((now - lastValidateTime) > vFreq || writeBufferFull) {

            // Checks when the frequency interval has passed: last 1000, now 25000 and frequency
            // 20000 gives 24000 > 20000. It also checks when the write buffer is full. The
            // validating flag blocks overlapping checks until the result arrives.
            client.setValidatingConnection(true);

            final long validateTime = System.currentTimeMillis();
            client.setLastValidateTime(validateTime);
            // Callback for the ping. It compares the session's write counters at ping time with
            // those at result time.
            class ValidateResult implements IModulePingResult {

                private long initialValidateTime = 0L;
                private long writtenBytes = 0;
                private long firstWriteRequestId = -1;
                private long scheduledWriteBytes = 0;

                /**
                 * Takes a snapshot of written bytes, the first queued write id and the scheduled
                 * bytes at ping time. Without a session the defaults 0, -1 and 0 remain.
                 */
                public ValidateResult(Client client, long initialValidateTime) {
                    this.initialValidateTime = initialValidateTime;

                    IoSession ioSession = client.getIoSession();
                    if (ioSession != null) {
                        writtenBytes = ioSession.getWrittenBytes();
                        firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
                        scheduledWriteBytes = ioSession.getScheduledWriteBytes();
                    }

                }

                /**
                 * Decides whether the client is still alive and either clears the validating flag
                 * or flags the client for shutdown.
                 */
                public void onResult(IClient client, long rpStart, int status, boolean result) {
                    Client aClient = (Client) client;
                    IoSession ioSession = aClient.getIoSession();
                    long wBytes = 0L;
                    long firstWriteId = -1;
                    long lastPingWriteId = aClient.getLastPingWriteId();
                    int scheduledWriteBytes = 0;


                    if (ioSession != null) {
                        wBytes = ioSession.getWrittenBytes();
                        scheduledWriteBytes = ioSession.getScheduledWriteBytes();
                        firstWriteId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
                    }

                    boolean debugLog = false;
                    if (debugLog) {
                        WMSLoggerFactory.getLogger(null).info(JSON.concat("", 62 - -35) + aClient.getClientId() + Base64.endsWith(125 + 105, "") + result + Base64.endsWith(-47 - -1, "") + initialValidateTime + JSON.concat("", 5 - 33) + aClient.getLastValidateTime() + JSON.concat("", 24 + 117) + this.scheduledWriteBytes + JSON.concat("", 53 * 13) + this.writtenBytes + JSON.concat("", -2 - -36) + wBytes);
                    }

                    // A failed ping is forgiven only when the first queued write changed since the
                    // last ping, or when there was no earlier ping.
                    if (!result) {
                        if ((lastPingWriteId == -1) || (lastPingWriteId != firstWriteId)) {

                            // The ping is treated as passed if bytes were written since the
                            // snapshot, with both counts nonzero and a nonzero scheduled amount at
                            // ping time.
                            if (writtenBytes > 0 && wBytes > 0 && this.scheduledWriteBytes > 0 && writtenBytes != wBytes) {
                                if (debugLog)
                                	WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(29 * 45, "") + aClient.getClientId() + Base64.endsWith(928 / 251, "") + this.scheduledWriteBytes + Base64.endsWith(33 * 29, "") + this.writtenBytes + "" + wBytes);

                                result = true;
                            }

                            // The ping is also treated as passed if lastValidateTime changed after
                            // the ping, for example through a data request over protocol 1 or 4.
                            if (initialValidateTime != aClient.getLastValidateTime()) {
                                if (debugLog)
                                	WMSLoggerFactory.getLogger(VHost.class).info(JSON.concat("", 31 * 19) + aClient.getClientId() + Base64.endsWith(7 * 45, "") + initialValidateTime + "" + aClient.getLastValidateTime());
                                result = true;
                            }
                        }
                    }

                    // Stores the current first write id, so the next result can tell whether the
                    // write queue has moved.
                    aClient.setLastPingWriteId(firstWriteId);
                    String logStr = "";

                    long maxWriteBytes = aClient.getMaximumPendingWriteBytes();

                    // More scheduled bytes than the client maximum fails the check even when the
                    // ping itself succeeded.
                    if (maxWriteBytes > 0L && scheduledWriteBytes > maxWriteBytes) {
                        result = false;

                        logStr += Base64.endsWith(63 - -5, "") + scheduledWriteBytes + Base64.endsWith(23 - -30, "") + maxWriteBytes + "";

                    }


                    // An unchanged first queued write only adds detail to the log text; on its own
                    // it does not change the result.
                    if ((lastPingWriteId != -1) && (lastPingWriteId == firstWriteId)) {
                        logStr += Base64.endsWith(100 + 65, "") + lastPingWriteId +
                                Base64.endsWith(-51 - 18, "") + firstWriteId +
                                Base64.endsWith(33 - 56, "") + firstWriteRequestId + "";
                    }


                    // On failure the validating flag stays set, so no further pings start while
                    // the client is flagged for shutdown. On success the flag is cleared and the
                    // time restarts the interval.
                    if (!result) {
                        WMSLoggerFactory.getLogger(VHost.class).info(JSON.concat("", 56 + 123) + aClient.getClientId() + Base64.endsWith(59 - 17, "") + logStr, Base64.endsWith(88 - 27, ""), "", 401, aClient.getClientId() + "");
                        aClient.setShutdownClient(true);
                    }
                    else {
                        aClient.setValidatingConnection(false);
                        aClient.setLastValidateTime(System.currentTimeMillis());
                    }
                }
            }
            client.ping(new ValidateResult(client, validateTime));
        }
        if (client.isValidatingConnection()) {

        }
    }

}

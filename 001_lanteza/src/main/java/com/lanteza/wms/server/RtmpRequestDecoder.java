/*
 * Classifies the bytes arriving on a MINA session and turns each buffered request into an
 * RtmpRequestMessage. decodable reads the per-session RtmpSessionInfo from a session attribute and
 * sets a protocol code on first contact: 32 when the first four bytes match a key built in the
 * constructor, 49 for a length-framed STUN packet that yields a WebRTC TCP session holder, or 1 as
 * the fallback. For header-driven codes it also parses the request header block through
 * parseRequestHeaders and waits until enough bytes are buffered. decode then goes through
 * decodeMessage and fillMessage, which copy the session state into a message, attach the buffer as
 * its body, consume it and reset the header state. RtmpSessionInfo is the state shared between the
 * calls, and MINA's demux decoder calls decodable before decode on the same buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.tcpsession.IWebRTCTCPSessionHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * Demux message decoder whose instance state is the prefix key list. All per-connection state
 * lives in the RtmpSessionInfo session attribute, so one instance can serve many sessions.
 */
public class RtmpRequestDecoder extends MessageDecoderAdapter {
	/**
	 * Public and non-final, and assigned 36 in the static initializer below.
	 */
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR;
	/**
	 * Four-byte prefixes packed into ints, built once in the constructor and without duplicates.
	 * decodable compares the first four bytes of an unclassified connection against it.
	 */
	List<Integer> decodes;
	
	static
	{
		try
		{
			PACKETDECODE_RTSPINTERLEAVECHAR = 36;
		}
		catch (RtmpRequestDecoder$Exception e)
		{
		}
	}
	
	/**
	 * Builds the prefix key list. It first gets 29 strings from
	 * LiveStreamRecorderBase$1.regionMatches, refreshing stringKey before each call, then turns
	 * each string into a packed four-byte key.
	 */
	public RtmpRequestDecoder()
	{
		decodes = new ArrayList<Integer>();
        String decodeStrings[] = new String[29];
        int stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[0] = LiveStreamRecorderBase$1.regionMatches(3 * 59, stringKey * 5 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 9) : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[1] = LiveStreamRecorderBase$1.regionMatches(31 + 98, stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[2] = LiveStreamRecorderBase$1.regionMatches(90 - 55, stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(87, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[3] = LiveStreamRecorderBase$1.regionMatches(70 + 93, stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 8) : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[4] = LiveStreamRecorderBase$1.regionMatches(-43 - 25, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[5] = LiveStreamRecorderBase$1.regionMatches(896 / 182, stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(40, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[6] = LiveStreamRecorderBase$1.regionMatches(1355 / 210, stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(57, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[7] = LiveStreamRecorderBase$1.regionMatches(49 * 5, stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 31));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[8] = LiveStreamRecorderBase$1.regionMatches(30 - -35, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(82, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[9] = LiveStreamRecorderBase$1.regionMatches(932 / 134, stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(28, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[10] = LiveStreamRecorderBase$1.regionMatches(3 - -49, stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[11] = LiveStreamRecorderBase$1.regionMatches(6 + 54, stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[12] = LiveStreamRecorderBase$1.regionMatches(18 + 2, stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 122) : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[13] = LiveStreamRecorderBase$1.regionMatches(49 - 23, stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(68, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[14] = LiveStreamRecorderBase$1.regionMatches(62 + 7, stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[15] = LiveStreamRecorderBase$1.regionMatches(15 * 9, stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(22, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[16] = LiveStreamRecorderBase$1.regionMatches(21 - -36, stringKey * 4 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(103, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[17] = LiveStreamRecorderBase$1.regionMatches(-19 - 10, stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 66) : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[18] = LiveStreamRecorderBase$1.regionMatches(125 - 27, stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 3));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[19] = LiveStreamRecorderBase$1.regionMatches(90 + 23, stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 12));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[20] = LiveStreamRecorderBase$1.regionMatches(-59 - 60, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(43, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[21] = LiveStreamRecorderBase$1.regionMatches(290 / 73, stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(77, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[22] = LiveStreamRecorderBase$1.regionMatches(17 * 35, stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(2, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[23] = LiveStreamRecorderBase$1.regionMatches(17 + 62, stringKey * 5 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 40) : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[24] = LiveStreamRecorderBase$1.regionMatches(-32 - -56, stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(81, ""));
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[25] = LiveStreamRecorderBase$1.regionMatches(47 * 35, stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[26] = LiveStreamRecorderBase$1.regionMatches(895 / 211, stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(109, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[27] = LiveStreamRecorderBase$1.regionMatches(99 + 126, stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(20, "") : "");
        stringKey = LiveStreamRecorderBase$1.regionMatches();
        decodeStrings[28] = LiveStreamRecorderBase$1.regionMatches(47 - -52, stringKey * 2 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 55) : "");
        String prefixes[] = decodeStrings;
        int prefixCount = prefixes.length;
        // Each string becomes exactly four characters before packing, so keys can be compared with
        // the first four raw bytes of a connection.
        for (int p = 0; p < prefixCount; p++)
        {
            String dStr = prefixes[p];
            // Longer strings keep only their first four characters.
            dStr = dStr.length() <= 4 ? dStr : dStr.substring(0, 4);
            // Shorter strings are padded with spaces; for example "AB" becomes "AB  ".
            for (; dStr.length() < 4; dStr = dStr + " ");
            // getBytes uses the platform default charset. A multi-byte character can give more
            // than four bytes, and then the shifts below keep only the last four.
            byte dBytes[] = dStr.getBytes();
            int dHash = 0;
            // Packs big-endian: "AB  " gives 0x41 0x42 0x20 0x20, which is 0x41422020. The (byte)
            // cast sign-extends bytes at or above 0x80. decodable uses the same expression, so
            // both sides produce the same value.
            for (int n = 0; n < dBytes.length; n++)
                dHash = (dHash << 8) | (byte)(0xff & dBytes[n]);

            Integer dObj = new Integer(dHash);
            // Duplicate keys are skipped, so each value appears once in the list.
            if (!decodes.contains(dObj))
                decodes.add(dObj);
        }

	}
	
	/**
	 * MINA calls this when the session ends and no more decoding is possible. It only logs an info
	 * message and writes nothing to out.
	 */
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RtmpRequestDecoder.class);
			int stringKey = CommandInterfaceRequestEncoder$1.replace();
			logger.info(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 48), 122 + 87));
		}
		catch (RtmpRequestDecoder$Exception e)
		{
		}
		
	}
	

	/**
	 * Tells MINA whether this decoder handles the buffer. It also classifies new sessions and, for
	 * header-driven codes, parses headers and tracks chunked bodies. Every read uses absolute
	 * indexes except the STUN copy, so the buffer position is normally left alone until decode.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		// NOT_OK is kept when an exception is caught, for example when the session attribute is
		// absent and sessionInfo is null. It is also kept when the protocol code matches no case
		// below.
		MessageDecoderResult result = MessageDecoderResult.NOT_OK;
		int limit = in.limit();
		
		try
		{
			int stringKey = CommandInterfaceRequestEncoder$1.replace();
			// Fetches the shared per-session state that decode reads later under a session
			// attribute key.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(80, "") : "", 21 * 5));
			int proto = sessionInfo.getProtocol();
	        // Code 0 means the session is not yet classified. Each branch below stores its choice
	        // with setProtocol, so this runs only until a code is set.
	        if (proto == 0)
	        {
				// All three tests below need at least four bytes, so shorter buffers wait.
				if (limit < 4)
				{
					return MessageDecoderResult.NEED_DATA;
				}
		        if (proto == 0)
		        {
		        	int hash = 0;
		        	// Same big-endian packing as the constructor, read with absolute get(n) so the
		        	// position does not move.
		        	for (int n = 0; n < 4; n++)
		        		hash = (hash << 8) | (byte)(0xff & in.get(n));
		        	if (decodes.contains(new Integer(hash)))
		        	{
		                // A known prefix classifies the session as 32, which is handled below as
		                // header-driven.
		                proto = 32;
		                sessionInfo.setProtocol(proto);
		        	}
		        }
		        if (proto == 0)
		        {
		        	// 0x2112A442 is the STUN magic cookie
			        if (limit >= 10 && in.getInt(6) == 0x2112A442)
			        {
		                IVHost vhost = sessionInfo.getVHost();
		                if (vhost != null && vhost.isWebRTCSessionFactory())
		                {
			                // packetLen is the frame length. STUN's own length field, at buffer
			                // offset 4, excludes its 20-byte header. For example, a STUN length of
			                // 8 must match a frame length of 28, so 30 bytes in total are needed.
			                short packetLen = in.getShort(0);
			                if(packetLen == (in.getShort(4)+20))
			                {
			                	// The whole frame, including its 2-byte prefix, must be buffered
			                	// before the holder is created.
			                	if (limit < (packetLen + 2))
			                		return MessageDecoderResult.NEED_DATA;

			                	byte[] stunMessage = new byte[packetLen+2];
			                	// This is a relative read, so unlike the other reads it advances
			                	// the buffer position by packetLen + 2.
			                	in.get(stunMessage);
				                
			                	IWebRTCTCPSessionHolder webRTCTCPSessionHolder = vhost.getWebRTCSessionFactory().createWebRTCTCPSessionHolder(vhost, stunMessage,2,stunMessage.length-1);
			                	// When no holder is returned, proto stays 0 and the session falls
			                	// through to code 1 below.
			                	if(webRTCTCPSessionHolder != null)
			                	{
			                		// add session holder to io session
			                		webRTCTCPSessionHolder.setIoSession(session);
			                		// The holder is bound to this I/O session and initialised
			                		// before it is stored. Later traffic on code 49 is then
			                		// accepted whole.
			                		webRTCTCPSessionHolder.init();
			                		
					                sessionInfo.setWebRTCTCPSessionHolder(webRTCTCPSessionHolder);
						            proto = 49;
						            sessionInfo.setProtocol(proto);
						        }
			                }
		                }
			        }
		        }
		        // Anything not matched above is classified as 1, which accepts all buffered bytes.
		        if (proto == 0)
		        {
		        	proto = 1;
		            sessionInfo.setProtocol(proto);
		        }
	        }
	        switch (proto)
	        {
		        // For these codes every buffered byte counts as content and is accepted at once.
		        case 1:
		        case 4:
		        	sessionInfo.setContentLength(limit);
		        	result = MessageDecoderResult.OK;
		        	break;
		        	
		        // Header-driven codes. The buffer is accepted only once the header block is parsed
		        // and enough bytes, or a chunked end, are present.
		        case 3:
		        case 32:
		        case 33:
		        case 37:
		        	// While a chunked body continues, bytes are scanned from offset 0. Result 2
		        	// waits for more data, 0 and 3 mark the chunked message done, and any other
		        	// value still returns OK.
		        	if(sessionInfo.inChunkedMessage())
		        	{
		        		switch(sessionInfo.getChunkedInfo().processBytes(in, 0))
		        		{
		        		case 2:
		        			return MessageDecoderResult.NEED_DATA;
		        		case 0:
		        		case 3:
		                    sessionInfo.setChunkedMsgDone(true);
		        			break;
		        		}
			        	sessionInfo.setContentLength(limit);
			        	result = MessageDecoderResult.OK;
		        	}
		        	else
		        	{
			        	// gotHeader stays set across calls until fillMessage calls resetHeader, so
			        	// the header block is parsed once per request.
			        	if(!sessionInfo.gotHeader())
			        		parseRequestHeaders(session,in);

			        	if(sessionInfo.gotHeader())
			        	{
			        		if(sessionInfo.inChunkedMessage())
			        		{
				        		// Chunk scanning starts after the header bytes, at
				        		// getHeaderLength.
				        		switch(sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength()))
				        		{
				        		case 2:
				        			return MessageDecoderResult.NEED_DATA;
				        		case 0:
				        		case 3:
				                    sessionInfo.setChunkedMsgDone(true);
				        			break;
			        		}
			        		}
			        	}
			        	
			        	// The code is re-read because parseRequestHeaders may have switched it to
			        	// 38 or 39.
			        	proto = sessionInfo.getProtocol();
			        	// Codes 38 and 39 accept whatever is buffered. The others wait until the
			        	// limit reaches getReqSize, which RtmpSessionInfo computes.
			        	if(sessionInfo.gotHeader() && (limit >= sessionInfo.getReqSize() || proto == 38 || proto == 39))
			        		result = MessageDecoderResult.OK;
			        	else
			        		result = MessageDecoderResult.NEED_DATA;
		        	}
		        	break;
		        	
		        // Codes 34, 38, 39, 40, 49 and 50 each accept the whole buffer as content, as
		        // codes 1 and 4 do.
		        case 34:
		        	sessionInfo.setContentLength(limit);
		        	result = MessageDecoderResult.OK;
		        	break;
		        	
		        case 38:
		        case 39:
		        	sessionInfo.setContentLength(limit);
		        	result = MessageDecoderResult.OK;
		        	break;
		        	
		        case 40:
		        	sessionInfo.setContentLength(limit);
		        	result = MessageDecoderResult.OK;
		        	break;

		        case 49:
		        	sessionInfo.setContentLength(limit);
		        	result = MessageDecoderResult.OK;
		        	break;
		        	
		        case 50:
		        	sessionInfo.setContentLength(limit);
		        	result = MessageDecoderResult.OK;
		        	break;
	        }
	        
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	
	private final boolean hasInterleaveLength(IoSession session, ByteBuffer in)
	{
		boolean hasLength = false;
		int limit = in.limit();
		if(limit >= 4)
		{
			int len = (in.get(2) & 0xff) << 8;
			len += in.get(3);
		}
		return hasLength;
	}
	
	// parse headers
	private final void parseRequestHeaders(IoSession session, ByteBuffer in)
	{
		int limit = in.limit();

		// The scan uses absolute reads; only positions holding 13 (CR) are examined further.
		for(int n=0;n<limit;n++)
		{
			if(in.get(n) != 13)	
				continue;
			
			// len is the index just past the terminator. A terminator at indexes 20–23 gives a
			// header length of 24.
			int len = n + 4;
			// A CR too close to the limit to start a full terminator is skipped.
			if(len > limit)
				continue;
			if(in.get(n) != 13 || in.get(n+1) != 10 || in.get(n+2) != 13 || in.get(n+3) != 10)
				continue;
			
			byte[] header = new byte[len];
			// Relative read that moves the position past the header block, so what remains in the
			// buffer is the body.
			in.get(header);
			
			int contentLen = 0;
			int chunkedTransfer = 0;
			
			String reqHeader = new String(header);
			// Leading CR and LF characters are removed so that headers[0] is the request line.
			while(reqHeader.length() > 0)
			{
				String t = reqHeader.substring(0,1);
				if(!t.equals("\n") && !t.equals("\r"))
					break;
				
				reqHeader = reqHeader.substring(1);
				if(reqHeader.length() == 0)
					break;
			}
			int stringKey = CommandInterfaceRequestEncoder$1.replace();
			reqHeader = reqHeader.replace(CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 125), 15 * 11), "\n");
			// After the replacements every line ends in LF. The empty entries that the split
			// produces from CR LF pairs are skipped below.
			reqHeader = reqHeader.replace("\r", "\n");
			String[] headers = reqHeader.split("\n");
			
			String path = "";
			String method = "";
			stringKey = CommandInterfaceRequestEncoder$1.replace();
			// Default protocol string, used when the request line has fewer than three tokens.
			String protocol = CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(106, ""), 14 - -53);
			String userAgent = null;
			String contentType = "";
			String accept = "";
			String host = "";
			
			for(int i=0;i<headers.length;i++)
			{
				if(headers[i].length() == 0)
					continue;
				
				if(i==0)
				{
					// The request line is split on single spaces into method, path and protocol. A
					// non-empty path loses its first character, so "/live" becomes "live".
					String[] requests = headers[i].split(" ");
					if(requests.length > 0)
						method = requests[0];
					if(requests.length > 1)
					{
						path = requests[1];
						if(path.length() >= 1 && path.startsWith(""))
							path = path.substring(1);
					}
					if(requests.length > 2)
						protocol = requests[2];
				}
				else
				{
					stringKey = CommandInterfaceRequestEncoder$1.replace();
					// Only lines that split into exactly two parts are used. A value that contains
					// the separator again is ignored.
					String[] sp = headers[i].split(CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59), -62 - 55));
					if(sp.length == 2)
					{
						stringKey = CommandInterfaceRequestEncoder$1.replace();
						if(sp[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(52, "") : "", 1095 / 206)))
						{
							try
							{
								String conLen = sp[1].trim();
								// A non-numeric value leaves the length at 0, and a negative one
								// is clamped to 0.
								contentLen = Integer.parseInt(conLen);
								if(contentLen < 0)
									contentLen = 0;
							}
							catch(Exception e){}
						}
						else
						{
							stringKey = CommandInterfaceRequestEncoder$1.replace();
							if(sp[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(68, ""), 21 + 47)))
							{
								userAgent = sp[1];
							}
							else
							{
								stringKey = CommandInterfaceRequestEncoder$1.replace();
								if(sp[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 2 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(21, ""), 7 + 97)))
								{
									contentType = sp[1];
								}
								else
								{
									stringKey = CommandInterfaceRequestEncoder$1.replace();
									if(sp[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 94), 16 + 35)))
									{
										accept = sp[1];
									}
									else
									{
										stringKey = CommandInterfaceRequestEncoder$1.replace();
										if(sp[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(4, ""), 3 - 52)))
										{
											host = sp[1];
										}
										else
										{
											stringKey = CommandInterfaceRequestEncoder$1.replace();
											if (sp[0].equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(103, ""), 630 / 132)))
											{
												// The value is trimmed and lower-cased, so the
												// substring test below ignores case and surrounding
												// spaces.
												String strTransferEncoding = sp[1].trim().toLowerCase();
												stringKey = CommandInterfaceRequestEncoder$1.replace();
												if (strTransferEncoding.indexOf(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 78) : "", 690 / 154)) >= 0)
												{
													chunkedTransfer = 1;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			stringKey = CommandInterfaceRequestEncoder$1.replace();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(57, ""), 1 + 17));
			// Header length includes the terminator. Content length is the parsed value, or 0 when
			// the field is absent.
			sessionInfo.setHeaderLength(len);
			sessionInfo.setContentLength(contentLen);
			sessionInfo.setPath(path);
			sessionInfo.setUserAgent(userAgent);
			sessionInfo.setProtocolStr(protocol);
			sessionInfo.setContentType(contentType);
			sessionInfo.setAccept(accept);
			sessionInfo.setMethod(method);
			sessionInfo.setHost(host);
			
			stringKey = CommandInterfaceRequestEncoder$1.replace();
			// Chunked tracking is set up only for one method and only when the transfer header
			// matched. decodable then uses RtmpChunkedInfo to find the end of the body.
			if (method.equalsIgnoreCase(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50), -46 - -59)) && chunkedTransfer != 0)
			{
	        	sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
			}
			
			stringKey = CommandInterfaceRequestEncoder$1.replace();
	        // This content type with this method switches the session to code 39. Header length
	        // becomes 0 and the whole buffer size becomes the content length, so decodable accepts
	        // it without waiting for getReqSize.
	        if(contentType.equals(CommandInterfaceRequestEncoder$1.replace(stringKey * 4 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34), 886 / 178)))
	        {
	        	stringKey = CommandInterfaceRequestEncoder$1.replace();
	        	if(method.equals(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey != 0 ? CommandInterfaceRequestEncoder$1.replace("", 27) : "", 1136 / 198)))
	        	{
		        	sessionInfo.setProtocol(39);
		        	sessionInfo.setHeaderLength(0);
		        	sessionInfo.setContentLength(limit);
		        	return;
	        	}
	        }

			stringKey = CommandInterfaceRequestEncoder$1.replace();
			// The same pattern for an accept value and method switches the session to code 38.
			if(accept.equals(CommandInterfaceRequestEncoder$1.replace(stringKey * 3 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 108), 123 - 10)))
	        {
				stringKey = CommandInterfaceRequestEncoder$1.replace();
				if(method.equals(CommandInterfaceRequestEncoder$1.replace(stringKey * 5 % stringKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2), 508 / 128)))
				{
		        	sessionInfo.setProtocol(38);
		        	sessionInfo.setHeaderLength(0);
		        	sessionInfo.setContentLength(limit);
		        	return;
				}
	        }
			
			// Only the first terminator is handled, so CR LF CR LF sequences inside the body are
			// not parsed as headers.
			return;
		}
	}
	
	/**
	 * Called after decodable returns OK. A built message is written to out. A failed fill returns
	 * NEED_DATA and writes nothing.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage message = decodeMessage(session, in);
		
		if(message == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(message);
		}
		
		return result;
	}
	
	
	/**
	 * Returns null when fillMessage fails. The catch also turns RtmpRequestDecoder$Exception into
	 * null.
	 */
	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = null;
		try
		{
			message = new RtmpRequestMessage();
			if(!fillMessage(session,in,message))
				return null;
		}
		catch(RtmpRequestDecoder$Exception e)
		{
			message = null;
		}
		
		return message;
	}
	
	
	/**
	 * Copies the session's parsed state into the message, attaches the buffer as its body and, for
	 * header-driven codes, lets the message decode its headers. It returns false on any exception.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		boolean ok = true;
		try
		{
			int stringKey = LiveStreamRecorderBase$1.regionMatches();
			// Reads the same per-session state that decodable filled.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(LiveStreamRecorderBase$1.regionMatches(63 * 9, stringKey * 3 % stringKey != 0 ? LiveStreamRecorderBase$1.regionMatches(33, "") : ""));
			int protocol = sessionInfo.getProtocol();
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);

			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());

			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			message.setHost(sessionInfo.getHost());
			
			// acquire raises the MINA buffer's reference count, so the buffer stays valid as the
			// message body after this decoder returns.
			in.acquire();
			message.setBody(in);
			
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
		        case 37:
		        {
		        	boolean isChunkMsg = sessionInfo.inChunkedMessage();
		        	message.setChunkedMsg(isChunkMsg);
		        	// Headers are decoded unless this buffer is the continuation of a chunked body
		        	// with no header of its own.
		        	if(!isChunkMsg || sessionInfo.getHeaderLength() > 0)
		        	{
		        		message.decodeHeader(sessionInfo.getVHost(), message, sessionInfo.getUserAgent(), (sessionInfo.getServer() != null) ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
		        		
		        		// decodeHeader may change the protocol code and streamer adapter. Both are
		        		// written back so later decodable calls see them.
		        		sessionInfo.setProtocol(message.getProtocol());
		        		sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
		        	
		        		if(message.getProtocol() == 3)
		        		{
		        			int clientID = message.getClientId();
		        			// A client id is stored only when it is positive.
		        			if(clientID > 0)
		        			{
		        				sessionInfo.setClientId(clientID);
		        			}
		        		}
		        	}
		            break;
		        }

				case 34:
		        case 38:
				case 39:
				{
					// The codes that accept the whole buffer unparsed all mark the message with
					// type 2.
					message.setType(2);
					break;
				}

				case 40:
				{
					message.setType(2);
					break;
				}
				
			    case 49:
				{
					message.setType(2);
					break;
				}
				
		        case 50:
		        {
		        	message.setType(2);
		            break;
		        }
			}
			
	        // Moving the position to the limit marks the whole buffer as consumed. resetHeader
	        // clears gotHeader so the next request's headers are parsed afresh.
	        in.position(in.limit());
	        sessionInfo.resetHeader();
	        
		}
		catch(Exception e)
		{
			// Any failure turns into false, which decode reports as NEED_DATA.
			ok = false;
		}
		
		return ok;
	}

}

/*
 * Serializes a RtmpResponseMessage into bytes for the MINA demuxing codec. outputHeader writes the
 * status line, each header line, an optional length line and a closing blank line. encode reads
 * the RtmpSessionInfo stored on the session. For SSL sessions it calls encodeExpand, which copies
 * the header and every body buffer into one buffer. Otherwise it puts the header buffer in front
 * of the body buffer list and wraps that list in a FastMinaMessage attached to a one-byte
 * container buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;
import org.apache.mina.transport.socket.nio.FastMinaMessageFilter;

public class RtmpResponseEncoder implements MessageEncoder
{

	/**
	 * Message classes this encoder accepts; built once in the static block and exposed
	 * unmodifiable through getMessageTypes.
	 */
	private static final Set messageTypes;

	static
	{
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);
	}
	
	private static final byte[] crlf = new byte[]{(byte)0x0D,(byte)0x0A};
	
    /**
     * Returns out.position() after writing, which is the header size when out starts at position
     * 0. It returns 0 without writing when sendHeader is false. Any exception is printed, and the
     * position reached so far is returned.
     */
    public static int outputHeader(RtmpResponseMessage response, ByteBuffer out)
	{
        if (out == null)
        {
            out = ByteBuffer.allocate(1024);
            out.setAutoExpand(true);
        }

        if (!response.isSendHeader())
            return 0;
        
		try
		{
			CharsetEncoder enc = CharsetUtil.getDefaultCharset().newEncoder();
	
			out.putString(response.getProtocolStr()+" ", enc);	// protocol + space
			out.putString(String.valueOf(response.getResponseCode()), enc);
			out.putString(" "+HTTPUtils.statusCodeToStr(response.getResponseCode()), enc);
			out.put(crlf);
			
			// header lines
			for (Map.Entry<String, String> me : response.getHeaders().entrySet()) 
			{
				out.putString(me.getKey(), enc);
				out.putString(Base64.valueOf("", -11 - -21), enc);
				out.putString(me.getValue(), enc);
				out.put(crlf);
			}
			
			// A non-negative forced length replaces the body length; a forced 0 suppresses the
			// length line, while a real 0 still writes it. Example: body 120 and forced -1 writes
			// 120; forced 0 writes no line; sendBody false with no force writes 0.
			long contentLength = 0;
            
            if (response.isSendBody())
                contentLength = response.getBodyLength();
            
            long flcl = response.getForcedContentLength();
            
            boolean useFlcl = false;
            if (flcl >= 0)
            {
            	contentLength = flcl;
            	useFlcl = true;
            }
            
			if ((!useFlcl && contentLength >= 0) || (useFlcl && contentLength > 0))
			{
				out.putString(FileChunk.lastIndexOf(-19 - 55, ""), enc);
				out.putString(String.valueOf(contentLength), enc);
				out.put(crlf);
			}
			
	        // The empty line ends the header block.
	        out.put(crlf);
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return out.position();
	}

	public void encodeExpand(IoSession session, Object inMessage, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)inMessage;
		
		// The capacity covers the body plus 1024 bytes for the header, and auto-expand handles
		// larger headers.
		ByteBuffer bb = ByteBuffer.allocate(response.getContentLength()+1024);
		bb.setAutoExpand(true);

		try
		{
			outputHeader(response, bb);

			if (response.isSendBody())
			{
				List<ByteBuffer> bodyList = response.getBodyList();
				int size = 0;
				for(ByteBuffer curBuffer : bodyList)
	        	{
	        		int pos = bb.limit()-bb.position();
	    			// put copies the remaining bytes of curBuffer into bb and advances curBuffer's
	    			// position.
	    			bb.put(curBuffer);
	        		size += pos;
	        	}
			}
			

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// flip sets the limit to the bytes written and the position to 0, so the write sends
		// exactly header plus body.
		bb.flip();
		
		out.write(bb);
	}

	public void encode(IoSession session, Object inMessage, ProtocolEncoderOutput out) throws Exception
	{
		// The session must hold a RtmpSessionInfo under this attribute, because si is used without
		// a null check.
		RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 35 - -56));
		
		if (si.isSSL())
		{
			encodeExpand(session, inMessage, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage response = (RtmpResponseMessage)inMessage;
			ByteBuffer bb = ByteBuffer.allocate(1024);
			bb.setAutoExpand(true);

			outputHeader(response, bb);

			// Taken before flip, because flip resets the position to 0.
			int curHeaderLen = bb.position();
			int contentLength = response.getContentLength();

			bb.flip();

			List bodyList = response.getBodyList();
			
			// Clears the list returned by getBodyList and zeroes the length, so only the header
			// goes out.
			if (!response.isSendBody())
			{
				bodyList.clear();
				contentLength = 0;
			}
			
			// Index 0 puts the header ahead of the body buffers.
			if (response.isSendHeader())
				bodyList.add(0, bb);
			
			ByteBuffer container = ByteBuffer.allocate(1, false);
			// Total length handed to FastMinaMessage, e.g. 150 header bytes plus 1000 body bytes
			// gives 1150.
			int len = (int) (curHeaderLen + contentLength);
			
			FastMinaMessage fmm = new FastMinaMessage(bodyList, len);
			// The buffer returned by setExtra replaces container and carries one zero byte,
			// flipped for reading.
			container = FastMinaMessageFilter.setExtra(container, fmm);
			
			container.put((byte) 0);
			container.flip();
			out.write(container);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return;
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}

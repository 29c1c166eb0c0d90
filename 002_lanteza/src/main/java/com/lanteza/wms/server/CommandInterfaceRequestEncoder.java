/*
 * Serialises a CommandInterfaceResponseMessage into one MINA buffer. It writes a status line
 * (protocol string, numeric code and the code's text from HTTPUtils), then one line per header, a
 * length line when there is a body, a blank line and the raw body bytes. getMessageTypes registers
 * only the response class with the demux encoder, so encode casts without checking.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder {
	private static final Set messageTypes;
	static {
		Set types = new HashSet();
		types.add(CommandInterfaceResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	private static final byte[] crlf = new byte[] { '\r', '\n' };

	@Override
	public Set getMessageTypes() {
		return messageTypes;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
		// The buffer starts at 1024 bytes and grows automatically, so a body of any size fits.
		ByteBuffer buffer = ByteBuffer.allocate(1024).setAutoExpand(true);
		CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage) message;

		buffer.putString(response.getProtocolStr()+" ", encoder);
		buffer.putString(String.valueOf(response.getResponseCode()), encoder);
		buffer.putString(" " + HTTPUtils.statusCodeToStr(response.getResponseCode()), encoder);

		buffer.put(crlf);
		
		// Header order follows the HashSet copy from getHeaderNames, not the order in which
		// headers were set.
		for(String headerName : response.getHeaderNames()) {
			String headerValue = response.getHeader(headerName);
			buffer.putString(headerName, encoder);
			buffer.putString(Base64.endsWith(57 - 21, ""), encoder);
			buffer.putString(headerValue, encoder);
			buffer.put(crlf);
		}

		byte[] body = response.getBody();
		int contentLength=0;
		if(body != null)
			contentLength = body.length;
		
		// Only a non-empty body gets the length line; a null or zero-length body gets none.
		if(contentLength > 0)
		{
			buffer.putString(Base64.endsWith(70 - 59, ""), encoder);
			buffer.putString(Base64.endsWith(13 * 49, ""), encoder);
			buffer.putString(contentLength+"", encoder);
			buffer.put(crlf);
		}
		
		buffer.put(crlf);
		
		if(body != null)
			buffer.put(body);
		
		// flip sets the limit to the bytes written and the position to 0 so the output is read
		// from the start.
		buffer.flip();
		out.write(buffer);
	}
}

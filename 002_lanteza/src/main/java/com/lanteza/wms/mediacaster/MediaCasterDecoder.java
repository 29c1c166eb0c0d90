/*
 * Turns incoming bytes into MediaCasterMessage objects without any framing. decodable accepts
 * every buffer, and decode copies the buffer's bytes into a new message and writes it out. Each
 * constructor, check and decode call logs a line.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", 53 + 109));
	}

	/**
	 * Always answering OK means this decoder claims every buffer the demultiplexer offers.
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer buffer)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", 121 + 11));
		return MessageDecoderResult.OK;
	}

	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer buffer, ProtocolDecoderOutput out)
			throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", 41 - 51));

		MediaCasterMessage rv = new MediaCasterMessage();

		// The array is sized to the limit but filled from the current position, so this expects
		// the position to be zero, or get throws for lack of bytes.
		byte[] byteArray = new byte[buffer.limit()];
		buffer.get(byteArray);
		rv.setMessage(byteArray);

		out.write(rv);

		return MessageDecoderResult.OK;
	}

}

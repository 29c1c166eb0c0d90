/*
 * Checks that ShoutCastDecoder, after reset, parses a response header again rather than taking the
 * next connection's bytes as stream data. The header decoder given to the receiver only records
 * each header block it is handed. The number of recorded blocks therefore shows how often a header
 * was parsed.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ShoutCastDecoderTest
{
	// after a reset the decoder reads the response header of the new connection again
	@Test
	public void resetReadsTheNextResponseHeader()
	{
		final List<byte[]> headers = new ArrayList<byte[]>();
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setHeaderDecoder(new IShoutCastHeaderDecoder()
		{
			public void setAppInstance(IApplicationInstance appInstance) {}
			public void addHeader(String name, String value) {}
			public Map<String, String> decodeHeader(byte[] headerBytes) { headers.add(headerBytes); return new HashMap<String, String>(); }
		});
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, null);
		byte[] response = "ICY 200 OK\r\n\r\n".getBytes();
		decoder.addData(response, 0, response.length);
		decoder.reset();
		// Both calls pass the same bytes, so a second recorded header can come only from the
		// reset.
		decoder.addData(response, 0, response.length);
		assertEquals(2, headers.size());
	}
}

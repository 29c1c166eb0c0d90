package com.lanteza.wms.sip;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	static void read(RtmpSessionInfo sessionInfo, byte[] data)
	{
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		message.setType(2);
		message.setBody(ByteBuffer.wrap(data));
		SIPRequestAdapter.service(null, message, new RtmpResponseMessage("vhost"));
	}

	// RTP interleaved on the SIP connection waits for its whole length before it is handed on
	@Test
	public void interleavedPacketIsHandedOnOnceComplete()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<Integer> lengths = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, length) -> lengths.add(length));

		read(sessionInfo, new byte[]{'$', 0, 0, 4, 1, 2});
		assertTrue(lengths.isEmpty());
		assertTrue(sessionInfo.isLeftover());
		read(sessionInfo, new byte[]{3, 4});
		assertEquals(1, lengths.size());
		assertEquals(4, (int)lengths.get(0));
		assertFalse(sessionInfo.isLeftover());
	}

	// a request that waited is taken up again when the next data arrives and is answered then; the data that
	// arrived is read once
	@Test
	public void dataAfterAPendingRequestIsReadOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<byte[]> rtp = new ArrayList<byte[]>();
		sessionInfo.addRTPInterleaveHandler(2, (address, buffer, offset, length) -> rtp.add(Arrays.copyOfRange(buffer, offset, offset + length)));
		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS sip:127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);

		read(sessionInfo, new byte[]{'$', 2, 0, 3, 1, 2, 3});
		assertEquals(1, rtp.size());
	}
}

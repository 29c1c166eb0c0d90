package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPRequestAdapterTest
{
	static void read(RtmpSessionInfo sessionInfo, byte[] data)
	{
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "vhost", 34, false);
		message.setType(2);
		message.setBody(ByteBuffer.wrap(data));
		RTSPRequestAdapter.service(null, message, new RtmpResponseMessage("vhost"));
	}

	// RTP interleaved in the RTSP connection: '$', channel, 16 bit length, packet
	@Test
	public void interleavedPacketsReachTheirChannelAcrossReads()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<byte[]> rtp = new ArrayList<byte[]>();
		sessionInfo.addRTPInterleaveHandler(2, (address, buffer, offset, length) -> rtp.add(Arrays.copyOfRange(buffer, offset, offset + length)));

		// a packet for channel 2, one for a channel nobody set up, and the head of the next
		read(sessionInfo, new byte[]{'$', 2, 0, 3, 1, 2, 3, '$', 5, 0, 1, 9, '$', 2, 0});
		assertEquals(1, rtp.size());
		assertArrayEquals(new byte[]{1, 2, 3}, rtp.get(0));

		// the rest of the split packet arrives with the next read
		read(sessionInfo, new byte[]{2, 7, 8});
		assertEquals(2, rtp.size());
		assertArrayEquals(new byte[]{7, 8}, rtp.get(1));
		assertFalse(sessionInfo.isLeftover());
	}

	// a DESCRIBE that waited for its stream is taken up again when the next data arrives and is answered
	// then; the data that arrived is read once
	@Test
	public void dataAfterAPendingRequestIsReadOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		final List<byte[]> rtp = new ArrayList<byte[]>();
		sessionInfo.addRTPInterleaveHandler(2, (address, buffer, offset, length) -> rtp.add(Arrays.copyOfRange(buffer, offset, offset + length)));
		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", 34, false);
		pending.setBody(ByteBuffer.wrap("DESCRIBE rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);

		read(sessionInfo, new byte[]{'$', 2, 0, 3, 1, 2, 3});
		assertEquals(1, rtp.size());
	}

	// a DESCRIBE on a session that is to be redirected is answered by the redirect alone
	@Test
	public void describeOnARedirectSessionGetsOneResponse()
	{
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "vhost", 34, false);
		byte[] describe = "DESCRIBE rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTPSession session = new RTPSession("1");
		session.redirectSession("rtsp://127.0.0.2/live/stream");
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("vhost"));

		RTSPCore.describe(session, new RTSPRequestMessage(message, describe, 0, describe.length), responses);
		assertEquals(1, responses.getMessageCount());
	}
}

/*
 * Feeds one RTMP ping request into processNextRequest and checks that the connection queues a ping
 * response echoing the request's timestamp. The queued responses are written out with the
 * connection's send chunk size and compared byte for byte.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionProcessDataTest
{
	// the remote server's ping request (user control event 6 on chunk stream 2) is answered with a ping
	// response (event 7) that carries the request's timestamp
	@Test
	public void pingRequestIsAnsweredWithPingResponse()
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class}, (proxy, method, args) -> null);
		NetConnection conn = new NetConnection(appInstance, 1);
		// A type 0 chunk header on chunk stream 2 with message length 6 and message type 4, then
		// event 6 and a four-byte timestamp; the expected reply differs only in the event byte.
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0x12, 0x34, 0x56, 0x78};
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList<Object>());

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		conn.getRespFunctions().output(out, conn.getSendChunkSize());
		assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0x12, 0x34, 0x56, 0x78}, out.toByteArray());
	}
}

/*
 * Runs a real MINA SocketAcceptor on a loopback port with three filters and an encoder that
 * attaches a reply's body buffers as the extra of a one-byte container. A write passes from the
 * last filter toward the first, so WriteListenerFilter numbers and reports the request, the codec
 * encodes it, and FastMinaMessageFilter puts the bodies on the wire instead of the container. The
 * test reads the bytes as a plain socket client, then waits for the listener events and checks
 * that they name the same request.
 */
package org.apache.mina.transport.socket.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Test;

public class FastMinaMessageFilterTest
{
	// as the RTMP encoder does: a reply is encoded into a one-byte buffer whose extra carries the body buffers;
	// the peer gets the bodies, and the session's write listener hears the numbered reply queued and completed
	@Test
	public void writesTheBodiesOfAnEncodedReplyAndReportsTheWrite() throws Exception
	{
		// Callbacks come on threads other than the test's, so the list is synchronized and read
		// only after polling.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		// An array so the anonymous handler can store into it; it stays 0 until messageSent runs.
		final long[] pendingAfterSent = new long[] {0};
		final IWriteListener listener = new IWriteListener()
		{
			public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				events.add("que " + WriteListenerFilter.getWriteId(writeRequest) + " " + writeRequest.getMessage());
			}

			public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytes)
			{
			}

			public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				events.add("done " + WriteListenerFilter.getWriteId(writeRequest) + " " + writeRequest.getMessage());
			}
		};
		ProtocolEncoderAdapter encoder = new ProtocolEncoderAdapter()
		{
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out)
			{
				List<ByteBuffer> bodies = new ArrayList<ByteBuffer>();
				bodies.add(ByteBuffer.wrap(new byte[] {1, 2, 3}));
				bodies.add(ByteBuffer.wrap(new byte[] {4, 5}));
				// 5 matches the 3 + 2 body bytes; the container's own byte must not reach the
				// peer, as the read below checks.
				ByteBuffer container = FastMinaMessageFilter.setExtra(ByteBuffer.allocate(1, false), new FastMinaMessage(bodies, 5));
				container.put((byte)0);
				container.flip();
				out.write(container);
			}
		};
		ProtocolDecoderAdapter decoder = new ProtocolDecoderAdapter()
		{
			public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
			{
			}
		};
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setReuseAddress(true);
		config.getFilterChain().addLast(FastMinaMessageFilter.NAME, new FastMinaMessageFilter());
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(encoder, decoder));
		config.getFilterChain().addLast(WriteListenerFilter.NAME, new WriteListenerFilter());
		// Binds port 0 to learn a free port, then closes it so the acceptor can take it.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				WriteListenerFilter.addWriteListener(session, listener);
				session.write("reply");
			}

			public void messageSent(IoSession session, Object message)
			{
				pendingAfterSent[0] = WriteListenerFilter.getFirstWriteRequestId(session);
			}
		}, config);
		Socket socket = new Socket(address.getAddress(), port);
		try
		{
			socket.setSoTimeout(5000);
			byte[] got = new byte[5];
			new DataInputStream(socket.getInputStream()).readFully(got);
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, got);
			// After the five body bytes, a 300 ms read must time out; any byte read means
			// something besides the bodies went out.
			socket.setSoTimeout(300);
			try
			{
				fail("more than the bodies was sent: " + socket.getInputStream().read());
			}
			catch (SocketTimeoutException e)
			{
			}
			// Waits up to 100 × 20 ms for both events, and for messageSent to see no pending
			// request (-1).
			for (int i = 0; i < 100 && (events.size() < 2 || pendingAfterSent[0] != -1); i++)
				Thread.sleep(20);
		}
		finally
		{
			socket.close();
			acceptor.unbindAll();
		}
		assertEquals(2, events.size());
		String[] queued = events.get(0).split(" ");
		assertEquals("que", queued[0]);
		assertEquals("reply", queued[2]);
		// The completed request carries the id the queued one got.
		assertEquals("done " + queued[1] + " reply", events.get(1));
		assertEquals(-1, pendingAfterSent[0]);
	}
}

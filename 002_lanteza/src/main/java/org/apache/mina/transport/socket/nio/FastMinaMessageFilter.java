package org.apache.mina.transport.socket.nio;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ByteBufferProxy;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.DefaultWriteFuture;

// Writes the buffers of a FastMinaMessage in place of the small buffer that carries it as its extra. mina-core
// 1.1.7's ByteBuffer holds no extra, so setExtra wraps the buffer in one that does. The filter sits below the
// codec (nearer the socket), where the encoder's output arrives; the last buffer of a message reports the
// carrying buffer as sent, so the filters above see the message they wrote.
public class FastMinaMessageFilter extends IoFilterAdapter
{
	public static final String NAME = "fastMinaMessage";

	/**
	 * The field of ByteBufferProxy that holds the wrapped buffer, read by reflection so getExtra
	 * can walk through the codec's proxies. If it can't be found, class loading fails with
	 * IllegalStateException and the filter can't be used at all.
	 */
	private static final Field proxied = proxiedField();

	private static Field proxiedField()
	{
		try
		{
			Field field = ByteBufferProxy.class.getDeclaredField("buf");
			field.setAccessible(true);
			return field;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static class ExtraByteBuffer extends ByteBufferProxy
	{
		private Object extra;

		ExtraByteBuffer(ByteBuffer buf, Object extra)
		{
			super(buf);
			this.extra = extra;
		}
	}

	// one buffer of a message (a duplicate, as the same body buffer may go to many sessions); the last carries the whole
	private static class PartByteBuffer extends ByteBufferProxy
	{
		private final Object whole;

		PartByteBuffer(ByteBuffer buf, Object whole)
		{
			super(buf);
			this.whole = whole;
		}

		public void release()
		{
			// the body buffers belong to the response
		}
	}

	public static ByteBuffer setExtra(ByteBuffer buf, Object extra)
	{
		// An existing ExtraByteBuffer is updated in place rather than wrapped again, so the buffer
		// keeps a single extra.
		if (buf instanceof ExtraByteBuffer)
		{
			((ExtraByteBuffer)buf).extra = extra;
			return buf;
		}
		return new ExtraByteBuffer(buf, extra);
	}

	// the extra of the buffer, also seen through the wrappers that the codec puts around it
	public static Object getExtra(ByteBuffer buf)
	{
		try
		{
			while (buf instanceof ByteBufferProxy)
			{
				if (buf instanceof ExtraByteBuffer)
					return ((ExtraByteBuffer)buf).extra;
				// Step one wrapper inward. A buffer that is no proxy ends the walk with null.
				buf = (ByteBuffer)proxied.get(buf);
			}
		}
		catch (IllegalAccessException e)
		{
		}
		return null;
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		Object extra = message instanceof ByteBuffer ? getExtra((ByteBuffer)message) : null;
		// Non-buffer messages, and buffers without a FastMinaMessage, pass down unchanged.
		if (!(extra instanceof FastMinaMessage))
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}

		List<ByteBuffer> bodyList = ((FastMinaMessage)extra).getBodyList();
		int count = bodyList == null ? 0 : bodyList.size();
		// With no body buffers an empty part still goes down, so the caller's future completes and
		// messageSent reports the carrying message.
		if (count == 0)
			nextFilter.filterWrite(session, new IoFilter.WriteRequest(new PartByteBuffer(ByteBuffer.allocate(0), message), writeRequest.getFuture(), writeRequest.getDestination()));
		for (int i = 0; i < count; i++)
		{
			boolean last = i == count - 1;
			// Only the last part carries the message and the caller's future. Earlier parts get
			// futures of their own, so the caller's future completes only when the last part is
			// sent. With 3 buffers, parts 0 and 1 get new futures and part 2 gets the caller's.
			PartByteBuffer part = new PartByteBuffer(bodyList.get(i).duplicate(), last ? message : null);
			nextFilter.filterWrite(session, new IoFilter.WriteRequest(part, last ? writeRequest.getFuture() : new DefaultWriteFuture(session), writeRequest.getDestination()));
		}
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (message instanceof PartByteBuffer)
		{
			Object whole = ((PartByteBuffer)message).whole;
			// Parts other than the last are swallowed, so the filters above see messageSent once
			// per message.
			if (whole != null)
				nextFilter.messageSent(session, whole);
			return;
		}
		nextFilter.messageSent(session, message);
	}
}

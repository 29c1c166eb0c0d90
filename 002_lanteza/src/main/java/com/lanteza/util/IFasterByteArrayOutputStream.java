/*
 * Sets out the block-stream API and keeps a protocol number and a session for any OutputStream.
 * For its own subclasses, the static getters and setters use the fields. For any other stream they
 * use a weakly keyed map entry, created on first access, so the data goes away with the stream.
 */
package com.lanteza.util;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

// an output stream that keeps its bytes as blocks (copied or referenced) and knows the protocol it is written for
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * Weak keys let a stream be collected without its entry being removed first; each entry is
	 * {protocol Integer, session}.
	 */
	private static final Map<OutputStream, Object[]> others = new WeakHashMap<OutputStream, Object[]>();

	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public abstract void write(byte[] b, int off, int len);

	public abstract void write(byte[] b, int off, int len, boolean reference);

	public abstract int write(byte[] b, int off, int len, int pos, byte padbyte, int padLength);

	/**
	 * Lets callers pass the pad as an int; only its low eight bits are kept, so 0x1C3 becomes
	 * 0xC3.
	 */
	public int write(byte[] b, int off, int len, int pos, int padbyte, int padLength)
	{
		return write(b, off, len, pos, (byte) padbyte, padLength);
	}

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean all);

	/**
	 * Synchronized because WeakHashMap is not thread-safe and the get-then-put must happen as one
	 * step.
	 */
	private static synchronized Object[] otherInfo(OutputStream os)
	{
		Object[] info = others.get(os);
		if (info == null)
			others.put(os, info = new Object[] {Integer.valueOf(0), null});
		return info;
	}

	public static int getProtocol(OutputStream os)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream) os).protocol;
		// A null stream gives 0 without adding an entry; a stream that was never set also gives 0,
		// but does get an entry.
		return os == null ? 0 : ((Integer) otherInfo(os)[0]).intValue();
	}

	public static void setProtocol(OutputStream os, int protocol)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream) os).protocol = protocol;
		else if (os != null)
			otherInfo(os)[0] = Integer.valueOf(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream os)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream) os).wowzSession;
		return os == null ? null : (WOWZSession) otherInfo(os)[1];
	}

	public static void setWOWZSession(OutputStream os, WOWZSession wowzSession)
	{
		if (os instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream) os).wowzSession = wowzSession;
		else if (os != null)
			otherInfo(os)[1] = wowzSession;
	}
}

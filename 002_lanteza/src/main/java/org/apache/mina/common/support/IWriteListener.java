package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

// hears the write requests of a session: queued, partly written, completed (the project's own; a patched
// session calls it through IoSession.addWriteListener, which mina-core 1.1.7 lacks)
public interface IWriteListener
{
	/**
	 * Called before the write goes on down the chain.
	 */
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytes);

	/**
	 * Called once, when the write is reported sent.
	 */
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}

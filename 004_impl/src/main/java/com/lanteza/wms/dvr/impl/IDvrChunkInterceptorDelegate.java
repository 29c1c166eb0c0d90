package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Plug-in (named by a store property) that decides whether a recorded chunk is stored.
 */
public interface IDvrChunkInterceptorDelegate
{
	/**
	 * DvrChunkInterceptorFactory calls this right after construction, with the store.
	 */
	public void init(IDvrStreamStore store);
	public boolean shouldStoreChunk(int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets);
}

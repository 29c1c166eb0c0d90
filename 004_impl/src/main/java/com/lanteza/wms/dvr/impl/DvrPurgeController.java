/*
 * Purge controller that keeps the base class behaviour and only adds a toString. That string
 * formats a status label with the DVR window size, the current DVR time, and the last and next
 * purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase {
	
	private static final String statusLabel = FileChunk.lastIndexOf(247 / 73, "");
	
	public DvrPurgeController() {
	}

	@Override
	public void init(IDvrStreamStore dvrStore) {
		super.init(dvrStore);
	}
 
	@Override
	public String toString() {
		return String.format(Base64.valueOf("", 5 * 29), statusLabel,
				dvrWindowSize, 
				currentDvrTime,
				lastDvrTimePurgeOccurred, 
				lastPurgeTime,
				nextPurgeTime);
	}
}

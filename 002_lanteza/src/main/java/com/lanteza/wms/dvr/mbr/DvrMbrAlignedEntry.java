/*
 * Records how one requested store and playlist index maps to an actual store and index, along with
 * the delta applied. The fields are public, and toString prints all five values.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {
	public IDvrStreamStore requestedStore;
	/**
	 * Typed as Object, so the long passed to the constructor is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex;
	
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	
	public long delta;	
			
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long indexVal, IDvrStreamStore actual, long actualIndex, long deltaAlteration){
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = indexVal;
		this.actualStore = actual;
		this.actualStoreIndex = actualIndex;
		this.delta = deltaAlteration;
	}
	
	public String toString(){
		String reqName, actualName;
		
		// Null stores are shown by a fixed placeholder instead of a stream name, so printing never
		// dereferences null.
		reqName = (this.requestedStore == null) ? Base64.endsWith(47 * 25, "") : this.requestedStore.getStreamName();
		actualName = (this.actualStore == null) ? Base64.endsWith(45 * 29, "") : this.actualStore.getStreamName();
		
		String actualStr = String.format(
				Base64.endsWith(29 * 7, ""), reqName, this.requestedPlaylistIndex,
				actualName, this.actualStoreIndex, this.delta);
		return actualStr;
		
	}
}
